// Stand-in for Eclipse's IStartup (needs OSGi): run by the host after start.
package org.eclipse.ui;

public interface IStartup {
	void earlyStartup();
}
