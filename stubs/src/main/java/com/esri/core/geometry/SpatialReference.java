// Stand-in for the ArcGIS Runtime's SpatialReference: wkid / latestWkid or WKT, read from and written to REST JSON.
package com.esri.core.geometry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

public class SpatialReference {
	private final int wkid, latestWkid;
	private final String wkt;

	private SpatialReference(int wkid, int latestWkid, String wkt) {
		this.wkid = wkid;
		this.latestWkid = latestWkid;
		this.wkt = wkt;
	}

	public SpatialReference(String wkt) {
		this(0, 0, wkt);
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid, wkid, null);
	}

	/**
	 * Unlike the library, which reads a JsonParser, this takes a JsonNode.
	 */
	public static SpatialReference fromJson(JsonNode json) {
		int wkid = json.path("wkid").asInt();
		return new SpatialReference(wkid, json.path("latestWkid").asInt(wkid), json.hasNonNull("wkt") ? json.get("wkt").asText() : null);
	}

	public int getID() {
		return wkid;
	}

	public int getLatestID() {
		return latestWkid;
	}

	public String getText() {
		return wkt;
	}

	/** The value of a REST parameter such as bboxSR or outSR: the wkid, else {"wkt": ...}. */
	public String toParam() {
		return wkid > 0 ? Integer.toString(wkid) : JsonNodeFactory.instance.objectNode().put("wkt", wkt).toString();
	}
}
