// Stand-in for CityEngine's 4x4 double matrix (row-major, affine).
package org.corebounce.math;

public class Matrix4x4 {
	public final double[] m;

	public Matrix4x4(double[] rowMajor) {
		m = rowMajor;
	}

	public double[] transform(double x, double y, double z) {
		double[] r = new double[3];
		for (int i = 0; i < 3; i++) r[i] = m[4 * i] * x + m[4 * i + 1] * y + m[4 * i + 2] * z + m[4 * i + 3];
		return r;
	}
}
