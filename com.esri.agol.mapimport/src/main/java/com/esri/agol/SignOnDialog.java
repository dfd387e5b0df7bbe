/*
 * Builds a two-column form inside the standard dialog area: a wrapping title with the portal URL,
 * a user name field, a masked password field and a red message label. OK calls signIn directly on
 * the UI thread. On failure, the exception's message goes into the label, the shell is re-packed
 * to fit it, and the method returns before the dialog can close. On success, it makes the portal
 * active through the manager when activate was passed, then closes normally.
 */
package com.esri.agol;

import com.esri.agol.common.IPortalData;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for user name and password and signs in to a portal; stays open showing the server's message while that fails.
 */
public class SignOnDialog extends Dialog {

	private final IPortalData portal;
	private final boolean activate;
	private final IPortalManager portalManager;
	private Text user;
	private Text password;
	private Label message;

	public SignOnDialog(Shell parentShell, IPortalData portal, boolean activate, IPortalManager portalManager) {
		super(parentShell);
		this.portal = portal;
		this.activate = activate;
		this.portalManager = portalManager;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Sign In"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		Label title = new Label(area, SWT.WRAP);
		title.setText("Sign in to " + portal.getURL()); //$NON-NLS-1$
		title.setLayoutData(spanning());
		new Label(area, SWT.NONE).setText("User name:"); //$NON-NLS-1$
		user = new Text(area, SWT.BORDER);
		user.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Password:"); //$NON-NLS-1$
		password = new Text(area, SWT.BORDER | SWT.PASSWORD);
		password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		message = new Label(area, SWT.WRAP);
		message.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_RED));
		message.setLayoutData(spanning());
		return area;
	}

	private static GridData spanning() {
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		// A width hint makes a long URL or server message wrap instead of widening the dialog.
		data.widthHint = 320;
		return data;
	}

	@Override
	protected void okPressed() {
		try {
			portal.signIn(user.getText(), password.getText());
		} catch (Exception e) {
			message.setText(String.valueOf(e.getMessage()));
			getShell().pack();
			return;
		}
		if (activate)
			portalManager.setActivePortal(portal);
		super.okPressed();
	}
}
