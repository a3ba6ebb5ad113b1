package com.duowan.groundhog.mctools.activity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.UiUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/** The app's own web page, opened by an app link: its toolbar and what its page may ask of the app. */
@RunWith(RobolectricTestRunner.class)
public class McWebViewActivityTest {

    private static final String PAGE = "http://127.0.0.1/mc/shop.html";

    /**
     * The started intent is checked to target McWebViewActivity and is then built with create
     * only, so the activity is neither started nor resumed.
     */
    private McWebViewActivity openByLink() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtil.openUrl(from, "activity://{\"body\":{\"activity\":\"" + McWebViewActivity.class.getName()
                + "\"},\"extra\":{\"url\":\"" + PAGE + "\"}}");
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(McWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(McWebViewActivity.class, intent).create().get();
    }

    /**
     * Calls the first public method whose name matches, inherited ones included, with the
     * arguments as given. Overloads are not told apart, and an unknown name throws
     * NoSuchMethodException.
     */
    private static Object callPage(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("mctools");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // setAccessible lets the call through when the bridge's own class is not public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void theLinkedPageLoadsAndItsDownloadGoesToTheSystemDownloader() throws Exception {
        McWebViewActivity activity = openByLink();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // The app targets SDK 28 (legacy storage), where the public "download" folder is taken as
        // given; Robolectric's download manager accepts a non-standard folder only below Q.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            callPage(web, "clickDownload", "http://127.0.0.1/files/app.apk");
        } finally {
            // Restoring the real value in finally keeps the faked level from reaching later tests,
            // even when the call throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        assertEquals(1, shadow.getRequestCount());
        ShadowRequest request = shadowOf(shadow.getRequest(0));
        assertEquals(Uri.parse("http://127.0.0.1/files/app.apk"), request.getUri());
        // The file is saved as temp.apk under the download folder, whatever the URL's own file
        // name is.
        assertTrue(request.getDestination().getPath().endsWith("/download/temp.apk"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    }

    @Test
    public void aSignedOutUserIsSentToSignInAndNotNamedToThePage() throws Exception {
        McWebViewActivity activity = openByLink();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        // With nobody signed in, getUserInfo hands the page null.
        assertNull(callPage(web, "getUserInfo"));
        callPage(web, "login");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.duowan.groundhog.mctools.activity.login.LoginActivity", login.getComponent().getClassName());
    }

    @Test
    public void moreOffersTheBrowserAndCloseLeaves() {
        McWebViewActivity activity = openByLink();
        View other = activity.findViewById(R.id.other_webview_btn);
        assertEquals(View.GONE, other.getVisibility());
        activity.findViewById(R.id.more_btn).performClick();
        assertEquals(View.VISIBLE, other.getVisibility());
        // A second press of more hides the browser option again.
        activity.findViewById(R.id.more_btn).performClick();
        assertEquals(View.GONE, other.getVisibility());
        activity.findViewById(R.id.close_btn).performClick();
        // Close finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
