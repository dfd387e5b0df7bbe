// Stand-in for ArcGIS Online's map, tile and elevation image services: every image is drawn from map coordinates by one function.
package standin.server;

import static standin.server.StandInServer.M;
import static standin.server.StandInServer.obj;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class Maps {
	static final double ORIGIN = 20037508.342787, RES0 = 156543.03392800014, SCALE0 = 591657527.591555;
	static final int LODS = 20;
	static final Map<Integer, CoordinateReferenceSystem> CRS = new ConcurrentHashMap<>();

	interface Pixel {
		void set(int i, int j, double x, double y);
	}

	final StandInServer server;
	final Map<String, Integer> palettes = new HashMap<>();
	final String elevation;

	Maps(StandInServer server, JsonNode services) {
		this.server = server;
		services.get("mapServices").fields().forEachRemaining(e -> palettes.put(e.getKey(), e.getValue().get(0).asInt() << 16 | e.getValue().get(1).asInt() << 8 | e.getValue().get(2).asInt()));
		elevation = services.get("elevationService").asText();
	}

	/** Colour (RGB) at Web Mercator point (x, y) of a service with base colour `base`: 1 km cells shaded by their column
	 *  (green) and row (blue) modulo 4, 20 m wide lines of a third of the base colour on the cell borders. */
	public static int color(int base, double x, double y) {
		double fx = x - 1000 * Math.floor(x / 1000), fy = y - 1000 * Math.floor(y / 1000);
		int r = base >> 16 & 255, g = base >> 8 & 255, b = base & 255;
		if (fx < 10 || fx >= 990 || fy < 10 || fy >= 990) return (r / 3) << 16 | (g / 3) << 8 | b / 3;
		int i = (int)Math.floorMod((long)Math.floor(x / 1000), 4), j = (int)Math.floorMod((long)Math.floor(y / 1000), 4);
		return r << 16 | Math.max(0, Math.min(255, g - 60 + 40 * i)) << 8 | Math.max(0, Math.min(255, b - 60 + 40 * j));
	}

	/** Elevation in meters at Web Mercator point (x, y): smooth hills. */
	public static float elevation(double x, double y) {
		return (float)(400 + 60 * Math.sin(x / 500) + 40 * Math.cos(y / 700));
	}

	static CoordinateTransform tf(int from, int to) {
		return from == to ? null : new CoordinateTransformFactory().createTransform(crs(from), crs(to));
	}

	static CoordinateReferenceSystem crs(int wkid) {
		return CRS.computeIfAbsent(wkid, k -> new CRSFactory().createFromName("EPSG:" + k));
	}

	static double[] pt(CoordinateTransform t, double x, double y) {
		if (t == null) return new double[] { x, y };
		ProjCoordinate c = t.transform(new ProjCoordinate(x, y), new ProjCoordinate());
		return new double[] { c.x, c.y };
	}

	/** A spatial reference parameter (wkid or {wkid, latestWkid}) as EPSG code; Esri's Web Mercator codes become 3857. */
	static int wkid(String s, int def) {
		if (s == null || s.isBlank()) return def;
		JsonNode j = StandInServer.json(s);
		// A spatial reference given only as wkt has no wkid here and is rejected with 400,
		// although ArcGIS accepts wkt spatial references.
		int w = j.isObject() ? j.path("latestWkid").asInt(j.path("wkid").asInt()) : j.asInt();
		if (w <= 0) throw new StandInServer.Err(400, "Unsupported spatial reference: " + s);
		return w == 102100 || w == 102113 || w == 900913 ? 3857 : w;
	}

	static ObjectNode sr(int wkid) {
		return obj("wkid", wkid == 3857 ? 102100 : wkid, "latestWkid", wkid);
	}

	static ObjectNode extent(double[] e, int wkid) {
		return obj("xmin", e[0], "ymin", e[1], "xmax", e[2], "ymax", e[3], "spatialReference", sr(wkid));
	}

	/** Envelope (xmin, ymin, xmax, ymax) in `to` of envelope b in `from`, from points along its border. */
	static double[] envelope(double[] b, int from, int to) {
		CoordinateTransform t = tf(from, to);
		if (t == null) return b;
		double[] e = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int k = 0; k <= 16; k++) {
			double x = b[0] + (b[2] - b[0]) * k / 16, y = b[1] + (b[3] - b[1]) * k / 16;
			for (double[] q : new double[][] { pt(t, x, b[1]), pt(t, x, b[3]), pt(t, b[0], y), pt(t, b[2], y) }) {
				e[0] = Math.min(e[0], q[0]);
				e[1] = Math.min(e[1], q[1]);
				e[2] = Math.max(e[2], q[0]);
				e[3] = Math.max(e[3], q[1]);
			}
		}
		return e;
	}

	/** Calls px for every pixel (row j = 0 at the top) of a w x h image of extent ext in wkid with its centre in Web Mercator. */
	static void raster(int w, int h, double[] ext, int wkid, Pixel px) {
		CoordinateTransform t = tf(wkid, 3857);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				double[] m = pt(t, ext[0] + (i + .5) * (ext[2] - ext[0]) / w, ext[3] - (j + .5) * (ext[3] - ext[1]) / h);
				px.set(i, j, m[0], m[1]);
			}
	}

	static byte[] image(int base, int w, int h, double[] ext, int wkid, String format) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		raster(w, h, ext, wkid, (i, j, x, y) -> img.setRGB(i, j, color(base, x, y)));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, format, o);
		return o.toByteArray();
	}

	/** Float elevation TIFF; its GDAL metadata tag (42112) holds the items range_min and range_max. */
	static byte[] tiff(int w, int h, double[] ext, int wkid) throws Exception {
		ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		WritableRaster r = cm.createCompatibleWritableRaster(w, h);
		float[] range = { Float.MAX_VALUE, -Float.MAX_VALUE };
		raster(w, h, ext, wkid, (i, j, x, y) -> {
			float e = elevation(x, y);
			r.setSample(i, j, 0, e);
			range[0] = Math.min(range[0], e);
			range[1] = Math.max(range[1], e);
		});
		BufferedImage img = new BufferedImage(cm, r, false, null);
		ImageWriter wr = ImageIO.getImageWritersByFormatName("tiff").next();
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(wr.getDefaultImageMetadata(new ImageTypeSpecifier(img), wr.getDefaultWriteParam()));
		String xml = "<GDALMetadata><Item name=\"range_min\">" + range[0] + "</Item><Item name=\"range_max\">" + range[1] + "</Item></GDALMetadata>";
		dir.addTIFFField(new TIFFField(new TIFFTag("GDALMetadata", 42112, 1 << TIFFTag.TIFF_ASCII), TIFFTag.TIFF_ASCII, 1, new String[] { xml }));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(o)) {
			wr.setOutput(out);
			wr.write(new IIOImage(img, null, dir.getAsMetadata()));
		}
		return o.toByteArray();
	}

	Object handle(String name, String kind, String rest, Map<String, String> p, String path) throws Exception {
		boolean elev = kind.equals("ImageServer");
		if (elev ? !name.equals(elevation) : !palettes.containsKey(name)) throw new StandInServer.Err(404, "Service not found: " + name);
		if (elev) {
			ObjectNode u = server.user(p);
			if (u == null) throw new StandInServer.Err(499, "Token Required");
			if (!u.has("orgId")) throw new StandInServer.Err(403, "You do not have permissions to access this resource or perform this operation.");
		}
		double[] world = { -ORIGIN, -ORIGIN, ORIGIN, ORIGIN };
		if (rest.isEmpty() && elev) return obj("currentVersion", 11.3, "name", name, "serviceDataType", "esriImageServiceDataTypeElevation", "pixelType", "F32",
				"bandCount", 1, "extent", extent(world, 3857), "spatialReference", sr(3857), "capabilities", "Image,Metadata");
		if (rest.isEmpty()) {
			ArrayNode lods = M.createArrayNode();
			for (int l = 0; l < LODS; l++) lods.add(obj("level", l, "resolution", RES0 / (1 << l), "scale", SCALE0 / (1 << l)));
			return obj("currentVersion", 11.3, "serviceDescription", name, "mapName", "Layers", "layers", new Object[] { obj("id", 0, "name", name) },
					"spatialReference", sr(3857), "singleFusedMapCache", true, "tileInfo", obj("rows", 256, "cols", 256, "dpi", 96, "format", "PNG",
							"origin", obj("x", -ORIGIN, "y", ORIGIN), "spatialReference", sr(3857), "lods", lods),
					"initialExtent", extent(world, 3857), "fullExtent", extent(world, 3857), "units", "esriMeters", "capabilities", "Map,Tilemap",
					"supportedImageFormatTypes", "PNG32,PNG24,PNG,JPG", "maxImageWidth", 4096, "maxImageHeight", 4096);
		}
		// Parameters other than bbox, size, bboxSR, imageSR, format and f have no effect here,
		// unlike ArcGIS; these include layers, dpi and transparent.
		if (rest.equals(elev ? "/exportImage" : "/export")) {
			double[] bbox = Arrays.stream(p.getOrDefault("bbox", "").split(",")).filter(s -> !s.isBlank()).mapToDouble(Double::parseDouble).toArray();
			int[] size = Arrays.stream(p.getOrDefault("size", "400,400").split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
			if (bbox.length != 4 || size.length != 2 || size[0] < 1 || size[1] < 1 || size[0] > 4096 || size[1] > 4096)
				throw new StandInServer.Err(400, "Invalid bbox or size");
			int bboxSR = wkid(p.get("bboxSR"), 3857), imageSR = wkid(p.get("imageSR"), bboxSR);
			double[] ext = envelope(bbox, bboxSR, imageSR);
			if (p.getOrDefault("f", "").contains("json")) {
				Map<String, String> q = new TreeMap<>(p);
				q.put("f", "image");
				return obj("href", server.base + path + "?" + StandInServer.query(q), "width", size[0], "height", size[1], "extent", extent(ext, imageSR),
						"scale", (ext[2] - ext[0]) / size[0] * 96 / 0.0254);
			}
			// Elevation export always returns a float TIFF and ignores the format parameter, which
			// in ArcGIS chooses among formats such as TIFF, PNG or LERC.
			if (elev) return new StandInServer.Bin("image/tiff", tiff(size[0], size[1], ext, imageSR));
			// Every format not starting with jp, such as png8, gif or pdf, gives a PNG here,
			// whereas ArcGIS writes the format requested.
			boolean jpg = p.getOrDefault("format", "png").startsWith("jp");
			return new StandInServer.Bin(jpg ? "image/jpeg" : "image/png", image(palettes.get(name), size[0], size[1], ext, imageSR, jpg ? "jpg" : "png"));
		}
		Matcher m = Pattern.compile("/(tile|tilemap)/(\\d+)/(\\d+)/(\\d+)(?:/(\\d+)/(\\d+))?").matcher(rest);
		if (!elev && m.matches()) {
			int l = Integer.parseInt(m.group(2)), row = Integer.parseInt(m.group(3)), col = Integer.parseInt(m.group(4)), n = l < LODS ? 1 << l : 0;
			if (m.group(1).equals("tilemap") && m.group(5) != null) {
				int w = Integer.parseInt(m.group(5)), h = Integer.parseInt(m.group(6));
				ArrayNode data = M.createArrayNode();
				for (int r = row; r < row + h; r++) for (int c = col; c < col + w; c++) data.add(r < n && c < n ? 1 : 0);
				return obj("valid", true, "adjusted", false, "location", obj("left", col, "top", row, "width", w, "height", h), "data", data);
			}
			if (m.group(1).equals("tile") && m.group(5) == null) {
				if (row >= n || col >= n) throw new StandInServer.Err(404, "Tile not found");
				double res = RES0 / n, x0 = -ORIGIN + col * 256 * res, y1 = ORIGIN - row * 256 * res;
				return new StandInServer.Bin("image/png", image(palettes.get(name), 256, 256, new double[] { x0, y1 - 256 * res, x0 + 256 * res, y1 }, 3857, "png"));
			}
		}
		throw new StandInServer.Err(404, "Not found: " + path);
	}
}
