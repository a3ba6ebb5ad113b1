/*
 * Drives VideoDownloadSettings without a server, checking the screen against VideoDefinitionPrefs.
 * The first test taps the auto play switch off and on, checking the stored preference after each
 * tap. The second stores the SD card choice, opens the storage dialog and checks that with no SD
 * card under Robolectric only the phone choice is shown and checked. It then checks that picking
 * the phone stores false and closes the dialog.
 */
package com.duowan.groundhog.mctools.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.util.AppPreferences.VideoDefinitionPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The video settings: auto play is kept as switched, downloads stay on the phone without an SD card. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadSettingsTest {

    @Test
    public void autoPlayIsOnUntilSwitchedOff() {
        VideoDownloadSettings activity = Robolectric.buildActivity(VideoDownloadSettings.class).setup().get();
        WiperSwitch autoPlay = (WiperSwitch) activity.findViewById(R.id.auto_play_video_switch);
        // Checked with nothing stored yet, so auto play starts on.
        assertTrue(autoPlay.getChecked());
        tap(autoPlay);
        // Each tap is stored at once, so the preference follows the switch: off after this tap, on
        // after the next.
        assertFalse(VideoDefinitionPrefs.isAutoPlay(activity, true));
        tap(autoPlay);
        assertTrue(VideoDefinitionPrefs.isAutoPlay(activity, true));
    }

    @Test
    public void withoutAnSdCardOnlyThePhoneIsOffered() {
        VideoDownloadSettings activity = Robolectric.buildActivity(VideoDownloadSettings.class).setup().get();
        // The SD card choice is stored first, so the dialog must override it: the external radio
        // hidden and the internal one checked even though the stored value says SD.
        VideoDefinitionPrefs.setVideoStoreSd(activity, true);
        activity.findViewById(R.id.video_storage_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.radio_external).getVisibility());
        assertEquals(R.id.radio_internal, ((RadioGroup) dialog.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
        // Picking the phone stores false and dismisses the dialog.
        dialog.findViewById(R.id.radio_internal).performClick();
        assertFalse(VideoDefinitionPrefs.isVideoStoreSd(activity, true));
        assertFalse(dialog.isShowing());
    }

    /**
     * Dispatches a down and then an up at the same instant and at point 1,1, giving the
     * WiperSwitch a full touch as a finger would.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
