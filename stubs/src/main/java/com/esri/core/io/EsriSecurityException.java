// Stand-in for the ArcGIS Runtime's EsriSecurityException: a request refused for missing/invalid credentials (code -10001) or an unknown replica.
package com.esri.core.io;

import java.io.IOException;

public class EsriSecurityException extends IOException {
	private final int code;

	public EsriSecurityException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
