/*
 * Fluent holder for an upload's settings: each with-method stores one value and returns this
 * request so calls chain, and each getter returns its value unchanged; nothing is checked or
 * copied here.
 */
package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.ProgressListener;

import java.io.File;
import java.io.InputStream;

/**
 * An object to upload: from a file or a stream (one of them), in parts of blockSize bytes unless
 * forceOnceUpload.
 */
public class PutObjectRequest extends BS2WebServiceRequest<PutObjectRequest> {
    private String bucketName;
    private String keyName;
    /**
     * The stream is kept as given; this class neither reads nor closes it.
     */
    private InputStream input;
    /**
     * Boxed, so null means no size was given; withSize takes a primitive, so once it runs the size
     * is never null.
     */
    private Long size;
    private File file;
    /**
     * A primitive, so false unless withForceOnceUpload sets it.
     */
    private boolean forceOnceUpload;
    /**
     * Also boxed, for "not chosen"; withBlockSize takes a Long, so it can put null back.
     */
    private Long blockSize;
    private ProgressListener progressListener;

    public String getBucketName() { return bucketName; }
    public String getKeyName() { return keyName; }
    public InputStream getInput() { return input; }
    public Long getSize() { return size; }
    public File getFile() { return file; }
    public boolean getForceOnceUpload() { return forceOnceUpload; }
    public Long getBlockSize() { return blockSize; }
    public ProgressListener getProgressListener() { return progressListener; }

    public PutObjectRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    public PutObjectRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    public PutObjectRequest withInput(InputStream input) {
        this.input = input;
        return this;
    }

    public PutObjectRequest withSize(long size) {
        this.size = size;
        return this;
    }

    public PutObjectRequest withFile(File file) {
        this.file = file;
        return this;
    }

    public PutObjectRequest withForceOnceUpload(boolean forceOnce) {
        this.forceOnceUpload = forceOnce;
        return this;
    }

    public PutObjectRequest withBlockSize(Long blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public PutObjectRequest withProgressListener(ProgressListener listener) {
        this.progressListener = listener;
        return this;
    }
}
