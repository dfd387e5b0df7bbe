package com.esri.agol.commands;

import java.util.Map;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.menus.UIElement;

/**
 * Signs in to the active portal; the result is whether it is signed in.
 */
public class SignInCommand extends AbstractAGOLCommand {

	public static final String ID = IDUtilities.id(SignInCommand.class);

	public SignInCommand() {
		super(ID);
	}

	@Override
	public Object execute(ExecutionEvent event) {
		// Passes false because the portal is already the active one. When it is already signed in,
		// no dialog opens and the result is true.
		return Boolean.valueOf(getPortalManager().getActivePortal().openSignInDialog(false));
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
	}
}
