/*
 * Exposes a delete: getState reads the DeleteCallable's volatile state, while isDone asks only the
 * Future it was given.
 */
package com.yy.yycloud.bs2.transfer;

import java.util.concurrent.Future;

class DeleteImpl implements Delete {
    private final Future<Void> future;
    private final DeleteCallable delete;

    DeleteImpl(Future<Void> future, DeleteCallable delete) {
        this.future = future;
        this.delete = delete;
    }

    @Override
    public TransferState getState() {
        return delete.state;
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }
}
