/*
 * Building a side menu also posts its settings: the constructor first turns "content" into
 * overviews under the menu's full id, then postSettings posts one event on Events.MAIN for each
 * settings group the JSON holds. A group missing from the JSON posts nothing. Since posting
 * happens in the constructor, each build of the same JSON posts its events again.
 */
package fr.talrira.core.json.builders;

import android.graphics.Color;
import android.location.Location;

import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the side menu of a source: its entries ("content"), and the settings that it brings
 * ("names", "colors", "options", "links", "languages", "images", "geolocation", "zones"), which it
 * posts on Events.MAIN for App as it is built.
 */
public enum SideMenuBuilder implements Builder<SideMenu> {
	DETAILED(Detailed.class);

	/** The keys of "colors", in the order of AppColorsEvent's arguments. */
	private static final String[] COLORS = {"main", "alternate", "navigation_bg", "navigation_fg", "menu_bg", "menu_fg",
			"menu_sel_bg", "menu_sel_fg", "menu_icon", "menu_sel_icon", "menu_separator", "submenu_bg", "submenu_fg",
			"submenu_sel_bg", "submenu_sel_fg", "submenu_separator", "menu_selector", "submenu_selector", "account_bg",
			"account_fg", "account_feature_bg", "account_feature_fg", "account_feature_separator", "zones_title_bg",
			"zone_title_bg", "zone_separator"};

	private final Class<? extends SideMenu> mClass;

	SideMenuBuilder(Class<? extends SideMenu> theClass) {
		mClass = theClass;
	}

	@Override
	public Class<? extends SideMenu> getItemClass() {
		return mClass;
	}

	public static class Detailed extends GenericBuilder.Detailed implements SideMenu.Detailed {
		/**
		 * Filled once in the constructor; getContent returns this list itself, not a copy.
		 */
		private final List<Item.Overview> mContent = new ArrayList<>();

		Detailed(String source, String parentId, JSONObject json, Location location) {
			super(source, parentId, json);
			JSONArray content = arrayValue(json, "content", new JSONArray());
			for(int i = 0; i < content.length(); i++)
				mContent.add(Builder.Helper.buildOverview(source, getFullId(), content.optJSONObject(i)));
			// Runs after the content is built; if a group throws, the constructor fails but events
			// already posted stay posted.
			postSettings(source, json);
		}

		@Override
		public List<? extends Item.Overview> getContent() {
			return mContent;
		}

		/** Each group of settings that the menu has. */
		private static void postSettings(String source, JSONObject json) {
			// A key missing inside "names" is posted as null.
			JSONObject names = objectValue(json, "names", null);
			if(names != null)
				Events.MAIN.post(new SideMenu.Detailed.NamesEvent(source, stringValue(names, "app"),
						stringValue(names, "client"), stringValue(names, "diffusion_domain")));
			JSONObject colors = objectValue(json, "colors", null);
			if(colors != null) {
				int[] c = new int[COLORS.length];
				for(int i = 0; i < c.length; i++) {
					// Color.parseColor reads text such as "#FF0000" as opaque red and throws
					// IllegalArgumentException on text it cannot read.
					String color = stringValue(colors, COLORS[i]);
					// A colour left out is 0, or -1 for the icons', which the event takes as "not set".
					c[i] = color != null ? Color.parseColor(color) : COLORS[i].endsWith("icon") ? -1 : 0;
				}
				// The 26 entries are passed by hand, c[0] to c[25], so a key added to COLORS needs
				// its own argument here.
				Events.MAIN.post(new SideMenu.Detailed.AppColorsEvent(source, c[0], c[1], c[2], c[3], c[4], c[5], c[6],
						c[7], c[8], c[9], c[10], c[11], c[12], c[13], c[14], c[15], c[16], c[17], c[18], c[19], c[20],
						c[21], c[22], c[23], c[24], c[25]));
			}
			JSONObject options = objectValue(json, "options", null);
			// Each option defaults to false when absent.
			if(options != null)
				Events.MAIN.post(new SideMenu.Detailed.OptionsEvent(booleanValue(options, "disable_comments", false),
						booleanValue(options, "booking_needs_account", false)));
			JSONObject links = objectValue(json, "links", null);
			if(links != null)
				Events.MAIN.post(new SideMenu.Detailed.LinksEvent(stringValue(links, "app"), stringValue(links, "all"),
						stringValue(links, "website")));
			JSONObject languages = objectValue(json, "languages", null);
			if(languages != null) {
				// A set, so a repeated code counts once; a missing "codes" array gives an empty
				// set.
				JSONArray array = arrayValue(languages, "codes", new JSONArray());
				Set<String> codes = new HashSet<>();
				for(int i = 0; i < array.length(); i++)
					codes.add(array.optString(i));
				Events.MAIN.post(new SideMenu.Detailed.AppLangsEvent(codes, stringValue(languages, "fallback")));
			}
			JSONObject images = objectValue(json, "images", null);
			if(images != null)
				Events.MAIN.post(new SideMenu.Detailed.AppImagesEvent(stringValue(images, "url")));
			JSONObject geolocation = objectValue(json, "geolocation", null);
			if(geolocation != null) {
				JSONObject center = objectValue(geolocation, "center", new JSONObject());
				JSONObject extent = objectValue(geolocation, "extent", new JSONObject());
				// A missing "center" or "extent", or a key inside one, gives NaN.
				Events.MAIN.post(new SideMenu.Detailed.GeoLocationEvent(source, (float) center.optDouble("latitude"),
						(float) center.optDouble("longitude"), (float) extent.optDouble("latitude"),
						(float) extent.optDouble("longitude")));
			}
			JSONObject zones = objectValue(json, "zones", null);
			if(zones != null) {
				// The zones list sits under "zones" inside the "zones" object, beside its "name".
				JSONArray array = arrayValue(zones, "zones", new JSONArray());
				SideMenu.Zone[] list = new SideMenu.Zone[array.length()];
				for(int i = 0; i < list.length; i++) {
					JSONObject zone = array.optJSONObject(i);
					// Each shape of the zone: [[latitude, longitude], ...].
					JSONArray shapes = arrayValue(zone, "coordinates", new JSONArray());
					// The first shape goes to the constructor and each later one is added in
					// order: three shapes make one constructor call and two addCoordinates calls.
					list[i] = new SideMenu.Zone(stringValue(zone, "label"), stringValue(zone, "name"),
							coordinates(shapes.optJSONArray(0)), stringValue(zone, "es_term_value"));
					for(int j = 1; j < shapes.length(); j++)
						list[i].addCoordinates(coordinates(shapes.optJSONArray(j)));
				}
				// Posted once, after every zone is built.
				Events.MAIN.post(new SideMenu.ZonesEvent(stringValue(zones, "name"), list));
			}
		}
	}
}
