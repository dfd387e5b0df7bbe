package com.esri.agol.common;

/**
 * PortalData notifies after a successful signIn, once the user and client have been replaced.
 */
public interface IPortalStatusListener {

	/** Called when the portal has been signed in or out. */
	void statusChanged(IPortalData portal);
}
