// Stand-in for CityEngine's UpdateCheck: the web links of the application, by key.
package com.procedural.cityengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class UpdateCheck {
	private static final String[][] LINKS = {
			{ "url.terms.basemap", "https://www.esri.com/en-us/legal/terms/full-master-agreement" },
			{ "url.terms.elevation", "https://www.esri.com/en-us/legal/terms/full-master-agreement" },
			{ "url.terms.openstreetmap", "https://www.openstreetmap.org/copyright" },
			{ "url.arcgisonline.trial", "https://www.arcgis.com/features/free-trial.html" } };

	public static Map<String, URL> getURLs() {
		Map<String, URL> urls = new HashMap<>();
		try {
			for (String[] link : LINKS)
				urls.put(link[0], new URL(link[1]));
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		return urls;
	}
}
