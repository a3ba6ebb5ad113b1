package com.yy.yycloud.bs2.transfer;

/** A transfer running on the TransferManager's executor. */
public interface Transfer {
    enum TransferState { Waiting, InProgress, Completed, Canceled, Failed }

    TransferState getState();

    boolean isDone();
}
