/*
 * Drives the cyberplayer-based screens under Robolectric: the video detail screen with the
 * player's library files present, the standalone VideoPlayingActivity for a local recording, its
 * launch helper, a full-screen resize, and two races where a completion arrives while a player
 * thread is about to wait for a restart. Each media URL is registered with ShadowMediaPlayer, the
 * main looper is idled by hand inside polling loops, and private fields such as locks, threads and
 * playerStatus are read through ReflectionHelpers. The seed gives one video whose single
 * definition points at URL.
 */
package com.duowan.groundhog.mctools.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** With Baidu's player libraries on the device, a video's detail plays on CyberPlayerFragment. */
@RunWith(RobolectricTestRunner.class)
public class CyberPlayerFragmentTest extends ServerTestBase {
    /**
     * The same address is the seeded video's source and its definition URL, and it is registered
     * with ShadowMediaPlayer, so the path the view receives can be compared to it directly.
     */
    private static final String URL = "http://127.0.0.1/v/41-350.mp4";

    @Override
    protected String seed() {
        return "{\"videos\":[{\"id\":41,\"title\":\"Castle\",\"typeId\":5,\"videoFlag\":1,\"src\":\"" + URL + "\",\"vid\":\"v41\","
                + "\"definitions\":[{\"definition\":\"350\",\"urls\":[\"" + URL + "\"]}]}]}";
    }

    @Test
    public void aDetailWithThePlayerLibrariesPlaysOnCyberPlayer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // MediaInfo(60000, 0) gives the fake media a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        File libs = app.getDir("files", Context.MODE_PRIVATE);
        // Empty files carrying the two library names are created in the app's files directory, the
        // condition under which the detail screen is expected to pick CyberPlayerFragment.
        new File(libs, "libcyberplayer.so").createNewFile();
        new File(libs, "libcyberplayer-core.so").createNewFile();

