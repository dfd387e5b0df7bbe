/*
 * Synchronizes each selected layer that carries sync data with its feature service, after a
 * confirmation that the user can turn off. Layers are handled one after another in a modal
 * progress dialog. When the sync data names a portal user, the code finds or creates a portal and
 * signs in. It then pulls changes from the server and, only if that succeeds, pushes local changes
 * back. A failure on one layer is logged and the remaining layers still run.
 */
package com.esri.agol.featureservice;

import com.esri.agol.commands.AbstractAGOLCommand;
import com.esri.agol.common.IPortalData;
import com.esri.agol.mapimport.Activator;
import com.esri.agol.mapimport.I18N;
import com.esri.core.extensions.FeatureService;
import com.esri.core.internal.value.RestInfo;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.LayerSyncData;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.preferences.IPreferenceResetter;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

public class SynchronizeFSCommand extends AbstractAGOLCommand {

	public static final String ID = IDUtilities.id(SynchronizeFSCommand.class);

	public SynchronizeFSCommand() {
		super(ID);
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
	}

	/**
	 * Preference key shared by the confirmation toggle and ResetConfirmSynchronization; the value
	 * "always" skips the dialog.
	 */
	private static final String CONFIRM_SYNCHRONIZATION_TOGGLE = "CONFIRM_SYNCHRONIZATION_TOGGLE";

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		try {
			final Shell shell = HandlerUtil.getActiveShell(event);
			final Set<CELayer> selection = SelectionUtilities.elements(HandlerUtil.getCurrentSelection(event));
			IPreferenceStore pstore = Activator.getDefault().getPreferenceStore();
			// The toggle dialog stores the user's choice under this key; any return code other
			// than OK ends the command without synchronizing.
			if (!"always".equals(pstore.getString(CONFIRM_SYNCHRONIZATION_TOGGLE)))
				if (MessageDialogWithToggle.openOkCancelConfirm(shell, I18N.SYNCHRONIZE.value(),
						I18N.CONFIRM_SYNCHRONIZATION.value(), I18N.DON_T_SHOW_THIS_MESSAGE_AGAIN.value(), false, pstore,
						CONFIRM_SYNCHRONIZATION_TOGGLE).getReturnCode() != IDialogConstants.OK_ID)
					return null;
			IRunnableWithProgress op = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					SubMonitor submon = SubMonitor.convert(monitor, selection.size());
					for (Iterator<CELayer> it = selection.iterator(); it.hasNext();) {
						Object object = it.next();
						// Selected elements that are not layers are skipped and consume none of
						// the progress units.
						if (!(object instanceof CELayer))
							continue;
						try {
							synchronizeLayer((CELayer) object, submon.newChild(1));
						} catch (Exception e) {
							Activator.getDefault().log.severe(I18N.SYNCHRONIZATION_FAILED.value(e.getMessage()));
						}
					}
				}
			};
			// Runs in the UI thread (fork false) and allows cancelling, which surfaces below as
			// InterruptedException.
			new ProgressMonitorDialog(shell).run(false, true, op);
		} catch (InvocationTargetException e) {
			throw new ExecutionException(e.getCause().getMessage(), e);
		} catch (InterruptedException e) {
			// Cancelled. Best not to show anything.
		}
		return null;
	}

	private void synchronizeLayer(CELayer layer, IProgressMonitor monitor) throws Exception {
		// Eleven units: one for connection setup, five for pulling from the server and five for
		// pushing to it.
		SubMonitor submon = SubMonitor.convert(monitor, 11);
		LayerSyncData syncData = layer.getSyncData();
		if (syncData == null)
			return;
		FeatureService service;
		IPortalData portal = null;
		if (syncData.getPortalUsername() == null)
			service = FeatureService.getFeatureService(syncData.getFeatureServiceUrl(), null);
		else {
			RestInfo restInfo = RestInfo.getRestInfo(syncData.getFeatureServiceUrl());
			// Portal lookup falls back in order: a portal for the owning system with the stored
			// username, then one for that system with no username, then a new portal built from
			// the stored portal URL.
			portal = getPortalManager().findPortal(restInfo.getOwningSystemURL(), syncData.getPortalUsername());
			if (portal == null)
				portal = getPortalManager().findPortal(restInfo.getOwningSystemURL(), null);
			if (portal == null)
				portal = getPortalManager().createPortal(syncData.getPortalUrl());
			// If sign-in is not completed, the layer is skipped with an info log entry and nothing
			// is sent.
			if (!portal.openSignInDialog(true)) {
				Activator.getDefault().log.info(I18N.SYNCHRONIZATION_ABORTED_LOGIN.value(layer, portal.getURL()));
				return;
			}
			service = FeatureService.getFeatureService(syncData.getFeatureServiceUrl(),
					portal.getPortal().getCredentials());
		}

		FSSynchronizer sync = new FSSynchronizer(service, layer, new SimpleConflictResolver());
		FeatureServiceImporter.workedCheckCanceled(submon, 1);
		// A false result from the download stops this layer before any local changes are uploaded.
		if (!sync.updateFromServer(submon.newChild(5)))
			return;
		sync.updateToServer(submon.newChild(5));
	}

	/**
	 * Resets the confirmation dialog's preference.
	 */
	public static class ResetConfirmSynchronization implements IPreferenceResetter {
		@Override
		public void resetPreferences() {
			// Setting the key back to PROMPT makes the confirmation dialog appear again on the
			// next run.
			Activator.getDefault().getPreferenceStore().setValue(CONFIRM_SYNCHRONIZATION_TOGGLE, MessageDialogWithToggle.PROMPT);
		}
	}
}
