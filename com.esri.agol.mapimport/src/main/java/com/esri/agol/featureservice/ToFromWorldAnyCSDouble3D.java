/*
 * Converts flat x,y,z vertex arrays between a source coordinate system and world coordinates of a
 * projected scene system, reprojecting in both directions. In world coordinates, scene height
 * becomes the second component and negated northing the third, all scaled to meters.
 */
package com.esri.agol.featureservice;

import com.procedural.coords.CoordSys;
import com.procedural.coords.IToFromWorld;
import com.procedural.coords.ProjectionException;

/**
 * Converts vertex coordinates to and from world coordinates.
 */
public class ToFromWorldAnyCSDouble3D implements IToFromWorld<double[]> {

	private CoordSys sourceCS;
	private CoordSys sceneCS;

	public ToFromWorldAnyCSDouble3D(CoordSys sourceCS, CoordSys sceneCS) {
		this.sourceCS = sourceCS;
		this.sceneCS = sceneCS;
		assert sceneCS.isPCS();
	}

	@Override
	public double[] toWC(double[] coords) throws ProjectionException {
		// Integer division drops any trailing values that do not form a full triple.
		int n = coords.length / 3;
		double[] x = new double[n], y = new double[n], z = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = coords[3 * i];
			y[i] = coords[3 * i + 1];
			z[i] = coords[3 * i + 2];
		}
		// Geographic source coordinates arrive in degrees and are turned into radians before
		// reprojection; fromWC turns them back to degrees afterwards.
		if (!sourceCS.isPCS()) {
			CoordSys.toRad(x);
			CoordSys.toRad(y);
		}

		CoordSys.reproject3D(sourceCS, sceneCS, x, y, z);

		double[] wc = new double[3 * n];
		// Example with scene units in feet (toMeter 0.3048): reprojected point (100, 200, 10)
		// becomes world (30.48, 3.048, -60.96).
		double scale = sceneCS.getToMeter(), iscale = -scale;
		for (int i = 0; i < n; i++) {
			wc[3 * i] = scale * x[i];
			wc[3 * i + 1] = scale * z[i];
			wc[3 * i + 2] = iscale * y[i];
		}

		return wc;
	}

	@Override
	public double[] fromWC(double[] wc) throws ProjectionException {
		int n = wc.length / 3;
		double[] x = new double[n], y = new double[n], z = new double[n];

		double scale = sceneCS.getToMeter(), iscale = -scale;
		for (int i = 0; i < n; i++) {
			x[i] = wc[3 * i] / scale;
			z[i] = wc[3 * i + 1] / scale;
			y[i] = wc[3 * i + 2] / iscale;
		}

		CoordSys.reproject3D(sceneCS, sourceCS, x, y, z);

		double[] coords = new double[3 * n];
		if (!sourceCS.isPCS()) {
			CoordSys.toDeg(x);
			CoordSys.toDeg(y);
		}
		for (int i = 0; i < n; i++) {
			coords[3 * i] = x[i];
			coords[3 * i + 1] = y[i];
			coords[3 * i + 2] = z[i];
		}

		return coords;
	}
}
