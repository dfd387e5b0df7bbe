// Stand-in for the ArcGIS Runtime's Envelope: an axis-aligned box, empty (NaN) until merged with another.
package com.esri.core.geometry;

public class Envelope extends Geometry {
	double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;

	public Envelope() {
	}

	/**
	 * Coordinates are kept as given here; the Esri geometry library's Envelope normalizes them so
	 * that min never exceeds max.
	 */
	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	public double getCenterX() {
		return (xmin + xmax) / 2;
	}

	public double getCenterY() {
		return (ymin + ymax) / 2;
	}

	public void merge(Envelope e) {
		if (Double.isNaN(e.xmin))
			return;
		if (Double.isNaN(xmin)) {
			e.queryEnvelope(this);
			return;
		}
		xmin = Math.min(xmin, e.xmin);
		ymin = Math.min(ymin, e.ymin);
		xmax = Math.max(xmax, e.xmax);
		ymax = Math.max(ymax, e.ymax);
	}

	@Override
	public void queryEnvelope(Envelope e) {
		e.xmin = xmin;
		e.ymin = ymin;
		e.xmax = xmax;
		e.ymax = ymax;
	}
}
