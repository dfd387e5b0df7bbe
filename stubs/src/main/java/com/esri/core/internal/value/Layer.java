// Stand-in for the ArcGIS Runtime's Layer value: a feature layer's REST JSON (service list entry or layer details).
package com.esri.core.internal.value;

import static com.esri.core.internal.io.handler.HttpHandler.text;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Field;
import com.fasterxml.jackson.databind.JsonNode;

public class Layer {
	private final JsonNode json;

	public Layer(JsonNode json) {
		this.json = json;
	}

	public int getId() {
		return json.path("id").asInt();
	}

	public String getName() {
		return text(json, "name");
	}

	public Geometry.Type getGeometryType() {
		String t = text(json, "geometryType"); // esriGeometryPolygon ...
		return t == null ? null : Geometry.Type.valueOf(t.substring(12).toUpperCase());
	}

	public boolean isSupportsApplyEditsWithGlobalIds() {
		return json.path("supportsApplyEditsWithGlobalIds").asBoolean();
	}

	public Field[] getFields() {
		Field[] fields = new Field[json.path("fields").size()];
		for (int i = 0; i < fields.length; i++)
			fields[i] = new Field(json.get("fields").get(i));
		return fields;
	}

	public boolean isHasZ() {
		return json.path("hasZ").asBoolean();
	}

	public String getGlobalIdField() {
		return text(json, "globalIdField");
	}

	public String getObjectIdField() {
		return text(json, "objectIdField");
	}

	public String getTypeIdField() {
		return text(json, "typeIdField");
	}

	public String getDisplayField() {
		return text(json, "displayField");
	}
}
