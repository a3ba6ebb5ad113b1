/*
 * Pairs each permission code, canChangeTieba and canSubmitCode, with its own message string, and
 * carries a selbezoToken beside them.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;

public class PostCanComment implements Serializable {
    public int canChangeTieba;
    public String canChangeTiebaMsg;
    public int canSubmitCode;
    public String canSubmitMsg;
    public int isTiePrevious;
    public String selbezoToken;
}
