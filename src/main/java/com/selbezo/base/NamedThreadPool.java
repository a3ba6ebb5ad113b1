/*
 * A ThreadPoolExecutor that renames its worker thread before every task and builds its threads
 * through a factory that sets maximum priority and a chosen daemon flag. The cached-pool helper
 * pairs it with a SynchronousQueue and hides the executor's setters behind an unconfigurable
 * wrapper.
 */
package com.selbezo.base;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 带自定义命名的线程池。
 */
public class NamedThreadPool extends ThreadPoolExecutor {

	public static final int cpuCount = Runtime.getRuntime().availableProcessors();

	private final String namePrefix;
	/**
	 * Incremented on every task run, not on thread creation, so one worker gets a new number for
	 * each task it runs; numbering starts at 1.
	 */
	private final AtomicInteger threadCount = new AtomicInteger(1);

	public NamedThreadPool(String namePrefix, int corePoolSize, int maximumPoolSize, BlockingQueue<Runnable> workQueue, boolean daemon) {
		super(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, workQueue, new PriorityThreadFactory(daemon));
		this.namePrefix = namePrefix;
	}

	public static ExecutorService newNamedCachedPool(String namePrefix, boolean daemon) {
		// Example: 4 CPUs give a core size of min(8, 6) = 6. SynchronousQueue holds nothing, so a
		// task with no idle worker starts a new thread, and workers above the core size stop after
		// 60 s idle.
		return Executors.unconfigurableExecutorService(new NamedThreadPool(namePrefix, Math.min(cpuCount * 2, 6), Integer.MAX_VALUE, new SynchronousQueue<Runnable>(), daemon));
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		// A Runnable that is itself a Thread lends its name; any other task is suffixed with "@"
		// plus its hashCode.
		String name = r instanceof Thread ? ((Thread)r).getName() : null;
		t.setName(new StringBuilder().append(namePrefix)
				.append("-thread-").append(threadCount.getAndIncrement())
				.append("-").append(name == null? ("@" + r.hashCode()) : name).toString());
	}

	private static final class PriorityThreadFactory implements ThreadFactory {
		private final boolean daemon;

		public PriorityThreadFactory(boolean daemon) {
			this.daemon = daemon;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.setDaemon(daemon);
			return thread;
		}
	}
}
