package com.selbezo.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selbezo.server.ServerTestBase;
import com.yy.yycloud.bs2.BS2Client;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.transfer.PersistableTransfer;
import com.yy.yycloud.bs2.transfer.Transfer;
import com.yy.yycloud.bs2.event.UiProgressListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cloud uploader of the contribute screens: a file goes to the cloud storage under its key, in parts, with a token. */
@RunWith(RobolectricTestRunner.class)
public class YYCloudUploaderTest extends ServerTestBase {

    @After
    public void defaultStorageAddress() {
        BS2Client.servicePort = 80;
    }

    @Test
    public void anAddonIsUploadedInPartsUnderItsKey() throws Exception {
        BS2Client.servicePort = Integer.parseInt(server.base().replaceAll(".*:", ""));
        File addon = tmp.newFile("pigs.zip");
        byte[] data = new byte[3 * 1024 * 1024];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(addon.toPath(), data);
        final List<ProgressEventType> events = new ArrayList<ProgressEventType>();

        // kept, as the contribute screens keep theirs: the listener's handler holds the listener
        // only weakly, so an upload nothing holds loses its last events once collected
        YYCloudUploader uploader = new YYCloudUploader(RuntimeEnvironment.getApplication());
        uploader.upload(addon, "user7-pigs", "pigs.zip", new UiProgressListener() {
            @Override
            public void HandleProgressChanged(ProgressEvent progressEvent) {
                events.add(progressEvent.getEventType());
            }

            @Override
            public void HandlePersistableTransfer(PersistableTransfer persistableTransfer) {
            }
        });
        for (int i = 0; i < 400 && !events.contains(ProgressEventType.TRANSFER_COMPLETED_EVENT); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // two parts of at most 2 MB, joined by the server
        assertEquals(Arrays.asList(ProgressEventType.TRANSFER_STARTED_EVENT, ProgressEventType.TRANSFER_PART_COMPLETED_EVENT,
                ProgressEventType.TRANSFER_PART_COMPLETED_EVENT, ProgressEventType.TRANSFER_COMPLETED_EVENT), events);
        assertEquals(Transfer.TransferState.Completed, uploader.getUploadTask().getState());
        try (InputStream in = new URL(server.base() + "/mcresource/user7-pigs").openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}
