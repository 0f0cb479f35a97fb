/*
 * Reads a route from its JSON. The detailed route builds its tracks and sections once, in its
 * constructor, while its other getters read the JSON on each call. Each track builds its points of
 * interest, a Stage for those of type "stage", and each point builds its items as overviews.
 * Sections keep only an index and reach their tracks through the route's tracks array. A detailed
 * route and a section save themselves in a Bundle and are rebuilt from it through the same
 * constructor.
 */
package fr.talrira.core.json.builders;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds routes: their tracks with the points of interest along them, their sections and ways. */
public enum RouteBuilder implements Builder<Route> {
	OVERVIEW(Overview.class), DETAILED(Detailed.class);

	private final Class<? extends Route> mClass;

	RouteBuilder(Class<? extends Route> theClass) {
		mClass = theClass;
	}

	@Override
	public Class<? extends Route> getItemClass() {
		return mClass;
	}

	/**
	 * Adds nothing to the overview's fields; simplify builds one over a detailed route's JSON.
	 */
	static class Overview extends GenericBuilder.Overview implements Route.Overview {
		Overview(String source, String parentId, JSONObject json) {
			super(source, parentId, json);
		}
	}

	/** A route. Its Bundle holds its JSON, so that Selection keeps it across restarts. */
	public static class Detailed extends GenericBuilder.Detailed implements Route.Detailed {
		private final Route.Track[] mTracks;
		private final Route.Section[] mSections;

		public Detailed(String source, String parentId, JSONObject json, Location location) {
			super(source, parentId, json);
			// Each track and point receives this route before the constructor ends; they read only
			// its source, full id and JSON, which super has already set.
			JSONArray tracks = arrayValue(json, "tracks", new JSONArray());
			mTracks = new Route.Track[tracks.length()];
			for(int i = 0; i < mTracks.length; i++)
				mTracks[i] = new RouteBuilder.Track(this, tracks.optJSONObject(i));
			// Only the length of "sections" is read here; each Section reads its own entry by
			// index.
			mSections = new Route.Section[arrayValue(json, "sections", new JSONArray()).length()];
			for(int i = 0; i < mSections.length; i++)
				mSections[i] = new RouteBuilder.Section(this, i);
		}

		public Detailed(Bundle bundle) throws JSONException {
			// The location is dropped, as the main constructor does too; new JSONObject throws
			// JSONException when the saved text does not parse.
			this(bundle.getString("source"), bundle.getString("parent"), new JSONObject(bundle.getString("json")), null);
		}

		@Override
		public Bundle toBundle() {
			Bundle bundle = new Bundle();
			// The keys written here are the ones the Bundle constructor reads back.
			bundle.putString(Bundleable.Extractor.CLASS, getClass().getName());
			bundle.putString("source", getSource());
			bundle.putString("parent", getParentId());
			bundle.putString("json", getJSON().toString());
			return bundle;
		}

		@Override
		public Route.Overview simplify() {
			// Shares this route's JSON, so the overview reads the same fields.
			return new RouteBuilder.Overview(getSource(), getParentId(), getJSON());
		}

		@Override
		public Route.Track[] getTracks() {
			return mTracks;
		}

		@Override
		public Route.Section[] getSections() {
			return mSections;
		}

		@Override
		public Route.Transportation[] getTransportations() {
			JSONArray array = arrayValue(getJSON(), "transportations", new JSONArray());
			Route.Transportation[] transportations = new Route.Transportation[array.length()];
			for(int i = 0; i < transportations.length; i++)
				transportations[i] = new RouteBuilder.Transportation(array.optJSONObject(i));
			return transportations;
		}

		@Override
		public float getLength() {
			// A missing or non-numeric "length" gives 0.
			return (float) getJSON().optDouble("length", 0);
		}

		@Override
		public Sheet.Picture[] getPictures() {
			JSONArray array = arrayValue(getJSON(), "pictures", new JSONArray());
			Sheet.Picture[] pictures = new Sheet.Picture[array.length()];
			for(int i = 0; i < pictures.length; i++)
				pictures[i] = new RouteBuilder.Picture(array.optJSONObject(i));
			return pictures;
		}

		@Override
		public String getLongDescription() {
			return stringValue(getJSON(), "description");
		}

		@Override
		public String getCatchphrase() {
			return stringValue(getJSON(), "catchphrase");
		}

		@Override
		public String[] getGpxUrls() {
			return urls("gpx");
		}

		@Override
		public String[] getPdfUrls() {
			return urls("pdf");
		}

