// Stand-in for corebounce's ThreadUtilities: the shared pool of background worker threads.
package org.corebounce.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ThreadUtilities {
	private static final ExecutorService DEFAULT = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()), daemons("worker"));

	public static ExecutorService getDefaultExecutorService() {
		return DEFAULT;
	}

	static ThreadFactory daemons(String name) {
		return r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		};
	}
}
