// Stand-in for CityEngine's OSM importer parameters (the importer itself is not rebuilt): name to value.
package com.procedural.formats.osm;

import java.util.LinkedHashMap;

public class OSMImportParameters extends LinkedHashMap<String, Object> {
}
