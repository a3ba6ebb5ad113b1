/*
 * Lets the user report a comment or reply. Four report-type rows act as a single-choice group, a
 * captcha image is fetched in the background, and submitting sends the chosen type and the typed
 * captcha together with the captcha session. The session string is written by the fetch thread and
 * read at submit, so a submit only carries the matching session once that fetch has finished. A
 * server code of 200 closes the screen; any other result, or a request failure, shows the message
 * and fetches a new captcha.
 */
package com.duowan.groundhog.mctools.activity.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Map;

public class UserReportActivity extends BaseActionBarActivity {

    Button submitButton;
    EditText authEdit;
    Button cancelButton;
    ArrayList<String> reportTypes = new ArrayList<String>();
    /**
     * Checkbox of the chosen report row. It is null until the user picks one, and submit is
     * blocked while it is null.
     */
    CheckBox selectedType;
    long commentId;
    long replyId;
    ImageView authImage;
    /**
     * Captcha session from the last successful fetch. It is empty while a fetch is in flight and
     * is set on the executor thread.
     */
    String authSession;
    /**
     * Holds the trimmed captcha input at submit time.
     */
    String reportText;

    /**
     * Wires the two buttons, both refresh targets and the four report rows, and starts the first
     * captcha fetch. It must run after setContentView because every view is looked up by id.
     */
    private void bindViews(){
        submitButton =(Button)findViewById(R.id.yes);
        cancelButton=(Button)findViewById(R.id.cancel);
        authEdit=(EditText)findViewById(R.id.auth_edit);
        authImage=(ImageView)findViewById(R.id.authCode);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReport();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.click_to_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAuthCode();
            }
        });
        authImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAuthCode();
            }
        });
        refreshAuthCode();
        findViewById(R.id.report_type_105).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
        findViewById(R.id.report_type_106).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
        findViewById(R.id.report_type_107).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
        findViewById(R.id.report_type_108).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportType(v);
            }
        });
    }
    /**
     * v is the clicked row, and its inner checkbox carries the report type as its tag. Tapping the
     * row already chosen keeps it checked, so a choice can be changed but not cleared. For
     * example, choosing 106 after 105 unchecks 105 and stores 106's box.
     */
    private void selectReportType(View v) {
        CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
        String tag = (String) checkBox.getTag();
        if (selectedType != null && tag.equals(selectedType.getTag())) {
            return;
        }
        if (selectedType != null)
            selectedType.setChecked(false);
        checkBox.setChecked(true);
        selectedType = checkBox;
    }

    /**
     * Offline, this only shows a toast. The session is emptied before the background fetch, so a
     * submit made in the meantime never reuses the previous session.
     */
    private void refreshAuthCode() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            authSession="";
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the executor thread. result[0] is the captcha session and
                        // result[1] the image. A failure is printed and a toast asks for a refresh.
                        Object[] result= HttpEngine.getInstance().fetchValidateCode(HttpEngine.buildUrl("/img_validate/code"));
                        authSession=result[0].toString();
                        final Bitmap bitmap = (Bitmap) result[1];
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null image leaves both the old picture and the typed text in
                                // place.
                                if(bitmap!=null) {
                                    authImage.setImageBitmap(bitmap);
                                    authEdit.setText("");
                                }
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!UserReportActivity.this.isFinishing()) {
                                    ToastUtil.show(getApplicationContext(), "验证码获取失败，请点击刷新");
                                }
                            }
                        });
                    }
                }
            });
        } else {
            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.connect_net));
        }
    }

    /**
     * Checks in order that a type is chosen, the captcha text is non-empty and the network is up.
     * The first failing check shows a toast and returns without sending a request.
     */
    private void submitReport(){
        if (selectedType == null) {
            ToastUtil.show(getApplicationContext(), "请选择举报类型");
            return;
        }
        if (authEdit.getText() == null || "".equals(authEdit.getText().toString())) {
            ToastUtil.show(getApplicationContext(), "请输入验证码");
            return;
        }
        if (NetToolUtil.isNetworkAvailable(this)) {
            reportText = authEdit.getText().toString().trim();
            final UserReportActivity activity=this;
            MyApplication app = MyApplication.getInstance();
            String reporttype = (String) selectedType.getTag();
            // The UDBSESSIONID entry of the app's session parameters is replaced with the captcha
            // session from the last refresh.
            Map<String, String> sessionParams = app.getSessionParams();
            sessionParams.remove("UDBSESSIONID");
            sessionParams.put("UDBSESSIONID",authSession);
            ApiClient.getInstance().reportComment(sessionParams,app.getAppKey(),app.getAppId(), commentId, replyId, reporttype, reportText, new ApiCallback2<BaseRespone>(){
                // Both callbacks return early once the activity is finishing, and isCanceled
                // reports the same condition to the client.
                @Override
                public void onSuccess(BaseRespone result) {
                    if(activity.isFinishing())
                        return;
                    if (result.getCode() == 200) {
                        ToastUtil.show(activity.getApplicationContext(), "举报成功" );
                        activity.finish();
                    } else {
                        ToastUtil.show(activity.getApplicationContext(), result.getMsg());
                        refreshAuthCode();
                    }
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    if(activity.isFinishing())
                        return;
                    ToastUtil.show(activity.getApplicationContext(), error);
                    refreshAuthCode();
                }

                @Override
                public boolean isCanceled() {
                    return activity.isFinishing();
                }
            });
        }else {
            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.connect_net));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_report);
        setTitleText("评论举报");
        // Read from the extras commmendId and beReplyId, each -1 when absent.
        commentId=getIntent().getLongExtra("commmendId",-1);
        replyId=getIntent().getLongExtra("beReplyId",-1);
        bindViews();
    }

}
