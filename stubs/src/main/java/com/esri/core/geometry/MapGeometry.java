// Stand-in for the ArcGIS Runtime's MapGeometry: a geometry with its spatial reference.
package com.esri.core.geometry;

/**
 * Immutable here; the library's MapGeometry also has setGeometry and setSpatialReference.
 */
public class MapGeometry {
	private final Geometry geometry;
	private final SpatialReference spatialReference;

	public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
}
