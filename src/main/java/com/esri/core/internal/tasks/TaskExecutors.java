/*
 * Every pool is made once, when the class loads, as an unbounded cached pool whose threads carry
 * the pool's name.
 */
package com.esri.core.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread pools tasks run on. Work of one kind may wait for work of another (a query waits for
 * a service request), so each kind has its own pool; threads are daemons and end when idle.
 */
public final class TaskExecutors {

	/** Service requests and other background work. */
	public static final ExecutorService executor = pool("task");
	/**
	 * Another name for executor: the same pool, not a second one.
	 */
	public static final ExecutorService executorService = executor;
	/** Table queries. */
	public static final ExecutorService queryExecutor = pool("query");
	/** Table edits. */
	public static final ExecutorService editExecutor = pool("edit");
	/** The locator's static conveniences. */
	public static final ExecutorService sharedPool = pool("shared");
	/** A locator's asynchronous operations. */
	public static final ExecutorService taskPool = pool("locator");

	private TaskExecutors() {
	}

	private static ExecutorService pool(final String name) {
		// A cached pool makes a new thread whenever none is idle and ends a thread after it has
		// been idle for 60 seconds.
		return Executors.newCachedThreadPool(new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				// Threads are numbered per pool from 1, as query-1, query-2.
				Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}
}
