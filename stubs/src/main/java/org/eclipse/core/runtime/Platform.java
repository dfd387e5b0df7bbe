// Stand-in for Eclipse's Platform (needs OSGi): bundles are the class path roots holding a plugin.xml and the bundle's package.
package org.eclipse.core.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;

import org.osgi.framework.Bundle;

public final class Platform {
	// The bundle whose plugin.xml lies at the root that also holds the package named like the bundle id; it answers getEntry.
	public static Bundle getBundle(String id) {
		ClassLoader cl = Platform.class.getClassLoader();
		try {
			for (URL pluginXml : Collections.list(cl.getResources("plugin.xml"))) {
				String s = pluginXml.toString(), root = s.substring(0, s.length() - "plugin.xml".length());
				if (entry(root, id.replace('.', '/') + '/') != null)
					return (Bundle) Proxy.newProxyInstance(cl, new Class<?>[] { Bundle.class }, (p, m, a) -> switch (m.getName()) {
						case "getEntry" -> entry(root, (String) a[0]);
						case "equals" -> p == a[0];
						case "hashCode" -> root.hashCode();
						case "toString" -> id;
						// Other Bundle methods throw here; an Eclipse bundle implements them all.
						default -> throw new UnsupportedOperationException(m.getName());
					});
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	private static URL entry(String root, String path) throws IOException {
		URL url = new URL(root + path);
		try (InputStream in = url.openStream()) {
			return url;
		} catch (IOException e) {
			return null;
		}
	}
}
