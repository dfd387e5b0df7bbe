// Stand-in for the ArcGIS Runtime's Field: a layer field from REST JSON; type codes 10..130 (50 = Date) and their esriFieldType names.
package com.esri.core.map;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

public class Field {
	private static final String[] TYPES = { "SmallInteger", "Integer", "Single", "Double", "Date", "String", "Geometry",
			"OID", "Blob", "Raster", "GUID", "GlobalID", "XML" };
	private final JsonNode json;

	public Field(JsonNode json) {
		this.json = json;
	}

	public String getName() {
		return json.path("name").asText();
	}

	public String getAlias() {
		return json.path("alias").asText(getName());
	}

	public int getFieldType() {
		return (Arrays.asList(TYPES).indexOf(json.path("type").asText().replace("esriFieldType", "")) + 1) * 10;
	}

	public boolean isEditable() {
		return json.path("editable").asBoolean(true);
	}

	public boolean isNullable() {
		return json.path("nullable").asBoolean(true);
	}

	public int getLength() {
		return json.path("length").asInt();
	}

	public static String toEsriFieldType(int type) {
		return "esriFieldType" + TYPES[type / 10 - 1];
	}
}
