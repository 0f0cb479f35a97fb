package fr.talrira.core.types;

import android.location.Location;

import fr.talrira.core.Locations;

import java.util.List;
import java.util.Map;

/** A list of items, loaded page by page. */
public interface Listing extends Item {
	interface Detailed extends Listing, Item.Detailed {
		enum Display { LIST, GRID, MAP, AUGMENTED_REALITY }

		/** A search facet that the listing's items can be filtered by. */
		interface Facet {}

		interface Page {
			List<? extends Item.Overview> getContent();
			int getCount();
		}

		void addPage(Page page);
		/** Puts the pages of listing in the place of the pages from index on. */
		void replacePages(int index, Listing.Detailed listing);
		List<Page> getPages();
		/** The number of items in the whole listing. */
		int getCount();
		boolean hasMore();
		boolean isSinglePage();
		boolean displayAugmentedReality();
		boolean displayCount();
		boolean displayGrid();
		boolean displayList();
		boolean displayMap();
		boolean displaySelectionByDefault();
		Display getDefaultDisplay();
		/** The position of each item that has one, by full id. */
		Map<String, Locations.Coordinates> getAllCoordinates();
		String getPlaylistId();
		Route.PointOfInterestItem[] getPois();
		Location getRequestLocation();
		List<Facet> getFacets();
		void revertFacets();
	}
}
