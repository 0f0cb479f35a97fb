package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Web;

import org.json.JSONObject;

/** Builds the web pages that the app makes itself (Version.createWeb). */
public enum WebBuilder implements Builder<Web> {
	PREBUILT(Prebuilt.class);

	private final Class<? extends Web> mClass;

	WebBuilder(Class<? extends Web> theClass) {
		mClass = theClass;
	}

	@Override
	public Class<? extends Web> getItemClass() {
		return mClass;
	}

	/** A page of the JSON's "url", under the category (its source) and the id of the item it belongs to. */
	public static class Prebuilt extends GenericBuilder.Detailed implements Web.Prebuilt {
		public Prebuilt(String category, String id, JSONObject json, Location location) {
			super(category, id, json);
		}

		@Override
		public String getUrl() {
			return stringValue(getJSON(), "url");
		}
	}
}
