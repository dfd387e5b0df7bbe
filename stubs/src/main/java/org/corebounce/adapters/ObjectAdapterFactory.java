// Stand-in for corebounce's ObjectAdapterFactory: builds labelled SWT controls bound to the adapters of adaptable fields.
package org.corebounce.adapters;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WidgetFactory.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ObjectAdapterFactory {
	private static final DecimalFormat NUMBER = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ROOT));

	public static String getLabel(FieldInfo info, String topic) {
		return info != null ? info.getName() : topic;
	}

	/** Label plus a read-only combo of the enum field's constants; the row takes span columns. */
	public static Control createCombo(Composite parent, String topic, IAdaptableObject obj, int span, int labelWidth) {
		FieldInfo info = obj.getFieldInfo(topic);
		AbstractAdapter<Object> adapter = adapter(info);
		label(parent, getLabel(info, topic), labelWidth);
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span - 1, 1));
		List<Object> values = Arrays.asList(info.getType().getEnumConstants());
		for (Object v : values)
			combo.add(v.toString());
		combo.addListener(SWT.Selection, e -> adapter.set(values.get(combo.getSelectionIndex())));
		adapter.register(combo, a -> combo.select(values.indexOf(adapter.get())));
		return combo;
	}

	public static void createCheckbox(Composite parent, String topic, IAdaptableObject obj, int span, int labelWidth) {
		FieldInfo info = obj.getFieldInfo(topic);
		AbstractAdapter<Object> adapter = adapter(info);
		label(parent, getLabel(info, topic), labelWidth);
		Button button = new Button(parent, SWT.CHECK);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span - 1, 1));
		button.addListener(SWT.Selection, e -> adapter.set(button.getSelection()));
		adapter.register(button, a -> button.setSelection((Boolean) adapter.get()));
	}

	/** Group with x, y, width, height of a double[5] bounds field and its anchor (WidgetFactory.Location ordinal). */
	public static void createBoundsUI(Composite parent, String topic, IAdaptableObject obj, int span, int labelWidth) {
		FieldInfo info = obj.getFieldInfo(topic);
		AbstractAdapter<double[]> adapter = adapter(info);
		Group group = new Group(parent, SWT.NONE);
		group.setText(getLabel(info, topic));
		group.setLayout(new GridLayout(4, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, span, 1));
		String[] names = { "X", "Y", "Width", "Height" };
		for (int i = 0; i < 4; i++) {
			int k = i;
			label(group, names[i], i % 2 == 0 ? labelWidth : SWT.DEFAULT);
			Text text = new Text(group, SWT.BORDER);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			Listener commit = e -> {
				double[] bounds = adapter.get().clone();
				try {
					bounds[k] = Double.parseDouble(text.getText().trim());
				} catch (NumberFormatException x) {
				}
				if (Arrays.equals(bounds, adapter.get()))
					text.setText(NUMBER.format(bounds[k]));
				else
					adapter.set(bounds);
			};
			text.addListener(SWT.DefaultSelection, commit);
			text.addListener(SWT.Traverse, e -> { if (e.detail == SWT.TRAVERSE_RETURN) commit.handleEvent(e); });
			text.addListener(SWT.FocusOut, commit);
			adapter.register(text, a -> text.setText(NUMBER.format(adapter.get()[k])));
		}
		label(group, "Anchor", labelWidth);
		Combo anchor = new Combo(group, SWT.READ_ONLY);
		anchor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		for (Location l : Location.values())
			anchor.add(l.name().toLowerCase(Locale.ROOT).replace('_', ' '));
		anchor.addListener(SWT.Selection, e -> {
			// same rectangle, other anchor corner: column 0..2 = west..east, row 0..2 = north..south
			double[] b = adapter.get().clone();
			int from = (int) b[4], to = anchor.getSelectionIndex();
			b[0] += (to % 3 - from % 3) * b[2] / 2;
			b[1] -= (to / 3 - from / 3) * b[3] / 2;
			b[4] = to;
			adapter.set(b);
		});
		adapter.register(anchor, a -> anchor.select((int) adapter.get()[4]));
	}

	/** Lets only number characters into the text; '-' only if the field has no non-negative minimum. */
	public static void addVerifyListeners(Flags flags, Managed<Text> text) {
		Object min = flags.get(Flags.Flag.FIXED_MINIMUM);
		boolean negative = !(min instanceof Number && ((Number) min).doubleValue() >= 0);
		text.get().addListener(SWT.Verify,
				e -> e.doit = e.text.chars().allMatch(c -> Character.isDigit(c) || c == '.' || negative && c == '-'));
	}

	/** The associated control is enabled and disabled with the control. */
	@SuppressWarnings("unchecked")
	public static void associatedControl(Control control, Control associated) {
		List<Control> list = (List<Control>) control.getData(AbstractAdapter.ASSOCIATED);
		if (list == null)
			control.setData(AbstractAdapter.ASSOCIATED, list = new ArrayList<>());
		list.add(associated);
		associated.setEnabled(control.getEnabled());
	}

	@SuppressWarnings("unchecked")
	private static <T> AbstractAdapter<T> adapter(FieldInfo info) {
		return (AbstractAdapter<T>) info.getAdapter();
	}

	private static void label(Composite parent, String text, int width) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData gd = new GridData(width, SWT.DEFAULT);
		gd.horizontalIndent = 8;
		label.setLayoutData(gd);
	}
}
