/*
 * Declares a serializable type that has no fields of its own.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;

public class ForumResult implements Serializable {
}
