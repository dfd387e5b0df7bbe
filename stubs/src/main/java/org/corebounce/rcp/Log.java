// Stand-in for corebounce's plug-in Log: levelled messages (with an optional exception) printed to stderr.
package org.corebounce.rcp;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class Log {
	private final String name;

	private Log(String name) {
		this.name = name;
	}

	public static Log get(Plugin plugin) {
		return new Log(plugin.getClass().getPackageName());
	}

	public void info(String msg) {
		log("INFO", msg, null);
	}

	public void info(String msg, Throwable t) {
		log("INFO", msg, t);
	}

	public void warning(String msg) {
		log("WARNING", msg, null);
	}

	public void warning(String msg, Throwable t) {
		log("WARNING", msg, t);
	}

	public void warning(Throwable t) {
		log("WARNING", String.valueOf(t.getMessage()), t);
	}

	public void severe(String msg) {
		log("SEVERE", msg, null);
	}

	public void severe(String msg, Throwable t) {
		log("SEVERE", msg, t);
	}

	public void severeDialog(String msg, Throwable t) {
		log("SEVERE", msg, t);
		ExecDomain.SWT.schedule(() -> MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
				t == null ? msg : msg + "\n\n" + t), Exec.SYNC);
	}

	private void log(String level, String msg, Throwable t) {
		synchronized (System.err) {
			System.err.println(level + " [" + name + "] " + msg);
			if (t != null) t.printStackTrace();
		}
	}
}
