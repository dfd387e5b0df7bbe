// Stand-in for the ArcGIS Runtime's Geometry base class: geometry types and the bounding envelope.
package com.esri.core.geometry;

/**
 * The library's Geometry also has getType and isEmpty; this stub has neither.
 */
public abstract class Geometry {
	public enum Type {
		POINT, MULTIPOINT, POLYLINE, POLYGON, ENVELOPE
	}

	public abstract void queryEnvelope(Envelope envelope);
}
