// Stand-in for a hosted ArcGIS feature service: layers, query, edits by global id, per-layer generations and sync replicas.
package standin.server;

import static standin.server.StandInServer.M;
import static standin.server.StandInServer.json;
import static standin.server.StandInServer.obj;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.locationtech.proj4j.CoordinateTransform;

class FeatureServer {
	static final Pattern COND = Pattern.compile("\\s*(\\w+)\\s*(=|<>|!=|>=|<=|>|<)\\s*('(?:[^']|'')*'|[-+\\d.eE]+)\\s*");

	static class Feat {
		final String gid;
		final int oid;
		final long created;
		long gen;
		ObjectNode attrs;
		JsonNode geom;

		Feat(String gid, int oid, long gen) {
			this.gid = gid;
			this.oid = oid;
			created = this.gen = gen;
		}
	}

	static class Layer {
		final ObjectNode def;
		final int id;
		final String oidField, gidField;
		final Map<String, Feat> feats = new LinkedHashMap<>();
		final List<Feat> deleted = new ArrayList<>();
		long gen;
		int nextOid = 1;

		Layer(ObjectNode def) {
			this.def = def;
			id = def.get("id").asInt();
			for (JsonNode f : def.get("fields")) {
				ObjectNode o = (ObjectNode)f;
				boolean system = f.get("type").asText().matches("esriFieldType(OID|GlobalID)");
				o.put("alias", f.path("alias").asText(f.get("name").asText())).put("editable", !system).put("nullable", !system).putNull("domain");
			}
			oidField = field("esriFieldTypeOID");
			gidField = field("esriFieldTypeGlobalID");
		}

		String field(String type) {
			for (JsonNode f : def.get("fields")) if (f.get("type").asText().equals(type)) return f.get("name").asText();
			return null;
		}
	}

	record Replica(String id, String name, String owner, long created, Map<Integer, Long> gens) {}

	final String name;
	final boolean secured, sync;
	final int wkid;
	final List<Layer> layers = new ArrayList<>();
	final Map<String, Replica> replicas = new LinkedHashMap<>();

	FeatureServer(String name, ObjectNode def) {
		this.name = name;
		secured = def.path("secured").asBoolean();
		sync = def.path("syncEnabled").asBoolean();
		wkid = def.get("wkid").asInt();
		for (JsonNode l : def.get("layers")) {
			Layer layer = new Layer((ObjectNode)l);
			layers.add(layer);
			edit(layer, l.get("features"), M.createArrayNode(), List.of());
			((ObjectNode)l).remove("features");
		}
	}

	static String key(String gid) {
		return gid.replaceAll("[{}\\s]", "").toUpperCase();
	}

	Layer layer(int id) {
		return layers.stream().filter(l -> l.id == id).findFirst().orElseThrow(() -> new StandInServer.Err(400, "Invalid layer id: " + id));
	}

	synchronized Object handle(String rest, Map<String, String> p, ObjectNode user) {
		if (secured && user == null) throw new StandInServer.Err(499, "Token Required");
		Matcher m = Pattern.compile("/(\\d+)(/query|/applyEdits)?").matcher(rest);
		if (rest.isEmpty()) return info();
		if (m.matches()) {
			Layer l = layer(Integer.parseInt(m.group(1)));
			if (m.group(2) == null) return layerInfo(l);
			if (m.group(2).equals("/query")) return query(l, p);
			// Layers without a global id field reject every edit, whereas an ArcGIS feature layer
			// without one is still edited by object id.
			if (l.gidField == null) throw new StandInServer.Err(400, "Editing is not supported by this layer.");
			// Deletes are always global ids, given as a JSON array or a comma list. ArcGIS
			// applyEdits takes object ids there unless useGlobalIds is true, a parameter this stub
			// ignores.
			List<String> deletes = p.getOrDefault("deletes", "").startsWith("[") ? ids(json(p.get("deletes"))) : List.of(p.getOrDefault("deletes", "").split(","));
			return edit(l, json(p.get("adds")), json(p.get("updates")), deletes.stream().filter(s -> !s.isBlank()).collect(Collectors.toList()));
		}
		if (!sync) throw new StandInServer.Err(400, "Sync is not enabled for this service.");
		if (rest.equals("/replicas")) {
			ArrayNode r = M.createArrayNode();
			replicas.values().forEach(x -> r.add(obj("replicaName", x.name, "replicaID", x.id)));
			return r;
		}
		if (rest.equals("/createReplica")) {
			Replica r = new Replica(UUID.randomUUID().toString(), p.getOrDefault("replicaName", "replica"), user == null ? null : user.get("username").asText(),
					System.currentTimeMillis(), new LinkedHashMap<>());
			Matcher d = Pattern.compile("\\d+").matcher(p.getOrDefault("layers", ""));
			while (d.find()) r.gens.put(layer(Integer.parseInt(d.group())).id, layer(Integer.parseInt(d.group())).gen);
			if (r.gens.isEmpty()) throw new StandInServer.Err(400, "No layers for the replica.");
			replicas.put(r.id, r);
			ObjectNode o = replica(r);
			if (!"registerExistingData".equals(p.get("dataFormat"))) {
				ArrayNode ls = o.putArray("layers");
				r.gens.keySet().forEach(id -> ls.add(obj("id", id, "features", changes(layer(id), 0, true).path("features").get("adds"))));
			}
			return o;
		}
		Matcher rm = Pattern.compile("/replicas/([^/]+)").matcher(rest);
		if (rm.matches()) {
			Replica r = replica(rm.group(1));
			return replica(r).put("replicaOwner", r.owner).put("creationDate", r.created);
		}
		if (rest.equals("/unRegisterReplica")) {
			replicas.remove(replica(p.get("replicaID")).id);
			return obj("success", true);
		}
		if (rest.equals("/synchronizeReplica")) return synchronize(replica(p.get("replicaID")), p);
		throw new StandInServer.Err(404, "Not found: " + rest);
	}