		/** The "url" of each object of the array under key. */
		private String[] urls(String key) {
			// An entry that is not an object gives a null URL, as stringValue does with a null
			// json; the array keeps its slot.
			JSONArray array = arrayValue(getJSON(), key, new JSONArray());
			String[] urls = new String[array.length()];
			for(int i = 0; i < urls.length; i++)
				urls[i] = stringValue(array.optJSONObject(i), "url");
			return urls;
		}

		@Override
		public int getRatingCount() {
			// 0 when "comment_summary" or its "count" is missing.
			return intValue(objectValue(getJSON(), "comment_summary", null), "count", 0);
		}

		/** As flagged, else when more than 10 reviews count. */
		@Override
		public boolean isFairguestRatingValid() {
			JSONObject fairguest = objectValue(getJSON(), "fairguest", null);
			// No "fairguest" object gives false; without the flag, 11 rated reviews give true and
			// 10 give false.
			return fairguest != null && fairguest.optBoolean("weighted_rating_is_valid", getFairguestRatingReviewCount() > 10);
		}

		@Override
		public float getFairguestRating() {
			// 0 when "fairguest" or its "weighted_rating" is missing.
			return (float) objectValue(getJSON(), "fairguest", new JSONObject()).optDouble("weighted_rating", 0);
		}

		@Override
		public int getFairguestRatingReviewCount() {
			return intValue(objectValue(getJSON(), "fairguest", null), "rated_count", 0);
		}

		@Override
		public int[] getFairguestRatings() {
			JSONObject fairguest = objectValue(getJSON(), "fairguest", null);
			// Null, not five zeros, when there is no "fairguest".
			if(fairguest == null)
				return null;
			int[] ratings = new int[5];
			// Reversed: index 0 reads "count_rating_5" and index 4 reads "count_rating_1"; a
			// missing key counts 0.
			for(int i = 0; i < 5; i++)
				ratings[i] = fairguest.optInt("count_rating_" + (5 - i), 0);
			return ratings;
		}

		/** The most said expressions, with a count above 0, in the JSON's order. */
		@Override
		public LinkedHashMap<String, Integer> getFairguestExpressions() {
			// No "expressions" object or no "most" array gives an empty map.
			JSONArray most = arrayValue(objectValue(getJSON(), "expressions", null), "most", new JSONArray());
			LinkedHashMap<String, Integer> expressions = new LinkedHashMap<>();
			for(int i = 0; i < most.length(); i++) {
				JSONObject expression = most.optJSONObject(i);
				String text = stringValue(expression, "expression");
				// Entries without text or with a count of 0 or less are skipped; a repeated
				// expression takes the later count but keeps its first place, as LinkedHashMap
				// keeps insertion order on re-insert.
				if(text != null && expression.optInt("count") > 0)
					expressions.put(text, expression.optInt("count"));
			}
			return expressions;
		}
	}

	/** Some tracks of a route: the JSON's "sections" hold their "id" and the indexes of their "tracks". */
	public static class Section extends GenericBuilder implements Route.Section {
		/**
		 * The section reaches tracks only through this route, which is also saved whole in its
		 * Bundle.
		 */
		private final RouteBuilder.Detailed mRoute;
		private final int mIndex;

		Section(RouteBuilder.Detailed route, int index) {
			// Reads the route's "sections" entry at index, with the route's full id as parent id.
			super(route.getSource(), route.getFullId(), route.getJSON().optJSONArray("sections").optJSONObject(index));
			mRoute = route;
			mIndex = index;
		}

		public Section(Bundle bundle) throws JSONException {
			// Rebuilds the whole route, sections included, from the nested Bundle, then takes the
			// saved index.
			this(new RouteBuilder.Detailed(bundle.getBundle("route")), bundle.getInt("index"));
		}

		@Override
		public Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putString(Bundleable.Extractor.CLASS, getClass().getName());
			bundle.putBundle("route", mRoute.toBundle());
			bundle.putInt("index", mIndex);
			return bundle;
		}

