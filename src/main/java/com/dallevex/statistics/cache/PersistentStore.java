package com.dallevex.statistics.cache;

import java.util.Collection;

/** Records kept across runs; a record stays until it is marked sent. */
public interface PersistentStore {
    boolean add(ReportRecord record);

    /** Up to maxBatchSize records written before validTimestamp and not yet sent. */
    Collection<ReportRecord> takeBatch(int maxBatchSize, long validTimestamp);

    void flush();

    /** tags are the records' extra bytes; sent records are dropped. */
    void markSent(Object[] tags, boolean sent);
}
