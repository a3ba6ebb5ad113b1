/*
 * Runs one delete through BS2.execute. The constructor fills a single Call with method and
 * operation DELETE and the given settings. call() moves state to InProgress and then to Completed
 * or Failed, telling the listener each time. state is volatile so DeleteImpl can read it from
 * another thread.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2;
import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.event.TransferStateChangeListener;

import java.util.Map;
import java.util.concurrent.Callable;

/** Deletes one object (DELETE /bucket/key), telling the listener each state. */
class DeleteCallable implements Callable<Void> {
    private final BS2.Call call = new BS2.Call();
    private final BS2 client;
    private final TransferStateChangeListener listener;
    volatile Transfer.TransferState state = Transfer.TransferState.Waiting;

    DeleteCallable(BS2 client, String bucket, String key, BS2SessionCredentials cred,
                   Integer retryTimes, Integer retryInterval, Integer connTimeout, Integer readTimeout,
                   Integer writeTimeout, Map<String, String> customQueryParams, Map<String, String> customHeader,
                   DnsResolver resolver, TransferStateChangeListener listener) {
        this.client = client;
        this.listener = listener;
        call.bucket = bucket;
        call.key = key;
        call.method = "DELETE";
        call.operation = "DELETE";
        call.credentials = cred;
        call.retryTimes = retryTimes;
        call.retryInterval = retryInterval;
        call.connectTimeout = connTimeout;
        call.readTimeout = readTimeout;
        call.writeTimeout = writeTimeout;
        if (customQueryParams != null) {
            // Query parameters are copied, but the header map is shared by reference, so later
            // changes to it reach the request.
            call.query.putAll(customQueryParams);
        }
        call.headers = customHeader;
        call.resolver = resolver;
    }

    /**
     * The listener must be non-null; state is written first, so it is already current when the
     * listener runs.
     */
    private void set(Transfer.TransferState s) {
        state = s;
        listener.transferStateChanged(s);
    }

    @Override
    public Void call() {
        set(Transfer.TransferState.InProgress);
        try {
            client.execute(call);
            set(Transfer.TransferState.Completed);
            return null;
        } catch (RuntimeException e) {
            set(Transfer.TransferState.Failed);
            // Rethrown after Failed is told, so the caller still sees the cause.
            throw e;
        }
    }
}
