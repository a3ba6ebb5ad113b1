/*
 * Declares a serializable type that has no fields of its own.
 */
package com.selbezo.model.entity.loginentity;

import java.io.Serializable;

public class WXRespone implements Serializable {
}
