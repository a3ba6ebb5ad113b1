/*
 * Keeps an in-memory list of records next to a delegate store. add writes to both; copyHead and
 * removeHead read and trim only the memory list; takeBatch, flush and markSent go straight to the
 * delegate.
 */
package com.dallevex.statistics.cache;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedList;

public class ReportCache implements ReportStore {

    private PersistentStore delegate;
    LinkedList<ReportRecord> cache = new LinkedList<>();

    public ReportCache(Context context) {
        delegate = new DiskReportStore(context);
    }

    @Override
    public Collection<ReportRecord> copyHead(int maxBatchSize) {
        // The lock on cache guards the memory list. Asking for 400 with 150 cached returns 150,
        // and the result must be copied because subList is only a view.
        synchronized (cache) {
            if (maxBatchSize > cache.size()) {
                maxBatchSize = cache.size();
            }
            return new LinkedList<>(cache.subList(0, maxBatchSize));
        }
    }

    @Override
    public Collection<ReportRecord> takeBatch(int maxBatchSize, long validTimestamp) {
        return delegate.takeBatch(maxBatchSize, validTimestamp);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void markSent(Object[] tags, boolean sent) {
        delegate.markSent(tags, sent);
    }

    @Override
    public boolean add(ReportRecord message) {
        synchronized (cache) {
            cache.add(message);
        }
        delegate.add(message);
        return true;
    }

    @Override
    public boolean removeHead(int count) {
        synchronized (cache) {
            if (count > cache.size()) {
                count = cache.size();
            }
            // Clearing the view removes those records from the list itself, while the delegate
            // keeps its copies.
            cache.subList(0, count).clear();
        }
        return true;
    }
}
