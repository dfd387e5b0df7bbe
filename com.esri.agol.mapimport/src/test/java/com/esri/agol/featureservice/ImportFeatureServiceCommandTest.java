/*
 * Drives ImportFeatureServiceCommand through a test Workbench, selecting a PortalFileTreeItem and
 * executing the command by id against StandInServer on a free port. The tests check several
 * behaviours: an import without sign-in leaves the scene untouched, and a repeated import is
 * skipped. They check the sync data, geometry and attributes of the imported layer, and that a
 * public item imports without sync data into the existing scene. The rest cover importing only the
 * item's layer, assigning holes to outer rings, converting missing and date values, and splitting
 * service URLs into base URL and layer id.
 */
package com.esri.agol.featureservice;

import static org.junit.Assert.*;

import com.esri.agol.IPortalManager;
import com.esri.agol.PortalManager;
import com.esri.agol.mapimport.Activator;
import com.esri.agol.ui.navigator.PortalFileTreeItem;
import com.esri.core.extensions.FeatureService;
import com.esri.core.extensions.XPortal;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.VertexDescriptionDesignerImpl;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Graphic;
import com.esri.core.portal.PortalItem;
import com.procedural.cemodel.AbstractDerivableSource;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cemodel.LayerSyncData.FSField;
import com.procedural.cemodel.LayerSyncData.FieldType;
import com.procedural.cemodel.LayerSyncData.SyncState;
import com.procedural.cemodel.attributes.AttributeStore2;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.corebounce.collections.Tuple2;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.Workbench;
import org.junit.Test;

import standin.server.StandInServer;

public class ImportFeatureServiceCommandTest {
	/**
	 * A single static workbench is shared by all tests here, so the service, handler, shell and
	 * selection set by one test stay in place.
	 */
	private static final Workbench WB = Workbench.INSTANCE;

	private static void importItem(PortalManager pm, String itemId) throws Exception {
		// The item is fetched through the active portal's client, so its sign-in state applies,
		// and made the selection before the command runs with no parameters.
		WB.setSelection(new StructuredSelection(new PortalFileTreeItem(PortalItem.fetchItem(pm.getActivePortal().getPortal(), itemId))));
		WB.executeCommand(ImportFeatureServiceCommand.ID, null);
	}

	@Test
	public void importsSyncedAndPlainItems() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed again so the server can
		// bind it.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer.main(new String[] { "" + port, "../stubs/data" });
		String portal = "http://localhost:" + port;
		// Only the default is set; PortalManager reads the preference at construction, so pm's
		// active portal points at this server.
		Activator.getDefault().getPreferenceStore().setDefault(PortalManager.PORTAL_URL, portal);
		PortalManager pm = new PortalManager();
		// Lookups of the IPortalManager service now get pm, whose sign-in state the test controls.
		WB.putService(IPortalManager.class, pm);
		WB.putHandler(ImportFeatureServiceCommand.ID, new ImportFeatureServiceCommand());
		WB.setShell(new Shell(Display.getDefault()));
		CEModel model = new CEModel();
		CEModelProvider.getDefault().setCurrentModel(model, null);

		importItem(pm, "item-buildings"); // not signed in: fails, scene unchanged
		assertTrue(model.getLayers().isEmpty());
		assertFalse(model.hasSceneCS());

		pm.getActivePortal().signIn("alice", "alice123");
		importItem(pm, "item-buildings");
		importItem(pm, "item-buildings"); // again: the layer is skipped
		assertEquals(1, model.getLayers().size());
		// The first successful import gives the scene the coordinate system with code 3857.
		assertEquals("3857", model.getSceneCS().getCode());
		CELayer buildings = model.getLayers().get(0);
		LayerSyncData sd = buildings.getSyncData();
		String url = portal + "/arcgis/rest/services/Zurich_Buildings/FeatureServer";
		// The service client is built with the active portal's credentials, and the replica id it
		// finds on the server must be the one stored in the layer.
		assertEquals(FeatureService.getFeatureService(url, pm.getActivePortal().getPortal().getCredentials()).findReplica("CityEngine"), sd.getReplicaId());
		assertEquals(Arrays.asList(portal, "alice", url, 0, 1L, "item-buildings"),
				Arrays.asList(sd.getPortalUrl(), sd.getPortalUsername(), sd.getFeatureServiceUrl(), sd.getFsLayerId(), sd.getServerGen(), sd.getItemId()));
		assertEquals(4, buildings.getObjects().size());
		AbstractDerivableSource courtyard = (AbstractDerivableSource) buildings.getObjects().get(1), annex = (AbstractDerivableSource) buildings.getObjects().get(3);
		assertEquals("Shape 2", courtyard.getLabel());
		// Index 2 of getFaces lists an outer ring followed by its holes, with -1 ending each
		// group; here ring 1 is a hole of ring 0.
		assertArrayEquals(new int[] { 0, 1, -1 }, courtyard.getFaces()[2]);
		float[] v = courtyard.getVertexAttr()[0];
		double[] o = model.getOrigin();
		// Vertices are stored relative to the model origin with z pointing south: adding the
		// origin gives x 950760 and z -6003960, the negated y of the server's courtyard.
		assertArrayEquals(new double[] { 950760, 0, -6003960 }, new double[] { v[0] + o[0], v[1] + o[1], v[2] + o[2] }, 1e-3);
		for (ICELayerObject s : buildings.getObjects())
			assertEquals(SyncState.CLEAN, sd.getObjectState(s));
		Map<String, Object> attrs = model.getAttributeMap().get(annex);
		// The test requires exactly this key order in the attribute map.
		assertEquals(List.of("OBJECTID", "NAME", "HEIGHT", "AREA", "FLOORS", "USE_CODE"), List.copyOf(attrs.keySet()));
		assertEquals("Annex", attrs.get("NAME"));
		// A missing numeric value arrives as NaN; assertEquals on boxed values passes because
		// Double.equals treats NaN as equal to NaN.
		assertEquals(Double.NaN, attrs.get("USE_CODE"));

