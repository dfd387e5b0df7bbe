// Stand-in for the ArcGIS Runtime's feature service client: service/layer JSON, query, replicas, synchronizeReplica and applyEdits over REST.
package com.esri.core.extensions;

import static com.esri.core.internal.io.handler.HttpHandler.MAPPER;
import static com.esri.core.internal.io.handler.HttpHandler.text;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.VertexDescriptionDesignerImpl;
import com.esri.core.internal.io.handler.HttpHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.value.Layer;
import com.esri.core.internal.value.RestInfo;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FeatureService {
	public enum SyncDirection {
		download, snapshot
	}

	private final String url;
	private final ServiceCredentials credentials;
	private final boolean onPremise;
	private final JsonNode json;
	private final List<Layer> layers = new ArrayList<>();

	private FeatureService(String url, ServiceCredentials credentials, boolean onPremise) throws IOException {
		this.url = url;
		this.credentials = credentials;
		this.onPremise = onPremise;
		json = get("", Map.of());
		for (JsonNode l : json.path("layers"))
			layers.add(new Layer(l));
	}

	/** Reads the service; a secured one without valid credentials raises EsriSecurityException -10001. */
	public static FeatureService getFeatureService(String url, UserCredentials user) throws IOException {
		boolean onPremise = RestInfo.getRestInfo(url).getOwningSystemURL() == null; // a server not federated with a portal
		return new FeatureService(url, user == null ? null : ServiceCredentials.getInstance(url, user), onPremise);
	}

	private JsonNode get(String path, Map<String, ?> params) throws IOException {
		return HttpHandler.json(url + path, params, credentials, false);
	}

	private JsonNode post(String path, Map<String, ?> params, boolean securityErrors) throws IOException {
		return HttpHandler.json(url + path, params, credentials, true, securityErrors);
	}

	public String getUrl() {
		return url;
	}

	public ServiceCredentials getCredentials() {
		return credentials;
	}

	public boolean isOnPremise() {
		return onPremise;
	}

	public boolean isSyncEnabled() {
		return json.path("syncEnabled").asBoolean();
	}

	public boolean supportsPerLayerSync() {
		return json.path("syncCapabilities").path("supportsPerLayerSync").asBoolean();
	}

	public SpatialReference getSpatialReference() {
		return SpatialReference.fromJson(json.path("spatialReference"));
	}

	public MapGeometry getFullExtent() {
		JsonNode e = json.path("fullExtent");
		return new MapGeometry(new Envelope(e.path("xmin").asDouble(), e.path("ymin").asDouble(), e.path("xmax").asDouble(), e.path("ymax").asDouble()),
				e.has("spatialReference") ? SpatialReference.fromJson(e.get("spatialReference")) : getSpatialReference());
	}

	public List<Layer> getLayers() {
		return layers;
	}

	public Layer getLayer(int id) {
		for (Layer l : layers)
			if (l.getId() == id)
				return l;
		return null;
	}

	public Layer fetchLayerDetails(int id) throws IOException {
		return new Layer(get("/" + id, Map.of()));
	}

	public Layer fetchLayerDetails(Layer layer) throws IOException {
		return fetchLayerDetails(layer.getId());
	}

	/** All features of the layer in the service's spatial reference, one FeatureSet per page. */
	public List<FeatureSet> fetchLayerData(Layer layer) throws IOException {
		List<FeatureSet> sets = new ArrayList<>();
		Map<String, Object> p = new HashMap<>(Map.of("where", "1=1", "outFields", "*", "returnGeometry", "true", "outSR", getSpatialReference().toParam()));
		for (int offset = 0;;) {
			p.put("resultOffset", offset);
			JsonNode r = get("/" + layer.getId() + "/query", p);
			List<Field> fields = new ArrayList<>();
			for (JsonNode f : r.path("fields"))
				fields.add(new Field(f));
			List<Graphic> graphics = graphics(r.path("features"), new ArrayList<>());
			sets.add(new FeatureSet(graphics.toArray(new Graphic[0]), fields,
					r.has("spatialReference") ? SpatialReference.fromJson(r.get("spatialReference")) : getSpatialReference(), text(r, "objectIdFieldName")));
			if (!r.path("exceededTransferLimit").asBoolean() || graphics.isEmpty())
				return sets;
			offset += graphics.size();
		}
	}

	public String findReplica(String name) throws IOException {
		for (JsonNode r : get("/replicas", Map.of()))
			if (name.equals(r.path("replicaName").asText()))
				return r.path("replicaID").asText();
		return null;
	}

	public SyncData getReplicaInfo(String replicaId) throws IOException {
		return syncData(get("/replicas/" + replicaId, Map.of()), replicaId);
	}

	public SyncData createReplica(String name, List<Layer> layers) throws IOException {
		return createReplica(name, layers.stream().map(Layer::getId).collect(Collectors.toList()), "json");
	}

	/** A new replica of the given layers registered for data the client holds already (no features answered). */
	public SyncData createReplicaFromReference(String name, String referenceReplicaId, Map<Integer, Long> layerServerGens) throws IOException {
		return createReplica(name, layerServerGens.keySet(), "registerExistingData");
	}

	private SyncData createReplica(String name, Collection<Integer> layerIds, String dataFormat) throws IOException {
		return syncData(post("/createReplica", Map.of("replicaName", name, "layers", layerIds.stream().map(String::valueOf).collect(Collectors.joining(",")),
				"syncModel", "perLayer", "dataFormat", dataFormat, "returnAttachments", "false", "transportType", "esriTransportTypeEmbedded", "async", "false"),
				false), null);
	}

	public void unregisterReplica(String replicaId) throws IOException {
		post("/unRegisterReplica", Map.of("replicaID", replicaId), false);
	}

	/** Changes of the layers since their generations in data; any error (e.g. an unknown replica) raises EsriSecurityException. */
	public SyncData synchronizeReplica(SyncData data, SyncDirection direction) throws IOException {
		ArrayNode syncLayers = MAPPER.createArrayNode();
		data.getLayerServerGens().forEach((id, gen) -> syncLayers.addObject().put("id", id).put("serverGen", gen).put("syncDirection", direction.name()));
		return syncData(post("/synchronizeReplica", Map.of("replicaID", data.getReplicaId(), "syncDirection", direction.name(), "syncLayers",
				syncLayers.toString()), true), data.getReplicaId());
	}

	/** Uploads adds, updates and deletes (by global id) of each layer; answers their results. */
	public SyncData applyEdits(SyncData data) throws IOException {
		List<LayerUpdate> results = new ArrayList<>();
		for (LayerUpdate u : data.getEdits()) {
			ArrayNode adds = MAPPER.createArrayNode(), updates = MAPPER.createArrayNode();
			u.getAdds().forEach(g -> adds.add(toJson(g)));
			u.getUpdates().forEach(g -> updates.add(toJson(g)));
			JsonNode r = post("/" + u.getLayerId() + "/applyEdits", Map.of("adds", adds.toString(), "updates", updates.toString(), "deletes",
					MAPPER.valueToTree(u.getDeleteIds()).toString(), "useGlobalIds", "true", "rollbackOnFailure", "false"), false);
			LayerUpdate result = new LayerUpdate(u.getLayerId());
			r.path("addResults").forEach(n -> result.addResults.add(new LayerUpdate.UpdateResult(n)));
			r.path("updateResults").forEach(n -> result.updateResults.add(new LayerUpdate.UpdateResult(n)));
			r.path("deleteResults").forEach(n -> result.deleteResults.add(new LayerUpdate.UpdateResult(n)));
			results.add(result);
		}
		return new SyncData(data.getReplicaId(), data.getLayerServerGens(), results);
	}

	/** Replica JSON: layerServerGens plus features as layers[{id, features}] (createReplica) or edits[{id, features:{adds, updates, deleteIds}}]. */
	private static SyncData syncData(JsonNode r, String replicaId) {
		Map<Integer, Long> gens = new LinkedHashMap<>();
		for (JsonNode g : r.path("layerServerGens"))
			gens.put(g.path("id").asInt(), g.path("serverGen").asLong());
		List<LayerUpdate> edits = new ArrayList<>();
		for (JsonNode l : r.path("layers")) {
			LayerUpdate u = new LayerUpdate(l.path("id").asInt());
			graphics(l.path("features"), u.getAdds());
			edits.add(u);
		}
		for (JsonNode l : r.path("edits")) {
			LayerUpdate u = new LayerUpdate(l.path("id").asInt());
			JsonNode f = l.path("features");
			graphics(f.path("adds"), u.getAdds());
			graphics(f.path("updates"), u.getUpdates());
			f.path("deleteIds").forEach(d -> u.getDeleteIds().add(d.asText().replaceAll("[{}]", "")));
			edits.add(u);
		}
		return new SyncData(r.has("replicaID") ? r.get("replicaID").asText() : replicaId, gens, edits);
	}

	@SuppressWarnings("unchecked")
	private static List<Graphic> graphics(JsonNode features, List<Graphic> out) {
		for (JsonNode f : features) {
			Map<String, Object> a = MAPPER.convertValue(f.path("attributes"), LinkedHashMap.class);
			a.replaceAll((k, v) -> v instanceof String s && s.matches("\\{[0-9A-Fa-f-]{36}\\}") ? s.substring(1, 37) : v); // global ids as plain UUIDs
			out.add(new Graphic(polygon(f.get("geometry")), null, a, null));
		}
		return out;
	}

	/** Esri JSON rings (closed) to open paths; null for no or other geometry. */
	private static Polygon polygon(JsonNode g) {
		if (g == null || !g.has("rings"))
			return null;
		boolean z = g.path("hasZ").asBoolean() || g.get("rings").path(0).path(0).size() > 2;
		Polygon p = new Polygon(z ? VertexDescriptionDesignerImpl.getDefaultDescriptor3D() : VertexDescriptionDesignerImpl.getDefaultDescriptor2D());
		Point pt = new Point();
		for (JsonNode ring : g.get("rings")) {
			int n = ring.size() > 1 && ring.get(0).equals(ring.get(ring.size() - 1)) ? ring.size() - 1 : ring.size();
			for (int i = 0; i < n; i++) {
				JsonNode c = ring.get(i);
				pt.setXY(c.get(0).asDouble(), c.get(1).asDouble());
				pt.setZ(c.size() > 2 ? c.get(2).asDouble() : Double.NaN);
				if (i == 0)
					p.startPath(pt);
				else
					p.lineTo(pt);
			}
		}
		return p;
	}

	private static ObjectNode toJson(Graphic g) {
		ObjectNode o = MAPPER.createObjectNode();
		Polygon p = (Polygon) g.getGeometry();
		boolean z = p.getDescription().hasZ();
		ObjectNode geometry = o.putObject("geometry");
		if (z)
			geometry.put("hasZ", true);
		ArrayNode rings = geometry.putArray("rings");
		Point pt = new Point();
		for (int r = 0; r < p.getPathCount(); r++) {
			ArrayNode ring = rings.addArray();
			int start = p.getPathStart(r), n = p.getPathSize(r);
			for (int i = 0; i <= n; i++) { // closed: the first point again
				p.getPoint(start + i % n, pt);
				ArrayNode c = ring.addArray().add(pt.getX()).add(pt.getY());
				if (z)
					c.add(pt.getZ());
			}
		}
		o.set("attributes", MAPPER.valueToTree(g.getAttributes()));
		return o;
	}
}
