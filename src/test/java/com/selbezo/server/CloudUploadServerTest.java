/*
 * Uploads a file in parts with the bs2 TransferManager to the local server from ServerTestBase, by
 * pointing BS2Client's static host and port at it, and reads the joined object back over plain
 * HTTP. The token for each key comes from TOKENS, which asks the server through HttpEngine, or
 * from a lambda that gives a fixed string. Events records progress event types and polls until a
 * given one arrives. After each test the static port is set back to 80.
 */
package com.selbezo.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.personalworkspace.ContributeYYCloudTokenResult;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.yy.yycloud.bs2.BS2Client;
import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.event.UiProgressListener;
import com.yy.yycloud.bs2.model.PutObjectRequest;
import com.yy.yycloud.bs2.transfer.PersistableTransfer;
import com.yy.yycloud.bs2.transfer.Transfer;
import com.yy.yycloud.bs2.transfer.TransferManager;
import com.yy.yycloud.bs2.transfer.Upload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The cloud upload in parts (the bs2 client) to the server replacement, with the token the server hands out, then served back. */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadServerTest extends ServerTestBase {
    /** Asks the server for a token of the key through the app's HttpEngine, as the uploader of the contribute screens does. */
    private static final BS2SessionCredentials TOKENS = (bucket, key, operation) -> {
        // Returns bs2Token from the server's result for the key, or null when the request throws
        // an IOException.
        try {
            ApiResponse<ContributeYYCloudTokenResult> answer = HttpEngine.getInstance().getJson(
                    "http://api.example/api/m/mc/v6/bs2Token/userResource?fileName=" + key, null,
                    new TypeToken<ApiResponse<ContributeYYCloudTokenResult>>() {}.getType());
            return answer.getResult().bs2Token;
        } catch (java.io.IOException e) {
            return null;
        }
    };

    @org.junit.After
    public void defaultStorageAddress() {
        // BS2Client.servicePort is static, so the port a test set would otherwise stay for later
        // tests.
        BS2Client.servicePort = 80;
    }

    private static class Events extends UiProgressListener {
        /**
         * Event types, in the order they were delivered.
         */
        final List<ProgressEventType> types = new ArrayList<ProgressEventType>();

        @Override
        public void HandleProgressChanged(ProgressEvent progressEvent) {
            types.add(progressEvent.getEventType());
        }

        @Override
        public void HandlePersistableTransfer(PersistableTransfer persistableTransfer) {
        }

        void await(ProgressEventType last) throws InterruptedException {
            // At most 200 rounds of 25 ms, about 5 s. Each round idles the main looper so that
            // progress posted to it is delivered; on timeout it returns without error and leaves
            // the state assertion to fail.
            for (int i = 0; i < 200 && !types.contains(last); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void aFileSentInPartsIsJoinedAndServed() throws Exception {
        BS2Client.serviceHost = "127.0.0.1";
        // Removes everything up to the last colon of the base address, leaving only the port, for
        // example a base ending in ":54321" gives 54321.
        BS2Client.servicePort = Integer.parseInt(server.base().replaceAll(".*:", ""));
        File f = tmp.newFile("world.zip");
        byte[] data = new byte[2500];
        // Each byte is i × 7 cut to a byte, so the values wrap around: for i = 40 that is 280,
        // stored as 24.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(f.toPath(), data);

        Events events = new Events();
        // A block size of 1000 splits the 2500 bytes into three parts, 1000, 1000 and 500, which
        // the server has to join in order.
        Upload upload = new TransferManager(TOKENS).upload(new PutObjectRequest().withBucketName("mcresource").withKeyName("user7-world")
                .withSize(f.length()).withFile(f).withBlockSize(1000L).withProgressListener(events));
        events.await(ProgressEventType.TRANSFER_COMPLETED_EVENT);

        assertEquals(Transfer.TransferState.Completed, upload.getState());
        // The object is served at the bucket name followed by the key name, and must match all
        // 2500 bytes.
        try (InputStream in = new URL(server.base() + "/mcresource/user7-world").openStream()) {
            assertArrayEquals(data, LocalServer.readAll(in));
        }
    }

    @Test
    public void aRequestWithoutTheKeysTokenIsRefused() throws Exception {
        BS2Client.serviceHost = "127.0.0.1";
        BS2Client.servicePort = Integer.parseInt(server.base().replaceAll(".*:", ""));
        Events events = new Events();
        File f = tmp.newFile();
        Files.write(f.toPath(), new byte[10]);
        // The server never issued "made-up", so it refuses the upload, and TRANSFER_FAILED_EVENT
        // is the event to wait for.
        Upload upload = new TransferManager((bucket, key, op) -> "made-up").upload(new PutObjectRequest().withBucketName("mcresource")
                .withKeyName("k").withSize(10L).withFile(f).withProgressListener(events));
        events.await(ProgressEventType.TRANSFER_FAILED_EVENT);
        assertEquals(Transfer.TransferState.Failed, upload.getState());
    }
}
