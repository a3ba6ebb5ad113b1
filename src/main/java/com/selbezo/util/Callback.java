package com.selbezo.util;

/**
 * A result handed back by a dialog or a check, as loose values (e.g. "1" for yes, a checkbox
 * state).
 */
public interface Callback {
    void invoke(Object... args);
}
