/*
 * A generic wrapper whose single public field, items, holds a value of type T.
 */
package com.selbezo.model.result;

import java.io.Serializable;

public class VideoApiResultWrapper<T> implements Serializable {
    public T items;
}
