/*
 * Robolectric tests that open item screens through MainActivity and check what each screen shows
 * and what its taps start. The helpers they call without declaring (open, item, view, shown, text,
 * idle, await, answers, mController) are inherited from Screens. A test either opens a screen by
 * its full id, or fetches an item with fetch and pushes it into an open view through updateLayout.
 * SideMenu option events posted on Events.MAIN change what a screen shows, so allowComments
 * restores them after every test.
 */
package fr.talrira.ui.views;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;


import fr.talrira.core.Answers;
import fr.talrira.core.App;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.Events;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.Screens;
import fr.talrira.ui.AssetsTypeface;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.CompassActivity;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.BookmarkImageView;
import fr.talrira.ui.widgets.HTML5WebView;
import fr.talrira.ui.widgets.MapViewV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The item screens as the app opens them from MainActivity, on the replacement server's data. */
@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest extends Screens {
	/**
	 * Runs after every test. It puts back comments allowed and booking without an account, because
	 * some tests post other options on the shared Events.MAIN bus, and otherwise the next test
	 * would open with them.
	 */
	@After
	public void allowComments() {
		Events.MAIN.post(new SideMenu.Detailed.OptionsEvent(false, false));
	}

	/** The item of that id, as the data layer gives it. */
	private <T> T fetch(String id) throws InterruptedException {
		// Asks the current version of the data layer for the item, with Answers.creator() as the
		// callback. The method then blocks until answers gives the next Answers.Item. The cast is
		// unchecked because the class literal is raw, so the caller's target type decides T, and a
		// wrong type fails at the caller's assignment.
		fr.talrira.core.Version.CURRENT.requestItem("talrira", null, id, Answers.creator());
		@SuppressWarnings("unchecked") final Answers.Item<T> answer = answers.next(Answers.Item.class);
		return answer.item;
	}

	private SheetView sheet(String fullId) throws InterruptedException {
		// Opens the screen of that full id and expects a SheetView in it.
		return item(fullId, SheetView.class);
	}

	private Intent clicked(View view) {
		// Checked first so that a click on a hidden view cannot pass. performClick must return
		// true, which means a click listener is set. idle then runs the posted work, and the
		// result is the next activity started, or null when the click started none.
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(view.performClick());
		idle();
		return shadowOf(mController.get()).getNextStartedActivity();
	}

	private Fragment dialog(String tag) {
		// idle lets a pending fragment transaction commit before the shown fragment's child
		// fragments are searched by tag. The result is null when no fragment has that tag.
		idle();
		return shown().getChildFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void listingRowsOpenTheirItemAndNextPagesCome() throws Exception {
		// The home is the side menu, which opens on its first entry: the places' listing.
		final MainActivity activity = open("talrira:/home");
		// Waits until the listing shows its four rows, since the data arrives after the screen
		// opens.
		await(() -> shown().getView() != null && shown().getView().findViewById(R.id.listing) != null
				&& ((ListView) shown().getView().findViewById(R.id.listing)).getCount() == 4);
		// The listing is the first child of the fragment's view, and its map is the listing's own
		// first child.
		final ListingView listing = (ListingView) ((ViewGroup) shown().getView()).getChildAt(0);
		final ListView rows = (ListView) listing.findViewById(R.id.listing);
		final MapViewV2<?> map = (MapViewV2<?>) listing.getChildAt(0);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(4, map.getAdapter().getCount());

		// A listing of which only the first page came asks for the next when its end shows.
		final fr.talrira.core.json.builders.GenericBuilder whole = fetch("/listings/places");
		// Copies the listing's JSON and keeps only its first content entry, so the rebuilt listing
		// has a first page and more still to come.
		final org.json.JSONObject json = new org.json.JSONObject(whole.getJSON().toString());
		json.put("content", new org.json.JSONArray().put(json.getJSONArray("content").get(0)));
		listing.updateLayout(activity, fr.talrira.core.json.builders.Builder.Helper.buildDetailed("talrira", null, json, null), shown());
		// Measuring and laying out at 480x800 lets the list place its rows, so its end shows and
		// the next page is asked for. The count then returns to 4.
		listing.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listing.layout(0, 0, 480, 800);
		await(() -> rows.getCount() == 4);
		assertEquals("Musée de la Soie", ((fr.talrira.core.types.Item) rows.getItemAtPosition(1)).getName());

		// Position 2 in the list is the third place, whose sheet has the full id talrira:/1003.
		rows.performItemClick(null, 2, 2);
		assertEquals("Hôtel des Deux Rives", text(view(SheetView.class), R.id.title));
		assertEquals("talrira:/1003", shown().getFullId());
		// Back leaves the sheet for the listing it was opened from.
		activity.onBackPressed();
		idle();
		assertEquals("talrira:/listings/places", shown().getFullId());
	}

	@Test
	public void bannerBookmarkAndActions() throws Exception {
		// Sheet 1001 has a phone, an email, coordinates, a website and social links, so every
		// action in the banner and the footer shows.
		final SheetView view = sheet("talrira:/1001");
		final View banner = view.findViewById(R.id.top_banner), footer = view.findViewById(R.id.footer);
		assertEquals("Le Bouchon des Traboules", text(view, R.id.title));
		assertEquals(View.GONE, view.findViewById(R.id.subtitle).getVisibility());
		assertEquals("Cuisine lyonnaise traditionnelle", text(view, R.id.title_alt));
		assertTrue(text(view, R.id.location).startsWith("12 rue des Capucins"));
		assertEquals(View.GONE, view.findViewById(R.id.appLink).getVisibility());

		final BookmarkImageView bookmark = (BookmarkImageView) view.findViewById(R.id.bookmark);
		assertFalse(bookmark.isSelected());
		// The click stores the full id among the app's bookmarks. The check at the end of the test
		// shows the mark outlives the activity.
		bookmark.performClick();
		assertTrue(BookmarkImageView.getBookmarks(App.get()).contains("talrira:/1001"));

		// The intent's data string is URI-encoded, so it is decoded before the comparison.
		assertEquals("tel:+33 4 00 00 10 01", Uri.decode(clicked(banner.findViewById(R.id.sheet_action_phonecall)).getDataString()));
		assertEquals("mailto:contact@bouchon-traboules.example", Uri.decode(clicked(footer.findViewById(R.id.sheet_action_email)).getDataString()));
		// The navigation intent carries the destination as latitude,longitude in its daddr query
		// parameter.
		assertEquals("45.7691,4.8327", clicked(banner.findViewById(R.id.sheet_action_navigation)).getData().getQueryParameter("daddr"));
		// Social links turn the website into "More info", a dialog of every link.
		assertEquals("More info", text(banner, R.id.sheet_action_website_text));
		footer.findViewById(R.id.sheet_action_website).performClick();
		final Fragment links = dialog("SOCIAL_LINKS_DIALOG");
		// The dialog gets each link under its own key, and a network the place has no link for is
		// absent, giving null.
		assertEquals("https://www.bouchon-traboules.example/la%20carte", links.getArguments().getString("WEBSITE"));
		assertEquals("https://www.instagram.com/bouchon.traboules.example", links.getArguments().getString("INSTAGRAM"));
		assertEquals(null, links.getArguments().getString("TWITTER"));

		// Destroys the activity, so the sheet reopened next is built anew and must read the
		// bookmark back from storage.
		mController.pause().stop().destroy();
		assertTrue(sheet("talrira:/1001").findViewById(R.id.bookmark).isSelected());
	}

	@Test
	public void miniMapOpensTheCompassOnceTheCameraIsAllowed() throws Exception {
		final SheetView view = sheet("talrira:/1001");
		final View map = ((ViewGroup) view.findViewById(R.id.sheet_map_container)).getChildAt(0);
		// Without the camera permission, a tap on the mini map first starts the permission
		// activity.
		assertEquals(CameraPermissionActivity.class.getName(), clicked(map).getComponent().getClassName());
		shadowOf(App.get()).grantPermissions(Manifest.permission.CAMERA);
		final Intent compass = clicked(map);
		// With the permission granted, the same tap starts the compass, which gets the place's
		// latitude and name as extras.
		assertEquals(CompassActivity.class.getName(), compass.getComponent().getClassName());
		assertEquals(45.7691f, compass.getFloatExtra("lat", 0), 1e-4);
		assertEquals("Le Bouchon des Traboules", compass.getStringExtra("label"));
	}

	@Test
	public void fairguestRatingsAndComments() throws Exception {
		final SheetView view = sheet("talrira:/1001");
		assertEquals("8.6", text(view, R.id.fairguest_rating));
		// The rating's text color comes from the fairguest_4 color resource.
		assertEquals(App.get().getResources().getColor(R.color.fairguest_4), ((TextView) view.findViewById(R.id.fairguest_rating)).getCurrentTextColor());
		assertEquals("124 ratings", text(view, R.id.fairguest_rating_count));
		assertEquals("94% positive reviews", text(view, R.id.fairguest_appreciation_proportion));
		assertEquals("70", text(view, R.id.count_rating_5));
		assertEquals(3, ((ViewGroup) view.findViewById(R.id.expressions)).getChildCount());

		// Comments: both shown, no "see all" for two; a star opens a new comment with its score.
		final ViewGroup comments = (ViewGroup) view.findViewById(R.id.sheet_comments);
		assertEquals(4, comments.getChildCount());
		assertEquals(View.GONE, view.findViewById(R.id.sheet_comments_all).getVisibility());
		// Each star of the new comment row opens the dialog with its own score, here 3.
		view.findViewById(R.id.new_comment_rating_3).performClick();
		assertEquals(3, dialog("NEW_COMMENT_DIALOG").getArguments().getInt("SCORE"));

		// With comments disabled by the server, neither the stars nor the comments show; allowed again, "Rate it" shows too.
		final Sheet.Detailed restaurant = fetch("/1001");
		// The view reads the options when updateLayout runs, so the event must be posted before
		// that call.
		Events.MAIN.post(new SideMenu.Detailed.OptionsEvent(true, false));
		view.updateLayout(mController.get(), restaurant, shown());
		assertEquals(View.GONE, view.findViewById(R.id.new_comment_rating).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.sheet_comments).getVisibility());
		Events.MAIN.post(new SideMenu.Detailed.OptionsEvent(false, false));
		view.updateLayout(mController.get(), restaurant, shown());
		assertEquals(View.VISIBLE, view.findViewById(R.id.new_comment_rating_text).getVisibility());
	}

	@Test
	public void openedOnAnItemTheScreenFollowsTheHomesSettings() throws Exception {
		// What App had before the start: no web domain, comments disabled.
		Events.MAIN.post(new SideMenu.Detailed.NamesEvent("talrira", null, null, null));
		// These two events are posted before the item opens. The asserts show they do not hold
		// once it has opened: share and "Rate it" both show.
		Events.MAIN.post(new SideMenu.Detailed.OptionsEvent(true, false));
		final SheetView view = sheet("talrira:/1003");
		assertEquals(View.VISIBLE, view.findViewById(R.id.sheet_share).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.new_comment_rating_text).getVisibility());
	}

	@Test
	public void aListingsMapKeepsItsCameraAcrossARotation() throws Exception {
		// The map is the first child of the listing view.
		MapViewV2<?> map = (MapViewV2<?>) item("talrira:/listings/places", ListingView.class).getChildAt(0);
		map.setCenterAndZoom(45.7691f, 4.8327f, 13.5f);
		// recreate builds a new activity and new views, so the map is looked up again rather than
		// kept.
		mController.recreate();
		map = (MapViewV2<?>) view(ListingView.class).getChildAt(0);
		// Only the zoom is checked: 13.5 set before the rotation is still 13.5 after it.
		assertEquals(13.5f, map.getZoom(), .01f);
	}

	@Test
	public void photoStripDealsAndTexts() throws Exception {
		final SheetView view = sheet("talrira:/1001");
		final ViewPager pager = (ViewPager) view.findViewById(R.id.photo_pager);
		// Two pages: the first opens the gallery of its photos, and the second opens the photo
		// submission.
		assertEquals(2, pager.getAdapter().getCount());
		final Intent gallery = clicked(pager);
		assertEquals(PicturesActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery gets the photos' author names as a string array extra.
		assertEquals("Claire M.", gallery.getStringArrayExtra("NAMES")[0]);
		pager.setCurrentItem(1);
		assertEquals(SubmitPictureActivity.class.getName(), clicked(pager).getComponent().getClassName());

		final ViewGroup deals = (ViewGroup) view.findViewById(R.id.sheet_deals);
		assertEquals(2, deals.getChildCount());
		// text finds the first deal's title, since both deals hold a deal_title.
		assertEquals("Apéritif offert", text(deals, R.id.deal_title));
		deals.findViewById(R.id.deal_button).performClick();
		// The coupon dialog gets the deal's title among its arguments.
		assertEquals("Apéritif offert", dialog("COUPON_DIALOG").getArguments().getString("TITLE"));

		assertTrue(text(view, R.id.sheet_description_text).startsWith("Un bouchon familial"));
		assertEquals("La cuisine des mères lyonnaises depuis 1952.", text(view, R.id.sheet_catchphrase));
		assertEquals("Carte bancaire, Espèces, Titres restaurant", text(view, R.id.sheet_accepted_payments_text));
		assertEquals(4, ((ViewGroup) view.findViewById(R.id.sheet_languages)).getChildCount());
		final ViewGroup services = (ViewGroup) view.findViewById(R.id.sheet_services);
		assertEquals(3, services.getChildCount());
		assertEquals("Climatisation, Terrasse", text(services.getChildAt(1), R.id.service_values));
		assertEquals("Accès de plain-pied", text(view, R.id.accessibility_value));
		// A price's label is in the bold asset font.
		final TextView price = (TextView) ((ViewGroup) view.findViewById(R.id.sheet_prices)).getChildAt(1);
		// Label, three spaces, then the amount, which is joined to the euro sign by a no-break
		// space.
		assertEquals("Menu du midi   19\u00a0€", price.getText().toString());
		final MetricAffectingSpan bold = ((Spanned) price.getText()).getSpans(0, 1, MetricAffectingSpan.class)[0];
		final android.text.TextPaint paint = new android.text.TextPaint();
		// Applying the first character's span to a fresh TextPaint shows which typeface the span
		// sets.
		bold.updateDrawState(paint);
		assertSame(AssetsTypeface.RobotoBold.INSTANCE.getTypeface(), paint.getTypeface());
		// Bold must come from the asset font, not from the platform's default bold.
		assertNotSame(Typeface.DEFAULT_BOLD, paint.getTypeface());
	}

	@Test
	public void openingHoursOfTheThreeKinds() throws Exception {
		// Periods with start and end times, one page for the year.
		ViewGroup hours = (ViewGroup) sheet("talrira:/1001").findViewById(R.id.sheet_business_hours);
		// Child 1 of the hours group is the flipper that holds the pages of periods.
		ViewFlipper flipper = (ViewFlipper) hours.getChildAt(1);
		assertEquals("Fermé le dimanche", text(flipper.getCurrentView(), R.id.text));
		assertEquals("12:00-14:00\t19:00-22:30", text(flipper.getCurrentView(), R.id.monday_values));
		// With a single page there is nowhere to flip, so the next arrow is invisible, though it
		// keeps its space.
		assertEquals(View.INVISIBLE, flipper.getCurrentView().findViewById(R.id.next).getVisibility());

		// Periods as texts, two pages that the arrows flip through.
		hours = (ViewGroup) sheet("talrira:/1002").findViewById(R.id.sheet_business_hours);
		flipper = (ViewFlipper) hours.getChildAt(1);
		// Every day has the same hours, so a single everyday row replaces the day rows.
		assertEquals("10:00 - 18:30", text(flipper.getCurrentView(), R.id.everyday_values));
		assertEquals(View.GONE, flipper.getCurrentView().findViewById(R.id.monday).getVisibility());
		flipper.getCurrentView().findViewById(R.id.next).performClick();
		// The arrow flips to the second page, child 1.
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("10:00 - 12:00\t14:00 - 17:00", text(flipper.getCurrentView(), R.id.tuesday_values));
		// The whole year is no single day: its first day keeps its name.
		assertEquals("Tuesday", text(flipper.getCurrentView(), R.id.tuesday_label));

		// Plain periods: a bold label, the dates and a description.
		hours = (ViewGroup) sheet("talrira:/1003").findViewById(R.id.sheet_business_hours);
		// Plain periods have no flipper: child 1 is the period row itself.
		assertTrue(text(hours.getChildAt(1), R.id.period).startsWith("Ouverture   "));
		assertEquals("Réception 24 h/24", text(hours.getChildAt(1), R.id.period_description));
	}

	@Test
	public void museumAppLinkPdfVideosAndAudioGuide() throws Exception {
		final SheetView view = sheet("talrira:/1002");
		// The app link opens the store page of that package.
		assertEquals("market://details?id=fr.talrira.museums", clicked(view.findViewById(R.id.appLink)).getDataString());
		assertEquals("https://prod.server.example/media/plan-musee-soie.pdf", clicked(view.findViewById(R.id.download_pdf)).getDataString());
		// Share sends the sheet's name as subject and its web page as text.
		final Intent share = clicked(view.findViewById(R.id.sheet_share));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Musée de la Soie", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://www.lyon-guide.example/musee-de-la-soie", share.getStringExtra(Intent.EXTRA_TEXT));

		final ViewGroup videos = (ViewGroup) view.findViewById(R.id.sheet_videos);
		assertEquals(3, videos.getChildCount());
		assertEquals("Le tissage à la main", text(videos.getChildAt(0), R.id.sheet_video_name));
		// A tap on a video opens its page.
		assertEquals("https://vimeo.com/318245117", clicked(videos.getChildAt(1)).getDataString());
		// Lays the sheet out at 480x800 and dispatches a pre-draw pass before waiting for the
		// three thumbnails, one at a time.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		view.getViewTreeObserver().dispatchOnPreDraw();
		for(int i = 0; i < 3; i++) {
			final ImageView thumbnail = (ImageView) videos.getChildAt(i).findViewById(R.id.sheet_video_thumbnail);
			await(() -> thumbnail.getDrawable() != null);
		}

		// The audio guide plays with its progress bar, and a second tap stops it.
		final String url = "https://prod.server.example/media/audioguide-soie.mp3";
		// Registers the guide's URL with the media player shadow: 125000 ms long, with no
		// preparation delay. 125000 ms is 125 s, which is 2 min 5 s, so the label reads 0:00 /
		// 2:05.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.get(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(125000, 0));
		final ViewGroup audios = (ViewGroup) view.findViewById(R.id.sheet_audios);
		assertEquals(3, audios.getChildCount());
		assertEquals(View.VISIBLE, view.findViewById(R.id.audio_credits_image).getVisibility());
		final View play = audios.findViewById(R.id.audio_description_button);
		// The first tap starts playback and marks the button selected, and the second stops it and
		// clears the mark.
		play.performClick();
		assertTrue(play.isSelected());
		await(() -> text(audios, R.id.audio_description_time).equals("0:00 / 2:05"));
		play.performClick();
		assertFalse(play.isSelected());
	}

	@Test
	public void hotelLabelsCalendarBookingLogosAndGroups() throws Exception {
		SheetView view = sheet("talrira:/1003");
		// Only the length is compared, not the characters.
		assertEquals("\ue64e\ue64e\ue64e\ue64e\ue64f\ue64f\ue64f".length(), text(view, R.id.label_ratings).length());
		final HTML5WebView calendar = (HTML5WebView) ((ViewGroup) view.findViewById(R.id.sheet_calendar_webview_container)).getChildAt(0);
		// The calendar web view's last loaded URL is read through its Robolectric shadow.
		assertEquals("https://booking.lyon-guide.example/hotel-des-deux-rives/disponibilites", ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(calendar)).getLastLoadedUrl());
		assertEquals(1, ((ViewGroup) view.findViewById(R.id.sheet_logos)).getChildCount());
		assertEquals("40 people", text(view, R.id.sheet_group_capacity_room));
		assertEquals("60 people", text(view, R.id.sheet_group_capacity_max));
		assertEquals("Deux salles de séminaire modulables.", text(view, R.id.sheet_group_capacity_description));
		// The third accessibility row hides its value.
		assertEquals(View.GONE, ((ViewGroup) view.findViewById(R.id.sheet_accessibilities)).getChildAt(2).findViewById(R.id.accessibility_value).getVisibility());

		// Booking opens the browser, or, when it needs an account, the page in the app.
		final View book = view.findViewById(R.id.sheet_book_now);
		// Booking that needs no account opens the browser on the booking page.
		assertEquals("https://booking.lyon-guide.example/hotel-des-deux-rives", clicked(book).getDataString());
		// From now on booking needs an account.
		Events.MAIN.post(new SideMenu.Detailed.OptionsEvent(false, true));
		// The click still has to be handled, but it starts no activity, so clicked returns null.
		assertEquals(null, clicked(book));
		// The page is now the shown fragment, and its first child is a web view that loads the
		// booking URL.
		final ItemFragment<?> page = shown();
		final HTML5WebView web = (HTML5WebView) ((ViewGroup) page.getView()).getChildAt(0);
		assertEquals("https://booking.lyon-guide.example/hotel-des-deux-rives", ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(web)).getLastLoadedUrl());
	}

	@Test
	public void sheetRefillsWithAnotherAndTheSameSheet() throws Exception {
		// The museum sheet is fetched before the sheet of 1001 opens.
		final Sheet.Detailed museumSheet = fetch("/1002");
		final SheetView view = sheet("talrira:/1001");
		final ItemFragment<?> fragment = shown();
		// Starting again, the fragment refills its view with the sheet as it is now.
		((TextView) view.findViewById(R.id.title)).setText(null);
		mController.pause().stop().restart().start().resume();
		await(() -> text(view, R.id.title).equals("Le Bouchon des Traboules"));
		// The fragment keeps the same view through the restart rather than building a new one.
		assertSame(view, ((ViewGroup) fragment.getView()).getChildAt(0));
		assertEquals(2, ((ViewGroup) view.findViewById(R.id.sheet_deals)).getChildCount());

		// Filling the view with a sheet that has no deals and no comments hides those sections.
		view.updateLayout(mController.get(), museumSheet, fragment);
		assertEquals("Musée de la Soie", text(view, R.id.title));
		assertEquals(View.GONE, view.findViewById(R.id.sheet_deals).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.sheet_comments).getVisibility());
		// Filling it twice with the same sheet leaves three audios and three videos, not six.
		view.updateLayout(mController.get(), museumSheet, fragment);
		assertEquals(3, ((ViewGroup) view.findViewById(R.id.sheet_audios)).getChildCount());
		assertEquals(3, ((ViewGroup) view.findViewById(R.id.sheet_videos)).getChildCount());
	}
}
