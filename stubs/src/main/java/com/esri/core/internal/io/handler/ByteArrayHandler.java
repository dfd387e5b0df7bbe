// Stand-in for the ArcGIS Runtime's ByteArrayHandler: a GET whose body (e.g. a tile image) is returned buffered with its content type.
package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;

public class ByteArrayHandler {
	public static HttpEntity requestInputStream(String url, Map<String, ?> params, ServiceCredentials credentials) throws IOException {
		HttpEntity e = HttpHandler.send(url, HttpHandler.pairs(params), credentials, false, false).getEntity();
		if (e.getContentType() != null && e.getContentType().getValue().contains("json"))
			HttpHandler.check(200, HttpHandler.MAPPER.readTree(e.getContent()), false);
		return e;
	}
}
