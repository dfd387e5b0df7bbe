/*
 * Command that opens the map texture dialog and is enabled only while a scene model is active. It
 * registers itself for active model changes when constructed. When no portal is signed in, it
 * schedules the sign-in command before opening the dialog. The dialog's elevation option is turned
 * off unless the active portal has a signed-in user with an organization.
 */
package com.esri.agol.mapimport;

import com.esri.agol.commands.AbstractAGOLCommand;
import com.esri.agol.commands.SignInCommand;
import com.esri.agol.common.IPortalData;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.ICEActiveCEModelChangeListener;
import com.procedural.coords.ProjectionException;

import java.util.Map;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.UIElement;

/**
 * Command opening the map texture dialog, asking the user to sign in first if no portal is signed in.
 */
public class GetMapTextureCommand extends AbstractAGOLCommand implements ICEActiveCEModelChangeListener {

	public static final String ID = IDUtilities.id(GetMapTextureCommand.class);

	/**
	 * Registration makes activeModelChanged update the enabled state for every later model change.
	 */
	public GetMapTextureCommand() {
		super(ID);
		
		CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
	}
	
	/**
	 * Dialog construction can throw ProjectionException, which is rethrown as ExecutionException.
	 */
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		try {
			final GetMapTextureDialog dialog = new GetMapTextureDialog(WorkbenchUtilities.getActiveShell());
			if (!checkLogin()) {
				// Scheduled asynchronously on the SWT thread, so execute continues to dialog.open;
				// a failed or declined sign-in then closes the dialog's shell.
				ExecDomain.SWT.schedule(new Runnable() {
					@Override
					public void run() {
						// Stays false when the sign-in command throws, so the dialog is closed in
						// that case too.
						Boolean signedIn = false;
						try {
							IHandlerService handlerService = (IHandlerService) WorkbenchUtilities.getService(null, IHandlerService.class);
							signedIn = (Boolean) handlerService.executeCommand(SignInCommand.ID, null);
						} catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e1) {
							Activator.getDefault().log.warning("Unable to execute sign in command", e1);
						}

						if (!signedIn) {
							dialog.getShell().close();
						}
						else {
							checkElevationEnabled(dialog);
						}
					}
				}, Exec.ASYNC);
			}
			else {
				checkElevationEnabled(dialog);
			}
			dialog.open();
		} catch (ProjectionException e) {
			throw new ExecutionException("Failed to initialize map coordinate system", e);
		}
		
		return null;
	}

	/**
	 * True if any known portal is signed in, not only the active one.
	 */
	private boolean checkLogin() throws ExecutionException {
		for (IPortalData portalData : getPortalManager().getPortals()) {
			if (portalData.isSignedIn()) return true;
		}
		return false;
	}

	/**
	 * Elevation stays available only for a signed-in active portal whose user has a non-empty
	 * organization id.
	 */
	private void checkElevationEnabled(GetMapTextureDialog dialog) {
		IPortalData portalData = getPortalManager().getActivePortal();
		if (portalData == null || !portalData.isSignedIn() || portalData.getUser().getOrganizationId() == null
				|| portalData.getUser().getOrganizationId().length() == 0) {
			dialog.disableElevation();
		}
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
	}

	/**
	 * The command is disabled when no model is active.
	 */
	@Override
	public void activeModelChanged(CEModel oldModel, CEModel newModel) {
		setBaseEnabled(newModel != null);
	}
}
