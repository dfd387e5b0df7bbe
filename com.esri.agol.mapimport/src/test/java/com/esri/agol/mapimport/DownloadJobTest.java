/*
 * Runs a download job end to end against a local HTTP server and checks the scene it builds. The
 * test takes a free port, starts the server on ../stubs/data and points the base property and the
 * OSM preference at it. It also creates a temporary workspace holding the scene file. It then
 * fills DownloadParameters as the dialog's OK would and runs DownloadJob synchronously. Finally it
 * checks the new layer, the written texture's pixels, the saved OSM file, the labels of the Import
 * dialog the job opens, and that one undo removes the layer.
 */
package com.esri.agol.mapimport;

import static org.junit.Assert.*;

import com.esri.agol.mapimport.DownloadParameters.ResolutionPreset;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.WidgetFactory.Location;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import standin.server.Maps;
import standin.server.StandInServer;

public class DownloadJobTest {
	/**
	 * Sets a parameter field, found by its label, through its adapter; the unchecked cast accepts
	 * any value, so the caller must pass a type the field holds. DownloadParametersTest reuses it.
	 */
	@SuppressWarnings("unchecked")
	static void set(DownloadParameters p, String field, Object value) {
		((org.corebounce.caf.AbstractAdapter<Object>) p.getFieldInfo(field).getAdapter()).set(value);
	}

	/**
	 * Appends the text of every Label under c, depth first, each followed by '|', the format the
	 * wizard assertion matches.
	 */
	static void labels(Composite c, StringBuilder sb) {
		for (Control k : c.getChildren())
			if (k instanceof Label) sb.append(((Label) k).getText()).append('|');
			else if (k instanceof Composite) labels((Composite) k, sb);
	}

	/** The dialog's OK for a user without organisation: streets at 1k and OSM data of an extent in Zurich, scene CS = UTM proposal. */
	@Test
	public void downloadsMapAndOsmOfTheExtent() throws Exception {
		int port;
		// Binding port 0 yields a free port; the socket is closed before the server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer.main(new String[] { "" + port, "../stubs/data" });
		System.setProperty("standin.base", "http://localhost:" + port);
		Activator.getDefault().getPreferenceStore().setDefault(PreferenceInitializer.OSM_API_URL, "http://localhost:" + port + "/api/interpreter");
		File ws = Files.createTempDirectory("ws").toFile();
		WorkspaceResources.setWorkspace(ws);
		CEModel model = new CEModel();
		CEModelProvider.getDefault().setCurrentModel(model, WorkspaceResources.getProject("Project").getFile("scenes/a.cej"));
		CoordSys mercator = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "EPSG:3857");

		DownloadParameters p = new DownloadParameters(mercator);
		p.disableElevation();
		set(p, "Select basemap", MapType.STREETS);
		set(p, "b.Resolution", ResolutionPreset.LOW);
		set(p, "Download networks", true);
		set(p, "Download polygons", true);
		// Bounds are x, y, width, height and anchor ordinal: a 1200 x 700 extent anchored at its
		// south-west corner.
		p.setBounds(new double[] { 950400, 6003600, 1200, 700, Location.SOUTH_WEST.ordinal() });
		// The scene CS is the UTM zone for longitude 8.54, latitude 47.38; sample pixels are
		// reprojected from it to mercator below.
		CoordSys utm = model.getSceneCS(CoordSysFactory.getUTM_CSforLonLat(8.54, 47.38));
		// run is called directly, so the job has finished before the assertions.
		new DownloadJob(model, p).run(new NullProgressMonitor());

		// the layer: texture of the dialog's image size showing the server's drawing of the layer's extent
		CEFunctionAttributeLayer layer = (CEFunctionAttributeLayer) model.getLayers().get(0);
		assertEquals("Basemap_Streets", layer.getLabel());
		assertEquals("maps/Basemap_Streets/texture.png", layer.getFunctionAttribute().getPixmapFile());
		BufferedImage img = ImageIO.read(new File(ws, "Project/maps/Basemap_Streets/texture.png"));
		assertEquals(1024, img.getWidth());
		assertEquals(p.getMapParameters().getHeight(), img.getHeight());
		JsonNode c = new ObjectMapper().readTree(new File("../stubs/data/services.json")).get("mapServices").get("World_Street_Map");
		// Packs the first three colour entries as 0xRRGGBB; for example 230, 200 and 120 give
		// 0xe6c878.
		int base = c.get(0).asInt() << 16 | c.get(1).asInt() << 8 | c.get(2).asInt(), same = 0;
		double[] b = CEFunctionAttributeLayer.bounds2trans(layer.getFunctionAttribute().getBoundsWC());
		// Samples a 20 x 20 grid of pixels; k = 21 gives column 1 and row 1, pixel (width/20,
		// height/20).
		for (int k = 0; k < 400; k++) {
			int i = k % 20 * img.getWidth() / 20, j = k / 20 * img.getHeight() / 20;
			// Scene coordinates of the centre of pixel (i, j) from the layer's origin and size in
			// b; y runs opposite to the image rows.
			double[] x = { b[0] + (i + .5) * b[2] / img.getWidth() }, y = { -b[1] - (j + .5) * b[3] / img.getHeight() };
			CoordSys.reproject2D(utm, mercator, x, y);
			// Masks off alpha so only RGB is compared with the colour Maps.color returns for that
			// point.
			if (Maps.color(base, x[0], y[0]) == (img.getRGB(i, j) & 0xffffff)) same++;
		}
		// At least 391 of 400 samples must match, so up to 9 mismatches are tolerated.
		assertTrue("pixels as the server draws them: " + same, same > 390);

		// OSM: the Overpass answer for the extent beside the texture; the import dialog opens on it
		String osm = Files.readString(new File(ws, "Project/maps/Basemap_Streets/map.osm").toPath());
		// The saved file must hold both names and must not hold the element with id 19.
		assertTrue(osm.contains("Bahnhofstrasse") && osm.contains("Landesmuseum") && !osm.contains("id=\"19\""));
		StringBuilder wizard = new StringBuilder();
		Display d = Display.getDefault();
		// Queued on the UI thread; the loop below dispatches pending events, running this task,
		// and stops once none are left.
		d.asyncExec(() -> {
			for (Shell s : d.getShells())
				if ("Import".equals(s.getText())) {
					labels(s, wizard);
					s.close();
				}
		});
		while (d.readAndDispatch()) {
		}
		assertTrue(wizard.toString(), wizard.toString().contains("maps/Basemap_Streets/map.osm|Select streets:|true|Select polygons:|true|"));

		// One undo must remove everything the job added to the model.
		WorkbenchUtilities.getOperationHistory().undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		assertTrue(model.getLayers().isEmpty());
	}
}
