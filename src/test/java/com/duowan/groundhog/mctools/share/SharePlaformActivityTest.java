/*
 * Opens SharePlaformActivity with title, content and url extras and taps each share target. The
 * moments button must hand WXAPIFactory a webpage request built from those extras. The WeChat and
 * QQ buttons each end in a toast, after which the screen closes. Copy link places the URL on the
 * clipboard with a success toast.
 */
package com.duowan.groundhog.mctools.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.duowan.groundhog.mctools.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The share sheet: to WeChat's moments, to QQ (its stand-in answers an error), the link copied. */
@RunWith(RobolectricTestRunner.class)
public class SharePlaformActivityTest {

    private SharePlaformActivity open() {
        Intent intent = new Intent().putExtra("title", "A map").putExtra("content", "Worth a look")
                .putExtra("url", "http://127.0.0.1/m/7");
        return Robolectric.buildActivity(SharePlaformActivity.class, intent).setup().get();
    }

    @Test
    public void momentsGetTheSharedPage() throws Exception {
        SharePlaformActivity activity = open();
        // WXAPIFactory.sent is static and keeps requests from earlier tests, so only growth past
        // this count marks a new send.
        int before = WXAPIFactory.sent.size();
        activity.findViewById(R.id.share_wxcircle).performClick();
        // The click does not wait for the send, so this polls at most 100 times 20 ms, about two
        // seconds, for the request to arrive.
        for (int i = 0; i < 100 && WXAPIFactory.sent.size() == before; i++) {
            Thread.sleep(20);
        }
        SendMessageToWX.Req req = WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.transaction.startsWith("webpage"));
        assertEquals("A map", req.message.title);
        assertEquals("Worth a look", req.message.description);
        // The media object must be a WXWebpageObject, or the cast fails the test.
        assertEquals("http://127.0.0.1/m/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void withoutWeChatOrQqTheUserIsToldAndTheSheetCloses() {
        SharePlaformActivity activity = open();
        activity.findViewById(R.id.share_wechat).performClick();
        assertEquals(activity.getString(R.string.wechat_uninstall), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.share_qq).performClick();
        // The QQ share fails here and reports it with the weibosdk_share_failed string; the sheet
        // closes once the main looper has run.
        assertEquals(activity.getString(R.string.weibosdk_share_failed), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyLinkPutsThePageOnTheClipboard() {
        SharePlaformActivity activity = open();
        activity.findViewById(R.id.share_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1/m/7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.comment_copy_success), ShadowToast.getTextOfLatestToast());
    }
}
