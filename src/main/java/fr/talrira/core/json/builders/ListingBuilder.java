/*
 * Keeps a listing as a list of pages: the constructor builds the first page from "content", and
 * later pages come through addPage or replacePages. The count of the whole listing starts from the
 * JSON and follows the newer listing whenever pages are replaced; hasMore and isSinglePage weigh
 * it against the items held. Display flags, the default display, coordinates and playlist are read
 * from the first JSON on each call, so later pages leave them unchanged.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds listings. The server sends one page of a listing at a time: its items under "content",
 * the "count" of the whole listing, the "coordinates" of its items by id, and how the listing is
 * shown ("display_list", "display_map"..., "default_display").
 */
public enum ListingBuilder implements Builder<Listing> {
	DETAILED(Detailed.class);

	private final Class<? extends Listing> mClass;

	ListingBuilder(Class<? extends Listing> theClass) {
		mClass = theClass;
	}

	@Override
	public Class<? extends Listing> getItemClass() {
		return mClass;
	}

	public static class Detailed extends GenericBuilder.Detailed implements Listing.Detailed {
		/**
		 * isSinglePage reads index 0, so this list must keep at least the first page.
		 */
		private final List<Listing.Detailed.Page> mPages = new ArrayList<>();
		private final Location mLocation;
		/**
		 * Not final: replacePages takes the newer listing's count.
		 */
		private int mCount;

		Detailed(String source, String parentId, JSONObject json, Location location) {
			super(source, parentId, json);
			mLocation = location;
			mCount = intValue(json, "count", 0);
			JSONArray content = arrayValue(json, "content", new JSONArray());
			// Final so that the anonymous first page can return it.
			final List<Item.Overview> items = new ArrayList<>(content.length());
			// Each item's parent id is the listing's full id: source "paris" with id "/42" gives
			// "paris:/42".
			for(int i = 0; i < content.length(); i++)
				items.add(Builder.Helper.buildOverview(source, getFullId(), content.optJSONObject(i)));
			mPages.add(new Listing.Detailed.Page() {
				@Override
				public List<? extends Item.Overview> getContent() {
					return items;
				}

				@Override
				public int getCount() {
					return items.size();
				}
			});
		}

		@Override
		public void addPage(Listing.Detailed.Page page) {
			mPages.add(page);
		}

		@Override
		public void replacePages(int index, Listing.Detailed listing) {
			// Keeps the pages before index and appends the other listing's: with three pages and
			// index 1, page 0 stays and the new pages follow it. An index above the number of
			// pages throws.
			mPages.subList(index, mPages.size()).clear();
			mPages.addAll(listing.getPages());
			mCount = listing.getCount();
		}

		@Override
		public List<Listing.Detailed.Page> getPages() {
			// A copy, so changing the returned list leaves the pages held untouched.
			return new ArrayList<>(mPages);
		}

		@Override
		public int getCount() {
			return mCount;
		}

		/** Whether the pages so far hold fewer items than the listing. */
		@Override
		public boolean hasMore() {
			// Sums each page's own count: a count of 50 with two pages of 20 gives 40 < 50, so
			// true.
			int loaded = 0;
			for(Listing.Detailed.Page page : mPages)
				loaded += page.getCount();
			return loaded < mCount;
		}

		/** Whether the first page holds the whole listing. */
		@Override
		public boolean isSinglePage() {
			// A count of 20 with a first page of 20 items gives true.
			return mCount <= mPages.get(0).getCount();
		}

		@Override
		public boolean displayAugmentedReality() {
			return booleanValue(getJSON(), "display_augmented_reality", false);
		}

		@Override
		public boolean displayCount() {
			return booleanValue(getJSON(), "display_count", false);
		}

		@Override
		public boolean displayGrid() {
			return booleanValue(getJSON(), "display_grid", false);
		}

		@Override
		public boolean displayList() {
			return booleanValue(getJSON(), "display_list", false);
		}

		@Override
		public boolean displayMap() {
			return booleanValue(getJSON(), "display_map", false);
		}

		@Override
		public boolean displaySelectionByDefault() {
			return booleanValue(getJSON(), "display_selection_by_default", false);
		}

		/** Null when the listing names none. */
		@Override
		public Listing.Detailed.Display getDefaultDisplay() {
			String display = stringValue(getJSON(), "default_display");
			// Upper-cased with Locale.ROOT before valueOf, which throws IllegalArgumentException
			// for a name that Display lacks.
			return display == null ? null : Listing.Detailed.Display.valueOf(display.toUpperCase(Locale.ROOT));
		}

		/** By full id. */
		@Override
		public Map<String, Locations.Coordinates> getAllCoordinates() {
			JSONObject positions = objectValue(getJSON(), "coordinates", new JSONObject());
			Map<String, Locations.Coordinates> coordinates = new HashMap<>();
			// Keys are ids as the server sends them; fullId adds the source unless they already
			// hold ":/". A missing latitude or longitude gives NaN.
			for(Iterator<String> ids = positions.keys(); ids.hasNext(); ) {
				String id = ids.next();
				JSONObject position = positions.optJSONObject(id);
				coordinates.put(fullId(getSource(), id), new Locations.Coordinates((float) position.optDouble("latitude"),
						(float) position.optDouble("longitude")));
			}
			return coordinates;
		}

		@Override
		public String getPlaylistId() {
			return stringValue(getJSON(), "playlist_id");
		}

		/** Null: these listings are not of a route's points. */
		@Override
		public Route.PointOfInterestItem[] getPois() {
			return null;
		}

		@Override
		public Location getRequestLocation() {
			return mLocation;
		}

		/** A facet's fields come with the listing's screen, which chooses facets. */
		@Override
		public List<Listing.Detailed.Facet> getFacets() {
			return Collections.emptyList();
		}

		@Override
		public void revertFacets() {
		}
	}
}