	Replica replica(String id) {
		Replica r = id == null ? null : replicas.get(id.replaceAll("[{}]", "").toLowerCase());
		if (r == null) throw new StandInServer.Err(400, "Replica " + id + " does not exist.");
		return r;
	}

	ObjectNode replica(Replica r) {
		ArrayNode gens = M.createArrayNode();
		r.gens.forEach((id, gen) -> gens.add(obj("id", id, "serverGen", gen)));
		return obj("replicaName", r.name, "replicaID", r.id, "replicaServerGen", r.gens.values().stream().mapToLong(g -> g).max().orElse(0), "layerServerGens", gens,
				"syncModel", "perLayer", "transportType", "esriTransportTypeEmbedded", "responseType", "esriReplicaResponseTypeData");
	}

	Object synchronize(Replica r, Map<String, String> p) {
		String dir = p.getOrDefault("syncDirection", "bidirectional");
		Map<Integer, Long> since = new LinkedHashMap<>();
		for (JsonNode x : json(p.get("syncLayers"))) since.put(layer(x.get("id").asInt()).id, x.path("serverGen").asLong(r.gens.getOrDefault(x.get("id").asInt(), 0L)));
		if (since.isEmpty()) r.gens.forEach((id, gen) -> since.put(id, p.containsKey("replicaServerGen") ? Long.parseLong(p.get("replicaServerGen")) : gen));
		ArrayNode results = M.createArrayNode(), edits = M.createArrayNode();
		if (!dir.equals("download") && !dir.equals("snapshot"))
			for (JsonNode e : json(p.get("edits"))) {
				JsonNode f = e.path("features");
				results.add(edit(layer(e.get("id").asInt()), f.path("adds"), f.path("updates"), ids(f.path("deleteIds"))).put("id", e.get("id").asInt()));
			}
		if (!dir.equals("upload")) since.forEach((id, gen) -> edits.add(changes(layer(id), gen, dir.equals("snapshot"))));
		since.keySet().forEach(id -> r.gens.put(id, layer(id).gen));
		ObjectNode o = replica(r).put("syncDirection", dir);
		o.set("edits", edits);
		if (results.size() > 0) o.set("editResults", results);
		return o;
	}

	static List<String> ids(JsonNode a) {
		List<String> r = new ArrayList<>();
		a.forEach(x -> r.add(x.asText()));
		return r;
	}

	/** Edits since generation `since` (everything as adds for a snapshot): features added, updated and deleted after it. */
	ObjectNode changes(Layer l, long since, boolean snapshot) {
		ArrayNode adds = M.createArrayNode(), updates = M.createArrayNode(), deletes = M.createArrayNode();
		for (Feat f : l.feats.values())
			if (snapshot || f.gen > since) (snapshot || f.created > since ? adds : updates).add(feature(f, null, wkid, null));
		if (!snapshot) for (Feat f : l.deleted) if (f.gen > since && f.created <= since) deletes.add(f.gid);
		return obj("id", l.id, "features", obj("adds", adds, "updates", updates, "deleteIds", deletes));
	}

