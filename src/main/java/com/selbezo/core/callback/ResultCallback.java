package com.selbezo.core.callback;

/**
 * The answer of a server call, as ApiCallback2 delivers it: the parsed result, or a failure code
 * and message.
 */
public interface ResultCallback<T> extends ApiCallback2<T> {
}
