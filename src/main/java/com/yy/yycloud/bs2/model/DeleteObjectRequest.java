/*
 * Fluent holder naming the object to delete by bucket and key, plus the listener for its states.
 * Each with-method stores its value and returns this request so calls chain, and the getters hand
 * values back unchanged. Nothing is checked, so unset fields stay null.
 */
package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.TransferStateChangeListener;

/** An object to delete, and who is told how it goes. */
public class DeleteObjectRequest extends BS2WebServiceRequest<DeleteObjectRequest> {
    private String bucketName;
    private String keyName;
    private TransferStateChangeListener transferStateChangeListener;

    public String getBucketName() { return bucketName; }
    public String getKeyName() { return keyName; }
    public TransferStateChangeListener getTransferStateChangeListener() { return transferStateChangeListener; }

    public DeleteObjectRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    public DeleteObjectRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    public DeleteObjectRequest withTransferStateChangeListener(TransferStateChangeListener listener) {
        this.transferStateChangeListener = listener;
        return this;
    }
}
