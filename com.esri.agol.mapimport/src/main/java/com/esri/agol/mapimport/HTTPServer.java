/*
 * Serves the bundle's html/ folder over HTTP with an embedded Jetty server so a browser widget can
 * load the map page, and reports the port it listens on. The constructor only configures the
 * server. start must run before getLocalPort, and after dispose the instance can no longer be
 * used.
 */
package com.esri.agol.mapimport;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.osgi.framework.Bundle;

public class HTTPServer {
	
	private static final Log LOG = Activator.getDefault().log;
	
	private Server jetty;


	public HTTPServer() {

		// Port 0 lets the system pick a free port at start, and getLocalPort reads the real one.
		jetty = new Server(0);

		ResourceHandler resHandler = createResourceHandler(
				"com.esri.agol.mapimport",
				"html/", "index.html");

		jetty.setHandler(resHandler);
	}
	


	/**
	 * The listener covers a start that happens later and the state check covers one that already
	 * happened. The shared flag keeps the action from running twice if the start completes between
	 * the two.
	 */
	public void runWhenStarted(final Runnable action) {
		
		final AtomicBoolean executed = new AtomicBoolean(false);
		jetty.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
			
			@Override
			public void lifeCycleStarted(LifeCycle event) {
				if (!executed.getAndSet(true)) {
					action.run();
				}
				jetty.removeLifeCycleListener(this);
			}
		});
		
		// the server may already be running, in which case the listener never fires
		String state = jetty.getState();
		if (state.equals(AbstractLifeCycle.STARTED) && !executed.getAndSet(true)) {
			action.run();
		}
	}
	
	
	
	private  ResourceHandler createResourceHandler(String bundleId, String dirName, String welcomeFile) {
		
		ResourceHandler resHandler = new ResourceHandler();

		resHandler.setWelcomeFiles(new String[]{ welcomeFile });
		
		URL file = null;

		Bundle bundle = Platform.getBundle(bundleId);
		URL fileURL = bundle.getEntry(dirName);
		try {
			// Resolves the bundle folder to a file-system path Jetty can serve from. If that
			// fails, only a log entry is written and the handler is left without a resource base.
			file = FileLocator.toFileURL(fileURL);
			
			resHandler.setResourceBase(file.getPath());

		} catch (IOException e) {
			LOG.severe("HTTPServer.buildResourceHandler() cannot find bundle " + e);
		}

		return resHandler;
	}



	public void start() {

		// Failures are only logged, not thrown.
		try {

			jetty.start();

		} catch (Exception e) {

			LOG.severe("com.esri.dashboard.HTTPServer.start() cannot start http server ", e);
		}
	}



	public void stop() {

		try {

			jetty.stop();

		} catch (Exception e) {

			LOG.severe("com.esri.dashboard.HTTPServer.stop() cannot stop http server ", e);

		}
	}



	public void dispose() {

		jetty = null;

	}



	public int getLocalPort() {

		// Meaningful only after start. The first connector is the one created for the port given
		// in the constructor.
		return jetty.getConnectors()[0].getLocalPort();
	}

}
