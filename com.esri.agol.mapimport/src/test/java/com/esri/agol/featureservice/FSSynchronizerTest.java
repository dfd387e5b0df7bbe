/*
 * Tests two-way feature service synchronization against StandInServer, and the change-set and
 * attribute-export logic on their own. synchronizesBothWays imports a layer, edits it locally and
 * sets the matching sync states, and lets a second client edit the server. It then pulls, pushes
 * and checks the scene, the tracked states and the server's features. Finally it removes the
 * replica on the server and expects a new one on the next pull. The helpers build 40 m squares,
 * wrap edits into a LayerUpdate, close sync message dialogs while recording their text, and
 * flatten polygon points into x,y arrays.
 */
package com.esri.agol.featureservice;

import static org.junit.Assert.*;

import com.esri.agol.featureservice.ChangeSet.Change;
import com.esri.agol.featureservice.ChangeSet.Operation;
import com.esri.core.extensions.FeatureService;
import com.esri.core.extensions.LayerUpdate;
import com.esri.core.extensions.SyncData;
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
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cemodel.LayerSyncData.FSField;
import com.procedural.cemodel.LayerSyncData.FieldType;
import com.procedural.cemodel.LayerSyncData.SyncState;
import com.procedural.ceshape.CEMeshLayer;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import standin.server.StandInServer;

public class FSSynchronizerTest {
	/**
	 * Prefix of the global ids; the tests append one digit, so in
	 * changeSetFindsOperationsAndConflicts shape i gets digit i % 10, and character 35 of the id
	 * string recovers it.
	 */
	private static final String GID = "B1D6E0A2-6C5F-4E1A-9A10-00000000000";
	/**
	 * Holds the title and label text of each closed dialog, in the order closeDialogs found them.
	 */
	private final List<String> shown = new ArrayList<>();
	/**
	 * While true, closeDialogs re-arms its timer after each pass; it is set around updateToServer
	 * so that dialogs opening during the upload are closed too.
	 */
	private boolean closing;

	/** Closes the sync's message dialogs as they open, keeping "title: message". */
	private void closeDialogs(Display d) {
		// Runs on the display thread after 50 ms, and again every 50 ms while closing stays true,
		// so shells that open while the test is inside updateToServer still get closed.
		d.timerExec(50, () -> {
			for (Shell s : d.getShells())
				if (s.isVisible() && s.getText().startsWith("Synchronization")) {
					shown.add(s.getText() + ": " + text(s));
					s.close();
				}
			if (closing) closeDialogs(d);
		});
	}

	private static String text(Composite c) {
		String t = "";
		// Concatenates the texts of all Label descendants depth-first, with no separator; other
		// controls add nothing.
		for (Control k : c.getChildren()) t += k instanceof Label ? ((Label) k).getText() : k instanceof Composite ? text((Composite) k) : "";
		return t;
	}

	/** A clockwise square (east, north) of 40 m with NAME and optional global id. */
	private static Graphic square(String gid, String name, double x, double y) {
		Polygon p = new Polygon(VertexDescriptionDesignerImpl.getDefaultDescriptor2D());
		// Corners are taken in the order (x,y), (x,y+40), (x+40,y+40), (x+40,y): up, right, then
		// down, which is clockwise with x east and y north.
		double[] r = { x, y, x, y + 40, x + 40, y + 40, x + 40, y };
		for (int i = 0; i < 8; i += 2) {
			Point pt = new Point();
			pt.setXY(r[i], r[i + 1]);
			if (i == 0) p.startPath(pt);
			else p.lineTo(pt);
		}
		// Copied into a HashMap because Map.of is immutable and the global id may be added next;
		// FLOORS is always the Integer 3.
		Map<String, Object> a = new HashMap<>(Map.of("NAME", name, "FLOORS", 3));
		if (gid != null) a.put("GlobalID", gid);
		return new Graphic(p, null, a, null);
	}

	private static LayerUpdate update(List<Graphic> adds, List<Graphic> updates, List<String> deletes) {
		LayerUpdate u = new LayerUpdate(0);
		u.getAdds().addAll(adds);
		u.getUpdates().addAll(updates);
		u.getDeleteIds().addAll(deletes);
		return u;
	}

