// Stand-in for corebounce's AbstractInspector: a part of the inspector showing its input.
package org.corebounce.inspectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractInspector<T> {
	InspectorInput<T> input;

	public abstract void createPartControl(Inspector inspector, Composite parent, InspectorInput<T> input);

	public abstract void disposeInspectorAdapter();

	public abstract void setFocus();

	public abstract boolean isDisposed();

	public InspectorInput<T> getInput() {
		return input;
	}

	protected Composite createComposite(Composite parent, int columns) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(columns, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		return composite;
	}
}
