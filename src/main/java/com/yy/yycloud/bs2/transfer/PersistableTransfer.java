package com.yy.yycloud.bs2.transfer;

import java.io.Serializable;

/** What is kept of a transfer so that it can go on later. */
public abstract class PersistableTransfer implements Serializable {
}
