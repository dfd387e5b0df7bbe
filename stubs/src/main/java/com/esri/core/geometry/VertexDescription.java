// Stand-in for the ArcGIS Runtime's VertexDescription: whether vertices carry z.
package com.esri.core.geometry;

public class VertexDescription {
	private final boolean z;

	VertexDescription(boolean z) {
		this.z = z;
	}

	public boolean hasZ() {
		return z;
	}
}
