/*
 * Serializable holder of a single public int status field, iStatus.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class AccountCancellationResponse implements Serializable {
    public int iStatus;
}
