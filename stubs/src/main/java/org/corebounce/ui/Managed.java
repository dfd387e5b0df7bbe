// Stand-in for corebounce's Managed: holds a widget whose adapters are managed by the adapter factory.
package org.corebounce.ui;

public class Managed<T> {
	private final T widget;

	public Managed(T widget) {
		this.widget = widget;
	}

	public T get() {
		return widget;
	}
}
