package com.yy.yycloud.bs2.transfer;

/** Bytes moved of the total (-1 when the total is not known). */
public class TransferProgress {
    private volatile long totalBytes;
    private volatile long bytesTransferred;

    TransferProgress(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    void add(long bytes) {
        bytesTransferred += bytes;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public long getTotalBytesToTransfer() {
        return totalBytes;
    }

    /** From 0 to 1; 0 while the total is not known. */
    public double getPercentTransferred() {
        return totalBytes <= 0 ? 0 : (double) bytesTransferred / totalBytes;
    }
}
