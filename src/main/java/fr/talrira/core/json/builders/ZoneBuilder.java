/*
 * Supplies the item class for single "zone" menu entries and the types those entries are built as.
 * Overview returns fixed defaults for every display property: no image, no rating, NaN coordinates
 * and zero times. It reports itself as menu-capable and usable offline, so its content comes only
 * from the JSON given to the GenericBuilder.Overview constructor. Missing is the same entry, also
 * marked with Item.Missing.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.types.Item;

import org.json.JSONObject;

public enum ZoneBuilder implements Builder<Item> {

	OVERVIEW(Overview.class);

	private Class<? extends Item> mClass;

	private ZoneBuilder(final Class<? extends Item> clazz) {
		mClass = clazz;
	}

	@Override
	public Class<? extends Item> getItemClass() {
		return mClass;
	}

	/**
	 * ZonesBuilder creates this variant when a zone has no first content id, and its json id is
	 * then "/missing".
	 */
	static class Missing extends Overview implements Item.Missing {

		public Missing(final String source, final String parentId, final JSONObject json) {
			super(source, parentId, json);
		}
	}

	public static class Overview extends GenericBuilder.Overview implements ZoneOverview {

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

	public static interface ZoneOverview extends Item.Overview {

	}

}
