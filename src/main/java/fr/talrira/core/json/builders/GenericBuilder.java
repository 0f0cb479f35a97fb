package fr.talrira.core.json.builders;

import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base of the items built from the content server's JSON: their source, the id of the item
 * they were asked from, the JSON itself and the helpers that read it. Overview and Detailed read
 * the fields that items of any type have.
 */
public abstract class GenericBuilder {
	private final String mSource, mParentId;
	private final JSONObject mJSON;

	GenericBuilder(String source, String parentId, JSONObject json) {
		mSource = source;
		mParentId = parentId;
		mJSON = json;
	}

	public String getSource() {
		return mSource;
	}

	public String getParentId() {
		return mParentId;
	}

	public JSONObject getJSON() {
		return mJSON;
	}

	public String getName() {
		return stringValue(mJSON, "name");
	}

	/** The "latitude" of the JSON's "geolocation", NaN when it has none. */
	public float getLatitude() {
		return (float) objectValue(mJSON, "geolocation", new JSONObject()).optDouble("latitude", Double.NaN);
	}

	public float getLongitude() {
		return (float) objectValue(mJSON, "geolocation", new JSONObject()).optDouble("longitude", Double.NaN);
	}

	/** The JSON's "id" under the source ("lyon" and "1001" give "lyon:/1001"), or as it is when it is full. */
	public String getFullId() {
		return fullId(mSource, stringValue(mJSON, "id"));
	}

	static String fullId(String source, String id) {
		if(id == null || id.contains(":/"))
			return id;
		return source + (id.startsWith("/") ? ":" : ":/") + id;
	}

	/** The text under key, or fallback when json is null or the value is missing, null or empty. */
	static String stringValue(JSONObject json, String key, String fallback) {
		Object value = json == null ? null : json.opt(key);
		return value == null || value == JSONObject.NULL || value.toString().isEmpty() ? fallback : value.toString();
	}

	static String stringValue(JSONObject json, String key) {
		return stringValue(json, key, null);
	}

	static JSONArray arrayValue(JSONObject json, String key, JSONArray fallback) {
		JSONArray value = json == null ? null : json.optJSONArray(key);
		return value != null ? value : fallback;
	}

	static JSONObject objectValue(JSONObject json, String key, JSONObject fallback) {
		JSONObject value = json == null ? null : json.optJSONObject(key);
		return value != null ? value : fallback;
	}

	static int intValue(JSONObject json, String key, int fallback) {
		return json == null ? fallback : json.optInt(key, fallback);
	}

	static boolean booleanValue(JSONObject json, String key, boolean fallback) {
		return json == null ? fallback : json.optBoolean(key, fallback);
	}

	/** A line or a shape: [[latitude, longitude], ...]. */
	static Locations.Coordinates[] coordinates(JSONArray points) {
		Locations.Coordinates[] coordinates = new Locations.Coordinates[points.length()];
		for(int i = 0; i < coordinates.length; i++) {
			JSONArray point = points.optJSONArray(i);
			coordinates[i] = new Locations.Coordinates((float) point.optDouble(0), (float) point.optDouble(1));
		}
		return coordinates;
	}

	/** An item in a list or a menu. */
	public static class Overview extends GenericBuilder implements Item.Overview {
		public Overview(String source, String parentId, JSONObject json) {
			super(source, parentId, json);
		}

		@Override
		public boolean canDisplayAsMenu() {
			return "YES".equalsIgnoreCase(stringValue(getJSON(), "can_display_as_menu"));
		}

		@Override
		public boolean isAvailableOffline() {
			return "YES".equalsIgnoreCase(stringValue(getJSON(), "available_offline"));
		}

		@Override
		public long getStartTime() {
			String date = stringValue(getJSON(), "start_date");
			return date == null ? 0 : Dates.longValue(date);
		}

		@Override
		public long getEndTime() {
			String date = stringValue(getJSON(), "end_date");
			return date == null ? 0 : Dates.longValue(date);
		}

		@Override
		public String getImageUrl() {
			return stringValue(objectValue(getJSON(), "img", null), "url");
		}

		/** Label ratings are read with the detailed item. */
		@Override
		public Item.LabelRating[] getLabelRatings() {
			return new Item.LabelRating[0];
		}

		@Override
		public String getLocationName() {
			return stringValue(getJSON(), "city");
		}

		@Override
		public int getRating() {
			return intValue(objectValue(getJSON(), "comment_summary", null), "average", -1);
		}

		@Override
		public int getRatingCount() {
			return intValue(objectValue(getJSON(), "comment_summary", null), "count", 0);
		}

		/** Stickers come as URLs (Sheet.Overview.getStickerUrl), not as drawables. */
		@Override
		public int getStickerImageResourceId() {
			return 0;
		}

		@Override
		public boolean hasDeals() {
			return arrayValue(getJSON(), "deals", new JSONArray()).length() > 0;
		}
	}

	/** An item as its own screen shows it. */
	public static class Detailed extends GenericBuilder implements Item.Detailed {
		public Detailed(String source, String parentId, JSONObject json) {
			super(source, parentId, json);
		}

		/** The newest first, as the server gives them. */
		@Override
		public Item.Comment[] getComments() {
			JSONArray array = arrayValue(getJSON(), "comments", new JSONArray());
			List<Item.Comment> comments = new ArrayList<>(array.length());
			for(int i = 0; i < array.length(); i++) {
				JSONObject comment = array.optJSONObject(i);
				if(comment == null)
					continue;
				int profile = comment.optInt("user_profile", -1);
				comments.add(new Item.Comment(profile >= 0 && profile < 5 ? Item.Comment.UserProfile.values()[profile] :
						Item.Comment.UserProfile.UNKNOWN, comment.optInt("score"),
						Dates.longValue(stringValue(comment, "date")), stringValue(comment, "title"),
						stringValue(comment, "author"), null, false, false, stringValue(comment, "comment"),
						stringValue(comment, "audio_url")));
			}
			return comments.toArray(new Item.Comment[0]);
		}

		@Override
		public Item.Deal[] getDeals() {
			JSONArray array = arrayValue(getJSON(), "deals", new JSONArray());
			List<Item.Deal> deals = new ArrayList<>(array.length());
			for(int i = 0; i < array.length(); i++)
				if(array.optJSONObject(i) != null)
					deals.add(new DealImpl(array.optJSONObject(i)));
			return deals.toArray(new Item.Deal[0]);
		}
	}

	private static final class DealImpl implements Item.Deal {
		private final JSONObject mJSON;

		DealImpl(JSONObject json) {
			mJSON = json;
		}

		@Override
		public String getTitle() {
			return stringValue(mJSON, "title");
		}

		@Override
		public String getDescription() {
			return stringValue(mJSON, "description");
		}

		@Override
		public long getStartTime() {
			return Math.max(0, Dates.longValue(stringValue(mJSON, "start_date")));
		}

		@Override
		public long getEndTime() {
			return Math.max(0, Dates.longValue(stringValue(mJSON, "end_date")));
		}
	}
}
