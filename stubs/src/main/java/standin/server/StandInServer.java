// Stand-in for the outside world (ArcGIS Online portal, its services, the Overpass API): one local HTTP server, state in memory.
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One local HTTP server answers portal, map and feature service, and Overpass requests from
 * users.json, portal.json, services.json and city.osm, which are loaded once at startup with every
 * {B} replaced by the server's own base URL. Sign-in tokens and any changes made by requests live
 * only in memory. Each request merges its query-string and form-body parameters, with body values
 * overwriting query values, and is then routed by path. Failures come back as JSON error objects.
 */
public class StandInServer {
	static final ObjectMapper M = new ObjectMapper();
	static final Pattern TERM = Pattern.compile("(-?)(\\w+):(?:\"([^\"]*)\"|(\\S+))");

	record Bin(String type, byte[] data) {}

	static class Err extends RuntimeException {
		final int code;
		Err(int code, String msg) { super(msg); this.code = code; }
	}

	final String base, portal;
	final Map<String, ObjectNode> users = new LinkedHashMap<>();
	final Map<String, String> tokens = new ConcurrentHashMap<>();
	final ObjectNode self;
	final List<ObjectNode> groups = new ArrayList<>(), items = new ArrayList<>();
	final Map<String, FeatureServer> features = new HashMap<>();
	final Maps maps;
	final Document osm;

