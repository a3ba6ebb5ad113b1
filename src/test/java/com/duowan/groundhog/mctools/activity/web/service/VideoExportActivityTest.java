/*
 * Drives VideoExportActivity as a folder browser: folders are opened by clicking their rows in
 * files_list, the export button starts the copy, and waitFor polls until the copy and its toast
 * appear. The recording holds the text frames and sits beside the external storage directory. Its
 * copy takes the title extra as its name.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Exporting a recorded video: pick a folder of the storage, the video is copied into it. */
@RunWith(RobolectricTestRunner.class)
public class VideoExportActivityTest {

    private VideoExportActivity open(String recordPath) {
        Intent intent = new Intent();
        intent.putExtra("recordPath", recordPath);
        intent.putExtra("title", "clip.mp4");
        return Robolectric.buildActivity(VideoExportActivity.class, intent).setup().get();
    }

    @Test
    public void theVideoIsCopiedIntoTheChosenFolder() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File out = new File(storage, "out");
        out.mkdirs();
        File record = new File(storage.getParentFile(), "record.mp4");
        FileUtil.writeFile(record.getAbsolutePath(), "frames", false);

        VideoExportActivity activity = open(record.getAbsolutePath());
        assertEquals(activity.getString(R.string.export), ((Button) activity.findViewById(R.id.add_button)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.files_list);
        open(list, out);
        // inside the folder its parent comes first, to go back
        assertEquals(storage, list.getAdapter().getItem(0));

        activity.findViewById(R.id.add_button).performClick();
        File copy = new File(out, "clip.mp4");
        waitFor(copy);
        assertEquals("frames", FileUtil.readFile(copy));
        assertEquals(String.format(activity.getString(R.string.resources_export_sucdess), "'clip.mp4'"),
                ShadowToast.getTextOfLatestToast());

        // a second export goes to the folder chosen since, not the first one again
        File other = new File(storage, "other");
        other.mkdirs();
        // The folder other sits beside out, not inside it, so the test goes back to the storage
        // root first to reach its row.
        open(list, storage);
        open(list, other);
        // waitFor needs both the file and a toast, so clearing the old toast makes it wait for
        // this export's own message.
        ShadowToast.reset();
        activity.findViewById(R.id.add_button).performClick();
        waitFor(new File(other, "clip.mp4"));
        assertEquals("frames", FileUtil.readFile(new File(other, "clip.mp4")));
    }

    /**
     * Clicks the row whose item equals the folder; the loop has no bound, so the folder must be
     * listed.
     */
    private static void open(ListView list, File folder) {
        int position = 0;
        while (!folder.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
    }

    /**
     * Each round runs the main looper so work posted back to it is delivered, then sleeps 20 ms,
     * for up to 100 rounds or about 2 seconds; it returns once the file exists and some toast has
     * shown.
     */
    private static void waitFor(File file) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (file.exists() && ShadowToast.getTextOfLatestToast() != null) {
                return;
            }
            Thread.sleep(20);
        }
        // Once the rounds run out, only the file's existence is asserted, so a missing toast alone
        // does not fail.
        assertTrue(file.exists());
    }
}
