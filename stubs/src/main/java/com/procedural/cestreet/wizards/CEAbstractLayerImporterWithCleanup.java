// Stand-in for CityEngine's CEAbstractLayerImporterWithCleanup: coordinates of a CS to world / render coordinates.
package com.procedural.cestreet.wizards;

import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;
import com.procedural.coords.ToFromWorldPCSDouble2D;

public class CEAbstractLayerImporterWithCleanup {
	/**
	 * @param xy x, y pairs in {@code cs} (degrees if geographic)
	 * @param z heights in cs's linear unit (meters if geographic) or null
	 * @return world x, y, z triples (meters; y up, z = -north) via {@code sceneCS}
	 */
	public static double[] toWorld(double[] xy, double[] z, CoordSys cs, CoordSys sceneCS) throws ProjectionException {
		double[] wc = new ToFromWorldPCSDouble2D(cs, sceneCS).toWC(xy);
		if (z != null) {
			double s = cs.isPCS() ? cs.getToMeter() : 1;
			for (int i = 0; i < z.length; i++) wc[3 * i + 1] = s * z[i];
		}
		return wc;
	}

	/** {@link #toWorld} minus the scene origin, as floats. */
	public static float[] toRender(double[] xy, double[] z, double[] origin, CoordSys cs, CoordSys sceneCS, boolean unused)
			throws ProjectionException {
		double[] wc = toWorld(xy, z, cs, sceneCS);
		float[] rc = new float[wc.length];
		for (int i = 0; i < wc.length; i++) rc[i] = (float) (wc[i] - origin[i % 3]);
		return rc;
	}
}
