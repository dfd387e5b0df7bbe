// Stand-in for corebounce's RunnableContextJob: an IRunnableContext whose forked runnables run as jobs of a JobGroup.
package org.corebounce.threads;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class RunnableContextJob implements IRunnableContext {
	private final String name;
	private final JobUtilities.Priority priority;
	private final JobUtilities.JobGroup group;

	public RunnableContextJob(String name, JobUtilities.Priority priority, JobUtilities.JobGroup group) {
		this.name = name;
		this.priority = priority;
		this.group = group;
	}

	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		if (!fork) {
			runnable.run(new NullProgressMonitor());
			return;
		}
		group.schedule(name, priority, () -> {
			try {
				runnable.run(new NullProgressMonitor());
			} catch (Exception e) {
				System.err.println("Job '" + name + "' failed");
				e.printStackTrace();
			}
		});
	}
}