	public static void main(String[] args) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 50);
		StandInServer s = new StandInServer("http://localhost:" + http.getAddress().getPort(), Path.of(args[1]), args.length > 2 ? args[2] : "");
		http.createContext("/", s::handle);
		http.setExecutor(Executors.newFixedThreadPool(16));
		http.start();
		System.out.println(s.base);
	}

	StandInServer(String base, Path data, String portalPath) throws Exception {
		this.base = base;
		portal = portalPath;
		for (JsonNode u : read(data, "users.json")) users.put(u.get("username").asText(), (ObjectNode)u);
		JsonNode p = read(data, "portal.json"), s = read(data, "services.json");
		self = (ObjectNode)p.get("self");
		p.get("groups").forEach(g -> groups.add((ObjectNode)g));
		p.get("items").forEach(i -> items.add((ObjectNode)i));
		s.get("featureServices").fields().forEachRemaining(e -> features.put(e.getKey(), new FeatureServer(e.getKey(), (ObjectNode)e.getValue())));
		maps = new Maps(this, s);
		osm = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data.resolve("city.osm").toFile());
	}

	JsonNode read(Path dir, String name) throws Exception {
		return M.readTree(Files.readString(dir.resolve(name)).replace("{B}", base));
	}

	static ObjectNode obj(Object... kv) {
		ObjectNode o = M.createObjectNode();
		for (int i = 0; i < kv.length; i += 2) o.set((String)kv[i], M.valueToTree(kv[i + 1]));
		return o;
	}

	static JsonNode json(String s) {
		try {
			return s == null || s.isBlank() ? M.createArrayNode() : M.readTree(s);
		} catch (Exception e) {
			throw new Err(400, "Invalid JSON: " + s);
		}
	}

	static int num(Map<String, String> p, String k, int def) {
		String v = p.get(k);
		return v == null || v.isBlank() ? def : Integer.parseInt(v.trim());
	}

	void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
		Map<String, String> p = new TreeMap<>();
		Object r;
		int status = 200;
		try {
			params(ex.getRequestURI().getRawQuery(), p);
			params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			r = route(path, p);
		} catch (Err e) {
			r = obj("error", obj("code", e.code, "message", e.getMessage(), "details", List.of()));
			if (e.code == 404) status = 404;
		} catch (Exception e) {
			e.printStackTrace();
			r = obj("error", obj("code", 500, "message", String.valueOf(e), "details", List.of()));
		}
		String log = ex.getRequestMethod() + " " + path + " " + p;
		System.err.println((log.length() > 300 ? log.substring(0, 300) + "..." : log) + (r instanceof ObjectNode o && o.has("error") ? " -> " + o : ""));
		try (ex) {
			byte[] b;
			String type;
			if (r instanceof Bin bin) {
				b = bin.data;
				type = bin.type;
			} else if (r instanceof String xml) {
				b = xml.getBytes(StandardCharsets.UTF_8);
				type = "application/xml";
			} else {
				b = ("pjson".equals(p.get("f")) ? M.writerWithDefaultPrettyPrinter() : M.writer()).writeValueAsBytes(r);
				type = "application/json; charset=utf-8";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void params(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static String query(Map<String, String> p) {
		return p.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}

	Object route(String path, Map<String, String> p) throws Exception {
		if (path.startsWith(portal + "/sharing/rest")) return portal(path.substring(portal.length() + 13), p);
		if (path.equals("/arcgis/rest/info")) return info();
		if (path.equals("/api/interpreter")) return overpass(p.getOrDefault("data", ""));
		// This route is a test hook with no counterpart in the portal: it sets a user's orgId, or
		// removes it when orgId is empty.
		if (path.equals("/test/setOrg")) {
			ObjectNode u = users.get(p.get("user"));
			if (u == null) throw new Err(400, "No such user: " + p.get("user"));
			if (p.getOrDefault("orgId", "").isEmpty()) u.remove("orgId");
			else u.put("orgId", p.get("orgId"));
			return obj("success", true);
		}
		Matcher m = Pattern.compile("/arcgis/rest/services/(.+?)/(FeatureServer|MapServer|ImageServer)(/.*)?").matcher(path);
		if (m.matches()) {
			String name = m.group(1), rest = m.group(3) == null ? "" : m.group(3);
			if (m.group(2).equals("FeatureServer") && features.containsKey(name)) return features.get(name).handle(rest, p, user(p));
			if (!m.group(2).equals("FeatureServer")) return maps.handle(name, m.group(2), rest, p, path);
		}
		throw new Err(404, "Not found: " + path);
	}

	/** The signed-in user of the request's token, null without a valid one. */
	ObjectNode user(Map<String, String> p) {
		String name = p.get("token") == null ? null : tokens.get(p.get("token"));
		return name == null ? null : users.get(name);
	}

	ObjectNode info() {
		// currentVersion is always reported as 11.3, whereas a real ArcGIS server reports its own
		// version.
		return obj("currentVersion", 11.3, "owningSystemUrl", base + portal,
				"authInfo", obj("isTokenBasedSecurity", true, "tokenServicesUrl", base + portal + "/sharing/rest/generateToken"));
	}

	Object portal(String path, Map<String, String> p) {
		ObjectNode user = user(p);
		if (p.containsKey("token") && user == null && !path.equals("/generateToken")) throw new Err(498, "Invalid token.");
		if (path.equals("") || path.equals("/info")) return info();
		if (path.equals("/generateToken")) {
			ObjectNode u = users.get(p.getOrDefault("username", ""));
			if (u == null || !u.get("password").asText().equals(p.get("password")))
				throw new Err(400, "Unable to generate token. Invalid username or password.");
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, u.get("username").asText());
			// Any requested expiration is ignored, so every token is stamped 14 days ahead. user()
			// never checks that time, so a token here never expires, unlike ArcGIS generateToken,
			// which honours an expiration parameter and rejects expired tokens.
			return obj("token", token, "expires", System.currentTimeMillis() + 14 * 86400000L, "ssl", false);
		}
		if (path.equals("/portals/self")) {
			ObjectNode r = self.deepCopy();
			if (user != null) r.set("user", user.deepCopy().without("password"));
			return r;
		}
		if (path.equals("/community/groups")) return search(groups, p);
		if (path.equals("/search")) return search(items, p);
		Matcher m = Pattern.compile("/content/items/([^/]+)(/data)?").matcher(path);
		if (m.matches()) {
			ObjectNode item = items.stream().filter(i -> i.get("id").asText().equals(m.group(1))).findFirst()
					.orElseThrow(() -> new Err(400, "Item does not exist or is inaccessible."));
			if (m.group(2) == null) return item.deepCopy().without(List.of("data", "groups"));
			return item.has("data") ? item.get("data") : M.createObjectNode();
		}
		throw new Err(404, "Not found: " + path);
	}

	/** Portal query: terms `field:value` or `field:"a value"` (a leading `-` negates), all of which must hold; `group:ID` tests membership. */
	ObjectNode search(List<ObjectNode> all, Map<String, String> p) {
		// Only field:value terms are understood, and all of them must hold. Bare words, OR,
		// wildcards and sortField, all of which the portal's search accepts, are ignored here.
		Predicate<ObjectNode> match = x -> true;
		Matcher m = TERM.matcher(p.getOrDefault("q", ""));
		while (m.find()) {
			boolean not = !m.group(1).isEmpty();
			String field = m.group(2).equals("group") ? "groups" : m.group(2), value = m.group(3) != null ? m.group(3) : m.group(4);
			Predicate<ObjectNode> t = x -> {
				JsonNode v = x.path(field);
				if (v.isArray()) for (JsonNode e : v) if (e.asText().equalsIgnoreCase(value)) return true;
				return v.asText().equalsIgnoreCase(value);
			};
			match = match.and(not ? t.negate() : t);
		}
		List<ObjectNode> hits = all.stream().filter(match).collect(Collectors.toList());
		int start = num(p, "start", 1), n = num(p, "num", 10);
		ArrayNode results = M.createArrayNode();
		hits.stream().skip(start - 1).limit(n).forEach(x -> results.add(x.deepCopy().without(List.of("data", "groups"))));
		return obj("query", p.getOrDefault("q", ""), "total", hits.size(), "start", start, "num", n,
				"nextStart", start - 1 + n < hits.size() ? start + n : -1, "results", results);
	}

	/** Overpass: nodes inside the query's bbox (south,west,north,east), the ways using them, their multipolygon relations and all nodes of those ways. */
	String overpass(String q) throws Exception {
		// Only the first parenthesized group of four numbers in the query is used. Every other
		// part of the Overpass QL text, such as filters and output settings, is ignored, whereas
		// the real Overpass API evaluates the whole query.
		Matcher m = Pattern.compile("\\(\\s*([-+\\d.eE]+)\\s*,\\s*([-+\\d.eE]+)\\s*,\\s*([-+\\d.eE]+)\\s*,\\s*([-+\\d.eE]+)\\s*\\)").matcher(q);
		if (!m.find()) throw new Err(400, "No bounding box in query: " + q);
		double s = Double.parseDouble(m.group(1)), w = Double.parseDouble(m.group(2)), n = Double.parseDouble(m.group(3)), e = Double.parseDouble(m.group(4));
		Map<Long, Element> nodes = new TreeMap<>(), ways = new TreeMap<>(), rels = new TreeMap<>();
		Set<String> inside = new HashSet<>(), used = new HashSet<>();
		for (Element x : elements(osm.getDocumentElement(), "node")) {
			double lat = Double.parseDouble(x.getAttribute("lat")), lon = Double.parseDouble(x.getAttribute("lon"));
			if (lat >= s && lat <= n && lon >= w && lon <= e) inside.add(x.getAttribute("id"));
		}
		for (Element x : elements(osm.getDocumentElement(), "way"))
			if (elements(x, "nd").stream().anyMatch(nd -> inside.contains(nd.getAttribute("ref")))) ways.put(id(x), x);
		for (Element x : elements(osm.getDocumentElement(), "relation"))
			if (elements(x, "tag").stream().anyMatch(t -> t.getAttribute("k").equals("type") && t.getAttribute("v").equals("multipolygon"))
					&& elements(x, "member").stream().anyMatch(mb -> mb.getAttribute("type").equals("way") && ways.containsKey(Long.parseLong(mb.getAttribute("ref")))))
				rels.put(id(x), x);
		ways.values().forEach(x -> elements(x, "nd").forEach(nd -> used.add(nd.getAttribute("ref"))));
		for (Element x : elements(osm.getDocumentElement(), "node")) if (used.contains(x.getAttribute("id"))) nodes.put(id(x), x);
		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = out.createElement("osm");
		root.setAttribute("version", "0.6");
		root.setAttribute("generator", "Overpass API stand-in");
		out.appendChild(root);
		for (Map<Long, Element> set : List.of(nodes, ways, rels)) set.values().forEach(x -> root.appendChild(out.importNode(x, true)));
		var t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(out), new StreamResult(sw));
		return sw.toString();
	}

	static List<Element> elements(Element parent, String tag) {
		List<Element> r = new ArrayList<>();
		NodeList l = parent.getElementsByTagName(tag);
		for (int i = 0; i < l.getLength(); i++) r.add((Element)l.item(i));
		return r;
	}

	static long id(Element x) {
		return Long.parseLong(x.getAttribute("id"));
	}
}
