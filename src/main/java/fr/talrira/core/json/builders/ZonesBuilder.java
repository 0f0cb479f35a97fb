/*
 * Builds the "zones" listing, which holds one entry per configured zone, and the single-zone
 * entries that fill it. createZonesOverview and createZonesDetailed each write a small JSONObject
 * with id "/" and type "zones". createZonesDetailed also records, for each loaded source, the full
 * id of its first content item under the key "<source>_first". The Detailed constructor reads
 * those keys back through the private createZoneOverview and turns them into ZoneBuilder entries
 * that make up its one fixed page. Display names come from App.Sources.ZONES, with its global zone
 * name as the fallback.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.SideMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum ZonesBuilder implements Builder<Item> {

	OVERVIEW(Overview.class), DETAILED(Detailed.class);

	private Class<? extends Item> mClass;

	private ZonesBuilder(final Class<? extends Item> clazz) {
		mClass = clazz;
	}

	@Override
	public Class<? extends Item> getItemClass() {
		return mClass;
	}

	/**
	 * Create type zones
	 */
	public static Overview createZonesOverview(final SideMenu.Detailed detailed, final SideMenu.Zone[] zones) {
		// The display name is found by matching the source against each zone label. The loop never
		// breaks, so with duplicate labels the last match wins, and with no match the global zone
		// name is used below.
		String name = null;

		final String source = detailed.getSource();
		for (final SideMenu.Zone zone : zones) {
			if (source.equals(zone.label)) {
				name = zone.name;
			}
		}

		if (name == null) {
			name = App.Sources.ZONES.getGlobalZoneName();
		}

		final JSONObject json = new JSONObject();
		// The entry has no parent id; the json "id" of "/" identifies it instead.
		try {
			json.put("id", "/");
			json.put("name", name);
			json.put("type", "zones");
		} catch (final JSONException e) {
			throw new RuntimeException(e);
		}

		return new Overview(source, null, json);
	}

	/**
	 * Create type zones
	 */
	public static Detailed createZonesDetailed(final SideMenu.Detailed detailed,
			final List<SideMenu.Detailed> detailedList) {
		// The listing takes the app's current source, not the source of the passed detailed.
		final String source = App.get().getSource();
		final JSONObject json = new JSONObject();
		try {
			json.put("id", "/");
			json.put("name", App.Sources.ZONES.getGlobalZoneName());
			json.put("type", "zones");
			// Each loaded source adds one key. For example, a detailed with source "north" whose
			// first item has full id "x/1" adds "north_first": "x/1". Entries marked Item.Missing
			// are skipped, so their key stays absent. Every other entry must hold at least one
			// content item, or get(0) throws.
			for (final SideMenu.Detailed zone : detailedList) {
				if (!(zone instanceof Item.Missing)) {
					json.put(zone.getSource() + "_first", zone.getContent().get(0).getFullId());
				}
			}
		} catch (final JSONException e) {
			throw new RuntimeException(e);
		}

		return new Detailed(source, null, json, null);
	}

	/**
	 * Create type zone
	 */
	public static ZoneBuilder.Overview createZoneOverview(final SideMenu.Detailed detailed) {
		// Requires detailed to hold at least one content item, because the first item's full id
		// becomes the zone's id.
		final String fullId = detailed.getContent().get(0).getFullId();
		final SideMenu.Zone[] zones = App.Sources.ZONES.get();
		return createZoneOverview(detailed.getSource(), fullId, zones);
	}

	/**
	 * Builds one "zone" entry. A null fullId gives the json id "/missing" and a
	 * ZoneBuilder.Missing, otherwise an Overview with that id. Either way the object gets a null
	 * parent id, so the id only lives in the json.
	 */
	private static ZoneBuilder.Overview createZoneOverview(final String source, final String fullId,
			final SideMenu.Zone[] zones) {
		String id = fullId;
		String name = null;

		for (final SideMenu.Zone zone : zones) {
			if (source.equals(zone.label)) {
				name = zone.name;
			}
		}

		if (name == null) {
			name = App.Sources.ZONES.getGlobalZoneName();
		}

		final JSONObject json = new JSONObject();
		try {
			if (id == null) {
				id = "/missing";
			}
			json.put("id", id);
			json.put("name", name);
			json.put("type", "zone");
		} catch (final JSONException e) {
			throw new RuntimeException(e);
		}

		return fullId == null ? new ZoneBuilder.Missing(source, null, json) : new ZoneBuilder.Overview(source,
				null, json);
	}

	/**
	 * Listing whose content is fixed at construction: one page of zone entries, with no facets,
	 * deals, comments or coordinates, and hasMore always false.
	 */
	public static class Detailed extends GenericBuilder.Detailed implements Listing.Detailed, Zones {

		/**
		 * Built once in the constructor and backs both getPages and getCount. addPage and
		 * replacePages leave it unchanged.
		 */
		private final Listing.Detailed.Page mPage;

		public Detailed(final String source, final String parentId, final JSONObject json, final Location location) {
			super(source, parentId, json);
			final SideMenu.Zone[] zones = App.Sources.ZONES.get();
			// Capacity is zones.length + 1: one entry for this listing's own source, then one per
			// zone, so three zones give four entries.
			final List<Item.Overview> list = new ArrayList<Item.Overview>(zones.length + 1);
			list.add(ZonesBuilder.createZoneOverview(source,
					stringValue(json, source + "_first"), zones));
			for (final SideMenu.Zone zone : zones) {
				// The zone lookups pass null as the fallback. A zone whose key createZonesDetailed
				// skipped can therefore become a ZoneBuilder.Missing entry with id "/missing".
				list.add(ZonesBuilder.createZoneOverview(zone.label,
						stringValue(json, zone.label + "_first", null), zones));
			}
			mPage = new Listing.Detailed.Page() {
				@Override
				public List<? extends Item.Overview> getContent() {
					return list;
				}

				@Override
				public int getCount() {
					return list.size();
				}
			};
		}

		@Override
		public void addPage(final Listing.Detailed.Page page) {

		}

		@Override
		public boolean displayAugmentedReality() {
			return false;
		}

		@Override
		public boolean displayCount() {
			return false;
		}

		@Override
		public boolean displayGrid() {
			return false;
		}

		@Override
		public boolean displayList() {
			return false;
		}

		@Override
		public boolean displayMap() {
			return false;
		}

		@Override
		public boolean displaySelectionByDefault() {
			return false;
		}

		@Override
		public Item.Comment[] getComments() {
			return new Item.Comment[0];
		}

		@Override
		public int getCount() {
			return mPage.getCount();
		}

		@Override
		public Map<String, Locations.Coordinates> getAllCoordinates() {
			return Collections.emptyMap();
		}

		@Override
		public Item.Deal[] getDeals() {
			return new Item.Deal[0];
		}

		@Override
		public String getPlaylistId() {
			return null;
		}

		@Override
		public Route.PointOfInterestItem[] getPois() {
			return null;
		}

		@Override
		public Location getRequestLocation() {
			return null;
		}

		@Override
		public List<Listing.Detailed.Facet> getFacets() {
			return Collections.emptyList();
		}

		@Override
		public List<Listing.Detailed.Page> getPages() {
			final List<Listing.Detailed.Page> pages = new ArrayList<Listing.Detailed.Page>(1);
			pages.add(mPage);
			return pages;
		}

		@Override
		public boolean hasMore() {
			return false;
		}

		@Override
		public boolean isSinglePage() {
			return true;
		}

		@Override
		public void replacePages(final int index, final Listing.Detailed listing) {
		}

		@Override
		public Listing.Detailed.Display getDefaultDisplay() {
			return null;
		}

		@Override
		public void revertFacets() {

		}
	}

	/**
	 * Header entry for the zones listing. It has the same fixed defaults as ZoneBuilder.Overview
	 * but implements Zones instead of ZoneOverview.
	 */
	public static class Overview extends GenericBuilder.Overview implements Zones {

		public Overview(final String source, final String parentId, final JSONObject json) {
			super(source, parentId, json);
		}

		@Override
		public boolean canDisplayAsMenu() {
			return true;
		}

		@Override
		public long getEndTime() {
			return 0;
		}

		@Override
		public String getImageUrl() {
			return null;
		}

		@Override
		public Item.LabelRating[] getLabelRatings() {
			return new Item.LabelRating[0];
		}

		@Override
		public float getLatitude() {
			return Float.NaN;
		}

		@Override
		public String getLocationName() {
			return null;
		}

		@Override
		public float getLongitude() {
			return Float.NaN;
		}

		@Override
		public String getParentId() {
			return null;
		}

		@Override
		public int getRating() {
			return -1;
		}

		@Override
		public int getRatingCount() {
			return 0;
		}

		@Override
		public long getStartTime() {
			return 0;
		}

		@Override
		public int getStickerImageResourceId() {
			return 0;
		}

		@Override
		public boolean hasDeals() {
			return false;
		}

		@Override
		public boolean isAvailableOffline() {
			return true;
		}
	}

	/**
	 * Empty marker interface implemented by both Overview and Detailed in this file.
	 */
	public static interface Zones {

	}

}
