package com.norratia.android;

import com.norratia.android.server.model.sdk.ShareModel;

import java.util.List;

/**
 * Follows the upload of a clip by UploadService, from the server id it gets to the shares it
 * hands on to the share targets.
 */
public interface UploadListener {
    void receivedVideoId(String localId, String serverId);

    void shareTo(List<ShareModel> shares, String localId, String text);

    void uploadStarted(String localId, int size);

    void uploadProgressed(String localId, float percent);

    void uploadFinished(String localId);

    void videoUploadStarted(String localId);

    void videoUploadFinished(String localId);

    void voiceUploadStarted(String localId);

    void voiceUploadFinished(String localId);

    void uploaderDone(String localId, boolean success);
}
