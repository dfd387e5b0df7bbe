// Stand-in for the ArcGIS Runtime's PortalGroup: a portal group whose items are searched with group:ID.
package com.esri.core.portal;

import com.esri.core.extensions.XPortal;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class PortalGroup {
	private final XPortal portal;
	private final String id;

	public PortalGroup(XPortal portal, JsonNode json) {
		this.portal = portal;
		this.id = json.path("id").asText();
	}

	public PortalQueryResultSet<PortalItem> findContent(PortalQueryParams params) throws IOException {
		return new PortalQueryResultSet<>(portal.request("search", params.toParams("group:" + id + " AND " + params.getQuery())),
				params, n -> new PortalItem(portal, n));
	}
}
