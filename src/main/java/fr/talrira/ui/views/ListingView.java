/*
 * Lays out a listing screen vertically, with a 200 dp map on top and a list filling the rest. The
 * map shows only when the listing asks for one and has coordinates. Rows and Markers both read the
 * shared mItems and mListing. updateLayout replaces that state from the listing's pages, and a
 * page answer appends to it. Paging is guarded by mLoading and matched by the identity of
 * mPageDone, so each answer is taken only by the view that asked. The view listens on Events.DATA
 * only while attached to a window.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.FullMapView;
import fr.talrira.ui.widgets.MapViewV2;

/**
 * A listing of items: its map, when the listing has one, above the rows of its items. A tapped
 * row or marker opens its item (an Item.OverviewEvent on Events.DATA); reaching the last row asks
 * for the next page through Version.CURRENT.requestPage.
 */
public class ListingView extends LinearLayout implements UpdatableView<Listing.Detailed> {
    /** The listing's map: each entry is an item's full id and its coordinates. */
    public interface MapAdapter extends MapViewV2.MapAdapter<Map.Entry<String, Locations.Coordinates>> {
        /**
         * Gives the loaded row item whose full id is the entry's key, or null when that item is
         * not among the loaded rows.
         */
        Item.Overview getItemOverview(Map.Entry<String, Locations.Coordinates> entry);
    }

    /**
     * Every item of every page loaded so far, in page order; list positions index straight into
     * it.
     */
    private final List<Item.Overview> mItems = new ArrayList<>();
    private final Rows mRows = new Rows();
    private final Markers mMarkers = new Markers();
    private final ItemsMap mMap;
    private Listing.Detailed mListing;
    /**
     * True from a page request until its answer runs mPageDone; updateLayout also resets it.
     */
    private boolean mLoading;

    /** Marks the end of a page request: the PageEvent that answers it carries it back. */
    private final Runnable mPageDone = new Runnable() {
        @Override public void run() {
            mLoading = false;
        }
    };

