/*
 * Pairs an answer's status with a payload of type T.
 */
package com.norratia.android.server.model.sdk;

public class GenericResponseModel<T> {
    public StatusModel status;
    public T response;
}
