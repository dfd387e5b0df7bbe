// Stand-in for Eclipse's FileLocator (needs OSGi): file: URLs as they are, jar entries extracted to a temporary directory.
package org.eclipse.core.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Unlike Eclipse, which converts bundleentry and bundleresource URLs, this converts only jar: URLs
 * and returns every other protocol unchanged.
 */
public final class FileLocator {
	public static URL toFileURL(URL url) throws IOException {
		if (!"jar".equals(url.getProtocol())) return url;
		JarURLConnection c = (JarURLConnection) url.openConnection();
		c.setUseCaches(false);
		String name = c.getEntryName();
		Path dir = Files.createTempDirectory("bundle");
		try (JarFile jar = c.getJarFile()) {
			for (JarEntry e : Collections.list(jar.entries()))
				if (!e.isDirectory() && e.getName().startsWith(name)) {
					Path p = dir.resolve(e.getName());
					Files.createDirectories(p.getParent());
					try (InputStream in = jar.getInputStream(e)) {
						Files.copy(in, p);
					}
				}
		}
		return dir.resolve(name).toUri().toURL();
	}
}
