/*
 * Checks that the basemap toolbar combo streams the chosen map onto a terrain layer and clears it
 * again. The test starts a local HTTP server on a free port, makes it the portal and builds a UTM
 * 32N scene with a 4000 x 3000 heightmap layer. On every model change it records the streamed
 * frame's width. Picking Streets must yield frames of rising width whose pixels match the colour
 * expected at each point. Picking (none) clears the frame, and a portal change updates the items
 * until the dropdown is disposed.
 */
package com.esri.agol.mapstreaming.ui;

import static org.junit.Assert.*;

import com.esri.agol.IPortalManager;
import com.esri.agol.PortalManager;
import com.esri.agol.mapimport.Activator;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CELayerFactory;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.threads.JobUtilities;
import org.corebounce.ui.WidgetFactory.Location;
import org.corebounce.video.RGB8Frame;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.Workbench;
import org.junit.Test;

import standin.server.Maps;
import standin.server.StandInServer;

public class BasemapDropdownTest {

	@Test
	public void streamsTheServersRenderingOntoTerrainAndClearsIt() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer.main(new String[] { "" + port, "../stubs/data" });
		// Set before the PortalManager is constructed and registered as the service.
		Activator.getDefault().getPreferenceStore().setDefault(PortalManager.PORTAL_URL, "http://localhost:" + port);
		IPortalManager portals = new PortalManager();
		Workbench.INSTANCE.putService(IPortalManager.class, portals);
		CEModel model = new CEModel();
		CEModelProvider.getDefault().setCurrentModel(model, null);
		CoordSys utm = model.getSceneCS(CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "EPSG:32632"));
		CEFunctionAttributeLayer layer = CELayerFactory.createLayer(CEFunctionAttributeLayer.class);
		HeightmapAttribute terrain = new HeightmapAttribute(layer, null, null,
				new double[] { 463000, -5249000, 4000, 3000, Location.NORTH_WEST.ordinal() }, "attr elevation = 0");
		model.addLayer(layer);
		List<Integer> notified = new ArrayList<>();
		// On each model change records the streamed frame's width, or 0 when there is none, giving
		// the sequence asserted below.
		model.getChangeCore().insert(new IChangeUnit<CEModel>() {
			public boolean addChange(ChangeCore.Change c, CEModel m, Object value, Collection<? extends Object> objects) {
				return notified.add(terrain.getStreamedFrame() == null ? 0 : terrain.getStreamedFrame().dimI);
			}

			public void commitChanges() {
			}
		}, ChangeCore.ANY_CHANGE);

		BasemapDropdown dropdown = new BasemapDropdown();
		Combo combo = (Combo) dropdown.createControl(new Shell(Display.getDefault()));
		assertArrayEquals(new String[] { "(none)", "Streets", "Imagery" }, combo.getItems());
		pick(combo, "Streets");
		// The frame is refined in four steps, doubling the width from 512 to 4096.
		assertEquals(List.of(512, 1024, 2048, 4096), notified);
		RGB8Frame frame = terrain.getStreamedFrame();
		// 4096 x 3072 keeps the 4:3 ratio of the 4000 x 3000 extent.
		assertEquals(3072, frame.dimJ);
		CoordSys mercator = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "EPSG:3857");
		byte[] rgb = new byte[3];
		for (int[] p : new int[][] { { 0, 0 }, { 2048, 1536 }, { 4095, 3071 }, { 100, 70 }, { 4000, 3020 } }) {
			// Pixel centre in UTM: x steps 4000/4096 per column; y starts at 5246000 = 5249000 -
			// 3000 and rises with the row.
			double[] x = { 463000 + (p[0] + .5) * 4000 / 4096 }, y = { 5246000 + (p[1] + .5) * 3000 / 3072 };
			CoordSys.reproject2D(utm, mercator, x, y);
			frame.getRGB(p[0], p[1], 0, rgb);
			// Compares hex strings of the colour from Maps.color with base 0xe6c878 and the
			// frame's RGB, so a failure shows both.
			assertEquals(Integer.toHexString(Maps.color(0xe6c878, x[0], y[0])), Integer.toHexString((rgb[0] & 255) << 16 | (rgb[1] & 255) << 8 | rgb[2] & 255));
		}
		pick(combo, "(none)");
		// Picking (none) removes the streamed frame.
		assertNull(terrain.getStreamedFrame());
		// With a portal on localhost:1 the items shrink to (none).
		portals.setActivePortal(portals.createPortal("http://localhost:1"));
		assertArrayEquals(new String[] { "(none)" }, combo.getItems());
		dropdown.dispose(); // then the toolbar: the portal changes no more reach it
		combo.dispose();
		// After dispose this portal change must leave the disposed combo alone; the test fails if
		// it throws.
		portals.setActivePortal(portals.createPortal("http://localhost:2"));
	}

	/**
	 * select fires no event, so Selection is sent by hand; join waits for the jobs it starts, so
	 * frames are in before the caller asserts.
	 */
	private static void pick(Combo combo, String entry) throws Exception {
		combo.select(combo.indexOf(entry));
		combo.notifyListeners(SWT.Selection, new Event());
		JobUtilities.join();
	}
}
