// Stand-in for corebounce's AbstractAdapter: reads/writes one model value, tells its updaters, enables its controls.
package org.corebounce.caf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractAdapter<T> {
	/** Control data key: list of controls enabled together with the control. */
	public static final String ASSOCIATED = "associated";

	private final Supplier<Object> getter;
	private final Consumer<Object> setter;
	private final List<IUpdater> updaters = new CopyOnWriteArrayList<>();
	private final List<Control> controls = new ArrayList<>();
	private boolean enabled = true;

	protected AbstractAdapter(Supplier<Object> getter, Consumer<Object> setter) {
		this.getter = getter;
		this.setter = setter;
	}

	@SuppressWarnings("unchecked")
	public T get() {
		return (T) getter.get();
	}

	public void set(T value) {
		setter.accept(value);
		update();
	}

	public void update() {
		for (IUpdater u : updaters)
			u.redraw(this);
	}

	public void register(IUpdater updater) {
		updaters.add(updater);
	}

	/** Binds a control: the updater shows the value in it now and on every update, until the control is disposed. */
	public void register(Control control, IUpdater updater) {
		controls.add(control);
		updaters.add(updater);
		control.addListener(SWT.Dispose, e -> {
			controls.remove(control);
			updaters.remove(updater);
		});
		enable(control, enabled);
		updater.redraw(this);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		for (Control c : controls)
			enable(c, enabled);
	}

	@SuppressWarnings("unchecked")
	private static void enable(Control control, boolean enabled) {
		control.setEnabled(enabled);
		List<Control> associated = (List<Control>) control.getData(ASSOCIATED);
		if (associated != null)
			for (Control c : associated)
				c.setEnabled(enabled);
	}
}
