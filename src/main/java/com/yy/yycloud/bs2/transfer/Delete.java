/*
 * Marks a delete transfer; it adds nothing to Transfer's state and isDone.
 */
package com.yy.yycloud.bs2.transfer;

public interface Delete extends Transfer {
}
