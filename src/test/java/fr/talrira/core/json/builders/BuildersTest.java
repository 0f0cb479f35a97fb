/*
 * Builds items straight from the JSON files under stubs/server/data with Builder.Helper and checks
 * the fields they expose, without sending any request. The helpers data and sheet parse a file and
 * pick one entry by id. Other tests check how Online.JSONServer turns ids into URLs and
 * GenericBuilder forms full ids, how the type field chooses a builder, how listing pages add up,
 * and how a side menu build posts an AppColorsEvent on Events.MAIN and sets App values.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.SideMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules that the requests and the builders rest on, with the replacement server's data. */
@RunWith(RobolectricTestRunner.class)
public class BuildersTest {
	/**
	 * Parses the whole file on each call, relative to the working directory, and returns the first
	 * entry whose "id" matches; an absent id fails with an AssertionError naming it, and an entry
	 * without "id" makes getString throw.
	 */
	private static JSONObject data(String file, String id) throws Exception {
		// Each call returns a newly parsed object, so the put calls made on it by tests do not
		// carry over to other calls.
		JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data", file)), "UTF-8"));
		for(int i = 0; i < items.length(); i++)
			if(items.getJSONObject(i).getString("id").equals(id))
				return items.getJSONObject(i);
		throw new AssertionError(id);
	}

	private static Sheet.Detailed sheet(String id) throws Exception {
		// Builds a detailed sheet for app "talrira", with null for the second and last arguments.
		return Builder.Helper.buildDetailed("talrira", null, data("sheets.json", id), null);
	}

	@Test
	public void urlsAndFullIdsAreMadeFromIds() {
		Online.JSONServer server = Online.JSONServer.PRODUCTION_SERVER;
		// A full id "app:/path" gives server/app/en/phone/path?version=82: "talrira:/1001" becomes
		// ".../talrira/en/phone/1001?version=82".
		assertEquals("https://prod.server.example/talrira/en/phone/1001?version=82", server.idToUrl("talrira:/1001"));
		assertEquals("https://prod.server.example/talrira/en/phone/allsheets?version=82", server.idToUrl("talrira", "/allsheets"));
		// When the second argument is a full id of another zone, its zone replaces the app given
		// first.
		assertEquals("https://prod.server.example/beaujolais/en/phone/listings/places?version=82",
				server.idToUrl("talrira", "beaujolais:/listings/places"));
		// Ids with the slash before the colon, or with no slash right after it, must throw. fail
		// throws an AssertionError, which is not a RuntimeException, so it escapes the catch and
		// reports the input.
		for(String wrong : new String[]{"talrira/x:1", "talrira:x/1"}) {
			try {
				server.idToUrl(wrong);
				fail(wrong);
			} catch(RuntimeException expected) {
			}
		}
		// A bare id gets "talrira:/" in front, a leading slash is not doubled, and a full id of
		// another zone is kept as is.
		assertEquals("talrira:/1001", GenericBuilder.fullId("talrira", "1001"));
		assertEquals("talrira:/home", GenericBuilder.fullId("talrira", "/home"));
		assertEquals("beaujolais:/x", GenericBuilder.fullId("talrira", "beaujolais:/x"));
	}

	@Test
	public void typesPickTheBuilder() throws Exception {
		assertTrue(Builder.Helper.buildOverview("talrira", null, new JSONObject().put("type", "quiz")) instanceof fr.talrira.core.types.Quiz);
		// getClass equality requires exactly GenericBuilder.Overview, not a subclass.
		assertEquals(GenericBuilder.Overview.class, Builder.Helper.buildOverview("talrira", null, new JSONObject().put("type", "listing")).getClass());
		try {
			// A quiz can be built as an overview but not as a detailed item, which throws
			// IllegalArgumentException.
			Builder.Helper.buildDetailed("talrira", null, new JSONObject().put("type", "quiz"), null);
			fail();
		} catch(IllegalArgumentException expected) {
		}
	}

	@Test
	public void overviewFields() throws Exception {
		// The flag is added as the string "YES" to the parsed entry before the build.
		Item.Overview restaurant = Builder.Helper.buildOverview("talrira", null, data("sheets.json", "1001").put("can_display_as_menu", "YES"));
		assertTrue(restaurant.canDisplayAsMenu() && restaurant.hasDeals());
		assertEquals(4, restaurant.getRating());
		assertEquals(2, restaurant.getRatingCount());
		assertEquals(45.7691f, restaurant.getLatitude(), 0);
		assertEquals("Lyon", restaurant.getLocationName());
		assertEquals(38, ((Sheet.Overview) restaurant).getFairguestRatingReviewCount());
		Item.Overview fete = Builder.Helper.buildOverview("talrira", null, data("sheets.json", "1004"));
		assertFalse(fete.canDisplayAsMenu() || fete.hasDeals());
		// A sheet without ratings reports -1.
		assertEquals(-1, fete.getRating());
		assertEquals(Dates.longValue("2027-09-19"), fete.getEndTime());
		assertEquals("https://prod.server.example/media/place.png", fete.getImageUrl());
		assertEquals(Sheet.Category.CLIPP_CITY, ((Sheet.Overview) Builder.Helper.buildOverview("talrira", null, data("sheets.json", "1002"))).getCategory());
	}

