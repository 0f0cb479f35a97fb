/*
 * Hosts a Google Maps fragment inside an Android frame layout and shows the items of a MapAdapter
 * on it, either as small gray dots or as full icon markers. When the map is ready, MapFragment
 * finds the enclosing view and calls initMap, which installs listeners and calls updateMap.
 * updateMap clears the map, redraws stored shapes and offline tiles, and builds a quad tree of
 * item positions, one dot per item and a pool of 80 hidden markers, unless a subclass forces real
 * markers. After each camera move, a 100 ms debounced updateMarkers picks dots or markers from how
 * many items are in view and recycles pooled markers onto visible items with a fade. Camera,
 * selection and fit requests made before the map exists are kept in fields and applied in initMap
 * and updateMap.
 */
package fr.talrira.ui.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.quadtree.PointQuadTree;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.LocationPermissionActivity;
import fr.talrira.core.Locations;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Person;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.views.ListingView;
import fr.talrira.ui.views.helpers.MapView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic over the item type T that the adapter supplies; subclasses must give each item a marker
 * title through getMarkerKey and may override the protected hooks for clicks, drags, saved
 * position, zoom limits and marker mode.
 */
public abstract class MapViewV2<T> extends AttachDetachFrameLayout {
    /**
     * Starting value of mZoom, used by initMap only once a center has also been set.
     */
    private static final float DEFAULT_ZOOM = 10f;
    /**
     * Size of the hidden marker pool built in updateMap, and the count above which markers give
     * way to dots. With 200 items and 45 in view on a zoom change, 200 > 80 and 45 > 30, so dots
     * are shown.
     */
    private static final int MARKERS_LIMIT_HIGH = 80;
    /**
     * In-view count at or below which real markers come back while dots are shown, giving
     * hysteresis against MARKERS_LIMIT_HIGH.
     */
    private static final int MARKERS_LIMIT_LOW = 30;

    /**
     * Counter for generateContainerId when View.generateViewId can't be invoked; atomic so
     * concurrent constructors get distinct ids.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Null until initMap runs and again after clearMap; most setters check it and only store the
     * requested state when it is null.
     */
    protected GoogleMap mMap;
    /**
     * Every pooled marker mapped to the item it shows, or to null when the marker is free; its key
     * set is the pool that onItemsFetched recycles. Dots and shape markers are not keys.
     */
    protected Map<Marker, T> mItemLookup;
    /**
     * Reverse of mItemLookup, holding only items that currently have a real marker.
     */
    protected Map<T, Marker> mMarkerLookup;
    /**
     * Item positions indexed with latitude as x and longitude as y; null when real markers are
     * forced or no item has coordinates.
     */
    private PointQuadTree<Pt<T>> mQuadTree;
    /**
     * The gray dot marker of each item, filled in updateMap when markers are not forced.
     */
    private Map<T, Marker> mDotLookup;
    /**
     * Dots whose item currently has a real marker over them.
     */
    private List<Marker> mDisabledDots;
    private boolean mUseRealMarkers;
    /**
     * Starts true, so the first time dots are shown a DOTS_SHOWN event is posted.
     */
    private boolean mTooManyDots;
    /**
     * Runs the fade from dot to marker; created in initMap.
     */
    private Animation mAnimations;

    private MapAdapter<T> mAdapter;
    /**
     * Keys are the objects passed to addShape, values the map objects drawn for them, or null
     * while no map exists; updateMap redraws every key after each clear.
     */
    protected final Map<Object, Object> mShapes;
    /**
     * Whether the location layer was requested; it is only switched on while the view is also
     * attached and visible.
     */
    private boolean mMyLocation;
    /**
     * True until onAttached and again after onDetached, so location work is skipped while off
     * screen.
     */
    private boolean mDetached;
    private boolean mHidden;
    /**
     * True while following the user, which also runs mCenterOnUserDelayed once a second.
     */
    private boolean mAutoCenter;
    /**
     * Last includeMyPos given to fit, reused when adapter data changes.
     */
    private boolean mIncludeUserMarker;
    /**
     * Camera center and zoom cached by the setters and by clearMap, so initMap can restore them on
     * a new map.
     */
    protected LatLng mCenter;
    protected float mZoom;
    private boolean mTraffic;
    private boolean mSatellite;
    private boolean mCompass;
    /**
     * A fit asked for before the map or lookups existed; updateMap performs it once and resets the
     * flag.
     */
    private boolean mFitOnInit;
    private boolean mFitOnInitIncludesUserMarkers;
    /**
     * Selection to apply once markers exist; updateMap reads it after building content.
     */
    private T mItemToSelectOnInit;
    private T mSelectedItem;
    /**
     * Root view taken when the view is attached and the layout has a fullscreen button;
     * setFullscreen needs it.
     */
    private View mDecorView;
    /** Offline tiles, set by the fragment without a connection and added again after each clear */
    private TileOverlayOptions mOfflineTiles;

    /**
     * Zoom at which the last zoom-driven choice between dots and markers was made; a change larger
     * than 0.1 counts as zooming.
     */
    private float mLastZoom = 0f;

