// Stand-in for CityEngine's GeometryUtilities: Newell normals and signed ground-plane area.
package org.corebounce.math;

import java.util.List;

public class GeometryUtilities {
	/** Signed area on the ground plane of a polygon of xyz triples: half the y component of its Newell normal (> 0 if counter-clockwise seen from above). */
	public static double area3D(float[] xyz) {
		int n = xyz.length / 3;
		double a = 0;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			a += ((double) xyz[3 * i + 2] - xyz[3 * j + 2]) * ((double) xyz[3 * i] + xyz[3 * j]);
		}
		return a / 2;
	}

	/** Unit Newell normal. */
	public static Vector3Df calculateNormal(List<Vector3Df> polygon) {
		double x = 0, y = 0, z = 0;
		for (int i = 0, n = polygon.size(); i < n; i++) {
			Vector3Df a = polygon.get(i), b = polygon.get((i + 1) % n);
			x += ((double) a.y - b.y) * ((double) a.z + b.z);
			y += ((double) a.z - b.z) * ((double) a.x + b.x);
			z += ((double) a.x - b.x) * ((double) a.y + b.y);
		}
		double l = Math.sqrt(x * x + y * y + z * z);
		return new Vector3Df((float) (x / l), (float) (y / l), (float) (z / l));
	}
}
