// Stand-in for CityEngine's axis-aligned 3D bounding box (world or render coordinates).
package org.corebounce.lib3d2;

public class C3DBoundingBox {
	/** min x, y, z, max x, y, z */
	public final double[] ext = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
			Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };

	public C3DBoundingBox() {
	}

	public C3DBoundingBox(C3DBoundingBox bb) {
		System.arraycopy(bb.ext, 0, ext, 0, 6);
	}

	public boolean isValid() {
		return ext[0] <= ext[3];
	}

	/** Adds xyz triples. */
	public void add(double[] xyz) {
		for (int i = 0; i < xyz.length; i++) add(i % 3, xyz[i]);
	}

	public void add(float[] xyz) {
		for (int i = 0; i < xyz.length; i++) add(i % 3, xyz[i]);
	}

	private void add(int axis, double v) {
		ext[axis] = Math.min(ext[axis], v);
		ext[axis + 3] = Math.max(ext[axis + 3], v);
	}
}
