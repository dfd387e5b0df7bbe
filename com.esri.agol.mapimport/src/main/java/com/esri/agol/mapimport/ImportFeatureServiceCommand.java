/*
 * Imports the feature service behind the portal item selected in the active window into the
 * current scene. execute takes the first element of a structured selection. Under a cancellable
 * progress dialog it fetches the service from the item's portal and passes it, together with the
 * item, to FeatureServiceImporter. Failures are logged, and cancellation ends quietly.
 */
package com.esri.agol.mapimport;

import com.esri.agol.commands.AbstractAGOLCommand;
import com.esri.agol.ui.navigator.PortalFileTreeItem;
import com.esri.core.extensions.FeatureService;
import com.esri.core.extensions.XPortal;
import com.esri.core.portal.PortalItem;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

public class ImportFeatureServiceCommand extends AbstractAGOLCommand {

	private static final Log LOG = Activator.getDefault().log;

	public static final String ID = IDUtilities.id(ImportFeatureServiceCommand.class);

	public ImportFeatureServiceCommand() {
		super(ID);
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
		// just a placeholder
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		ISelection selection = window.getActivePage().getSelection();
		// A null, empty or unstructured selection does nothing, and execute returns null in every
		// case.
		if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
			try {
				final PortalItem item = ((PortalFileTreeItem)((IStructuredSelection) selection).getFirstElement()).getItem();

				IRunnableWithProgress runnable = new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							// Fetching the service counts for 10 of 100 units and the import for
							// the other 90. Cancellation is checked only between the two.
							SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
							XPortal portal = item.getPortal();

							FeatureService featureService = portal.getFeatureService(item);

							subMonitor.worked(10);
							if (subMonitor.isCanceled()) {
								throw new InterruptedException();
							}

							FeatureServiceImportParameters parameters = new FeatureServiceImportParameters();
							parameters.put(FeatureServiceImportParameters.IMPORT_PARAM_FEATURE_SERVICE, featureService);
							parameters.put(FeatureServiceImportParameters.IMPORT_PARAM_PORTAL_ITEM, item);

							CEModel model = CEModelProvider.getDefault().getCurrentModel();
							new FeatureServiceImporter().importLayers(model, parameters, subMonitor.newChild(90));

						} catch (InterruptedException e) {
							// Rethrown unwrapped so the progress dialog treats it as a cancel
							// rather than a failure. Every other exception is wrapped.
							throw e;
						} catch (Exception e) {
							throw new InvocationTargetException(e);
						}
					}
				};
				// Not forked, so the runnable runs on the UI thread while the dialog shows a
				// cancel button.
				new ProgressMonitorDialog(HandlerUtil.getActiveShell(event)).run(false, true, runnable);
			} catch (InvocationTargetException e) {
				// Logs the wrapped exception, which is the real failure, together with its
				// message.
				LOG.severe ("Failed to import feaure layer: " + e.getCause().getMessage(), e.getCause());
			} catch (InterruptedException e) {
				// ignore
			}
		}
		return null;
	}

}
