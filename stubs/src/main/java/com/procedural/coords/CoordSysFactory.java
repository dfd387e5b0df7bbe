// Stand-in for CityEngine's CoordSysFactory: coordinate systems by authority code ("EPSG:3857" or bare "3857") or from WKT.
package com.procedural.coords;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.UnknownAuthorityCodeException;

public class CoordSysFactory {
	public enum Format {
		AUTH_CODE, ESRI_PRJ
	}

	private static final CRSFactory CRS = new CRSFactory();
	private static final Map<String, CoordSys> CACHE = new HashMap<>();
	private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\[\"(\\w+)\",\\s*\"?(\\d+)");

	/** @return null if the code or WKT is not known */
	public static synchronized CoordSys getCoordinateSystem(Format format, String text) throws ProjectionException {
		if (text == null) return null;
		String name = null;
		if (format == Format.ESRI_PRJ) {
			// the outermost CS's authority comes last
			for (Matcher m = AUTHORITY.matcher(text); m.find();) name = m.group(1) + ":" + m.group(2);
			if (name == null) return null;
		} else name = text.trim().toUpperCase();
		if (!name.contains(":")) name = "EPSG:" + name;
		if (name.endsWith(":102100")) name = "EPSG:3857";
		CoordSys cs = CACHE.get(name);
		if (cs == null) {
			try {
				cs = new CoordSys(CRS.createFromName(name), name.substring(0, name.indexOf(':')), name.substring(name.indexOf(':') + 1));
			} catch (UnknownAuthorityCodeException e) {
				return null;
			} catch (Proj4jException e) {
				throw new ProjectionException(name + ": " + e.getMessage());
			}
			CACHE.put(name, cs);
		}
		return cs;
	}

	public static CoordSys getUTM_CSforLonLat(double lonDeg, double latDeg) throws ProjectionException {
		int zone = Math.min(60, Math.max(1, (int) Math.floor((lonDeg + 180) / 6) + 1));
		return getCoordinateSystem(Format.AUTH_CODE, (latDeg < 0 ? 32700 : 32600) + zone + "");
	}
}
