package com.selbezo.netapi.response;

/**
 * The answer of a reward request, delivered on the main thread. The screens name each hook in
 * one of several ways; each name hands on to the next, so a screen overrides one name of each:
 * the result (onSuccess, onApiSuccess, onLoaded), the failure (onError, onApiFailure, onFailure,
 * onFailed) and the cancel check (isCanceled, shouldAbort, shouldCancel), which when true keeps
 * the request from being sent or its answer from being delivered.
 */
public abstract class RewardCallback<T> {

    public boolean isCanceled() {
        return shouldAbort();
    }

    public boolean shouldAbort() {
        return shouldCancel();
    }

    public boolean shouldCancel() {
        return false;
    }

    public void onSuccess(T result) {
        onApiSuccess(result);
    }

    public void onApiSuccess(T result) {
        onLoaded(result);
    }

    public void onLoaded(T result) {
    }

    public void onError(int code, String msg) {
        onApiFailure(code, msg);
    }

    public void onApiFailure(int code, String msg) {
        onFailure(code, msg);
    }

    public void onFailure(int code, String msg) {
        onFailed(code, msg);
    }

    public void onFailed(int code, String msg) {
    }
}