	ObjectNode feature(Feat f, List<String> fields, int sr, CoordinateTransform t) {
		ObjectNode a = M.createObjectNode();
		f.attrs.fields().forEachRemaining(e -> {
			if (fields == null || fields.contains(e.getKey())) a.set(e.getKey(), e.getValue());
		});
		ObjectNode o = obj("attributes", a);
		if (f.geom != null && sr > 0) {
			ObjectNode g = f.geom.deepCopy();
			// Only polygon rings are projected to outSR; other geometry types come back in the
			// service's own coordinates, whereas ArcGIS projects every geometry.
			if (t != null) for (JsonNode ring : g.path("rings")) for (JsonNode pt : ring) {
				double[] q = Maps.pt(t, pt.get(0).asDouble(), pt.get(1).asDouble());
				((ArrayNode)pt).removeAll().add(q[0]).add(q[1]);
			}
			o.set("geometry", g);
		}
		return o;
	}

	/** Applies one edit batch (adds, updates and deletes by global id) as a new generation of the layer. */
	ObjectNode edit(Layer l, JsonNode adds, JsonNode updates, List<String> deletes) {
		long gen = ++l.gen;
		ArrayNode ar = M.createArrayNode(), ur = M.createArrayNode(), dr = M.createArrayNode();
		for (JsonNode a : adds) {
			ObjectNode attrs = attributes(l, a.path("attributes"), true);
			String gid = "{" + key(l.gidField != null && attrs.hasNonNull(l.gidField) ? attrs.get(l.gidField).asText() : UUID.randomUUID().toString()) + "}";
			Feat f = new Feat(gid, l.nextOid++, gen);
			f.attrs = attrs.put(l.oidField, f.oid);
			if (l.gidField != null) attrs.put(l.gidField, gid);
			f.geom = a.get("geometry");
			l.feats.put(key(gid), f);
			l.deleted.removeIf(d -> d.gid.equals(gid));
			ar.add(obj("objectId", f.oid, "globalId", gid, "success", true));
		}
		for (JsonNode u : updates) {
			// Updates are found by global id only, and any object id in them is ignored; ArcGIS
			// matches updates by object id unless useGlobalIds is true.
			String gid = u.path("attributes").path(l.gidField).asText("");
			Feat f = l.feats.get(key(gid));
			if (f == null) {
				ur.add(missing(gid));
				continue;
			}
			ObjectNode attrs = attributes(l, u.path("attributes"), false);
			attrs.remove(List.of(l.oidField, l.gidField));
			f.attrs.setAll(attrs);
			if (u.hasNonNull("geometry")) f.geom = u.get("geometry");
			f.gen = gen;
			ur.add(obj("objectId", f.oid, "globalId", f.gid, "success", true));
		}
		for (String gid : deletes) {
			Feat f = l.feats.remove(key(gid));
			if (f == null) {
				dr.add(missing(gid));
				continue;
			}
			f.gen = gen;
			l.deleted.add(f);
			dr.add(obj("objectId", f.oid, "globalId", f.gid, "success", true));
		}
		return obj("addResults", ar, "updateResults", ur, "deleteResults", dr);
	}

	static ObjectNode missing(String gid) {
		return obj("objectId", -1, "globalId", gid, "success", false, "error", obj("code", 1019, "description", "Object is missing."));
	}

	/** The given attributes of the layer's fields, absent ones as null if all. */
	static ObjectNode attributes(Layer l, JsonNode in, boolean all) {
		ObjectNode o = M.createObjectNode();
		for (JsonNode f : l.def.get("fields")) {
			String n = f.get("name").asText();
			if (all || in.has(n)) o.set(n, in.get(n));
		}
		return o;
	}

	ObjectNode info() {
		ArrayNode ls = M.createArrayNode();
		double[] e = null;
		for (Layer l : layers) {
			ls.add(obj("id", l.id, "name", l.def.get("name").asText(), "parentLayerId", -1, "defaultVisibility", true, "geometryType", l.def.get("geometryType")));
			e = union(e, extent(l));
		}
		ObjectNode o = obj("currentVersion", 11.3, "serviceDescription", name, "hasVersionedData", false, "supportsDisconnectedEditing", sync, "syncEnabled", sync,
				"capabilities", sync ? "Query,Create,Update,Delete,Editing,Sync" : "Query", "maxRecordCount", 1000, "spatialReference", Maps.sr(wkid),
				"fullExtent", e == null ? null : Maps.extent(e, wkid), "initialExtent", e == null ? null : Maps.extent(e, wkid), "units", wkid == 4326 ? "esriDecimalDegrees" : "esriMeters",
				"layers", ls, "tables", M.createArrayNode());
		if (sync) o.set("syncCapabilities", obj("supportsAsync", false, "supportsRegisteringExistingData", true, "supportsSyncDirectionControl", true,
				"supportsPerLayerSync", true, "supportsPerReplicaSync", false, "supportsSyncModelNone", false, "supportsRollbackOnFailure", false));
		return o;
	}

