// Stand-in for the ArcGIS Runtime's Point: x, y and z (NaN when absent).
package com.esri.core.geometry;

public class Point {
	private double x, y, z = Double.NaN;

	public Point() {
	}

	public Point(VertexDescription description) {
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public void setXY(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}
}
