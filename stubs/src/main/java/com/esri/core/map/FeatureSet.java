// Stand-in for the ArcGIS Runtime's FeatureSet: one page of a layer query (features, fields, spatial reference, object id field).
package com.esri.core.map;

import com.esri.core.geometry.SpatialReference;

import java.util.List;

public class FeatureSet {
	private final Graphic[] graphics;
	private final List<Field> fields;
	private final SpatialReference spatialReference;
	private final String objectIdFieldName;

	public FeatureSet(Graphic[] graphics, List<Field> fields, SpatialReference spatialReference, String objectIdFieldName) {
		this.graphics = graphics;
		this.fields = fields;
		this.spatialReference = spatialReference;
		this.objectIdFieldName = objectIdFieldName;
	}

	public Graphic[] getGraphics() {
		return graphics;
	}

	public List<Field> getFields() {
		return fields;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public String getObjectIdFieldName() {
		return objectIdFieldName;
	}
}
