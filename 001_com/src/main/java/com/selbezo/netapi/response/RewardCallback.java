package com.selbezo.netapi.response;

/**
 * The answer of a reward request, delivered on the main thread. A screen overrides onSuccess and
 * onError, or onApiSuccess and onApiFailure, which they hand on to; isCanceled, when true, keeps
 * the request from being sent or its answer from being delivered.
 */
public abstract class RewardCallback<T> {

    public boolean isCanceled() {
        return false;
    }

    public void onSuccess(T result) {
        onApiSuccess(result);
    }

    public void onError(int code, String msg) {
        onApiFailure(code, msg);
    }

    public void onApiSuccess(T result) {
    }

    public void onApiFailure(int code, String msg) {
    }
}
