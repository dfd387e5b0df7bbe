// Stand-in for the ArcGIS Runtime's UserCredentials: the user name and password a token is generated from.
package com.esri.core.io;

public class UserCredentials {
	private String userName, password;

	public void setUserAccount(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
