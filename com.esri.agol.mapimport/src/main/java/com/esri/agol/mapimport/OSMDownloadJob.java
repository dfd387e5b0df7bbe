/*
 * Downloads OpenStreetMap data for the map service's extent and hands it to an import wizard. run
 * converts the bounds to lat/lon and builds a query from them. It sends the query as the "data"
 * parameter to the API URL stored in preferences and streams the response into a file in the data
 * folder. It then schedules the import dialog on ExecDomain.SWT, passing the file and the user's
 * street, polygon and layer choices as the selection.
 */
package com.esri.agol.mapimport;

import com.esri.core.internal.io.handler.HttpHandler;
import com.procedural.coords.ProjectionException;
import com.procedural.formats.osm.OSMImportParameters;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WizardUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;

public class OSMDownloadJob implements IRunnableWithProgress {
	/**
	 * The name is fixed, so every run targets the same file in dataFolder.
	 */
	private static final String OSM_FILE_NAME = "map.osm";
	private final DownloadParameters parameters;
	private final IFolder dataFolder;
	public OSMDownloadJob(final DownloadParameters parameters, final IFolder dataFolder) {
		this.parameters = parameters;
		this.dataFolder = dataFolder;
	}
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		final SubMonitor subMonitor = SubMonitor.convert(monitor, "Downloading OSM data", 100);
		try {
			final StringBuilder url = new StringBuilder();
			url.append("node");
			// With bounds S=37.7, W=-122.5, N=37.8, E=-122.3 the query begins
			// "node(37.7,-122.5,37.8,-122.3);".
			appendBoundingBox(url, getLatLonBoundingBox());
			url.append(";way(bn)->.ways;(rel[type=multipolygon](bw.ways);node(w.ways);.ways;);out;");
			final Map<String, String> query = new HashMap<>();
			query.put("data", url.toString());
			final List params = new ArrayList<>();
			final String baseUrl = Activator.getDefault().getPreferenceStore().getString(PreferenceInitializer.OSM_API_URL);
			HttpHandler.populateRequestParams(baseUrl, query, params);
			final HttpResponse response = HttpHandler.plainRequest(baseUrl, params, null);
			final InputStream stream = response.getEntity().getContent();
			final IFile file = dataFolder.getFile(OSM_FILE_NAME);
			try {
				// With force false, IFile.create throws if map.osm already exists, and that
				// exception ends the job wrapped below.
				file.create(stream, false, subMonitor);
			} finally {
				// Closing in finally releases the connection stream even when create fails.
				stream.close();
			}
			ExecDomain.SWT.schedule(new Runnable() {
				@Override
				public void run() {
					final OSMImportParameters p = new OSMImportParameters();
					p.put("Select streets", OSMDownloadJob.this.parameters.isGetOSMStreets());
					p.put("Select polygons", OSMDownloadJob.this.parameters.isGetOSMPolygons());
					// The align layer name is only set when elevation was requested.
					if (parameters.isGetElevation())
						p.put("Align layer name", OSMDownloadJob.this.parameters.getMapLayerName());
					final IStructuredSelection selection = new StructuredSelection(new Object[] { file, p });
					final WizardDialog dialog = WizardUtilities.newImportDialog(SWTUtilities.getActiveShell(), selection);
					dialog.open();
				}
			}, Exec.ASYNC);
		} catch (Exception e) {
			// Every failure, including ProjectionException and CoreException, reaches the caller
			// as an InvocationTargetException.
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
	}
	/**
	 * @pre getBboxCoordSys() != null
	 * @return bounding box expressed in terms of lat/lon
	 */
	private double[] getLatLonBoundingBox() throws ProjectionException {
		final double[] ux = new double[2], uy = new double[2];
		// map service bounds: xmin, ymin, xmax, ymax
		final double[] bbox = parameters.getMapServiceBounds();
		ux[0] = bbox[0];
		ux[1] = bbox[2];
		uy[0] = bbox[1];
		uy[1] = bbox[3];
		// Converts the corners in place, so after this call ux holds longitudes and uy holds
		// latitudes.
		parameters.getBboxCoordSys().unproject2DLonLatDeg(ux, uy);
		// Reorders into S,W,N,E: ux={-122.5,-122.3}, uy={37.7,37.8} gives
		// {37.7,-122.5,37.8,-122.3}.
		return new double[] {uy[0], ux[0], uy[1], ux[1]};
	}
	/**
	 * Output: 4 numbers from bbox[] (in following order: S,W,N,E)
	 * @param sb to write to.
	 * @param bbox bounding box in order: S, W, N, E (south, west, north, east in lat/lon degrees)
	 */
	private void appendBoundingBox(StringBuilder sb, double[] bbox) {
		// Assumes bbox has at least four entries and writes only the first four, comma-separated
		// and closed by ')'.
		sb.append('(');
		// order according to OpenStreetMap tools
		for (int i = 0; i < 4; ++i)
			sb.append(bbox[i]).append(i < 3 ? ',' : ')');
	}
}
