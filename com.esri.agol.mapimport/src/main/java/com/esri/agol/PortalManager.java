/*
 * Tracks every portal connection the plug-in has created and which one is active, and tells
 * registered listeners when the active one changes. The constructor creates the first portal from
 * the PORTAL_URL preference, or from the public default URL when that preference is empty, so
 * getActivePortal is non-null from the start. Each PortalData starts with a client that has no
 * credentials. Once signIn succeeds, it swaps in a client with credentials and then tells its own
 * status listeners.
 */
package com.esri.agol;

import com.esri.agol.common.IPortalData;
import com.esri.agol.common.IPortalStatusListener;
import com.esri.agol.mapimport.Activator;
import com.esri.core.extensions.XPortal;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.ui.WorkbenchUtilities;

/**
 * The portals known to the plug-in; the active one is first the portal of the preference PORTAL_URL.
 */
public class PortalManager implements IPortalManager {

	// ID used to store the url of the portal this plugin is connecting to
	public static final String PORTAL_URL = "PORTAL_URL"; //$NON-NLS-1$

	/**
	 * Kept in creation order: createPortal appends and this class never removes, so findPortal
	 * returns the earliest match.
	 */
	private final List<IPortalData> portals = new ArrayList<IPortalData>();
	/**
	 * Copy-on-write lets a listener add or remove listeners during notification without disturbing
	 * the loop in setActivePortal.
	 */
	private final CopyOnWriteArrayList<IPortalManagerListener> listeners = new CopyOnWriteArrayList<IPortalManagerListener>();
	private IPortalData activePortal;

	public PortalManager() {
		String url = Activator.getDefault().getPreferenceStore().getString(PORTAL_URL);
		activePortal = createPortal(url.isEmpty() ? "https://www.arcgis.com" : url); //$NON-NLS-1$
	}

	@Override
	public List<IPortalData> getPortals() {
		return portals;
	}

	@Override
	public IPortalData getActivePortal() {
		return activePortal;
	}

	@Override
	public void setActivePortal(IPortalData portal) {
		IPortalData old = activePortal;
		// This compares identity, not equals: setting the same object again sends no notification.
		if (portal == old)
			return;
		activePortal = portal;
		for (IPortalManagerListener l : listeners)
			l.activePortalChanged(portal, old);
	}

	@Override
	public IPortalData findPortal(String url, String user) {
		// A null user accepts any URL match; otherwise the portal must be signed in and its
		// client's user name must equal user exactly.
		for (IPortalData p : portals)
			if (XPortal.compareUrlIgnoreProtocol(p.getURL(), url)
					&& (user == null || p.isSignedIn() && user.equals(p.getPortal().getCredentials().getUserName())))
				return p;
		return null;
	}

	@Override
	public IPortalData createPortal(String url) {
		IPortalData p = new PortalData(url);
		portals.add(p);
		return p;
	}

	@Override
	public void addListener(IPortalManagerListener listener) {
		listeners.addIfAbsent(listener);
	}

	@Override
	public void removeListener(IPortalManagerListener listener) {
		listeners.remove(listener);
	}

	private class PortalData implements IPortalData {
		private final String url;
		private final CopyOnWriteArrayList<IPortalStatusListener> listeners = new CopyOnWriteArrayList<IPortalStatusListener>();
		private XPortal portal;
		private PortalUser user;

		PortalData(String url) {
			this.url = url;
			portal = new XPortal(url, null);
		}

		@Override
		public String getURL() {
			return url;
		}

		@Override
		public XPortal getPortal() {
			return portal;
		}

		@Override
		public boolean isSignedIn() {
			return user != null;
		}

		@Override
		public PortalUser getUser() {
			return user;
		}

		@Override
		public String getBasemapGalleryGroupQuery() throws Exception {
			return portal.fetchPortalInfo().getBasemapGalleryGroupQuery();
		}

		@Override
		public void signIn(String userName, String password) throws Exception {
			UserCredentials credentials = new UserCredentials();
			credentials.setUserAccount(userName, password);
			// The user is fetched through the new client before either field changes, so a failing
			// fetchUser keeps the old client and user and notifies no listener.
			XPortal signedIn = new XPortal(url, credentials);
			user = signedIn.fetchUser();
			portal = signedIn;
			for (IPortalStatusListener l : listeners)
				l.statusChanged(this);
		}

		@Override
		public boolean openSignInDialog(boolean activate) {
			// JFace dialogs block in open, so the result is read after the dialog has closed;
			// cancelling returns false unless the portal was already signed in.
			if (!isSignedIn())
				new SignOnDialog(WorkbenchUtilities.getActiveShell(true), this, activate, PortalManager.this).open();
			return isSignedIn();
		}

		@Override
		public void addPortalStatusListener(IPortalStatusListener listener) {
			listeners.addIfAbsent(listener);
		}

		@Override
		public void removePortalStatusListener(IPortalStatusListener listener) {
			listeners.remove(listener);
		}
	}
}
