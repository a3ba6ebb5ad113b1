/*
 * Callback receiving each new Transfer.TransferState as a transfer changes state.
 */
package com.yy.yycloud.bs2.event;

import com.yy.yycloud.bs2.transfer.Transfer;

public interface TransferStateChangeListener {
    void transferStateChanged(Transfer.TransferState transferState);
}
