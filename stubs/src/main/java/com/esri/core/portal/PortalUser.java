// Stand-in for the ArcGIS Runtime's PortalUser: the signed-in user of portals/self.
package com.esri.core.portal;

import static com.esri.core.internal.io.handler.HttpHandler.text;

import com.fasterxml.jackson.databind.JsonNode;

public class PortalUser {
	private final JsonNode json;

	public PortalUser(JsonNode json) {
		this.json = json;
	}

	public String getOrganizationId() {
		return text(json, "orgId");
	}
}
