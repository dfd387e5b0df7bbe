// Stand-in for the ArcGIS Runtime's RestInfo: the server's rest/info (owning portal, token service).
package com.esri.core.internal.value;

import static com.esri.core.internal.io.handler.HttpHandler.text;

import com.esri.core.internal.io.handler.HttpHandler;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

public class RestInfo {
	private final JsonNode info;

	private RestInfo(JsonNode info) {
		this.info = info;
	}

	public static RestInfo getRestInfo(String serviceUrl) throws IOException {
		int i = serviceUrl.indexOf("/rest/");
		return new RestInfo(HttpHandler.json((i < 0 ? serviceUrl : serviceUrl.substring(0, i)) + "/rest/info", Map.of(), null, false));
	}

	public String getOwningSystemURL() {
		return text(info, "owningSystemUrl");
	}

	public String getTokenServicesUrl() {
		JsonNode a = info.path("authInfo");
		return a.path("isTokenBasedSecurity").asBoolean() ? text(a, "tokenServicesUrl") : null;
	}
}
