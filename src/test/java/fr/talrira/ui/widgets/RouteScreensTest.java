/*
 * Robolectric tests that open route 12 through the shared Screens helpers and check the route's
 * screen, its small map preview, the full-screen route map with its pager of cards, the point
 * dialogs and the guide that reacts to location fixes. Each test starts from a route view, either
 * opened fresh or refilled from edited JSON. Helpers open the route map and wait until its eight
 * markers are placed, then tap markers, read pins back as bitmaps and send GPS fixes through the
 * shadow LocationManager. Audio.INSTANCE, LastFix and Selection.MANAGER are shared singletons, so
 * the before and after methods and the try/finally reset them between tests.
 */
package fr.talrira.ui.widgets;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fr.talrira.core.App;
import fr.talrira.core.LastFix;
import fr.talrira.core.Selection;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.json.builders.GenericBuilder;
import fr.talrira.core.types.Route;
import fr.talrira.ui.Screens;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.fragments.RouteMapFragment;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.views.RouteView;
import fr.talrira.ui.views.helpers.MapView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The route screens as MainActivity opens them on the replacement server's route: RouteView, then
 * its full-screen map, RouteMapFragment, with the dialogs of the points. In this package for the
 * maps' markers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteScreensTest extends Screens {
	/**
	 * Audio item of point "a". The guide test gives it 95000 ms of media info so ShadowMediaPlayer
	 * can prepare and play it, and the download test checks that it is not playing.
	 */
	private static final String AUDIO = "https://prod.server.example/media/bellecour.mp3";
	private final Context mApp = App.get();
	/** Locations keeps its last fix for the whole run; the user lets the app locate them. */
	@Before
	public void noFixYet() throws Exception {
		// The guide test sets a fix near point 5, which makes the map open on that card. Clearing
		// it keeps the other tests' map on the start's card, as the cards test expects.
		LastFix.set(null);
		// Without the grant, the location requests behind moveTo and the follow-me button would
		// not reach the app.
		shadowOf(App.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void stopAudio() {
		// Audio is one instance for the whole run, so audio left playing would make the download
		// test's isPlayingUrl check fail.
		Audio.INSTANCE.stopPlaying();
	}

	private RouteView route() throws InterruptedException {
		// Every test works on this one route, so the counts used below (eight points, two tracks)
		// are those of its answer.
		return item("talrira:/routes/12", RouteView.class);
	}

	private Intent clicked(View view) {
		// performClick returns true only when a click listener ran, so a view that lost its
		// listener fails here instead of returning a stale or null intent.
		assertTrue(view.performClick());
		idle();
		return shadowOf(mController.get()).getNextStartedActivity();
	}

	private static Fragment dialog(FragmentManager manager, String tag) {
		// DialogFragment.show commits asynchronously, so without this idle findFragmentByTag would
		// still return null for a dialog that was just opened.
		idle();
		return manager.findFragmentByTag(tag);
	}

	/** The route's map as its button opens it, once its markers are on. */
	@SuppressWarnings("unchecked")
	private MapViewV2<Route.PointOfInterest> routeMap(RouteView view) throws InterruptedException {
		// The click only commits the fragment; dialog() runs the looper so it can be found.
		view.findViewById(R.id.route_map_button).performClick();
		final RouteMapFragment fragment = (RouteMapFragment) dialog(shown().getChildFragmentManager(), RouteMapFragment.TAG);
		final MapViewV2<Route.PointOfInterest> map = (MapViewV2<Route.PointOfInterest>) ((ViewGroup) fragment.getView().findViewById(R.id.map_container)).getChildAt(0);
		// Markers are added after layout, so the test waits for all eight and a non-zero width;
		// at() and inView() need that projection and size.
		await(() -> map.mMarkerLookup != null && map.mMarkerLookup.size() == 8 && map.getWidth() > 0);
		return map;
	}

	private void closeRouteMap() {
		((RouteMapFragment) shown().getChildFragmentManager().findFragmentByTag(RouteMapFragment.TAG)).dismiss();
		idle();
	}

	/** The pin that a point gets, as MapView draws it. */
	private static Bitmap pin(MapView.Pin kind, String label, boolean selected, boolean quiz) {
		// Built the same way for both sides of Bitmap.sameAs, which compares size, config and
		// every pixel.
		return kind.createBitmap("talrira", 0, label, selected, quiz);
	}

	private static Bitmap shownPin(View row) {
		// Assumes the row's pin is a BitmapDrawable; another drawable type would throw
		// ClassCastException here.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.page_pin)).getDrawable()).getBitmap();
	}

	private static int polylines(MapViewV2<?> map) {
		// Only Polyline values are counted, so the count stays the number of drawn tracks whatever
		// other shapes mShapes holds.
		int count = 0;
		for (Object shape : map.mShapes.values())
			count += shape instanceof Polyline ? 1 : 0;
		return count;
	}

	private static Point at(MapViewV2<?> map, Route.PointOfInterest item) {
		// Converts the marker's LatLng into pixels of the laid-out map, so the map must already
		// have a size, which routeMap waits for.
		return map.mMap.getProjection().toScreenLocation(map.mMarkerLookup.get(item).getPosition());
	}

	private static void tap(MapViewV2<?> map, Point point) {
		// Events go to the map fragment's view, which receives the map's real touches.
		final View surface = map.findViewById(R.id.map_fragment);
		final long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart count as a single tap, not a drag or a long
		// press.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
		// Past the double tap's delay, so that a next tap is a tap of its own.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static boolean inView(MapViewV2<?> map, Point point) {
		// Edges count as inside. For example, a point at x equal to the map's width passes.
		return point.x >= 0 && point.y >= 0 && point.x <= map.getWidth() && point.y <= map.getHeight();
	}

	private static Location fix(double latitude, double longitude) {
		// The time is set to now so the fix carries a current timestamp.
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		return here;
	}

	private void moveTo(double latitude, double longitude) {
		// The shadow hands the fix to the app's registered listeners, and idle() runs whatever
		// work they post.
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(latitude, longitude));
		idle();
	}

	@Test
	public void previewOpensTheMapOfTracksAndNumberedPins() throws Exception {
		final RouteView view = route();
		// The route view's embedded preview. Being disabled, it takes no gestures, yet it still
		// draws both tracks and all eight points.
		final MapViewV2<?> preview = (MapViewV2<?>) ((ViewGroup) view.findViewById(R.id.route_map_container)).getChildAt(0);
		assertFalse(preview.isEnabled());
		assertEquals(2, preview.mShapes.size());
		assertEquals(8, preview.getAdapter().getCount());
		// Opened once here so that the close and reopen below are checked.
		routeMap(view);

		// Closed, the route's map opens again.
		closeRouteMap();
		final MapViewV2<Route.PointOfInterest> map = routeMap(view);
		// The title is read from the dialog bar two parents above the map.
		assertEquals("La Presqu'île et le Vieux-Lyon à pied", text((View) map.getParent().getParent(), R.id.dialog_bar_title));
		assertEquals(2, polylines(map));
		final MapViewV2.MapAdapter<Route.PointOfInterest> points = map.getAdapter();
		assertEquals("Start", points.getItem(0).getName());
		assertEquals("Finish", points.getItem(7).getName());
		// The start's pin is compared in its selected state and the finish's unselected, so both
		// variants are covered.
		assertTrue(pin(MapView.Pin.START, null, true, false).sameAs(points.getMarkerItemDrawable(points.getItem(0), true).bitmap));
		assertTrue(pin(MapView.Pin.FINISH, null, false, false).sameAs(points.getMarkerItemDrawable(points.getItem(7), false).bitmap));
		// Stages show their label, other points their place; a quiz marks its point.
		assertTrue(pin(MapView.Pin.DEFAULT, "A", false, false).sameAs(points.getMarkerItemDrawable(points.getItem(1), false).bitmap));
		// Point 2 has a quiz, so its numbered pin takes the quiz variant.
		assertTrue(pin(MapView.Pin.DEFAULT, "2", false, true).sameAs(points.getMarkerItemDrawable(points.getItem(2), false).bitmap));
	}

	@Test
	public void fullMapsDrawTheSelectedSectionButTheRouteMapItsOwnTracks() throws Exception {
		final Route.Detailed route = answers.load("/routes/12");
		// The selection manager is shared, so the finally block removes the section even if an
		// assertion fails.
		Selection.MANAGER.setRouteSection(route.getSections()[1]);
		try {
			// The route map keeps drawing the route's own two tracks even while a section is
			// selected.
			assertEquals(2, polylines(routeMap(route())));
			closeRouteMap();
			// A fresh full map, on the other hand, draws only the selected section as its single
			// shape. The anonymous subclass gives the abstract getMarkerKey a body.
			assertEquals(1, new FullMapView<Object>(mController.get(), R.id.map) {
				@Override
				protected String getMarkerKey(Object item) {
					return null;
				}
			}.mShapes.size());
		} finally {
			Selection.MANAGER.removeRouteSection(true);
		}
	}

	@Test
	public void waysLengthPhotosAndBookmark() throws Exception {
		final RouteView view = route();
		final View walk = view.findViewById(R.id.transportation_text1), bike = view.findViewById(R.id.transportation_text2);
		assertEquals("1 h 30", text(walk, R.id.duration));
		assertEquals("Easy", text(walk, R.id.difficulty));
		assertEquals("35 min", text(bike, R.id.duration));
		assertEquals("Very easy", text(bike, R.id.difficulty));
		// The route has two ways, walk and bike, so the third slot is hidden.
		assertEquals(View.GONE, view.findViewById(R.id.transportation_img3).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.transportation_text3).getVisibility());
		assertEquals("3.4 km", text(view, R.id.length));

		// The pager opens the gallery activity with the photos' credits and the route's id as
		// extras.
		final Intent gallery = clicked(view.findViewById(R.id.photo_pager));
		assertEquals(PicturesActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("Lyon Tourisme", gallery.getStringArrayExtra("NAMES")[0]);
		assertEquals("talrira:/routes/12", gallery.getStringExtra("FULLID"));

		view.findViewById(R.id.bookmark).performClick();
		// The click stores the route's full id among the bookmarks.
		assertTrue(BookmarkImageView.getBookmarks(mApp).contains("talrira:/routes/12"));
	}

	@Test
	public void fairguestStarsAndLatestComments() throws Exception {
		final RouteView view = route();
		assertEquals("9.1", text(view, R.id.fairguest_rating));
		// A 9.1 score takes the fairguest_5 colour.
		assertEquals(mApp.getResources().getColor(R.color.fairguest_5), ((TextView) view.findViewById(R.id.fairguest_rating)).getCurrentTextColor());
		assertEquals("42 ratings", text(view, R.id.fairguest_rating_count));
		assertEquals("98% positive reviews", text(view, R.id.fairguest_appreciation_proportion));
		assertEquals("9", text(view, R.id.count_rating_4));
		// The second child of the expressions group holds the first expression with its count.
		assertEquals("traboules étonnantes (6)", ((TextView) ((ViewGroup) view.findViewById(R.id.expressions)).getChildAt(1)).getText().toString());

		view.findViewById(R.id.new_comment_rating_2).performClick();
		// A tap on the second star opens the comment dialog already scored 2.
		assertEquals(2, dialog(shown().getChildFragmentManager(), "NEW_COMMENT_DIALOG").getArguments().getInt("SCORE"));
		// One comment: it shows between the title and the buttons, with no "see all".
		final ViewGroup comments = (ViewGroup) view.findViewById(R.id.route_comments);
		assertEquals(3, comments.getChildCount());
		assertEquals("Parfait en famille", text(comments.getChildAt(1), R.id.comment_title));
		assertEquals(View.GONE, view.findViewById(R.id.route_comments_all).getVisibility());
		view.findViewById(R.id.route_comments_add).performClick();
		final Fragment add = dialog(shown().getChildFragmentManager(), "NEW_COMMENT_DIALOG");
		// The add button, unlike the stars, opens the dialog with a score of 5.
		assertEquals(5, add.getArguments().getInt("SCORE"));
		assertEquals("talrira:/routes/12", add.getArguments().getString("FULLID"));
	}

	@Test
	public void downloadsDescriptionAndPointsOpeningTheirDialog() throws Exception {
		final RouteView view = route();
		// Each download button starts an activity whose data is the file's URL on the media
		// server.
		assertEquals("https://prod.server.example/media/presquile-vieux-lyon.gpx", clicked(view.findViewById(R.id.download_gpx)).getDataString());
		assertEquals("https://prod.server.example/media/presquile-vieux-lyon.pdf", clicked(view.findViewById(R.id.download_pdf)).getDataString());
		assertTrue(text(view, R.id.route_description_text).startsWith("De la place Bellecour"));
		assertEquals("Deux mille ans d'histoire en une matinée.", text(view, R.id.route_catchphrase));

		final ViewGroup rows = (ViewGroup) view.findViewById(R.id.route_list_pois);
		// One row per point, the same eight as the map's markers.
		assertEquals(8, rows.getChildCount());
		assertEquals("Rue de la République", text(rows.getChildAt(2), R.id.page_title));
		// The row shows the same bitmap as the map's pin, quiz variant included.
		assertTrue(pin(MapView.Pin.DEFAULT, "2", false, true).sameAs(shownPin(rows.getChildAt(2))));
		assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.poi_quiz).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.poi_audio).getVisibility());
		// The start holds nothing to open; a point opens its items by their kind.
		rows.getChildAt(0).performClick();
		assertNull(dialog(shown().getChildFragmentManager(), "POI_DIALOG"));
		rows.getChildAt(1).performClick();
		View point = dialog(shown().getChildFragmentManager(), "POI_DIALOG").getView();
		assertEquals("Place Bellecour", text(point, R.id.poi_name));
		final ViewGroup items = (ViewGroup) point.findViewById(R.id.poi_items);
		assertTrue(text(items.getChildAt(1), R.id.poi_item_text).startsWith("La place Bellecour est"));
		assertEquals("Listen", text(items.getChildAt(2), R.id.poi_item_action));
		// Opening the dialog from the list only offers Listen and does not start the audio.
		assertFalse(Audio.INSTANCE.isPlayingUrl(AUDIO));

		// The cathedral's sheet opens in its own screen.
		rows.getChildAt(6).performClick();
		point = dialog(shown().getChildFragmentManager(), "POI_DIALOG").getView();
		final View sheet = ((ViewGroup) point.findViewById(R.id.poi_items)).getChildAt(1);
		assertEquals("Musée de la Soie", text(sheet, R.id.poi_item_name));
		sheet.findViewById(R.id.poi_item_action).performClick();
		idle();
		// The sheet's action replaces the shown screen with item 1002.
		assertEquals("talrira:/1002", shown().getFullId());
	}

	@Test
	public void refillsWithAnotherRoute() throws Exception {
		final RouteView view = route();
		final GenericBuilder route = answers.load("/routes/12");
		// Copied through toString so the loaded answer's JSON stays untouched. The copy is
		// renamed, given an empty gpx list and keeps only the first track.
		final JSONObject json = new JSONObject(route.getJSON().toString()).put("name", "La Presqu'île").put("gpx", new JSONArray());
		json.put("tracks", new JSONArray().put(json.getJSONArray("tracks").get(0)));
		final JSONArray comments = json.getJSONArray("comments");
		// The single comment is appended twice, giving three, and the summary count below matches.
		comments.put(comments.get(0)).put(comments.get(0));
		json.put("comment_summary", new JSONObject().put("count", 3));
		// The same view is refilled, so the checks below also cover views and shapes left over
		// from the first fill.
		view.updateLayout(mController.get(), Builder.Helper.<Route.Detailed>buildDetailed("talrira", null, json, null), shown());

		assertEquals("La Presqu'île", text(view, R.id.title));
		// With only the first track kept, five points remain.
		assertEquals(5, ((ViewGroup) view.findViewById(R.id.route_list_pois)).getChildCount());
		// The preview now draws only the one remaining track.
		assertEquals(1, ((MapViewV2<?>) ((ViewGroup) view.findViewById(R.id.route_map_container)).getChildAt(0)).mShapes.size());
		// An empty gpx list hides its download button.
		assertEquals(View.GONE, view.findViewById(R.id.download_gpx).getVisibility());
		// Two of the three comments show, and "see all" opens them all.
		assertEquals(4, ((ViewGroup) view.findViewById(R.id.route_comments)).getChildCount());
		assertEquals("See all comments (3)", text(view, R.id.route_comments_all));
		view.findViewById(R.id.route_comments_all).performClick();
		assertTrue(dialog(shown().getChildFragmentManager(), "ALL_COMMENTS_DIALOG") != null);
	}

	@Test
	public void mapsOfTracksWithoutCoordinates() throws Exception {
		final RouteView view = route();
		// A fresh copy, so edits to it do not reach the loaded answer.
		final JSONObject json = new JSONObject(answers.<GenericBuilder>load("/routes/12").getJSON().toString());
		// The first track has none: the start is the first coordinate of the second.
		json.getJSONArray("tracks").getJSONObject(0).put("coordinates", new JSONArray());
		view.updateLayout(mController.get(), Builder.Helper.<Route.Detailed>buildDetailed("talrira", null, json, null), shown());
		// The start's latitude is the second track's first coordinate, checked within 1e-4
		// degrees.
		assertEquals(45.7674f, routeMap(view).getAdapter().getItem(0).getLatitude(), 1e-4f);
		closeRouteMap();

		// No track has points or coordinates: a move finds no point to select.
		json.put("sections", new JSONArray()).put("tracks", new JSONArray().put(new JSONObject().put("coordinates", new JSONArray()).put("pois", new JSONArray())));
		view.updateLayout(mController.get(), Builder.Helper.<Route.Detailed>buildDetailed("talrira", null, json, null), shown());
		// Opened directly rather than through routeMap, which would wait forever for eight
		// markers.
		view.findViewById(R.id.route_map_button).performClick();
		idle();
		moveTo(45.7578, 4.832);
		// The location update selects nothing, so nothing is logged under the Events tag.
		assertTrue(ShadowLog.getLogsForTag("Events").isEmpty());
	}

	private static View card(ViewPager cards, String name) {
		// Only pages the pager has created are its children, so a card far from the current page
		// is not found and null is returned.
		for (int i = 0; i < cards.getChildCount(); i++)
			if (text(cards.getChildAt(i), R.id.page_title).equals(name))
				return cards.getChildAt(i);
		return null;
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp")
	public void cardsFollowTheSelectionAndOpenTheirPoint() throws Exception {
		final MapViewV2<Route.PointOfInterest> map = routeMap(route());
		final MapViewV2.MapAdapter<Route.PointOfInterest> points = map.getAdapter();
		final ViewPager cards = (ViewPager) map.findViewById(R.id.map_pager);
		assertEquals(View.VISIBLE, cards.getVisibility());
		// On a wide screen the current card, here the start's, takes part of the width, in the middle.
		final View start = card(cards, "Start");
		assertTrue(start.getWidth() < cards.getWidth() * .6);
		// The card's centre, converted from the pager's scrolled coordinates, lies within 1 px of
		// the pager's middle.
		assertEquals(cards.getWidth() / 2f, start.getLeft() - cards.getScrollX() + start.getWidth() / 2f, 1);
		// The selection flows both ways: a map selection moves the pager, and a pager move selects
		// on the map.
		map.selectItem(points.getItem(3));
		assertEquals(3, cards.getCurrentItem());
		cards.setCurrentItem(5);
		idle();
		assertSame(points.getItem(5), map.getSelectedItem());
		assertEquals("Directions to 5", text(map, R.id.map_load_more));
		// The directions link passes point 5's coordinates in its daddr parameter.
		assertEquals("45.762,4.8275", clicked(map.findViewById(R.id.map_load_more)).getData().getQueryParameter("daddr"));

		// Point dialogs opened from the route map live in its own child manager, not in the shown
		// screen's.
		final FragmentManager dialogs = ((RouteMapFragment) shown().getChildFragmentManager().findFragmentByTag(RouteMapFragment.TAG)).getChildFragmentManager();
		card(cards, "La Longue Traboule").performClick();
		final android.support.v4.app.DialogFragment card = (android.support.v4.app.DialogFragment) dialog(dialogs, "POI_DIALOG");
		assertEquals("p2", card.getArguments().getString("POI"));
		// The dialog is dismissed and the looper idled so the tap checks below start without a
		// dialog.
		card.dismiss();
		idle();
		// A tap on a pin selects it, a second opens its point.
		final Point terreaux = at(map, points.getItem(3));
		tap(map, terreaux);
		assertSame(points.getItem(3), map.getSelectedItem());
		// The first tap only selects the pin and opens nothing.
		assertNull(dialog(dialogs, "POI_DIALOG"));
		tap(map, terreaux);
		// A second tap on the already selected pin opens the dialog of point b.
		assertEquals("b", dialog(dialogs, "POI_DIALOG").getArguments().getString("POI"));
	}

	@Test
	public void followMeAndFitButtons() throws Exception {
		final MapViewV2<Route.PointOfInterest> map = routeMap(route());
		final ImageView center = (ImageView) map.findViewById(R.id.map_center);
		assertEquals(View.VISIBLE, center.getVisibility());
		// With GPS off, following still turns on, but the user is told to enable GPS.
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		center.performClick();
		assertTrue(map.isAutoCenterOnMyLocation());
		assertEquals(R.drawable.ic_gps_centered, shadowOf(center.getDrawable()).getCreatedFromResId());
		assertEquals("Turn on the GPS to find your position", ShadowToast.getTextOfLatestToast());
		center.performClick();
		assertFalse(map.isAutoCenterOnMyLocation());

		// The camera is moved away from the route so that fitting must bring every pin back.
		map.setCenterAndZoom(48.85f, 2.35f, 15, false);
		map.findViewById(R.id.map_fit_to_pins).performClick();
		idle();
		for (int i = 0; i < 8; i++)
			assertTrue(inView(map, at(map, map.getAdapter().getItem(i))));
		// A user 2 km east of the route comes into view with it.
		final Point user = map.mMap.getProjection().toScreenLocation(new com.google.android.gms.maps.model.LatLng(45.7606, 4.8596));
		assertFalse(inView(map, user));
		moveTo(45.7606, 4.8596);
		map.findViewById(R.id.map_fit_to_pins_and_location).performClick();
		idle();
		// The second fit button takes in both the new fix and the route's pins, checked with the
		// start.
		assertTrue(inView(map, map.mMap.getProjection().toScreenLocation(new com.google.android.gms.maps.model.LatLng(45.7606, 4.8596))));
		assertTrue(inView(map, at(map, map.getAdapter().getItem(0))));
	}

	@Test
	public void nearAPointTheGuideRingsAndPlaysItsAudio() throws Exception {
		final DataSource ring = DataSource.toDataSource(mApp, Settings.System.DEFAULT_NOTIFICATION_URI);
		// Media info must be registered for both sources, or ShadowMediaPlayer cannot prepare
		// them. The ring lasts 500 ms and the audio 95000 ms.
		ShadowMediaPlayer.addMediaInfo(ring, new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(AUDIO)), new ShadowMediaPlayer.MediaInfo(95000, 0));
		((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each player the app creates is collected, so the ring's player can be found afterwards.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Opened near a point, the map shows its card.
		LastFix.set(fix(45.7621, 4.8276));
		final MapViewV2<Route.PointOfInterest> map = routeMap(route());
		assertEquals(5, ((ViewPager) map.findViewById(R.id.map_pager)).getCurrentItem());
		final FragmentManager dialogs = ((RouteMapFragment) shown().getChildFragmentManager().findFragmentByTag(RouteMapFragment.TAG)).getChildFragmentManager();
		// A fix near point a selects it, plays the notification sound and opens its dialog asking
		// to play audio.
		moveTo(45.7578, 4.832);
		assertEquals("a", map.getSelectedItem().getId());
		assertTrue(players.stream().anyMatch(player -> ring.equals(player.getDataSource()) && player.isReallyPlaying()));
		final Fragment point = dialog(dialogs, "POI_DIALOG");
		assertTrue(point.getArguments().getBoolean("PLAY_AUDIO"));
		// Playback starts only once the player is prepared, so the test waits for it.
		await(() -> Audio.INSTANCE.isPlayingUrl(AUDIO));
	}
}
