// Stand-in for corebounce's IUpdater: told when an adapter's value changed.
package org.corebounce.caf;

public interface IUpdater {
	void redraw(AbstractAdapter<?> adapter);
}
