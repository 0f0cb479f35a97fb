/*
 * Builds HTTP requests to a JSON backend for item details, listings, search pages, resized
 * bitmaps, picture uploads and comments, and hands each one to a NetworkRequests strategy that
 * later posts a success or failure event. Each request method takes an id from RequestsId, turns
 * an item id into a URL through the JSONServer chosen at construction, and writes a multipart body
 * by hand in which every part is followed by a boundary line. Listing-type requests read the
 * shared route section selection and the zone table to add term filters. They also build an
 * in-memory cache key from the URL, rounded coordinates, the section key and the filter JSON.
 * Callers get the id back, pass it to cancelRequest, and find it again in the posted events.
 */
package fr.talrira.core.json.requests;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.ApplicationContext;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.Preferences;
import fr.talrira.core.R;
import fr.talrira.core.Requests;
import fr.talrira.core.Selection;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.SideMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-constant enum used as the process-wide instance. Its constructor runs on first access, so
 * App.getI() must already return the application object at that point.
 */
public enum Online implements JSONRequests {
	DATA;

	/**
	 * Separator written between multipart parts. Every body starts with it and every part ends
	 * with it, and the same constant goes to postJSON so the request header matches the body.
	 */
	private static final String HTTP_MULTIPART_BOUNDARY = "~~~B*O*U*N*D*A*R*Y*~~~~";
	/**
	 * One hour in milliseconds, passed together with the current time when asking for the position
	 * that is sent as lat and lng.
	 */
	private static final long GEO_LOC_MAX_AGE = 3600000L;
	/**
	 * Number of items asked for in the first request of a listing or search; later pages use
	 * PAGE_LIMIT instead.
	 */
	private static final int LIST_PAGE_LIMIT = 80;
	/**
	 * Items per page for requestPage and requestSearchPage. It is also part of their cache keys,
	 * so changing it produces new entries rather than reusing old ones.
	 */
	private static final int PAGE_LIMIT = 20;
	private static final String ERROR_TAG = "TALRIRA";

	/**
	 * Set once from the application. When true, requestItem first looks for a matching reply
	 * bundled under the "test" asset folder.
	 */
	private final boolean mUseAssets;
	/**
	 * Chosen once in the constructor; every URL built by this class goes through it.
	 */
	final JSONServer mJSONServer;

	/**
	 * Backend hosts with port and base path. Each builds https URLs of the form server[:port]path
	 * followed by source/locale/device, the item path and the version query.
	 */
	public enum JSONServer
	{
		PRODUCTION_SERVER("prod.server.example", 80, "/"),
		PRE_PRODUCTION_SERVER("preprod.server.example", 80, "/");

		final String server;
		private final int port;
		private final String path;
		private final String device;

		JSONServer(String server, int port, String path)
		{
			this.server = server;
			this.port = port;
			this.path = path;
			// Read when the enum constants are created, so a later change of device selector does
			// not reach the URLs.
			this.device = App.getI().getDeviceSelector();
		}

		public String idToUrl(String id)
		{
			String itemId;
			String source;

			int sepIndex = id.indexOf(':');
			int slashIndex = id.indexOf('/');

			// No ':' at all, or a '/' before the ':' as in "/a:b", means there is no source
			// prefix.
			if (sepIndex == -1 || sepIndex >= slashIndex) {
				throw new RuntimeException("Missing source in full id: \"" + id + "\"");
			} else if (slashIndex != sepIndex + 1) {
				throw new RuntimeException("Invalid full id: \"" + id + "\"");
			} else {
				source = id.substring(0, sepIndex);
				itemId = id.substring(sepIndex + 1);
			}

			StringBuilder buf = new StringBuilder(128);
			buf.append("https://").append(server);
			// Port 80 is left out of the URL even with the https scheme; any other port is written
			// explicitly.
			if(port != 80) {
				buf.append(':').append(port);
			}
			// The item path keeps its leading '/', which is what separates it from the device
			// segment.
			buf.append(path).append(source).append('/').append(Locales.toCode()).append('/').append(device)
			   .append(itemId).append("?version=82");
			return buf.toString();
		}

		/**
		 * Like the one-argument form, but the caller supplies a default source. An id such as
		 * "other:/a" overrides it with "other", while "/allsheets" keeps the given source. An id
		 * with no '/' at all throws. A ':' that appears after the first '/' stays inside the path.
		 */
		public String idToUrl(String source, String id)
		{
			int sepIndex = id.indexOf(':');
			int slashIndex = id.indexOf('/');

			if (sepIndex != -1 && sepIndex < slashIndex) {
				if (slashIndex != sepIndex + 1) {
					throw new RuntimeException("Invalid id: \"" + id + "\"");
				}
				source = id.substring(0, sepIndex);
				id = id.substring(sepIndex + 1);
			} else if (slashIndex == -1) {
				throw new RuntimeException("missing source in id: \"" + id + "\"");
			}

			StringBuilder buf = new StringBuilder(128);
			buf.append("https://").append(server);
			if(port != 80) {
				buf.append(':').append(port);
			}
			buf.append(path).append(source).append('/').append(Locales.toCode()).append('/').append(device)
			   .append(id).append("?version=82");
			return buf.toString();
		}

		/**
		 * Builds a search URL whose last segment is the URL-safe base64 of the search text, so the
		 * text needs no escaping. Unlike the idToUrl forms, it appends the installation uuid
		 * itself.
		 */
		public String searchToUrl(String source, String search)
		{
			StringBuilder buf = new StringBuilder(128);
			buf.append("https://").append(server);
			if((port != 80)) {
				buf.append(':').append(port);
			}
			buf.append(path).append(source).append('/').append(Locales.toCode()).append('/').append(device)
			   .append("/rechercher/").append(B64.URL_SAFE.encode(search))
			   .append("?version=82")
			   .append("&uuid=").append(App.getI().getUuid());
			return buf.toString();
		}
	}

