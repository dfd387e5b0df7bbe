/*
 * Describes a tiling scheme (tile size in pixels, origin, coordinate system and levels of detail),
 * either read from JSON with Jackson or built from a single extent by fromData. Jackson fills the
 * public fields and, by its setter convention, passes the spatial reference object to
 * setSpatialReference, which turns its latestWkid into an EPSG coordinate system. Both factories
 * call validate() before returning, so a returned scheme has a coordinate system, positive tile
 * size and levels numbered from zero with strictly shrinking resolution.
 */
package com.esri.agol.mapstreaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;

//TODO: Support different dpis
@JsonIgnoreProperties(ignoreUnknown = true)
public class TileInfo {

	//REST fields:
	@JsonIgnoreProperties("wkid")
	public static class SpatialReference {
		/**
		 * Only this id is used to build the EPSG code; the plain "wkid" property is ignored.
		 */
		public int latestWkid;
	}

	/**
	 * A level's resolution is map units per pixel; validate() requires level to equal its index in
	 * lods.
	 */
	public static class LoD {
		public int level;
		public double resolution;
		public double scale;
	}

	public static class Origin {
		public double x, y;
	}

	/**
	 * Pixel width (cols) and height (rows) of one tile; validate() rejects zero or negative
	 * values.
	 */
	public int rows, cols;
	public Origin origin;
	public CoordSys coordSys;
	public ArrayList<LoD> lods = new ArrayList<>();
	public int dpi = 96;

	private static final double INCH_2_METER = 0.0254; 
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	
	/**
	 * Replaces coordSys outright; a ProjectionException from the lookup leaves the previous value
	 * in place.
	 */
	public void setSpatialReference(SpatialReference sr) throws ProjectionException {
		String authCode = "EPSG:" + Integer.toString(sr.latestWkid);
		coordSys = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, authCode);
	}
	
	public static TileInfo fromData(CoordSys coordSys, double left, double top, double width, int cols, int rows) throws MapStreamingException {
		// A missing or unprojected system is rejected here with IllegalArgumentException rather
		// than the MapStreamingException that validate() would give.
		if (coordSys == null || "No_Projection".equals(coordSys.getAuthority()))
			throw new IllegalArgumentException("TileInfo needs a proper CoordSys to work");
		
		TileInfo result = new TileInfo();
		result.coordSys = coordSys;
		result.cols = cols;
		result.rows = rows;
		result.origin = new Origin();
		result.origin.x = left;
		result.origin.y = top;
		
		LoD lod = new LoD();
		lod.level = 0;
		// For example, width 1000 over 500 columns gives 2 map units per pixel.
		lod.resolution = width / cols;
		// The divisor is the size of one pixel at dpi in map units; with toMeter 1 and dpi 96 it
		// is 0.0254/96 ≈ 0.000265, so resolution 2 gives scale ≈ 7559.
		lod.scale = (lod.resolution) / (INCH_2_METER / coordSys.getToMeter() / result.dpi);
		result.lods.add(lod);
		
		// With one level 0, both ordering checks pass, so only the tile size can fail here.
		result.validate();
		return result;
	}
	
	public static TileInfo fromJson(Path file) throws MapStreamingException {
		try {
			// Any IOException, from opening the file or from parsing, is wrapped into a
			// MapStreamingException.
			return fromStream(new FileInputStream(file.toFile()));
		} catch (IOException e) {
			throw new MapStreamingException("Could not read and parse TileInfo.", e);
		}
	}

	private static TileInfo fromStream(InputStream jsonStream) throws IOException, MapStreamingException {
		TileInfo result = MAPPER.readValue(jsonStream, TileInfo.class);
		result.validate();
		return result;
	}
	
	public void validate() throws MapStreamingException {
		if (coordSys == null)
			throw new MapStreamingException("Cannot handle tile service: Unknown reference system.");
		
		if (rows <= 0 || cols <= 0)
			throw new MapStreamingException("Tile service is invalid: Tiles have invalid resolution.");
		
		if (lods.isEmpty())
			throw new MapStreamingException("Tile service is invalid: TileInfo doesn't contain lod information.");
		
		//check that lod.level is sorted 
		for (int i = 0; i < lods.size(); i++) {
			// Levels must run 0, 1, 2 and so on; for example [0, 2] fails at index 1.
			if (lods.get(i).level != i) {
				throw new MapStreamingException("Cannot handle tile service: TileInfo.lods are not sorted by level.");
			}
		}
		
		//check that lod.resolution is sorted 
		double lastRes = lods.get(0).resolution;
		for (int i = 1; i < lods.size(); i++) {
			// Equal neighbours also fail, so 4.0, 2.0, 2.0 is rejected.
			if (lastRes <= lods.get(i).resolution) {
				throw new MapStreamingException("Cannot handle tile service: TileInfo.lods are not sorted by decreasing resolution.");
			}
			lastRes = lods.get(i).resolution;
		}
	}
}