	private static void edit(FeatureService fs, List<Graphic> adds, List<Graphic> updates, List<String> deletes) throws Exception {
		// The edits go through the given FeatureService client, not through the synchronizer, so
		// they reach the server as another client's changes.
		fs.applyEdits(new SyncData(null, Map.of(0, 0L), List.of(update(adds, updates, deletes))));
	}

	private static double[] xy(Polygon p) {
		// Uses two slots per point, x at 2i and y at 2i+1, for every point of all paths in order.
		double[] r = new double[2 * p.getPointCount()];
		Point pt = new Point();
		for (int i = 0; i < p.getPointCount(); i++) {
			p.getPoint(i, pt);
			r[2 * i] = pt.getX();
			r[2 * i + 1] = pt.getY();
		}
		return r;
	}

	@Test
	public void synchronizesBothWays() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer.main(new String[] { "" + port, "../stubs/data" });
		String portal = "http://localhost:" + port, url = portal + "/arcgis/rest/services/Zurich_Buildings/FeatureServer";
		UserCredentials alice = new UserCredentials();
		alice.setUserAccount("alice", "alice123");
		// Two clients with the same credentials: fs is the one being synchronized, and other is
		// the second editor whose changes must be pulled.
		FeatureService fs = FeatureService.getFeatureService(url, alice), other = FeatureService.getFeatureService(url, alice);
		CEModel model = new CEModel();
		// No layer id is passed to importLayers; the test takes the first imported layer.
		CELayer layer = new FSSyncImporter(model, fs, PortalItem.fetchItem(new XPortal(portal, alice), "item-buildings"))
				.importLayers(null, new NullProgressMonitor()).get(0);
		LayerSyncData sd = layer.getSyncData();
		List<ICELayerObject> objs = layer.getObjects();
		// Objects are taken by index as imported; indices 0 to 3 match the global ids ending in 1
		// to 4, as the later edits by global id and the assertions show.
		AbstractDerivableSource hall = (AbstractDerivableSource) objs.get(0), court = (AbstractDerivableSource) objs.get(1),
				towers = (AbstractDerivableSource) objs.get(2), annex = (AbstractDerivableSource) objs.get(3);
		// local edits with the states the tracking gives them
		CEMeshLayer.setAttribute(hall, "HEIGHT", 30.0);
		CEMeshLayer.move(court, 10, 0);
		CEMeshLayer.delete(towers);
		CEMeshLayer.add(layer, new double[] { 950900, -6003900, 950950, -6003900, 950950, -6003950 });
		// The test treats objs as the layer's live list: after towers at index 2 is deleted, annex
		// moves to index 2, so the added shape is at index 3.
		AbstractDerivableSource added = (AbstractDerivableSource) objs.get(3);
		CEMeshLayer.setAttribute(added, "USE_CODE", 40000.0);
		for (AbstractDerivableSource s : List.of(hall, court)) sd.setObjectState(s, SyncState.DIRTY);
		sd.setObjectState(towers, SyncState.DELETED);
		sd.setObjectState(added, SyncState.ADDED);
		// another client: adds Kiosk, updates Annex, deletes Main Hall
		edit(other, List.of(square(null, "Kiosk", 950500, 6003800)), List.of(square("{" + GID + "4}", "Annex 2", 950700, 6003900)), List.of(GID + "1"));

		List<String> conflicts = new ArrayList<>();
		// The conflict handler records each conflict as the shape name plus local/server state,
		// keeps the local version, and returns true.
		FSSynchronizer sync = new FSSynchronizer(fs, layer, cs -> {
			for (Change c : cs) {
				conflicts.add(c.getShapeName() + " " + c.getLocalState() + "/" + c.getServerState());
				c.setOperation(Operation.KEEP);
			}
			return true;
		});
		assertTrue(sync.updateFromServer(new NullProgressMonitor()));
		// Only hall conflicts, because it is DIRTY locally and the other client deleted it; the
		// Kiosk add and the Annex update touch no locally changed shape.
		assertEquals(List.of("Shape 1 DIRTY/DELETED"), conflicts);
		// This edit is made after the pull, so the push runs while the server holds a change the
		// layer has not seen yet.
		edit(other, List.of(square(null, "Late", 950300, 6003500)), List.of(), List.of()); // meanwhile
		closing = true;
		// The polling starts before the push because the dialogs appear while updateToServer runs;
		// clearing closing afterwards stops the timer at its next pass.
		closeDialogs(Display.getDefault());
		sync.updateToServer(new NullProgressMonitor());
		closing = false;

