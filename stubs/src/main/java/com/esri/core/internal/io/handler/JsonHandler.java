// Stand-in for the ArcGIS Runtime's JsonHandler: a GET answered with JSON (f=json), errors checked, as a parser.
package com.esri.core.internal.io.handler;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.util.Map;

public class JsonHandler {
	public static JsonParser request(String url, Map<String, ?> params, ServiceCredentials credentials) throws IOException {
		return HttpHandler.json(url, params, credentials, false).traverse(HttpHandler.MAPPER);
	}
}
