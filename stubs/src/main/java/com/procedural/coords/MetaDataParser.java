// Stand-in for CityEngine's MetaDataParser of georeferenced images: heights of the image's CS to meters.
package com.procedural.coords;

import java.util.Map;

public class MetaDataParser {
	private final CoordSys imageCS;

	public MetaDataParser(Map<String, String> metaData, CoordSys imageCS, CoordSys sceneCS) {
		this.imageCS = imageCS;
	}

	/** Heights are in the linear unit of a projected image CS, else in meters. */
	public double convertHeight(double height) {
		return imageCS.isPCS() ? height * imageCS.getToMeter() : height;
	}
}
