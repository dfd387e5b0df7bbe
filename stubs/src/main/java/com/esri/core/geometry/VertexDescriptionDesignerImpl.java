// Stand-in for the ArcGIS Runtime's VertexDescriptionDesignerImpl: the default 2D (xy) and 3D (xyz) descriptions.
package com.esri.core.geometry;

public class VertexDescriptionDesignerImpl {
	private static final VertexDescription D2 = new VertexDescription(false), D3 = new VertexDescription(true);

	public static VertexDescription getDefaultDescriptor2D() {
		return D2;
	}

	public static VertexDescription getDefaultDescriptor3D() {
		return D3;
	}
}
