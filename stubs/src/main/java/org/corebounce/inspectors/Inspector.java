// Stand-in for corebounce's Inspector view: a window hosting one inspector part on its input; closing it disposes the part.
package org.corebounce.inspectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class Inspector {
	private final Shell shell;

	public <T> Inspector(Shell parent, AbstractInspector<T> part, InspectorInput<T> input) {
		shell = new Shell(parent, SWT.SHELL_TRIM);
		shell.setText("Inspector");
		shell.setLayout(new GridLayout());
		part.input = input;
		part.createPartControl(this, shell, input);
		shell.addListener(SWT.Dispose, e -> {
			if (!part.isDisposed())
				part.disposeInspectorAdapter();
		});
		shell.pack();
		shell.open();
		part.setFocus();
	}

	public Shell getShell() {
		return shell;
	}
}