	ObjectNode layerInfo(Layer l) {
		double[] e = extent(l);
		ObjectNode o = l.def.deepCopy();
		o.setAll(obj("currentVersion", 11.3, "type", "Feature Layer", "hasZ", false, "hasM", false, "objectIdField", l.oidField, "globalIdField", l.gidField,
				"typeIdField", null, "types", List.of(), "extent", e == null ? null : Maps.extent(e, wkid), "capabilities", sync ? "Query,Create,Update,Delete,Editing,Sync" : "Query",
				"maxRecordCount", 1000, "hasAttachments", false, "supportsApplyEditsWithGlobalIds", l.gidField != null, "syncCanReturnChanges", sync));
		return o;
	}

	static double[] extent(Layer l) {
		double[] e = null;
		for (Feat f : l.feats.values()) for (JsonNode ring : f.geom == null ? M.createArrayNode() : f.geom.path("rings")) for (JsonNode pt : ring) {
			double x = pt.get(0).asDouble(), y = pt.get(1).asDouble();
			e = union(e, new double[] { x, y, x, y });
		}
		return e;
	}

	static double[] union(double[] a, double[] b) {
		return a == null ? b : b == null ? a : new double[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3]) };
	}

	/** Query: where (1=1 or `FIELD op value` conditions joined with AND), objectIds, outFields, returnGeometry, outSR, returnIdsOnly, returnCountOnly, paging. */
	ObjectNode query(Layer l, Map<String, String> p) {
		// There is no spatial filter: geometry, spatialRel, orderByFields and any other parameter
		// not in the list above are ignored, unlike ArcGIS.
		List<String> oids = List.of(p.getOrDefault("objectIds", "").split("\\s*,\\s*"));
		List<Feat> hits = l.feats.values().stream().filter(f -> where(p.get("where"), f.attrs) && (oids.get(0).isEmpty() || oids.contains(String.valueOf(f.oid))))
				.collect(Collectors.toList());
		if ("true".equals(p.get("returnCountOnly"))) return obj("count", hits.size());
		if ("true".equals(p.get("returnIdsOnly"))) return obj("objectIdFieldName", l.oidField, "objectIds", hits.stream().map(f -> f.oid).collect(Collectors.toList()));
		int off = StandInServer.num(p, "resultOffset", 0), n = StandInServer.num(p, "resultRecordCount", 1000), outSR = Maps.wkid(p.get("outSR"), wkid);
		String of = p.getOrDefault("outFields", "").replace(" ", "");
		List<String> fields = of.equals("*") ? null : new ArrayList<>(List.of((l.oidField + "," + of).split(",")));
		ArrayNode fs = M.createArrayNode(), fieldDefs = M.createArrayNode();
		CoordinateTransform t = Maps.tf(wkid, outSR);
		hits.stream().skip(off).limit(n).forEach(f -> fs.add(feature(f, fields, "false".equals(p.get("returnGeometry")) ? 0 : outSR, t)));
		for (JsonNode f : l.def.get("fields")) if (fields == null || fields.contains(f.get("name").asText())) fieldDefs.add(f);
		return obj("objectIdFieldName", l.oidField, "globalIdFieldName", l.gidField, "geometryType", l.def.get("geometryType"), "spatialReference", Maps.sr(outSR),
				"fields", fieldDefs, "features", fs, "exceededTransferLimit", off + n < hits.size());
	}

	static boolean where(String w, ObjectNode attrs) {
		if (w == null || w.isBlank() || w.replace(" ", "").equals("1=1")) return true;
		for (String c : w.split("(?i)\\s+and\\s+")) {
			Matcher m = COND.matcher(c);
			if (!m.matches()) throw new StandInServer.Err(400, "Unable to complete operation: invalid where clause " + w);
			JsonNode v = attrs.path(m.group(1));
			String lit = m.group(3);
			int cmp = lit.startsWith("'") ? v.asText().compareTo(lit.substring(1, lit.length() - 1).replace("''", "'")) : Double.compare(v.asDouble(), Double.parseDouble(lit));
			boolean ok = switch (m.group(2)) {
				case "=" -> cmp == 0;
				case "<>", "!=" -> cmp != 0;
				case ">" -> cmp > 0;
				case "<" -> cmp < 0;
				case ">=" -> cmp >= 0;
				default -> cmp <= 0;
			};
			if (!ok || v.isNull() || v.isMissingNode()) return false;
		}
		return true;
	}
}
