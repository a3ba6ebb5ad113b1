package com.yy.yycloud.bs2.transfer;

public interface Upload extends Transfer {
    TransferProgress getProgress();

    /** Stops the upload; what is needed to resume it, or null if the service never knew it. */
    PersistableUpload cancel();
}
