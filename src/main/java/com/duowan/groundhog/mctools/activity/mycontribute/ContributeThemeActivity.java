/*
 * Shows a contribution theme's web page and checks with the server whether the current user may
 * contribute to it. The theme comes from a serialized extra or is rebuilt from string extras;
 * initViews then loads the page and the access check when the network is up, and otherwise shows a
 * connect view whose button retries both. The access result colours the action button green or
 * grey and fills the tips text. Pressing the button opens EditContributeActivity with extras
 * chosen by the resource type. The access check is refreshed when the editor returns RESULT_OK and
 * on every resume after the first.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.ContributeThemeAuthResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;

public class ContributeThemeActivity extends BaseActionBarActivity implements View.OnClickListener {
    private ContributeTheme theme;
    private View connectView;
    private Button connectButton;
    private WebView webView;
    private Button actionButton;
    /**
     * Holds the last result that was received. A failed request leaves it unchanged, and
     * openEditor does nothing while it is null.
     */
    private ContributeThemeAuthResult authResult;
    private TextView tipsView;
    /**
     * Skips the first onResume, because onCreate's initViews has already started the access check.
     */
    private boolean firstResume = true;

    private void initViews() {
        connectView = findViewById(R.id.connect_view);
        connectButton = (Button) findViewById(R.id.btn_connect);
        final ContributeThemeActivity activity = this;
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry path: with the network now available, it hides the connect view and runs
                // the same loading steps as the online branch at the end of initViews.
                if (!NetToolUtil.isNetworkAvailable(activity)) {
                    ToastUtil.showToast(activity.getApplicationContext(), R.string.connect_net);
                    return;
                }
                connectView.setVisibility(View.GONE);
                activity.showLoading();
                webView.loadUrl(theme.refLinkUrl);
                loadAuthResult();
            }
        });
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setHorizontalScrollBarEnabled(false);//水平滚动条
        webView.setVerticalScrollBarEnabled(true); //垂直滚动条
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the spinner once loading passes the halfway point (for example at 51), not
                // when the page finishes.
                if (newProgress > 50) {
                    activity.hideLoading();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hides the spinner on an error so it does not stay on screen, since progress may
                // never pass 50.
                activity.hideLoading();
            }

            //当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载，如果应用程序接管，返回true

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Returning true tells the WebView that the app handles the navigation. Because
                // nothing is done here, links and redirects started inside the page are dropped,
                // and only refLinkUrl is shown.
                return true;
            }

        });
        actionButton = (Button) findViewById(R.id.btn_action);
        tipsView = (TextView) findViewById(R.id.tv_tips);
        actionButton.setOnClickListener(this);
        // When offline, only the connect view is shown. No spinner is started and no request is
        // sent.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            connectView.setVisibility(View.VISIBLE);

        } else {
            showLoading();
            webView.loadUrl(theme.refLinkUrl);
            loadAuthResult();
        }
    }

    private void loadAuthResult() {
        // Offline it returns silently. When logged out it opens the login screen instead of
        // sending the request.
        if (!NetToolUtil.isNetworkAvailable(this))
            return;
        if (!MyApplication.getInstance().isLoggedIn()) {
            showLoginDialog();
            return;

        }

        final ContributeThemeActivity activity = this;
        ApiClient.getInstance().getContributeThemeAuth(theme.id, new ApiCallback2<ContributeThemeAuthResult>() {

            @Override
            public boolean isCanceled() {
                return activity.isFinishing();
            }

            @Override
            public void onApiSuccess(ContributeThemeAuthResult t) {
                // Stores the result even when it is null, so a null response also disables
                // openEditor.
                authResult = t;
                if (t != null) {
                    // isCanAccess == 1 means access is allowed and gives the green button. Any
                    // other value gives grey.
                    activity.actionButton.setBackgroundResource(t.isCanAccess == 1 ? R.drawable.green_round_btn : R.drawable.grey_round_btn);
                    tipsView.setText(authResult.accessInfo);
                } else {
                    activity.actionButton.setBackgroundResource(R.drawable.grey_round_btn);
                    tipsView.setText("");
                }
            }

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                // Restores the display from the previous result, if any, so a failed refresh keeps
                // the last known state, then shows the server's error message.
                if (authResult != null) {
                    activity.actionButton.setBackgroundResource(authResult.isCanAccess == 1 ? R.drawable.green_round_btn : R.drawable.grey_round_btn);
                    tipsView.setText(authResult.accessInfo);
                } else {
                    activity.actionButton.setBackgroundResource(R.drawable.grey_round_btn);
                    tipsView.setText("");
                }
                ToastUtil.showToast(activity, errorMsg);
            }
        });

    }

    private void openEditor() {
        // Returns early before any access result has arrived, for example while offline or before
        // the first request succeeds.
        if (theme == null || authResult == null)
            return;

        if (authResult.isCanAccess == 1) {
            Intent intent = new Intent(this, EditContributeActivity.class);
            // Every type receives baseTypeId and the theme. Map, Skin, Script, Texture and Addon
            // also get their own option lists and a statistics event. Any other type opens the
            // editor with only these two extras.
            intent.putExtra("baseTypeId", theme.baseTypeId);
            intent.putExtra("theme", theme);
            if (theme.baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
                intent.putExtra("type_list", (Serializable) authResult.types);
                intent.putExtra("canAddon", authResult.canAddOns);
                intent.putExtra("addonsId", authResult.addonsId);
                intent.putExtra("netId", authResult.attrNeteaseId);
                StatisticsUtil.onEvent((Context)this, "contribute_map_click", null);
            }else if(theme.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()){
                intent.putExtra("type_list", (Serializable) authResult.types);
                StatisticsUtil.onEvent((Context)this, "contribute_skin_click", null);
            } else if (theme.baseTypeId == McResourceBaseTypeEnums.Script.getCode()){
                intent.putExtra("mode_type_list", (Serializable) authResult.attrBb);
                StatisticsUtil.onEvent((Context)this, "contribute_mod_click", null);
            }else if(theme.baseTypeId == McResourceBaseTypeEnums.Texture.getCode()){
                StatisticsUtil.onEvent((Context)this, "contribute_texture_click", null);
                intent.putExtra("mode_type_list", (Serializable) authResult.attrBb);
                intent.putExtra("definition_type_list", (Serializable) authResult.attrPeqingxidu);
            }else if(theme.baseTypeId == McResourceBaseTypeEnums.Addon.getCode()){
                StatisticsUtil.onEvent((Context)this, "contribute_addon_click", null);
                intent.putExtra("mode_type_list", (Serializable) authResult.attrBb);
            }
            // Request code 0 is the one onActivityResult checks before refreshing access.
            startActivityForResult(intent, 0);
        } else {
            // When access is denied, the server's reason is shown only if it is not blank.
            if (!StringUtil.isBlank(authResult.accessInfo)) {
                ToastUtil.showToast(this, authResult.accessInfo);
            }
        }
    }

    private void showLoginDialog() {
        UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips),"资源征稿");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful edit (RESULT_OK) may change the user's access, so the check is run again.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            loadAuthResult();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                openEditor();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contribute_theme);
        this.theme = (ContributeTheme) getIntent().getSerializableExtra("theme");
        // Fallback for callers that pass plain string extras. Long.parseLong and Integer.parseInt
        // throw NumberFormatException if id or baseTypeId is missing or not numeric.
        if (theme == null) {
            String title = getIntent().getStringExtra("themeName");
            String url = getIntent().getStringExtra("refLinkUrl");
            String baseTypeId = getIntent().getStringExtra("baseTypeId");
            String id = getIntent().getStringExtra("id");
            theme = new ContributeTheme();
            theme.id = Long.parseLong(id);
            theme.themeName = title;
            theme.refLinkUrl = url;
            theme.baseTypeId = Integer.parseInt(baseTypeId);
        }
        // theme must be set before initViews, which reads refLinkUrl and id.
        setTitleText(theme.themeName);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(firstResume){
            firstResume = false;
            return;
        }

        // Later resumes, such as returning from the login screen opened by loadAuthResult, re-run
        // the check only when the user is logged in. Otherwise a toast asks the user to log in
        // first.
        if (!MyApplication.getInstance().isLoggedIn()) {
            ToastUtil.showMessage(this, getString(R.string.login_first));
            return;
        }

        loadAuthResult();
    }
}
