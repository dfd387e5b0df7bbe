// Stand-in for corebounce's JobUtilities: job priorities and groups whose jobs run one after another in the background.
package org.corebounce.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;

public final class JobUtilities {
	private static final AtomicInteger running = new AtomicInteger();

	public enum Priority {
		LONG(Thread.MIN_PRIORITY);

		final int threadPriority;

		Priority(int threadPriority) {
			this.threadPriority = threadPriority;
		}
	}

	public static final class JobGroup {
		private final ExecutorService executor = Executors.newSingleThreadExecutor(ThreadUtilities.daemons("job"));

		void schedule(String name, Priority priority, Runnable job) {
			running.incrementAndGet();
			executor.execute(() -> {
				Thread.currentThread().setName(name);
				Thread.currentThread().setPriority(priority.threadPriority);
				try {
					job.run();
				} finally {
					running.decrementAndGet();
				}
			});
		}
	}

	// Host hook: waits until all scheduled jobs have finished, dispatching SWT events when called on the UI thread.
	public static void join() throws InterruptedException {
		Display display = Display.getCurrent();
		while (running.get() > 0)
			if (display == null || !display.readAndDispatch()) Thread.sleep(10);
	}
}
