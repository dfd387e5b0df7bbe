// Stand-in for the ArcGIS Runtime's Polygon: rings as open paths of points (startPath/lineTo), order and orientation as given.
package com.esri.core.geometry;

import java.util.Arrays;

public class Polygon extends Geometry {
	private final VertexDescription description;
	private double[] xyz = new double[48];
	private int[] starts = new int[4];
	private int points, paths;

	public Polygon(VertexDescription description) {
		this.description = description;
	}

	public VertexDescription getDescription() {
		return description;
	}

	public int getPathCount() {
		return paths;
	}

	public int getPointCount() {
		return points;
	}

	/**
	 * Past getPathCount() this reads a spare slot (0) here; the Esri geometry library throws
	 * instead.
	 */
	public int getPathStart(int path) {
		return starts[path];
	}

	public int getPathSize(int path) {
		return (path + 1 < paths ? starts[path + 1] : points) - starts[path];
	}

	/**
	 * Unchecked index: past the last point this gives zeros here, while the library throws.
	 */
	public void getPoint(int index, Point out) {
		out.setXY(xyz[3 * index], xyz[3 * index + 1]);
		out.setZ(xyz[3 * index + 2]);
	}

	public void startPath(Point p) {
		if (paths == starts.length)
			starts = Arrays.copyOf(starts, paths * 2);
		starts[paths++] = points;
		lineTo(p);
	}

	public void lineTo(Point p) {
		if (3 * points == xyz.length)
			xyz = Arrays.copyOf(xyz, xyz.length * 2);
		xyz[3 * points] = p.getX();
		xyz[3 * points + 1] = p.getY();
		xyz[3 * points++ + 2] = description.hasZ() ? p.getZ() : Double.NaN;
	}

	@Override
	public void queryEnvelope(Envelope e) {
		e.xmin = e.ymin = Double.POSITIVE_INFINITY;
		e.xmax = e.ymax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < points; i++) {
			e.xmin = Math.min(e.xmin, xyz[3 * i]);
			e.ymin = Math.min(e.ymin, xyz[3 * i + 1]);
			e.xmax = Math.max(e.xmax, xyz[3 * i]);
			e.ymax = Math.max(e.ymax, xyz[3 * i + 1]);
		}
		if (points == 0)
			e.xmin = e.ymin = e.xmax = e.ymax = Double.NaN;
	}
}
