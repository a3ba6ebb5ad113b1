/*
 * Runs tasks on a ThreadPoolExecutor whose threads are named and non-daemon. Because the queue is
 * a SynchronousQueue, each task goes straight to an idle thread or to a new one, up to
 * maxThreadCnt. Past that limit, execute throws RejectedExecutionException under the default
 * policy. Core threads start eagerly in the constructor, extra threads end after 60 idle seconds,
 * and stop shuts the pool down and waits a bounded time.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SmartDnsThread {
    public SmartDnsThread(int coreCnt, int maxThreadCnt) {
        mExcutorSvc = new ThreadPoolExecutor(coreCnt, maxThreadCnt, 60L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new DefaultThreadFactory());
        ((ThreadPoolExecutor) mExcutorSvc).prestartAllCoreThreads();
    }

    /**
     * Returns 0 whenever it returns; a rejection surfaces as an exception from execute, not
     * through the result.
     */
    public int addTask(Runnable task) {
        Log.i(SDnsCommon.TAG, "add task, thread size: "
                + ((ThreadPoolExecutor) mExcutorSvc).getPoolSize()
                + " active size:"
                + ((ThreadPoolExecutor) mExcutorSvc).getActiveCount());

        mExcutorSvc.execute(task);

        return 0;
    }

    public String dump() {
        String dbgInfo = "";
        if (mExcutorSvc.isShutdown() || mExcutorSvc.isTerminated()) {
            dbgInfo = "thread pool is shutdown";
        } else {
            dbgInfo += " poolSize=" + getPoolSize() + " activeCount="
                    + getActiveCount();
        }

        return dbgInfo;
    }

    public int getActiveCount() {
        return ((ThreadPoolExecutor) mExcutorSvc).getActiveCount();
    }

    public int getPoolSize() {
        return ((ThreadPoolExecutor) mExcutorSvc).getPoolSize();
    }

    public void stop(long timeoutMs) {
        // shutdownNow interrupts running tasks; the wait that follows ends after timeoutMs even if
        // tasks are still running.
        mExcutorSvc.shutdownNow();

        try {
            mExcutorSvc.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    static class DefaultThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group = Thread.currentThread().getThreadGroup();
        private final String namePrefix;

        DefaultThreadFactory() {
            namePrefix = "dnspool-thread-";
        }

        /**
         * Names threads dnspool-thread-1, -2 and so on, and forces them to non-daemon and normal
         * priority whatever the creating thread's settings.
         */
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, namePrefix
                    + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    private ExecutorService mExcutorSvc;
}
