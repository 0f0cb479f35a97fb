/*
 * Sends the app's requests through Version.CURRENT and Online.DATA to the local server and checks
 * the items, pages, bitmaps and events that come back, all gathered by the Answers rule.
 * answers.load fetches a path and returns the built item. A request given Answers.creator() hands
 * its item to answers.item(), and event-style replies are read in order with answers.next(type).
 * Some checks depend on earlier calls in the same test: App settings are read only after /home
 * loads, and sheet 1003 is reloaded after the submits to see what they changed.
 */
package fr.talrira.core.json;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.Answers;
import fr.talrira.core.App;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.SideMenu;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's requests through Version.CURRENT, answered by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
	/**
	 * Expected both as App.Images.DEFAULT and as the image fetched by the bitmap tests, so both
	 * kinds of test rely on the same server file.
	 */
	private static final String PICTURE = "https://prod.server.example/media/place.png";
	/**
	 * A fresh rule per test, so items and events left unread in one test cannot be read by the
	 * next.
	 */
	@Rule
	public final Answers answers = new Answers();

	/**
	 * Reads exactly getCount() entries, so a page whose count is larger than its content makes
	 * get(i) throw, and the names check also checks the count.
	 */
	private static List<String> names(Listing.Detailed.Page page) {
		String[] names = new String[page.getCount()];
		for(int i = 0; i < names.length; i++)
			names[i] = page.getContent().get(i).getName();
		return Arrays.asList(names);
	}

	@Test
	public void sideMenuSettingsReachApp() throws Exception {
		// The App values asserted below are read after this load, so the test checks that loading
		// the side menu carries the app settings into App.
		SideMenu.Detailed menu = answers.load("/home");
		assertEquals(Arrays.asList("Que faire ?", "Agenda", "La Presqu'île et le Vieux-Lyon à pied", "Musée de la Soie"),
				Arrays.asList(menu.getContent().get(0).getName(), menu.getContent().get(1).getName(),
						menu.getContent().get(2).getName(), menu.getContent().get(3).getName()));
		// One menu mixes item kinds: entry 2 is built as a route overview and entry 3 as a sheet
		// overview.
		assertTrue(menu.getContent().get(2) instanceof Route.Overview && menu.getContent().get(3) instanceof Sheet.Overview);
		assertEquals("https://www.lyon-guide.example", App.Names.DIFFUSION_DOMAINE.get("talrira"));
		assertEquals(0xffc62828, App.Colors.MAIN.getColor("talrira"));
		assertEquals(0xffc62828, App.Colors.NAVIGATION_FOREGROUND.getColor("talrira"));
		assertFalse(App.Options.COMMENTS_DISABLED.get());
		assertEquals("https://play.google.com/store/apps/details?id=fr.talrira", App.Links.APP.getUrl());
		assertEquals("en", App.Languages.SUPPORTED.getNativeOrFallbackCode());
		assertEquals(PICTURE, App.Images.DEFAULT.getUrl());
		// A delta of 0 makes the float comparisons exact.
		assertEquals(45.764f, App.Geolocation.CENTER.getLatitude("talrira"), 0);
		assertEquals(0.12f, App.Geolocation.EXTENT.getLongitude("talrira"), 0);
		assertEquals("Toute la région", App.Sources.ZONES.getGlobalZoneName());
		// The zone is looked up by its id, and its coordinates are a list of point arrays: here
		// two arrays, with the second point of the second array at longitude 4.7.
		SideMenu.Zone zone = App.Sources.ZONES.get("monts-du-lyonnais");
		assertEquals(2, zone.coordinates.size());
		assertEquals(4.7f, zone.coordinates.get(1)[1].longitude, 0);
	}

	@Test
	public void loadsTheZones() throws Exception {
		// The side menu is loaded before the zone listing at "/", as the test requires.
		answers.load("/home");
		Listing.Detailed zones = answers.load("/");
		List<? extends Item.Overview> entries = zones.getPages().get(0).getContent();
		// Full ids have the form "zone:/path", and entry 1 points into the "beaujolais" zone
		// rather than the app's own.
		assertEquals("talrira:/listings/places", entries.get(0).getFullId());
		assertEquals("Beaujolais", entries.get(1).getName());
		assertEquals("beaujolais:/listings/places", entries.get(1).getFullId());
		// An entry that is not built as a real item stays in the list as Item.Missing, so it keeps
		// its index.
		assertTrue(entries.get(2) instanceof Item.Missing);
	}

	@Test
	public void loadsASheetOrFails() throws Exception {
		Sheet.Detailed sheet = answers.load("/1001");
		// The server's id "1001" comes back prefixed with the app id as "talrira:/1001".
		assertEquals("talrira:/1001", sheet.getFullId());
		assertEquals("12 rue des Capucins\n69001 LYON (Pentes de la Croix-Rousse)", sheet.getAddress());
		assertEquals("Un vrai bouchon", sheet.getComments()[0].getTitle());
		assertEquals(Item.Comment.UserProfile.WITH_PARTNER, sheet.getComments()[0].getAuthorUserProfile());
		assertEquals(Sheet.Category.DINING, sheet.simplify().getCategory());
		// An unknown id yields null instead of an exception.
		assertNull(answers.load("/9999"));
	}

	@Test
	public void loadsARoute() throws Exception {
		Route.Detailed route = answers.load("/routes/12");
		assertEquals(3400, route.getLength(), 0);
		Route.Track track = route.getTracks()[0];
		assertEquals(0xffc62828, track.getColor());
		assertEquals(4, track.getCoordinates().length);
		Route.PointOfInterest bellecour = track.getPointsOfInterest()[0];
		// The first point of interest is a Stage and must be cast to read its label.
		assertEquals("A", ((Route.Stage) bellecour).getLabel());
		// Each point of interest keeps the full id of the route it belongs to.
		assertEquals("talrira:/routes/12", bellecour.getRouteFullId());
		assertEquals(40, bellecour.getTriggerDistance());
		assertTrue(bellecour.getItems()[0] instanceof Message && bellecour.getItems()[1] instanceof Audio);
		assertFalse(track.getPointsOfInterest()[1] instanceof Route.Stage);
		assertTrue(route.getTracks()[1].getPointsOfInterest()[2].getItems()[0] instanceof Sheet);
		// The section's full id nests under the route's, and its tracks are the same track objects
		// that getTracks() returns.
		assertEquals("talrira:/routes/12/vieux-lyon/selection", route.getSections()[1].getFullId());
		assertArrayEquals(new Object[]{route.getTracks()[1]}, route.getSections()[1].getTracks());
		assertEquals(Route.Difficulty.VERY_EASY, route.getTransportations()[1].getDifficulty());
		assertEquals(35, route.getTransportations()[1].getDuration());
		// Five rating counts are given in order, and the expressions map each phrase to its count.
		assertArrayEquals(new int[]{30, 9, 2, 1, 0}, route.getFairguestRatings());
		assertEquals(Integer.valueOf(6), route.getFairguestExpressions().get("traboules étonnantes"));
	}

	@Test
	public void loadsFiltersSearchesAndPagesAListing() throws Exception {
		Listing.Detailed places = answers.load("/listings/places");
		// The listing reports four entries and one page, yet page 2 is fetched below and added
		// with addPage.
		assertEquals(4, places.getCount());
		assertTrue(places.displayMap() && places.isSinglePage());
		assertEquals(Listing.Detailed.Display.LIST, places.getDefaultDisplay());
		assertEquals(45.7691f, places.getAllCoordinates().get("talrira:/1001").latitude, 0);

		// Only the entries whose values match the filter come back, two out of four.
		JSONObject filter = new JSONObject().put("bordereau", new org.json.JSONArray().put("RES").put("HOT"));
		Version.CURRENT.requestFilteredListing("talrira", null, "/listings/places", filter, Answers.<Listing.Detailed>creator());
		assertEquals(Arrays.asList("Le Bouchon des Traboules", "Hôtel des Deux Rives"), names(answers.<Listing.Detailed>item().getPages().get(0)));

		Version.CURRENT.requestSearchListing("talrira", null, "/listings/places", "musee", Answers.<Listing.Detailed>creator());
		assertEquals(Arrays.asList("Musée de la Soie"), names(answers.<Listing.Detailed>item().getPages().get(0)));

		Runnable callback = new Runnable() { @Override public void run() {} };
		// requestPage returns an id, and the PageEvent carries that id and the same callback
		// object back, so a caller can match the event to its request.
		int id = Version.CURRENT.requestPage("talrira", null, "/listings/places", 2, new JSONObject(), null, callback);
		Requests.PageEvent page = answers.next(Requests.PageEvent.class);
		assertEquals(id, page.requestId);
		assertEquals(callback, page.callback);
		// With four entries in all, page 2 holds the last two, so adding it to the listing leaves
		// hasMore() false.
		assertEquals(Arrays.asList("Hôtel des Deux Rives", "Fête des Vendanges"), names(page.page));
		places.addPage(page.page);
		assertFalse(places.hasMore());

		// A location with provider "test" and default coordinates goes along with the search page
		// request.
		Location here = new Location("test");
		Version.CURRENT.requestSearchPage("talrira", null, "/listings/places", "des", 1, new JSONObject(), here, callback);
		assertEquals(Arrays.asList("Hôtel des Deux Rives", "Fête des Vendanges"), names(answers.next(Requests.PageEvent.class).page));
	}

	@Test
	public void loadsAListingByIds() throws Exception {
		// The listing takes the given name, and its entries follow the order of the ids passed,
		// 1003 before 1001.
		Online.DATA.requestListing("talrira", "Favoris", new String[]{"1003", "1001"}, Answers.<Listing.Detailed>creator());
		Listing.Detailed listing = answers.item();
		assertEquals("Favoris", listing.getName());
		assertEquals(Arrays.asList("Hôtel des Deux Rives", "Le Bouchon des Traboules"), names(listing.getPages().get(0)));
	}

	@Test
	public void loadsAResizedWebImage() throws Exception {
		// With true the bitmap comes back at exactly 40 by 30.
		int id = Version.CURRENT.requestWebBitmap(PICTURE, 40, 30, true);
		Requests.BitmapEvent event = answers.next(Requests.BitmapEvent.class);
		assertEquals(id, event.requestId);
		assertEquals(40, event.bitmap.getWidth());
		assertEquals(30, event.bitmap.getHeight());
		// With false the bitmap only fits inside the 40 by 30 box, touching at least one edge.
		Version.CURRENT.requestWebBitmap(PICTURE, 40, 30, false, null, Answers.<Bitmap>creator());
		Bitmap clipped = answers.item();
		assertTrue(clipped.getWidth() <= 40 && clipped.getHeight() <= 30 && (clipped.getWidth() == 40 || clipped.getHeight() == 30));
	}

	@Test
	public void cancelsRequests() throws Exception {
		// Until the latch opens, a reply that comes before its cancel is still being read.
		final CountDownLatch sent = new CountDownLatch(1);
		// Cancelled by its id while its reply is held back by the latch.
		int id = Version.CURRENT.requestSearchListing("talrira", null, "/listings/places", "cancel", Answers.<Listing.Detailed>after(sent));
		Version.CURRENT.cancelRequest(id);
		Version.CURRENT.requestSearchListing("talrira", null, "/listings/places", "all", Answers.<Listing.Detailed>after(sent));
		Version.CURRENT.requestSearchListing("talrira", null, "/listings/places", "of them", Answers.<Listing.Detailed>after(sent));
		// Cancels the two remaining requests before the latch lets their replies through, so
		// none(1000) must see no answer.
		Version.CURRENT.cancelAllRequests();
		sent.countDown();
		assertTrue(answers.none(1000));

		// Answers from the caches, in memory and on disk, are cancelled too: these are cancelled while they are read.
		Version.CURRENT.requestSearchListing("talrira", null, "/listings/places", "cached", Answers.<Listing.Detailed>creator());
		Version.CURRENT.requestWebBitmap(PICTURE, 40, 30, true, null, Answers.<Bitmap>creator());
		assertTrue(answers.item() != null && answers.item() != null);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// The same request and image again, now answered from the caches but held back by the
		// latch until after cancelAllRequests().
		Version.CURRENT.requestSearchListing("talrira", null, "/listings/places", "cached", Answers.<Listing.Detailed>after(cancelled));
		Version.CURRENT.requestWebBitmap(PICTURE, 40, 30, true, null, Answers.<Bitmap>after(cancelled));
		Version.CURRENT.cancelAllRequests();
		cancelled.countDown();
		assertTrue(answers.none(1000));
	}

	@Test
	public void submitsACommentAndAPicture() throws Exception {
		// The comment carries a user profile, a rating of 4, the current time, a title, an author,
		// an e-mail address, two flags, a text and a null last value.
		Version.CURRENT.submitComment("talrira:/1003", new Item.Comment(Item.Comment.UserProfile.ON_BUSINESS, 4,
				System.currentTimeMillis(), "Calme", "Paul", "paul@example.org", true, false, "Bien situé.", null));
		Requests.SubmitEvent comment = answers.next(Requests.SubmitEvent.class);
		assertTrue(comment.success && !comment.isPicture);
		Version.CURRENT.submitPicture("talrira:/1003", "Façade", "Paul", new byte[]{1, 2, 3});
		Requests.SubmitEvent picture = answers.next(Requests.SubmitEvent.class);
		assertTrue(picture.success && picture.isPicture);

		// Reloaded after both submits: the posted comment comes first and the uploaded picture
		// last, with a URL under the upload prefix.
		Sheet.Detailed sheet = answers.load("/1003");
		Item.Comment posted = sheet.getComments()[0];
		assertEquals("Calme", posted.getTitle());
		assertEquals("Bien situé.", posted.getTextMessage());
		assertEquals(Item.Comment.UserProfile.ON_BUSINESS, posted.getAuthorUserProfile());
		Sheet.Picture last = sheet.getPictures()[sheet.getPictures().length - 1];
		assertEquals("Paul", last.getAuthor());
		assertTrue(last.getUrl().startsWith("https://prod.server.example/media/upload-"));
	}
}
