/*
 * Serializable holder of one public String field, canInform, kept as text rather than a boolean.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class CommentFunctionStatus implements Serializable {
    public String canInform;
}
