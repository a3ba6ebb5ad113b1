/*
 * Drives the DanmakuManager singleton over a DanmakuView laid out at 800 by 400. prepare takes the
 * items and syncTime sets the comments' clock from the player's position; pause, resume,
 * sendDanmaku and stop follow. playFor advances the main looper's clock. shown() draws the view
 * into a bitmap and reads back which texts were drawn.
 */
package com.duowan.groundhog.mctools.activity.video.danmaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selbezo.model.entity.video.DanmaItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import master.flame.danmaku.ui.widget.DanmakuView;

/** Danmaku over the video: the comments shown at their times, kept in step with the player. */
@RunWith(RobolectricTestRunner.class)
public class DanmakuManagerTest {

    private DanmakuView view;

    private static DanmaItem item(String text, long time, int type) {
        DanmaItem item = new DanmaItem();
        item.content = text;
        item.showTime = time;
        item.showType = type;
        return item;
    }

    /**
     * Draws one frame onto an 800 by 400 bitmap canvas matching the view's layout. It then
     * collects the text of each drawText call ShadowCanvas recorded; the LinkedHashSet drops
     * repeats and keeps draw order.
     */
    private Set<String> shown() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        Set<String> texts = new LinkedHashSet<String>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    private static void playFor(long ms) {
        // idleFor moves Robolectric's main-looper clock forward and runs every task due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After
    public void release() {
        // The manager is a singleton, so it is released to keep this test's view and items out of
        // later tests.
        DanmakuManager.getInstance().release();
    }

    @Test
    public void theCommentsDueAtThePlayersTimeAreDrawn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DanmakuView(activity);
        // Laid out by hand so the view has a size to draw into.
        view.layout(0, 0, 800, 400);
        List<DanmaItem> items = new ArrayList<DanmaItem>(Arrays.asList(
                item("first", 1000, 1), item("on top", 1500, 5), item("later", 9000, 0), item("unknown kind", 1000, 9)));
        DanmakuManager manager = DanmakuManager.getInstance();
        manager.attachView(view).prepare(activity, items);
        assertTrue(shown().isEmpty());

        manager.syncTime(500); // the player starts: the comments' clock starts at 0
        // Worked example: the clock starts at 0, so after 1600 ms it has passed 1000 and 1500, and
        // both due items show.
        playFor(1600);
        assertEquals(new LinkedHashSet<String>(Arrays.asList("first", "on top")), shown());

        // Jumping to 9500 drops the earlier comments and shows only the one due at 9000.
        manager.syncTime(9500); // the player jumped ahead
        assertEquals(Arrays.asList("later"), new ArrayList<String>(shown()));
        // A target about 1500 ms ahead of the view's clock is not applied, so the clock stays
        // under 11 000.
        manager.syncTime(view.getCurrentTime() + 1500); // small drift is left alone
        assertTrue(view.getCurrentTime() < 11000);

        // While paused, the view's clock stays fixed through 1000 ms of looper time.
        manager.pause();
        long paused = view.getCurrentTime();
        playFor(1000);
        assertEquals(paused, view.getCurrentTime());
        // A comment sent while paused is drawn within 300 ms of resuming.
        manager.sendDanmaku("mine", false);
        manager.resume();
        playFor(300);
        assertTrue(shown().contains("mine"));

        // stop hides the view as INVISIBLE, and isShown turns false.
        manager.stop();
        assertFalse(manager.isShown());
        assertEquals(View.INVISIBLE, view.getVisibility());
    }
}
