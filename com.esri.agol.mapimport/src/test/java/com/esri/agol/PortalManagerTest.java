/*
 * Checks sign-in against StandInServer on a free port: a wrong password throws with the server's
 * message and leaves the portal signed out, while the right one signs in.
 */
package com.esri.agol;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import com.esri.agol.common.IPortalData;
import com.esri.agol.mapimport.Activator;

import standin.server.StandInServer;

public class PortalManagerTest {

	@Test
	public void signsInWithTheServersToken() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the server can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer.main(new String[] { "" + port, "../stubs/data" });
		Activator.getDefault().getPreferenceStore().setDefault(PortalManager.PORTAL_URL, "http://localhost:" + port);
		IPortalData portal = new PortalManager().getActivePortal();
		try {
			portal.signIn("alice", "wrong");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid username or password"));
		}
		assertFalse(portal.isSignedIn());
		portal.signIn("alice", "alice123");
		assertTrue(portal.isSignedIn());
		assertEquals("alice", portal.getPortal().getCredentials().getUserName());
		assertNull(portal.getUser().getOrganizationId());
	}
}
