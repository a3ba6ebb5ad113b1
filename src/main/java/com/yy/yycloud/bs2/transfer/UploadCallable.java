/*
 * Uploads one object from input and reports how it went. call() chooses between one PUT and
 * uploadInParts, then turns the outcome into state, a final listener event and a TxUploadStat that
 * is reported in every case. Each request is built by call() from the shared settings and goes
 * through BS2.execute. cancel() only raises a flag that the part loop checks, and hands back
 * persistable.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2;
import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.stat.StatReporter;
import com.yy.yycloud.bs2.stat.model.TxUploadStat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * One upload. An object of at most one block (or forceOnce) goes in one PUT; a bigger one in
 * parts: POST ?uploads gives the uploadid, each part is PUT ?uploadid=&partnumber= (0, 1, ...),
 * and POST ?uploadid=&complete= closes it. A resumed upload asks GET ?uploadid=&listparts= which
 * parts the service has and skips them. Each step is told to the listener; the result is reported.
 */
class UploadCallable implements Callable<Void> {
    /**
     * 2 MiB, that is 2,097,152 bytes, used when no positive block size is given.
     */
    static final long DEFAULT_BLOCK_SIZE = 2 * 1024 * 1024;

    private final BS2 client;
    private final String bucket;
    private final String key;
    /**
     * Null for a fresh upload until the POST ?uploads answer sets it; given up front when
     * resuming, which sends call() down the part path.
     */
    private String uploadId;
    private final InputStream input;
    private final File file;
    private final long size;
    private final long blockSize;
    private final boolean forceOnce;
    private final BS2SessionCredentials cred;
    private final Integer retryTimes;
    private final Integer retryInterval;
    private final Integer connTimeout;
    private final Integer readTimeout;
    private final Integer writeTimeout;
    private final Map<String, String> customQueryParams;
    private final Map<String, String> customHeader;
    private final DnsResolver resolver;
    private final ProgressListener listener;

    final TransferProgress progress;
    volatile Transfer.TransferState state = Transfer.TransferState.Waiting;
    private volatile boolean canceled;
    /**
     * Null until uploadInParts has an uploadId for a file upload, so a stream upload or an early
     * cancel gets null.
     */
    private volatile PersistableUpload persistable;

    UploadCallable(BS2 client, String bucket, String key, String uploadId, InputStream input, File file,
                   Long size, Long blockSize, boolean forceOnce, BS2SessionCredentials cred,
                   Integer retryTimes, Integer retryInterval, Integer connTimeout, Integer readTimeout,
                   Integer writeTimeout, Map<String, String> customQueryParams, Map<String, String> customHeader,
                   DnsResolver resolver, ProgressListener listener) {
        this.client = client;
        this.bucket = bucket;
        this.key = key;
        this.uploadId = uploadId;
        this.input = input;
        this.file = file;
        this.size = size;
        this.blockSize = blockSize == null || blockSize <= 0 ? DEFAULT_BLOCK_SIZE : blockSize;
        this.forceOnce = forceOnce;
        this.cred = cred;
        this.retryTimes = retryTimes;
        this.retryInterval = retryInterval;
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
        this.customQueryParams = customQueryParams;
        this.customHeader = customHeader;
        this.resolver = resolver;
        this.listener = listener;
        this.progress = new TransferProgress(size);
    }

    PersistableUpload cancel() {
        // Only raises the flag: a part already being sent finishes, and a single PUT runs to its
        // end before state turns Canceled.
        canceled = true;
        return persistable;
    }

    /**
     * A fresh Call per request, because each adds its own query entries; the custom parameters go
     * in first, so same-named entries added later replace them. The operation, equal to the
     * method, is what the token is asked for.
     */
    private BS2.Call call(String method, byte[] body) {
        BS2.Call c = new BS2.Call();
        c.bucket = bucket;
        c.key = key;
        c.method = method;
        c.operation = method;
        c.body = body;
        c.headers = customHeader;
        if (customQueryParams != null) {
            c.query.putAll(customQueryParams);
        }
        c.credentials = cred;
        c.resolver = resolver;
        c.retryTimes = retryTimes;
        c.retryInterval = retryInterval;
        c.connectTimeout = connTimeout;
        c.readTimeout = readTimeout;
        c.writeTimeout = writeTimeout;
        return c;
    }