		// The first dialog reports the added shape, whose USE_CODE of 40000 ended up as 32767 (the
		// short maximum, checked below); the second reports hall, whose upload failed because it
		// was deleted on the server.
		assertEquals(List.of("Synchronization: Attribute values have been adapted to the fields of the feature service for these shapes: Shape 7",
				"Synchronization Error: Failed to upload the changes of these shapes: Shape 1"), shown);
		// Hall, court and annex keep Shapes 1, 2 and 4, and the towers' Shape 3 is gone. The local
		// addition named in the dialog is Shape 7, followed by the two features the other client
		// added.
		assertEquals(List.of("Shape 1", "Shape 2", "Shape 4", "Shape 7", "Shape 5", "Shape 6"),
				objs.stream().map(ICELayerObject::getLabel).collect(Collectors.toList()));
		assertEquals(SyncState.DIRTY, sd.getObjectState(hall)); // rejected: deleted on the server
		// Every object except hall is CLEAN again after the push.
		assertEquals(objs.size() - 1, sd.getObjectsState().values().stream().filter(s -> s == SyncState.CLEAN).count());
		// Once its delete was uploaded, towers is no longer tracked at all.
		assertFalse(sd.getObjectsState().containsKey(towers.getUUID()));
		assertEquals(4L, sd.getServerGen());
		Map<String, Object> a = model.getAttributeMap().get(added);
		// The server's result flows back into the scene: the new shape gets OBJECTID 7 and the
		// clamped USE_CODE, both stored locally as doubles, while the server copy checked below
		// holds the Integers 7 and 32767.
		assertEquals(List.of(32767.0, 7.0), List.of(a.get("USE_CODE"), a.get("OBJECTID")));
		assertEquals("Annex 2", model.getAttributeMap().get(annex, "NAME"));
		// The pulled update also moved annex: its first vertex x plus the model origin equals the
		// square's x of 950700, since vertices are stored relative to that origin.
		assertEquals(950700, annex.getVertexAttr()[0][0] + model.getOrigin()[0], 1e-3);

		Map<String, Graphic> server = new HashMap<>();
		// Server features are indexed by NAME; the uploaded local addition has no NAME attribute,
		// so it lands under the null key.
		for (Graphic g : other.fetchLayerData(other.getLayer(0)).get(0).getGraphics()) server.put((String) g.getAttributeValue("NAME"), g);
		// Main Hall and the towers are absent: one was deleted by the other client and one by the
		// local push.
		assertEquals(Set.of("Courtyard Block", "Annex 2", "Kiosk", "Late", "<missing>"), server.keySet().stream()
				.map(n -> n == null ? "<missing>" : n).collect(Collectors.toSet()));
		// moved 10 m east; rings in the service's CS in the order the importer read them: outer clockwise, hole counter-clockwise
		assertArrayEquals(new double[] { 950770, 6003960, 950770, 6004060, 950870, 6004060, 950870, 6003960, 950800, 6003990, 950840, 6003990,
				950840, 6004030, 950800, 6004030 }, xy((Polygon) server.get("Courtyard Block").getGeometry()), 1e-3);
		Graphic up = server.get(null);
		assertEquals(List.of(7, 32767), List.of(up.getAttributeValue("OBJECTID"), up.getAttributeValue("USE_CODE")));
		double[] r = xy((Polygon) up.getGeometry());
		// This is the cross product of p1 - p0 and p2 - p0 from the first three points; a negative
		// value means a clockwise turn with x east and y north.
		assertTrue((r[2] - r[0]) * (r[5] - r[1]) - (r[4] - r[0]) * (r[3] - r[1]) < 0); // clockwise