    /**
     * Routes marker clicks in this order: disabled view, no lookups, item markers, forced-marker
     * mode, subclass interception, then zooming toward a dot.
     */
    private GoogleMap.OnMarkerClickListener mMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(final Marker marker) {
            // On a disabled map, marker clicks act like clicks on this view, and the result of
            // performClick decides whether the map's default handling is skipped.
            if (!isEnabled()) return performClick();

            Map<Marker, T> itemLookup = mItemLookup;
            // Without lookups, before initMap or after clearMap, every marker is treated as a
            // generic one.
            if (itemLookup == null) return onGenericMarkerClicked(marker);

            // Free pooled markers map to null, and dots and shape markers are not keys, so item is
            // null for all of them.
            T item = itemLookup.get(marker);

            if (item != null) {
                OnMarkerClickListener<T> listener = mMarkerListener;
                // A second click on the selected item only notifies the listener with
                // alreadySelected true; selection is not redone.
                if (mSelectedItem == item) {
                    if (listener != null) {
                        listener.onMarkerItemClick(item, true);
                    }
                    marker.showInfoWindow();
                    return true;
                }

                // Silent selection keeps selectItem from showing the info window or moving the
                // camera itself; the info window is shown just below. The listener's return value
                // is not read here.
                selectItem(item, true);
                if (listener != null) {
                    listener.onMarkerItemClick(item, false);
                }
                marker.showInfoWindow();

                return true;
            }

            // With forced real markers no dots exist, so non-item markers only go to
            // onGenericMarkerClicked and nothing zooms.
            if (getForceUseRealMarkers()) {
                if (onGenericMarkerClicked(marker)) {
                    marker.showInfoWindow();
                    return true;
                }
                return false;
            }

            // Gives subclasses the chance to claim a dot or shape marker before the zoom below.
            if (interceptMarkerClicked(marker)) {
                marker.showInfoWindow();
                return true;
            }

            // Zoom to selected marker

            final LatLng position = marker.getPosition();
            // Clicking a dot zooms toward it in larger steps when farther out: zoom 7 becomes 11,
            // zoom 9 becomes 12, zoom 12 becomes 14. The move is posted so it runs after this
            // click handling returns, and returning false lets the map also run its default marker
            // handling.
            final float zoom = mMap.getCameraPosition().zoom;

            post(new Runnable() {
                @Override
                public void run() {
                    setCenterAndZoom(
                            (float) position.latitude, (float) position.longitude,
                            zoom + (zoom < 8 ? 4 : zoom < 11 ? 3 : 2), true
                    );
                }
            });

            return false;
        }
    };

    /**
     * Runs 100 ms after the last camera change: saves the position through the hook, updates the
     * marker mode and visible markers, then tells the camera listener.
     */
    private Runnable mCameraChangeDelayed = new Runnable() {
        @Override
        public void run() {
            GoogleMap map = mMap;
            // The map may have been cleared during the delay.
            if (map == null) return;

            CameraPosition position = map.getCameraPosition();
            LatLng center = position.target;

            OnCameraChangedListener cameraListener = mCameraListener;

            // Save position
            savePosition(center.latitude, center.longitude, position.zoom);

            // Uses the camera position read when the runnable runs, not the one from the change
            // event.
            updateMarkers(map, position);

            if (cameraListener != null) {
                cameraListener.onCameraChanged((float) center.latitude, (float) center.longitude, position.zoom);
            }
        }
    };

    /**
     * Clamps the zoom by animating back into range, then reschedules the debounced update. With
     * offline zooms of 6 to 15, a zoom of 16 animates back to 15.
     */
    private GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(final CameraPosition position) {
            final GoogleMap map = mMap;
            if (map == null) return;

            int[] extremes = getZoomExtremes(map);
            float zoom = position.zoom;

            if (zoom < extremes[0]) {
                map.animateCamera(CameraUpdateFactory.zoomTo(extremes[0]));
            } else if (zoom > extremes[1]) {
                map.animateCamera(CameraUpdateFactory.zoomTo(extremes[1]));
            }

            // No handler means the view isn't attached, and then no update is scheduled.
            Handler handler = getHandler();
            if (handler != null) {
                // Removing before posting collapses a burst of camera changes into a single update
                // 100 ms after the last one.
                handler.removeCallbacks(mCameraChangeDelayed);
                handler.postDelayed(mCameraChangeDelayed, 100);
            }
        }
    };

    /**
     * Returns {min, max}: 0 to 30 by default, narrowed to the first two values from offline data
     * when the map type is NONE, which initMapViewV2 sets for offline tiles, then intersected with
     * getMinZoom and getMaxZoom. Offline {6, 15} with defaults gives {6, 15}.
     */
    private int[] getZoomExtremes(GoogleMap map) {
        int min = 0;
        int max = 30;

        int mapType = map.getMapType();
        if (mapType == GoogleMap.MAP_TYPE_NONE) {
            int[] zooms = OfflineMap.DATA.getZooms(App.get().getSource());
            if (zooms != null && zooms.length > 0) {
                min = zooms[0];
                max = zooms[1];
            }
        }

        return new int[]{Math.max(getMinZoom(), min), Math.min(getMaxZoom(), max)};
    }

    /**
     * True to force display of dots instead of real markers
     */
    private boolean mForceNotUseRealMarkers = false;

    /**
     * Works out which items lie where a marker could be fully seen, decides between dots and real
     * markers, then moves pooled markers onto visible items.
     */
    private void updateMarkers(GoogleMap map, CameraPosition position) {
        float currentZoom = position.zoom;

        LatLngBounds ourBounds;

        int width = getWidth();
        int height = getHeight();
        MapAdapter<T> adapter = mAdapter;

        // Without a layout size or adapter, the map's whole visible region is used.
        if (adapter == null || width <= 0 || height <= 0) {
            ourBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        } else {
            // Insets the screen rectangle by half a marker height at the sides, a full marker
            // height at the top and the adapter's padding at the bottom. For a 1080 by 1920 view,
            // marker height 100 and padding 200, the corners are (50, 100), (1030, 100), (50,
            // 1720) and (1030, 1720).
            int markerHeight = adapter.getMarkerHeight();
            int bottomPadding = adapter.getMarkerAreaBottomPadding();

            Projection projection = mMap.getProjection();
            LatLng northWest = projection.fromScreenLocation(new Point(markerHeight / 2, markerHeight));
            LatLng northEast = projection.fromScreenLocation(new Point(width - markerHeight / 2, markerHeight));
            LatLng southWest = projection.fromScreenLocation(new Point(markerHeight / 2, height - bottomPadding));
            LatLng southEast = projection.fromScreenLocation(new Point(width - markerHeight / 2, height - bottomPadding));

            // All four corners are projected and their extremes taken, because a rotated or tilted
            // camera maps the screen corners to a non-axis-aligned shape. s and n end up as the
            // minimum and maximum latitude, which LatLngBounds takes as southwest and northeast.
            double n, s, w, e;

            n = northWest.latitude;
            s = northWest.latitude;
            w = northWest.longitude;
            e = northWest.longitude;

            if (northEast.latitude < s) s = northEast.latitude;
            if (northEast.latitude > n) n = northEast.latitude;
            if (southWest.latitude < s) s = southWest.latitude;
            if (southWest.latitude > n) n = southWest.latitude;
            if (southEast.latitude < s) s = southEast.latitude;
            if (southEast.latitude > n) n = southEast.latitude;

            if (northEast.longitude < w) w = northEast.longitude;
            if (northEast.longitude > e) e = northEast.longitude;
            if (southWest.longitude < w) w = southWest.longitude;
            if (southWest.longitude > e) e = southWest.longitude;
            if (southEast.longitude < w) w = southEast.longitude;
            if (southEast.longitude > e) e = southEast.longitude;

            ourBounds = new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
        }

        LatLng northEast = ourBounds.northeast;
        LatLng southWest = ourBounds.southwest;

        // Bounds takes minX, maxX, minY, maxY, here latitude then longitude as Pt stores its
        // point; min and max keep the order right whatever the corners gave.
        Collection<Pt<T>> inBounds = mQuadTree == null
                ? Collections.<Pt<T>>emptyList() // Might be null when real markers are forced
                : mQuadTree.search(new Bounds(
                Math.min(northEast.latitude, southWest.latitude),
                Math.max(northEast.latitude, southWest.latitude),
                Math.min(northEast.longitude, southWest.longitude),
                Math.max(northEast.longitude, southWest.longitude)
        ));

        // Forced markers or no adapter: the mode is set without calling the hook, and no recycling
        // happens here.
        if (getForceUseRealMarkers() || mAdapter == null) {
            mUseRealMarkers = true;
            return;
        }

        // On a zoom change, real markers are used when the adapter has at most 80 items or at most
        // 30 are in view. With zoom steady, markers switch to dots only above 80 in view and dots
        // back to markers at 30 or fewer. With 200 items: zoom shows 50 in view, so dots; panning
        // to 25 in view brings markers; panning to 60 keeps them.
        if (Math.abs(mLastZoom - currentZoom) > 0.1) {
            // Zoom changing
            mLastZoom = currentZoom;
            boolean useRealMarkers = !(mAdapter.getCount() > MARKERS_LIMIT_HIGH && inBounds.size() > MARKERS_LIMIT_LOW);

            if (mUseRealMarkers != useRealMarkers) {
                mUseRealMarkers = useRealMarkers;
                onUseRealMarkersChanged(useRealMarkers);
            }
        } else if (mUseRealMarkers) {
            // Not changing zoom but real markers displayed
            if (inBounds.size() > MARKERS_LIMIT_HIGH) {
                mUseRealMarkers = false;
                onUseRealMarkersChanged(false);
            }
        } else if (inBounds.size() <= MARKERS_LIMIT_LOW || mAdapter.getCount() <= MARKERS_LIMIT_HIGH) {
            // Not real markers but we have little enough
            mUseRealMarkers = true;
            onUseRealMarkersChanged(true);
        }

        // Forcing dots overrides the choice above, and the hook is called on every camera update
        // while it is forced, not only on change.
        if (getForceNotUseRealMarkers()) {
            mUseRealMarkers = false;
            onUseRealMarkersChanged(false);
        }

        // Runs on each update even if the mode is unchanged, so markers follow the items currently
        // in view.
        updateRealMarkers(inBounds);
    }

    /**
     * Subclasses may override; by default returns the value set through setForceNotUseRealMarkers.
     */
    protected boolean getForceNotUseRealMarkers() {
        return mForceNotUseRealMarkers;
    }

    /**
     * True to give every item a real marker, with no dots
     */
    protected boolean getForceUseRealMarkers() {
        return false;
    }

    /**
     * Takes effect at the next camera update; nothing is redrawn now.
     */
    public void setForceNotUseRealMarkers(boolean forceNotUseRealMarkers) {
        mForceNotUseRealMarkers = forceNotUseRealMarkers;
    }

    /**
     * Called after adapter data changes; the argument is not read, the fields decide whether the
     * user's position is included, and the fit is animated.
     */
    protected void fitOnChanged(boolean includeMyPosition) {
        fit(mAutoCenter || mIncludeUserMarker, true);
    }

    /**
     * Callback of when the real markers become visible or invisible
     *
     * @param useRealMarkers True when real markers are replacing tiny dots, false when the opposite
     *                       happens
     */
    protected void onUseRealMarkersChanged(boolean useRealMarkers) {

    }

    /**
     * Called after the map camera moves, should be enough to save position of map view
     *
     * @param latitude  Camera latitude in WGS84
     * @param longitude Camera longitude in WGS84
     * @param zoom      Camera zoom level
     */
    protected void savePosition(double latitude, double longitude, float zoom) {

    }

    /**
     * Called at the end of {@link #updateMap()}. Override this method to select an item after init.
     */
    protected void selectOnInit() {

    }

    /**
     * Inflates resource as this view's content and gives the view a generated id.
     */
    public MapViewV2(Context context, int resource) {
        this(context, generateContainerId(), resource);
    }

    /**
     * Resets every field before createContent, which inflates the layout and clears the map fields
     * again; mDetached starts true until onAttached.
     */
    protected MapViewV2(Context context, int id, int resource) {
        super(context);

        mShapes = new HashMap<>(4);
        mMyLocation = false;
        mMap = null;
        mItemLookup = null;
        mMarkerLookup = null;
        mQuadTree = null;
        mDotLookup = null;
        mUseRealMarkers = false;
        mTooManyDots = true;
        mAnimations = null;
        mAdapter = null;
        mCenter = null;
        mZoom = DEFAULT_ZOOM;
        mTraffic = false;
        mSatellite = false;
        mCompass = false;
        mFitOnInit = false;
        mFitOnInitIncludesUserMarkers = false;
        mItemToSelectOnInit = null;
        mSelectedItem = null;
        mDetached = true;
        mHidden = false;
        mAutoCenter = false;
        mIncludeUserMarker = false;

        setId(id);

        createContent(context, resource);
    }

    /**
     * Constructor for inflation from attributes; any id from the attributes is replaced by a
     * generated one.
     */
    protected MapViewV2(Context context, AttributeSet attrs, int resource) {
        super(context, attrs);

        mShapes = new HashMap<>(4);
        mMyLocation = false;
        mMap = null;
        mItemLookup = null;
        mMarkerLookup = null;
        mQuadTree = null;
        mDotLookup = null;
        mUseRealMarkers = false;
        mTooManyDots = true;
        mAnimations = null;
        mAdapter = null;
        mCenter = null;
        mZoom = DEFAULT_ZOOM;
        mTraffic = false;
        mSatellite = false;
        mCompass = false;
        mFitOnInit = false;
        mFitOnInitIncludesUserMarkers = false;
        mItemToSelectOnInit = null;
        mSelectedItem = null;
        mDetached = true;
        mHidden = false;
        mAutoCenter = false;
        mIncludeUserMarker = false;

        setId(generateContainerId());

        createContent(context, resource);
    }

    /**
     * Removes the polyline from the map at once, without a rebuild; while no map exists the value
     * is null, so the key stays and updateMap will draw it.
     */
    public void removePolylineFromMap(PolylineOptions options) {
        Object shape = mShapes.get(options);
        if (shape instanceof Polyline) {
            mShapes.remove(options);
            ((Polyline) shape).remove();
        }
    }

    /**
     * Does nothing when the inflated layout has no filterBarPlaceholder view.
     */
    public void setVisibilityFilterBarPlaceholder(final int visibility) {
        final View view = findViewById(R.id.filterBarPlaceholder);
        if (view != null) view.setVisibility(visibility);
    }

    /**
     * Sends the item to the marker listener as already selected and returns its result; false when
     * no listener is set.
     */
    public boolean performItemClick(T item) {
        if (mMarkerListener != null) {
            if (mMarkerListener.onMarkerItemClick(item, true)) {
                return true;
            }
        }
        return false;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener<T> listener) {
        mSelectionListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener<T> listener) {
        mMarkerListener = listener;
    }

    public void setOnCameraChangedListener(OnCameraChangedListener listener) {
        mCameraListener = listener;
    }

    /**
     * Receives null when the selection is cleared.
     */
    public interface OnSelectionChangedListener<T> {
        void onSelectionChanged(T item);
    }

    /**
     * alreadySelected is true on a second click on the selected item. Only performItemClick uses
     * the returned value.
     */
    public interface OnMarkerClickListener<T> {
        boolean onMarkerItemClick(T item, boolean alreadySelected);
    }

    /**
     * Called after the 100 ms debounce, with coordinates narrowed to float.
     */
    public interface OnCameraChangedListener {
        void onCameraChanged(float latitude, float longitude, float zoom);
    }

    protected OnSelectionChangedListener<T> mSelectionListener = null;
    private OnMarkerClickListener<T> mMarkerListener = null;
    protected OnCameraChangedListener mCameraListener = null;

    /**
     * Hidden is taken from this view's own visibility. Registration is checked first so
     * reattaching doesn't register twice. The location layer is set up only when visible,
     * requested and the map exists.
     */
    @Override
    protected void onAttached() {
        mDetached = false;
        mHidden = getVisibility() != View.VISIBLE;

        if (!Events.MAPVIEW.isRegistered(this)) Events.MAPVIEW.register(this);

        if (mHidden || !mMyLocation || mMap == null) return;

        // Everything needed to display a bubble with current position
        if (!mMap.isMyLocationEnabled()) {
            // Feeds the map's location dot from Locations.LISTENER. The first activation registers
            // for location events and calls registerActive, which deactivate pairs with
            // unregisterActive; each activation pushes the location found with the current time
            // and a one-hour window.
            mMap.setLocationSource(new LocationSource() {
                private OnLocationChangedListener mListener = null;

                @Override
                public void activate(OnLocationChangedListener listener) {
                    if (mListener == null) {
                        Events.GEOLOCATION.register(this);
                        Log.e("MAP_VIEW","REGISTER_ACTIVE onAttached");
                        Locations.LISTENER.registerActive();
                    }

                    mListener = listener;

                    Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                    if (loc != null) {
                        mListener.onLocationChanged(loc);
                    }
                }

                @Override
                public void deactivate() {
                    if (mListener != null) {
                        Events.GEOLOCATION.unregister(this);
                        Locations.LISTENER.unregisterActive();
                        Log.e("MAP_VIEW","UNREGISTER_ACTIVE onAttached");
                    }
                }

                // Not called in this class; receives Locations.Event through the GEOLOCATION
                // registration in activate and forwards the newest location to the map.
                @SuppressWarnings("unused")
                public void onEvent(Locations.Event event) {
                    if (mListener != null) {
                        Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                        if (loc != null) {
                            mListener.onLocationChanged(loc);
                        }
                    }
                }
            });
            try {
                // Enabling the layer needs location permission; a SecurityException is ignored so
                // the map keeps working without the layer.
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException ignored) {

            }
        }

        // Resumes following once the layer is back.
        if (mAutoCenter) {
            if (mMyLocation) {
                setAutoCenterOnMyLocation(true);
            }
        }
    }

    /**
     * Cancels a pending resize fit and turns the location layer off, which makes the map
     * deactivate the location source; any exception from the map is ignored.
     */
    @Override
    protected void onDetached() {
        removeCallbacks(mResizeCallback);

        Events.MAPVIEW.unregister(this);

        mDetached = true;

        GoogleMap map = mMap;
        if (map == null) return;

        try {
            map.setLocationSource(null);
            map.setMyLocationEnabled(false);
        } catch (Exception e) {
            // Nothing important
        }
    }

    /**
     * Any value other than VISIBLE, INVISIBLE included, counts as hidden and turns the location
     * layer off; becoming visible again sets up the same source as onAttached.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        boolean gone = visibility != View.VISIBLE;

        mHidden = gone;

        // The layer is also turned off when detached, not requested or mapless, but only if it is
        // currently on.
        if (gone || mDetached || !mMyLocation || mMap == null) {
            GoogleMap map = mMap;

            if (map == null || !map.isMyLocationEnabled()) return;

            map.setLocationSource(null);
            map.setMyLocationEnabled(false);
        } else {
            // Parameters changed/set again

            GoogleMap map = mMap;
            if (map == null) return;

            if (!map.isMyLocationEnabled()) {
                map.setLocationSource(new LocationSource() {
                    private OnLocationChangedListener mListener = null;

                    @Override
                    public void activate(OnLocationChangedListener listener) {
                        if (mListener == null) {
                            Events.GEOLOCATION.register(this);
                            Log.e("MAP_VIEW","REGISTER_ACTIVE setVisibility");
                            Locations.LISTENER.registerActive();
                        }

                        mListener = listener;

                        Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                        if (loc != null) {
                            mListener.onLocationChanged(loc);
                        }
                    }

                    @Override
                    public void deactivate() {
                        if (mListener != null) {
                            Events.GEOLOCATION.unregister(this);
                            Locations.LISTENER.unregisterActive();
                            Log.e("MAP_VIEW","UNREGISTER_ACTIVE setVisibility");
                        }
                    }

                    @SuppressWarnings("unused")
                    public void onEvent(Locations.Event event) {
                        if (mListener != null) {
                            Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                            if (loc != null) {
                                mListener.onLocationChanged(loc);
                            }
                        }
                    }
                });
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException ignored) {

                }
            }

            if (mAutoCenter) {
                if (mMyLocation) {
                    setAutoCenterOnMyLocation(true);
                }
            }
        }
    }

    /**
     * Supplies items by position with their coordinates, the marker size used to inset the visible
     * area, and an icon for each item in normal or selected state. When getMarkerItemDrawable
     * returns null, a recycled marker keeps its old icon and, in forced mode, the item gets no
     * marker.
     */
    public interface MapAdapter<T> {
        void registerDataSetObserver(DataSetObserver observer);

        void unregisterDataSetObserver(DataSetObserver observer);

        Locations.Coordinates getCoordinates(T item);

        T getItem(int position);

        Locations.Coordinates getCoordinates(int position);

        int getCount();

        int getMarkerHeight();

        int getMarkerAreaBottomPadding();

        AnchoredDrawable getMarkerItemDrawable(T item, boolean selected);

        /**
         * Drawables carrying an image URL; the marker gets the drawable first and MapView.Helper
         * is asked to load the image, which onEvent later puts on the marker.
         */
        interface Dynamic {
            String getImageUrl();
        }

        /**
         * Either a bitmap or a drawable resource, with drawableRes 0 meaning the bitmap is used. u
         * and v are the marker anchor as fractions of the image, so (0.5, 1) puts the bottom
         * center on the position.
         */
        class AnchoredDrawable {

            public AnchoredDrawable(int drawableRes, float u, float v) {
                this.bitmap = null;
                this.drawableRes = drawableRes;
                this.u = u;
                this.v = v;
            }

            public AnchoredDrawable(Bitmap bitmap, float u, float v) {
                this.bitmap = bitmap;
                this.drawableRes = 0;
                this.u = u;
                this.v = v;
            }

            public final Bitmap bitmap;
            public final int drawableRes;
            public final float u;
            public final float v;
        }

        /**
         * Same icon with an image URL for MapView.Helper to load.
         */
        class DynamicAnchoredDrawable extends AnchoredDrawable implements Dynamic {
            private final String mUrl;

            public DynamicAnchoredDrawable(int drawableRes, float u, float v, String url) {
                super(drawableRes, u, v);
                mUrl = url;
            }

            public DynamicAnchoredDrawable(Bitmap bitmap, float u, float v, String url) {
                super(bitmap, u, v);
                mUrl = url;
            }

            @Override
            public String getImageUrl() {
                return mUrl;
            }
        }

    }

    /**
     * Any data change rebuilds the whole map content, then fits the camera.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateMap();
            fitOnChanged(mAutoCenter || mIncludeUserMarker);
        }
    };

    /**
     * The old adapter is unregistered first so it can no longer trigger rebuilds; updateMap does
     * nothing until a map exists.
     */
    public void setAdapter(MapAdapter<T> adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);

        updateMap();
    }

    public MapAdapter<T> getAdapter() {
        return mAdapter;
    }

    /**
     * Keeps the camera in mCenter and mZoom for the next initMap, then drops the map, all lookups
     * and all shape keys, so shapes must be added again. A RuntimeException while reading the
     * camera leaves the cached values as they were.
     */
    public void clearMap() {
        GoogleMap map = mMap;

        if (map != null) {
            map.clear();
            map.setOnMarkerClickListener(null);
            try {
                CameraPosition position = map.getCameraPosition();
                mZoom = position.zoom;
                mCenter = position.target;
            } catch (RuntimeException ignored) {

            }
            map.setOnMapClickListener(null);
            map.setOnMapLongClickListener(null);
            map.setOnMarkerDragListener(null);
        }

        mShapes.clear();

        mMap = null;
        mItemLookup = null;
        mMarkerLookup = null;
        mDotLookup = null;
        mDisabledDots = null;
        mQuadTree = null;
    }

    /**
     * Falls back to the cached center when there is no map or the camera can't be read.
     */
    public LatLng getCenter() {
        if (mMap == null) return mCenter;

        CameraPosition position = null;
        try {
            position = mMap.getCameraPosition();
        } catch (RuntimeException ignored) {

        }
        return position == null ? mCenter : position.target;
    }

    /**
     * Falls back to the cached zoom when there is no map or the camera can't be read.
     */
    public float getZoom() {
        if (mMap == null) return mZoom;

        try {
            return mMap.getCameraPosition().zoom;
        } catch (RuntimeException ignored) {
            return mZoom;
        }
    }

    /**
     * Relative half-step zoom; the camera listener pulls it back inside the zoom limits.
     */
    public void zoomIn() {
        GoogleMap map = mMap;
        if (map == null) return;
        map.animateCamera(CameraUpdateFactory.zoomBy(.5f));
    }

    /**
     * Relative half-step zoom out; does nothing without a map.
     */
    public void zoomOut() {
        GoogleMap map = mMap;
        if (map == null) return;
        mZoom -= .5f;
        map.animateCamera(CameraUpdateFactory.zoomBy(-.5f));
    }

    /**
     * The center is stored even without a map; initMap moves there with mZoom.
     */
    public void setCenter(float latitude, float longitude, boolean animate) {
        mCenter = new LatLng(latitude, longitude);

        GoogleMap map = mMap;
        if (map == null) return;

        final CameraUpdate update = CameraUpdateFactory.newLatLng(mCenter);
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * Stored even without a map, for initMap.
     */
    public void setZoom(float zoom, boolean animate) {
        mZoom = zoom;

        GoogleMap map = mMap;
        if (map == null) return;

        final CameraUpdate update = CameraUpdateFactory.zoomTo(zoom);
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * Uses latitude 45 when no center is known; zoomLevel returns the current mZoom when there is
     * no map or layout size, so nothing changes then.
     */
    public void setZoom(float latitudinalSpan, float longitudinalSpan, boolean animate) {
        float center = mCenter == null ? 45f : (float) mCenter.latitude;
        float zoom = zoomLevel(center, latitudinalSpan, longitudinalSpan);

        mZoom = zoom;

        GoogleMap map = mMap;
        if (map == null) return;

        final CameraUpdate update = CameraUpdateFactory.zoomTo(zoom);
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * Stores both values first, so initMap applies them when no map exists yet.
     */
    public void setCenterAndZoom(float center_lat, float center_lng, float zoom, boolean animate) {
        mCenter = new LatLng(center_lat, center_lng);
        mZoom = zoom;

        GoogleMap map = mMap;
        if (map == null) return;

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mCenter, zoom);
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * Spans are in degrees; zoomLevel turns them into a zoom for the current view size around the
     * given latitude.
     */
    public void setCenterAndZoom(float center_lat, float center_lng, float latitudinalSpan, float longitudinalSpan, boolean animate) {
        mCenter = new LatLng(center_lat, center_lng);

        float zoom = zoomLevel((float) mCenter.latitude, latitudinalSpan, longitudinalSpan);

        mZoom = zoom;

        GoogleMap map = mMap;
        if (map == null) return;

        final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mCenter, zoom);
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * Non-animated form.
     */
    public void setCenter(float latitude, float longitude) {
        setCenter(latitude, longitude, false);
    }

    public void setZoom(float zoom) {
        setZoom(zoom, false);
    }

    public void setZoom(float latitudinalSpan, float longitudinalSpan) {
        setZoom(latitudinalSpan, longitudinalSpan, false);
    }

    public void setCenterAndZoom(float center_lat, float center_lng, float zoom) {
        setCenterAndZoom(center_lat, center_lng, zoom, false);
    }

    public void setCenterAndZoom(float center_lat, float center_lng, float latitudinalSpan, float longitudinalSpan) {
        setCenterAndZoom(center_lat, center_lng, latitudinalSpan, longitudinalSpan, false);
    }

    /**
     * Returns the stored flag, which may differ from the map type while offline tiles set the type
     * to NONE.
     */
    public boolean isSatellite() {
        return mSatellite;
    }

    /**
     * Switches between hybrid and normal map types; called on a map showing offline tiles, it
     * replaces type NONE.
     */
    public void setSatellite(boolean satellite) {
        mSatellite = satellite;

        GoogleMap map = mMap;
        if (map == null) return;

        map.setMapType(satellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    }

    public boolean isTraffic() {
        return mTraffic;
    }

    /**
     * Stored for initMap and applied at once when a map exists.
     */
    public void setTraffic(boolean traffic) {
        mTraffic = traffic;

        GoogleMap map = mMap;
        if (map == null) return;

        map.setTrafficEnabled(traffic);
    }

    public boolean isCompass() {
        return mCompass;
    }

    /**
     * The map's compass is enabled when the flag is false, here and in adjustSettings.
     */
    public void setCompass(boolean compass) {
        mCompass = compass;

        GoogleMap map = mMap;
        if (map == null) return;

        map.getUiSettings().setCompassEnabled(!mCompass);
    }

    public void addShape(Object shape) {
        addShape(shape, false);
    }

    /**
     * Draws polygons, polylines, circles and markers from their options, and a LatLng as a
     * centered dot; other types are kept as keys with nothing drawn. Unless skipUpdate is true,
     * updateMap then rebuilds everything, so callers adding several shapes can skip all but the
     * last rebuild.
     */
    public void addShape(Object shape, boolean skipUpdate) {
        GoogleMap map = mMap;
        if (map == null) {
            mShapes.put(shape, null);
        } else if (shape instanceof PolygonOptions) {
            mShapes.put(shape, map.addPolygon((PolygonOptions) shape));
        } else if (shape instanceof PolylineOptions) {
            mShapes.put(shape, map.addPolyline((PolylineOptions) shape));
        } else if (shape instanceof CircleOptions) {
            mShapes.put(shape, map.addCircle((CircleOptions) shape));
        } else if (shape instanceof MarkerOptions) {
            mShapes.put(shape, map.addMarker((MarkerOptions) shape));
        } else if (shape instanceof LatLng) {
            mShapes.put(shape, map.addMarker(new MarkerOptions().anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapv2_dot))
                    .position((LatLng) shape)));
        }


        if (!skipUpdate) updateMap();
    }

    public void removeShape(Object shape) {
        removeShape(shape, false);
    }

    /**
     * The drawn object leaves the map only through updateMap's clear, so with skipUpdate true it
     * stays visible until the next rebuild.
     */
    public void removeShape(Object shape, boolean skipUpdate) {
        mShapes.remove(shape);

        if (!skipUpdate) updateMap();
    }

    public void deselectAll() {
        selectItem(null);
    }

    public void selectItem(T item) {
        selectItem(item, false);
    }

    /**
     * Without a map or lookups, the item is only remembered for updateMap. Otherwise the previous
     * marker gets its normal icon back, the new one its selected icon, and the listener is told.
     * Silent mode skips the info window and camera move.
     */
    protected void selectItem(T item, boolean silent) {
        GoogleMap map = mMap;
        Map<T, Marker> lookup = mMarkerLookup;

        if (map == null || lookup == null) {
            mItemToSelectOnInit = item;
            mSelectedItem = item;
            return;
        }

        if (mSelectedItem != null) {
            Marker currentMarker = mMarkerLookup.get(mSelectedItem);
            if (currentMarker != null) {
                MapAdapter<T> adapter = mAdapter;
                if (adapter == null) {
                    currentMarker.setIcon(BitmapDescriptorFactory.defaultMarker());
                } else {
                    MapAdapter.AnchoredDrawable drawable = adapter.getMarkerItemDrawable(mSelectedItem, false);
                    if (drawable != null) {
                        if (drawable.drawableRes == 0) {
                            currentMarker.setAnchor(drawable.u, drawable.v);
                            // The icon is rebuilt through addUnreadCount so a deselected marker
                            // keeps its unread badge.
                            currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(mItemLookup.get(currentMarker), drawable.bitmap)));
                        } else {
                            currentMarker.setAnchor(drawable.u, drawable.v);

                            currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(mItemLookup.get(currentMarker), BitmapFactory.decodeResource(getResources(), drawable.drawableRes))));
                        }
                        final int color = determineMarkerColor(adapter, mSelectedItem);
                        // Snippet holds the color in signed decimal, so gray 0xFF8C8C8C gives
                        // "#-7566196:"; no color gives an empty snippet.
                        currentMarker.setSnippet(color == 0 ? "" : ("#" + color + ":"));

                        if (drawable instanceof MapAdapter.Dynamic) {
                            MapView.Helper.INSTANCE.onDynamicMarkerRequested(currentMarker, ((MapAdapter.Dynamic) drawable).getImageUrl());
                        }
                    }
                }
            }
        }

        // An item without a real marker, including null or one shown only as a dot, clears the
        // selection and notifies the listener with null.
        Marker targetMarker = lookup.get(item);
        if (targetMarker != null) {
            mItemToSelectOnInit = item;
            mSelectedItem = item;

            OnSelectionChangedListener<T> listener = mSelectionListener;
            if (listener != null) listener.onSelectionChanged(item);

            MapAdapter<T> adapter = mAdapter;
            if (adapter == null) {
                targetMarker.setIcon(BitmapDescriptorFactory.defaultMarker());
            } else {
                MapAdapter.AnchoredDrawable drawable = adapter.getMarkerItemDrawable(item, true);
                if (drawable != null) {
                    if (drawable.drawableRes == 0) {
                        targetMarker.setAnchor(drawable.u, drawable.v);
                        targetMarker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(mItemLookup.get(targetMarker), drawable.bitmap)));
                    } else {
                        targetMarker.setAnchor(drawable.u, drawable.v);

                        targetMarker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(mItemLookup.get(targetMarker), BitmapFactory.decodeResource(getResources(), drawable.drawableRes))));
                    }
                    // The selected snippet drops the color prefix, unlike the snippets built in
                    // onItemsFetched and updateMap.
                    targetMarker.setSnippet("selected");

                    if (drawable instanceof MapAdapter.Dynamic) {
                        MapView.Helper.INSTANCE.onDynamicMarkerRequested(targetMarker, ((MapAdapter.Dynamic) drawable).getImageUrl());
                    }
                }
            }

            // A non-silent selection shows the info window; when following the user it fits around
            // the user, and with forced markers it centers on the item.
            if (!silent) {
                targetMarker.showInfoWindow();
                if (adapter != null) {
                    Locations.Coordinates coords = adapter.getCoordinates(item);
                    if (coords != null) {
                        if (mMyLocation && mAutoCenter) {
                            fit(true, true);
                        } else if (getForceUseRealMarkers()) {
                            setCenter(coords.latitude, coords.longitude, true);
                        }
                    }
                }
            }
        } else {
            mItemToSelectOnInit = null;
            mSelectedItem = null;

            OnSelectionChangedListener<T> listener = mSelectionListener;
            if (listener != null) listener.onSelectionChanged(null);
        }
    }

    public T getSelectedItem() {
        return mSelectedItem;
    }

    public boolean isAutoCenterOnMyLocation() {
        return mAutoCenter;
    }

    /**
     * Without fine location permission the permission activity is started and false is returned,
     * though mAutoCenter stays set. Following centers at zoom 13 or closer: from zoom 10 it goes
     * to 13, from 15 it stays at 15. Returns true in every other case.
     */
    public boolean setAutoCenterOnMyLocation(boolean autoCenter) {
        mAutoCenter = autoCenter;

        if (mAutoCenter) {
            Context context = getContext();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Intent permissionActivity = new Intent(context, LocationPermissionActivity.class);
                permissionActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(permissionActivity);
                return false;
            }
        }

        if (!mMyLocation) return true;

        if (mAutoCenter) {
            // Find location and center on it
            Location loc = getMyLocation();
            // Skips the first centering when no location is known yet; the repeating runnable
            // keeps trying.
            if (loc != null) {
                float lat = (float) loc.getLatitude();
                float lng = (float) loc.getLongitude();

                if (!Float.isNaN(lat) && !Float.isNaN(lng)) {
                    float minZoom = 13;
                    float zoom = minZoom;
                    if (mMap != null) {
                        try {
                            zoom = Math.max(minZoom, mMap.getCameraPosition().zoom);
                        } catch (RuntimeException ignored) {

                        }
                    }

                    setCenterAndZoom(lat, lng, zoom, true);
                }
            }
            // The repeating center also keeps the screen on until following stops. A center already
            // repeating is replaced, so that only one repeats.
            removeCallbacks(mCenterOnUserDelayed);
            // mCenterDelay is 1000 ms, so the map recenters about once a second while following.
            postDelayed(mCenterOnUserDelayed, mCenterDelay);
        } else {
            removeCallbacks(mCenterOnUserDelayed);

            // The activity is the context itself or the base of a ContextWrapper; otherwise an
            // error is logged and the screen flag is left as is.
            Activity activity;
            if (getContext() instanceof Activity) {
                activity = (Activity) getContext();
            } else if (getContext() instanceof ContextWrapper) {
                activity = (Activity) ((ContextWrapper) getContext()).getBaseContext();

            } else {
                Log.e("MapViewV2", "error : fail to cast to Activity");
                return true;
            }
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        return true;
    }

    /**
     * The flag is stored before the permission check, so it stays true when permission is missing
     * and the permission activity is started. The layer comes on only when attached, visible and
     * enabled; otherwise it is turned off if on.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocation = enabled;

        if (enabled) {
            Context context = getContext();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Intent permissionActivity = new Intent(context, LocationPermissionActivity.class);
                permissionActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(permissionActivity);
                return;
            }
        }

        GoogleMap map = mMap;
        if (map == null) return;

        if (!mDetached && !mHidden && enabled) {
            // Parameters changed/set again

            if (!map.isMyLocationEnabled()) {
                map.setLocationSource(new LocationSource() {
                    private OnLocationChangedListener mListener = null;

                    @Override
                    public void activate(OnLocationChangedListener listener) {
                        if (mListener == null) {
                            Events.GEOLOCATION.register(this);
                            Log.e("MAP_VIEW","REGISTER_ACTIVE setMyLocationEnabled");
                            Locations.LISTENER.registerActive();
                        }

                        mListener = listener;

                        Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                        if (loc != null) {
                            mListener.onLocationChanged(loc);
                        }
                    }

                    @Override
                    public void deactivate() {
                        if (mListener != null) {
                            Events.GEOLOCATION.unregister(this);
                            Locations.LISTENER.unregisterActive();
                            Log.e("MAP_VIEW","UNREGISTER_ACTIVE setMyLocationEnabled");
                        }
                    }

                    @SuppressWarnings("unused")
                    public void onEvent(Locations.Event event) {
                        if (mListener != null) {
                            Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                            if (loc != null) {
                                mListener.onLocationChanged(loc);
                            }
                        }
                    }
                });
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException ignored) {

                }
            }
        } else if (map.isMyLocationEnabled()) {
            map.setLocationSource(null);
            map.setMyLocationEnabled(false);
        }

        // Following is resumed whenever location is wanted, which also restarts the repeating
        // center.
        if (mMyLocation && mAutoCenter) setAutoCenterOnMyLocation(true);
    }

    /**
     * Starts the permission activity when permission is missing; returns null unless a map exists,
     * location is requested and the layer is on.
     */
    public Location getMyLocation() {
        Context context = getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Intent permissionActivity = new Intent(context, LocationPermissionActivity.class);
            permissionActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(permissionActivity);
            return null;
        }

        return (mMap == null || !mMyLocation || !mMap.isMyLocationEnabled())
                ? null
                : Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * Interval between centers while following the user.
     */
    final long mCenterDelay = 1000L;
    /**
     * Recenters on the user without changing zoom and reposts itself while following and location
     * are both on; otherwise it stops and clears the keep-screen-on flag. Posted on this view so
     * removeCallbacks here cancels it.
     */
    private Runnable mCenterOnUserDelayed = new Runnable() {
        @Override
        public void run() {
            // Find location and center on it
            Location loc = getMyLocation();
            // No location yet: the camera stays, but the runnable still reposts below.
            if (loc != null) {
                float lat = (float) loc.getLatitude();
                float lng = (float) loc.getLongitude();

                if (!Float.isNaN(lat) && !Float.isNaN(lng)) {
                    setCenter(lat, lng, true);
                }
            }
            Activity activity;
            if (getContext() instanceof Activity) {
                activity = (Activity) getContext();
            } else if (getContext() instanceof ContextWrapper) {
                activity = (Activity) ((ContextWrapper) getContext()).getBaseContext();

            } else {
                Log.e("MapViewV2", "error : fail to cast to Activity");
                return;
            }
            if (mAutoCenter && mMyLocation) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                postDelayed(this, mCenterDelay);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    /**
     * Non-animated fit.
     */
    public void fit(boolean includeMyPosition) {
        fit(includeMyPosition, false);
    }

    /**
     * Same as fit; the resize path goes through this name.
     */
    public void fitOnResize(boolean includeMyPosition, boolean animate) {
        fit(includeMyPosition, animate);
    }

    /**
     * Builds a box where left and right are latitudes and top and bottom longitudes, from shapes,
     * items and optionally the user, then centers and zooms on it. Without a map the request is
     * stored for updateMap and true is returned. False means permission was missing; the fit still
     * happens without the user's position.
     */
    public boolean fit(boolean includeMyPos, boolean animate) {
        mIncludeUserMarker = includeMyPos;

        boolean hasPermission = true;

        if (includeMyPos) {
            final Context context = getContext();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                final Intent permissionActivity = new Intent(context, LocationPermissionActivity.class);
                permissionActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(permissionActivity);
                hasPermission = false;
            }
        }

        GoogleMap map = mMap;
        Map<Marker, T> lookup = mItemLookup;

        if (map == null || lookup == null) {
            mFitOnInit = true;
            mFitOnInitIncludesUserMarkers = includeMyPos;
            return true;
        }

        RectF bbox = null;

        // Include shapes
        for (Object shape : mShapes.keySet().toArray()) {
            // fitOn lets subclasses leave a shape out of the fit.
            if (!fitOn(shape)) continue;

            if (shape instanceof PolygonOptions) {
                for (LatLng point : ((PolygonOptions) shape).getPoints()) {
                    bbox = grow(bbox, point);
                }
            } else if (shape instanceof PolylineOptions) {
                for (LatLng point : ((PolylineOptions) shape).getPoints()) {
                    bbox = grow(bbox, point);
                }
            } else if (shape instanceof CircleOptions) {
                CircleOptions circle = (CircleOptions) shape;
                double radius = circle.getRadius();
                LatLng center = circle.getCenter();

                // The radius is in meters: the circle's south, north, west and east ends
                bbox = grow(bbox, SphericalUtil.computeOffset(center, radius, 180));
                // Offsets at bearings 0, 270 and 90 give the north, west and east ends.
                bbox = grow(bbox, SphericalUtil.computeOffset(center, radius, 0));
                bbox = grow(bbox, SphericalUtil.computeOffset(center, radius, 270));
                bbox = grow(bbox, SphericalUtil.computeOffset(center, radius, 90));
            } else if (shape instanceof MarkerOptions) {
                MarkerOptions marker = (MarkerOptions) shape;

                LatLng point = marker.getPosition();
                bbox = grow(bbox, point);
            } else if (includeMyPos && shape instanceof LatLng) {
                LatLng point = (LatLng) shape;
                bbox = grow(bbox, point);
            }
        }

        // Include items
        MapAdapter<T> adapter = mAdapter;
        // Items without coordinates are skipped.
        if (adapter != null) {
            for (int index = 0, count = adapter.getCount(); index < count; index++) {
                Locations.Coordinates coordinates = adapter.getCoordinates(index);
                if (coordinates == null) continue;

                bbox = grow(bbox, coordinates.latitude, coordinates.longitude);
            }
        }

        // Include current position
        if (includeMyPos && mMyLocation) {
            // Needs both the argument and the location layer request.
            Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
            if (loc != null) {
                float lat = (float) loc.getLatitude();
                float lng = (float) loc.getLongitude();

                if (!Float.isNaN(lat) && !Float.isNaN(lng)) {
                    bbox = grow(bbox, lat, lng);
                }
            }
        }

        // Nothing to show: falls back to the app's configured center and extent. A center latitude
        // of 46 with extent 10 gives latitudes 41 to 51.
        if (bbox == null) {
            String source = App.get().getSource();
            bbox = new RectF(
                    App.Geolocation.CENTER.getLatitude(source),
                    App.Geolocation.CENTER.getLongitude(source),
                    App.Geolocation.CENTER.getLatitude(source),
                    App.Geolocation.CENTER.getLongitude(source)
            );
            bbox.inset(
                    App.Geolocation.EXTENT.getLatitude(source) / -2,
                    App.Geolocation.EXTENT.getLongitude(source) / -2
            );
        }

        // While following, the box is made symmetric around the user so the user lands in the
        // middle. Latitudes 48 to 49 with the user at 48.2 give diff max(0.2, 0.8) = 0.8, so 47.4
        // to 49.0.
        if (mAutoCenter && mMyLocation) {
            Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
            if (loc != null) {
                float lat = (float) loc.getLatitude();
                float lng = (float) loc.getLongitude();

                if (!Float.isNaN(lat) && !Float.isNaN(lng)) {
                    bbox = grow(bbox, lat, lng);

                    float width = bbox.width(), height = bbox.height();

                    // A box of zero width stays flat here and is handled below.
                    if (width > .00001) { // comparison with 0
                        float diff = Math.max(Math.abs(bbox.left - lat), Math.abs(bbox.right - lat));
                        bbox.left = lat - diff;
                        bbox.right = lat + diff;
                    }

                    if (height > .00001) { // comparison with 0
                        float diff = Math.max(Math.abs(bbox.top - lng), Math.abs(bbox.bottom - lng));
                        bbox.top = lng - diff;
                        bbox.bottom = lng + diff;
                    }
                }
            }
        }

        float width, height;

        width = bbox.width();
        height = bbox.height();

        // A single point or a line gives a zero span, so a small 0.001 degree span is used
        // instead.
        if (width < .00001 || height < .00001) {
            setCenterAndZoom(bbox.centerX(), bbox.centerY(), .001f, .001f, animate);
        } else {
            float scale = 1;
            setCenterAndZoom(bbox.centerX(), bbox.centerY(), scale * width, scale * height, animate);
        }

        return hasPermission;
    }

    /**
     * Every shape counts by default.
     */
    protected boolean fitOn(Object shape) {
        return true;
    }

    /**
     * Becomes the title of the item's dot and real marker.
     */
    protected abstract String getMarkerKey(T item);

    /**
     * Map gestures follow the enabled state; marker clicks on a disabled view go to performClick.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        GoogleMap map = mMap;
        if (map == null) return;

        adjustSettings(map.getUiSettings(), enabled);
    }

    /**
     * A null point leaves the box as it was.
     */
    private RectF grow(RectF bbox, LatLng point) {
        return point == null ? bbox : grow(bbox, (float) point.latitude, (float) point.longitude);
    }

    /**
     * Puts latitude on x and longitude on y. Values outside -180 to 180 on either axis are
     * dropped; the first point creates the box and later points widen it.
     */
    private RectF grow(RectF bbox, float lat, float lng) {
        // Sanity check
        if (lat < -180 || lat > 180 || lng < -180 || lng > 180) return bbox;

        if (bbox == null) return new RectF(lat, lng, lat, lng);

        bbox.union(lat, lng);
        return bbox;
    }

    /**
     * Needs mDecorView, which is only set after attach when the layout has a fullscreen button.
     * Only the fullscreen system UI flag changes; other flags are kept.
     */
    public void setFullscreen(boolean fullscreen) {
        final View decorView = mDecorView;

        if (fullscreen) {
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        } else {
            int flags = decorView.getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        }
    }


    /**
     * Resets map state, inflates resource as the single child of this view and wires the optional
     * fullscreen and layers buttons. Inflating with this view as parent but without attaching
     * gives the child layout params from the resource before addView.
     */
    private void createContent(Context context, int resource) {
        setClipChildren(true);

        // Reset listeners of a previous map
        if (mMap != null) {
            mMap.setOnMapClickListener(null);
            mMap.setOnMapLongClickListener(null);
            mMap.setOnMarkerDragListener(null);
        }

        mMap = null;

        mItemLookup = null;
        mMarkerLookup = null;
        mDotLookup = null;
        mDisabledDots = null;

        mQuadTree = null;

        removeAllViews();

        ViewGroup group = (ViewGroup) LayoutInflater.from(context).inflate(resource, this, false);
        group.setClipChildren(true);
        addView(group);

        final ImageView fullscreen = (ImageView) group.findViewById(R.id.fullscreen);
        if (fullscreen != null) {
            // The button is wired at each attach because the root view is needed for the system UI
            // flags.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                                               @Override
                                               public void onViewAttachedToWindow(View v) {
                                                   // Registers this listener on the MAIN bus on each
                                                   // attach and unregisters on detach, so the icon
                                                   // follows FullScreenEvent only while attached.
                                                   Events.MAIN.register(this);

                                                   final View decorView = v.getRootView();
                                                   mDecorView = decorView;

                                                   fullscreen.setOnClickListener(new OnClickListener() {
                                                       public void onClick(View v) {
                                                           int flags = decorView.getSystemUiVisibility();

                                                           setFullscreen((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
                                                       }
                                                   });
                                               }

                                               @Override
                                               public void onViewDetachedFromWindow(View v) {
                                                   Events.MAIN.unregister(this);
                                               }

                                               // Shows the fullscreen icon when restored and the
                                               // restore icon when fullscreen is active.
                                               public void onEventMainThread(MainActivity.FullScreenEvent event) {
                                                   switch (event) {
                                                       case RESTORED:
                                                           fullscreen.setImageResource(R.drawable.ic_fullscreen);
                                                           break;

                                                       case ACTIVATED:
                                                           fullscreen.setImageResource(R.drawable.ic_restore);
                                                           break;
                                                   }
                                               }
                                           }
            );
        }

        // The layers button toggles between satellite and normal maps.
        View layers = group.findViewById(R.id.layers);
        if (layers != null) {
            layers.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setSatellite(!isSatellite());
                }
            });
        }

        // Hook for subclasses to find their own views in the inflated layout.
        onContentViewCreated(group);
    }

    @SuppressWarnings("UnusedParameters")
    protected void onContentViewCreated(View v) {

    }

    /**
     * Called through MapFragment once the map is ready. Stores the map, installs listeners, builds
     * lookups, applies stored type, traffic, settings and camera, sets up location, then builds
     * content. mOfflineTiles is reset here because initMapViewV2 sets it again after this call
     * returns.
     */
    private void initMap(GoogleMap map) {
        if (map == null) return;

        mMap = map;
        mOfflineTiles = null;

        if (!mDetached && !mHidden) {
            // This source serves getLocationOrOverride; when the location layer is wanted and off,
            // the source set further down replaces it.
            map.setLocationSource(new LocationSource() {
                private OnLocationChangedListener mListener = null;

                @Override
                public void activate(OnLocationChangedListener listener) {
                    if (mListener == null) {
                        Events.GEOLOCATION.register(this);
                        Log.e("MAP_VIEW","REGISTER_ACTIVE initMap");
                        Locations.LISTENER.registerActive();
                    }

                    mListener = listener;

                    mListener.onLocationChanged(Locations.LISTENER.getLocationOrOverride());
                }

                @Override
                public void deactivate() {
                    if (mListener != null) {
                        Events.GEOLOCATION.unregister(this);
                        Locations.LISTENER.unregisterActive();
                        Log.e("MAP_VIEW","UNREGISTER_ACTIVE initMap");
                    }
                }

                @SuppressWarnings("unused")
                public void onEvent(Locations.Event event) {
                    // Override location
                    if (mListener != null)
                        mListener.onLocationChanged(Locations.LISTENER.getLocationOrOverride());
                }
            });
        }


        // Taps and long presses on the map reach this view's own click listeners.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                performClick();
            }
        });

        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                performLongClick();
            }
        });

        // Drags reach the overridable hooks.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                MapViewV2.this.onMarkerDragStart(marker);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                MapViewV2.this.onMarkerDrag(marker);
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                MapViewV2.this.onMarkerDragEnd(marker);
            }
        });

        // Sized for the 80-marker pool; the dot map is sized for four times that.
        mItemLookup = new HashMap<>(MARKERS_LIMIT_HIGH);
        mMarkerLookup = new HashMap<>(MARKERS_LIMIT_HIGH);
        mDotLookup = new HashMap<>(MARKERS_LIMIT_HIGH * 4);
        mDisabledDots = new ArrayList<>(MARKERS_LIMIT_HIGH);
        mAnimations = new FadeInAnimation();

        // Installed after the lookups exist, because the click and camera listeners read them.
        map.setOnMarkerClickListener(mMarkerClickListener);
        map.setOnCameraChangeListener(mCameraChangeListener);

        map.setMapType(mSatellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        map.setTrafficEnabled(mTraffic);
        map.setIndoorEnabled(true);

        adjustSettings(map.getUiSettings(), isEnabled());

        // Without a stored center the map keeps its own starting camera.
        if (mCenter != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(mCenter, mZoom));
        }

        // Info windows show an empty view
        map.setInfoWindowAdapter(new EmptyInfoWindowAdapter());

        // Everything needed to display a bubble with current position
        if (!mDetached && !mHidden && mMyLocation) {
            // Same location source as in onAttached.
            if (!map.isMyLocationEnabled()) {
                map.setLocationSource(new LocationSource() {
                    private OnLocationChangedListener mListener = null;

                    @Override
                    public void activate(OnLocationChangedListener listener) {
                        if (mListener == null) {
                            Events.GEOLOCATION.register(this);
                            Log.e("MAP_VIEW","REGISTER_ACTIVE initMap");
                            Locations.LISTENER.registerActive();
                        }

                        mListener = listener;

                        Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                        if (loc != null) {
                            mListener.onLocationChanged(loc);
                        }
                    }

                    @Override
                    public void deactivate() {
                        if (mListener != null) {
                            Events.GEOLOCATION.unregister(this);
                            Locations.LISTENER.unregisterActive();
                            Log.e("MAP_VIEW","UNREGISTER_ACTIVE initMap");
                        }
                    }

                    @SuppressWarnings("unused")
                    public void onEvent(Locations.Event event) {
                        if (mListener != null) {
                            Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                            if (loc != null) {
                                mListener.onLocationChanged(loc);
                            }
                        }
                    }
                });
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException ignored) {

                }
            }
        } else if (map.isMyLocationEnabled()) {
            map.setLocationSource(null);
            map.setMyLocationEnabled(false);
        }

        // Restarts following if it was on before the map existed.
        if (mMyLocation && mAutoCenter) setAutoCenterOnMyLocation(true);

        // Draws shapes, dots, markers and the pending selection on the new map.
        updateMap();
    }

    /**
     * Gestures follow the enabled state; the built-in zoom controls, location button and map
     * toolbar are turned off whatever the state.
     */
    protected void adjustSettings(UiSettings uiSettings, boolean enabled) {
        uiSettings.setScrollGesturesEnabled(enabled);
        uiSettings.setRotateGesturesEnabled(enabled);
        uiSettings.setTiltGesturesEnabled(enabled);
        uiSettings.setZoomGesturesEnabled(enabled);
        uiSettings.setCompassEnabled(!mCompass);

        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
    }

    /**
     * Upper zoom limit for getZoomExtremes; subclasses may lower it.
     */
    protected int getMaxZoom() {
        return 30;
    }

    /**
     * Lower zoom limit for getZoomExtremes; subclasses may raise it.
     */
    protected int getMinZoom() {
        return 0;
    }

    /**
     * Drag hooks, called from the listener set in initMap.
     */
    protected void onMarkerDragStart(Marker marker) {
        // Do nothing
    }

    protected void onMarkerDrag(Marker marker) {
        // Do nothing
    }

    protected void onMarkerDragEnd(Marker marker) {
        // Do nothing
    }

    /**
     * Return true to consume the click and show the marker's info window.
     */
    @SuppressWarnings("unused")
    protected boolean onGenericMarkerClicked(Marker marker) {
        return false;
    }

    /**
     * Return true to claim a dot or shape marker click before the map zooms toward it.
     */
    @SuppressWarnings("unused")
    protected boolean interceptMarkerClicked(Marker marker) {
        return false;
    }

    /**
     * Returns one inflated empty view for every marker, so info windows show nothing visible;
     * getInfoContents is only asked when getInfoWindow returns null.
     */
    private class EmptyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View mView = null;

        @Override
        public View getInfoWindow(Marker marker) {
            Context context = getContext();
            if (mView == null) {
                mView = View.inflate(context, R.layout.empty, null);
            }

            return mView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * In marker mode it passes the items in view to fetchItems. In dot mode it frees every real
     * marker, restores its dot and shows the dots in view, hiding all dots when more than 500
     * points are in view.
     */
    private void updateRealMarkers(Collection<Pt<T>> points) {
        Map<Marker, T> itemLookup = mItemLookup;
        Map<T, Marker> markerLookup = mMarkerLookup;
        Map<T, Marker> dotLookup = mDotLookup;
        List<Marker> disabledDots = mDisabledDots;

        if (mUseRealMarkers) {
            // items holds every item in view and is what gets passed on; onItemsFetched matches
            // items against existing markers itself.
            Collection<T> items = new ArrayList<>(points.size());
            Collection<Marker> existingMarkers = new ArrayList<>(itemLookup.keySet());
            Collection<T> newItems = new ArrayList<T>(points.size());

            // Fill the collections
            for (Pt<T> pt : points) {
                newItems.add(pt.item);
                items.add(pt.item);
            }

            Iterator<T> it = newItems.iterator();
            while (it.hasNext()) {
                T item = it.next();

                Marker marker = markerLookup.get(item);
                if (marker != null) {
                    existingMarkers.remove(marker); // Remove from list of markers to hide

                    it.remove(); // "Remove" from list of markers to be created
                }
            }

            fetchItems(items);
        } else {
            // Too many dots slow the map down, so they get hidden past a limit
            boolean tooManyMarkers = points.size() > 500;

            // Only virtual markers, replace real markers with dots
            for (Iterator<Map.Entry<T, Marker>> iterator = markerLookup.entrySet().iterator(); iterator.hasNext(); ) {
                // Turns each real marker back into a dot: drops it from markerLookup, frees its
                // pool slot, re-enables its dot and hides the marker.
                Map.Entry<T, Marker> entry = iterator.next();

                T item = entry.getKey();
                Marker marker = entry.getValue();

                // Removing through the iterator allows changing the map while it is being walked.
                iterator.remove();

                // A null value keeps the marker in the pool as a free slot.
                itemLookup.put(marker, null);

                Marker dotMarker = dotLookup.get(item);
                if (dotMarker != null) {
                    disabledDots.remove(dotMarker);
                    if (!tooManyMarkers) {
                        dotMarker.setAlpha(1);
                        dotMarker.setVisible(true);
                    }
                }

                marker.setVisible(false);
            }

            // Events are posted only when crossing the 500 limit. mTooManyDots starts true, so a
            // first call at or under 500 posts DOTS_SHOWN and a first call above it posts nothing.
            if (!mTooManyDots && tooManyMarkers) {
                // Too many points in view, hide dots
                for (Marker dot : dotLookup.values()) {
                    // Alpha is reset so a dot left half-faded comes back fully opaque when shown
                    // again.
                    if (dot.isVisible()) {
                        dot.setAlpha(1);
                        dot.setVisible(false);
                    }
                }
                mTooManyDots = true;

                Events.MAPVIEW.post(DotsDisplayEvent.DOTS_HIDDEN);
            } else if (!tooManyMarkers) {
                // Show dots
                if (mTooManyDots) {
                    // Posted once per change back to showing dots.
                    mTooManyDots = false;
                    Events.MAPVIEW.post(DotsDisplayEvent.DOTS_SHOWN);
                }

                // Only dots inside the searched area are made visible; dots elsewhere keep their
                // state.
                for (Pt<T> pt : points) {
                    Marker dot = dotLookup.get(pt.item);
                    if (dot != null && !dot.isVisible()) {
                        dot.setAlpha(1);
                        dot.setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Overridable step between choosing visible items and assigning markers; the default assigns
     * them at once, and markers appear only when onItemsFetched(items) is called.
     */
    protected void fetchItems(Collection<T> items) {
        onItemsFetched(items);
    }

    /**
     * Shows the selected item's info window again once it has a marker, which covers a selection
     * made while only dots existed.
     */
    protected void onItemsFetched() {
        if (mSelectedItem == null || mMarkerLookup == null) return;

        Marker selectedMarker = mMarkerLookup.get(mSelectedItem);
        if (selectedMarker != null) {
            selectedMarker.showInfoWindow();
        }
    }

    /**
     * Gives a color only for ListingView adapters whose items are Map.Entry of a String and
     * Coordinates, with a Person.Overview: pro advisors get the app's main color at alpha 70
     * through MapView.Helper, others gray. Every other case gives 0, meaning no color.
     */
    public final int determineMarkerColor(MapAdapter adapter, T item) {
        if (adapter instanceof ListingView.MapAdapter && item != null && item instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) item;
            if (entry.getKey() instanceof String && entry.getValue() instanceof Locations.Coordinates) {
                Item.Overview overview = ((ListingView.MapAdapter) adapter).getItemOverview((Map.Entry<String, Locations.Coordinates>) item);
                if (overview instanceof Person.Overview) {
                    if (((Person.Overview) overview).getSocialStatus().isProAdvisor()) {
                        final int accent = App.Colors.MAIN.getColor(App.get().getSource());
                        return MapView.Helper.INSTANCE.convertArgbWhiteToRgb(Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent)));
                    } else {
                        return 0xFF8C8C8C; // The gray to put the icons with
                    }
                }

            }
        }
        return 0;
    }

    /**
     * Draws a red badge with the unread count at the top right of a mutable copy, leaving the
     * source untouched; without unread items or outside the ListingView Person case the source is
     * returned as is.
     */
    private Bitmap addUnreadCount(T item, Bitmap source) {
        Bitmap bitmap = source;
        if (mAdapter instanceof ListingView.MapAdapter && item != null && item instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) item;
            if (entry.getKey() instanceof String && entry.getValue() instanceof Locations.Coordinates) {
                Item.Overview overview = ((ListingView.MapAdapter) mAdapter).getItemOverview((Map.Entry<String, Locations.Coordinates>) item);
                if (overview instanceof Person.Overview) {
                    Person.Overview personOverview = ((Person.Overview) overview);
                    if (personOverview.getUnreadCount() > 0){

                        bitmap = source.copy(source.getConfig(), true);

                        Canvas canvas = new Canvas(bitmap);
                        Paint paint= new Paint();
                        paint.setColor(Color.RED);
                        // A circle of radius 25 centered 25 px in from the right and top edges.
                        canvas.drawCircle(bitmap.getWidth()-25,25,25,paint);

                        paint.setColor(Color.WHITE);
                        String text = String.valueOf(personOverview.getUnreadCount());
                        paint.setFakeBoldText(true);
                        paint.setTextSize(30f);

                        // Counts above 99 show "99+" in smaller text.
                        if(personOverview.getUnreadCount() > 99) {
                            paint.setTextSize(25f);
                            text = "99+";
                        }

                        final float width = paint.measureText(text);
                        // Centers the text roughly on the circle: text measuring 18 px gives an
                        // offset of 55 + 12 = 67, so it starts 33.5 px left of the right edge, on
                        // baseline 34.
                        final float offset = 55+width/1.5f;

                        // Draw the count over the circle
                        canvas.drawText(
                                text,
                                bitmap.getWidth() - offset / 2,
                                34,
                                paint);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Recycles pooled markers: items that already have one keep it, markers no longer needed are
     * freed and their dots shown, and free markers are set up for the new items and faded in over
     * their dots.
     */
    protected final void onItemsFetched(Collection<T> items) {
        onItemsFetched();

        Map<Marker, T> itemLookup = mItemLookup;
        Map<T, Marker> markerLookup = mMarkerLookup;
        Map<T, Marker> dotLookup = mDotLookup;
        List<Marker> disabledDots = mDisabledDots;
        MapAdapter<T> adapter = mAdapter;
        Animation animations = mAnimations;

        // Every pooled marker, free or in use; markers kept by items in view are taken out below.
        List<Marker> markers = new ArrayList<>(itemLookup.keySet());
        List<T> newItems = new ArrayList<>(items);

        // Remove from markers all items that already have a marker.

        Iterator<T> it = newItems.iterator();
        while (it.hasNext()) {
            T item = it.next();

            Marker marker = markerLookup.get(item);
            if (marker != null) {
                markers.remove(marker); // Remove from list of markers to hide

                it.remove(); // "Remove" from list of markers to be created
            }
        }

        // Free all remaining markers; the ones still showing an item get hidden
        for (Marker marker : markers) {
            // put returns the previous item, so null means the marker was already free and needs
            // no cleanup.
            T item = itemLookup.put(marker, null);

            if (item != null) {
                // This marker is hidden, display the matching dot again
                marker.setVisible(false);

                markerLookup.remove(item);

                Marker dotMarker = dotLookup.get(item);
                if (dotMarker != null) {
                    disabledDots.remove(dotMarker);
                    dotMarker.setVisible(true);
                }

                // Cancels any fade still running on a marker being freed.
                animations.remove(marker);
            }
        }

        // Reuse the freed markers for all remaining items
        int markerIndex = -1;

        // Real markers are only used with at most 80 items in view, and kept markers are taken out
        // of both lists, so the free markers cover every new item.
        for (T item : newItems) {
            Locations.Coordinates coordinates = adapter.getCoordinates(item);
            if (coordinates == null) continue;

            // Selection compares identity, not equals.
            boolean selected = item == mSelectedItem;

            Marker marker = markers.get(++markerIndex);

            marker.setTitle(getMarkerKey(item));
            marker.setPosition(new LatLng(coordinates.latitude, coordinates.longitude));
            MapAdapter.AnchoredDrawable anchoredDrawable = adapter.getMarkerItemDrawable(item, selected);

            if (anchoredDrawable != null) {
                if (anchoredDrawable.drawableRes == 0) {
                    marker.setAnchor(anchoredDrawable.u, anchoredDrawable.v);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(item, anchoredDrawable.bitmap)));

                } else {
                    marker.setAnchor(anchoredDrawable.u, anchoredDrawable.v);

                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(item, BitmapFactory.decodeResource(getResources(), anchoredDrawable.drawableRes))));
                }
                final int color = determineMarkerColor(adapter, item);
                String snippet = selected ? "selected" : "";
                // With color -7566196 and a selected item the snippet is "#-7566196:selected";
                // with no color it is just "selected" or empty.
                snippet = color == 0 ? snippet : ("#" + color + ":" + snippet);

                marker.setSnippet(snippet);

                if (anchoredDrawable instanceof MapAdapter.Dynamic) {
                    MapView.Helper.INSTANCE.onDynamicMarkerRequested(marker, ((MapAdapter.Dynamic) anchoredDrawable).getImageUrl());
                }
            }

            markerLookup.put(item, marker);
            itemLookup.put(marker, item);

            // The dot is marked disabled and the fade takes the marker from transparent to opaque
            // while the dot fades out over 600 ms.
            Marker dotMarker = dotLookup.get(item);
            if (dotMarker != null) {
                disabledDots.add(dotMarker);
                animations.add(marker, dotMarker);
            }

            // Shown only after position and icon are set, so a recycled marker doesn't flash its
            // old state.
            marker.setVisible(true);
        }
    }

    /**
     * Forgets the keys only; the drawn objects stay on the map until updateMap clears it.
     */
    public void clearShapes() {
        mShapes.clear();
    }

    /**
     * Rebuilds everything on the map from scratch. The order matters: the clear removes every
     * object, so offline tiles, shapes, dots and the pool are added again before the pending fit,
     * marker update and selection that need them.
     */
    protected void updateMap() {
        GoogleMap map = mMap;
        Map<Marker, T> itemLookup = mItemLookup;
        Map<T, Marker> markerLookup = mMarkerLookup;
        List<Marker> disabledDots = mDisabledDots;

        if (map == null) return;

        try {
            map.clear();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The lookups are set together with mMap in initMap and cleared together in clearMap, so
        // they are not null here.
        itemLookup.clear();
        markerLookup.clear();
        disabledDots.clear();
        mDotLookup.clear();
        mQuadTree = null;
        if (mOfflineTiles != null) map.addTileOverlay(mOfflineTiles);

        // Iterates over a copy of the keys because put replaces values while looping.
        Object[] shapes = mShapes.keySet().toArray();
        for (Object shape : shapes) {
            if (shape instanceof PolygonOptions) {
                mShapes.put(shape, map.addPolygon((PolygonOptions) shape));
            } else if (shape instanceof PolylineOptions) {
                mShapes.put(shape, map.addPolyline((PolylineOptions) shape));
            } else if (shape instanceof CircleOptions) {
                mShapes.put(shape, map.addCircle((CircleOptions) shape));
            } else if (shape instanceof MarkerOptions) {
                mShapes.put(shape, map.addMarker((MarkerOptions) shape));
            } else if (shape instanceof LatLng) {
                mShapes.put(shape, map.addMarker(new MarkerOptions().anchor(.5f, .5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapv2_dot)).position((LatLng) shape)));
            }
        }

        MapAdapter<T> adapter = mAdapter;
        if (adapter != null) {
            int count = adapter.getCount();
            // True when nothing is selected. In forced mode it becomes true only if the selected
            // item is still in the data; in dot mode the selection is kept.
            boolean keepSelection = mSelectedItem == null;

            double minLat = Double.POSITIVE_INFINITY;
            double maxLat = Double.NEGATIVE_INFINITY;
            double minLng = Double.POSITIVE_INFINITY;
            double maxLng = Double.NEGATIVE_INFINITY;

            // Forced real markers skip the quad tree, dots and pool.
            boolean sparse = getForceUseRealMarkers();
            // Forced real markers skip the quad tree and the dots

            if (!sparse) {
                // First pass widens the bounds over all item coordinates; the tree is recreated
                // each time, so the one left spans every item. If no item has coordinates the tree
                // stays null, and the second loop skips those same items.
                for (int pos = 0; pos < count; pos++) {
                    Locations.Coordinates spot = adapter.getCoordinates(pos);
                    if (spot == null) continue;

                    if (spot.latitude > maxLat) maxLat = spot.latitude;
                    if (spot.latitude < minLat) minLat = spot.latitude;

                    if (spot.longitude > maxLng) maxLng = spot.longitude;
                    if (spot.longitude < minLng) minLng = spot.longitude;

                    // BUILDING TREE
                    mQuadTree = new PointQuadTree<>(minLat, maxLat, minLng, maxLng);
                }
            }

            // Add real markers when forced, otherwise fill the tree and add dots
            for (int pos = 0; pos < count; pos++) {
                T item = adapter.getItem(pos);
                Locations.Coordinates spot = adapter.getCoordinates(pos);
                if (spot == null) continue;

                if (spot.latitude > maxLat) maxLat = spot.latitude;
                if (spot.latitude < minLat) minLat = spot.latitude;

                if (spot.longitude > maxLng) maxLng = spot.longitude;
                if (spot.longitude < minLng) minLng = spot.longitude;

                // Each item with a drawable gets its own permanent marker; items whose drawable is
                // null get none, and no unread badge is drawn here.
                if (sparse) { /* ADDING REAL MARKERS */
                    boolean selected = item == mSelectedItem;

                    keepSelection = keepSelection || selected;

                    MarkerOptions marker = new MarkerOptions().title(getMarkerKey(item)).position(new LatLng(spot.latitude, spot.longitude));
                    MapAdapter.AnchoredDrawable anchoredDrawable = adapter.getMarkerItemDrawable(item, selected);

                    if (anchoredDrawable != null) {
                        if (anchoredDrawable.drawableRes == 0) {
                            marker.anchor(anchoredDrawable.u, anchoredDrawable.v).icon(BitmapDescriptorFactory.fromBitmap(anchoredDrawable.bitmap));
                        } else {
                            marker.anchor(anchoredDrawable.u, anchoredDrawable.v).icon(BitmapDescriptorFactory.fromResource(anchoredDrawable.drawableRes));
                        }

                        Marker realMarker = map.addMarker(marker);

                        itemLookup.put(realMarker, item);
                        markerLookup.put(item, realMarker);

                        final int color = determineMarkerColor(adapter, item);

                        String snippet = selected ? "selected" : "";
                        snippet = color == 0 ? snippet : ("#" + color + ":" + snippet);
                        realMarker.setSnippet(snippet);

                        if (anchoredDrawable instanceof MapAdapter.Dynamic) {
                            MapView.Helper.INSTANCE.onDynamicMarkerRequested(realMarker, ((MapAdapter.Dynamic) anchoredDrawable).getImageUrl());
                        }
                    }
                    // Real markers added!
                }

                // Each item with coordinates goes into the tree and gets a centered gray dot,
                // visible from the start.
                if (!sparse) {
                    // ADDING TO TREE, preparing for later
                    mQuadTree.add(new Pt<>(item, spot.latitude, spot.longitude));

                    Marker dotMarker = map.addMarker(new MarkerOptions().title(getMarkerKey(item)).position(new LatLng(spot.latitude, spot.longitude)).anchor(.5f, .5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.gray_dot)));
                    mDotLookup.put(item, dotMarker);
                }
            }

            if (!sparse) {
                // Hidden placeholder markers at 0,0 mapped to null, the free slots onItemsFetched
                // fills.
                for (int i = 0; i < MARKERS_LIMIT_HIGH; i++)
                    itemLookup.put(map.addMarker(new MarkerOptions().title("tmp").position(new LatLng(.0, .0)).visible(false)), null);
                keepSelection = true;
            }

            // In forced mode a selected item no longer in the data clears the selection and tells
            // the listener.
            if (!keepSelection) {
                mSelectedItem = null;
                if (mSelectionListener != null) mSelectionListener.onSelectionChanged(null);
            }

            // A fit requested before the map existed runs now that items are known.
            if (mFitOnInit) {
                mFitOnInit = false;
                fit(mFitOnInitIncludesUserMarkers);
            }

            // With 80 or fewer items markers are placed right away; larger sets wait for the
            // camera-change callback.
            if (!sparse && count <= MARKERS_LIMIT_HIGH) {
                updateMarkers(map, map.getCameraPosition());
            }

            // A pending selection with a marker shows its info window and notifies the listener;
            // without one it is only remembered, and onItemsFetched shows it once a marker is
            // assigned.
            if (mItemToSelectOnInit != null) {
                Marker selection = markerLookup.get(mItemToSelectOnInit);
                if (selection != null) {
                    mSelectedItem = mItemToSelectOnInit;
                    if (mSelectionListener != null) mSelectionListener.onSelectionChanged(mItemToSelectOnInit);
                    selection.showInfoWindow();
                } else {
                    mSelectedItem = mItemToSelectOnInit;
                }
            }

            // Hook for subclasses to select something after the rebuild.
            selectOnInit();
        } else if (mFitOnInit) {
            mFitOnInit = false;
            fit(mFitOnInitIncludesUserMarkers);
        }
    }

    /**
     * Map fragment placed inside a MapViewV2; once the map is ready and the enclosing view is
     * found, it calls initMap on that view and sets up offline tiles.
     */
    public static final class MapFragment extends SupportMapFragment {
        /**
         * Set by each map-ready callback and read through getMap.
         */
        public GoogleMap mMap = null;

        public GoogleMap getMap() {
            return mMap;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Stores the map as soon as it is ready, before onResume ties it to the view.
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    mMap = map;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            final View view = getView();
            if (view == null) return;

            // At resume the fragment's view may not be inside its MapViewV2 yet; a pre-draw
            // listener retries each frame until it is, then removes itself.
            final MapViewV2 parent = findMapViewParent(view);
            if (parent == null) {
                view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                                    @Override
                                                                    public boolean onPreDraw() {
                                                                        final MapViewV2 parent = findMapViewParent(view);
                                                                        if (parent != null) {
                                                                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                                                                            MapFragment.this.getMapAsync(new OnMapReadyCallback() {
                                                                                @Override
                                                                                public void onMapReady(GoogleMap map) {
                                                                                    mMap = map;
                                                                                    // Checked first so the view isn't registered twice
                                                                                    // on the bus.
                                                                                    if (!Events.MAPVIEW.isRegistered(parent))
                                                                                        Events.MAPVIEW.register(parent);
                                                                                    initMapViewV2(parent);
                                                                                }
                                                                            });
                                                                        }
                                                                        return true;
                                                                    }
                                                                }
                );
            } else {
                getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        mMap = map;
                        if (!Events.MAPVIEW.isRegistered(parent)) Events.MAPVIEW.register(parent);
                        initMapViewV2(parent);
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Returns the standard map view unchanged.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Depth-first search returning the first SurfaceView below v, or null.
         */
        private View findSurfaceView(ViewGroup v) {
            for (int pos = 0; pos < v.getChildCount(); pos++) {
                View child = v.getChildAt(pos);
                if (child instanceof SurfaceView) return child;
                if (child instanceof ViewGroup) {
                    child = findSurfaceView((ViewGroup) child);
                    if (child != null) return child;
                }
            }

            return null;
        }

        /**
         * Walks up the parents and returns the nearest MapViewV2 ancestor, or null when a parent
         * is null.
         */
        private MapViewV2 findMapViewParent(View view) {
            View parentView = (View) view.getParent();
            if (parentView == null) {
                return null;
            }

            parentView = (parentView instanceof MapViewV2) ? parentView : null;
            if (parentView != null) {
                return (MapViewV2) parentView;
            }

            parentView = findMapViewParent((View) view.getParent());
            return (parentView == null) ? null : (MapViewV2) parentView;
        }

        /**
         * Offline with offline data available, the map type becomes NONE, which turns on the
         * offline zoom limits, and tiles come from OfflineMap at zIndex -1 below other overlays.
         * The options are stored on the view so updateMap adds them again after each clear.
         */
        private void initMapViewV2(MapViewV2 mapView) {
            mapView.initMap(getMap());

            GoogleMap map = getMap();
            if (map == null) return;

            // Offline tiles when there is no connection
            if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected() && OfflineMap.DATA.isAvailable()) {
                final String source = App.get().getSource();
                TileProvider tiles = new TileProvider() {
                    @Override
                    public Tile getTile(int x, int y, int z) {
                        try {
                            byte[] data = OfflineMap.DATA.getTileData(source, x, y, z);
                            // A tile missing from the data or one that fails to load is reported
                            // as NO_TILE.
                            if (data == null) return NO_TILE;

                            return new Tile(256, 256, data);
                        } catch (Exception e) {
                            Log.e("TILES", "Failed to get tile from mbtiles.", e);
                            return NO_TILE;
                        }
                    }
                };

                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.addTileOverlay(mapView.mOfflineTiles = new TileOverlayOptions().tileProvider(tiles).zIndex(-1));
            }
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            // Hidden turns the location layer off; shown turns it back on only when the enclosing
            // view requested location.
            GoogleMap map = getMap();
            if (map != null) {
                if (hidden) {
                    if (map.isMyLocationEnabled()) {
                        map.setLocationSource(null);
                        map.setMyLocationEnabled(false);
                    }
                } else {
                    // Only where the map's view shows the user's location
                    final MapViewV2 parent = getView() == null ? null : findMapViewParent(getView());
                    if (!map.isMyLocationEnabled() && parent != null && parent.mMyLocation) {
                        map.setLocationSource(new LocationSource() {
                            private OnLocationChangedListener mListener = null;

                            @Override
                            public void activate(OnLocationChangedListener listener) {
                                if (mListener == null) {
                                    Events.GEOLOCATION.register(this);
                                    Log.e("MAP_VIEW","REGISTER_ACTIVE onHiddenChanged");
                                    Locations.LISTENER.registerActive();
                                }

                                mListener = listener;

                                Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                                if (loc != null) {
                                    mListener.onLocationChanged(loc);
                                }
                            }

                            @Override
                            public void deactivate() {
                                if (mListener != null) {
                                    Events.GEOLOCATION.unregister(this);
                                    Locations.LISTENER.unregisterActive();
                                    Log.e("MAP_VIEW","UNREGISTER_ACTIVE onHiddenChanged");
                                }
                            }

                            @SuppressWarnings("unused")
                            public void onEvent(Locations.Event event) {
                                if (mListener != null) {
                                    Location loc = Locations.LISTENER.getLocation(System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
                                    if (loc != null) {
                                        mListener.onLocationChanged(loc);
                                    }
                                }
                            }
                        });
                        try {
                            map.setMyLocationEnabled(true);
                        } catch (SecurityException ignored) {

                        }
                    }
                }
            }
            super.onHiddenChanged(hidden);
        }

        @Override
        public void onPause() {
            // Turning the layer off makes the map deactivate the location source, which stops the
            // location registration.
            GoogleMap map = getMap();
            if (map != null && map.isMyLocationEnabled()) {
                map.setLocationSource(null);
                map.setMyLocationEnabled(false);
            }

            super.onPause();
        }

        @Override
        public void onDestroyView() {
            // Lets the direct parent view keep its camera and drop its map references before the
            // map view goes away.
            final View view = getView();
            if (view != null) {
                final View parent = (View) view.getParent();
                if (parent instanceof MapViewV2) {
                    ((MapViewV2) parent).clearMap();
                }
            }

            // Cancel keep screen on
            Window window = ((Activity) getContext()).getWindow();
            // Clears the keep-screen-on flag that following the user may have set.
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            super.onDestroyView();
        }
    }

    /**
     * Only for markers in the item lookup; a free pooled marker maps to null, so its loaded bitmap
     * gets no badge. The selected flag comes from the event.
     */
    public void onEvent(MapView.Helper.DynamicMarkerReadyEvent event) {
        if (mItemLookup != null && mItemLookup.containsKey(event.marker)) {
            T item = mItemLookup.get(event.marker);
            Bitmap bitmap = addUnreadCount(item, event.bitmapDescriptor);
            event.marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            if (event.selected) event.marker.showInfoWindow();
        }
    }

    /**
     * Fits without the user's position, animated, after a size change.
     */
    private Runnable mResizeCallback = new Runnable() {
        @Override
        public void run() {
            fit(false, true);
        }
    };

    /**
     * When true, size changes refit the camera.
     */
    private boolean zoomOnResize = false;

    public void setZoomOnResize(boolean zoomOnResize) {
        this.zoomOnResize = zoomOnResize;
    }

    /**
     * Only real size changes with both sides above zero count, and they are debounced by 500 ms so
     * a run of layout passes gives one fit.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (zoomOnResize && (w != oldw || h != oldh) && h > 0 && w > 0) {
            removeCallbacks(mResizeCallback);
            postDelayed(mResizeCallback, 500);
        }
    }

    /**
     * Mercator fit: the latitude fraction comes from latRad, negative longitude spans wrap by 360,
     * each axis gives floor(log2(pixels / 256 / fraction)), the smaller is taken, one level
     * removed, and the result capped at 18. Without a map or layout size the cached zoom is
     * returned.
     */
    protected float zoomLevel(float center, float latitudinalSpan, float longitudinalSpan) {
        if (mMap == null || getWidth() <= 0 || getHeight() <= 0) return mZoom;

        double latFraction = latRad((center + latitudinalSpan)) - latRad((center - latitudinalSpan));
        latFraction /= Math.PI;

        longitudinalSpan = (longitudinalSpan < 0) ? longitudinalSpan + 360f : longitudinalSpan;

        double lngFraction = longitudinalSpan / 360f;
        // Worked example: a 1024 px wide view with longitudinalSpan 90 gives lngFraction = 0.25. The
        // width term is then floor(log2(1024 / 256 / 0.25)) = 4. If that is the smaller term, the
        // result is 4 - 1 = 3.
        double zoom = zoom(getHeight(), 256, latFraction);
        // A zero fraction on one axis gives infinity there, so the other axis decides.
        zoom = Math.min(zoom, zoom(getWidth(), 256, lngFraction));
        zoom -= 1;

        zoom = Math.min(18, zoom);
        return (float) zoom;
    }

    /**
     * Mercator projection of a latitude, clamped to plus or minus pi and halved. Latitude 0 gives
     * 0; latitude 90 makes the log infinite, clamped to pi, giving pi / 2.
     */
    protected final double latRad(double latitude) {
        double sin = Math.sin(latitude * Math.PI / 180.0);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        radX2 = Math.max(Math.min(radX2, Math.PI), -Math.PI);

        return radX2 / 2;
    }

    /**
     * floor of log2(pixelDimension / pixelViewportSize / ratio). For 1920, 256 and 0.5: 1920 / 256
     * / 0.5 = 15, log2 15 is about 3.9, so 3.
     */
    protected double zoom(double pixelDimension, double pixelViewportSize, double ratio) {
        return Math.floor(Math.log(pixelDimension / pixelViewportSize / ratio) / Math.log(2));
    }

    /**
     * Generate a value suitable for use in {@link #setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    private static int generateContainerId() {
        // The static method is invoked through reflection with a null target; any failure falls
        // through to the counter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method m = View.class.getDeclaredMethod("generateViewId");
                return (int) m.invoke(null);
            } catch (Exception ignored) {
            }
        }

        // compareAndSet retries when another thread moved the counter between get and set.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Saves center and zoom as floats; with no known center only the parent state is saved.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();

        LatLng center = getCenter();
        return center == null ? state : new SavedState(state, (float) center.latitude, (float) center.longitude, getZoom());
    }

    /**
     * Cancels a pending fit so the restored camera wins; without a map, setCenterAndZoom only
     * stores the values for initMap.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState wrap = (SavedState) state;
        super.onRestoreInstanceState(wrap.getSuperState());

        mFitOnInit = false;
        setCenterAndZoom(wrap.latitude, wrap.longitude, wrap.zoom);
    }

    /**
     * Posted on the MAPVIEW bus, which these views register with in onAttached.
     */
    private enum DotsDisplayEvent implements Events.Event {
        DOTS_SHOWN, DOTS_HIDDEN
    }

    /**
     * Shows the message view while dots are hidden for being too many, and hides it when dots come
     * back.
     */
    public void onEventMainThread(DotsDisplayEvent event) {
        final View replacement = findViewById(R.id.dots_display_message);
        if (replacement != null) {
            switch (event) {
                case DOTS_SHOWN:
                    replacement.setVisibility(GONE);
                    break;

                case DOTS_HIDDEN:
                    replacement.setVisibility(VISIBLE);
                    break;
            }
        }
    }

    /**
     * Lets onItemsFetched start or cancel a marker's fade over its dot.
     */
    private interface Animation {
        void add(Marker marker, Marker dot);

        void remove(Marker marker);
    }

    /**
     * markers maps each fading marker to its start time, 0 meaning not started yet; mLookup gives
     * its dot. run handles one frame and reposts itself while any fade is left.
     */
    private class FadeInAnimation implements Runnable, Animation {
        public final Map<Marker, Long> markers = new HashMap<>(MARKERS_LIMIT_HIGH);
        private final Map<Marker, Marker> mLookup = new HashMap<>(MARKERS_LIMIT_HIGH);

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            boolean done = true;

            // Walks an array copy so entries can be removed during the loop.
            for (Map.Entry<Marker, Long> pair : markers.entrySet().toArray(new Map.Entry[markers.size()])) {
                // The inner loop runs at most once; each break moves on to the next entry.
                for (; ; ) {
                    Marker marker = pair.getKey();
                    long stamp = pair.getValue();
                    if (stamp == 0) {
                        // Backdating the start by 20 ms makes the next frame already show some of
                        // the marker.
                        markers.put(marker, now - 20); // Guarantee that the next frame will show us something

                        done = false;
                        break;
                    }

                    Marker dotMarker = mLookup.get(marker);
                    // An entry with no dot is left unchanged.
                    if (dotMarker == null) break;

                    // Progress over 600 ms: after 300 ms the marker is at alpha 0.5 and the dot at
                    // 0.5.
                    float ratio = (float) (now - stamp) / 600;

                    // Past the end the marker is opaque, the dot hidden with its alpha reset, and
                    // the entry dropped.
                    if (ratio > 1) {
                        marker.setAlpha(1);
                        dotMarker.setVisible(false);
                        dotMarker.setAlpha(1);
                        markers.remove(marker);
                        mLookup.remove(marker);
                        break;
                    }

                    marker.setAlpha(ratio);
                    dotMarker.setAlpha(1 - ratio);
                    if (done) done = false;

                    break;
                }
            }

            // Frames continue through postOnAnimation until every fade has finished.
            if (!done) ViewCompat.postOnAnimation(MapViewV2.this, this);
        }

        /**
         * Starts the frame loop only when this is the first entry, so one loop runs at a time and
         * a running loop picks up later additions.
         */
        @Override
        public void add(Marker marker, Marker dot) {
            marker.setAlpha(0f);
            dot.setAlpha(1f);
            markers.put(marker, 0L);
            mLookup.put(marker, dot);
            if (markers.size() == 1) run();
        }

        /**
         * Cancels a fade. The marker and its dot are left fully opaque.
         */
        @Override
        public void remove(Marker marker) {
            // Returns early for a marker with no fade running.
            Long stamp = markers.remove(marker);
            if (stamp == null) return;

            marker.setAlpha(1);
            Marker dotMarker = mLookup.get(marker);
            if (dotMarker != null) {
                dotMarker.setAlpha(1);
            }
            mLookup.remove(marker);
        }
    }

    /**
     * Quad tree entry holding an item at its point, with latitude as x and longitude as y.
     */
    private static class Pt<T> implements PointQuadTree.Item {
        private final com.google.maps.android.geometry.Point mPoint;

        public final T item;

        public Pt(T item, double latitude, double longitude) {
            this.item = item;
            mPoint = new com.google.maps.android.geometry.Point(latitude, longitude);
        }

        @Override
        public com.google.maps.android.geometry.Point getPoint() {
            return mPoint;
        }
    }

    /**
     * Camera center and zoom kept across view state saving; fields are read from the parcel in the
     * same order writeToParcel writes them.
     */
    public static class SavedState extends BaseSavedState {
        /**
         * Rebuilds a SavedState from a parcel through the private constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private final float latitude;
        private final float longitude;
        private final float zoom;

        public SavedState(Parcelable superState, float latitude, float longitude, float zoom) {
            super(superState);

            this.latitude = latitude;
            this.longitude = longitude;
            this.zoom = zoom;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeFloat(latitude);
            dest.writeFloat(longitude);
            dest.writeFloat(zoom);
        }

        private SavedState(Parcel in) {
            super(in);

            latitude = in.readFloat();
            longitude = in.readFloat();
            zoom = in.readFloat();
        }
    }
}
