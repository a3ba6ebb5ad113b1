/*
 * Immutable, serializable record of a resumable upload: bucket, key, the file's path as a String,
 * the part size and the service's uploadId. UploadCallable builds it with the file's absolute path
 * and its block size, so a resume cuts the same parts.
 */
package com.yy.yycloud.bs2.transfer;

/** An upload in parts the service knows by uploadId, from a file. */
public class PersistableUpload extends PersistableTransfer {
    private final String bucketName;
    private final String key;
    private final String file;
    private final Long partSize;
    private final String uploadId;

    public PersistableUpload(String bucketName, String key, String file, Long partSize, String uploadId) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
        this.partSize = partSize;
        this.uploadId = uploadId;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }
    public String getFile() { return file; }
    public Long getPartSize() { return partSize; }
    public String getUploadId() { return uploadId; }
}