	@Test
	public void sheetContactsRatingsAndMedia() throws Exception {
		Sheet.Detailed restaurant = sheet("1001"), museum = sheet("1002"), hotel = sheet("1003");
		// The expected URL has its space percent-encoded as %20.
		assertEquals("https://www.bouchon-traboules.example/la%20carte", restaurant.getWebsiteUrl());
		assertEquals("https://www.lyon-guide.example/musee-de-la-soie", museum.getShareUrl());
		assertTrue(museum.canLinkToApp() && !hotel.canLinkToApp());
		assertEquals("https://booking.lyon-guide.example/hotel-des-deux-rives", hotel.getBookingUrl());
		assertArrayEquals(new int[]{70, 35, 12, 5, 2}, restaurant.getFairguestRatings());
		// Comparing keySet() with a list checks order too, so the map must keep the order of the
		// JSON.
		assertEquals(Arrays.asList("accueil chaleureux", "cuisine généreuse", "bon rapport qualité-prix"),
				Arrays.asList(restaurant.getFairguestExpressions().keySet().toArray()));
		assertTrue(restaurant.isFairguestRatingValid());
		assertFalse(hotel.isFairguestRatingValid());
		// The label's icon character is compared as is.
		assertEquals('\ue651', hotel.getLabelRatings()[0].getImageChar());
		assertEquals(3, hotel.getLabelRatings()[1].getRating());
		assertEquals(Sheet.Video.Origin.VIMEO, museum.getVideos()[1].getOrigin());
		assertEquals("x7q2k4n", museum.getVideos()[2].getOriginId());
		assertEquals("https://prod.server.example/media/audioguide-soie.mp3", museum.getAudioUrls()[0]);
		assertEquals("Musée de la Soie", museum.getPictures()[0].getAuthor());
		assertEquals(1, hotel.getLogos().length);
	}

	@Test
	public void sheetHoursPricesAndServices() throws Exception {
		Sheet.Detailed restaurant = sheet("1001"), museum = sheet("1002"), hotel = sheet("1003");
		// Index 1 is the second Monday period.
		Sheet.BusinessHours2.Period[] monday = restaurant.getBusinessHours2()[0].getMondayPeriods();
		assertEquals("19:00", monday[1].getStart());
		assertEquals("22:30", monday[1].getEnd());
		assertEquals("10:00 - 18:30", museum.getBusinessHours70()[0].getEverydayPeriods()[0]);
		assertEquals("Ouverture", hotel.getBusinessHours()[0].getLabel());
		// The hotel has labelled hours but no BusinessHours2, which comes back as null.
		assertNull(hotel.getBusinessHours2());
		assertEquals("19 €", restaurant.getPrices()[0].getValue());
		assertEquals("89 – 149 €", hotel.getPrices()[0].getValue());
		assertEquals(Arrays.asList("Parking privé", "Petit déjeuner", "Animaux acceptés"), Arrays.asList(hotel.getServices()[0].getValues()));
		assertNull(hotel.getAccessibilities()[1].getValue());
		assertEquals("Virement", hotel.getAcceptedPayments()[1].getName());
		assertEquals(Locales.Languages.SPANISH, hotel.getSpokenLanguages()[3]);
		assertEquals(60, hotel.getGroupCapacity().getMaxCapacity());
		assertEquals("https://www.instagram.com/bouchon.traboules.example", restaurant.getSocialMediaLinks().get(Sheet.SocialMedia.INSTAGRAM));
	}

	@Test
	public void listingPagesAddUp() throws Exception {
		// The count says 4 while the content holds two entries, so the listing has more to load
		// and is not a single page.
		JSONObject json = new JSONObject().put("type", "listing").put("id", "listings/places").put("count", 4)
				.put("content", new JSONArray().put(data("sheets.json", "1001")).put(data("sheets.json", "1002")));
		Listing.Detailed listing = Builder.Helper.buildDetailed("talrira", null, json, null);
		assertTrue(listing.hasMore() && !listing.isSinglePage());
		// json.put changes the same object, so each later build sees the new count and content.
		Listing.Detailed rest = Builder.Helper.buildDetailed("talrira", null, json.put("count", 3), null);
		listing.addPage(rest.getPages().get(0));
		assertFalse(listing.hasMore());
		// Replacing page 1 with an empty page whose count is 1 keeps two pages, and getCount()
		// then reports 1, the count of the replacing listing.
		listing.replacePages(1, Builder.Helper.<Listing.Detailed>buildDetailed("talrira", null, json.put("count", 1)
				.put("content", new JSONArray()), null));
		assertEquals(2, listing.getPages().size());
		assertEquals(1, listing.getCount());
	}

	@Test
	public void sideMenuColoursLeftOutTakeTheirDefaults() throws Exception {
		final List<SideMenu.Detailed.AppColorsEvent> colours = new CopyOnWriteArrayList<>();
		// A plain object whose public onEvent method takes the event type is registered on the
		// bus.
		Object listener = new Object() {
			public void onEvent(SideMenu.Detailed.AppColorsEvent event) {
				colours.add(event);
			}
		};
		// Registered only around the build, so the events caught come from this build.
		Events.MAIN.register(listener);
		// menus.json is keyed by app id.
		JSONObject menus = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/menus.json")), "UTF-8"));
		SideMenu.Detailed menu = Builder.Helper.buildDetailed("beaujolais", null, menus.getJSONObject("beaujolais"), null);
		Events.MAIN.unregister(listener);
		assertEquals("Que faire ?", menu.getContent().get(0).getName());
		SideMenu.Detailed.AppColorsEvent event = colours.get(0);
		// The navigation colour comes from the menu, while menuSelIcon, left out, takes its
		// default.
		assertEquals(0xff6a1b9a, event.navigationFg);
		assertEquals(0xff444444, event.menuSelIcon);
		// The build also sets the App colour and map centre for "beaujolais".
		assertEquals(0xff6a1b9a, App.Colors.NAVIGATION_FOREGROUND.getColor("beaujolais"));
		assertEquals(46.1f, App.Geolocation.CENTER.getLatitude("beaujolais"), 0);
	}
}
