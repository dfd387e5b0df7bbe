// Stand-in for the ArcGIS Runtime's AGOLMapService: basemap export and elevation exportImage at the stand-in server (system property standin.base).
package com.esri.core.extensions;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ByteArrayHandler;
import com.esri.core.internal.io.handler.HttpHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.io.UserCredentials;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class AGOLMapService {
	private static final String ELEVATION = "WorldElevation/Terrain/ImageServer";

	private static String services() {
		return System.getProperty("standin.base") + "/arcgis/rest/services/";
	}

	private static Map<String, Object> params(SpatialReference bboxSR, SpatialReference imageSR, String format, double[] bbox, int width,
			int height, String f) {
		return new TreeMap<>(Map.of("bbox", bbox[0] + "," + bbox[1] + "," + bbox[2] + "," + bbox[3], "bboxSR", bboxSR.toParam(), "imageSR",
				imageSR.toParam(), "size", width + "," + height, "format", format, "f", f));
	}

	private static MapInfo info(String url, Map<String, Object> params, ServiceCredentials credentials) throws IOException {
		JsonNode r = HttpHandler.json(url, params, credentials, false), e = r.path("extent");
		return new MapInfo(r.path("href").asText(), new double[] { e.path("xmin").asDouble(), e.path("ymin").asDouble(),
				e.path("xmax").asDouble(), e.path("ymax").asDouble() });
	}

	public MapInfo getMap(String type, SpatialReference bboxSR, SpatialReference imageSR, String format, double[] bbox, int width,
			int height) throws IOException {
		return info(services() + type + "/MapServer/export", params(bboxSR, imageSR, format, bbox, width, height, "json"), null);
	}

	public String getUrl(String type, SpatialReference bboxSR, SpatialReference imageSR, String format, double[] bbox, int width,
			int height) {
		return HttpHandler.url(services() + type + "/MapServer/export", params(bboxSR, imageSR, format, bbox, width, height, "image"));
	}

	public MapInfo getElevation(SpatialReference bboxSR, SpatialReference imageSR, String format, double[] bbox, int width, int height,
			ServiceCredentials credentials) throws IOException {
		return info(services() + ELEVATION + "/exportImage", params(bboxSR, imageSR, format, bbox, width, height, "json"), credentials);
	}

	public String getElevationUrl(SpatialReference bboxSR, SpatialReference imageSR, String format, double[] bbox, int width, int height) {
		return HttpHandler.url(services() + ELEVATION + "/exportImage", params(bboxSR, imageSR, format, bbox, width, height, "image"));
	}

	public InputStream getImage(MapInfo info, ServiceCredentials credentials) throws IOException {
		return ByteArrayHandler.requestInputStream(info.href, null, credentials).getContent();
	}

	/** A token for the elevation service, checked by reading the service (it answers only entitled users). */
	public ServiceCredentials getElevationServiceCredentials(UserCredentials user) throws IOException {
		ServiceCredentials c = ServiceCredentials.getInstance(services() + ELEVATION, user);
		HttpHandler.json(services() + ELEVATION, Map.of(), c, false);
		return c;
	}
}
