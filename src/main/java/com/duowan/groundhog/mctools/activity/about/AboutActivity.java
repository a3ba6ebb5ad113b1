/*
 * Shows an about screen: onCreate inflates the layout, attaches one shared click listener to its
 * rows and shows the installed version, then readwCustomize edits the inflated views at runtime.
 * Most row clicks open an in-app web page through openWebPage with a title and a URL, and repeated
 * taps on the app icon show the channel name in a toast. Account cancellation is a chain of calls:
 * a login check, two confirm dialogs in turn, then an API request whose response decides whether
 * the user is logged out. The view-editing helpers walk the view tree recursively and swallow any
 * Throwable, so a layout without the expected views stays as inflated.
 */
package com.duowan.groundhog.mctools.activity.about;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.Constant;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActionBarActivity {

    private static String TAG = "AboutActivity";

    /**
     * Counts taps on the app icon; it goes back to zero only when the channel toast is shown.
     */
    private int clickCount = 0;

    private LinearLayout honorLayout = null;
    private LinearLayout contributeLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById call below, which search this inflated layout.
        setContentView(R.layout.about_acitivity);
        this.setTitleText(getResources().getString(R.string.about_box));
        honorLayout = (LinearLayout) findViewById(R.id.honor);
        contributeLayout = (LinearLayout) findViewById(R.id.contribute_layout);
        findViewById(R.id.qa).setOnClickListener(clickListener);
        findViewById(R.id.app_icon).setOnClickListener(clickListener);
        findViewById(R.id.private_policy_layout).setOnClickListener(clickListener);
        findViewById(R.id.private_service_layout).setOnClickListener(clickListener);
        findViewById(R.id.private_permission_layout).setOnClickListener(clickListener);
        findViewById(R.id.account_cancellation_layout).setOnClickListener(clickListener);
        honorLayout.setOnClickListener(clickListener);
        contributeLayout.setOnClickListener(clickListener);
        MyApplication.getInstance().getChannelName();
        ((TextView) findViewById(R.id.version)).setText("Ver:" + McInstallInfoUtil.getVersionName(this, getPackageName()));

        // Runs last because it reads honorLayout and searches the whole content view, so both the
        // layout and the field must already be set.
        readwCustomize();
    }

    /**
     * The first non-empty text inside honorLayout gets a new title, and two TextViews found by
     * keyword get new texts, with a new line added after the second. Then the four policy and
     * account rows are hidden. A Throwable at any step skips the remaining edits without any
     * message.
     */
    private void readwCustomize() {
        try {
            if (honorLayout != null) {
                TextView honorTitle = readwFirstText(honorLayout);
                if (honorTitle != null) {
                    honorTitle.setText("晴川社荣誉开发组");
                }
            }
            List<TextView> textViews = new ArrayList<TextView>();
            // android.R.id.content is the activity's content root, so every TextView in the layout
            // is collected, depth-first in child order.
            readwCollectText(findViewById(android.R.id.content), textViews);
            TextView weiboText = null;
            TextView weixinText = null;
            // Later matches overwrite earlier ones, so the last match in tree order wins. A text
            // containing both keywords counts only for the first one because of the else-if.
            for (int i = 0; i < textViews.size(); i++) {
                TextView textView = textViews.get(i);
                CharSequence chars = textView.getText();
                String text = chars == null ? "" : chars.toString();
                if (text.contains("微博")) {
                    weiboText = textView;
                } else if (text.contains("微信")) {
                    weixinText = textView;
                }
            }
            if (weiboText != null) {
                weiboText.setText("哔哩哔哩：远山数码");
            }
            if (weixinText != null) {
                weixinText.setText("微信公众号：晴川手作");
                readwInsertLineAfter(weixinText, "抖音：远山数码团队");
            }
            // Each row is hidden together with an empty TextView just before it, if there is one,
            // which acts as its divider.
            int[] rowIds = new int[] {
                R.id.private_policy_layout,
                R.id.private_service_layout,
                R.id.private_permission_layout,
                R.id.account_cancellation_layout
            };
            for (int i = 0; i < rowIds.length; i++) {
                readwRemoveRow(rowIds[i]);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the first TextView in depth-first order whose text is non-null and non-empty, or
     * null if there is none. If root is itself a TextView, it is checked first.
     */
    private TextView readwFirstText(View root) {
        List<TextView> textViews = new ArrayList<TextView>();
        readwCollectText(root, textViews);
        for (int i = 0; i < textViews.size(); i++) {
            CharSequence chars = textViews.get(i).getText();
            if (chars != null && chars.length() > 0) {
                return textViews.get(i);
            }
        }
        return null;
    }

    /**
     * Pre-order recursion: a view is added before its children. A null view is skipped, and out is
     * appended to, never cleared.
     */
    private void readwCollectText(View view, List<TextView> out) {
        if (view == null) {
            return;
        }
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                readwCollectText(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Copies the anchor's text size, colour, gravity and layout size onto a new TextView and
     * places it directly after the anchor. If the anchor has no parent, nothing is added.
     */
    private void readwInsertLineAfter(TextView anchor, String text) {
        try {
            ViewGroup parent = (ViewGroup) anchor.getParent();
            if (parent == null) {
                return;
            }
            TextView next = new TextView(this);
            next.setText(text);
            // getTextSize returns pixels, so the unit must be COMPLEX_UNIT_PX to keep the same
            // size on screen.
            next.setTextSize(TypedValue.COMPLEX_UNIT_PX, anchor.getTextSize());
            next.setTextColor(anchor.getCurrentTextColor());
            next.setGravity(anchor.getGravity());
            ViewGroup.LayoutParams sourceParams = anchor.getLayoutParams();
            // Falls back to MATCH_PARENT by WRAP_CONTENT when the anchor has no layout params. The
            // new params are LinearLayout ones whatever the parent type is.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    sourceParams == null ? LinearLayout.LayoutParams.MATCH_PARENT : sourceParams.width,
                    sourceParams == null ? LinearLayout.LayoutParams.WRAP_CONTENT : sourceParams.height);
            if (sourceParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams source = (LinearLayout.LayoutParams) sourceParams;
                // The bottom margin moves from the anchor to the new line. With a bottomMargin of
                // 12, the anchor gets 0 and the new line gets 12, so the gap stays below the pair
                // instead of appearing between the two lines.
                int bottomMargin = source.bottomMargin;
                params.setMargins(source.leftMargin, source.topMargin, source.rightMargin, bottomMargin);
                params.gravity = source.gravity;
                params.weight = source.weight;
                if (bottomMargin > 0) {
                    source.bottomMargin = 0;
                    anchor.setLayoutParams(source);
                }
            }
            next.setLayoutParams(params);
            // Index plus one puts the new view right after the anchor among its siblings.
            parent.addView(next, parent.indexOfChild(anchor) + 1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hides the view with this id. It also hides the sibling just before it, but only if that
     * sibling is a TextView with empty text. If the id is not found it returns at once; if the row
     * has no parent, only the row is hidden.
     */
    private void readwRemoveRow(int id) {
        try {
            View row = findViewById(id);
            if (row == null) {
                return;
            }
            ViewGroup parent = (ViewGroup) row.getParent();
            if (parent != null) {
                int rowIndex = parent.indexOfChild(row);
                // A row at index 0 has no previous sibling, so the divider check is skipped.
                if (rowIndex > 0) {
                    View divider = parent.getChildAt(rowIndex - 1);
                    if (divider instanceof TextView) {
                        CharSequence chars = ((TextView) divider).getText();
                        if (chars == null || chars.length() == 0) {
                            divider.setVisibility(View.GONE);
                        }
                    }
                }
            }
            row.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Dispatches on the clicked view's id; an id with no case does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.contribute_layout: {
                    // The page address is the Constant.SharePrexUrl prefix joined to a fixed path.
                    openWebPage(getResources().getString(R.string.about_tutorial), Constant.SharePrexUrl + "/guide/tougao.html");
                    StatisticsUtil.onEvent(AboutActivity.this, "contribute_map", "");
                    break;
                }
                case R.id.tutorial: {
                    break;
                }
                case R.id.private_policy_layout: {
                    //隐私政策
                    openWebPage(getResources().getString(R.string.private_policy), "http://policy.example/static/mc/privacy.html");
                    break;
                }
                case R.id.private_service_layout: {
                    //服务协议
                    openWebPage(getResources().getString(R.string.service_policy), "http://policy.example/static/mc/agreement.html");
                    break;
                }
                case R.id.private_permission_layout: {
                    //权限说明
                    openWebPage(getResources().getString(R.string.permission_policy), "http://policy.example/static/mc/permission.html");
                    break;
                }
                case R.id.account_cancellation_layout: {
                    confirmAccountCancellation();
                    break;
                }
                case R.id.app_icon: {
                    // compares the count before incrementing it
                    if (clickCount++ == 6) {
                        // Reached on the seventh tap: taps one to seven see counts 0 to 6. The
                        // reset means the next toast needs seven more taps.
                        ToastUtil.showMessage(AboutActivity.this, "channal name: " + MyApplication.getInstance().getChannelName());
                        clickCount = 0;
                    }
                    break;
                }
                case R.id.honor: {
                    openWebPage("晴川社荣誉开发组", "https://studio.example/images/html/kfz.html");
                    break;
                }
                case R.id.qa: {
                    openWebPage(getResources().getString(R.string.about_question), "https://studio.example/page/mc_qa.html");
                    break;
                }
            }
        }
    };

    /**
     * Without a login, this opens the login screen instead of any dialog. Otherwise it shows the
     * first confirm dialog, and only a callback whose first argument equals the boxed Integer 1
     * goes on to the second dialog.
     */
    public void confirmAccountCancellation(){
        if(!MyApplication.getInstance().isLogin()){
            UiUtil.startLoginActivity(this, null, "关于");
            return;
        }

        DialogHelper.showConfirmDialog(this, getString(R.string.account_cancellation_tips), getString(R.string.continues), getString(R.string.cancel), new Callback() {
            @Override
            public void invoke(Object... args) {
                if(args!=null&&args[0].equals(1)){
                    confirmCancelAccount();
                }else{
                    return;
                }
            }
        });
    }

    /**
     * Second confirmation with the same rule for the first callback argument; only this
     * confirmation sends the request.
     */
    public void confirmCancelAccount(){

        DialogHelper.showConfirmDialog(this, getString(R.string.account_cancellation_confirm_tips), getString(R.string.confirm_cancellation), getString(R.string.cancel), new Callback() {
            @Override
            public void invoke(Object... args) {
                if(args!=null&&args[0].equals(1)){
                    requestCancelAccount();
                }else{
                    return;
                }
            }
        });
    }

    /**
     * Also checks the stored Constant.UID: a value of zero or less opens the login screen instead
     * of sending the request.
     */
    public void requestCancelAccount() {
        if (Constant.UID <= 0) {
            UiUtil.startLoginActivity(this, null, "关于");
        } else {
            System.out.println("===requestCancelationAccount===" + Constant.UID);
            try {
                ApiClient.getInstance().requestAccountCancellation(Constant.UID, new ApiCallback2<ApiResponse>() {

                    @Override
                    public boolean isCanceled() {
                        return false;
                    }

                    @Override
                    public void onApiSuccess(ApiResponse response) {
                        if (response != null) {
                            // Success shows a toast, logs out and closes this screen. Code 6000
                            // shows the server's message and logs out, but the screen stays open.
                            // Any other code shows the failure text, and a null response shows
                            // nothing.
                            if (response.getCode() == ApiResponse.sucessCode) {
                                ToastUtil.showRes(AboutActivity.this.getApplication(), R.string.cancellation_success);
                                ((MyApplication) AboutActivity.this.getApplication()).logout(AboutActivity.this);
                                finish();
                            }else if(response.getCode()==6000){
                                ToastUtil.show(AboutActivity.this.getApplication(), response.getMsg());
                                ((MyApplication)  AboutActivity.this.getApplication()).logout(AboutActivity.this);
                            } else {
                                ToastUtil.showRes(AboutActivity.this.getApplication(), R.string.cancellation_failed);

                            }
                        }

                    }

                    @Override
                    public void onApiFailure(int event, String message) {
                        System.out.println("===accountCancellation onApiFailure 2=== event" + event);
                        ToastUtil.show(AboutActivity.this.getApplication(), message);
                    }
                });
            } catch (Exception e) {
                // Catches only exceptions thrown while the request is being issued; results that
                // arrive later go through the callbacks above.
                ToastUtil.showRes(AboutActivity.this.getApplication(), R.string.cancellation_failed);
            }
        }
    }

    /**
     * Starts WebNormalActivity with the extras "title" and "url"; the receiving screen reads these
     * keys.
     */
    public void openWebPage(String title, String url) {
        Intent intent = new Intent(this, WebNormalActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
