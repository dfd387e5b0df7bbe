// Stand-in for the ArcGIS Runtime's Graphic: a feature's geometry and attributes (symbol and info template unused).
package com.esri.core.map;

import com.esri.core.geometry.Geometry;

import java.util.Map;

public class Graphic {
	private final Geometry geometry;
	private final Map<String, Object> attributes;

	/**
	 * This stub drops the symbol and info template, unlike the Runtime's Graphic, which keeps
	 * both.
	 */
	public Graphic(Geometry geometry, Object symbol, Map<String, Object> attributes, Object infoTemplate) {
		this.geometry = geometry;
		this.attributes = attributes;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
