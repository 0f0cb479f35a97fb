/*
 * A replacement of the outside servers that the app names, for running and testing here: the
 * content server (prod.server.example, preprod.server.example), the image resize service
 * (api.tourism-system.com), the offline map archives (maps.app.example), the notifications server
 * (notifications.prod.example, notifications.preprod.example), the Facebook relay
 * (auth.app.example, a stand-in of a sign-in service) and the video sites' APIs (vimeo.com,
 * api.dailymotion.com). It answers from the files under the folder given by the system property
 * "replacement.data" (default stubs/server/data) and keeps what is posted in memory.
 *
 * HTTPS on port 443 of this machine for every host, with the key of the PKCS12 key store given by
 * "replacement.keystore" (password "replacement"), and HTTP on port 80 for the notifications
 * hosts. The request's Host header picks the service. stubs/server/hosts points the names here.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplacementServer {

	private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
	private static final Pattern PART_BODY = Pattern.compile("\r?\n\r?\n");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private static Path sData;
	/** Every item by its id: the sheets, routes and listings. */
	private static final Map<String, JSONObject> sItems = new LinkedHashMap<>();
	/** The sheets, in the order that listings show them. */
	private static final List<JSONObject> sSheets = new ArrayList<>();
	private static JSONObject sMenus, sVideos;
	private static JSONArray sNotifications;
	/** Posted pictures and audio comments, by file name under /media/. */
	private static final Map<String, byte[]> sUploads = new HashMap<>();
	private static final Set<String> sLoggedIn = new HashSet<>();
	private static final List<JSONObject> sPosts = new ArrayList<>();

	private ReplacementServer() {
	}

	/** Runs the servers until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/**
	 * Starts the servers once for the whole JVM: the mark is a system property, so a second class
	 * loader (another Robolectric sandbox) finds them running too. They run on daemon threads, so
	 * they end with the program that started them.
	 */
	public static synchronized void start() {
		if (System.getProperty("replacement.started") != null) {
			return;
		}
		try {
			sData = Paths.get(System.getProperty("replacement.data", "stubs/server/data"));
			for (String name : new String[]{"sheets", "routes", "listings"}) {
				JSONArray items = new JSONArray(read(name + ".json"));
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					sItems.put(item.getString("id"), item);
					if ("sheet".equals(item.getString("type"))) {
						sSheets.add(item);
					}
				}
			}
			sMenus = new JSONObject(read("menus.json"));
			sVideos = new JSONObject(read("videos.json"));
			sNotifications = new JSONObject(read("notifications.json")).getJSONArray("notifications");

			char[] password = "replacement".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("replacement.keystore")))) {
				keys.load(in, password);
			}
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(managers.getKeyManagers(), null, null);

			InetAddress loopback = InetAddress.getLoopbackAddress();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			for (HttpServer server : new HttpServer[]{https, http}) {
				server.createContext("/", ReplacementServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(task -> {
					Thread thread = new Thread(task, "replacement-server");
					thread.setDaemon(true);
					return thread;
				}));
				// The server's dispatcher thread takes the daemon state of the thread that starts it.
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
			}
			System.setProperty("replacement.started", "true");
		} catch (Exception ex) {
			throw new IllegalStateException("The replacement server could not start.", ex);
		}
	}

	private static void handle(HttpExchange exchange) {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			Map<String, String> query = query(uri.getRawQuery());
			switch (host) {
				case "prod.server.example":
				case "preprod.server.example":
					if (path.startsWith("/media/")) {
						byte[] media = media(path.substring(7));
						send(exchange, media == null ? 404 : 200, type(path), media);
					} else {
						content(exchange, host, path, parts(exchange));
					}
					break;
				case "api.tourism-system.com":
					resize(exchange, path);
					break;
				case "maps.app.example":
					archive(exchange, path);
					break;
				case "notifications.prod.example":
				case "notifications.preprod.example":
					notifications(exchange, query);
					break;
				case "auth.app.example":
					facebook(exchange, path, query.get("uuid"), parts(exchange));
					break;
				case "vimeo.com":
					Matcher vimeo = Pattern.compile("/api/v2/video/([^/]+)\\.json").matcher(path);
					video(exchange, "vimeo", vimeo.matches() ? vimeo.group(1) : "", null);
					break;
				case "api.dailymotion.com":
					video(exchange, "dailymotion", path.replaceFirst("^/video/", ""), query.get("fields"));
					break;
				default:
					send(exchange, 404, "text/plain", ("Unknown host: " + host).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception ex) {
			try {
				send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * POST /<source>/<lang>/<device>/<id>: "" is the zones, "home" the source's side menu,
	 * "allsheets" the sheets asked by "idsSheets", any other id an item; a listing comes filtered
	 * and cut into a page, and an "action" part posts a comment or a picture on the item.
	 */
	private static void content(HttpExchange exchange, String host, String path, Map<String, byte[]> parts)
			throws Exception {
		String[] segments = path.split("/", 5);
		String source = segments.length > 1 ? segments[1] : "";
		String id = segments.length > 4 ? segments[4] : "";
		String action = text(parts, "action");
		JSONObject result;
		int code = 404;
		synchronized (ReplacementServer.class) {
			JSONObject item = sItems.get(id);
			if (segments.length < 4) {
				result = null;
			} else if (id.isEmpty()) {
				result = zones(source);
			} else if ("home".equals(id)) {
				result = sMenus.optJSONObject(source);
			} else if ("allsheets".equals(id)) {
				JSONArray ids = new JSONArray(decoded(parts, "idsSheets", "[]"));
				List<JSONObject> sheets = new ArrayList<>();
				for (int i = 0; i < ids.length(); i++) {
					// An id may come as "1001", "/1001" or "lyon:/1001".
					JSONObject sheet = sItems.get(ids.getString(i).replaceFirst("^[^/]*/", ""));
					if (sheets.indexOf(sheet) == -1 && sSheets.contains(sheet)) {
						sheets.add(sheet);
					}
				}
				JSONObject listing = new JSONObject().put("type", "listing").put("id", "allsheets")
						.put("name", decoded(parts, "name", "")).put("display_list", true);
				result = listing(listing, sheets, parts);
			} else if (item != null && action != null) {
				result = submit(item, host, action, parts);
				code = 400;
			} else if (item != null && "listing".equals(item.getString("type"))) {
				result = listing(item, sSheets, parts);
			} else {
				result = item;
			}
			String reply = result == null ?
					new JSONObject().put("status", new JSONObject().put("success", false).put("code", code)
							.put("message", code == 404 ? "No item at " + path : "Unknown action: " + action)).toString() :
					new JSONObject().put("status", new JSONObject().put("success", true)).put("result", result).toString();
			send(exchange, result == null ? code : 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The zone chooser: the source's zones, each with the full id of its side menu's first entry. */
	private static JSONObject zones(String source) throws Exception {
		JSONObject menu = sMenus.optJSONObject(source);
		JSONObject zones = menu == null ? null : menu.optJSONObject("zones");
		if (zones == null) {
			return null;
		}
		JSONObject result = new JSONObject().put("type", "zones").put("id", "/").put("name", zones.getString("name"));
		JSONArray list = zones.getJSONArray("zones");
		for (int i = -1; i < list.length(); i++) {
			String label = i < 0 ? source : list.getJSONObject(i).getString("label");
			JSONObject zoneMenu = sMenus.optJSONObject(label);
			JSONArray content = zoneMenu == null ? null : zoneMenu.optJSONArray("content");
			if (content != null && content.length() > 0) {
				result.put(label + "_first", label + ":/" + content.getJSONObject(0).getString("id"));
			}
		}
		return result;
	}

	/**
	 * Keeps the sheets that the listing selects, that the "esTermFilter" parts and the "search"
	 * part match, counts them by facet value, keeps those that the posted "facets" match, and cuts
	 * the page that "start" and "limit" ask for.
	 */
	private static JSONObject listing(JSONObject definition, List<JSONObject> sheets, Map<String, byte[]> parts)
			throws Exception {
		JSONObject listing = new JSONObject(definition.toString());
		JSONObject select = (JSONObject) listing.remove("select");
		JSONObject terms = new JSONObject();
		for (String key : parts.keySet()) {
			if (key.startsWith("esTermFilter")) {
				JSONObject term = new JSONObject(decoded(parts, key, "{}"));
				terms.put(term.getString("field"), term.getJSONArray("values"));
			}
		}
		String search = fold(decoded(parts, "search", ""));
		JSONObject facets = new JSONObject(decoded(parts, "facets", "{}"));
		List<JSONObject> found = new ArrayList<>(), hits = new ArrayList<>();
		for (JSONObject sheet : sheets) {
			if (matches(sheet, select) && matches(sheet, terms) && fold(sheet.optString("name")).contains(search)) {
				found.add(sheet);
			}
		}
		JSONArray facetList = listing.optJSONArray("facets");
		for (int i = 0; facetList != null && i < facetList.length(); i++) {
			JSONObject facet = facetList.getJSONObject(i);
			JSONArray values = facet.getJSONArray("values");
			JSONArray chosen = facets.optJSONArray(facet.getString("id"));
			for (int j = 0; j < values.length(); j++) {
				JSONObject value = values.getJSONObject(j);
				JSONObject one = new JSONObject().put(facet.getString("id"), new JSONArray().put(value.getString("id")));
				int count = 0;
				for (JSONObject sheet : found) {
					count += matches(sheet, one) ? 1 : 0;
				}
				value.put("count", count).put("selected", contains(chosen, value.getString("id")));
			}
		}
		JSONObject coordinates = new JSONObject();
		for (JSONObject sheet : found) {
			JSONObject position = sheet.optJSONObject("geolocation");
			if (matches(sheet, facets)) {
				hits.add(sheet);
				if (position != null) {
					coordinates.put(sheet.getString("id"), position);
				}
			}
		}
		int start = Math.min(Integer.parseInt(text(parts, "start", "0").trim()), hits.size());
		int end = Math.min(start + Integer.parseInt(text(parts, "limit", "" + hits.size()).trim()), hits.size());
		return listing.put("count", hits.size()).put("start", start).put("has_more", end < hits.size())
				.put("content", new JSONArray(hits.subList(start, end))).put("coordinates", coordinates);
	}

	/**
	 * True when, for each key of the criteria with values, the item's value under that key (a
	 * text or a list of texts) is one of them.
	 */
	private static boolean matches(JSONObject item, JSONObject criteria) throws Exception {
		Iterator<String> keys = criteria == null ? null : criteria.keys();
		while (keys != null && keys.hasNext()) {
			String key = keys.next();
			JSONArray wanted = criteria.optJSONArray(key);
			Object value = item.opt(key);
			JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
			boolean found = wanted == null || wanted.length() == 0;
			for (int i = 0; !found && i < values.length(); i++) {
				found = contains(wanted, String.valueOf(values.opt(i)));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static boolean contains(JSONArray array, String text) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optString(i).equals(text)) {
				return true;
			}
		}
		return false;
	}

	private static String fold(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}

	/** Adds a posted comment (text or audio) or picture to the item, and answers with it. */
	private static JSONObject submit(JSONObject item, String host, String action, Map<String, byte[]> parts)
			throws Exception {
		JSONObject posted;
		if ("postPhoto".equals(action)) {
			posted = new JSONObject().put("url", upload(host, "jpg", parts.get("photo")))
					.put("author", decoded(parts, "author", "")).put("title", decoded(parts, "name_item", ""));
			JSONArray pictures = item.optJSONArray("pictures");
			item.put("pictures", pictures == null ? new JSONArray().put(posted) : pictures.put(posted));
			return posted;
		} else if (!"postComment".equals(action) && !"postAudioComment".equals(action)) {
			return null;
		}
		int score = (int) Math.round(Double.parseDouble(decoded(parts, "score", "0")));
		posted = new JSONObject().put("title", decoded(parts, "title", "")).put("author", decoded(parts, "author", ""))
				.put("date", decoded(parts, "date", "")).put("score", score)
				.put("user_profile", Integer.parseInt(decoded(parts, "user_profile", "-1")));
		if ("postComment".equals(action)) {
			posted.put("comment", decoded(parts, "comment", ""));
		} else {
			posted.put("audio_url", upload(host, "aif", parts.get("audio")));
		}
		// The newest comment comes first.
		JSONArray comments = new JSONArray().put(posted), old = item.optJSONArray("comments");
		for (int i = 0; old != null && i < old.length(); i++) {
			comments.put(old.get(i));
		}
		JSONObject summary = item.optJSONObject("comment_summary");
		int count = summary == null ? 0 : summary.optInt("count"), average = summary == null ? 0 : summary.optInt("average");
		item.put("comments", comments).put("comment_summary", new JSONObject().put("count", count + 1)
				.put("average", Math.round((average * count + score) / (count + 1f))));
		return posted;
	}

	private static String upload(String host, String extension, byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException("Nothing posted.");
		}
		String name = "upload-" + (sUploads.size() + 1) + "." + extension;
		sUploads.put(name, data);
		return "https://" + host + "/media/" + name;
	}

	/** A picture of data/media, or one that was posted. */
	private static byte[] media(String name) throws Exception {
		synchronized (ReplacementServer.class) {
			if (sUploads.containsKey(name)) {
				return sUploads.get(name);
			}
		}
		Path file = sData.resolve("media").resolve(name).normalize();
		return file.startsWith(sData.resolve("media")) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	/**
	 * GET /resize/{crop|clip}/{width}/{height}/{quality}/{B64url(original url)}/image.{png|jpg}:
	 * crop fills width x height and cuts what is over, clip fits the picture inside them.
	 */
	private static void resize(HttpExchange exchange, String path) throws Exception {
		String[] segments = path.split("/");
		byte[] original = null;
		if (segments.length == 8 && "resize".equals(segments[1])) {
			URI url = URI.create(new String(b64(segments[6]), StandardCharsets.UTF_8));
			String host = String.valueOf(url.getHost()), file = String.valueOf(url.getPath());
			if (host.matches("(pre)?prod\\.server\\.example") && file.startsWith("/media/")) {
				original = media(file.substring(7));
			} else if ("img.youtube.com".equals(host) && file.startsWith("/vi/")) {
				// The thumbnail that Thumbnails makes for a YouTube video.
				JSONObject video = sVideos.getJSONObject("youtube").optJSONObject(file.split("/")[2]);
				String thumbnail = video == null ? "" : video.getString("thumbnail");
				original = thumbnail.contains("/media/") ? media(thumbnail.substring(thumbnail.indexOf("/media/") + 7)) : null;
			}
		}
		BufferedImage image = original == null ? null : ImageIO.read(new ByteArrayInputStream(original));
		if (image == null) {
			send(exchange, 404, "text/plain", "No such picture.".getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean crop = "crop".equals(segments[2]), png = segments[7].endsWith(".png");
		int width = Integer.parseInt(segments[3]), height = Integer.parseInt(segments[4]);
		double scaleX = (double) width / image.getWidth(), scaleY = (double) height / image.getHeight();
		double scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
		int drawnWidth = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int drawnHeight = Math.max(1, (int) Math.round(image.getHeight() * scale));
		int outWidth = crop ? width : drawnWidth, outHeight = crop ? height : drawnHeight;
		BufferedImage out = new BufferedImage(outWidth, outHeight, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = out.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, (outWidth - drawnWidth) / 2, (outHeight - drawnHeight) / 2, drawnWidth, drawnHeight, null);
		graphics.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, png ? "png" : "jpg", bytes);
		send(exchange, 200, png ? "image/png" : "image/jpeg", bytes.toByteArray());
	}

	/** An archive of data/maps, whole or from the "Range" header's first byte on. */
	private static void archive(HttpExchange exchange, String path) throws Exception {
		Path maps = sData.resolve("maps"), file = maps.resolve(path.substring(1)).normalize();
		if (!file.startsWith(maps) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "No such archive.".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(file);
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher bytes = RANGE.matcher(range == null ? "" : range.trim());
		if (!bytes.matches()) {
			send(exchange, 200, "application/octet-stream", data);
			return;
		}
		int first = Integer.parseInt(bytes.group(1));
		int last = bytes.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bytes.group(2)), data.length - 1);
		if (first > last) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(exchange, 416, "text/plain", new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
		byte[] part = new byte[last - first + 1];
		System.arraycopy(data, first, part, 0, part.length);
		send(exchange, 206, "application/octet-stream", part);
	}

	/**
	 * GET /notifications.php?app=&lang=&device=: the points of that app, active today, and for that
	 * language and device when the point names some.
	 */
	private static void notifications(HttpExchange exchange, Map<String, String> query) throws Exception {
		String today = LocalDate.now().toString();
		JSONArray list = new JSONArray();
		for (int i = 0; i < sNotifications.length(); i++) {
			JSONObject point = new JSONObject(sNotifications.getJSONObject(i).toString());
			JSONArray langs = (JSONArray) point.remove("langs"), devices = (JSONArray) point.remove("devices");
			if (String.valueOf(point.remove("app")).equals(query.get("app"))
					&& (langs == null || contains(langs, query.get("lang"))) && (devices == null || contains(devices, query.get("device")))
					&& point.getString("start_date").compareTo(today) <= 0 && point.getString("end_date").compareTo(today) >= 0) {
				list.put(point);
			}
		}
		json(exchange, 200, new JSONObject().put("notifications", list));
	}

	/**
	 * The Facebook relay, by the install's uuid: login.php logs it in, logout.php out,
	 * credentials.php tells which, and post.php records a post for a logged-in uuid.
	 */
	private static void facebook(HttpExchange exchange, String path, String uuid, Map<String, byte[]> parts)
			throws Exception {
		synchronized (ReplacementServer.class) {
			boolean logged = uuid != null && sLoggedIn.contains(uuid);
			switch (path) {
				case "/facebook/login.php":
					if (uuid != null) {
						sLoggedIn.add(uuid);
					}
					send(exchange, uuid == null ? 400 : 200, "text/html; charset=utf-8",
							("<html><body>" + (uuid == null ? "No uuid." : "Connected.") + "</body></html>").getBytes(StandardCharsets.UTF_8));
					break;
				case "/facebook/logout.php":
					sLoggedIn.remove(uuid);
					json(exchange, 200, new JSONObject().put("is_logged", "FALSE"));
					break;
				case "/facebook/credentials.php":
					json(exchange, 200, new JSONObject().put("is_logged", logged ? "TRUE" : "FALSE"));
					break;
				case "/facebook/post.php":
					boolean posted = logged && "postSheet".equals(text(parts, "action"));
					if (posted) {
						sPosts.add(new JSONObject().put("uuid", uuid).put("link_url", decoded(parts, "link_url", ""))
								.put("path", decoded(parts, "path", "")));
					}
					json(exchange, 200, new JSONObject().put("is_posted", posted)
							.put("fb_return", posted ? "post " + sPosts.size() : logged ? "Nothing to post." : "Not logged in."));
					break;
				default:
					send(exchange, 404, "text/plain", new byte[0]);
			}
		}
	}

	/** A video of data/videos.json with its id, reduced to the asked fields when there are some. */
	private static void video(HttpExchange exchange, String site, String id, String fields) throws Exception {
		JSONObject video = sVideos.getJSONObject(site).optJSONObject(id);
		if (video == null) {
			json(exchange, 404, new JSONObject().put("error", "Video not found: " + id));
			return;
		}
		JSONObject reply = new JSONObject(video.toString()).put("id", id);
		if (fields != null) {
			JSONObject asked = new JSONObject();
			for (String field : fields.split(",")) {
				asked.putOpt(field, reply.opt(field));
			}
			reply = asked;
		}
		json(exchange, 200, reply);
	}

	/**
	 * Parts of a multipart body, leniently: parts split on "--" and the boundary, headers ending at
	 * the first blank line, LF or CRLF, with or without the closing "--".
	 */
	private static Map<String, byte[]> parts(HttpExchange exchange) throws Exception {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String boundary = type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9).replace("\"", "") :
				body.startsWith("--") ? body.split("\r?\n", 2)[0].substring(2) : null;
		Map<String, byte[]> parts = new LinkedHashMap<>();
		for (String part : boundary == null ? new String[0] : body.split(Pattern.quote("--" + boundary))) {
			Matcher blank = PART_BODY.matcher(part);
			Matcher name = blank.find() ? PART_NAME.matcher(part.substring(0, blank.start())) : null;
			if (name != null && name.find()) {
				String value = part.substring(blank.end()).replaceFirst("\r?\n\\z", "");
				// A repeated name (esTermFilter) is kept under "name#2", "name#3"...
				String key = name.group(1);
				for (int i = 2; parts.containsKey(key); i++) {
					key = name.group(1) + "#" + i;
				}
				parts.put(key, value.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static String text(Map<String, byte[]> parts, String name) {
		return text(parts, name, null);
	}

	private static String text(Map<String, byte[]> parts, String name, String fallback) {
		byte[] value = parts.get(name);
		return value == null ? fallback : new String(value, StandardCharsets.UTF_8);
	}

	/** A part sent as URL-safe Base64, decoded. */
	private static String decoded(Map<String, byte[]> parts, String name, String fallback) {
		String value = text(parts, name);
		return value == null ? fallback : new String(b64(value), StandardCharsets.UTF_8);
	}

	private static byte[] b64(String value) {
		return Base64.getUrlDecoder().decode(value.replaceAll("[\\s=]", ""));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(sData.resolve(name)), StandardCharsets.UTF_8);
	}

	private static String type(String path) {
		return path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
	}

	private static void json(HttpExchange exchange, int code, JSONObject json) throws Exception {
		send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
		body = body == null ? new byte[0] : body;
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
