/*
 * Fluent holder pairing a PersistableUpload, which names the bucket, key, file path, part size and
 * uploadId, with the listener for the resumed transfer. The with-methods return this request for
 * chaining, and nothing is checked.
 */
package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.transfer.PersistableUpload;

/** An earlier upload to go on with, from what its ProgressListener was handed. */
public class ResumeUploadRequest extends BS2WebServiceRequest<ResumeUploadRequest> {
    private PersistableUpload persistableUpload;
    private ProgressListener progressListener;

    public PersistableUpload getPersistableUpload() { return persistableUpload; }
    public ProgressListener getProgressListener() { return progressListener; }

    public ResumeUploadRequest withPersistableUpload(PersistableUpload upload) {
        this.persistableUpload = upload;
        return this;
    }

    public ResumeUploadRequest withProgressListener(ProgressListener listener) {
        this.progressListener = listener;
        return this;
    }
}
