/*
 * Lets the user report a post, or one of its replies when "commentId" is given, by picking one of
 * four report types and typing an image captcha. onCreate wires the type rows, the captcha refresh
 * targets and the yes and cancel buttons, then fetches the first captcha. refreshAuthCode loads a
 * captcha image and its session on a background executor. submitReport sends the chosen type's
 * tag, the typed code and that session to CommunityApi.reportPost, and a failed report fetches a
 * fresh captcha so the user can try again.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.remote.CommunityApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

/**
 * Reports a post ("postId"), or one of its replies when "commentId" is given: one report type is
 * chosen and the image captcha entered, then the report goes to the forum's inform API.
 */
public class CommunityReportActivity extends BaseActionBarActivity {

    private long postId;
    /**
     * This is -1 when the intent has no "commentId". It is passed unchanged as the last argument
     * of reportPost.
     */
    private long commentId;
    /**
     * The checkbox of the type row picked last, or null until one is picked. Its tag is the report
     * type that gets sent.
     */
    private CheckBox selectedType;
    private EditText authEdit;
    private ImageView authImage;
    /**
     * The session tied to the captcha image on screen. It is written on the executor thread and
     * read when the report is submitted.
     */
    private String authSession = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_report);
        setTitleText(getString(R.string.action_report));
        postId = getIntent().getLongExtra("postId", -1);
        commentId = getIntent().getLongExtra("commentId", -1);
        authEdit = (EditText) findViewById(R.id.auth_edit);
        authImage = (ImageView) findViewById(R.id.authCode);
        View.OnClickListener refresh = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAuthCode();
            }
        };
        authImage.setOnClickListener(refresh);
        findViewById(R.id.click_to_refresh).setOnClickListener(refresh);
        // Keeps the four type rows single-choice: the previous checkbox is unchecked before the
        // tapped row's own checkbox is checked. For example, tapping 106 after 105 leaves only 106
        // checked.
        View.OnClickListener choose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                if (selectedType != null) {
                    selectedType.setChecked(false);
                }
                checkBox.setChecked(true);
                selectedType = checkBox;
            }
        };
        for (int id : new int[]{R.id.report_type_105, R.id.report_type_106, R.id.report_type_107, R.id.report_type_108}) {
            findViewById(id).setOnClickListener(choose);
        }
        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReport();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshAuthCode();
    }

    private void refreshAuthCode() {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.show(getApplicationContext(), getString(R.string.connect_net));
            return;
        }
        // Cleared first, so a session from an earlier image is not sent with the code typed for
        // the new one.
        authSession = "";
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fetch returns the session at index 0 and the bitmap at index 1.
                    Object[] result = HttpEngine.getInstance().fetchValidateCode(HttpEngine.buildUrl("/img_validate/code"));
                    authSession = result[0].toString();
                    final Bitmap bitmap = (Bitmap) result[1];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                authImage.setImageBitmap(bitmap);
                                // The input is cleared only when a new image is shown, since the
                                // old text was typed for the old image.
                                authEdit.setText("");
                            }
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No toast is shown once the activity is finishing.
                            if (!CommunityReportActivity.this.isFinishing()) {
                                ToastUtil.show(getApplicationContext(), "验证码获取失败，请点击刷新");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The checks run in order: a type is chosen, the trimmed code is not empty, then the network
     * is up. The first failure shows its toast and nothing is sent.
     */
    private void submitReport() {
        if (selectedType == null) {
            ToastUtil.show(getApplicationContext(), "请选择举报类型");
            return;
        }
        String code = authEdit.getText().toString().trim();
        if (code.length() == 0) {
            ToastUtil.show(getApplicationContext(), "请输入验证码");
            return;
        }
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.show(getApplicationContext(), getString(R.string.connect_net));
            return;
        }
        new CommunityApi(this).reportPost(postId, authSession, (String) selectedType.getTag(), code,
                new ApiCallback2<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        if (CommunityReportActivity.this.isFinishing()) {
                            return;
                        }
                        ToastUtil.show(getApplicationContext(), "举报成功");
                        finish();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (CommunityReportActivity.this.isFinishing()) {
                            return;
                        }
                        ToastUtil.show(getApplicationContext(), msg);
                        // The captcha is refreshed after an error, so the next attempt uses a new
                        // image and session.
                        refreshAuthCode();
                    }

                    @Override
                    public boolean isCanceled() {
                        // Ties the request to this screen: once it is finishing, the callback
                        // counts as cancelled.
                        return CommunityReportActivity.this.isFinishing();
                    }
                }, commentId);
    }
}
