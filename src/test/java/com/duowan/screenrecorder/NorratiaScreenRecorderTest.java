/*
 * Runs NorratiaScreenRecorder through start and stop, with the test writing MP4 clips into the
 * SDK's capture folder itself. When clips exist, stopping is expected to return 0, join them into
 * a kept output file, delete the clips, put a ready ClipSet into Norratia's share slot, notify
 * registered listeners and start NorratiaActivity. A join that cannot be written returns -1 and
 * keeps the clips. With no clips, every stop returns -2 and nothing is kept. The listener registry
 * and the share slot are static, so tearDown clears both after each test.
 */
package com.duowan.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.media.util.MediaUtils;
import app.media.util.Mp4Clips;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.norratia.android.Norratia;
import com.norratia.android.VideoStatusListener;
import com.norratia.android.core.ClipSet;
import com.norratia.android.core.VideoStatusRegistry;
import com.norratia.android.ui.NorratiaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Recording through the SDK: the captured clips are joined, kept and handed to the share screen. */
@RunWith(RobolectricTestRunner.class)
public class NorratiaScreenRecorderTest {
    /**
     * Collects each ClipSet the registry reports as ready, in order, so the first test can compare
     * the first one with the shared video.
     */
    private final List<ClipSet> readyVideos = new ArrayList<ClipSet>();
    private final VideoStatusListener listener = new VideoStatusListener() {
        @Override
        public void localVideoReady(ClipSet video) {
            readyVideos.add(video);
        }

        @Override
        public void localVideoFailed(ClipSet video) {
        }
    };

    @After
    public void tearDown() {
        // Both are static, so they are cleared after each test to keep one test's listener or
        // video out of the next.
        VideoStatusRegistry.removeListener(listener);
        Norratia.setVideoToShare(null);
    }

    /** The directory the SDK's capture writes the clips of the running recording into. */
    private static File captureDirectory() {
        File newest = null;
        for (File dir : new File(MediaUtils.getCacheDir()).listFiles()) {
            // Keeps the subfolder whose name is greatest by String.compareTo and returns null when
            // there is none; given folders a and b, the result is b.
            if (dir.isDirectory() && (newest == null || dir.getName().compareTo(newest.getName()) > 0)) {
                newest = dir;
            }
        }
        return newest;
    }

    @Test
    public void stoppingJoinsTheClipsKeepsTheVideoAndOpensTheShareScreen() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        VideoStatusRegistry.addListener(listener);
        Recorder recorder = new NorratiaScreenRecorder(game);
        // 0 means the recording started, and the capture folder that captureDirectory looks for
        // must exist from here on.
        assertEquals(0, recorder.startRecording(0, null));
        File dir = captureDirectory();
        // Ten samples plus five, so the joined track is expected to hold 15.
        Mp4Clips.write(new File(dir, "clip0.mp4"), 10);
        Mp4Clips.write(new File(dir, "clip1.mp4"), 5);

        final List<Integer> progress = new ArrayList<Integer>();
        int result = recorder.stopRecording(new Recorder.ProgressListener2() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        });

        assertEquals(0, result);
        // Only the last value is checked: whatever steps come before it, the listener must end at
        // 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        File kept = new File(Recorder.outputDir, recorder.getOutputFileName());
        assertTrue(kept.exists());
        Movie movie = MovieCreator.build(kept.getAbsolutePath());
        assertEquals(15, movie.getTracks().get(0).getSamples().size());
        // The source clips are expected to be deleted once they are joined.
        assertFalse(new File(dir, "clip0.mp4").exists());

        ClipSet shared = Norratia.getVideoToShare();
        assertTrue(shared.ready);
        // A delta of 0 means the duration must match exactly.
        assertEquals(1500000, shared.duration, 0);
        assertEquals(shared, readyVideos.get(0));
        // The share screen's start is read only after the main looper drains, so anything the
        // recorder posted there has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(NorratiaActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void clipsThatCannotBeJoinedAreKept() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new NorratiaScreenRecorder(game);
        recorder.startRecording(0, null);
        File dir = captureDirectory();
        Mp4Clips.write(new File(dir, "clip0.mp4"), 10);
        Mp4Clips.write(new File(dir, "clip1.mp4"), 5);
        // the joined video cannot be written where a folder stands
        new File(dir, "video.mp4").mkdirs();

        // -1 reports the failed join, and both source clips stay in place.
        assertEquals(-1, recorder.stopRecording(null));
        assertTrue(new File(dir, "clip0.mp4").exists());
        assertTrue(new File(dir, "clip1.mp4").exists());
    }

    @Test
    public void stoppingWithoutCapturedClipsKeepsNothing() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new NorratiaScreenRecorder(game);
        recorder.startRecording(0, null);

        // -2 means nothing was captured: no output file is written and the share slot stays empty.
        assertEquals(-2, recorder.stopRecording(null));
        assertFalse(new File(Recorder.outputDir, recorder.getOutputFileName()).exists());
        assertNull(Norratia.getVideoToShare());
        // nothing left to stop
        assertEquals(-2, recorder.stopRecording(null));
    }
}
