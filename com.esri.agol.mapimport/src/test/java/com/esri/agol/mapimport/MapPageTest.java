/*
 * Drives the dialog's embedded map page from the test. It opens a GetMapTextureDialog without
 * blocking, finds its Browser, Text and Combo widgets, and runs JavaScript in the page to read
 * state and to fake mouse drags. The scene is in EPSG:3857 and holds one 3000 x 200 layer. The
 * test checks the first view, the anchor and bounds the dialog takes from two drags, the clamped
 * rectangle the page redraws, and the basemap switch. Page results arrive asynchronously, so reads
 * poll with until while the SWT event loop runs.
 */
package com.esri.agol.mapimport;

import static com.esri.agol.mapimport.DownloadParametersTest.cs;
import static org.junit.Assert.*;

import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.PixmapAttribute;
import com.procedural.cemodel.CELayerFactory;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.coords.ProjectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.corebounce.ui.WidgetFactory.Location;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The dialog's map page (html/index.html from HTTPServer): getConfiguration, setDialogBounds, mapselection. */
public class MapPageTest {
	/**
	 * Subclassed only to reach the protected getButton for the OK state.
	 */
	static class Dialog extends GetMapTextureDialog {
		Dialog(Shell parent) throws ProjectionException {
			super(parent);
		}

		boolean okEnabled() {
			return getButton(IDialogConstants.OK_ID).isEnabled();
		}
	}

	/**
	 * Collects widgets of the type depth first in child order without searching inside a match;
	 * that order fixes which text and combo index means what below.
	 */
	static <T> List<T> all(Composite c, Class<T> type, List<T> list) {
		for (Control k : c.getChildren())
			if (type.isInstance(k)) list.add(type.cast(k));
			else if (k instanceof Composite) all((Composite) k, type, list);
		return list;
	}

	/**
	 * Polls the script for up to 20 s, dispatching one UI event between tries; a result that is
	 * not an array, such as null, means not ready yet. Items are cast to Double, so the script
	 * must return only numbers.
	 */
	static double[] until(Browser b, String script) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object r = b.evaluate(script);
			if (r instanceof Object[]) return Arrays.stream((Object[]) r).mapToDouble(o -> (Double) o).toArray();
			Display.getDefault().readAndDispatch();
		}
		throw new AssertionError("page: no " + script);
	}

	/** Drags on the page; @return its map points (EPSG:3857) of mouse down and up, after the dialog's updates. */
	static double[] drag(Browser b, int x1, int y1, int x2, int y2) {
		String down = "{button: 0, offsetX: " + x1 + ", offsetY: " + y1 + "}", move = "{offsetX: " + x2 + ", offsetY: " + y2 + "}";
		long t = System.currentTimeMillis();
		// Fires down, move and up in one evaluate, calling the page's own handlers.
		b.evaluate("canvas.onmousedown(" + down + "); canvas.onmousemove(" + move + "); window.onmouseup();");
		assertTrue("setDialogBounds returns at once", System.currentTimeMillis() - t < 5000);
		// Drains pending UI events so the dialog's updates are applied before the page is read.
		while (Display.getDefault().readAndDispatch()) {
		}
		// Returns four numbers: map x and y of the down point, then of the up point.
		return until(b, "return toMap(" + down + ").concat(toMap(" + move + "));");
	}

	static double[] bounds(List<Text> t) {
		// The first four text fields are read as x, y, width, height.
		return t.subList(0, 4).stream().mapToDouble(x -> Double.parseDouble(x.getText())).toArray();
	}

	/** A scene in EPSG:3857 west of Greenwich (negative x) with a 3000 x 200 m layer; a user without organisation. */
	@Test
	public void showsSceneExtentAndSelects() throws Exception {
		CEModel model = new CEModel();
		// Sets the scene CS; the origin's x and z place the scene west of Greenwich.
		model.getSceneCS(cs("EPSG:3857"));
		model.getOrigin()[0] = -8239000;
		model.getOrigin()[2] = -4971000;
		CEFunctionAttributeLayer layer = (CEFunctionAttributeLayer) CELayerFactory.createLayer(CEFunctionAttributeLayer.class);
		// The layer's pixmap is anchored north-west at (-8240000, -4972000), 3000 wide and 200
		// high.
		new PixmapAttribute(layer, "t.png", new double[] { -8240000, -4972000, 3000, 200, Location.NORTH_WEST.ordinal() });
		model.addLayer(layer);
		CEModelProvider.getDefault().setCurrentModel(model, null);
		Shell parent = new Shell(Display.getDefault());
		Dialog dialog = new Dialog(parent);
		dialog.disableElevation();
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Browser browser = all(dialog.getShell(), Browser.class, new ArrayList<>()).get(0);
			List<Text> texts = all(dialog.getShell(), Text.class, new ArrayList<>());
			List<Combo> combos = all(dialog.getShell(), Combo.class, new ArrayList<>());
			// the scene's extent, at least 500 m high
			double[] view = until(browser, "return typeof res == 'number' && res > 0 ? view : null;");
			// The 200 m layer spans 4971800 to 4972000 and is shown 500 m high around its centre:
			// 4971900 ± 250; x spans the 3000 m.
			assertArrayEquals(new double[] { -8240000, 4971650, -8237000, 4972150 }, view, 0.01);
			assertEquals("satellite", browser.evaluate("return basemap;"));

			// drag right and down: anchor north west, OK for this extent over the scene
			double[] d = drag(browser, 100, 100, 500, 450);
			assertEquals("north west", combos.get(0).getText());
			// North-west anchor: x and y are the down point, width grows rightward and height
			// downward, since up y is smaller.
			assertArrayEquals(new double[] { d[0], d[1], d[2] - d[0], d[1] - d[3] }, bounds(texts), 1e-5);
			assertTrue(dialog.okEnabled());
			// a small drag left and down: anchor north east, clamped to 1000 m (4k), the page shows the clamped rectangle
			d = drag(browser, 300, 300, 290, 310);
			assertEquals("north east", combos.get(0).getText());
			assertArrayEquals(new double[] { d[0], d[1], 1000, 1000 }, bounds(texts), 1e-5);
			// The page's selection runs 1000 west and south from the anchor; polling waits until
			// the page has drawn the clamped rectangle.
			assertArrayEquals(new double[] { d[0], d[1], d[0] - 1000, d[1] - 1000 }, until(browser, "return sel[0] - sel[2] > 999 ? sel : null;"), 1e-5);

			combos.get(1).select(Arrays.asList(combos.get(1).getItems()).indexOf("Topo"));
			// select fires no event, so the Selection listeners are notified by hand.
			combos.get(1).notifyListeners(SWT.Selection, null);
			assertEquals("topo", browser.evaluate("return basemap;"));
		} finally {
			// In finally, so a failed assertion does not leave the dialog and its parent open.
			dialog.close();
			parent.dispose();
		}
	}
}
