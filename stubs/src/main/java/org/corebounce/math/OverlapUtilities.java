// Stand-in for CityEngine's OverlapUtilities: point-in-polygon tests in a polygon's plane.
package org.corebounce.math;

import java.util.List;

public class OverlapUtilities {
	public static class Polygon2D {
		final double[] x, y;

		Polygon2D(int n) {
			x = new double[n];
			y = new double[n];
		}
	}

	public static Polygon2D convert3Dto2DPolygon(List<Vector3Df> polygon, Matrix4x4 plane) {
		Polygon2D p = new Polygon2D(polygon.size());
		for (int i = 0; i < p.x.length; i++) {
			Vector3Df v = polygon.get(i);
			double[] q = plane.transform(v.x, v.y, v.z);
			p.x[i] = q[0];
			p.y[i] = q[1];
		}
		return p;
	}

	/** Even-odd test of the point projected into the plane. */
	public static boolean pointPolygon3D(Polygon2D polygon, Matrix4x4 plane, Vector3Df point) {
		double[] q = plane.transform(point.x, point.y, point.z);
		boolean in = false;
		for (int i = 0, n = polygon.x.length, j = n - 1; i < n; j = i++) {
			double xi = polygon.x[i], yi = polygon.y[i], xj = polygon.x[j], yj = polygon.y[j];
			if ((yi > q[1]) != (yj > q[1]) && q[0] < (xj - xi) * (q[1] - yi) / (yj - yi) + xi) in = !in;
		}
		return in;
	}
}
