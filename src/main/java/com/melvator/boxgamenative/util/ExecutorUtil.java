/*
 * Provides two lazily created shared executors. One is a fixed pool sized to the processor count
 * plus one; the other is a single thread that runs tasks one at a time in submission order. stop()
 * shuts both down. All access holds the class lock, so each executor is created at most once until
 * stop() clears it, after which the next submit builds a new one.
 */
package com.melvator.boxgamenative.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorUtil {
    private static ExecutorService fixedThreadExecutor;
    private static ExecutorService singleThreadExecutor;

    /**
     * Read once when the class loads; for example, a 4-core device gets a fixed pool of 5 threads.
     */
    private static int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    public static void executeFixedThread(Runnable runnable){
        synchronized (ExecutorUtil.class) {
            if (fixedThreadExecutor == null) {
                fixedThreadExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE + 1);
            }
            fixedThreadExecutor.execute(runnable);
        }
    }

    public static void executeSingleThread(Runnable runnable){
        synchronized (ExecutorUtil.class) {
            if (singleThreadExecutor == null) {
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            }
            singleThreadExecutor.execute(runnable);
        }
    }

    public static void stop(){
        synchronized (ExecutorUtil.class) {
            if (fixedThreadExecutor != null) {
                // shutdownNow interrupts running tasks and discards queued ones; nulling the field
                // lets the next execute call create a fresh pool.
                fixedThreadExecutor.shutdownNow();
                fixedThreadExecutor = null;
            }
            if (singleThreadExecutor != null) {
                singleThreadExecutor.shutdownNow();
                singleThreadExecutor = null;
            }
        }
    }
}
