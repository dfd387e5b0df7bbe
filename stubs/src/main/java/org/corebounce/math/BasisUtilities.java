// Stand-in for CityEngine's BasisUtilities: orthonormal plane bases.
package org.corebounce.math;

public class BasisUtilities {
	/** @return matrix mapping a point to (u, v, distance along normal) in the plane through origin */
	public static Matrix4x4 createPlaneTransformationD(Vector3D normal, Vector3D origin) {
		double[] n = unit(normal.x, normal.y, normal.z);
		double[] u = Math.abs(n[0]) < 0.9 ? unit(0, n[2], -n[1]) : unit(-n[2], 0, n[0]); // n x (1,0,0) or n x (0,1,0)
		double[] v = { n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0] };
		double[] m = new double[16];
		double[][] rows = { u, v, n };
		for (int i = 0; i < 3; i++) {
			System.arraycopy(rows[i], 0, m, 4 * i, 3);
			m[4 * i + 3] = -(rows[i][0] * origin.x + rows[i][1] * origin.y + rows[i][2] * origin.z);
		}
		m[15] = 1;
		return new Matrix4x4(m);
	}

	private static double[] unit(double x, double y, double z) {
		double l = Math.sqrt(x * x + y * y + z * z);
		return new double[] { x / l, y / l, z / l };
	}
}
