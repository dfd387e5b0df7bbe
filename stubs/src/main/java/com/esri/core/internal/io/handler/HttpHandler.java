// Stand-in for the ArcGIS Runtime's HTTP layer: GET/POST form requests (with the token), ArcGIS JSON errors raised as exceptions.
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class HttpHandler {
	public static final ObjectMapper MAPPER = new ObjectMapper();
	private static final CloseableHttpClient CLIENT = HttpClients.custom().setMaxConnPerRoute(8).build();

	public static void populateRequestParams(String url, Map<String, String> query, List<NameValuePair> params) {
		query.forEach((k, v) -> params.add(new BasicNameValuePair(k, v)));
	}

	public static HttpResponse plainRequest(String url, List<NameValuePair> params, ServiceCredentials credentials) throws IOException {
		return send(url, params, credentials, false, false);
	}

	public static JsonNode json(String url, Map<String, ?> params, ServiceCredentials credentials, boolean post) throws IOException {
		return json(url, params, credentials, post, false);
	}

	/** With securityErrors every error the server answers is raised as EsriSecurityException. */
	public static JsonNode json(String url, Map<String, ?> params, ServiceCredentials credentials, boolean post, boolean securityErrors) throws IOException {
		Map<String, Object> p = new LinkedHashMap<>(params);
		p.putIfAbsent("f", "json");
		JsonNode n = MAPPER.readTree(send(url, pairs(p), credentials, post, securityErrors).getEntity().getContent());
		check(200, n, securityErrors);
		return n;
	}

	public static String url(String url, Map<String, ?> params) {
		return url(url, pairs(params));
	}

	public static String text(JsonNode n, String key) {
		return n.hasNonNull(key) ? n.get(key).asText() : null;
	}

	private static String url(String url, List<NameValuePair> p) {
		return p.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(p, StandardCharsets.UTF_8);
	}

	static List<NameValuePair> pairs(Map<String, ?> params) {
		List<NameValuePair> l = new ArrayList<>();
		if (params != null)
			params.forEach((k, v) -> l.add(new BasicNameValuePair(k, String.valueOf(v))));
		return l;
	}

	static HttpResponse send(String url, List<NameValuePair> params, ServiceCredentials c, boolean post, boolean securityErrors) throws IOException {
		List<NameValuePair> p = new ArrayList<>(params);
		if (c != null && c.token != null)
			p.add(new BasicNameValuePair("token", c.token));
		HttpUriRequest request;
		if (post) {
			HttpPost hp = new HttpPost(url);
			hp.setEntity(new UrlEncodedFormEntity(p, StandardCharsets.UTF_8));
			request = hp;
		} else
			request = new HttpGet(url(url, p));
		try (CloseableHttpResponse response = CLIENT.execute(request)) {
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				JsonNode n;
				try {
					n = MAPPER.readTree(response.getEntity().getContent());
				} catch (IOException e) {
					n = null;
				}
				check(status, n, securityErrors);
			}
			return response;
		}
	}

	static void check(int status, JsonNode n, boolean securityErrors) throws IOException {
		JsonNode e = n == null ? MAPPER.missingNode() : n.path("error");
		if (e.isMissingNode() && status == 200)
			return;
		int code = e.path("code").asInt(status);
		String msg = e.path("message").asText("HTTP " + status) + (e.path("details").size() > 0 ? " " + e.get("details") : "");
		if (code == 498 || code == 499 || code == 401 || code == 403)
			throw new EsriSecurityException(-10001, msg);
		if (securityErrors)
			throw new EsriSecurityException(code, msg);
		throw new IOException(msg);
	}
}
