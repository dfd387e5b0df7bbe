// Stand-in for CityEngine's ToFromWorldPCSDouble2D: x,y pairs of a CS (degrees if geographic) to/from world xyz (x east, z = -north) via the scene CS.
package com.procedural.coords;

public class ToFromWorldPCSDouble2D implements IToFromWorld<double[]> {
	private final CoordSys cs, sceneCS;

	public ToFromWorldPCSDouble2D(CoordSys cs, CoordSys sceneCS) {
		this.cs = cs;
		this.sceneCS = sceneCS;
	}

	@Override
	public double[] toWC(double[] xy) throws ProjectionException {
		int n = xy.length / 2;
		double[] x = new double[n], y = new double[n], wc = new double[3 * n];
		for (int i = 0; i < n; i++) {
			x[i] = xy[2 * i];
			y[i] = xy[2 * i + 1];
		}
		CoordSys.project(cs, sceneCS, x, y, null);
		double s = sceneCS.getToMeter();
		for (int i = 0; i < n; i++) {
			wc[3 * i] = s * x[i];
			wc[3 * i + 2] = -s * y[i];
		}
		return wc;
	}

	@Override
	public double[] fromWC(double[] wc) throws ProjectionException {
		int n = wc.length / 3;
		double[] x = new double[n], y = new double[n], xy = new double[2 * n];
		double s = sceneCS.getToMeter();
		for (int i = 0; i < n; i++) {
			x[i] = wc[3 * i] / s;
			y[i] = -wc[3 * i + 2] / s;
		}
		CoordSys.project(sceneCS, cs, x, y, null);
		for (int i = 0; i < n; i++) {
			xy[2 * i] = x[i];
			xy[2 * i + 1] = y[i];
		}
		return xy;
	}
}
