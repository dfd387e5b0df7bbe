/*
 * Handles a command on the selected portal item. It splits the item URL into a feature or map
 * service base URL and an optional layer id, connects to the service with suitable credentials,
 * and runs an importer inside a cancelable progress dialog. A sync-capable importer is chosen when
 * the service allows per-layer sync; otherwise the plain importer is used and the reason is
 * logged. Failures are logged, while cancellation and a declined sign-in end quietly.
 */
package com.esri.agol.featureservice;

import com.esri.agol.commands.AbstractAGOLCommand;
import com.esri.agol.common.IPortalData;
import com.esri.agol.mapimport.Activator;
import com.esri.agol.mapimport.I18N;
import com.esri.agol.ui.navigator.PortalFileTreeItem;
import com.esri.core.extensions.FeatureService;
import com.esri.core.extensions.XPortal;
import com.esri.core.internal.value.RestInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.portal.PortalItem;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.Tuple2;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

public class ImportFeatureServiceCommand extends AbstractAGOLCommand {
    private static final Log LOG = Activator.getDefault().log;
    public static final String ID = IDUtilities.id(ImportFeatureServiceCommand.class);
    /**
     * Last path segments accepted as the service type in item URLs.
     */
    private static final List<String> SERVICES = Arrays.asList("FeatureServer", "MapServer");

    public ImportFeatureServiceCommand() {
        super(ID);
    }

    @Override
    public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) { }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        final ISelection selection = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().getSelection();

        // Only the first element of a structured selection is imported, and it is cast to a portal
        // tree item.
        if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
            try {
                final PortalItem item = ((PortalFileTreeItem) ((IStructuredSelection) selection).getFirstElement()).getItem();
                IRunnableWithProgress op = new IRunnableWithProgress() { @Override public void run(IProgressMonitor progress) throws InvocationTargetException, InterruptedException {
                    try {
                        // 100 ticks: 10 for connecting and 90 handed to the importer.
                        SubMonitor subMonitor = SubMonitor.convert(progress, 100);
                        XPortal portal = item.getPortal();
                        Tuple2<String, Integer> serviceBaseUrlAndLayerId = getServiceBaseUrlAndLayerId(item.getUrl());
                        String fsUrl = serviceBaseUrlAndLayerId.left;
                        RestInfo restInfo = RestInfo.getRestInfo(fsUrl);
                        FeatureService featureService = null;

                        // When the service belongs to the same portal as the item, with URLs
                        // compared without protocol, that portal's credentials are used directly.
                        if (restInfo.getOwningSystemURL() != null && XPortal.compareUrlIgnoreProtocol(portal.getUrl(), restInfo.getOwningSystemURL())) {
                            featureService = FeatureService.getFeatureService(fsUrl, portal.getCredentials());
                        } else {
                            try {
                                // Otherwise the service is tried without credentials first, and
                                // sign-in happens only when it refuses.
                                featureService = FeatureService.getFeatureService(fsUrl, null);
                            } catch (EsriSecurityException e) {
                                // Only this security error code leads to a sign-in; any other is
                                // rethrown and ends up logged as a failure.
                                if (e.getCode() == -10001) {
                                    // Reuses a known portal for the owning system or creates one,
                                    // then asks the user to sign in; if the dialog is declined,
                                    // featureService stays null.
                                    IPortalData pd = getPortalManager().findPortal(restInfo.getOwningSystemURL(), null);

                                    if (pd == null) {
                                        pd = getPortalManager().createPortal(restInfo.getOwningSystemURL());
                                    }

                                    if (pd.openSignInDialog(true)) {
                                        featureService = FeatureService.getFeatureService(fsUrl, pd.getPortal().getCredentials());
                                    }
                                } else {
                                    throw e;
                                }
                            }
                        }

                        if (featureService == null) {
                            // Missing credentials
                            return;
                        }

                        subMonitor.worked(10);

                        if (subMonitor.isCanceled()) {
                            throw new InterruptedException();
                        }

                        CEModel model = CEModelProvider.getDefault().getCurrentModel();
                        FeatureServiceImporter importer;

                        // Sync needs a hosted service with sync enabled and per-layer sync
                        // support. FSSyncImporter is assigned to a FeatureServiceImporter
                        // variable, so the import call below is the same for both importers.
                        if (!featureService.isOnPremise() && featureService.isSyncEnabled() && featureService.supportsPerLayerSync()) {
                            importer = new FSSyncImporter(model, featureService, item);
                        } else {
                            importer = new FeatureServiceImporter(model, featureService, item);
                            // On-premise services are logged as unsupported, and every other
                            // fallback is logged as sync not enabled.
                            LOG.info(featureService.isOnPremise() ? I18N.SYNC_NOT_SUPPORTED.value(item.getTitle()) : I18N.SYNC_NOT_ENABLED.value(item.getTitle()));
                        }

                        // A null layer id imports all polygon layers of the service.
                        importer.importLayers(serviceBaseUrlAndLayerId.right, subMonitor.newChild(90));
                    } catch (InterruptedException e) {
                        // Cancellation is passed through unchanged so the dialog treats it as a
                        // cancel, while other exceptions are wrapped so their cause can be logged
                        // below.
                        throw e;
                    } catch (Exception e) {
                        throw new InvocationTargetException(e);
                    }
                }};

                // Runs in the UI thread, since fork is false, with a cancel button enabled.
                new ProgressMonitorDialog(HandlerUtil.getActiveShell(event)).run(false, true, op);
            } catch (InvocationTargetException e) {
                // The wrapped cause carries the actual error and its message.
                LOG.severe("Failed to import feature layer: " + e.getCause().getMessage(), e.getCause());
            } catch (InterruptedException e) {
                // Operation has been canceled
            }
        }

        return null;
    }

    /**
     * Example: the path /arcgis/rest/services/Parcels/FeatureServer/3 ends in the segments
     * FeatureServer and 3. Because 3 is not a service type, it parses as layer id 3, and the base
     * URL keeps the segments through FeatureServer. A path ending in MapServer gives a null layer
     * id. A last segment that is neither a number nor a service type, or a number not preceded by
     * one, throws IOException.
     */
    Tuple2<String, Integer> getServiceBaseUrlAndLayerId(String url) throws IOException, URISyntaxException {
        URL in = new URL(url);
        String[] segments = in.getPath().split("/");
        Integer layerId = null;
        int maxSegment = segments.length - 1;

        if (!SERVICES.contains(segments[maxSegment])) {
            try {
                layerId = Integer.valueOf(segments[maxSegment]);
                maxSegment--;
            } catch (NumberFormatException e) { }

            if (!SERVICES.contains(segments[maxSegment])) {
                throw new IOException("Invalid service URL: " + url);
            }
        }

        String path = TextUtilities.cat(segments, 0, maxSegment + 1, '/');
        // Protocol, user info, host, port, query and fragment of the item URL are kept; only the
        // trailing layer id segment is dropped.
        URI out = new URI(in.getProtocol(), in.getUserInfo(), in.getHost(), in.getPort(), path, in.getQuery(), in.getRef());

        return new Tuple2<String, Integer>(out.toString(), layerId);
    }
}
