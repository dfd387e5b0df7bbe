package com.esri.agol;

import com.esri.agol.common.IPortalData;

import java.util.List;

/**
 * The portals the plug-in knows and which of them is active; listeners hear when the active portal
 * changes.
 */
public interface IPortalManager {

	List<IPortalData> getPortals();

	IPortalData getActivePortal();

	void setActivePortal(IPortalData portal);

	/** The portal at url (protocol ignored) signed in as user, or any portal at url when user is null. */
	IPortalData findPortal(String url, String user);

	IPortalData createPortal(String url);

	void addListener(IPortalManagerListener listener);

	void removeListener(IPortalManagerListener listener);
}
