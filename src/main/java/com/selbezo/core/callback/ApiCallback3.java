package com.selbezo.core.callback;

import com.selbezo.netapi.response.ApiResponse;

/**
 * The answer of a list call as the whole response, or a failure code and message. The caller asks
 * the cancel check before it delivers.
 */
public interface ApiCallback3<T> {

    /** The names of the success hook; an implementor overrides one of them. */
    String[] SUCCESS_NAMES = {"onSuccess", "onApiSuccess", "onCommentsLoaded"};

    default void onSuccess(ApiResponse<T> response) {
        CallbackAliases.call(this, ApiCallback3.class, SUCCESS_NAMES, 1, response);
    }

    default void onApiSuccess(ApiResponse<T> response) {
        CallbackAliases.call(this, ApiCallback3.class, SUCCESS_NAMES, 1, response);
    }

    default void onCommentsLoaded(ApiResponse<T> response) {
        CallbackAliases.call(this, ApiCallback3.class, SUCCESS_NAMES, 1, response);
    }

    /** The names of the failure hook; an implementor overrides one of them. */
    String[] FAILURE_NAMES = {"onFailure", "onApiFailure", "onRequestFailed"};

    default void onFailure(int code, String msg) {
        CallbackAliases.call(this, ApiCallback3.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onApiFailure(int code, String msg) {
        CallbackAliases.call(this, ApiCallback3.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onRequestFailed(int code, String msg) {
        CallbackAliases.call(this, ApiCallback3.class, FAILURE_NAMES, 2, code, msg);
    }

    /** The names of the cancel hook; an implementor overrides one of them. */
    String[] CANCEL_NAMES = {"isCancelled", "isCanceled", "isRequestCancelled"};

    default boolean isCancelled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback3.class, CANCEL_NAMES, 0));
    }

    default boolean isCanceled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback3.class, CANCEL_NAMES, 0));
    }

    default boolean isRequestCancelled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback3.class, CANCEL_NAMES, 0));
    }
}
