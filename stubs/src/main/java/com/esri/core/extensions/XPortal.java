// Stand-in for the ArcGIS Runtime's portal client: sharing/rest requests with the token generated from the user's credentials.
package com.esri.core.extensions;

import com.esri.core.internal.io.handler.ByteArrayHandler;
import com.esri.core.internal.io.handler.HttpHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;
import com.esri.core.portal.PortalUser;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class XPortal {
	private final String url;
	private final UserCredentials credentials;
	private ServiceCredentials token;

	public XPortal(String url, UserCredentials credentials) {
		this.url = url;
		this.credentials = credentials;
	}

	public String getUrl() {
		return url;
	}

	public UserCredentials getCredentials() {
		return credentials;
	}

	/** Signs in on first use: generateToken with the credentials. */
	private synchronized ServiceCredentials token() throws EsriSecurityException {
		if (credentials != null && token == null)
			token = ServiceCredentials.generate(url + "/sharing/rest/generateToken", credentials);
		return token;
	}

	/** A GET of sharing/rest/PATH answered with JSON. */
	public JsonNode request(String path, Map<String, ?> params) throws IOException {
		return HttpHandler.json(url + "/sharing/rest/" + path, params, token(), false);
	}

	public PortalInfo fetchPortalInfo() throws IOException {
		return new PortalInfo(request("portals/self", Map.of()));
	}

	public PortalUser fetchUser() throws IOException {
		JsonNode user = request("portals/self", Map.of()).get("user");
		return user == null ? null : new PortalUser(user);
	}

	public PortalQueryResultSet<PortalGroup> findGroups(PortalQueryParams params) throws IOException {
		return new PortalQueryResultSet<>(request("community/groups", params.toParams(params.getQuery())), params,
				n -> new PortalGroup(this, n));
	}

	public InputStream fetchItemData(PortalItem item) throws IOException {
		return ByteArrayHandler.requestInputStream(url + "/sharing/rest/content/items/" + item.getItemId() + "/data",
				Map.of("f", "json"), token()).getContent();
	}

	public FeatureService getFeatureService(PortalItem item) throws IOException {
		return FeatureService.getFeatureService(item.getUrl(), credentials);
	}

	public static boolean compareUrlIgnoreProtocol(String a, String b) {
		return a != null && b != null && strip(a).equalsIgnoreCase(strip(b));
	}

	private static String strip(String url) {
		return url.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/+$", "");
	}
}
