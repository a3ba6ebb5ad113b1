package com.selbezo.core.callback;

import com.selbezo.netapi.response.ApiResponse;

/**
 * The answer of a server call as the whole response (code, message, result), or a failure code and
 * message. The caller asks the cancel check before it delivers.
 */
public interface ApiCallback<T> {

    /** The names of the success hook; an implementor overrides one of them. */
    String[] SUCCESS_NAMES = {"onSuccess", "onApiSuccess", "onResponse", "onApiResponse", "onLoadSuccess", "onAdLoaded"};

    default void onSuccess(ApiResponse<T> response) {
        CallbackAliases.call(this, ApiCallback.class, SUCCESS_NAMES, 1, response);
    }

    default void onApiSuccess(ApiResponse<T> response) {
        CallbackAliases.call(this, ApiCallback.class, SUCCESS_NAMES, 1, response);
    }

    default void onResponse(ApiResponse<T> response) {
        CallbackAliases.call(this, ApiCallback.class, SUCCESS_NAMES, 1, response);
    }

    default void onApiResponse(ApiResponse<T> response) {
        CallbackAliases.call(this, ApiCallback.class, SUCCESS_NAMES, 1, response);
    }

    default void onLoadSuccess(ApiResponse<T> response) {
        CallbackAliases.call(this, ApiCallback.class, SUCCESS_NAMES, 1, response);
    }

    default void onAdLoaded(ApiResponse<T> response) {
        CallbackAliases.call(this, ApiCallback.class, SUCCESS_NAMES, 1, response);
    }

    /** The names of the failure hook; an implementor overrides one of them. */
    String[] FAILURE_NAMES = {"onFailure", "onError", "onApiFailure", "onApiError", "onLoadError", "onLoadFailed"};

    default void onFailure(int code, String msg) {
        CallbackAliases.call(this, ApiCallback.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onError(int code, String msg) {
        CallbackAliases.call(this, ApiCallback.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onApiFailure(int code, String msg) {
        CallbackAliases.call(this, ApiCallback.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onApiError(int code, String msg) {
        CallbackAliases.call(this, ApiCallback.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onLoadError(int code, String msg) {
        CallbackAliases.call(this, ApiCallback.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onLoadFailed(int code, String msg) {
        CallbackAliases.call(this, ApiCallback.class, FAILURE_NAMES, 2, code, msg);
    }

    /** The names of the cancel hook; an implementor overrides one of them. */
    String[] CANCEL_NAMES = {"isCancelled", "isCanceled", "isApiCanceled", "isFinished", "shouldStop", "isDetachedFromUi"};

    default boolean isCancelled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback.class, CANCEL_NAMES, 0));
    }

    default boolean isCanceled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback.class, CANCEL_NAMES, 0));
    }

    default boolean isApiCanceled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback.class, CANCEL_NAMES, 0));
    }

    default boolean isFinished() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback.class, CANCEL_NAMES, 0));
    }

    default boolean shouldStop() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback.class, CANCEL_NAMES, 0));
    }

    default boolean isDetachedFromUi() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback.class, CANCEL_NAMES, 0));
    }
}
