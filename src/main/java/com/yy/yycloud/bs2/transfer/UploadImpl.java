/*
 * Pairs an UploadCallable with its Future: progress and state come from the callable, completion
 * from the future, and a cancelled future reports Canceled whatever state the callable holds.
 */
package com.yy.yycloud.bs2.transfer;

import java.util.concurrent.Future;

class UploadImpl implements Upload {
    private final Future<Void> future;
    private final UploadCallable upload;

    UploadImpl(Future<Void> future, UploadCallable upload) {
        this.future = future;
        this.upload = upload;
    }

    @Override
    public TransferProgress getProgress() {
        return upload.progress;
    }

    @Override
    public PersistableUpload cancel() {
        // The callable is cancelled first so its persistable record is taken; cancel(false) then
        // stops the future without interrupting a running thread.
        PersistableUpload persistable = upload.cancel();
        future.cancel(false);
        return persistable;
    }

    @Override
    public TransferState getState() {
        return future.isCancelled() ? TransferState.Canceled : upload.state;
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }
}
