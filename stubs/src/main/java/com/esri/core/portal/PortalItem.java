// Stand-in for the ArcGIS Runtime's PortalItem: an item's JSON (id, title, url) and its portal.
package com.esri.core.portal;

import static com.esri.core.internal.io.handler.HttpHandler.text;

import com.esri.core.extensions.XPortal;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

public class PortalItem {
	private final XPortal portal;
	private final JsonNode json;

	public PortalItem(XPortal portal, JsonNode json) {
		this.portal = portal;
		this.json = json;
	}

	public static PortalItem fetchItem(XPortal portal, String itemId) throws IOException {
		return new PortalItem(portal, portal.request("content/items/" + itemId, Map.of()));
	}

	public XPortal getPortal() {
		return portal;
	}

	public String getItemId() {
		return text(json, "id");
	}

	public String getTitle() {
		return text(json, "title");
	}

	public String getUrl() {
		return text(json, "url");
	}
}
