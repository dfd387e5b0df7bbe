// Stand-in for the ArcGIS Runtime's PortalInfo: the answer of portals/self.
package com.esri.core.portal;

import static com.esri.core.internal.io.handler.HttpHandler.text;

import com.fasterxml.jackson.databind.JsonNode;

public class PortalInfo {
	private final JsonNode json;

	public PortalInfo(JsonNode json) {
		this.json = json;
	}

	public String getBasemapGalleryGroupQuery() {
		return text(json, "basemapGalleryGroupQuery");
	}
}
