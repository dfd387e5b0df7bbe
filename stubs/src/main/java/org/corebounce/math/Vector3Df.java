// Stand-in for CityEngine's float 3D vector.
package org.corebounce.math;

public class Vector3Df {
	public float x, y, z;

	public Vector3Df(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