		// the replica is gone on the server: a new one is registered and the sync completes
		String replica = sd.getReplicaId();
		other.unregisterReplica(replica);
		// Court is edited on the server after the replica is gone, so seeing Court 2 locally
		// proves that the pull through the new replica still fetched changes.
		edit(other, List.of(), List.of(square("{" + GID + "2}", "Court 2", 950760, 6003960)), List.of());
		assertTrue(sync.updateFromServer(new NullProgressMonitor()));
		assertNotEquals(replica, sd.getReplicaId());
		// The new id must be the one the server now lists under the replica name the synchronizer
		// uses.
		assertEquals(other.findReplica("CityEngine"), sd.getReplicaId());
		assertEquals("Court 2", model.getAttributeMap().get(court, "NAME"));
		// One more generation for this edit: 4 after the push, 5 now.
		assertEquals(5L, sd.getServerGen());
	}

	@Test
	public void changeSetFindsOperationsAndConflicts() throws Exception {
		CoordSys cs = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "3857");
		CEModel model = new CEModel();
		CEMeshLayer layer = new CEMeshLayer("L");
		model.addLayer(layer);
		// Only the global and object id field names and the three fields are filled in, and every
		// field is marked synced.
		LayerSyncData sd = new LayerSyncData(null, null, null, null, 0, 0, null);
		sd.setGlobalIdField("GlobalID");
		sd.setObjectIdField("OBJECTID");
		List<FSField> fields = List.of(new FSField("OBJECTID", "", FieldType.OID, false, false, 0), new FSField("NAME", "", FieldType.String, true, true, 9),
				new FSField("FLOORS", "", FieldType.Integer, true, true, 0));
		fields.forEach(f -> f.setSynced(true));
		sd.setFields(fields);
		layer.setSyncData(sd);
		FSGeometryImporter importer = new FSGeometryImporter(sd, model, cs, cs, fields);
		// local shapes 1..9 (10 is only on the server) and their states
		SyncState[] local = { null, SyncState.CLEAN, SyncState.DIRTY, SyncState.DIRTY, SyncState.DELETED, SyncState.CLEAN, SyncState.DELETED,
				SyncState.DIRTY, SyncState.CLEAN, SyncState.ADDED, null };
		Graphic[] g = new Graphic[11];
		for (int i = 1; i <= 10; i++) {
			// Each square is 100 units east of the previous one; i % 10 makes shape 10's suffix
			// the digit 0, so every id has the same length.
			g[i] = square(GID + i % 10, "S" + i, 100 * i, 0);
			g[i].getAttributes().put("OBJECTID", i);
			if (local[i] == null) continue;
			CESingleDerivableSource s = importer.importShape(g[i]);
			// The shape is added to the layer before its state is set; DELETED shapes are then
			// removed again, so they stay tracked but are not among the layer's objects.
			layer.modify(List.of(s), null, false);
			sd.setObjectState(s, local[i]);
			if (local[i] == SyncState.DELETED) layer.modify(null, List.of(s), false);
		}
		// Index 2 is shape 3, because the deleted shapes 4 and 6 are not in the layer, so the
		// objects run 1, 2, 3, 5, 7, 8, 9.
		Map<String, Object> three = model.getAttributeMap().get(layer.getObjects().get(2));
		three.put("NAME", "S3 local"); // 2 is DIRTY but equal to the server's (Integer FLOORS)
		// server: 1 changed (CLEAN: update), 2 same, 3 changed, 4 changed (deleted locally), 5..7 deleted, 8 re-added (CLEAN), 9 added (ADDED locally), 10 added
		g[1].getAttributes().put("NAME", "S1 new");
		ChangeSet set = new ChangeSet(layer, importer);
		set.addChanges(update(List.of(g[8], g[9], g[10]), List.of(g[1], g[2], g[3], g[4]), List.of(g[5], g[6], g[7]).stream()
				.map(x -> (String) x.getAttributeValue("GlobalID")).collect(Collectors.toList())));
		// Shape 9 was added on both sides, 3 changed on both, 4 was updated on the server but
		// deleted locally, and 7 was deleted on the server but is DIRTY locally. Shape 5 is CLEAN,
		// so its delete applies, and 6 is deleted on both sides.
		assertEquals(List.of("Shape 9", "Shape 3", "Shape 4", "Shape 7"), set.getConflicts().stream().map(Change::getShapeName).collect(Collectors.toList()));
		// KEEP is set for every conflict, so the local side wins in each one.
		for (Change c : set.getConflicts()) c.setOperation(Operation.KEEP);
		set.applyChanges();

		// Shape 1 takes the server name, 3 keeps its local name, 7 survives its server delete, and
		// 5 is gone. Shapes 4 and 6 stay out of the layer, shape 8 is not duplicated by its server
		// re-add, and 10 is new.
		assertEquals(List.of("S1 new", "S2", "S3 local", "S7", "S8", "S9", "S10"), layer.getObjects().stream()
				.map(o -> model.getAttributeMap().get((AbstractDerivableSource) o, "NAME")).collect(Collectors.toList()));
		Map<Integer, SyncState> states = new HashMap<>();
		// Character 35 is the last one, the digit appended in the loop, so map keys are shape
		// numbers with 10 appearing as 0.
		sd.getObjectsState().forEach((id, s) -> states.put(id.toString().charAt(35) - '0', s));
		assertEquals(Map.of(1, SyncState.CLEAN, 2, SyncState.DIRTY, 3, SyncState.DIRTY, 4, SyncState.DELETED, 7, SyncState.DIRTY, 8, SyncState.CLEAN,
				9, SyncState.ADDED, 0, SyncState.CLEAN), states); // 5 and 6 are no longer tracked
	}

	@Test
	public void exportClampsValuesToTheFields() throws Exception {
		CoordSys cs = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "3857");
		CEModel model = new CEModel();
		List<FSField> fields = new ArrayList<>();
		for (FieldType t : List.of(FieldType.Integer, FieldType.SmallInteger, FieldType.Single, FieldType.Double, FieldType.String))
			fields.add(new FSField(t.name(), "", t, true, true, 5));
		fields.add(new FSField("MISSING", "", FieldType.String, true, true, 5));
		FSGeometryExporter ex = new FSGeometryExporter(cs, cs, fields, false);
		List<Map<String, Object>> out = new ArrayList<>();
		List<CESingleDerivableSource> shapes = new ArrayList<>();
		for (Object[] v : new Object[][] { { 3e9, -40000.0, 1.23456789, Double.POSITIVE_INFINITY, "abcdefgh" }, { -3e9, 7.0, 1e-40, -1.5, "abc" },
				{ 12.0, -7.0, 2.5, Double.NaN, "abcde" } }) {
			CESingleDerivableSource s = new CESingleDerivableSource(model, "S" + shapes.size(), new float[9], new int[] { 0, 1, 2 }, new int[] { 3 }, null);
			for (int i = 0; i < v.length; i++) model.getAttributeMap().get(s).put(fields.get(i).getName(), v[i]);
			shapes.add(s);
			out.add(ex.exportAttributes(s));
		}
		// 3e9 clamps to Integer.MAX_VALUE, -40000 to the short minimum, 1.23456789 rounds to
		// float, infinity becomes Double.MAX_VALUE, and the string is cut to five characters.
		assertEquals(List.of(Integer.MAX_VALUE, (int) Short.MIN_VALUE, 1.234568f, Double.MAX_VALUE, "abcde"), values(out.get(0)));
		// -3e9 clamps to Integer.MIN_VALUE and 1e-40 becomes 0.0f; the other values pass
		// unchanged.
		assertEquals(List.of(Integer.MIN_VALUE, 7, 0.0f, -1.5, "abc"), values(out.get(1)));
		// Nothing needs clamping here; the NaN in the Double field is exported as null, which is
		// mapped to an empty string for the comparison.
		assertEquals(List.of(12, -7, 2.5f, "", "abcde"), values(out.get(2)).stream().map(x -> x == null ? "" : x).collect(Collectors.toList()));
		assertTrue(out.stream().allMatch(m -> m.containsKey("MISSING") && m.get("MISSING") == null));
		// Only the first two shapes had a value altered, so only they are reported as changed.
		assertEquals(Set.copyOf(shapes.subList(0, 2)), Set.copyOf(ex.getObjectsWithAttrChanges()));
		// Copying the changes back puts the clamped values into the scene: SmallInteger becomes
		// -32768, held as a double, and the string becomes abcde.
		ex.getChangedAttributes().copyInto(model.getAttributeMap());
		assertEquals(List.of(-32768.0, "abcde"), List.of(model.getAttributeMap().get(shapes.get(0), "SmallInteger"), model.getAttributeMap().get(shapes.get(0), "String")));
	}

	private static List<Object> values(Map<String, Object> m) {
		return List.of("Integer", "SmallInteger", "Single", "Double", "String").stream().map(m::get).collect(Collectors.toList());
	}
}
