// Stand-in for the ArcGIS Runtime's ServiceCredentials: a user's token for a server, generated at the server's token service.
package com.esri.core.internal.io.handler;

import com.esri.core.internal.value.RestInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.Map;

public class ServiceCredentials {
	public final UserCredentials userCredentials;
	final String token;

	private ServiceCredentials(UserCredentials userCredentials, String token) {
		this.userCredentials = userCredentials;
		this.token = token;
	}

	public static ServiceCredentials getInstance(String serviceUrl, UserCredentials credentials) throws EsriSecurityException {
		try {
			String tokenUrl = RestInfo.getRestInfo(serviceUrl).getTokenServicesUrl();
			return tokenUrl == null ? new ServiceCredentials(credentials, null) : generate(tokenUrl, credentials);
		} catch (EsriSecurityException e) {
			throw e;
		} catch (IOException e) {
			throw new EsriSecurityException(-10001, e.getMessage());
		}
	}

	public static ServiceCredentials generate(String tokenUrl, UserCredentials c) throws EsriSecurityException {
		try {
			Map<String, String> p = Map.of("username", c.getUserName(), "password", c.getPassword(), "client", "requestip");
			return new ServiceCredentials(c, HttpHandler.text(HttpHandler.json(tokenUrl, p, null, true, true), "token"));
		} catch (EsriSecurityException e) {
			throw e;
		} catch (IOException e) {
			throw new EsriSecurityException(-10001, e.getMessage());
		}
	}
}
