package com.branevik.client;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared pool of worker threads. At most branevik.max_threads (1000 when unset) run at once;
 * idle threads end after a minute.
 */
public class Worker {

	static ThreadPoolExecutor pool = null;

	static synchronized ThreadPoolExecutor pool() {
		if (pool == null) {
			int max = Integer.parseInt(System.getProperty("branevik.max_threads", "1000").trim());
			pool = new ThreadPoolExecutor(0, max, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
		}
		return pool;
	}

	public static boolean startWorker(Runnable r) throws IOException {
		return startWorker(r, null);
	}

	/**
	 * Runs r on a pool thread, named name while it runs. Returns false when every thread is busy;
	 * throws when no thread could be made.
	 */
	public static boolean startWorker(final Runnable r, final String name) throws IOException {
		try {
			pool().execute(new Runnable() {
				public void run() {
					String old_name = Thread.currentThread().getName();
					if (name != null)
						Thread.currentThread().setName(name);
					try {
						r.run();
					} finally {
						Thread.currentThread().setName(old_name);
					}
				}
			});
			return true;
		} catch (java.util.concurrent.RejectedExecutionException e) {
			Common.log("SERVER", 0, "No worker thread free (branevik.max_threads):" + name);
			return false;
		} catch (OutOfMemoryError e) {
			throw new IOException("Could not start a worker thread: " + e);
		}
	}
}