    public ListingView(final Context context, final Listing.Detailed listing, final ItemFragment<?> fragment) {
        super(context);
        setOrientation(VERTICAL);
        // The map's fragment goes to the item's fragment, and so away with this view.
        final LayoutInflater inflater = fragment.getLayoutInflater();
        mMap = new ItemsMap(new ContextWrapper(context) {
            @Override public Object getSystemService(String name) {
                // Only the layout inflater is swapped for the fragment's; every other service
                // comes from the plain context.
                return LAYOUT_INFLATER_SERVICE.equals(name) ? inflater : super.getSystemService(name);
            }
        });
        mMap.setAdapter(mMarkers);
        mMap.setOnMarkerClickListener(new MapViewV2.OnMarkerClickListener<Map.Entry<String, Locations.Coordinates>>() {
            @Override public boolean onMarkerItemClick(Map.Entry<String, Locations.Coordinates> item, boolean alreadySelected) {
                final Item.Overview overview = mMarkers.getItemOverview(item);
                if (overview != null)
                    Events.DATA.post(new Item.OverviewEvent(overview, mListing));
                // A marker whose item is not among the loaded rows opens nothing, and the click
                // reports false.
                return overview != null;
            }
        });
        // 200 dp converted to pixels: at a density of 2.0 the map is 400 px high.
        addView(mMap, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(200 * getResources().getDisplayMetrics().density)));
        final ListView list = new ListView(context);
        // The fixed id lets the list's scroll position be saved and restored with the view
        // hierarchy, as ItemFragment does for the view an item brings.
        list.setId(R.id.listing);
        list.setAdapter(mRows);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mItems directly, because Rows shows exactly those items
                // with no extra rows.
                Events.DATA.post(new Item.OverviewEvent(mItems.get(position), mListing));
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires whenever the last row is on screen, often on every scroll frame;
                // requestNextPage's guard keeps it to one request at a time. With first 15,
                // visible 5 and total 20, 20 >= 20 asks; an empty list never asks.
                if (total > 0 && first + visible >= total)
                    requestNextPage();
            }
        });
        // Height 0 with weight 1 gives the list all the height left under the map, or all of it
        // when the map is gone.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // The constructor fills everything through updateLayout, the same path a later answer of
        // the same kind takes.
        updateLayout(context, listing, fragment);
    }

    @Override
    public void updateLayout(final Context context, final Listing.Detailed listing, final ItemFragment<?> fragment) {
        mListing = listing;
        // Reset so the new listing can ask for its next page at once.
        mLoading = false;
        mItems.clear();
        for (final Listing.Detailed.Page page : listing.getPages())
            mItems.addAll(page.getContent());
        // GONE rather than INVISIBLE, so the list below takes the freed height.
        mMap.setVisibility(listing.displayMap() && !listing.getAllCoordinates().isEmpty() ? VISIBLE : GONE);
        mRows.notifyDataSetChanged();
        // Markers rebuilds its entries from mListing, so this must come after mListing is assigned
        // above.
        mMarkers.notifyChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Events.DATA.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Events.DATA.unregister(this);
        super.onDetachedFromWindow();
    }

    /** The page after the items loaded so far, unless one is on its way or the listing has no more. */
    private void requestNextPage() {
        // Stops when a request is in flight or the listing has no more. Otherwise the offset is
        // the count of loaded items, so with two pages of 20 the next request starts at 40.
        if (mLoading || !mListing.hasMore())
            return;
        mLoading = true;
        Version.CURRENT.requestPage(mListing.getSource(), null, mListing.getFullId(), mItems.size(), new JSONObject(),
                mListing.getRequestLocation(), mPageDone);
    }

    public void onEventMainThread(Requests.PageEvent event) {
        // Answers to requests from other views carry another callback and are left alone.
        if (event.callback != mPageDone)
            return;
        // A null page is a failed request: nothing is added, but mPageDone still runs so that
        // scrolling can ask again.
        if (event.page != null) {
            // The page is kept on the listing as well as in mItems; the markers are only rebuilt
            // by the next updateLayout.
            mListing.addPage(event.page);
            mItems.addAll(event.page.getContent());
            mRows.notifyDataSetChanged();
        }
        // mLoading is cleared only after the rows are added, so the guard holds while the list
        // grows.
        event.callback.run();
    }

    private class Rows extends BaseAdapter {
        @Override public int getCount() {
            return mItems.size();
        }

        @Override public Item.Overview getItem(int position) {
            return mItems.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused as it is, and only its name and location are rebound.
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listing_item, parent, false);
            final Item.Overview item = getItem(position);
            ((TextView) view.findViewById(R.id.listing_item_name)).setText(item.getName());
            ((TextView) view.findViewById(R.id.listing_item_location)).setText(item.getLocationName());
            return view;
        }
    }

    /** The listing's items that have a position, as markers in the colours of their source. */
    private class Markers implements MapAdapter {
        private final DataSetObservable mObservers = new DataSetObservable();
        private final List<Map.Entry<String, Locations.Coordinates>> mEntries = new ArrayList<>();

        void notifyChanged() {
            // A copy of the listing's coordinates is taken on each call, so positions stay stable
            // between calls to notifyChanged.
            mEntries.clear();
            for (final Map.Entry<String, Locations.Coordinates> entry : mListing.getAllCoordinates().entrySet())
                mEntries.add(new AbstractMap.SimpleImmutableEntry<>(entry));
            // The map's registered observers learn of the new entries only after the copy above is
            // complete.
            mObservers.notifyChanged();
        }

        @Override public Item.Overview getItemOverview(Map.Entry<String, Locations.Coordinates> entry) {
            // A linear search of the loaded items: when a full id appears twice, the first match
            // wins.
            for (final Item.Overview item : mItems)
                if (item.getFullId().equals(entry.getKey()))
                    return item;
            return null;
        }

        @Override public void registerDataSetObserver(DataSetObserver observer) {
            mObservers.registerObserver(observer);
        }

        @Override public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservers.unregisterObserver(observer);
        }

        @Override public Locations.Coordinates getCoordinates(Map.Entry<String, Locations.Coordinates> item) {
            return item.getValue();
        }

        @Override public Map.Entry<String, Locations.Coordinates> getItem(int position) {
            return mEntries.get(position);
        }

        @Override public Locations.Coordinates getCoordinates(int position) {
            return mEntries.get(position).getValue();
        }

        @Override public int getCount() {
            return mEntries.size();
        }

        @Override public int getMarkerHeight() {
            return 0;
        }

        @Override public int getMarkerAreaBottomPadding() {
            return 0;
        }

        @Override public AnchoredDrawable getMarkerItemDrawable(Map.Entry<String, Locations.Coordinates> item, boolean selected) {
            // Every marker uses the same default pin for the listing's source, made differently
            // when selected.
            return new AnchoredDrawable(MapView.Pin.DEFAULT.createBitmap(mListing.getSource(), 0, null, selected), 0.5f, 1);
        }
    }

    /** The listing's map: a marker's key is its item's full id. */
    private static class ItemsMap extends FullMapView<Map.Entry<String, Locations.Coordinates>> {
        ItemsMap(Context context) {
            super(context, R.id.map);
        }

        @Override protected String getMarkerKey(Map.Entry<String, Locations.Coordinates> item) {
            // Markers are keyed by full id, the same key getItemOverview matches rows against.
            return item.getKey();
        }
    }
}
