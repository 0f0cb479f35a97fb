/*
 * Robolectric tests with native graphics for MapViewV2 and its subclasses: FullMapView through
 * ListingMap, and CoordinatesMapView. Each map fills the content of a small activity, and Places
 * stands in for a listing's adapter. Most tests call start, hand the map an adapter, move its
 * camera, advance the main looper with idle and then check the markers, dots, selection, camera
 * and buttons. The map's package-visible state (mMap, mMarkerLookup, mShapes) is read directly,
 * and private fields are read through reflection. Picture loading and marker fades also run on
 * real time, which is why two tests sleep.
 */
package fr.talrira.ui.widgets;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.ReplacementServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.LaterLaunchApp;
import fr.talrira.core.LocationPermissionActivity;
import fr.talrira.core.Locations;
import fr.talrira.core.json.builders.GenericBuilder;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.OfflineMapTest;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Person;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.views.ListingView;
import fr.talrira.ui.views.helpers.MapView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewV2Test {
	/** A listing's map, as ListingView gives it: each place is an id and its coordinates. */
	static final class Places implements ListingView.MapAdapter {
		/**
		 * Each entry is kept as an AbstractMap.SimpleEntry. Its equality compares both id and
		 * coordinates, and the map's lookups use the entries as keys.
		 */
		final List<Map.Entry<String, Locations.Coordinates>> entries = new ArrayList<>();
		/**
		 * Overviews and pictures are keyed by id, and an id missing from them gives null.
		 */
		final Map<String, Item.Overview> overviews = new HashMap<>();
		final Map<String, String> pictures = new HashMap<>();
		/**
		 * Tests call notifyChanged on this to tell the registered map that items were added.
		 */
		final DataSetObservable observers = new DataSetObservable();

		Places add(String id, float latitude, float longitude) {
			entries.add(new AbstractMap.SimpleEntry<>(id, new Locations.Coordinates(latitude, longitude)));
			return this;
		}

		/** rows x columns places 0.01° apart, from the given south west corner. */
		Places grid(int rows, int columns, float latitude, float longitude) {
			for (int row = 0; row < rows; row++)
				for (int column = 0; column < columns; column++)
					add(row + "/" + column, latitude + row * .01f, longitude + column * .01f);
			return this;
		}

		/**
		 * Linear search by id that returns the entry itself, or null when no entry has that id.
		 */
		Map.Entry<String, Locations.Coordinates> get(String id) {
			for (Map.Entry<String, Locations.Coordinates> entry : entries)
				if (entry.getKey().equals(id))
					return entry;
			return null;
		}

		@Override public Item.Overview getItemOverview(Map.Entry<String, Locations.Coordinates> entry) { return overviews.get(entry.getKey()); }
		@Override public void registerDataSetObserver(DataSetObserver observer) { observers.registerObserver(observer); }
		@Override public void unregisterDataSetObserver(DataSetObserver observer) { observers.unregisterObserver(observer); }
		@Override public Locations.Coordinates getCoordinates(Map.Entry<String, Locations.Coordinates> item) { return item.getValue(); }
		@Override public Map.Entry<String, Locations.Coordinates> getItem(int position) { return entries.get(position); }
		@Override public Locations.Coordinates getCoordinates(int position) { return entries.get(position).getValue(); }
		@Override public int getCount() { return entries.size(); }
		@Override public int getMarkerHeight() { return 40; }
		@Override public int getMarkerAreaBottomPadding() { return 0; }
		/**
		 * An entry with a picture URL gets a DynamicAnchoredDrawable built from that URL. The
		 * others get only the pin, with the same anchor in both cases.
		 */
		@Override public AnchoredDrawable getMarkerItemDrawable(Map.Entry<String, Locations.Coordinates> item, boolean selected) {
			Bitmap pin = MapView.Pin.DEFAULT.createBitmap("talrira", 0, null, selected);
			String picture = pictures.get(item.getKey());
			return picture == null ? new AnchoredDrawable(pin, .5f, 1) : new DynamicAnchoredDrawable(pin, .5f, 1, picture);
		}
	}

	/** A member of the community on a listing's map. */
	static final class Person1 extends GenericBuilder.Overview implements Person.Overview, Person.SocialStatus {
		final int unread;
		final boolean pro;

		Person1(int unread, boolean pro) {
			super("talrira", "/people", new JSONObject());
			this.unread = unread;
			this.pro = pro;
		}

		@Override public int getUnreadCount() { return unread; }
		@Override public Person.SocialStatus getSocialStatus() { return this; }
		@Override public boolean isProAdvisor() { return pro; }
	}

	static final class ListingMap extends FullMapView<Map.Entry<String, Locations.Coordinates>> {
		/**
		 * Each onUseRealMarkersChanged call appends its value, so the last element is the latest
		 * switch.
		 */
		final List<Boolean> realMarkers = new ArrayList<>();

		ListingMap(Context context) {
			super(context, R.id.map);
		}

		/**
		 * The entry's id keys its marker.
		 */
		@Override protected String getMarkerKey(Map.Entry<String, Locations.Coordinates> item) { return item.getKey(); }
		@Override protected void onUseRealMarkersChanged(boolean useRealMarkers) { realMarkers.add(useRealMarkers); }
	}

	/**
	 * Holds the map as its whole content, and keeps it in a field so tests can reach it. recreate
	 * builds a new Host and a new map.
	 */
	public static class Host extends FragmentActivity {
		ListingMap map;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			map = new ListingMap(this);
			setContentView(map);
		}
	}

	/**
	 * Same as Host, for the static coordinates map.
	 */
	public static class PreviewHost extends FragmentActivity {
		CoordinatesMapView map;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			map = new CoordinatesMapView(this, null);
			setContentView(map);
		}
	}

	/**
	 * Advances the main looper's clock by ms and runs the tasks that fall due.
	 */
	private static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * setup takes the activity through create, start and resume. The map object arrives later, so
	 * 200 ms are idled and mMap is checked before any test uses it.
	 */
	private static ListingMap start() {
		ListingMap map = Robolectric.buildActivity(Host.class).setup().get().map;
		idle(200);
		assertNotNull(map.mMap);
		return map;
	}

	private static Marker marker(ListingMap map, Places places, String id) {
		// Returns null when the place has no real marker, for example while dots are shown.
		return map.mMarkerLookup.get(places.get(id));
	}

	/**
	 * The screen pixel of a position, from the map's current projection.
	 */
	private static Point at(MapViewV2<?> map, LatLng position) {
		return map.mMap.getProjection().toScreenLocation(position);
	}

	/**
	 * Bounds are inclusive, so a point on the view's edge counts as in view.
	 */
	private static boolean inView(MapViewV2<?> map, Locations.Coordinates place) {
		Point point = at(map, new LatLng(place.latitude, place.longitude));
		return point.x >= 0 && point.y >= 0 && point.x <= map.getWidth() && point.y <= map.getHeight();
	}

	/** A finger on the map at the point, lifted at once, or after a second for a long press. */
	private static void touch(MapViewV2<?> map, Point point, boolean longPress) {
		// Touches go to the map fragment's view when the map has one, else to its first child.
		View fragment = map.findViewById(R.id.map_fragment);
		View surface = fragment != null ? fragment : map.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		// The finger stays down 50 ms for a tap or 1000 ms for a long press, and is lifted at the
		// same point.
		idle(longPress ? 1000 : 50);
		surface.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y, 0));
		// Past the double tap's time, so that the next touch is a tap of its own.
		idle(400);
	}

	/**
	 * Reads a field declared on the owner's runtime class only. A field declared in a superclass
	 * throws NoSuchFieldException, which is why mDotLookup is read through MapViewV2.class
	 * instead.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Reads the bitmap held by the marker's icon descriptor.
	 */
	private static Bitmap icon(Marker marker) throws Exception {
		return (Bitmap) field(field(marker, "icon"), "bitmap");
	}

	@Test
	public void showsTheAdaptersItemsAsMarkers() {
		ListingMap map = start();
		Places places = new Places().add("a", 45.76f, 4.83f).add("b", 45.77f, 4.84f).add("c", 45.75f, 4.85f);
		map.setAdapter(places);
		// fit moves the camera over every item so that all three get markers.
		map.fit(false);
		idle(200);
		assertEquals(3, map.mMarkerLookup.size());
		for (Map.Entry<String, Locations.Coordinates> place : places.entries) {
			Marker marker = map.mMarkerLookup.get(place);
			assertTrue(marker.isVisible());
			// Each marker sits at its place within 1e-5 degrees.
			assertEquals(place.getValue().latitude, marker.getPosition().latitude, 1e-5);
			assertEquals(place.getValue().longitude, marker.getPosition().longitude, 1e-5);
		}

		// A new item shows once the adapter tells of it.
		places.add("d", 45.78f, 4.82f);
		// Without this notification the map would not read the adapter again, and d would get no
		// marker.
		places.observers.notifyChanged();
		idle(200);
		assertTrue(marker(map, places, "d").isVisible());
	}

	@Test
	public void showsDotsAboveTheLimitInViewAndHidesThemPastFiveHundred() {
		ListingMap map = start();
		View message = map.findViewById(R.id.dots_display_message);
		// 625 places 0.01° apart, centered near 45.82, 4.82.
		Places places = new Places().grid(25, 25, 45.70f, 4.70f);
		map.setAdapter(places);

		// About a hundred places in view: dots, and no real marker.
		map.setCenterAndZoom(45.82f, 4.82f, 12f);
		idle(200);
		// Dots stand for the places, so no real marker exists.
		assertTrue(map.mMarkerLookup.isEmpty());
		assertEquals(View.GONE, message.getVisibility());

		// All 625 in view: the dots hide and the message tells to zoom in.
		map.setCenterAndZoom(45.82f, 4.82f, 10f);
		idle(200);
		assertEquals(View.VISIBLE, message.getVisibility());

		// A few in view: each gets its real marker.
		map.setCenterAndZoom(45.82f, 4.82f, 14f);
		idle(200);
		// The last switch recorded turned real markers on.
		assertEquals(Boolean.TRUE, map.realMarkers.get(map.realMarkers.size() - 1));
		assertFalse(map.mMarkerLookup.isEmpty());
		for (Map.Entry<Map.Entry<String, Locations.Coordinates>, Marker> shown : map.mMarkerLookup.entrySet()) {
			assertTrue(shown.getValue().isVisible());
			assertTrue(inView(map, shown.getKey().getValue()));
		}

		// Back among the dots, a tap on one zooms in on it.
		map.setCenterAndZoom(45.82f, 4.82f, 12f);
		idle(200);
		assertTrue(map.mMarkerLookup.isEmpty());
		Locations.Coordinates dot = places.get("12/13").getValue();
		// Place 12/13 is at 45.82, 4.83, just east of the center. A tap on its dot zooms to 14 and
		// centers there, which brings back its real marker.
		touch(map, at(map, new LatLng(dot.latitude, dot.longitude)), false);
		assertEquals(14f, map.getZoom(), .01f);
		assertEquals(dot.latitude, map.getCenter().latitude, 1e-4);
		assertTrue(marker(map, places, "12/13").isVisible());
	}

	@Test
	public void aPanWhileAMarkerFadesInShowsItsDotAgain() throws Exception {
		ListingMap map = start();
		Places places = new Places().add("a", 45.76f, 4.83f).add("b", 45.90f, 5.10f);
		// The camera is set before the adapter, so a's marker starts fading in as soon as the
		// adapter is set.
		map.setCenterAndZoom(45.76f, 4.83f, 14f);
		map.setAdapter(places);
		// a's marker fades in for 600 ms of real time; the pan frees it well before.
		map.setCenterAndZoom(45.90f, 5.10f, 14f);
		idle(200);
		// The dot lookup is private to MapViewV2, so it is read from that class rather than from
		// ListingMap.
		Field dots = MapViewV2.class.getDeclaredField("mDotLookup");
		dots.setAccessible(true);
		Marker dot = ((Map<?, Marker>) dots.get(map)).get(places.get("a"));
		assertTrue(dot.isVisible());
		// The dot is back fully opaque, not left partly faded.
		assertEquals(1f, (float) field(dot, "alpha"), 0);
	}

	@Test
	public void selectsOnMarkerTapsAndTellsItsListeners() {
		ListingMap map = start();
		Places places = new Places().add("a", 45.76f, 4.83f).add("b", 45.77f, 4.86f);
		map.setAdapter(places);
		map.fit(false);
		idle(200);
		List<Object> selections = new ArrayList<>(), clicks = new ArrayList<>();
		map.setOnSelectionChangedListener(item -> selections.add(item));
		map.setOnMarkerClickListener((item, alreadySelected) -> clicks.add(item.getKey() + alreadySelected));

		Marker a = marker(map, places, "a");
		// Two taps on the same marker. Selection changes only on the first, while the click
		// listener hears both, with alreadySelected first false, then true.
		touch(map, at(map, a.getPosition()), false);
		touch(map, at(map, a.getPosition()), false);
		assertEquals(Arrays.asList(places.get("a")), selections);
		assertEquals(Arrays.asList("afalse", "atrue"), clicks);
		// The snippet marks the selected marker with "selected" and the others with an empty
		// string.
		assertEquals("selected", a.getSnippet());
		assertEquals(places.get("a"), map.getSelectedItem());

		map.selectItem(places.get("b"));
		assertEquals("", a.getSnippet());
		assertEquals("selected", marker(map, places, "b").getSnippet());
		// Clearing the selection tells the listener null.
		map.deselectAll();
		assertNull(map.getSelectedItem());
		assertNull(selections.get(selections.size() - 1));
		assertTrue(map.performItemClick(places.get("b")));
		assertEquals("btrue", clicks.get(clicks.size() - 1));
	}

	@Test
	public void movesAndFitsTheCamera() {
		ListingMap map = start();
		List<float[]> cameras = new ArrayList<>();
		map.setOnCameraChangedListener((latitude, longitude, zoom) -> cameras.add(new float[]{latitude, longitude, zoom}));
		map.setCenterAndZoom(45.76f, 4.83f, 13f);
		// zoomIn goes from 13 to 13.5, half a step, and leaves the center where it was.
		map.zoomIn();
		idle(200);
		assertEquals(13.5f, map.getZoom(), .01f);
		assertEquals(45.76, map.getCenter().latitude, 1e-4);
		// The camera listener's last call carries the new latitude, longitude and zoom.
		assertArrayEquals(new float[]{45.76f, 4.83f, 13.5f}, cameras.get(cameras.size() - 1), 1e-4f);

		// With nothing to show, the app's own area; else every item.
		map.fit(false);
		// With no adapter, fit falls back to the app's geolocation center.
		assertEquals(App.Geolocation.CENTER.getLatitude("talrira"), map.getCenter().latitude, 1e-3);
		Places places = new Places().add("a", 45.70f, 4.80f).add("b", 45.90f, 4.90f).add("c", 45.80f, 5.10f);
		map.setAdapter(places);
		map.fit(false);
		for (Map.Entry<String, Locations.Coordinates> place : places.entries)
			assertTrue(inView(map, place.getValue()));
		// The three places span 0.2° of latitude and 0.3° of longitude, and fitting them must not
		// zoom out below 8.
		assertTrue(map.getZoom() >= 8);
	}

	@Test
	public void drawsShapesAndFitsThem() {
		ListingMap map = start();
		PolylineOptions track = new PolylineOptions().add(new LatLng(45.0, 4.0)).add(new LatLng(45.5, 4.6));
		LatLng point = new LatLng(45.2, 4.2);
		map.addShape(track);
		map.addShape(point);
		// A PolylineOptions becomes a Polyline, and a LatLng becomes a visible Marker, each keyed
		// by what was added.
		assertTrue(map.mShapes.get(track) instanceof Polyline);
		assertTrue(((Marker) map.mShapes.get(point)).isVisible());
		// Fitting takes in both ends of the track.
		map.fit(false);
		assertTrue(inView(map, new Locations.Coordinates(45.0f, 4.0f)));
		assertTrue(inView(map, new Locations.Coordinates(45.5f, 4.6f)));

		map.removePolylineFromMap(track);
		assertFalse(map.mShapes.containsKey(track));
		map.removeShape(point);
		assertTrue(map.mShapes.isEmpty());
	}

	@Test
	public void showsMyLocationAndFollowsMe() {
		ListingMap map = start();
		Application app = RuntimeEnvironment.getApplication();
		// Without the location permission, enabling only starts the permission activity.
		map.setMyLocationEnabled(true);
		assertEquals(LocationPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		map.setMyLocationEnabled(true);
		assertTrue(map.mMap.isMyLocationEnabled());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Robolectric's location manager shadow feeds a GPS fix to the listeners.
		shadowOf(manager).simulateLocation(fix(45.75, 4.85));
		idle(100);
		assertEquals(45.75, map.getMyLocation().getLatitude(), 1e-6);

		map.setCenterAndZoom(45.0f, 4.0f, 10f);
		// Turning on auto-centering returns true and moves the camera to the last fix at zoom 13.
		assertTrue(map.setAutoCenterOnMyLocation(true));
		assertEquals(45.75, map.getCenter().latitude, 1e-4);
		assertEquals(13f, map.getZoom(), .01f);
		// A new fix is followed within a second.
		shadowOf(manager).simulateLocation(fix(45.76, 4.86));
		idle(1000);
		assertEquals(45.76, map.getCenter().latitude, 1e-4);
		// Switched on again, the map still centers once a second.
		List<Float> centers = new ArrayList<>();
		map.setOnCameraChangedListener((latitude, longitude, zoom) -> centers.add(latitude));
		idle(500);
		// Enabling location a second time must not start a second follow loop: in one second the
		// camera moves exactly once.
		map.setMyLocationEnabled(true);
		idle(200);
		centers.clear();
		idle(1000);
		assertEquals(1, centers.size());
		// While the map follows the user, the window keeps the screen on, and turning following
		// off clears the flag.
		int flags = ((FragmentActivity) map.getContext()).getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		map.setAutoCenterOnMyLocation(false);
		flags = ((FragmentActivity) map.getContext()).getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		map.setMyLocationEnabled(false);
		assertFalse(map.mMap.isMyLocationEnabled());
		// Nor once its fragment shows again.
		FragmentManager fragments = ((FragmentActivity) map.getContext()).getSupportFragmentManager();
		// Hiding and showing the map fragment does not turn location display back on.
		fragments.beginTransaction().hide(fragments.findFragmentById(R.id.map_fragment)).commitNow();
		fragments.beginTransaction().show(fragments.findFragmentById(R.id.map_fragment)).commitNow();
		assertFalse(map.mMap.isMyLocationEnabled());
	}

	private static Location fix(double latitude, double longitude) {
		// A GPS fix stamped with the current wall-clock time.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void satelliteTrafficFullscreenAndLayersButtons() {
		ListingMap map = start();
		View layers = map.findViewById(R.id.layers);
		// The layers button switches between hybrid and normal map types.
		layers.performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mMap.getMapType());
		assertTrue(map.isSatellite());
		layers.performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mMap.getMapType());
		map.setTraffic(true);
		assertTrue(map.mMap.isTrafficEnabled());

		ImageView fullscreen = map.findViewById(R.id.fullscreen);
		View decor = map.getRootView();
		// The fullscreen button sets the fullscreen flag on the root view's system UI, and a
		// second tap clears it.
		fullscreen.performClick();
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		Events.MAIN.post(MainActivity.FullScreenEvent.ACTIVATED);
		// The button's pixel at 16,16 changes with the fullscreen events the main activity posts.
		assertEquals(0xFFEF6C00, ((BitmapDrawable) fullscreen.getDrawable()).getBitmap().getPixel(16, 16));
		fullscreen.performClick();
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		Events.MAIN.post(MainActivity.FullScreenEvent.RESTORED);
		assertEquals(0xFF424242, ((BitmapDrawable) fullscreen.getDrawable()).getBitmap().getPixel(16, 16));

		// Off the screen, the button no longer follows; back on it, it does again.
		ViewGroup content = (ViewGroup) map.getParent();
		// Detached from the window, the map ignores fullscreen events. Once attached again, it
		// follows them.
		content.removeView(map);
		Events.MAIN.post(MainActivity.FullScreenEvent.ACTIVATED);
		assertEquals(0xFF424242, ((BitmapDrawable) fullscreen.getDrawable()).getBitmap().getPixel(16, 16));
		content.addView(map);
		Events.MAIN.post(MainActivity.FullScreenEvent.ACTIVATED);
		assertEquals(0xFFEF6C00, ((BitmapDrawable) fullscreen.getDrawable()).getBitmap().getPixel(16, 16));
	}

	@Test
	public void badgesPeopleWithUnreadMessagesAndTintsAdvisors() throws Exception {
		ListingMap map = start();
		Places places = new Places().add("unread", 45.76f, 4.83f).add("advisor", 45.77f, 4.84f);
		places.overviews.put("unread", new Person1(3, false));
		places.overviews.put("advisor", new Person1(0, true));
		places.pictures.put("advisor", "https://prod.server.example/media/place.png");
		// The server is started before the adapter is set, so the advisor's picture URL can be
		// fetched.
		ReplacementServer.start();
		map.setAdapter(places);
		map.fit(false);
		idle(200);

		Bitmap badged = icon(marker(map, places, "unread"));
		// A red pixel near the top right of the icon marks the unread count.
		assertEquals(Color.RED, badged.getPixel(badged.getWidth() - 25, 2));
		// The snippet carries the marker's color as a decimal int between "#" and ":".
		assertEquals("#" + 0xFF8C8C8C + ":", marker(map, places, "unread").getSnippet());
		int accent = App.Colors.MAIN.getColor("talrira");
		// The advisor tint is the app's main color at alpha 70, converted to an opaque color by
		// the map helper.
		int tint = MapView.Helper.INSTANCE.convertArgbWhiteToRgb(Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent)));
		assertEquals("#" + tint + ":", marker(map, places, "advisor").getSnippet());

		// The advisor's picture comes from the web, framed in the tint, with no badge.
		Marker advisor = marker(map, places, "advisor");
		// The picture loads off the main looper, so the loop both sleeps in real time and idles
		// the looper. It gives up after 100 rounds, about 10 s.
		for (int i = 0; i < 100 && icon(advisor).getWidth() != 54; i++) {
			Thread.sleep(100);
			idle(10);
		}
		Bitmap picture = icon(advisor);
		assertEquals(54, picture.getWidth());
		// The top corners of the picture are drawn in the tint.
		assertEquals(tint, picture.getPixel(1, 1));
		assertEquals(tint, picture.getPixel(picture.getWidth() - 2, 1));

		// A picture that comes once the map is gone changes nothing.
		map.clearMap();
		// The event arrives for a marker the cleared map no longer has, and the test passes as
		// long as no exception is thrown.
		map.onEvent(new MapView.Helper.DynamicMarkerReadyEvent(advisor, picture, false));
	}

	@Test
	public void staticPreviewTurnsTapsIntoClicks() throws Exception {
		CoordinatesMapView map = Robolectric.buildActivity(PreviewHost.class).setup().get().map;
		idle(200);
		// A single-item adapter that always gives the same place.
		map.setAdapter(new MapViewV2.MapAdapter<Locations.Coordinates>() {
			final Locations.Coordinates place = new Locations.Coordinates(45.76f, 4.83f);
			@Override public void registerDataSetObserver(DataSetObserver observer) {}
			@Override public void unregisterDataSetObserver(DataSetObserver observer) {}
			@Override public Locations.Coordinates getCoordinates(Locations.Coordinates item) { return item; }
			@Override public Locations.Coordinates getItem(int position) { return place; }
			@Override public Locations.Coordinates getCoordinates(int position) { return place; }
			@Override public int getCount() { return 1; }
			@Override public int getMarkerHeight() { return 0; }
			@Override public int getMarkerAreaBottomPadding() { return 0; }
			@Override public AnchoredDrawable getMarkerItemDrawable(Locations.Coordinates item, boolean selected) {
				return new AnchoredDrawable(MapView.Pin.MARKER.createBitmap("talrira", 0, null, true), .5f, 1);
			}
		});
		map.setCenterAndZoom(45.76f, 4.83f, 15f);
		// A disabled preview turns off the map's scroll gestures.
		map.setEnabled(false);
		// The marker fades in for 600 ms of real time, a frame at a time: the test's clock runs
		// ahead meanwhile, and a touch would turn into a long press.
		Thread.sleep(700);
		idle(100);
		assertFalse(map.mMap.getUiSettings().isScrollGesturesEnabled());
		List<String> clicks = new ArrayList<>();
		map.setOnClickListener(v -> clicks.add("click"));
		map.setOnLongClickListener(v -> clicks.add("long"));
		Point pin = at(map, new LatLng(45.76f, 4.83f));
		touch(map, pin, false);
		// A tap on the pin, a tap away from it and a long press away from it give two clicks, then
		// one long click.
		touch(map, new Point(10, 10), false);
		touch(map, new Point(10, 10), true);
		assertEquals(Arrays.asList("click", "click", "long"), clicks);
	}

	@Test
	public void keepsTheCameraAcrossAConfigurationChange() {
		ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
		idle(200);
		controller.get().map.setCenterAndZoom(45.1f, 5.2f, 11f);
		// After recreation the new map has the camera that was set before it: 45.1, 5.2 at zoom
		// 11.
		controller.recreate();
		idle(200);
		ListingMap map = controller.get().map;
		assertNotNull(map.mMap);
		assertEquals(45.1, map.getCenter().latitude, 1e-4);
		assertEquals(5.2, map.getCenter().longitude, 1e-4);
		assertEquals(11f, map.getZoom(), .01f);
	}

	@Test
	@Config(application = LaterLaunchApp.class)
	public void showsOfflineTilesWithoutConnection() throws Exception {
		File archive = new File(App.get().getFilesDir(), "v82/offline/map/talrira_20240101.mbtiles");
		// Writes an offline tile archive into the app's files before the offline map data is
		// started.
		OfflineMapTest.archive(archive, 10, 12, (byte) 7);
		OfflineMap.DATA.start();
		ConnectivityManager connectivity = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so the map must use the offline tiles.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		ListingMap map = start();
		// The online base map is switched off.
		assertEquals(GoogleMap.MAP_TYPE_NONE, map.mMap.getMapType());
		map.setZoom(16f);
		// A zoom of 16 ends at 12, the highest zoom the map allows here.
		assertEquals(12f, map.getZoom(), .01f);
		// The tiles stay once the map shows places.
		map.setAdapter(new Places().add("a", 45.76f, 4.83f));
		TileProvider tiles = null;
		// Takes the tile provider from the map's shapes, keeping the last one found.
		for (Object shape : (List<?>) field(map.mMap, "shapes"))
			tiles = (TileProvider) field(field(shape, "options"), "tileProvider");
		// A tile the archive holds gives its bytes, while a tile it lacks gives NO_TILE.
		assertArrayEquals(new byte[]{7, 11}, tiles.getTile(1, 1, 11).data);
		assertEquals(TileProvider.NO_TILE, tiles.getTile(0, 0, 11));
	}
}
