/*
 * Unit checks of DownloadParameters on its own. They cover how any anchor yields one rectangle,
 * how width and height are clamped by the chosen resolutions and the CS unit, and how init carries
 * earlier parameters into another scene CS. Fields are set by label through DownloadJobTest.set,
 * and disableElevation stands for a user without organisation.
 */
package com.esri.agol.mapimport;

import static com.esri.agol.mapimport.DownloadJobTest.set;
import static org.junit.Assert.*;

import com.esri.agol.mapimport.DownloadParameters.ResolutionPreset;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import org.corebounce.ui.WidgetFactory.Location;
import org.junit.Test;

public class DownloadParametersTest {
	/**
	 * Coordinate system for an authority code such as EPSG:3857; MapPageTest reuses it.
	 */
	static CoordSys cs(String code) throws Exception {
		return CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, code);
	}

	/**
	 * Compares as a string such as 40x4096, so a failure shows both sides of the size.
	 */
	static void size(DownloadParameters.ImageParameters p, int w, int h) {
		assertEquals(w + "x" + h, p.getWidth() + "x" + p.getHeight());
	}

	/** Every anchor names the same rectangle: the download's bbox and the page's rectangle. */
	@Test
	public void anchorsNameOneRectangle() throws Exception {
		DownloadParameters p = new DownloadParameters(cs("EPSG:3857"));
		p.disableElevation();
		set(p, "b.Resolution", ResolutionPreset.LOW);
		for (Location l : Location.values()) {
			// Ordinals form a 3 x 3 grid, and each anchor point lies at its spot on the same 1000
			// x 700 box; ordinal 6 is row 2, column 0, giving (100, 200), the south-west corner.
			int col = l.ordinal() % 3, row = l.ordinal() / 3;
			p.setBounds(new double[] { 100 + col * 500, 900 - row * 350, 1000, 700, l.ordinal() });
			// Map-service bounds are min x, min y, max x, max y.
			assertArrayEquals(l.name(), new double[] { 100, 200, 1100, 900 }, p.getMapServiceBounds(), 1e-9);
			double[] s = p.getSelectionBounds(cs("EPSG:3857"));
			// Selection bounds may list the corners in either order, so they are normalised before
			// comparing.
			assertArrayEquals(l.name(), new double[] { 100, 200, 1100, 900 },
					new double[] { Math.min(s[0], s[2]), Math.min(s[1], s[3]), Math.max(s[0], s[2]), Math.max(s[1], s[3]) }, 1e-9);
		}
	}

	/** Width and height stay within what the resolutions allow (in the CS's unit); the image sizes follow every clamp. */
	@Test
	public void clampsExtentAndSizesImages() throws Exception {
		DownloadParameters p = new DownloadParameters(cs("EPSG:3857"));
		p.setBounds(new double[] { 0, 0, 300, 200000, Location.SOUTH_WEST.ordinal() });
		assertArrayEquals(new double[] { 0, 0, 1000, 100000, 6 }, p.getBounds(), 0); // 4k: 1000 m .. 100 km
		// The long side gets 4096 px over 100 km, so 1 km gets 40 px (40.96 truncated); elevation
		// images are half that.
		size(p.getMapParameters(), 40, 4096);
		size(p.getElevationParameters(), 20, 2048);
		set(p, "b.Resolution", ResolutionPreset.LOW);
		p.setBounds(new double[] { 0, 0, 300, 600, 6 }); // terrain at 2k still asks for 500 m
		assertArrayEquals(new double[] { 0, 0, 500, 600, 6 }, p.getBounds(), 0);
		set(p, "c.Resolution", ResolutionPreset.HIGH);
		// A HIGH c resolution raises both sides to 1000.
		assertArrayEquals(new double[] { 0, 0, 1000, 1000, 6 }, p.getBounds(), 0);
		// A 1000 x 1000 extent at LOW b resolution gives a square 1024 image.
		size(p.getMapParameters(), 1024, 1024);
		p.disableElevation(); // no organisation
		assertFalse(p.isGetElevation());
		p.setBounds(new double[] { 0, 0, 300, 600, 6 });
		// Without elevation the 500 m floor is gone, so 300 x 600 is kept and the image follows as
		// 512 x 1024.
		assertArrayEquals(new double[] { 0, 0, 300, 600, 6 }, p.getBounds(), 0);
		size(p.getMapParameters(), 512, 1024);

		DownloadParameters feet = new DownloadParameters(cs("EPSG:2263")); // US feet
		feet.setBounds(new double[] { 0, 0, 1000, 1e6, 6 });
		// The limits are the same metres in US feet: the width 1000 ft is below 1000 m, so it
		// rises to about 3280.83 ft.
		assertArrayEquals(new double[] { 0, 0, 1000 / 0.3048006096, 100000 / 0.3048006096 }, java.util.Arrays.copyOf(feet.getBounds(), 4), 1e-3);
	}

	/** Reopening: the last parameters, bounds reprojected into the scene CS the scene took meanwhile. */
	@Test
	public void reopensWithTheLastParameters() throws Exception {
		DownloadParameters last = new DownloadParameters(cs("EPSG:3857"));
		last.disableElevation();
		set(last, "Select basemap", MapType.TOPO);
		set(last, "Download polygons", true);
		// A 1200 x 1000 box anchored at its north-east corner in mercator.
		last.setBounds(new double[] { 950400, 6003600, 1200, 1000, Location.NORTH_EAST.ordinal() });
		DownloadParameters p = new DownloadParameters(cs("EPSG:32632"));
		// Copies the last parameters into a new set whose CS is UTM zone 32N.
		p.init(last);
		assertEquals(MapType.TOPO, p.getMapType());
		assertTrue(p.isGetOSMPolygons() && !p.isGetElevation());
		assertEquals(Location.NORTH_EAST.ordinal(), p.getBounds()[4], 0);
		double[] r = p.getSelectionBounds(cs("EPSG:3857")); // anchor corner exact, the opposite one as reprojected
		assertArrayEquals(new double[] { 950400, 6003600 }, java.util.Arrays.copyOf(r, 2), 1e-6);
		// The opposite corner is the anchor minus width and height, such as 949200 = 950400 -
		// 1200, within 1 unit after reprojection.
		assertArrayEquals(new double[] { 949200, 6002600 }, java.util.Arrays.copyOfRange(r, 2, 4), 1);
	}
}
