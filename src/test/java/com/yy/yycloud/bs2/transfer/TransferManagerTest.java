package com.yy.yycloud.bs2.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privonix.smartdns.SmartDns;
import com.sun.net.httpserver.HttpServer;
import com.yy.hdreportsdk.api.HdReportMgr;
import com.yy.yycloud.bs2.BS2Client;
import com.yy.yycloud.bs2.dns.SmartDnsResolver;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.event.UiProgressListener;
import com.yy.yycloud.bs2.model.PutObjectRequest;
import com.yy.yycloud.bs2.model.ResumeUploadRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Cloud upload: a file goes to the storage service on this machine in parts, with events and stats. */
@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * The server's threads add to these lists while the test reads them, hence the synchronized
     * wrappers; calls keeps arrival order.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The TreeMap keeps parts sorted by number, so joining values() rebuilds the file in order and
     * keySet() prints as a sorted list such as [0].
     */
    private final Map<Integer, byte[]> parts = Collections.synchronizedMap(new TreeMap<Integer, byte[]>());
    /**
     * volatile because it is set on the test thread and read on the server's; 0 means answer
     * normally.
     */
    private volatile int refuseStatus;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mcresource", exchange -> {
            String q = exchange.getRequestURI().getQuery();
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + q
                    + " auth=" + exchange.getRequestHeaders().getFirst("Authorization"));
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The body is read in full before answering, so each part is stored whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            String answer = "{}";
            int status = 200;
            if (refuseStatus != 0) {
                status = refuseStatus;
            } else if (q != null && q.startsWith("uploads")) {
                answer = "{\"uploadid\":\"u1\"}";
            } else if (q != null && q.contains("listparts")) {
                answer = "{\"parts\":" + parts.keySet() + "}";
            } else if (q != null && q.contains("partnumber=")) {
                // The regex keeps only the digits after partnumber=; for example,
                // uploadid=u1&partnumber=2 gives 2.
                parts.put(Integer.parseInt(q.replaceAll(".*partnumber=(\\d+).*", "$1")), body.toByteArray());
            }
            byte[] b = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
        server.createContext("/hdreport", exchange -> {
            reports.add(exchange.getRequestURI().getQuery());
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // These are static fields, so the clients created in the tests reach this server.
        BS2Client.serviceHost = "127.0.0.1";
        BS2Client.servicePort = server.getAddress().getPort();
        // Stats reports go to /hdreport on the same server, where their query strings are
        // collected in reports.
        HdReportMgr.getHdReportApi("YOUR_HDREPORT_APP_ID").getStatisConfig()
                .setReportUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/hdreport");
    }

    @After
    public void tearDown() {
        // Releases the DNS library's state, which the first test uses through SmartDnsResolver.
        SmartDns.release();
        server.stop(0);
    }

    /**
     * Byte values count up from 0 and wrap at 256, so a part in the wrong place shows up as a
     * mismatch in the joined file.
     */
    private File file(int size) throws Exception {
        File f = tmp.newFile();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /**
     * await stops after 400 rounds of 25 ms, about ten seconds, without failing, and idles the
     * main looper each round so callbacks delivered there run.
     */
    private static class Events extends UiProgressListener {
        final List<ProgressEventType> types = Collections.synchronizedList(new ArrayList<ProgressEventType>());
        PersistableTransfer persistable;

        @Override
        public void HandleProgressChanged(ProgressEvent progressEvent) {
            types.add(progressEvent.getEventType());
        }

        @Override
        public void HandlePersistableTransfer(PersistableTransfer persistableTransfer) {
            persistable = persistableTransfer;
        }

        void await(ProgressEventType last) throws InterruptedException {
            for (int i = 0; i < 400 && !types.contains(last); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void fileIsUploadedInPartsWithEventsAndStats() throws Exception {
        // 2500 bytes with a block size of 1000 make three parts of 1000, 1000 and 500, which gives
        // five calls: start, three parts and complete.
        File f = file(2500);
        // The token function returns "token-" plus the operation, so each auth header shows the
        // operation it was made for, such as token-POST for start and complete.
        TransferManager manager = new TransferManager((bucket, key, op) -> "token-" + op, new SmartDnsResolver());
        Events events = new Events();
        Upload upload = manager.upload(new PutObjectRequest().withBucketName("mcresource").withKeyName("user1")
                .withSize(f.length()).withFile(f).withBlockSize(1000L).withProgressListener(events));
        events.await(ProgressEventType.TRANSFER_COMPLETED_EVENT);

        assertEquals(Transfer.TransferState.Completed, upload.getState());
        // When the upload completes, the progress reads as 1.0, a fraction rather than 100.
        assertEquals(1.0, upload.getProgress().getPercentTransferred(), 0.0001);
        assertEquals(java.util.Arrays.asList(ProgressEventType.TRANSFER_STARTED_EVENT,
                ProgressEventType.TRANSFER_PART_COMPLETED_EVENT, ProgressEventType.TRANSFER_PART_COMPLETED_EVENT,
                ProgressEventType.TRANSFER_PART_COMPLETED_EVENT, ProgressEventType.TRANSFER_COMPLETED_EVENT), events.types);
        assertEquals(5, calls.size());
        assertEquals("POST /mcresource/user1?uploads auth=token-POST", calls.get(0));
        assertEquals("POST /mcresource/user1?uploadid=u1&complete&partcount=3 auth=token-POST", calls.get(4));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] p : parts.values()) {
            joined.write(p);
        }
        assertArrayEquals(java.nio.file.Files.readAllBytes(f.toPath()), joined.toByteArray());
        assertNotNull(events.persistable);
        // The persistable upload carries the id u1 from the start answer, and that id is what a
        // resume uses.
        assertEquals("u1", ((PersistableUpload) events.persistable).getUploadId());

        // Reports are sent in the background; this waits up to about three seconds for the
        // transfer report.
        for (int i = 0; i < 100 && reports.stream().noneMatch(r -> r.contains("act=bs2txupload")); i++) {
            Thread.sleep(30);
        }
        String tx = reports.stream().filter(r -> r.contains("act=bs2txupload")).findFirst().orElse("");
        // The report must name three parts, a completed result and the 2500-byte size, and tx is
        // shown as the message if it does not.
        assertTrue(tx, tx.contains("partcount=3") && tx.contains("result=completed") && tx.contains("size=2500"));
    }

    @Test
    public void resumedUploadSkipsThePartsTheServiceHas() throws Exception {
        File f = file(2500);
        // The service already holds part 0, so listparts answers [0].
        parts.put(0, new byte[1000]);
        TransferManager manager = new TransferManager((bucket, key, op) -> "t");
        Events events = new Events();
        // A resume makes no start call: the upload id u1 and the block size of 1000 come from the
        // PersistableUpload.
        manager.resumeUpload(new ResumeUploadRequest().withProgressListener(events)
                .withPersistableUpload(new PersistableUpload("mcresource", "user1", f.getPath(), 1000L, "u1")));
        events.await(ProgressEventType.TRANSFER_COMPLETED_EVENT);
        assertTrue(events.types.contains(ProgressEventType.TRANSFER_COMPLETED_EVENT));
        assertTrue(calls.get(0), calls.get(0).startsWith("GET /mcresource/user1?uploadid=u1&listparts"));
        // only parts 1 and 2 are sent
        assertEquals(4, calls.size());
        // The four calls are listparts, parts 1 and 2, and complete, so the first part sent is 1.
        assertTrue(calls.get(1).contains("partnumber=1"));
    }

    @Test
    public void refusedRequestIsNotRetriedAndTheUploadFails() throws Exception {
        // Every request is answered with 403, starting with the first.
        refuseStatus = 403;
        TransferManager manager = new TransferManager((bucket, key, op) -> "t");
        Events events = new Events();
        // Retries are allowed, yet the 403 ends the upload after a single call, as the check on
        // calls.size() below shows.
        Upload upload = manager.upload(new PutObjectRequest().withBucketName("mcresource").withKeyName("k")
                .withFile(file(10)).withProgressListener(events).withRetryTimes(3));
        events.await(ProgressEventType.TRANSFER_FAILED_EVENT);
        assertEquals(Transfer.TransferState.Failed, upload.getState());
        assertEquals(1, calls.size());

        try {
            // An upload without a progress listener is rejected with IllegalArgumentException.
            manager.upload(new PutObjectRequest().withBucketName("mcresource").withKeyName("k").withFile(file(10)));
            fail("an upload needs a progress listener");
        } catch (IllegalArgumentException expected) {
        }
    }
}
