package com.selbezo.netapi.response;

import com.selbezo.model.entity.Page;

/**
 * The server's answer as Gson reads it: {"code":200,"msg":"...","result":{...},"page":{...}}
 * (page: where a list answer stands among its pages). Code 200 is success; the implementations
 * build one themselves (502 and a message) when no answer came.
 */
public class ApiResponse<T> {

    public static final int sucessCode = 200;

    private int code;
    private String msg;
    private T result;
    private Page page;

    public ApiResponse() {
    }

    public ApiResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return code == sucessCode;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Page getPage() {
        return page;
    }
}