    /** Up to max bytes of the stream; fewer only at its end. */
    private byte[] read(long max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (out.size() < max) {
            // The cast stays in range because the length is capped at the 8192-byte buffer; -1
            // means the stream ended.
            int n = input.read(buf, 0, (int) Math.min(buf.length, max - out.size()));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void tell(ProgressEventType type, long bytes) {
        listener.progressChanged(new ProgressEvent(type, bytes));
    }

    @Override
    public Void call() throws Exception {
        long begin = System.currentTimeMillis();
        TxUploadStat stat = new TxUploadStat();
        stat.bucket = bucket;
        stat.key = key;
        stat.size = size;
        state = Transfer.TransferState.InProgress;
        tell(ProgressEventType.TRANSFER_STARTED_EVENT, 0);
        try {
            // For example, with 2 MiB blocks a 1 MiB object goes in one PUT, while 5 MiB, a zero
            // or unknown size, or any resume goes in parts.
            if (forceOnce || (size > 0 && size <= blockSize && uploadId == null)) {
                // forceOnce reads the whole stream into memory; otherwise at most size bytes are
                // sent.
                byte[] body = read(forceOnce ? Long.MAX_VALUE : size);
                client.execute(call("PUT", body));
                progress.add(body.length);
                stat.partCount = 1;
            } else {
                stat.partCount = uploadInParts();
            }
            // A cancel seen by now wins over success, even if every byte was already sent.
            if (canceled) {
                state = Transfer.TransferState.Canceled;
                stat.result = "canceled";
                tell(ProgressEventType.TRANSFER_CANCELED_EVENT, 0);
                return null;
            }
            state = Transfer.TransferState.Completed;
            stat.result = "completed";
            tell(ProgressEventType.TRANSFER_COMPLETED_EVENT, progress.getBytesTransferred());
            return null;
        } catch (IOException e) {
            state = Transfer.TransferState.Failed;
            stat.result = "failed: " + e;
            tell(ProgressEventType.TRANSFER_FAILED_EVENT, 0);
            throw new BS2ClientException(e.toString(), e);
        } catch (RuntimeException e) {
            state = Transfer.TransferState.Failed;
            stat.result = "failed: " + e.getMessage();
            tell(ProgressEventType.TRANSFER_FAILED_EVENT, 0);
            throw e;
        } finally {
            // The input is closed on every outcome, and a failure to close is ignored.
            try {
                input.close();
            } catch (IOException ignored) {
            }
            stat.costMs = System.currentTimeMillis() - begin;
            StatReporter.report(stat);
        }
    }

    private int uploadInParts() throws Exception {
        Set<Integer> done = new HashSet<>();
        if (uploadId == null) {
            BS2.Call init = call("POST", null);
            init.query.put("uploads", null);
            // The answer must be JSON with an "uploadid" string, or getString throws and the
            // upload fails.
            uploadId = new JSONObject(client.execute(init)).getString("uploadid");
        } else {
            BS2.Call list = call("GET", null);
            list.query.put("uploadid", uploadId);
            list.query.put("listparts", null);
            // A missing "parts" array skips nothing, so every part is sent again.
            JSONArray parts = new JSONObject(client.execute(list)).optJSONArray("parts");
            for (int i = 0; parts != null && i < parts.length(); i++) {
                done.add(parts.getInt(i));
            }
        }
        if (file != null) {
            // Only file uploads get one; it records the absolute path and blockSize so a resume
            // cuts the same parts.
            persistable = new PersistableUpload(bucket, key, file.getAbsolutePath(), blockSize, uploadId);
            listener.onPersistableTransfer(persistable);
        }
        int partNumber = 0;
        while (!canceled) {
            // Parts the service already has are still read, which keeps part n at offset n *
            // blockSize of the stream.
            byte[] part = read(blockSize);
            // An empty read means the stream ended on a part boundary; for example, 4 MiB in 2 MiB
            // parts stops here with partNumber 2.
            if (part.length == 0) {
                break;
            }
            if (!done.contains(partNumber)) {
                BS2.Call put = call("PUT", part);
                put.query.put("uploadid", uploadId);
                put.query.put("partnumber", String.valueOf(partNumber));
                client.execute(put);
            }
            // Skipped parts count too, so a resumed upload's progress still reaches the full size.
            progress.add(part.length);
            tell(ProgressEventType.TRANSFER_PART_COMPLETED_EVENT, part.length);
            partNumber++;
            if (part.length < blockSize) {
                break;
            }
        }
        if (!canceled) {
            BS2.Call complete = call("POST", null);
            complete.query.put("uploadid", uploadId);
            complete.query.put("complete", null);
            // partcount is the number of parts read, for example 3 for 5 MiB in 2 MiB parts,
            // numbered 0 to 2.
            complete.query.put("partcount", String.valueOf(partNumber));
            try {
                client.execute(complete);
            } catch (BS2ServiceException e) {
                throw e;
            }
        }
        return partNumber;
    }
}
