/*
 * Shows a route as a full-screen dialog: its tracks are drawn as polylines on a map, and its
 * points of interest appear both as map markers and as pages of a horizontal pager that stay in
 * step with each other. One Adapter instance feeds both the map and the pager, so a marker and its
 * page share the same index. Geolocation events move the selection to a nearby point, play the
 * notification sound and, for points with audio, open a point-of-interest dialog. While any such
 * dialog is open, geolocation handling is paused. The route travels in and out of the fragment as
 * a Bundle under the key "ROUTE".
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.FullMapView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.ViewPagerCopy;

import java.util.LinkedList;

/**
 * The dialog fragment holding the map, pager, directions button and dialog bar; all wiring happens
 * in onCreateView, and the only per-instance state is the route kept for saving.
 */
public class RouteMapFragment extends DialogFragment {
    public final static String TAG = "ROUTE_MAP_DIALOG";

    /**
     * Set in onCreateView and written back by onSaveInstanceState; it stays null until the view
     * has been created once.
     */
    private Route.Detailed mRoute = null;

    /**
     * Requests a dialog without a title and with the full-screen dialog theme, so the fragment
     * fills the screen when shown as a dialog.
     */
    public RouteMapFragment() {
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored state wins over the arguments, so a caller must put the route into the
        // arguments with saveToBundle before the first show, or bundleToRoute has no "ROUTE" entry
        // to read.
        mRoute = bundleToRoute(savedInstanceState == null ? getArguments() : savedInstanceState);
        final Route.Detailed route = mRoute;

        final Context context = inflater.getContext();
        // Layouts are inflated through an inflater bound to the activity: the given one when its
        // context is already an activity, otherwise one built from the wrapper's base context.
        LayoutInflater activityLayoutInflater;
        {
            if ( context instanceof Activity) {
                activityLayoutInflater = inflater;
            } else if ( context instanceof ContextWrapper) {
                activityLayoutInflater = LayoutInflater.from( (Activity)((ContextWrapper)context).getBaseContext() );
            } else {
                throw new RuntimeException( "Could not get activity context." );
            }
        }

        final Resources resources = getResources();
        float width;

        {
            TypedValue typedValue = new TypedValue();
            // The pager page width comes from a dimension resource read as a plain float: 0 means
            // "compute it", values below 1 are a fraction of the pager width, and values of 1 or
            // more are kept unchanged.
            resources.getValue(R.dimen.map_pager_width, typedValue, true);
            width = typedValue.getFloat();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();

            if (width == 0.0f) {
                width = computePageWidth(displayMetrics);
            }

            if (width < 1.0f) {
                // The fraction is raised to at least 350 dp of the screen width and capped at 1;
                // for example density 2 and widthPixels 1080 give 700/1080 ≈ 0.648, so a computed
                // 0.593 becomes 0.648.
                width = Math.min(1.0f, Math.max(width, 350.0f * displayMetrics.density / displayMetrics.widthPixels));
            }
        }

        final View fragmentView = activityLayoutInflater.inflate(R.layout.fragment_route_map, container, false);
        TextView title = (TextView) fragmentView.findViewById(R.id.dialog_bar_title);
        // The title takes the main colour of the route's source, the same colour the pager pages
        // use for their text and icons.
        title.setTextColor(App.Colors.MAIN.getColor(route.getSource()));
        title.setText(route.getName());

        // Adapter
        final Adapter adapter = new Adapter(route, width);

        // Map

        final MapViewV2<Route.PointOfInterest> mapView = new FullMapView<Route.PointOfInterest>(inflater.getContext(), R.id.map) {

            // Index in the adapter of the point last selected by proximity, or -1 when none; it
            // stops the same point from firing again until the user leaves its exit radius.
            private int mPrevItemIndex = -1;
            // Index of the point whose audio dialog was opened last, so the same point does not
            // open it twice in a row.
            private int mLastIndexPlay = -1;
            // Kept because inside the dismiss listener below, "this" is the listener rather than
            // the map view that must be registered again.
            private FullMapView mThis = this;

            @Override
            protected boolean displaySelections() {
                return false;
            }

            @Override
            protected boolean getForceUseRealMarkers() {
                return true;
            }

            @Override
            protected String getMarkerKey(Route.PointOfInterest item) {
                return "poi/" + item.getId();
            }

            // Subscribes the map view to the main and geolocation event buses each time it is
            // attached; the checks stop a second registration when attach runs again.
            @Override
            protected void onAttached() {
                super.onAttached();

                if (!Events.MAIN.isRegistered(this)) {
                    Events.MAIN.register(this);
                }

                if(!Events.GEOLOCATION.isRegistered(this)) {
                    Events.GEOLOCATION.register(this);
                }
            }

            // Leaves both buses before the parent detach logic runs, so no event reaches a
            // detached view.
            @Override
            protected void onDetached() {
                Events.MAIN.unregister(this);
                Events.GEOLOCATION.unregister(this);

                super.onDetached();
            }

            // Starts the update bar animation; when the layout has no update bar, the event is
            // ignored.
            public void onEventMainThread(UpdateBarStartEvent event) {
                ListingUpdateBar updateBar = (ListingUpdateBar)findViewById(R.id.map_update_bar);

                if (updateBar == null) {
                    return;
                }

                updateBar.start();
            }

            public void onEventMainThread(UpdateBarDoneEvent event) {
                ListingUpdateBar updateBar = (ListingUpdateBar)findViewById(R.id.map_update_bar);

                if (updateBar == null) {
                    return;
                }

                updateBar.stop();
            }

            // A tap on a pager page arrives here through a PageClickEvent posted on the main bus,
            // and is handled as a click on that point's marker.
            public void onEventMainThread(PageClickEvent event) {
                performItemClick(event.item);
            }

            // Picks the point nearest to the new location and decides, with hysteresis, whether to
            // select it. Trigger distance T gives an exit radius of T+20 when T>15, else
            // T+(int)(T/1.5). With T=30 the exit radius is 50 m, and with T=10 it is 16 m.
            // Selection happens when the nearest point differs from the previous one, lies within
            // its exit radius, is under half the previous point's distance, and the previous point
            // is not closer than T.
            public void onEventMainThread(Locations.Event event) {
                Location location = event.location;
                int count = adapter.getCount();
                float[] results = new float[1];
                float minDistance = Float.POSITIVE_INFINITY;
                float prevItemDistance = Float.POSITIVE_INFINITY;
                int minDistanceIndex = -1;
                Route.PointOfInterest nearestItem;

                // Scans every adapter entry, including the synthetic start and finish pins, and
                // records both the minimum distance and the distance to the previously chosen
                // point.
                for (int index = 0; index < count; ++index) {
                    Route.PointOfInterest item = adapter.getItem(index);
                    Location.distanceBetween(item.getLatitude(), item.getLongitude(), location.getLatitude(), location.getLongitude(), results);

                    if (index == mPrevItemIndex) {
                        prevItemDistance = results[0];
                    }

                    if (results[0] < minDistance) {
                        minDistance = results[0];
                        minDistanceIndex = index;
                    }
                }

                // A route without points or coordinates has no point to select.
                if (minDistanceIndex == -1) {
                    return;
                }

                nearestItem = adapter.getItem(minDistanceIndex);

                int triggerDistance = (nearestItem.getTriggerDistance());
                int exitTriggerDistance = (nearestItem.getTriggerDistance() > 15) ? (nearestItem.getTriggerDistance() + 20) : (nearestItem.getTriggerDistance() + (int)(nearestItem.getTriggerDistance() / 1.5));

                // Stays on the previous point while the user is still inside the nearest point's
                // trigger distance of it.
                if (prevItemDistance < triggerDistance) {
                    return;
                }

                if (minDistanceIndex == mPrevItemIndex) {
                    return;
                }

                // Leaving the exit radius clears the previous index, so coming back to the same
                // point later selects it again.
                if (minDistance > exitTriggerDistance) {
                    mPrevItemIndex = -1;
                    return;
                }

                // With no previous point, prevItemDistance is infinite, so any finite distance
                // passes this check. For example, a first fix 45 m from the start pin (exit 50 m)
                // selects it. With a previous point 100 m away and a new one 40 m away, 40 < 50
                // lets the switch happen.
                if (minDistance >= (prevItemDistance / 2.0f)) {
                    return;
                }

                mPrevItemIndex = minDistanceIndex;
                selectItem(nearestItem);

                // Every proximity selection plays the default notification sound, whether or not
                // the point has audio.
                Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(context, defaultUri);
                ringtone.play();

                // Only the first audio item counts, because mLastIndexPlay is set to this index
                // before the dialog opens, and that blocks the remaining iterations.
                for (Item i : nearestItem.getItems()) {
                    if ( i instanceof Audio) {
                        if (mLastIndexPlay != minDistanceIndex) {
                            mLastIndexPlay = minDistanceIndex;
                            // The dialog is told to start playback ("PLAY_AUDIO") and gets the
                            // route and point id through its own bundle helper.
                            PointOfInterestFragment poiFragment = new PointOfInterestFragment();
                            Bundle poiBundle = new Bundle();
                            poiBundle.putBoolean("PLAY_AUDIO", true);
                            PointOfInterestFragment.saveToBundle(poiBundle, route, nearestItem.getId(), true);
                            poiFragment.setArguments(poiBundle);
                            poiFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (!Events.GEOLOCATION.isRegistered(mThis)) {
                                        Events.GEOLOCATION.register(mThis);
                                    }
                                }
                            });

                            // Geolocation updates are paused while the dialog is open so another
                            // point cannot trigger over it; the dismiss listener registers the map
                            // view again.
                            Events.GEOLOCATION.unregister(this);
                            poiFragment.show(getChildFragmentManager(), "POI_DIALOG");
                        }
                    }
                }
            }
        };
        ((ViewGroup) fragmentView.findViewById(R.id.map_container)).addView(mapView);
        // Lets the map view save and restore its own view state along with the fragment.
        mapView.setSaveEnabled(true);

        // Tracks
        {
            float lineWidth = resources.getDimension(R.dimen.route_line_width);

            // Each track becomes one polyline in its own colour, using the dimension-based line
            // width and the track's coordinates in order.
            for (Route.Track track : route.getTracks()) {
                PolylineOptions polylineOptions = new PolylineOptions().color(track.getColor()).width(lineWidth);

                for (Locations.Coordinates coordinates : track.getCoordinates()) {
                    polylineOptions.add(new LatLng(coordinates.latitude, coordinates.longitude));
                }

                mapView.addShape(polylineOptions, true);
            }
        }

        mapView.setAdapter(adapter);
        mapView.setCompass(true);
        mapView.setMyLocationEnabled(true);
        // Frames the map once after the tracks and adapter markers are in place.
        mapView.fit(false);

        // Setup pager
        final CenteredViewPager mapPager = (CenteredViewPager)mapView.findViewById(R.id.map_pager);
        // The pager shares the map's adapter, so page index and marker index always refer to the
        // same point.
        mapPager.setAdapter(adapter);

        final ImageView centerMap = (ImageView)mapView.findViewById(R.id.map_center);
        final View fitToPins = mapView.findViewById(R.id.map_fit_to_pins);
        final View fitToPinsAndLocation = mapView.findViewById(R.id.map_fit_to_pins_and_location);
        // When this resource flag is set, the directions button ignores the selection and always
        // routes to the start of the route.
        final boolean disableNavigateToPoi = inflater.getContext().getResources().getBoolean(R.bool.disable_navigate_to_poi);
        final TextView directions = (TextView) mapView.findViewById(R.id.map_load_more);
        directions.setText(R.string.navigation_to_start);
        directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a usable selection, the target is the first coordinate of the first
                // track. When that track or its coordinate list is empty, NaN marks "no target".
                Route.PointOfInterest item = disableNavigateToPoi ? null : mapView.getSelectedItem();
                float latitude;
                float longitude;

                if (item == null) {
                    Route.Track[] tracks = route.getTracks();

                    if (tracks.length > 0) {
                        Locations.Coordinates[] coordinates = tracks[0].getCoordinates();

                        if (coordinates.length > 0) {
                            Locations.Coordinates startCoordinates = coordinates[0];
                            latitude = startCoordinates.latitude;
                            longitude = startCoordinates.longitude;
                        } else {
                            latitude = Float.NaN;
                            longitude = Float.NaN;
                        }
                    } else {
                        latitude = Float.NaN;
                        longitude = Float.NaN;
                    }
                } else {
                    latitude = item.getLatitude();
                    longitude = item.getLongitude();
                }

                // The directions analytics event is posted even when no target exists and no
                // activity is started.
                App.Analytics.Tracker.postEvent(route, App.Analytics.Action.DIRECTIONS);

                if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                    // Builds a maps.google.com URL whose "daddr" parameter is "latitude,longitude"
                    // from the float values, and opens it with a view intent.
                    Uri uri = new Uri.Builder().scheme("http").authority("maps.google.com").path("maps")
                            .appendQueryParameter( "daddr", latitude + "," + longitude )
                            .build();

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Opens the maps viewer in its own task, kept out of history and cleared when
                    // the task is reset.
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    context.startActivity(intent);
                }
            }
        });

        // Refreshes the map controls each time the adapter reports a data change, and is also run
        // once by hand right after registration.
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Check there is at least a POI
                int markerCount = 0;

                // Counts only the tracks' real points of interest; the synthetic start and finish
                // pins are not included.
                for (Route.Track track : route.getTracks()) {
                    markerCount += track.getPointsOfInterest().length;
                }

                // The centre button toggles following the user's location. The icon changes only
                // when the map accepts the new mode, and a toast asks for GPS when following is
                // turned on without a known location and the GPS provider is off.
                centerMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean set = !mapView.isAutoCenterOnMyLocation();

                        if (!mapView.setAutoCenterOnMyLocation(set)) {
                            return;
                        }

                        centerMap.setImageResource(set ? R.drawable.ic_gps_centered : R.drawable.ic_gps_center);

                        if (set && (mapView.getMyLocation() == null) ) {
                            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

                            if ((locationManager == null) || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Toast.makeText(context, R.string.gps_required, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                // A route with no points of interest hides the pager and both fit buttons; the
                // centre button stays usable.
                if (markerCount == 0) {
                    mapPager.setVisibility(View.GONE);
                    fitToPins.setVisibility(View.GONE);
                    fitToPinsAndLocation.setVisibility(View.GONE);
                    return;
                }

                // Makes sure something is selected. Item 0 is the start pin when the route has
                // coordinates, otherwise the first real point.
                if (mapView.getSelectedItem() == null) {
                    mapView.selectItem(adapter.getItem(0));
                }

                mapPager.setVisibility(View.VISIBLE);
                fitToPins.setVisibility(View.VISIBLE);
                fitToPinsAndLocation.setVisibility(View.VISIBLE);

                fitToPins.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Frames the pins and, only when the map actually moved, shows the centre
                        // icon as not following.
                        if (!mapView.fit(false, true)) {
                            return;
                        }

                        centerMap.setImageResource(R.drawable.ic_gps_center);
                    }
                });

                fitToPinsAndLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Following the location is turned off first, since this fit also takes
                        // the current location into account (its first argument is true).
                        mapView.setAutoCenterOnMyLocation(false);

                        if (!mapView.fit(true, true)) {
                            return;
                        }

                        centerMap.setImageResource(R.drawable.ic_gps_center);

                        if (mapView.getMyLocation() == null) {
                            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

                            if ((locationManager == null) || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Toast.makeText(context, R.string.gps_required, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }

            @Override
            public void onInvalidated() {
            }
        };

        // Data changed => enable fit center button
        adapter.registerDataSetObserver(observer);
        // Registering does not fire the observer, so it is called directly once to set the initial
        // button visibility and selection.
        observer.onChanged();

        // Set buttons
        mapView.setOnSelectionChangedListener(new MapViewV2.OnSelectionChangedListener<Route.PointOfInterest>() {
            @Override
            public void onSelectionChanged(Route.PointOfInterest selection) {
                // With no selection, or with point navigation disabled, the button reads as
                // navigation to the start.
                if ((selection == null) || disableNavigateToPoi) {
                    directions.setText(R.string.navigation_to_start);
                    return;
                }

                // Moves the pager to the selected point; adapter lookup is by reference, and -1
                // leaves the pager where it is.
                int index = adapter.indexOf(selection);

                if (index != -1) {
                    mapPager.setCurrentItem(index);
                }

                String label = (selection instanceof Route.Stage) ? ((Route.Stage)selection).getLabel() : null;
                String indexString;

                if ((label == null) || (label.length() == 0)) {
                    // A stage label wins. Otherwise the adapter index is shown, except when the
                    // route has no coordinates or for index 0 and the last index (the start and
                    // finish pins). For example, a plain point at index 3 reads "navigation to 3",
                    // while the finish pin reads as generic navigation.
                    indexString = adapter.mNoCoordinates ? null : ((index <= 0) || (index == adapter.getCount() - 1)) ? null : String.valueOf(index);
                } else {
                    indexString = label;
                }

                if (indexString == null) {
                    directions.setText(R.string.navigation);
                } else {
                    directions.setText(resources.getString(R.string.navigation_to, indexString));
                }
            }
        });

        // A click on the marker that is already selected opens its detail dialog when the point
        // has content, and returns true to consume the click. A click on an unselected marker
        // returns false and is left to the map's default handling.
        mapView.setOnMarkerClickListener(new MapViewV2.OnMarkerClickListener<Route.PointOfInterest>() {
            @Override
            public boolean onMarkerItemClick(Route.PointOfInterest item, boolean selected) {
                if (selected) {
                    if (item.getItems().length > 0) {
                        Bundle bundle = new Bundle();
                        PointOfInterestFragment.saveToBundle(bundle, route, item.getId(), false);
                        final FragmentManager fragmentManager = getChildFragmentManager();
                        PointOfInterestFragment poiFragment = new PointOfInterestFragment();
                        poiFragment.setArguments(bundle);
                        poiFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!Events.GEOLOCATION.isRegistered(mapView)) {
                                    Events.GEOLOCATION.register(mapView);
                                }
                            }
                        });

                        // As in the proximity case, geolocation is paused while the detail dialog
                        // shows and resumed by the dismiss listener.
                        Events.GEOLOCATION.unregister(mapView);
                        poiFragment.show(fragmentManager, "POI_DIALOG");
                    }

                    return true;
                }

                return false;
            }
        });

        // Set pager
        mapPager.setOnPageChangeListener(new ViewPagerCopy.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The pager's current item is read instead of the callback position, and the map
                // selection follows it so that marker and page stay in sync.
                int selectedItemIndex = mapPager.getCurrentItem();

                if ((selectedItemIndex == -1) && (mapView.getSelectedItem() != null)) {
                    mapView.selectItem(null);
                }

                Route.PointOfInterest item = adapter.getItem(selectedItemIndex);

                // Reselects only on an actual change, which keeps the listener above from moving
                // the pager again without need.
                if (mapView.getSelectedItem() != item) {
                    mapView.selectItem(item);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        View okButton = fragmentView.findViewById(R.id.ok);

        // The OK and back buttons both just close the dialog; either may be missing from the
        // layout.
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        View backButton = fragmentView.findViewById(R.id.back_button);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // Set up hiding custom dialog bar.
        final View decorView = getDialog().getWindow().getDecorView();

        // The custom dialog bar hides whenever the system UI goes full screen and comes back when
        // it leaves full screen.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                final boolean fullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                decorView.findViewById(R.id.dialog_bar).setVisibility(fullscreen ? View.GONE : View.VISIBLE);
            }
        });

        // Set the page if some POI is near
        {
            // The location comes from the shared listener using the current time and a one-hour
            // span in milliseconds; null means none is available.
            Location location = Locations.LISTENER.getLocation(System.currentTimeMillis(), 60 * 60 * 1000);

            if ((location != null) && (route.getTracks() != null)) {
                float nearestDistance = Float.MAX_VALUE;
                Route.PointOfInterest item = null;
                float[] results = new float[1];

                // Only real points of interest are checked here, not the start and finish pins.
                // indexOf still finds them, because the adapter holds the same object references.
                for (Route.Track track : route.getTracks()) {
                    for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                                poi.getLatitude(), poi.getLongitude(), results);

                        // The break leaves only the current track's loop, keeping the nearest
                        // point found so far. Later tracks are still scanned and may set item
                        // again, and nearestDistance keeps the smallest value seen so far.
                        if (results[0] > 20000.0f) {
                            break;
                        }

                        if (results[0] < nearestDistance) {
                            nearestDistance = results[0];
                            item = poi;
                        }
                    }
                }

                // The pager opens on the nearest point only when it is at most 2500 m away;
                // otherwise it keeps its default page.
                if ((item != null) && (nearestDistance <= 2500.0f)) {
                    int index = adapter.indexOf(item);

                    if (index != -1) {
                        mapPager.setCurrentItem(index);
                    }
                }
            }
        }

        return fragmentView;
    }

    /**
     * One third of the screen's long side divided by its short side. For example, 1920×1080 gives
     * 0.33333×1.778 ≈ 0.593 of the pager width per page.
     */
    private float computePageWidth(DisplayMetrics displayMetrics) {
        return 0.33333f * Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * The dialog can be closed by touching outside it or by the back key.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Rebuilds the route from the nested bundle stored under "ROUTE" by saveToBundle.
     */
    private static Route.Detailed bundleToRoute(Bundle bundle) {
        return (Route.Detailed)Bundleable.Extractor.fromBundle(bundle.getBundle("ROUTE"));
    }

    /**
     * Stores the route's own bundle form under "ROUTE"; callers use this to fill the fragment's
     * arguments before showing it.
     */
    public static void saveToBundle(Bundle bundle, Route.Detailed route) {
        bundle.putBundle("ROUTE", route.toBundle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved when onCreateView has not run yet, so restored state is then read from
        // the arguments.
        if (mRoute != null) {
            saveToBundle(outState, mRoute);
        }
    }

    /**
     * Single-value events that make the map view start or stop its update bar.
     */
    private enum UpdateBarDoneEvent implements Events.Event {INSTANCE};
    private enum UpdateBarStartEvent implements Events.Event {INSTANCE};
    /**
     * Carries the point whose pager page was tapped, from the adapter to the map view over the
     * main bus.
     */
    private static class PageClickEvent implements Events.Event {
        public final Route.PointOfInterest item;

        public PageClickEvent(Route.PointOfInterest item) {
            this.item = item;
        }
    }

    /**
     * One data source for the pager pages, for a list-style interface and for the map markers.
     * Items are all tracks' points in track order, framed by synthetic start and finish pins when
     * any track has coordinates. It keeps its own observable beside the pager's, and
     * notifyDataSetChanged signals both.
     */
    private static class Adapter extends PagerAdapter implements ListAdapter, MapViewV2.MapAdapter<Route.PointOfInterest> {
        private final String mSource;
        private final Route.PointOfInterest[] mItems;
        private final float mWidth;
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        /**
         * True when no track has any coordinates; then there are no start and finish pins, and
         * indices map one-to-one to the real points.
         */
        private final boolean mNoCoordinates;
        /**
         * Pager views removed by destroyItem are kept here and handed back by instantiateItem.
         * Since push and poll both work at the head, the most recently removed view is reused
         * first.
         */
        private LinkedList<View> mRecycle = new LinkedList<>();

        public Adapter(final Route.Detailed route, final float width) {
            mSource = route.getSource();
            mWidth = width;

            int pointCount = 0;
            int coordinatesCount = 0;
            Route.Track[] tracks = route.getTracks();

            for (Route.Track track : tracks) {
                pointCount += track.getPointsOfInterest().length;
                coordinatesCount += track.getCoordinates().length;
            }

            Route.PointOfInterest[] items = new Route.PointOfInterest[pointCount];
            int currentIndex = 0;

            for (Route.Track track : route.getTracks()) {
                Route.PointOfInterest[] trackItems = track.getPointsOfInterest();
                System.arraycopy(trackItems, 0, items, currentIndex, trackItems.length);
                currentIndex += trackItems.length;
            }

            mNoCoordinates = (coordinatesCount == 0);
            // Two extra slots hold the start pin at index 0 and the finish pin at the last index;
            // the real points are copied in starting at offset 1.
            mItems = new Route.PointOfInterest[mNoCoordinates ? items.length : items.length + 2];

            if (mNoCoordinates) {
                System.arraycopy(items, 0, mItems, 0, items.length);
            } else {
                System.arraycopy(items, 0, mItems, 1, items.length);
            }

            if (!mNoCoordinates) {
                final String messageStart = App.get().getString(R.string.route_start);
                final String messageEnd = App.get().getString(R.string.route_end);
                // The start and the finish are the first and the last coordinates of the tracks
                // that have any.
                int first = 0, last = tracks.length - 1;
                while (tracks[first].getCoordinates().length == 0) first++;
                while (tracks[last].getCoordinates().length == 0) last--;
                // Both scans stay inside the array, because this branch runs only when
                // coordinatesCount > 0, so at least one track has coordinates.
                final Locations.Coordinates coordinatesStart = tracks[first].getCoordinates()[0];
                final Locations.Coordinates coordinatesEnd = tracks[last].getCoordinates()[tracks[last].getCoordinates().length - 1];

                // Synthetic start pin: fixed id "start", the localized start name, no content
                // items (so marker clicks never open a dialog for it) and a 30 m trigger distance
                // for proximity selection.
                mItems[0] = new Route.PointOfInterest() {
                    @Override
                    public String getRouteFullId() {
                        return route.getFullId();
                    }

                    @Override
                    public String getName() {
                        return messageStart;
                    }

                    @Override
                    public float getLatitude() {
                        return coordinatesStart.latitude;
                    }

                    @Override
                    public float getLongitude() {
                        return coordinatesStart.longitude;
                    }

                    @Override
                    public String getId() {
                        return "start";
                    }

                    @Override
                    public Item[] getItems() {
                        return new Item[0];
                    }

                    @Override
                    public int getTriggerDistance() {
                        return 30;
                    }
                };

                // Synthetic finish pin placed after the real points, built the same way as the
                // start pin with id "finish".
                mItems[items.length + 1] = new Route.PointOfInterest() {
                    @Override
                    public String getRouteFullId() {
                        return route.getFullId();
                    }

                    @Override
                    public String getName() {
                        return messageEnd;
                    }

                    @Override
                    public float getLatitude() {
                        return coordinatesEnd.latitude;
                    }

                    @Override
                    public float getLongitude() {
                        return coordinatesEnd.longitude;
                    }

                    @Override
                    public String getId() {
                        return "finish";
                    }

                    @Override
                    public Item[] getItems() {
                        return new Item[0];
                    }

                    @Override
                    public int getTriggerDistance() {
                        return 30;
                    }
                };
            }
        }

        /**
         * Matches by reference, not equals, so only the exact objects held by this adapter are
         * found; anything else gives -1.
         */
        public int indexOf( Route.PointOfInterest item ) {
            int index = 0;

            for (Route.PointOfInterest i : mItems) {
                if (i == item) {
                    return index;
                }

                ++index;
            }

            return -1;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        /**
         * Both the pager's observers and those registered through registerDataSetObserver (such as
         * the fragment's control observer) get the change.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mDataSetObservable.notifyChanged();
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Locations.Coordinates getCoordinates(int position) {
            return getCoordinates(getItem(position));
        }

        /**
         * Returns null when either coordinate is NaN, so points without a position get no marker
         * coordinates.
         */
        @Override
        public Locations.Coordinates getCoordinates(Route.PointOfInterest item) {
            float latitude = item.getLatitude();

            if (!Float.isNaN(latitude)) {
                float longitude = item.getLongitude();

                if (!Float.isNaN(longitude)) {
                    return new Locations.Coordinates(latitude, longitude);
                }
            }

            return null;
        }

        @Override
        public int getMarkerAreaBottomPadding() {
            return 0;
        }

        @Override
        public int getMarkerHeight() {
            return 0;
        }

        /**
         * Start and finish use their own pins; other points get a numbered default pin, flagged
         * when any content item is a quiz. All pins anchor at bottom centre (0.5, 1.0).
         */
        @Override
        public AnchoredDrawable getMarkerItemDrawable(Route.PointOfInterest item, boolean selected) {
            int index = indexOf(item);
            Bitmap bitmap;

            if ((index == 0) && !mNoCoordinates) {
                bitmap = MapView.Pin.START.createBitmap(mSource, 0, null, selected);

                return new AnchoredDrawable(bitmap, 0.5f, 1.0f);
            }

            if ((index == (mItems.length - 1)) && !mNoCoordinates) {
                bitmap = MapView.Pin.FINISH.createBitmap(mSource, 0, null, selected);

                return new AnchoredDrawable(bitmap, 0.5f, 1.0f);
            }

            boolean hasQuiz = false;

            for (Item poiItem : item.getItems()) {
                if (poiItem instanceof Quiz) {
                    hasQuiz = true;
                    break;
                }
            }

            String label;

            if (item instanceof Route.Stage) {
                label = ((Route.Stage)item).getLabel();
            } else {
                label = null;
            }

            if ((label == null) || (label.length() == 0)) {
                // Without a stage label, numbering starts at 1 in both layouts. With coordinates,
                // index 1 is the first real point because the start pin takes index 0; without
                // them, index 0 becomes "1".
                label = String.valueOf(mNoCoordinates ? (index + 1) : index);
            }

            bitmap = MapView.Pin.DEFAULT.createBitmap(mSource, 0, label, selected, hasQuiz);
            return new AnchoredDrawable(bitmap, 0.5f, 1.0f);
        }

        @Override
        public Route.PointOfInterest getItem(int position) {
            return mItems[position];
        }

        /**
         * Ids are all 0 and declared unstable, so list consumers cannot tell items apart by id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getPagerView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Observers go to this adapter's own observable, separate from the pager adapter's
         * registration.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            mDataSetObservable.registerObserver(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            mDataSetObservable.unregisterObserver(dataSetObserver);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Fills a pager page for one point, inflating the layout only when no recycled view is
         * given. The icon tint is applied only at inflation, because every page of this adapter
         * uses the same source colour.
         */
        public View getPagerView(final int index, View view, final ViewGroup viewGroup) {
            Route.PointOfInterest item = getItem(index);
            final Context context = viewGroup.getContext();
            boolean isNewView = (view == null);

            if (isNewView) {
                view = LayoutInflater.from(context).inflate(R.layout.map_poi, viewGroup, false);
            }

            ImageView textIcon = (ImageView)view.findViewById(R.id.poi_text);
            ImageView pictureIcon = (ImageView)view.findViewById(R.id.poi_picture);
            ImageView audioIcon = (ImageView)view.findViewById(R.id.poi_audio);
            ImageView videoIcon = (ImageView)view.findViewById(R.id.poi_video);
            ImageView quizIcon = (ImageView)view.findViewById(R.id.poi_quiz);
            ImageView sheetIcon = (ImageView)view.findViewById(R.id.poi_sheet);
            ImageView panoramaIcon = (ImageView)view.findViewById(R.id.poi_360);

            int color = App.Colors.MAIN.getColor(mSource);

            if (isNewView) {
                textIcon.setColorFilter(color);
                pictureIcon.setColorFilter(color);
                audioIcon.setColorFilter(color);
                videoIcon.setColorFilter(color);
                quizIcon.setColorFilter(color);
                sheetIcon.setColorFilter(color);
                panoramaIcon.setColorFilter(color);
            }

            TextView itemName = (TextView)view.findViewById(R.id.page_title);
            itemName.setText(item.getName());
            itemName.setTextColor(color);

            ImageView pin = (ImageView)view.findViewById(R.id.page_pin);
            // The page pin always shows in its selected form.
            final AnchoredDrawable drawable = getMarkerItemDrawable(item, true);

            if (drawable.bitmap == null) {
                pin.setImageResource(drawable.drawableRes);
            } else {
                pin.setImageBitmap(drawable.bitmap);
            }

            boolean text = false;
            boolean picture = false;
            boolean audio = false;
            boolean video = false;
            boolean quiz = false;
            boolean sheet = false;
            boolean panorama = false;

            // Each content type's flag is set when at least one item of that type exists; its icon
            // is then shown, and hidden otherwise.
            for (Item i : item.getItems()) {
                if (!text && (i instanceof Message)) {
                    text = true;
                } else if (!picture && (i instanceof Pictures)) {
                    picture = true;
                } else if (!audio && (i instanceof Audio)) {
                    audio = true;
                } else if (!video && (i instanceof Video)) {
                    video = true;
                } else if (!quiz && (i instanceof Quiz)) {
                    quiz = true;
                } else if (!sheet && (i instanceof Sheet)) {
                    sheet = true;
                } else if (!panorama && (i instanceof Panorama)) {
                    panorama = true;
                }
            }

            textIcon.setVisibility(text ? View.VISIBLE : View.GONE);
            pictureIcon.setVisibility(picture ? View.VISIBLE : View.GONE);
            audioIcon.setVisibility(audio ? View.VISIBLE : View.GONE);
            videoIcon.setVisibility(video ? View.VISIBLE : View.GONE);
            quizIcon.setVisibility(quiz ? View.VISIBLE : View.GONE);
            sheetIcon.setVisibility(sheet ? View.VISIBLE : View.GONE);
            panoramaIcon.setVisibility(panorama ? View.VISIBLE : View.GONE);

            // The click listener is replaced on every bind, so a recycled view posts the point it
            // currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Events.MAIN.post(new PageClickEvent(item));
                }
            });

            return view;
        }

        @Override
        public float getPageWidth(int position) {
            return mWidth;
        }

        /**
         * Pages are added to the container at full size, reusing a recycled view when one is
         * available; the view itself serves as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getPagerView(position, mRecycle.poll(), container);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        /**
         * Keys that are not views are ignored; removed views are kept for reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (!(object instanceof View)) {
                return;
            }

            View view = (View)object;
            container.removeView(view);
            mRecycle.push(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
