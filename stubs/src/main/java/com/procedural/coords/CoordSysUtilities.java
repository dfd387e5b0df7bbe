// Stand-in for CityEngine's CoordSysUtilities: render coordinates = world coordinates - scene origin (double[3]), as float.
package com.procedural.coords;

public class CoordSysUtilities {
	public static <T> float[] toRender(IToFromWorld<T> toFromWorld, double[] origin, T coords) throws ProjectionException {
		double[] wc = toFromWorld.toWC(coords);
		float[] rc = new float[wc.length];
		for (int i = 0; i < wc.length; i++) rc[i] = (float) (wc[i] - origin[i % 3]);
		return rc;
	}

	public static <T> T fromRender(IToFromWorld<T> toFromWorld, double[] origin, float[] rc) throws ProjectionException {
		double[] d = new double[rc.length];
		for (int i = 0; i < rc.length; i++) d[i] = rc[i];
		return fromRender(toFromWorld, origin, d);
	}

	public static <T> T fromRender(IToFromWorld<T> toFromWorld, double[] origin, double[] rc) throws ProjectionException {
		double[] wc = new double[rc.length];
		for (int i = 0; i < rc.length; i++) wc[i] = rc[i] + origin[i % 3];
		return toFromWorld.fromWC(wc);
	}
}
