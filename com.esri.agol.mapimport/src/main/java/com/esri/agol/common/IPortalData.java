package com.esri.agol.common;

import com.esri.core.extensions.XPortal;
import com.esri.core.portal.PortalUser;

/**
 * One portal the manager knows, with its client and sign-in state.
 */
public interface IPortalData {

	String getURL();

	/** The client of this portal, with the credentials of the signed-in user if any. */
	XPortal getPortal();

	boolean isSignedIn();

	/** The signed-in user, null when signed out. */
	PortalUser getUser();

	/**
	 * Reads the portal info through the current client; any failure there propagates to the
	 * caller.
	 */
	String getBasemapGalleryGroupQuery() throws Exception;

	/** Signs in; throws with the server's message on failure. */
	void signIn(String user, String password) throws Exception;

	/**
	 * Asks the user to sign in unless already signed in.
	 * @param activate make this the active portal after signing in
	 * @return whether the portal is signed in
	 */
	boolean openSignInDialog(boolean activate);

	void addPortalStatusListener(IPortalStatusListener listener);

	void removePortalStatusListener(IPortalStatusListener listener);
}
