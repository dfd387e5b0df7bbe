// Stand-in for corebounce's ExecDomain: runs code in an execution domain; SWT = the UI thread of the default Display.
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public enum ExecDomain {
	SWT;

	public void schedule(Runnable runnable, Exec exec) {
		if (exec == Exec.SYNC) Display.getDefault().syncExec(runnable);
		else Display.getDefault().asyncExec(runnable);
	}
}
