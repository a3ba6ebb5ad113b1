/*
 * An IntentService that takes one upload per intent, as a JSON UploadIntentModel, and works on its
 * background thread. A new share, or a reshare with no server id, reserves a server id, posts the
 * video file, and then posts the voice file if it is enabled and exists. When shares were chosen,
 * it asks the server to share the server id. Each step's event is posted to ShareEvents on the
 * main thread. A finally block always posts the closing event.
 */
package com.norratia.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.norratia.android.core.ClipSet;
import com.norratia.android.server.api.client.ApiClient;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ReservedVideoModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.server.request.Requests;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Uploads a shared clip to the SDK's server: reserves its server id, sends the video (and the
 * voice track when enabled), then asks the server to share it to the chosen platforms. A reshare
 * of an uploaded clip only asks for the shares. ShareEvents follow every step.
 */
public class UploadService extends IntentService {
    /**
     * Events are posted here so listeners run on the UI thread, in the order posted, and never on
     * the worker thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public UploadService() {
        super("NorratiaUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This gives the runtime a context even when the service runs before any screen has set
        // one.
        NorratiaRuntime.init(this);
        UploadIntentModel upload = new Gson().fromJson(intent.getStringExtra("serialized"), UploadIntentModel.class);
        // A missing extra makes Gson return null, and the intent is dropped without sending any
        // event.
        if (upload == null) {
            return;
        }
        final String localId = upload.local_id;
        final ClipSet clip = new ClipSet(localId, upload.video_directory);
        final File video = clip.getOutputFile();
        post(new Runnable() {
            @Override
            public void run() {
                ShareEvents.uploadStarted(localId, (int) video.length());
            }
        });
        boolean success = false;
        try {
            String serverId = upload.server_id;
            // Only a reshare that already has a server id skips the reserve and upload steps and
            // goes straight to the shares.
            if (!upload.is_reshare || serverId == null) {
                GenericResponseModel<ReservedVideoModel> reserved = ApiClient.reserveVideo(localId, upload.metadata, null,
                        upload.user_title, upload.description);
                if (!ok(reserved) || reserved.response == null) {
                    // A return inside try still runs the finally block, so uploaderDone(localId,
                    // false) is posted.
                    return;
                }
                serverId = reserved.response.video_id;
                final String id = serverId;
                post(new Runnable() {
                    @Override
                    public void run() {
                        ShareEvents.receivedVideoId(localId, id);
                    }
                });
                // A failed video upload ends the job. The voice result below is not checked, so a
                // failed voice upload does not stop the shares.
                if (!sendFile(serverId, "file", video, "video/mp4", localId)) {
                    return;
                }
                File voice = new File(clip.getVoiceUri());
                if (upload.voice_enabled && voice.exists()) {
                    sendFile(serverId, "voice", voice, "audio/wav", null);
                }
            }
            final List<ShareModel> shares = upload.shares;
            if (shares != null && !shares.isEmpty()) {
                if (!ok(ApiClient.shareVideo(serverId, upload.is_reshare, shares))) {
                    return;
                }
                final String text = (upload.user_title != null ? upload.user_title + " " : "")
                        + NorratiaRuntime.getServerHost() + "/videos/" + serverId;
                post(new Runnable() {
                    @Override
                    public void run() {
                        ShareEvents.shareTo(shares, localId, text);
                    }
                });
            }
            // Reached only when no return fired. An empty or null share list still counts as
            // success.
            success = true;
        } finally {
            final boolean done = success;
            post(new Runnable() {
                @Override
                public void run() {
                    // uploadFinished goes out only on success; uploaderDone is always sent, and
                    // always after it.
                    if (done) {
                        ShareEvents.uploadFinished(localId);
                    }
                    ShareEvents.uploaderDone(localId, done);
                }
            });
        }
    }

    private static boolean ok(GenericResponseModel<?> response) {
        // The constant comes first, so a null status gives false instead of throwing.
        return response != null && StatusModel.ERROR_CODE_OK.equals(response.status);
    }

    private void post(Runnable event) {
        main.post(event);
    }

    /** Posts a file to the server; progress goes to ShareEvents when a clip id is given. */
    private boolean sendFile(String serverId, String part, final File file, String type, final String localId) {
        try {
            HttpPost post = new HttpPost(Requests.uri("/api/videos/" + serverId + "/" + part));
            Requests.prepare(post, null);
            post.setEntity(new FileEntity(file, type) {
                @Override
                public void writeTo(OutputStream out) throws IOException {
                    super.writeTo(new FilterOutputStream(out) {
                        private long sent;
                        private int lastPercent = -1;

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            // Forwarding the whole chunk at once avoids FilterOutputStream's
                            // default, which writes one byte at a time.
                            out.write(b, off, len);
                            sent += len;
                            // max(1, …) guards against an empty file. Sending 500,000 of 2,000,000
                            // bytes gives 25, which is posted as 0.25f.
                            final int percent = (int) (100 * sent / Math.max(1, file.length()));
                            // A progress event goes out only when the whole percent changes, so
                            // there are at most about 101 per file. The voice call passes a null
                            // id and sends no progress.
                            if (localId != null && percent != lastPercent) {
                                lastPercent = percent;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareEvents.uploadProgressed(localId, percent / 100f);
                                    }
                                });
                            }
                        }
                    });
                }
            });
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = client.execute(post);
                // The response body is read out and discarded; only the status code decides the
                // result.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            } finally {
                // Each file gets its own client, and its connections are shut down on both the
                // success and exception paths.
                client.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            Norratia.Logger.error("Uploading " + file + " failed: " + e);
            return false;
        }
    }
}
