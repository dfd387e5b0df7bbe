// Stand-in for CityEngine's double 3D vector.
package org.corebounce.math;

public class Vector3D {
	public double x, y, z;

	public Vector3D(Vector3Df v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}
}
