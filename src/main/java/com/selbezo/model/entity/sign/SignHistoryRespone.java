/*
 * Wraps a response code, a message and a SignHistoryResult in private fields that have getters but
 * no setters, so only reflection or a deserializer fills them.
 */
package com.selbezo.model.entity.sign;

import java.io.Serializable;

public class SignHistoryRespone implements Serializable {
    private int code;
    private String msg;
    private SignHistoryResult result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public SignHistoryResult getResult() {
        return result;
    }
}
