/*
 * Holds one operation code as a string in operationCode.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;

public class ForumOperationRole implements Serializable {
    public String operationCode;
}
