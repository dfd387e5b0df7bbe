// Stand-in for corebounce's WizardUtilities: a plain import wizard showing the selected file and parameters (CityEngine's importers are not rebuilt).
package org.corebounce.ui;

import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class WizardUtilities {
	public static WizardDialog newImportDialog(Shell shell, IStructuredSelection selection) {
		Wizard wizard = new Wizard() {
			@Override
			public void addPages() {
				addPage(new WizardPage("import", "Import", null) {
					@Override
					public void createControl(Composite parent) {
						Composite c = new Composite(parent, SWT.NONE);
						c.setLayout(new GridLayout(2, false));
						StringBuilder text = new StringBuilder("import wizard:");
						for (Object o : selection.toList()) {
							if (o instanceof Map)
								((Map<?, ?>) o).forEach((k, v) -> row(c, text, String.valueOf(k), String.valueOf(v)));
							else
								row(c, text, "File", String.valueOf(o instanceof IResource ? ((IResource) o).getProjectRelativePath() : o));
						}
						System.out.println(text);
						setControl(c);
					}
				});
			}

			@Override
			public boolean performFinish() {
				return true;
			}
		};
		wizard.setWindowTitle("Import");
		return new WizardDialog(shell, wizard);
	}

	private static void row(Composite c, StringBuilder text, String key, String value) {
		new Label(c, SWT.NONE).setText(key + ":");
		new Label(c, SWT.NONE).setText(value);
		text.append(' ').append(key).append('=').append(value);
	}
}
