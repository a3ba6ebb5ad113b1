/*
 * Delivers a server call's parsed result, or a failure code and message, through any of several
 * interchangeable hook names per event. Every default method forwards to CallbackAliases.call,
 * passing this interface's class, the name array for its event and how many arguments it passes
 * on. Success hooks pass the one result, failure hooks pass code then msg, and cancel checks pass
 * nothing. Cancel checks then turn the forwarded return value into a boolean through
 * CallbackAliases.isTrue.
 */
package com.selbezo.core.callback;

/**
 * The answer of a server call: the parsed result, or a failure code and message. The caller asks
 * the cancel check before it delivers; a cancelled callback gets nothing.
 */
public interface ApiCallback2<T> {

    /** The names of the success hook; an implementor overrides one of them. */
    String[] SUCCESS_NAMES = {"onSuccess", "onApiSuccess", "onResponse", "onResult", "onListLoaded", "onRequestSucceeded", "onServersLoaded", "onCommentSubmitted", "onLoadSuccess", "onResourcesLoaded", "onResourceListLoaded", "onResourceLoaded", "onVideoDetailLoaded", "onDataLoaded"};

    /**
     * The 1 given here matches the single result parameter that every name in SUCCESS_NAMES takes,
     * so the count and the array must stay in step.
     */
    default void onSuccess(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    default void onApiSuccess(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    /**
     * Forwards exactly as onSuccess does. Each of the 14 success defaults has its name in
     * SUCCESS_NAMES, and a new success alias needs both a default like this one and an entry
     * there.
     */
    default void onResponse(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    default void onResult(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    /**
     * The same forwarding as the other success aliases. Only the method name differs, so the
     * result object is handed on unchanged.
     */
    default void onListLoaded(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    default void onRequestSucceeded(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    default void onServersLoaded(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    default void onCommentSubmitted(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    /**
     * The result is passed as the only trailing argument. An alias that took extra parameters
     * would not match the count of 1.
     */
    default void onLoadSuccess(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    default void onResourcesLoaded(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    default void onResourceListLoaded(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    default void onResourceLoaded(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    default void onVideoDetailLoaded(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    /**
     * The last of the 14 success aliases, and it mirrors the final entry of SUCCESS_NAMES.
     */
    default void onDataLoaded(T result) {
        CallbackAliases.call(this, ApiCallback2.class, SUCCESS_NAMES, 1, result);
    }

    /** The names of the failure hook; an implementor overrides one of them. */
    String[] FAILURE_NAMES = {"onError", "onFailure", "onApiFailure", "onLoadError", "onRequestFailed", "onLoadFailed", "onRequestError", "onVideoDetailError"};

    /**
     * Passes 2 with code and msg in that order, matching the (int, String) parameters shared by
     * all eight names in FAILURE_NAMES.
     */
    default void onError(int code, String msg) {
        CallbackAliases.call(this, ApiCallback2.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onFailure(int code, String msg) {
        CallbackAliases.call(this, ApiCallback2.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onApiFailure(int code, String msg) {
        CallbackAliases.call(this, ApiCallback2.class, FAILURE_NAMES, 2, code, msg);
    }

    /**
     * The same forwarding as onError. The failure code is boxed to an Integer when it goes into
     * the call's trailing arguments.
     */
    default void onLoadError(int code, String msg) {
        CallbackAliases.call(this, ApiCallback2.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onRequestFailed(int code, String msg) {
        CallbackAliases.call(this, ApiCallback2.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onLoadFailed(int code, String msg) {
        CallbackAliases.call(this, ApiCallback2.class, FAILURE_NAMES, 2, code, msg);
    }

    default void onRequestError(int code, String msg) {
        CallbackAliases.call(this, ApiCallback2.class, FAILURE_NAMES, 2, code, msg);
    }

    /**
     * The last of the eight failure aliases. Adding one means adding its name to FAILURE_NAMES as
     * well.
     */
    default void onVideoDetailError(int code, String msg) {
        CallbackAliases.call(this, ApiCallback2.class, FAILURE_NAMES, 2, code, msg);
    }

    /** The names of the cancel hook; an implementor overrides one of them. */
    String[] CANCEL_NAMES = {"isCanceled", "isCancelled", "isDetached", "isFinished", "isFinishing", "isRequestStale", "isInactive", "shouldCancel", "shouldAbort", "isNotAdded", "isRequestCancelled", "isActivityFinishing", "isDetachedFromActivity", "shouldStop", "isNotAttached", "isDetachedFromUi"};

    /**
     * Passes 0 because cancel checks take no parameters. The value that CallbackAliases.call
     * returns is converted to a boolean by isTrue, not returned as it is.
     */
    default boolean isCanceled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isCancelled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isDetached() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isFinished() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isFinishing() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isRequestStale() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isInactive() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    /**
     * The same zero-argument forwarding as isCanceled. All 16 names in CANCEL_NAMES have a
     * matching default here.
     */
    default boolean shouldCancel() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean shouldAbort() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isNotAdded() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isRequestCancelled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isActivityFinishing() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isDetachedFromActivity() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean shouldStop() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isNotAttached() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    /**
     * The last alias listed in CANCEL_NAMES, forwarded the same way as the other cancel checks.
     */
    default boolean isDetachedFromUi() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }

    default boolean isCacheEnabled() {
        return CallbackAliases.isTrue(CallbackAliases.call(this, ApiCallback2.class, CANCEL_NAMES, 0));
    }
}