	/**
	 * Appends lat and lng parts, each followed by a boundary, only when a position comes back;
	 * otherwise it writes nothing. The caller must have just written a boundary. Both branches
	 * leave the stream ending on a boundary, so the caller can keep appending parts right after.
	 */
	private static ByteArrayOutputStream createUserLocation(ByteArrayOutputStream stream,
	     String boundary) throws IOException
	{
		Location location = Locations.LISTENER.getLocation(
			new Date().getTime(), GEO_LOC_MAX_AGE
		);
		if (location != null) {
			// Coordinates are narrowed to float before being written as text, which limits the
			// digits sent.
			float latitude = (float) location.getLatitude();
			float longitude = (float) location.getLongitude();
			stream.write(("\nContent-Disposition: form-data;name=\"lat\"\n\n" + latitude +
						  "\n").getBytes());
			stream.write(("--" + boundary).getBytes());
			stream.write(("\nContent-Disposition: form-data;name=\"lng\"\n\n" + longitude +
						  "\n").getBytes());
			stream.write(("--" + boundary).getBytes());
		}
		return stream;
	}

	public boolean isAvailable() {
		return true;
	}

	@Override
	public void cancelAllRequests() {
		// Delegates to NetworkRequests with an id returned by one of the request methods.
		NetworkRequests.cancelAll();
	}

	@Override
	public void cancelRequest(int requestId) {
		NetworkRequests.cancel(requestId);
	}

	/**
	 * Reads the testing flag from default shared preferences when the application object is an
	 * Android Context, defaulting to the application's own isTesting value; otherwise only that
	 * value is used. Testing selects the pre-production server.
	 */
	Online()
	{
		ApplicationContext appContext = App.getI();
		boolean testing = appContext instanceof Context ?
			PreferenceManager.getDefaultSharedPreferences((Context) appContext)
				.getBoolean(Preferences.TESTING.key, appContext.isTesting()) :
			appContext.isTesting();
		mUseAssets = appContext.lookupDataInAssets();
		mJSONServer = testing ? JSONServer.PRE_PRODUCTION_SERVER : JSONServer.PRODUCTION_SERVER;
	}

	/**
	 * Requests the detailed sheets for the given item ids under the source's "/allsheets" path,
	 * with start 0 and the number of ids as limit. The response is built without a root id or
	 * location. The request goes through the uncached strategy, although a location-based key is
	 * still passed.
	 */
	public int requestListing(final String source, final String rootId, final String[] itemIds,
	                          final Requests.ItemEventCreator<Listing.Detailed> evtCreator)
	{
		final int requestId = RequestsId.nextRequestId();

		// "/allsheets" has no ':', so the given source is always used.
		String url = mJSONServer.idToUrl(source, "/allsheets");

		final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>()
		{
			@Override
			public Listing.Detailed parse(JSONObject json, int responseCode)
			{
				return Builder.Helper.buildDetailed(source, null, json, null);
			}
		};

		// Part order: start, limit, optional lat and lng, the base64 root id as name, then the
		// optional id list.
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"start\"\n\n0\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"limit\"\n\n" + itemIds.length + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			// Location parts, if any, sit between the limit part and the name part; the boundary
			// written just before keeps that valid.
			createUserLocation(data, HTTP_MULTIPART_BOUNDARY);
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"name\"\n\n" + B64.URL_SAFE.encode(rootId) + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());

