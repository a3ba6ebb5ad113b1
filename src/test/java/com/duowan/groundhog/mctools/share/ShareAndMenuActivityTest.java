/*
 * Drives ShareAndMenuActivity through Robolectric with a ShareEntity and a delete flag in its
 * intent, then taps its buttons. A platform button must start a chooser wrapping a plain-text send
 * intent and close the screen. Report and delete finish with a result carrying type 2 or 3, and
 * copy link puts the entity's URL on the clipboard. Delete is shown only when the flag is true.
 */
package com.duowan.groundhog.mctools.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.ShareEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The share menu: the platform buttons send the share text, report and delete answer the caller. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndMenuActivityTest {

    /**
     * Builds the launch intent with the two extras the activity reads; setup() then runs it
     * through create, start and resume so its views can be found and clicked.
     */
    private ActivityController<ShareAndMenuActivity> open(ShareEntity entity, boolean delete) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.duowan.groundhog.mctools",
                ShareAndMenuActivity.class.getName());
        intent.putExtra("ShareEntity", entity);
        intent.putExtra("delete", delete);
        return Robolectric.buildActivity(ShareAndMenuActivity.class, intent).setup();
    }

    @Test
    public void sharingSendsTitleContentAndLinkThenCloses() {
        ShareEntity entity = new ShareEntity();
        entity.setTitle("A map");
        // Content is empty, so the expected text below is just title, newline and URL, with no
        // content line.
        entity.setContent("");
        entity.setTagUrl("http://127.0.0.1/m/1");
        ShareAndMenuActivity activity = open(entity, false).get();
        activity.findViewById(R.id.share_qq).performClick();

        // The chooser is the first started activity, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("A map\nhttp://127.0.0.1/m/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // Finishing is checked only after 10 ms of main looper time, so the close may be posted
        // rather than done inside the click.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyEntityStillSharesAText() {
        ShareAndMenuActivity activity = open(new ShareEntity(), false).get();
        activity.findViewById(R.id.share_wechat).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no title, content or URL set, a fixed fallback text is still sent rather than an
        // empty one.
        assertEquals("\u5206\u4eab", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportAndDeleteAnswerWithTheirTypeAndDeleteIsHiddenByDefault() {
        ShareAndMenuActivity activity = open(new ShareEntity(), false).get();
        // INVISIBLE, not GONE: the delete slot keeps its space in the layout when the flag is
        // false.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.res_delete).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.res_report).getVisibility());
        activity.findViewById(R.id.res_report).performClick();
        // Report answers RESULT_CANCELED yet still carries type 2, so a caller must read the type
        // extra, not the result code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("type", 0));
        assertTrue(activity.isFinishing());

        // A second, separate activity opened with the flag set, so the first one's result does not
        // mix with this one.
        ShareAndMenuActivity withDelete = open(new ShareEntity(), true).get();
        assertEquals(View.VISIBLE, withDelete.findViewById(R.id.res_delete).getVisibility());
        withDelete.findViewById(R.id.res_delete).performClick();
        assertEquals(3, shadowOf(withDelete).getResultIntent().getIntExtra("type", 0));
    }

    @Test
    public void copyLinkPutsTheLinkOnTheClipboard() {
        ShareEntity entity = new ShareEntity();
        entity.setTagUrl("http://127.0.0.1/m/2");
        ShareAndMenuActivity activity = open(entity, false).get();
        activity.findViewById(R.id.res_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1/m/2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(activity.isFinishing());
    }
}
