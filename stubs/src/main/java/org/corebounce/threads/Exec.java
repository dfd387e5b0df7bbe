// Stand-in for corebounce's Exec: whether ExecDomain.schedule waits for the runnable (SYNC) or not (ASYNC).
package org.corebounce.threads;

public enum Exec {
	SYNC, ASYNC
}