			// With an empty array the idsSheets part is skipped and limit is sent as 0.
			if (itemIds.length > 0) {
				// Builds a JSON string array by hand: ids a and b give ["a","b"], which is then
				// base64 encoded.
				String value = "[\"" + TextUtils.join("\",\"", itemIds) + "\"]";
				data.write(("\nContent-Disposition: " +
				            "form-data;name=\"idsSheets\"\n\n" + B64.URL_SAFE.encode(value) +
				            "\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			}
		} catch (IOException ex) {
			// The stream is in memory, so an IOException is not expected; if one occurs it is
			// rethrown unchecked rather than dropped.
			throw new RuntimeException(ex);
		} finally {
			try {
				data.close();
			} catch (IOException ex) {
			}
		}

		byte[] postData = data.toByteArray();

		// The rounding below dereferences this location, so the key relies on getting a non-null
		// result.
		Location location = Locations.LISTENER.getLocationOrOverride();
		String cachedUrl = url + "@" + (roundLatitude(location)) + "," +
		                   (roundLongitude(location));

		// The first URL carries the uuid and is the one fetched; the second string is only the
		// cache key, so the uuid does not split cache entries.
		NetworkRequests.NOT_CACHED.postJSON(
			url + "&uuid=" + App.getI().getUuid(), cachedUrl, source + ":/allsheets", postData,
			HTTP_MULTIPART_BOUNDARY, null, parser, evtCreator, requestId
		);

		return requestId;
	}

	/**
	 * Rounds to steps of 0.005 degrees: 48.8566 times 200 is 9771.32, rounded to 9771, divided by
	 * 200 gives 48.855. Nearby positions therefore share a cache key.
	 */
	private static float roundLatitude(Location location) {
		return (float) Math.round(200 * location.getLatitude()) / 200.0f;
	}

	/**
	 * Rounds to steps of 0.01 degrees: 2.3522 times 100 is 235.22, rounded to 235, giving 2.35.
	 */
	private static float roundLongitude(Location location) {
		return (float) Math.round(100 * location.getLongitude()) / 100.0f;
	}

	/**
	 * Unfiltered form: passes a null filter, so no facets part is written and the cache key holds
	 * no filter JSON.
	 */
	@Override
	public <T extends Item.Detailed> int requestItem(final String source, final String rootId,
	                        final String itemId,
	                        final Requests.ItemEventCreator<T> evtCreator)
	{
		return requestItem(source, rootId, itemId, null, evtCreator);
	}

	/**
	 * Same request as requestItem with a facets filter; only the event creator fixes the result
	 * type to a listing.
	 */
	public int requestFilteredListing(final String source, final String rootId, final String itemId,
	                          final JSONObject filter,
	                          final Requests.ItemEventCreator<Listing.Detailed> evtCreator)
	{
		return requestItem(source, rootId, itemId, filter, evtCreator);
	}

	/**
	 * Fetches one item or listing. With assets enabled, a bundled reply is tried first and served
	 * on a new thread. Otherwise, or when no name matches or the lookup fails, a multipart POST
	 * goes through the in-memory cached strategy. The parser captures the location read at the
	 * start, so results carry the same position used in the cache key.
	 */
	private <T extends Item.Detailed> int requestItem(final String source, final String rootId, final String itemId,
	                        final JSONObject filter,
	                        final Requests.ItemEventCreator<T> evtCreator)
	{
		final int requestId = RequestsId.nextRequestId();

		final Location location = Locations.LISTENER.getLocationOrOverride();

		String url = mJSONServer.idToUrl(source, itemId);
		final JSONParser<T> parser = new JSONParser<T>() {
			@Override
			public T parse(JSONObject json, int responseCode) {
				return Builder.Helper.buildDetailed(source, rootId, json, location);
			}
		};

		if (mUseAssets) {
			String key = null;
			// The asset key has the form source:path. "/a" becomes "src:/a" and "other:/a" is kept
			// as is. An id whose ':' comes after its first '/', or that has no '/', gets the
			// source prefixed.
			int sepIndex = itemId.indexOf(':');
			if (sepIndex == -1) {
				key = source + ":" + itemId;
			} else {
				int slashIndex = itemId.indexOf('/');
				if (slashIndex > sepIndex) {
					key = itemId;
				} else {
					key = source + ":" + itemId;
				}
			}

			// Any exception while listing or decoding asset names is caught below, and the network
			// request is made instead. A name that does not decode therefore also ends the search.
			try {
				AssetManager assets = App.get().getAssets();
				// Asset file names are the URL-safe base64 of a key, so each name is decoded and
				// compared in turn; the first match wins.
				for (final String path : App.get().getAssets().list("test")) {
					if (B64.URL_SAFE.decode(path).equals(key)) {
						(new Thread() {
							@Override
							public void run() {
								try {
									InputStreamReader rd = new InputStreamReader(assets.open("test/" + path));
									StringBuilder buf = new StringBuilder();
									char[] tmpBuf = new char[4096];
									int n;
									while ((n = rd.read(tmpBuf)) >= 0) {
										buf.append(tmpBuf, 0, n);
									}
									rd.close();
									JSONObject reply = new JSONObject(buf.toString());
									JSONObject status = reply.getJSONObject("status");
									// The bundled reply uses the same status/result envelope as
									// the server, and the result is parsed as if it came with
									// response code 200.
									if (status.getBoolean("success")) {
										JSONObject result = reply.getJSONObject("result");
										Events.DATA.post(evtCreator.success(
											requestId, parser.parse(result, 200)
										));
									} else {
										Log.e(
											ERROR_TAG,
											"Request failed: \"" +
											status.toString() + "\""
										);
										Events.DATA.post(evtCreator.failure(requestId));
									}
								} catch (Exception ex) {
									Log.e(ERROR_TAG, "Failed to parse item", ex);
									Events.DATA.post(evtCreator.failure(requestId));
								}
							}
						}).start();
						return requestId;
					}
				}
			} catch (Exception ex) {
				// Exception ignored.
			}
		}

		// Part order: location, optional facets, start 0, limit 80, geolocAlso, then up to two
		// esTermFilter parts, one for the route section and one for the zone.
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		String routeSectionKey = null;
		try {
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			createUserLocation(data, HTTP_MULTIPART_BOUNDARY);
			// An empty filter object counts as no filter, which matches the cache key rules below.
			if (filter != null && filter.length() > 0) {
				data.write(("\nContent-Disposition: form-data;name=\"facets\"\n\n" +
				            B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			}
			data.write(("\nContent-Disposition: form-data;name=\"start\"\n\n0\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: form-data;name=\"limit\"\n\n" +
			            LIST_PAGE_LIMIT + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: form-data;name=\"geolocAlso\"\n\ntrue\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());

			App app = App.get();
			Resources res = app.getResources();
			// The route section filter applies only when a string resource named
			// route_section_filter_id exists in the app package; getIdentifier returns 0 when it
			// does not.
			int resId = res.getIdentifier(
				"route_section_filter_id", "string", app.getPackageName()
			);
			if (resId != 0) {
				Route.Section section = Selection.MANAGER.getRouteSection();
				if (section != null) {
					String id = section.getFullId();
					// The section key is the last path segment before "/selection". For
					// "src:/a/b/k/selection", the text from after ':' up to "/selection" is
					// "/a/b/k", and what follows its last '/' is "k". The filter sent is then
					// {"field": resource string, "values": ["k"]}.
					int colonIdx = id.indexOf(":/"), slashIdx = id.lastIndexOf("/selection");
					routeSectionKey = id.substring(colonIdx + 1, slashIdx);
					slashIdx = routeSectionKey.lastIndexOf('/');
					routeSectionKey = routeSectionKey.substring(slashIdx + 1);
					JSONObject filterDesc = new JSONObject();
					try {
						filterDesc.put("field", res.getString(resId));
						filterDesc.put("values", new JSONArray(Collections.singletonList(routeSectionKey)));
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
					data.write(("\nContent-Disposition: form-data;" +
					            "name=\"esTermFilter\"\n\n" +
					            B64.URL_SAFE.encode(filterDesc.toString()) + "\n")
						           .getBytes());
					data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				}
			}

			// A zone term filter is added only for a source other than the app's own, and only
			// when the zone table holds a term value for that source.
			if (!source.equals(app.getSource())) {
				String zoneFilterKey = res.getString(R.string.zone_filter_id);
				SideMenu.Zone zone = App.Sources.ZONES.get(source);
				String zoneFilterValue = zone == null ? null : zone.esTermValue;
				if (zoneFilterValue != null) {
					JSONObject filterDesc = new JSONObject();
					try {
						filterDesc.put("field", zoneFilterKey);
						filterDesc.put("values",
						               new JSONArray(Collections.singletonList(zoneFilterValue)));
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
					data.write(("\nContent-Disposition: form-data;" +
					            "name=\"esTermFilter\"\n\n" +
					            B64.URL_SAFE.encode(filterDesc.toString()) + "\n")
						           .getBytes());
					data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				data.close();
			} catch (IOException ex) {
			}
		}

		byte[] postData = data.toByteArray();

		// The key is the URL plus rounded coordinates, then the route section key, then the filter
		// JSON. Results are reused for nearby positions but not across filters or sections. The
		// zone filter is left out because the source already differs in url.
		String cachedUrl;
		cachedUrl = url + "@" + (roundLatitude(location)) + "," + (roundLongitude(location));

		if (filter != null && filter.length() != 0) {
			if (routeSectionKey == null) {
				cachedUrl += filter.toString();
			} else {
				cachedUrl += "," + routeSectionKey + filter.toString();
			}
		} else if (routeSectionKey != null) {
			cachedUrl += "," + routeSectionKey;
		}

		// The fetch URL carries the uuid but the cache key does not; itemId is the third argument.
		NetworkRequests.CACHED_IN_MEMORY.postJSON(
			url + "&uuid=" + App.getI().getUuid(), cachedUrl, itemId, postData,
			HTTP_MULTIPART_BOUNDARY, null, parser, evtCreator, requestId
		);

		return requestId;
	}

	/**
	 * Search variant of requestItem. It adds a base64 search part after the location parts and
	 * puts the pattern into the cache key. It has no asset lookup, and the key rounding
	 * dereferences the location unconditionally.
	 */
	private int requestSearchListing(final String source, final String rootId, final String itemId,
	                        final String pattern, final JSONObject filter,
	                        final Requests.ItemEventCreator<Listing.Detailed> evtCreator)
	{
		final int requestId = RequestsId.nextRequestId();

		final Location location = Locations.LISTENER.getLocationOrOverride();

		String url = mJSONServer.idToUrl(source, itemId);
		final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>()
		{
			@Override
			public Listing.Detailed parse(JSONObject json, int responseCode)
			{
				return Builder.Helper.buildDetailed(source, rootId, json, location);
			}
		};

		location.getLatitude();
		location.getLongitude();

		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		String routeSectionKey = null;
		try {
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			createUserLocation(data, HTTP_MULTIPART_BOUNDARY);
			// The pattern is base64 encoded, so any characters in it pass through the multipart
			// body unchanged.
			data.write(("\nContent-Disposition: form-data;name=\"search\"\n\n" +
			            B64.URL_SAFE.encode(pattern) + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			if (filter != null && filter.length() > 0) {
				data.write(("\nContent-Disposition: form-data;name=\"facets\"\n\n" +
				            B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			}
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"start\"\n\n0\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: form-data;name=\"limit\"\n\n" +
			            LIST_PAGE_LIMIT + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: form-data;" +
			            "name=\"geolocAlso\"\n\ntrue\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());

			App app = App.get();
			Resources res = app.getResources();
			int resId = res.getIdentifier(
				"route_section_filter_id", "string", app.getPackageName()
			);
			if (resId != 0) {
				Route.Section section = Selection.MANAGER.getRouteSection();
				if (section != null) {
					String id = section.getFullId();
					int colonIdx = id.indexOf(":/"), slashIdx = id.lastIndexOf("/selection");
					routeSectionKey = id.substring(colonIdx + 1, slashIdx);
					slashIdx = routeSectionKey.lastIndexOf('/');
					routeSectionKey = routeSectionKey.substring(slashIdx + 1);
					JSONObject filterDesc = new JSONObject();
					try {
						filterDesc.put("field", res.getString(resId));
						filterDesc.put("values", new JSONArray(Collections.singletonList(routeSectionKey)));
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
					data.write(("\nContent-Disposition: form-data;" +
					            "name=\"esTermFilter\"\n\n" +
					            B64.URL_SAFE.encode(filterDesc.toString()) + "\n")
						           .getBytes());
					data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				}
			}

			if (!source.equals(app.getSource())) {
				String zoneFilterKey = res.getString(R.string.zone_filter_id);
				SideMenu.Zone zone = App.Sources.ZONES.get(source);
				String zoneFilterValue = zone == null ? null : zone.esTermValue;
				if (zoneFilterValue != null) {
					JSONObject filterDesc = new JSONObject();
					try {
						filterDesc.put("field", zoneFilterKey);
						filterDesc.put("values",
						               new JSONArray(Collections.singletonList(zoneFilterValue)));
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
					data.write(("\nContent-Disposition: form-data;" +
					            "name=\"esTermFilter\"\n\n" +
					            B64.URL_SAFE.encode(filterDesc.toString()) + "\n")
						           .getBytes());
					data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				data.close();
			} catch (IOException ex) {
			}
		}

		byte[] postData = data.toByteArray();

		// The pattern sits in brackets and quotes before the '@', so different searches on the
		// same URL and position get different keys. For example, pattern spa gives
		// url["spa"]@48.855,2.35.
		String cachedUrl = url + "[\"" + pattern + "\"]@" +
		                   (roundLatitude(location)) + "," + (roundLongitude(location));

		if (filter != null && filter.length() != 0) {
			if (routeSectionKey == null) {
				cachedUrl += filter.toString();
			} else {
				cachedUrl += "," + routeSectionKey + filter.toString();
			}
		} else if (routeSectionKey != null) {
			cachedUrl += "," + routeSectionKey;
		}

		NetworkRequests.CACHED_IN_MEMORY.postJSON(
			url + "&uuid=" + App.getI().getUuid(), cachedUrl, itemId, postData,
			HTTP_MULTIPART_BOUNDARY, null, parser, evtCreator, requestId
		);

		return requestId;
	}

	@Override
	public int requestFilteredSearchListing(String source, String rootId, String itemId, String pattern,
	                                        JSONObject filter,
	                                        Requests.ItemEventCreator<Listing.Detailed> evtCreator)
	{
		return requestSearchListing(source, rootId, itemId, pattern, filter, evtCreator);
	}

	/**
	 * Passes a null filter, which skips the facets part and leaves the key without filter JSON.
	 */
	@Override
	public int requestSearchListing(String source, String rootId, String itemId, String pattern,
	                                Requests.ItemEventCreator<Listing.Detailed> evtCreator)
	{
		return requestSearchListing(source, rootId, itemId, pattern, null, evtCreator);
	}

	/**
	 * Fetches one page of a listing starting at offset start with 20 items, and delivers only its
	 * first page through a PageEvent carrying the callback. filter must be non-null because its
	 * length is read directly; an empty object means no facets. The given location may be null and
	 * feeds only the parser and cache key; the lat and lng parts come from createUserLocation.
	 */
	@Override
	public int requestPage(final String source, final String rootId, final String itemId,
	                       final int start, JSONObject filter, final Location location,
	                       final Runnable callback)
	{
		final int requestId = RequestsId.nextRequestId();

		String url = mJSONServer.idToUrl(source, itemId);
		final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>()
		{
			@Override
			public Listing.Detailed parse(JSONObject json, int responseCode)
			{
				return Builder.Helper.buildDetailed(source, rootId, json, location);
			}
		};

		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		String routeSectionKey = null;
		try {
			// Part order differs from requestItem: start and limit come first, then location,
			// facets and the term filters.
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"start\"\n\n" + start + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: form-data;name=\"limit\"\n\n" +
			            PAGE_LIMIT + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			createUserLocation(data, HTTP_MULTIPART_BOUNDARY);
			if (filter.length() > 0) {
				data.write(("\nContent-Disposition: form-data;name=\"facets\"\n\n" +
				            B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			}

			App app = App.get();
			Resources res = app.getResources();
			int resId = res.getIdentifier(
				"route_section_filter_id", "string", app.getPackageName()
			);
			if (resId != 0) {
				Route.Section section = Selection.MANAGER.getRouteSection();
				if (section != null) {
					String id = section.getFullId();
					int colonIdx = id.indexOf(":/"), slashIdx = id.lastIndexOf("/selection");
					routeSectionKey = id.substring(colonIdx + 1, slashIdx);
					slashIdx = routeSectionKey.lastIndexOf('/');
					routeSectionKey = routeSectionKey.substring(slashIdx + 1);
					JSONObject filterDesc = new JSONObject();
					try {
						filterDesc.put("field", res.getString(resId));
						filterDesc.put("values", new JSONArray(Collections.singletonList(routeSectionKey)));
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
					data.write(("\nContent-Disposition: form-data;" +
					            "name=\"esTermFilter\"\n\n" +
					            B64.URL_SAFE.encode(filterDesc.toString()) + "\n")
						           .getBytes());
					data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				}
			}

			if (!source.equals(app.getSource())) {
				String zoneFilterKey = res.getString(R.string.zone_filter_id);
				SideMenu.Zone zone = App.Sources.ZONES.get(source);
				String zoneFilterValue = zone == null ? null : zone.esTermValue;
				if (zoneFilterValue != null) {
					JSONObject filterDesc = new JSONObject();
					try {
						filterDesc.put("field", zoneFilterKey);
						filterDesc.put("values",
						               new JSONArray(Collections.singletonList(zoneFilterValue)));
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
					data.write(("\nContent-Disposition: form-data;" +
					            "name=\"esTermFilter\"\n\n" +
					            B64.URL_SAFE.encode(filterDesc.toString()) + "\n")
						           .getBytes());
					data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				data.close();
			} catch (IOException ex) {
			}
		}

		byte[] postData = data.toByteArray();

		String cachedUrl;
		// Without a location the key is url@start,20, e.g. url@40,20; with one, the rounded
		// coordinates are appended, as in url@40,20,48.855,2.35.
		if (location == null) {
			cachedUrl = url + "@" + start + "," + PAGE_LIMIT;
		} else {
			cachedUrl = url + "@" + start + "," + PAGE_LIMIT + "," +
			            (roundLatitude(location)) + "," + (roundLongitude(location));
		}

		// Same suffix rules as in requestItem: the section key after a comma, then the filter JSON
		// when the filter is not empty.
		if (filter.length() == 0) {
			if (routeSectionKey != null) {
				cachedUrl += "," + routeSectionKey;
			}
		} else {
			if (routeSectionKey == null) {
				cachedUrl += filter.toString();
			} else {
				cachedUrl += "," + routeSectionKey + filter.toString();
			}
		}

		NetworkRequests.CACHED_IN_MEMORY.postJSON(
			url + "&uuid=" + App.getI().getUuid(), cachedUrl, itemId, postData,
			HTTP_MULTIPART_BOUNDARY, null, parser,
			new Requests.EventCreator<Listing.Detailed>()
			{
				@Override
				public Events.Event success(int requestId, Listing.Detailed data)
				{
					// The parsed listing must contain at least one page; only index 0 is
					// delivered, with the callback passed through to the event.
					return Requests.PageEvent.success(requestId,
						data.getPages().get(0), callback);
				}

				@Override
				public Events.Event failure(int requestId)
				{
					return Requests.PageEvent.failure(requestId, callback);
				}
			}, requestId
		);

		return requestId;
	}

	/**
	 * Search counterpart of requestPage. Here the lat and lng parts come from the given location
	 * and are left out when it is null, so the body and the cache key use the same position.
	 * filter must be non-null.
	 */
	public int requestSearchPage(final String source, final String rootId, final String itemId,
	                             final String pattern, final int start, JSONObject filter, final Location location,
	                             final Runnable callback)
	{
		final int requestId = RequestsId.nextRequestId();

		String url = mJSONServer.idToUrl(source, itemId);
		final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>()
		{
			@Override
			public Listing.Detailed parse(JSONObject json, int responseCode)
			{
				return Builder.Helper.buildDetailed(source, rootId, json, location);
			}
		};

		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		String routeSectionKey = null;
		try {
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"start\"\n\n" + start + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: form-data;name=\"limit\"\n\n" +
			            PAGE_LIMIT + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());

			// Same part layout as createUserLocation, but fed from the parameter instead of the
			// listener.
			if (location != null) {
				float latitude = (float) location.getLatitude();
				float longitude = (float) location.getLongitude();
				data.write(("\nContent-Disposition: form-data;name=\"lat\"\n\n" + latitude +
				            "\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				data.write(("\nContent-Disposition: form-data;name=\"lng\"\n\n" + longitude +
				            "\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			}
			data.write(("\nContent-Disposition: form-data;name=\"search\"\n\n" +
			            B64.URL_SAFE.encode(pattern) + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());

			if (filter.length() > 0) {
				data.write(("\nContent-Disposition: form-data;name=\"facets\"\n\n" +
				            B64.URL_SAFE.encode(filter.toString()) + "\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			}

			App app = App.get();
			Resources res = app.getResources();
			int resId = res.getIdentifier(
				"route_section_filter_id", "string", app.getPackageName()
			);
			if (resId != 0) {
				Route.Section section = Selection.MANAGER.getRouteSection();
				if (section != null) {
					String id = section.getFullId();
					int colonIdx = id.indexOf(":/"), slashIdx = id.lastIndexOf("/selection");
					routeSectionKey = id.substring(colonIdx + 1, slashIdx);
					slashIdx = routeSectionKey.lastIndexOf('/');
					routeSectionKey = routeSectionKey.substring(slashIdx + 1);
					JSONObject filterDesc = new JSONObject();
					try {
						filterDesc.put("field", res.getString(resId));
						filterDesc.put("values", new JSONArray(Collections.singletonList(routeSectionKey)));
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
					data.write(("\nContent-Disposition: form-data;" +
					            "name=\"esTermFilter\"\n\n" +
					            B64.URL_SAFE.encode(filterDesc.toString()) + "\n")
						           .getBytes());
					data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				}
			}

			if (!source.equals(app.getSource())) {
				String zoneFilterKey = res.getString(R.string.zone_filter_id);
				SideMenu.Zone zone = App.Sources.ZONES.get(source);
				String zoneFilterValue = zone == null ? null : zone.esTermValue;
				if (zoneFilterValue != null) {
					JSONObject filterDesc = new JSONObject();
					try {
						filterDesc.put("field", zoneFilterKey);
						filterDesc.put("values", new JSONArray(Collections.singletonList(zoneFilterValue)));
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
					data.write(("\nContent-Disposition: form-data;" +
					            "name=\"esTermFilter\"\n\n" +
					            B64.URL_SAFE.encode(filterDesc.toString()) + "\n")
						           .getBytes());
					data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				data.close();
			} catch (IOException ex) {
			}
		}

		byte[] postData = data.toByteArray();

		String cachedUrl;
		// Both the pattern and the offset enter the key, e.g. url["spa"]@40,20 when there is no
		// location.
		if (location == null) {
			cachedUrl = url + "[\"" + pattern + "\"]@" + start + "," + PAGE_LIMIT;
		} else {
			cachedUrl = url + "[\"" + pattern + "\"]@" + start + "," +
			            PAGE_LIMIT + "," + (roundLatitude(location)) + "," +
			            (roundLongitude(location));
		}

		if (filter.length() == 0) {
			if (routeSectionKey != null) {
				cachedUrl += "," + routeSectionKey;
			}
		} else {
			if (routeSectionKey == null) {
				cachedUrl += filter.toString();
			} else {
				cachedUrl += "," + routeSectionKey + filter.toString();
			}
		}

		NetworkRequests.CACHED_IN_MEMORY.postJSON(
			url + "&uuid=" + App.getI().getUuid(), cachedUrl, itemId, postData,
			HTTP_MULTIPART_BOUNDARY, null, parser,
			new Requests.EventCreator<Listing.Detailed>()
			{
				@Override
				public Events.Event success(int requestId, Listing.Detailed data)
				{
					return Requests.PageEvent.success(requestId,
						data.getPages().get(0), callback);
				}

				@Override
				public Events.Event failure(int requestId)
				{
					return Requests.PageEvent.failure(requestId, callback);
				}
			}, requestId
		);

		return requestId;
	}

	/**
	 * Uploads JPEG bytes as the photo part for a sheet, with title and author base64 encoded.
	 * sheetId must carry its source prefix, since the one-argument idToUrl throws otherwise. The
	 * reply goes through the uncached strategy and becomes a SubmitEvent with flag true.
	 */
	@Override
	public int submitPicture(String sheetId, String title, String author,
	                         byte[] pictureData)
	{
		final int requestId = RequestsId.nextRequestId();

		String url = mJSONServer.idToUrl(sheetId);

		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"version\"\n\n82\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"name_item\"\n\n" +
			            B64.URL_SAFE.encode(title) + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"author\"\n\n" +
			            B64.URL_SAFE.encode(author) + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"action\"\n\npostPhoto\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			// The content type and transfer encoding are written into the same header line as the
			// disposition, separated by ';'. The raw image bytes follow the blank line.
			data.write(("\nContent-Disposition: form-data;" +
			            "Content-Type: image/jpg;" +
			            "Content-Transfer-Encoding: binary;" +
			            "name=\"photo\";filename=\"picture.jpg\"\n\n").getBytes());
			data.write(pictureData);
			data.write(("\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				data.close();
			} catch (IOException ex) {
			}
		}

		byte[] postData = data.toByteArray();
		// This overload takes no cache key, so the upload is always sent.
		NetworkRequests.NOT_CACHED.postJSON(
			url + "&uuid=" + App.getI().getUuid(), postData, HTTP_MULTIPART_BOUNDARY,
			null, null, new JSONParser<Object>()
			{
				@Override
				public Object parse(JSONObject json, int responseCode)
				{
					try {
						// A reply counts as success only when status.success is true and a result
						// object exists. A missing key throws JSONException, which is wrapped like
						// a false status, so both cases end in the failure event.
						JSONObject status = json.getJSONObject("status");
						if (status.getBoolean("success")) {
							json.getJSONObject("result");
						} else {
							throw new RuntimeException("Failed to post picture.");
						}
					} catch (JSONException ex) {
						throw new RuntimeException("Failed to post picture.", ex);
					}
					return Boolean.TRUE;
				}
			}, new Requests.EventCreator<Object>()
			{
				@Override
				public Events.Event success(int requestId, Object data)
				{
					return Requests.SubmitEvent.success(requestId, true);
				}

				@Override
				public Events.Event failure(int requestId)
				{
					return Requests.SubmitEvent.failure(requestId, true);
				}
			}, requestId, false
		);
		return requestId;
	}

	/**
	 * Requests a resized image through a resize service URL holding the mode, width, height and
	 * the URL-safe base64 of the source URL. The disk cache key is the source URL plus mode and
	 * size, e.g. pic.jpg@crop(200,100), so each size is cached separately.
	 */
	public int requestWebBitmap(final String url, final int width,
	                            final int height, boolean crop)
	{
		final int requestId = RequestsId.nextRequestId();

		String httpUrl = "https://api.tourism-system.com/resize/" + (crop ? "crop/" : "clip/") +
		                 width + "/" + height + "/67/" +
		                 B64.URL_SAFE.encode(url) + "/image" +
		                 imageExtension(url);
		String cachedUrl = url + "@" + (crop ? "crop(" : "clip(") + width + "," +
		                   height + ")";

		NetworkRequests.CACHED_ON_DISK.requestBitmap(httpUrl, cachedUrl, requestId);

		return requestId;
	}

	/**
	 * Same URL and key as the other overload, but the result is posted to the given Events through
	 * the given event creator.
	 */
	public int requestWebBitmap(final String url, final int width,
	                            final int height, boolean crop, Events events,
	                            Requests.EventCreator<Bitmap> evtCreator)
	{
		final int requestId = RequestsId.nextRequestId();

		String httpUrl = "https://api.tourism-system.com/resize/" + (crop ? "crop/" : "clip/") +
		                 width + "/" + height + "/67/" +
		                 B64.URL_SAFE.encode(url) + "/image" +
		                 imageExtension(url);
		String cachedUrl = url + "@" + (crop ? "crop(" : "clip(") + width + "," +
		                   height + ")";

		NetworkRequests.CACHED_ON_DISK.requestBitmap(httpUrl, cachedUrl, events, evtCreator, requestId);

		return requestId;
	}

	/**
	 * Picks the extension appended to the resize URL by a case-insensitive suffix test; any URL
	 * not ending in .png or .gif gets .jpg.
	 */
	private static String imageExtension(String url)
	{
		url = url.toLowerCase();
		return url.endsWith(".png") ? ".png" : url.endsWith(".gif") ? ".png" : ".jpg";
	}

	/**
	 * Posts a text or audio comment for an item, with most fields base64 encoded. The id must
	 * carry its source prefix for idToUrl. Response handling matches submitPicture, but the
	 * SubmitEvent flag is false.
	 */
	@Override
	public int submitComment(String id, final Item.Comment comment)
	{
		final int requestId = RequestsId.nextRequestId();

		String url = mJSONServer.idToUrl(id);

		int profile;
		// Maps the author profile to the numeric code sent as user_profile, from 0 for ALONE to 4
		// for ON_BUSINESS; any other value maps to -1.
		switch (comment.getAuthorUserProfile()) {
			case ALONE:
				profile = 0;
				break;
			case WITH_PARTNER:
				profile = 1;
				break;
			case WITH_FAMILY:
				profile = 2;
				break;
			case AS_A_GROUP:
				profile = 3;
				break;
			case ON_BUSINESS:
				profile = 4;
				break;
			default:
				profile = -1;
				break;
		}

		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"version\"\n\n82\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"score\"\n\n" +
			            B64.URL_SAFE.encode(String.valueOf(comment.getRating())) + "\n")
					   .getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"date\"\n\n" + B64.URL_SAFE.encode(Dates.format(comment.getDate())) +
			            "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			// user_id is sent only when the connection manager returns a user.
			Account.User user = Account.Connection.MANAGER.getUser();
			if (user != null) {
				data.write(("\nContent-Disposition: " +
				            "form-data;name=\"user_id\"\n\n" + B64.URL_SAFE.encode(user.id) +
				            "\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			}
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"mobile_uid\"\n\n" +
			            B64.URL_SAFE.encode(App.get().getUuid()) + "\n")
					   .getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			// sheet_id is the text after the last '/', e.g. k for "src:/a/k"; with no '/' the
			// whole id is sent.
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"sheet_id\"\n\n" +
			            B64.URL_SAFE.encode(id.substring(id.lastIndexOf("/") + 1)) + "\n")
					   .getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			Location location = Locations.LISTENER.getLocation();
			// Coordinates are sent only when the position differs from the default location,
			// compared by reference.
			if (location != null && location != Locations.LISTENER.getDefaultLocation()) {
				data.write(("\nContent-Disposition: form-data;" +
				            "name=\"latitude\"\n\n" +
				            B64.URL_SAFE.encode(String.valueOf(location.getLatitude())) + "\n")
						   .getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				data.write(("\nContent-Disposition: form-data;" +
				            "name=\"longitude\"\n\n" +
				            B64.URL_SAFE.encode(String.valueOf(location.getLongitude())) +
				            "\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			}
			data.write(("\nContent-Disposition: form-data;name=\"title\"\n\n" +
			            B64.URL_SAFE.encode(comment.getTitle()) + "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"author\"\n\n" + B64.URL_SAFE.encode(comment.getAuthorName()) +
			            "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"email\"\n\n" +
			            B64.URL_SAFE.encode(comment.getAuthorEmail()) + "\n")
					   .getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"user_profile\"\n\n" + B64.URL_SAFE.encode(String.valueOf(profile))
					 +
			            "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"accept_mail_sheet\"\n\n" +
			            B64.URL_SAFE.encode(String.valueOf(comment.allowItemEmails())) + "\n")
					   .getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			data.write(("\nContent-Disposition: " +
			            "form-data;name=\"accept_mail_client\"\n\n" +
			            B64.URL_SAFE.encode(String.valueOf(comment.allowClientEmails())) +
			            "\n").getBytes());
			data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());

			// A null text switches to an audio comment. getAudioUrl must then be a data URL with
			// the aiff base64 prefix, or a RuntimeException is thrown before anything is posted.
			String textMessage = comment.getTextMessage();
			if (textMessage == null) {
				String audioDataUrl = comment.getAudioUrl();
				String prefix = "data:audio/x-aiff;base64,";
				if (!audioDataUrl.startsWith(prefix)) {
					throw new RuntimeException("Invalid data url.");
				}
				// Decoded with standard base64 rather than the URL-safe form used for the fields,
				// and written as raw bytes.
				byte[] audioData = B64.NORMAL.decodeToBytes(audioDataUrl.substring(prefix.length()));

				data.write(("\nContent-Disposition: form-data;" +
				            "name=\"action\"\n\npostAudioComment\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				data.write(("\nContent-Disposition: form-data;" +
				            "Content-Type: audio/x-aiff;" +
				            "Content-Transfer-Encoding: binary;" +
				            "name=\"audio\";filename=\"audio.aif\"\n\n").getBytes());
				data.write(audioData);
				data.write(("\n").getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			} else {
				data.write(("\nContent-Disposition: " +
				            "form-data;name=\"action\"\n\npostComment\n")
						   .getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
				data.write(("\nContent-Disposition: " +
				            "form-data;name=\"comment\"\n\n" + B64.URL_SAFE.encode(textMessage) + "\n")
						   .getBytes());
				data.write(("--" + HTTP_MULTIPART_BOUNDARY).getBytes());
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				data.close();
			} catch (IOException ex) {
			}
		}

		byte[] postData = data.toByteArray();
		// Same uncached overload as submitPicture; the parser only checks the status and result
		// envelope.
		NetworkRequests.NOT_CACHED.postJSON(
			url + "&uuid=" + App.getI().getUuid(), postData, HTTP_MULTIPART_BOUNDARY,
			null, null, new JSONParser<Boolean>()
			{
				@Override
				public Boolean parse(JSONObject json, int responseCode)
				{
					try {
						JSONObject status = json.getJSONObject("status");
						if (status.getBoolean("success")) {
							json.getJSONObject("result");
						} else {
							throw new RuntimeException("Failed to post comment.");
						}
					} catch (JSONException ex) {
						throw new RuntimeException("Failed to post comment.", ex);
					}
					return true;
				}
			}, new Requests.EventCreator<Boolean>()
			{
				@Override
				public Events.Event success(int requestId, Boolean data)
				{
					return Requests.SubmitEvent.success(requestId, false);
				}

				@Override
				public Events.Event failure(int requestId)
				{
					return Requests.SubmitEvent.failure(requestId, false);
				}
			}, requestId, false
		);

		return requestId;
	}
}