        Intent intent = new Intent(app, VideoDetailActivity.class).putExtra("EXTRA_VIDEO_ID", 41L).putExtra("EXTRA_GROUP_ID", -1L);
        final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        assertTrue(detail.getPlayerFragment() instanceof CyberPlayerFragment);
        final CyberPlayerFragment player = (CyberPlayerFragment) detail.getPlayerFragment();
        final com.baidu.cyberplayer.core.BVideoView video = (com.baidu.cyberplayer.core.BVideoView) player.getView().findViewById(R.id.video_view);
        // The loop polls up to 1000 times at 10 ms each, about ten seconds, idling the main looper
        // on each pass because the video path is set asynchronously after the details load.
        for (int i = 0; i < 1000 && shadowOf(video).getVideoPath() == null; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals("Castle", ((TextView) player.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(URL, shadowOf(video).getVideoPath());
    }
    @Test
    public void aRecordingPlaysOnTheBaiduPlayerAndOneTheDeviceCantPlayCloses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String file = "file:///sdcard/rec/castle.mp4"; // as the screen recorder's dialog launches it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(app, com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity.class)
                .putExtra("uri", file).putExtra("title", "castle.mp4").putExtra("definition", 0);
        android.app.Activity playing = Robolectric.buildActivity(com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity.class, intent).setup().get();
        assertEquals("castle.mp4", ((TextView) playing.findViewById(R.id.title)).getText().toString());
        assertEquals(android.view.View.GONE, playing.findViewById(R.id.type_video_tv).getVisibility()); // a recording has no definitions
        com.baidu.cyberplayer.core.BVideoView video = (com.baidu.cyberplayer.core.BVideoView) playing.findViewById(R.id.video_view);
        // A local recording needs no server round trip, so 300 passes of 10 ms, about three
        // seconds, bound the wait.
        for (int i = 0; i < 300 && shadowOf(video).getVideoPath() == null; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(file, shadowOf(video).getVideoPath());

        // A saved definition of "x" is set first so that the error path's reset of it can be
        // observed below.
        com.selbezo.util.AppPreferences.VideoDefinitionPrefs.setPlayDefinition(playing, "x");
        // Calling the registered error listener directly stands in for a playback failure reported
        // by the view.
        shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(playing.isFinishing());
        // The saved definition is expected to be cleared rather than left as "x".
        assertEquals("", com.selbezo.util.AppPreferences.VideoDefinitionPrefs.getPlayDefinition(playing, "none"));
    }

    @Test
    public void aRecordingLaunchedFromTheRecordersDialogOpensTheBaiduPlayer() {
        android.app.Activity game = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // A bare activity serves as the caller. The started intent is read from its shadow, so the
        // player screen itself is never built here.
        VideoPlayingActivity.launch(game, "", "file:///sdcard/rec/castle.mp4", "castle.mp4", 0, null);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoPlayingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("file:///sdcard/rec/castle.mp4", started.getStringExtra("uri"));
    }

    @Test
    public void aPlayerEndingJustBeforeTheRestartWaitsStillRestartsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String file = "file:///sdcard/rec/castle.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(app, VideoPlayingActivity.class).putExtra("uri", file).putExtra("title", "castle.mp4").putExtra("definition", 0);
        ActivityController<VideoPlayingActivity> controller = Robolectric.buildActivity(VideoPlayingActivity.class, intent).setup();
        VideoPlayingActivity playing = controller.get();
        // The status is awaited first so that playback has started before the race is staged.
        awaitStatus(playing, "PLAYER_PREPARING");
        Object lock = ReflectionHelpers.getField(playing, "lock");
        // The activity's private lock and event thread are read by reflection so the race can be
        // held open by hand.
        Thread events = ReflectionHelpers.getField(playing, "eventThread");
        try {
            synchronized (lock) { // the event thread takes the restart of a resume and stops at the player's lock
                controller.pause().resume();
                // The loop waits until the event thread is BLOCKED on the lock held here, meaning
                // it has reached the synchronized block but not yet waited, for up to about three
                // seconds.
                for (int i = 0; i < 300 && events.getState() != Thread.State.BLOCKED; i++) {
                    Thread.sleep(10);
                }
                playing.onCompletion(); // the player ends (and notifies) before the event thread waits
            }
            // Once the lock is released, the status must come back to PLAYER_PREPARING: the
            // restart must go ahead even though the completion's notify came before the thread
            // waited.
            assertEquals("PLAYER_PREPARING", awaitStatus(playing, "PLAYER_PREPARING"));
        } finally {
            synchronized (lock) {
                // notifyAll in finally wakes the event thread if it is still waiting, so teardown
                // does not leave it stuck.
                lock.notifyAll();
            }
            // The activity is paused, stopped and destroyed so its player and thread do not
            // outlive the test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aPlayerEndingJustBeforeTheDetailsRestartWaitsStillRestartsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The detail player gets an active, connected Wi-Fi network from the connectivity shadow,
        // which the first detail test does not set.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        File libs = app.getDir("files", Context.MODE_PRIVATE);
        new File(libs, "libcyberplayer.so").createNewFile();
        new File(libs, "libcyberplayer-core.so").createNewFile();
        Intent intent = new Intent(app, VideoDetailActivity.class).putExtra("EXTRA_VIDEO_ID", 41L).putExtra("EXTRA_GROUP_ID", -1L);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        CyberPlayerFragment player = (CyberPlayerFragment) detail.getPlayerFragment();
        // playerStatus is compared through toString, so the test never needs its private type.
        for (int i = 0; i < 1000 && !"PLAYER_PREPARING".equals(ReflectionHelpers.<Object>getField(player, "playerStatus").toString()); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        Object lock = ReflectionHelpers.getField(player, "playLock");
        // The fragment's playLock and handlerThread play the same roles as lock and eventThread in
        // the activity race above.
        Thread events = ReflectionHelpers.getField(player, "handlerThread");
        try {
            synchronized (lock) { // the player thread takes a restart and stops at the player's lock
                player.onVipStateChanged();
                // As in the activity race, the test waits until the handler thread blocks on
                // playLock before sending the completion.
                for (int i = 0; i < 300 && events.getState() != Thread.State.BLOCKED; i++) {
                    Thread.sleep(10);
                }
                player.onCompletion(); // the player ends (and notifies) before the player thread waits
            }
            // This loop does not idle the main looper, so the restart has to be reached on the
            // player's own thread.
            for (int i = 0; i < 300 && !"PLAYER_PREPARING".equals(ReflectionHelpers.<Object>getField(player, "playerStatus").toString()); i++) {
                Thread.sleep(10);
            }
            assertEquals("PLAYER_PREPARING", ReflectionHelpers.<Object>getField(player, "playerStatus").toString());
        } finally {
            synchronized (lock) {
                // Wakes a player thread still waiting on playLock so it does not hang after the
                // test.
                lock.notifyAll();
            }
        }
    }

    @Test
    public void leavingFullScreenSizesThePlayerToTheVideo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String file = "file:///sdcard/rec/castle.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(app, VideoPlayingActivity.class).putExtra("uri", file).putExtra("title", "castle.mp4").putExtra("definition", 0);
        VideoPlayingActivity playing = Robolectric.buildActivity(VideoPlayingActivity.class, intent).setup().get();
        // The loading view becoming visible shows that playback has been started and the screen is
        // waiting for the prepare step.
        for (int i = 0; i < 300 && playing.findViewById(R.id.video_loading).getVisibility() != android.view.View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        com.baidu.cyberplayer.core.BVideoView video = (com.baidu.cyberplayer.core.BVideoView) playing.findViewById(R.id.video_view);
        android.media.MediaPlayer mp = new android.media.MediaPlayer();
        ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 160);
        // A fresh MediaPlayer's shadow is given a 160 by 90 video size by reflection, so the
        // prepared callback reports those dimensions.
        ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 90);
        // The view's prepared listener is invoked directly with that player, standing in for a
        // real prepare.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        playing.findViewById(R.id.full_screen).performClick(); // it opens in full screen
        // After full screen is left, the view's layout params are expected to match the reported
        // video size exactly.
        assertEquals(160, video.getLayoutParams().width);
        assertEquals(90, video.getLayoutParams().height);
    }

    /**
     * Polls the private playerStatus up to 300 times at 10 ms without idling the main looper, then
     * returns whatever status it finds. Callers can assert on the result whether or not the wanted
     * status was reached.
     */
    private static String awaitStatus(VideoPlayingActivity playing, String status) throws InterruptedException {
        for (int i = 0; i < 300 && !status.equals(ReflectionHelpers.<Object>getField(playing, "playerStatus").toString()); i++) {
            Thread.sleep(10);
        }
        return ReflectionHelpers.<Object>getField(playing, "playerStatus").toString();
    }
}
