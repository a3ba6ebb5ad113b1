/*
 * Carries how a storage request failed: errorType starts as Unknown and statusCode as 0 until set.
 * BS2Client sets a status only for an HTTP answer, so 0 means none came. It types 3xx, 4xx and I/O
 * failures as Client and 5xx as Service.
 */
package com.yy.yycloud.bs2;

/** A failure of the storage service, or of reaching it. */
public class BS2ServiceException extends RuntimeException {
    public enum ErrorType { Client, Service, Unknown }

    private ErrorType errorType = ErrorType.Unknown;
    private int statusCode;

    public BS2ServiceException(String message) {
        super(message);
    }

    public BS2ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
