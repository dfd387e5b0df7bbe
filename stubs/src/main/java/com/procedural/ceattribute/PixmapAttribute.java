// Stand-in for CityEngine's PixmapAttribute: an image file (project-relative) mapped onto a world extent of a layer.
package com.procedural.ceattribute;

public class PixmapAttribute {
	private final CEFunctionAttributeLayer layer;
	private final String pixmapFile;
	private final double[] bounds;

	/** @param bounds world bounds (see {@link CEFunctionAttributeLayer#bounds2trans}) */
	public PixmapAttribute(CEFunctionAttributeLayer layer, String pixmapFile, double[] bounds) {
		this.layer = layer;
		this.pixmapFile = pixmapFile;
		this.bounds = bounds;
		layer.attribute = this;
	}

	public CEFunctionAttributeLayer getLayer() {
		return layer;
	}

	public String getPixmapFile() {
		return pixmapFile;
	}

	public double[] getBoundsWC() {
		return bounds;
	}

	public void setPixmapMetadata(ImageDownloadMetadata metadata) {
	}
}
