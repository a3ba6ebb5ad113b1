/*
 * Downloads a skin resource from a seeded test server through UiUtil.downloadResource and checks
 * the saved file, the progress broadcasts, the database record and the server's download count.
 * download() puts the file bytes on the server, and fetch() starts the download with a given
 * checksum. fetch() collects every PROGRESS_DOWNLOAD_SKIN broadcast in told until one carries a
 * version extra. The tests then read that last broadcast's result code and look up resource 2003
 * in McResourcesDao.
 */
package com.selbezo.app.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.google.gson.Gson;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** A resource fetched from the server to its folder, its progress told, recorded and counted. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTaskTest extends ServerTestBase {

    /**
     * The contents of the served file. The first test hashes them for the expected checksum and
     * compares the saved file with them byte for byte.
     */
    private static final byte[] SKIN = "a skin's picture bytes".getBytes();

    @Override
    protected String seed() {
        return "{\"resources\":[{\"id\":2003,\"baseTypeId\":2,\"title\":\"Knight\",\"address\":\"/files/knight.png\"}]}";
    }

    /**
     * Every broadcast received, in arrival order; only the last one is read as the outcome.
     */
    private final List<Intent> told = new ArrayList<Intent>();

    private Activity download(String md5) throws Exception {
        // Writes the file into the server's files folder so that /files/knight.png can be served.
        Files.write(new File(server.files, "knight.png").toPath(), SKIN);
        return fetch(md5);
    }

    private Activity fetch(String md5) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter("PROGRESS_DOWNLOAD_SKIN"));
        // The address here is absolute, built from server.base(), while the seeded record holds a
        // relative path.
        ResourceDetailEntity skin = new Gson().fromJson("{\"id\":2003,\"baseTypeId\":2,\"title\":\"Knight\",\"address\":\""
                + server.base() + "/files/knight.png\",\"md5\":\"" + md5 + "\"}", ResourceDetailEntity.class);
        UiUtil.downloadResource(skin, -1, "mctools/skin", activity);
        // The wait ends at the broadcast carrying a version extra, which the tests treat as the
        // final report.
        new Answer<Object>().await(() -> !told.isEmpty() && told.get(told.size() - 1).hasExtra("version"));
        return activity;
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros. A digest that
        // starts with a zero byte therefore still gives 32 lowercase hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    @Test
    public void aSkinIsFetchedToItsFolderRecordedAndCounted() throws Exception {
        Activity activity = download(md5(SKIN));

        Intent done = told.get(told.size() - 1);
        assertEquals(1, done.getIntExtra("result", 0));
        assertEquals(100, done.getIntExtra("progress", 0));
        // Saved as 2003.png, named from the resource id, inside the folder passed to
        // downloadResource.
        File saved = new File(Environment.getExternalStorageDirectory(), "mctools/skin/2003.png");
        assertArrayEquals(SKIN, Files.readAllBytes(saved.toPath()));
        new Answer<Object>().await(() -> new McResourcesDao(activity).getById(2003) != null);
        McResources record = new McResourcesDao(activity).getById(2003);
        assertEquals("Knight", record.getTitle());
        assertEquals(Integer.valueOf(1), record.getStatus());
        // The server's downloads collection holds a record with this resource id, which shows the
        // download was counted.
        assertTrue(server.store.list("downloads").get(0).get("resourceId").getAsLong() == 2003);
    }

    @Test
    public void aFileThatFailsItsChecksumIsTheMd5ErrorAndNotRecorded() throws Exception {
        // A checksum other than md5(SKIN) makes the task report md5Error even though the file was
        // served.
        Activity activity = download("0123456789abcdef0123456789abcdef");

        assertEquals(ResourceDownloadTask.DownloadResultType.md5Error.getCode(), told.get(told.size() - 1).getIntExtra("result", 0));
        assertNull(new McResourcesDao(activity).getById(2003));
    }

    @Test
    public void aFileTheServerLacksIsAFailureAndNotRecorded() throws Exception {
        // No file is written to the server first, so the server has no file to return and the task
        // reports unKnowError.
        Activity activity = fetch("");

        assertEquals(ResourceDownloadTask.DownloadResultType.unKnowError.getCode(), told.get(told.size() - 1).getIntExtra("result", 0));
        assertNull(new McResourcesDao(activity).getById(2003));
    }
}
