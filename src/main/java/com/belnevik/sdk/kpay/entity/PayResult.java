/*
 * Mutable, serializable holder for a payment outcome: a status, an error code and a message, each
 * set through its own setter.
 */
package com.belnevik.sdk.kpay.entity;

import java.io.Serializable;

public class PayResult implements Serializable {
    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns null, and getErrorCode returns 0, until the matching setters run, since nothing is
     * set at construction.
     */
    public STATUS getStatus() {
        return status;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    /**
     * 支付成功与否的状态
     */
    public enum STATUS {
        CANCEL, SUCCESS, PENDING, ERROR;
        private static final STATUS[] VALUES = {CANCEL, SUCCESS, PENDING, ERROR};
    }

    /**
     * 错误码
     */
    private int errorCode;

    /**
     * 提示信息
     */
    private String message;
    /**
     * 支付状态
     */
    private STATUS status;
}
