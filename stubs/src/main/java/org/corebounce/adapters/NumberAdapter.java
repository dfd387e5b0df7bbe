// Stand-in for corebounce's NumberAdapter: a numeric adapter that can bind a text field (parsed, clamped, formatted).
package org.corebounce.adapters;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.corebounce.caf.AbstractAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public abstract class NumberAdapter<T extends Number> extends AbstractAdapter<T> {
	public static class DigitsSetText {
		private final int digits;

		public DigitsSetText(int digits) {
			this.digits = digits;
		}

		String format(Number value) {
			return String.format(Locale.ROOT, "%." + digits + "f", value.doubleValue());
		}
	}

	protected NumberAdapter(Supplier<Object> getter, Consumer<Object> setter) {
		super(getter, setter);
	}

	protected abstract T valueOf(double value);

	public void register(Text text, DigitsSetText format, double min, double max) {
		Listener commit = e -> {
			try {
				T value = valueOf(Math.max(min, Math.min(max, Double.parseDouble(text.getText().trim()))));
				if (!value.equals(get())) {
					set(value);
					return;
				}
			} catch (NumberFormatException x) {
			}
			text.setText(format.format(get()));
		};
		text.addListener(SWT.DefaultSelection, commit);
		text.addListener(SWT.Traverse, e -> { if (e.detail == SWT.TRAVERSE_RETURN) commit.handleEvent(e); });
		text.addListener(SWT.FocusOut, commit);
		register(text, a -> text.setText(format.format(get())));
	}
}
