// Stand-in for the ArcGIS Runtime's MapInfo: an exported image's URL and extent (xmin, ymin, xmax, ymax in the image SR).
package com.esri.core.extensions;

public class MapInfo {
	final String href;
	private final double[] bounds;

	MapInfo(String href, double[] bounds) {
		this.href = href;
		this.bounds = bounds;
	}

	public double[] getBounds() {
		return bounds;
	}
}
