package com.dallevex.statistics.cache;

import java.util.Collection;

/** Where the records wait until they are sent. */
public interface ReportStore extends PersistentStore {
    Collection<ReportRecord> copyHead(int maxBatchSize);

    boolean removeHead(int count);
}