		importItem(pm, "item-parks"); // public, URL ends in layer id 0, no sync, into the 3857 scene
		CELayer parks = model.getLayers().get(1);
		assertNull(parks.getSyncData());
		Map<String, Object> platzspitz = model.getAttributeMap().get((AbstractDerivableSource) parks.getObjects().get(0));
		// Date fields arrive as formatted GMT text, the same conversion checked in
		// convertsMissingAndDateValues.
		assertEquals("1 Jan 2006 00:00:00 GMT", platzspitz.get("OPENED"));
		// A feature without an OPENED value gets the string missing marker.
		assertEquals(AttributeStore2.STRING_MISSING_VALUE, model.getAttributeMap().get((AbstractDerivableSource) parks.getObjects().get(1)).get("OPENED"));
		float[] p = ((AbstractDerivableSource) parks.getObjects().get(0)).getVertexAttr()[0];
		assertEquals(950724.111, p[0] + o[0], 1e-2); // 8.5405 E in EPSG:3857
		assertEquals(-6004404.024, p[2] + o[2], 1e-2); // 47.3805 N
	}

	@Test
	public void importsOnlyTheLayerOfTheItemsUrl() throws Exception {
		// Works on a copy of the data directory, so adding a layer does not change the files the
		// other tests read.
		Path data = Files.createTempDirectory("data");
		for (File f : new File("../stubs/data").listFiles())
			Files.copy(f.toPath(), data.resolve(f.getName()));
		ObjectMapper json = new ObjectMapper();
		JsonNode services = json.readTree(data.resolve("services.json").toFile());
		ArrayNode layers = (ArrayNode) services.at("/featureServices/Zurich_Buildings/layers");
		// Layer 1 is a deep copy of layer 0 with a new id and name, so the service then has two
		// identical polygon layers.
		layers.add(((ObjectNode) layers.get(0).deepCopy()).put("id", 1).put("name", "Buildings 2"));
		json.writeValue(data.resolve("services.json").toFile(), services);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer.main(new String[] { "" + port, data.toString() });
		String portal = "http://localhost:" + port;
		UserCredentials alice = new UserCredentials();
		alice.setUserAccount("alice", "alice123");
		FeatureService fs = FeatureService.getFeatureService(portal + "/arcgis/rest/services/Zurich_Buildings/FeatureServer", alice);
		// Layer 1 is requested; the assertions expect only Buildings 2 to be imported, with its
		// sync data pointing at layer 1.
		List<? extends CELayer> imported = new FSSyncImporter(new CEModel(), fs, PortalItem.fetchItem(new XPortal(portal, alice), "item-buildings"))
				.importLayers(1, new NullProgressMonitor()); // the replica holds both polygon layers
		assertEquals(List.of("Buildings 2"), imported.stream().map(CELayer::getLabel).collect(Collectors.toList()));
		assertEquals(1, imported.get(0).getSyncData().getFsLayerId());
	}

	@Test
	public void assignsHolesToTheirOuterRings() throws Exception {
		CoordSys cs = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "3857");
		LayerSyncData sd = new LayerSyncData(null, null, null, null, 0, 0, null);
		FSGeometryImporter importer = new FSGeometryImporter(sd, new CEModel(), cs, cs, List.of());
		// Esri rings: outer clockwise, holes counter-clockwise; outers A, B then B's hole, then A's hole
		double[][] a = { { 0, 0 }, { 0, 10 }, { 10, 10 }, { 10, 0 } }, b = { { 20, 0 }, { 20, 10 }, { 30, 10 }, { 30, 0 } };
		double[][] hb = { { 22, 2 }, { 28, 2 }, { 28, 8 }, { 22, 8 } }, ha = { { 2, 2 }, { 8, 2 }, { 8, 8 }, { 2, 8 } }, ha2 = { { 1, 1 }, { 1.5, 1 }, { 1.5, 1.5 } };
		// Rings are numbered in input order (a 0, b 1, hb 2, ha 3); each group is an outer ring,
		// its holes, then -1, so A gets 3 and B gets 2 even though the holes arrive in the
		// opposite order.
		assertArrayEquals(new int[] { 0, 3, -1, 1, 2, -1 }, holes(importer, a, b, hb, ha));
		assertArrayEquals(new int[] { 1, 2, -1 }, holes(importer, a, b, hb));
		// A hole may come before its outer ring: ha (0) and ha2 (2) both lie inside a (1), giving
		// the single group 1, 0, 2.
		assertArrayEquals(new int[] { 1, 0, 2, -1 }, holes(importer, ha, a, ha2));
		// Without holes, the hole list is null rather than an empty array.
		assertNull(holes(importer, a, b));
		// importGeometry returns null when there is no clockwise outer ring at all.
		assertNull(importer.importGeometry(graphic(ha))); // holes only
	}

	private static int[] holes(FSGeometryImporter importer, double[][]... rings) throws Exception {
		return importer.importGeometry(graphic(rings)).getFaces()[2];
	}

	private static Graphic graphic(double[][]... rings) {
		// Each ring is given without repeating its first point; startPath begins a ring and lineTo
		// adds the remaining points.
		Polygon poly = new Polygon(VertexDescriptionDesignerImpl.getDefaultDescriptor2D());
		Point pt = new Point();
		for (double[][] ring : rings)
			for (int i = 0; i < ring.length; i++) {
				pt.setXY(ring[i][0], ring[i][1]);
				if (i == 0)
					poly.startPath(pt);
				else
					poly.lineTo(pt);
			}
		return new Graphic(poly, null, Map.of(), null);
	}

	@Test
	public void convertsMissingAndDateValues() throws Exception {
		CoordSys cs = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "3857");
		FSGeometryImporter geometry = new FSGeometryImporter(null, null, cs, cs, List.of());
		// A null value becomes NaN for every numeric type, OID included, and the string missing
		// marker for String, Date and GUID.
		for (FieldType t : List.of(FieldType.Integer, FieldType.SmallInteger, FieldType.Double, FieldType.Single, FieldType.OID))
			assertEquals(Double.NaN, geometry.convertToCGAValue(new FSField("F", "F", t, true, true, 0), null));
		for (FieldType t : List.of(FieldType.String, FieldType.Date, FieldType.GUID))
			assertEquals(AttributeStore2.STRING_MISSING_VALUE, geometry.convertToCGAValue(new FSField("F", "F", t, true, true, 0), null));
		// A Date value arrives as epoch milliseconds and is rendered as GMT text.
		assertEquals("1 Jan 2006 00:00:00 GMT", geometry.convertToCGAValue(new FSField("D", "D", FieldType.Date, true, true, 8), 1136073600000L));
		assertEquals(7, geometry.convertToCGAValue(new FSField("I", "I", FieldType.Integer, true, true, 0), 7));
	}

	@Test
	public void splitsServiceUrlAndLayerId() throws Exception {
		ImportFeatureServiceCommand c = new ImportFeatureServiceCommand();
		String fs = "https://h:8443/arcgis/rest/services/A/FeatureServer";
		// The cases are a URL with no layer id, one with a numeric suffix, one with a trailing
		// slash after the id, and a MapServer URL whose query string stays on the base URL once
		// the layer id is removed.
		String[][] cases = { { fs, fs, null }, { fs + "/12", fs, "12" }, { fs + "/3/", fs, "3" },
				{ "http://h/arcgis/rest/services/F/B/MapServer/0?f=json", "http://h/arcgis/rest/services/F/B/MapServer?f=json", "0" } };
		for (String[] t : cases) {
			Tuple2<String, Integer> r = c.getServiceBaseUrlAndLayerId(t[0]);
			assertEquals(t[1], r.left);
			assertEquals(t[2], r.right == null ? null : "" + r.right);
		}
		// Each rejected URL (a non-numeric suffix, two numeric levels, an ImageServer URL) must
		// throw an IOException whose message contains the URL.
		for (String bad : new String[] { fs + "/x", fs + "/1/2", "http://h/arcgis/rest/services/A/ImageServer" })
			try {
				c.getServiceBaseUrlAndLayerId(bad);
				fail(bad);
			} catch (IOException e) {
				assertTrue(e.getMessage().contains(bad));
			}
	}
}
