/*
 * Shows a web page in a WebView and turns clicks from page script into native screens and actions.
 * refreshPage loads the url field when the network is up, and otherwise shows a connect view with
 * a refresh button. A link to the current page's host reloads inside the WebView with a loading
 * dialog and a t timestamp query value. The dialog closes when the page finishes or fails. A link
 * to any other host goes out through ACTION_VIEW. Page script calls the bridge named mctools with
 * a JSON string, which is parsed and then dispatched on the UI thread by its type field.
 */
package com.duowan.groundhog.mctools.activity.online.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.web.WebBigImageActivity;
import com.duowan.groundhog.mctools.activity.web.service.VideoDownloadService;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;

public class NetApplyEnterFragment extends BaseLoadingFragment {

    private Activity activity;
    private LoadingDialog loadingDialog;
    private WebView webView;
    /**
     * Page address that refreshPage passes to the WebView on each load and each tap of the refresh
     * button.
     */
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.net_apply_enter_fragment, null);
    }
    /**
     * Opens CommentActivity with resource type 1 for the given object id. openKeyBoard travels as
     * the focus extra, and the bridge's comment case always passes false.
     */
    private void openComment(boolean openKeyBoard,String objectId){
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("resourceType", 1);
        intent.putExtra("objectId", objectId);
        intent.putExtra("focus", openKeyBoard);
        activity.startActivity(intent);
    }
    /**
     * Checks the network before touching the WebView. When offline it only reveals the connect
     * view, so any page already loaded stays underneath. Runs once from onActivityCreated and
     * again on each tap of the refresh button.
     */
    public void refreshPage() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            webView.loadUrl(url);
            getView().findViewById(R.id.connet_view).setVisibility(View.GONE);
        }else{
            getView().findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
        }

    }
    /**
     * The dialog is created on the first call and reused afterwards, so repeated same-host link
     * taps reuse one dialog instead of creating a new one each time.
     */
    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.showMessage(msg);
    }

    /**
     * Does nothing if no dialog was ever created. Both onPageFinished and onReceivedError call it,
     * so a failed load does not leave the dialog open.
     */
    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Captured so the click listener below can reach the fragment, because inside the
        // anonymous class this refers to the listener.
        final NetApplyEnterFragment fragment = this;
        activity = getActivity();
        webView = (WebView) getView().findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoadingDialog();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoadingDialog();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String current = view.getUrl();
                String host = Uri.parse(url).getHost();
                // A link stays inside the WebView only when both hosts are known and match
                // ignoring case. For example, with a page on a.example open, a tap to A.EXAMPLE
                // stays inside, while a tap to b.example goes outside.
                if (current == null || host == null || !host.equalsIgnoreCase(Uri.parse(current).getHost())) {
                    try {
                        // The exception is caught and only printed, for example when no app
                        // handles the intent. The method still returns true, so the WebView never
                        // loads an off-host link itself.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                showLoading("");
                // The cache-busting value is added only when the text "?t=" is absent. For
                // example, /p becomes /p?t=<millis>, and /p?a=1 becomes /p?a=1&t=<millis>.
                int index = url.indexOf("?t=");
                if (index == -1) {
                    url += (url.indexOf('?') == -1 ? "?t=" : "&t=") + System.currentTimeMillis();
                }
                // The WebView loads the rewritten URL here, and returning true stops it from also
                // loading the original one.
                view.loadUrl(url);
                return true;
            }

        });
        getView().findViewById(R.id.reflash)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.refreshPage();
                    }
                });
        refreshPage();
        // Page script reaches the JsToJava methods as mctools.clickContent(json) and
        // mctools.showSource(text).
        webView.addJavascriptInterface(new JsToJava(), "mctools");
    }
    private class JsToJava {
        @JavascriptInterface
        public void showSource(String content) {
        }

        /**
         * Parses the JSON into a JsToJavaResponse and copies its fields into finals for the
         * runnable. Malformed JSON, or a null result that fails at getObjectId, is caught and
         * printed, and nothing happens on screen.
         */
        @JavascriptInterface
        public void clickContent(String param) {
            try {
                Gson gson = new Gson();
                final JsToJavaResponse response =
                        (JsToJavaResponse) gson.fromJson(param, new TypeToken<JsToJavaResponse>() {}.getType());

                final String objectId = response.getObjectId();
                final String type = response.getType();
                final String src = response.getSrc();
                final String text = response.getText();
                final String image = response.getImage();
                final long fileSize = response.getFileSize();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Each comparison puts the constant first, so a null type matches nothing
                        // and ends at the invalid-link toast.
                        if ("image".equals(type)) {
                            Intent intentImg = new Intent(activity, WebBigImageActivity.class);
                            intentImg.putExtra("position", response.getPosition());
                            intentImg.putExtra("count", response.getCount());
                            Bundle bundle = new Bundle();
                            // Position, count and the full image list travel together so that the
                            // viewer can open at the picture that was tapped.
                            bundle.putSerializable("images", (Serializable) response.getImages());
                            intentImg.putExtras(bundle);
                            startActivity(intentImg);
                        } else if ("video".equals(type)) {
                            String vid = null;
                            int defaultLevel = 0;
                            // vars is optional. Without it, vid stays null and the default quality
                            // level stays 0.
                            if(response.getVars() != null){
                                vid = response.getVars().getVid();
                                defaultLevel = VideoTypeUtils.getTypeCode(response.getVars().curDefinition);
                            }

                            VideoPlayingActivity.launch(activity, vid,src, text, defaultLevel, response.getItems());
                        } else if ("download".equals(type)) {
                            final Intent intent = new Intent(activity, VideoDownloadService.class);
                            intent.putExtra("uri", src);
                            intent.putExtra("title", text);
                            // The response's image value is only a path, so it is appended to a
                            // fixed image host.
                            intent.putExtra("image", "http://img.gamebox.example" + image);
                            intent.putExtra("size", fileSize);
                            if(response.getVars() != null){
                                intent.putExtra("vid", response.getVars().getVid());
                            }
                            activity.startService(intent);
                        } else if ("comment".equals(type)) {

                            openComment(false,objectId);

                        } else if ("outerLink".equals(type) || "innerLink".equals(type)) {
                            UiUtil.openUrl((Context) activity, src);
                        } else if ("qq2pc".equals(type)) {
                            // Without the required messaging package installed, the code shows a
                            // toast and the return leaves run() before any share is attempted.
                            if (!McInstallInfoUtil.isAppInstalled(activity, "com.tencent.mobileqq")) {
                                ToastUtil.showToast(activity, getResources().getString(R.string.uninstall_qq));
                                return;
                            }
                            // The shared message is the link, then a newline and a tab, then the
                            // text.
                            GameUtils.shareToQq(activity, "", "", src + "\n\t" + text, null);
                        }else{
                            // Reached for any type not matched above, including a null type.
                            ToastUtil.showToast(activity, getResources().getString(R.string.invalid_link));
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
