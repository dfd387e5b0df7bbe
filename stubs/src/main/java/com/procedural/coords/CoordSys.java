// Stand-in for CityEngine's CoordSys: a proj4j coordinate reference system; reproject2D/3D use radians for geographic CSs.
package com.procedural.coords;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordSys {
	private static final CoordinateTransformFactory CTF = new CoordinateTransformFactory();
	private final CoordinateReferenceSystem crs;
	private final String authority, code;
	private String wkt;

	CoordSys(CoordinateReferenceSystem crs, String authority, String code) {
		this.crs = crs;
		this.authority = authority;
		this.code = code;
	}

	public boolean isPCS() {
		return !crs.isGeographic();
	}

	/** Meters per CS unit; for a geographic CS the length of a degree on the equator. */
	public double getToMeter() {
		return isPCS() ? 1 / crs.getProjection().getFromMetres() : crs.getProjection().getEquatorRadius() * Math.PI / 180;
	}

	public String getAuthority() {
		return authority;
	}

	public String getCode() {
		return code;
	}

	public synchronized String getEsriWKT() {
		if (wkt == null && "EPSG".equals(authority)) {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
					CoordSys.class.getResourceAsStream("/proj4/wkt/epsg.properties"), StandardCharsets.UTF_8))) {
				for (String l; wkt == null && (l = r.readLine()) != null;)
					if (l.startsWith(code + "=")) wkt = l.substring(code.length() + 1).replace("\\", "");
			} catch (IOException | NullPointerException e) {
				// no WKT known
			}
		}
		return wkt;
	}

	@Override
	public String toString() {
		String w = getEsriWKT();
		return authority + ":" + code + (w == null ? "" : " (" + w.substring(w.indexOf('"') + 1, w.indexOf('"', w.indexOf('"') + 1)) + ")");
	}

	/** Converts x/y of this CS (degrees if geographic) in place to WGS84 longitude/latitude in degrees. */
	public void unproject2DLonLatDeg(double[] x, double[] y) throws ProjectionException {
		project(this, CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "4326"), x, y, null);
	}

	public static void toRad(double[] v) {
		for (int i = 0; i < v.length; i++) v[i] = Math.toRadians(v[i]);
	}

	public static void toDeg(double[] v) {
		for (int i = 0; i < v.length; i++) v[i] = Math.toDegrees(v[i]);
	}

	public static void reproject2D(CoordSys from, CoordSys to, double[] x, double[] y) throws ProjectionException {
		reproject3D(from, to, x, y, null);
	}

	public static void reproject3D(CoordSys from, CoordSys to, double[] x, double[] y, double[] z) throws ProjectionException {
		if (!from.isPCS()) {
			toDeg(x);
			toDeg(y);
		}
		project(from, to, x, y, z);
		if (!to.isPCS()) {
			toRad(x);
			toRad(y);
		}
	}

	/** In place, geographic coordinates in degrees; z goes from the source's to the target's linear unit (meters for geographic CSs). */
	static void project(CoordSys from, CoordSys to, double[] x, double[] y, double[] z) throws ProjectionException {
		if (from == to) return;
		CoordinateTransform t;
		try {
			t = CTF.createTransform(from.crs, to.crs);
		} catch (Proj4jException e) {
			throw new ProjectionException("Cannot transform " + from + " to " + to + ": " + e.getMessage());
		}
		ProjCoordinate s = new ProjCoordinate(), d = new ProjCoordinate();
		for (int i = 0; i < x.length; i++) {
			s.x = x[i];
			s.y = y[i];
			try {
				t.transform(s, d);
				x[i] = d.x;
				y[i] = d.y;
			} catch (Proj4jException e) {
				x[i] = y[i] = Double.NaN;
			}
		}
		if (z != null) {
			double f = (from.isPCS() ? from.getToMeter() : 1) / (to.isPCS() ? to.getToMeter() : 1);
			for (int i = 0; i < z.length; i++) z[i] *= f;
		}
	}
}
