package com.yy.yycloud.bs2.event;

import com.yy.yycloud.bs2.transfer.PersistableTransfer;

public interface ProgressListener {
    void progressChanged(ProgressEvent progressEvent);

    /** Handed what is needed to resume the transfer later, once the service knows it. */
    void onPersistableTransfer(PersistableTransfer persistableTransfer);
}