		@Override
		public Route.Track[] getTracks() {
			JSONArray indexes = arrayValue(getJSON(), "tracks", new JSONArray());
			Route.Track[] tracks = new Route.Track[indexes.length()];
			// Each value indexes the route's tracks: [0, 2] gives the first and third. A
			// non-numeric value reads 0, and an index past the last track throws.
			for(int i = 0; i < tracks.length; i++)
				tracks[i] = mRoute.getTracks()[indexes.optInt(i)];
			return tracks;
		}
	}

	/** A line of "coordinates" in a "color" (else the source's), with its "pois". */
	private static class Track implements Route.Track {
		private final int mColor;
		private final Locations.Coordinates[] mCoordinates;
		private final Route.PointOfInterest[] mPois;

		Track(RouteBuilder.Detailed route, JSONObject json) {
			String color = GenericBuilder.stringValue(json, "color");
			// A track without "color" takes the source's main colour; Color.parseColor throws
			// IllegalArgumentException on text it cannot read.
			mColor = color == null ? App.Colors.MAIN.getColor(route.getSource()) : Color.parseColor(color);
			// Missing "coordinates" give an empty line.
			mCoordinates = GenericBuilder.coordinates(GenericBuilder.arrayValue(json, "coordinates", new JSONArray()));
			JSONArray pois = GenericBuilder.arrayValue(json, "pois", new JSONArray());
			mPois = new Route.PointOfInterest[pois.length()];
			for(int i = 0; i < mPois.length; i++) {
				JSONObject poi = pois.optJSONObject(i);
				// Only a "type" of "stage" makes a Stage; optString gives "" for a missing type,
				// which makes a plain point.
				mPois[i] = "stage".equals(poi.optString("type")) ? new Stage(route, poi) : new PointOfInterest(route, poi);
			}
		}

		@Override
		public int getColor() {
			return mColor;
		}

		@Override
		public Locations.Coordinates[] getCoordinates() {
			return mCoordinates;
		}

		@Override
		public Route.PointOfInterest[] getPointsOfInterest() {
			return mPois;
		}
	}

	/** A point of a route, with the "items" that it shows when the user comes within its "trigger_distance". */
	private static class PointOfInterest extends GenericBuilder implements Route.PointOfInterest {
		private final Item[] mItems;

		PointOfInterest(RouteBuilder.Detailed route, JSONObject json) {
			// The route's full id is the parent id that getRouteFullId returns.
			super(route.getSource(), route.getFullId(), json);
			JSONArray items = arrayValue(json, "items", new JSONArray());
			mItems = new Item[items.length()];
			// Items are built as overviews under the route's full id, not the point's.
			for(int i = 0; i < mItems.length; i++)
				mItems[i] = Builder.Helper.buildOverview(route.getSource(), route.getFullId(), items.optJSONObject(i));
		}

		@Override
		public String getRouteFullId() {
			return getParentId();
		}

		@Override
		public String getId() {
			return stringValue(getJSON(), "id");
		}

		@Override
		public Item[] getItems() {
			return mItems;
		}

		@Override
		public int getTriggerDistance() {
			// 0 when "trigger_distance" is missing.
			return intValue(getJSON(), "trigger_distance", 0);
		}
	}

	/**
	 * Made for points whose "type" is "stage"; it adds only the "label".
	 */
	private static class Stage extends PointOfInterest implements Route.Stage {
		Stage(RouteBuilder.Detailed route, JSONObject json) {
			super(route, json);
		}

		@Override
		public String getLabel() {
			return stringValue(getJSON(), "label");
		}
	}

	/** A way to follow the route ("image_url", "duration" in minutes, "difficulty" such as "very_easy"). */
	private static class Transportation implements Route.Transportation {
		private final JSONObject mJSON;

		Transportation(JSONObject json) {
			mJSON = json;
		}

		@Override
		public String getImageUrl() {
			return GenericBuilder.stringValue(mJSON, "image_url");
		}

		@Override
		public int getDuration() {
			// 0 when "duration" is missing or not a number.
			return mJSON.optInt("duration");
		}

		@Override
		public Route.Difficulty getDifficulty() {
			try {
				// Upper-cased with Locale.ROOT, so "very_easy" looks up VERY_EASY; a missing
				// difficulty reads "", which, like any name the enum lacks, gives UNKNOWN.
				return Route.Difficulty.valueOf(mJSON.optString("difficulty").toUpperCase(Locale.ROOT));
			} catch(IllegalArgumentException e) {
				return Route.Difficulty.UNKNOWN;
			}
		}
	}

	/**
	 * One entry of the route's "pictures"; each getter reads its own key when called.
	 */
	private static class Picture implements Sheet.Picture {
		private final JSONObject mJSON;

		Picture(JSONObject json) {
			mJSON = json;
		}

		@Override
		public String getUrl() {
			String url = GenericBuilder.stringValue(mJSON, "url");
			// Only a present URL goes through Web.Utils.fixEncode; a missing one stays null.
			return url == null ? null : Web.Utils.fixEncode(url);
		}

		@Override
		public String getAuthor() {
			return GenericBuilder.stringValue(mJSON, "author");
		}

		@Override
		public String getCopyright() {
			return GenericBuilder.stringValue(mJSON, "copyright");
		}
	}
}
