/*
 * Defines the side-menu item types and the immutable event payloads that carry app-wide
 * configuration: names, API credentials, account feature flags, options, links, languages, colors,
 * images, map area, banners and zones. Each payload class stores its constructor arguments in
 * final fields. Only AppColorsEvent does extra work, replacing unset colors with defaults, some
 * taken from other colors it has already resolved. Zone is the one mutable type, because more
 * coordinate arrays can be appended after construction.
 */
package fr.talrira.core.types;

import android.graphics.Color;
import android.net.Uri;

import fr.talrira.core.Events;
import fr.talrira.core.Locations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface SideMenu extends Item {
	public interface Overview extends SideMenu, Item.Overview {}

	/**
	 * The detailed variant adds getContent and nests the configuration events, so they are
	 * referenced as SideMenu.Detailed.NamesEvent and so on.
	 */
	public interface Detailed extends SideMenu, Item.Detailed {
		public static final class NamesEvent implements  Events.Event {
			public final String source, appName, clientName, diffusionDomain;
			public NamesEvent(String source, String appName, String clientName, String diffusionDomain) {
				this.source = source; this.appName = appName; this.clientName = clientName; this.diffusionDomain = diffusionDomain;
			}
		}
		public static final class ApiEvent implements Events.Event {
			public final String source, token, login, password, destination, server;
			public final String dateUserTerms;
			public ApiEvent(String source, String token, String login, String password, String destination, String server, String dateUserTerms) {
				this.source = source; this.token = token; this.login = login;
				this.password = password; this.destination = destination;
				this.server = server; this.dateUserTerms = dateUserTerms;
			}
		}
		/**
		 * Each flag is stored exactly as passed, with no defaults or checks between them.
		 */
		public static final class AccountFeaturesEvent implements Events.Event {
			public final boolean login, profile, bookmark, planning, tickets, people, alerts;
			public AccountFeaturesEvent(boolean login, boolean profile, boolean bookmark, boolean planning, boolean tickets, boolean people, boolean alerts) {
				this.login = login; this.profile = profile;
				this.bookmark = bookmark; this.planning = planning; this.tickets = tickets;
				this.people = people; this.alerts = alerts;
			}
		}
		public static final class OptionsEvent implements Events.Event {
			public final boolean disableComments, bookingNeedsAccount;
			public OptionsEvent(boolean disableComments, boolean bookingNeedsAccount) {
				this.disableComments = disableComments; this.bookingNeedsAccount = bookingNeedsAccount;
			}
		}
		public static final class LinksEvent implements Events.Event {
			public final String app, all, website;
			public LinksEvent(String app, String all, String website) {
				this.app = app; this.all = all; this.website = website;
			}
		}
		/**
		 * The set reference is stored as given, so later changes made through the caller's set
		 * show up here.
		 */
		public static final class AppLangsEvent implements Events.Event {
			public final Set<String> codes;
			public final String fallback;
			public AppLangsEvent(Set<String> codes, String fallback) {
				this.codes = codes; this.fallback = fallback;
			}
		}
		public static final class AppColorsEvent implements Events.Event {
			public final String source;
			public final int main, alternate;
			public final int navigationBg, navigationFg;
			public final int menuBg, menuFg, menuSelBg, menuSelFg, menuIcon, menuSelIcon, menuSeparator;
			public final int submenuBg, submenuFg, submenuSelBg, submenuSelFg, submenuSeparator;
			public final int menuSelector, submenuSelector;
			public final int accountBg, accountFg, accountFeatureBg, accountFeatureFg, accountFeatureSeparator;
			public final int zonesTitleBg, zoneTitleBg, zoneSeparator;

			/**
			 * Every color argument except menuIcon and menuSelIcon treats 0 as unset. Because 0 is
			 * also fully transparent black, that color can never be set explicitly for those
			 * fields.
			 */
			public AppColorsEvent(String source, int main, int alternate, int navigationBg, int navigationFg,
								  int menuBg, int menuFg, int menuSelBg, int menuSelFg, int menuIcon, int menuSelIcon, int menuSeparator,
								  int submenuBg, int submenuFg, int submenuSelBg, int submenuSelFg, int submenuSeparator,
								  int menuSelector, int submenuSelector,
								  int accountBg, int accountFg, int accountFeatureBg, int accountFeatureFg, int accountFeatureSeparator,
								  int zonesTitleBg, int zoneTitleBg, int zoneSeparator) {
				// Assignment order matters, because several defaults read fields resolved above
				// them. For example, menuSelBg copies this.menuBg, and submenuSelector copies
				// this.menuSelector. Moving a line above the field it reads would pick up that
				// field's initial 0.
				this.source = source;
				this.main = main;
				this.alternate = (alternate != 0) ? alternate : Color.parseColor("#ffeeeeee");
				this.navigationBg = (navigationBg != 0) ? navigationBg : Color.parseColor("#fff4f4f4");
				// The navigation foreground and, below, the selectors and account background fall
				// back to the main color. They are not fixed defaults.
				this.navigationFg = (navigationFg != 0) ? navigationFg : main;
				this.menuBg = (menuBg != 0) ? menuBg : Color.parseColor("#ffffffff");
				this.menuFg = (menuFg != 0) ? menuFg : Color.parseColor("#ff444444");
				this.menuSelBg = (menuSelBg != 0) ? menuSelBg : this.menuBg;
				this.menuSelFg = (menuSelFg != 0) ? menuSelFg : this.menuFg;
				// The icon colors use -1 as the unset marker instead of 0, so 0 is kept as given.
				// An unset icon follows the resolved menuFg, or menuSelFg for the selected icon.
				this.menuIcon = (menuIcon != -1) ? menuIcon : this.menuFg;
				this.menuSelIcon = (menuSelIcon != -1) ? menuSelIcon : this.menuSelFg;
				this.menuSeparator = (menuSeparator != 0) ? menuSeparator : Color.parseColor("#ffcccccc");
				this.submenuBg = (submenuBg != 0) ? submenuBg : Color.parseColor("#ffe3e3e3");
				this.submenuFg = (submenuFg != 0) ? submenuFg : Color.parseColor("#ff444444");
				this.submenuSelBg = (submenuSelBg != 0) ? submenuSelBg : this.submenuBg;
				this.submenuSelFg = (submenuSelFg != 0) ? submenuSelFg : this.submenuFg;
				this.submenuSeparator = (submenuSeparator != 0) ? submenuSeparator : Color.parseColor("#ffffffff");
				this.menuSelector = (menuSelector != 0) ? menuSelector : main;
				this.submenuSelector = (submenuSelector != 0) ? submenuSelector : this.menuSelector;
				this.accountBg = (accountBg != 0) ? accountBg : main;
				this.accountFg = (accountFg != 0) ? accountFg : Color.parseColor("#ffffffff");
				// With no explicit value, the account feature background is a light tint of main.
				// A pure red main of 0xffff0000 becomes rgb(255, 192, 192).
				this.accountFeatureBg = (accountFeatureBg != 0) ? accountFeatureBg : derive(main);
				this.accountFeatureFg = (accountFeatureFg != 0) ? accountFeatureFg : this.submenuFg;
				this.accountFeatureSeparator = (accountFeatureSeparator != 0) ? accountFeatureSeparator : this.submenuSeparator;
				this.zonesTitleBg = (zonesTitleBg != 0) ? zonesTitleBg : Color.parseColor("#fff4f4f4");
				this.zoneTitleBg = (zoneTitleBg != 0) ? zoneTitleBg : Color.parseColor("#ffe3e3e3");
				this.zoneSeparator = (zoneSeparator != 0) ? zoneSeparator : this.submenuSeparator;
			}
			/* Returns the color resulting from drawing 'argb' over
			 * a background with color 'rgb'.
			 */
			private int blendColor(int argb, int rgb_r, int rgb_g, int rgb_b) {
				// The standard over-operator with an opaque background: each channel is bg*(1-a) +
				// fg*a, rounded. The result is always fully opaque.
				float alpha_a = Color.alpha(argb) / 255f;
				rgb_r = Math.round(rgb_r * (1f - alpha_a) + Color.red(argb) * alpha_a);
				rgb_g = Math.round(rgb_g * (1f - alpha_a) + Color.green(argb) * alpha_a);
				rgb_b = Math.round(rgb_b * (1f - alpha_a) + Color.blue(argb) * alpha_a);
				return Color.rgb(rgb_r, rgb_g, rgb_b);
			}
			/* Derives a (lighter) color by drawing a mostly transparent
			 * version of a given color over white.
			 */
			private int derive(int color) {
				// Alpha 63 gives a weight of about 0.247. Over white, each channel becomes
				// 255*0.753 + c*0.247, so 0 maps to 192 and 255 stays 255.
				int transparentColor = Color.argb(63, Color.red(color), Color.green(color), Color.blue(color));
				return blendColor(transparentColor, 0xff, 0xff, 0xff);
			}
			/* Derives a transparent color from a given opaque one. */
			@SuppressWarnings("unused")
			private int derive(int color, float alpha) {
				// The cast truncates the scaled alpha, so 0.5 gives 127, not 128.
				return Color.argb((int) (alpha * 255f), Color.red(color), Color.green(color), Color.blue(color));
			}
			@SuppressWarnings("unused")
			private int derive(int color, int deltaPercent) {
				// Shifts only the HSV value (brightness) by deltaPercent/100. Hue and saturation
				// are kept.
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				float delta = deltaPercent/100f;
				// Darkens when the value exceeds the delta, otherwise brightens. With delta 10, a
				// value of 0.8 becomes 0.7 and 0.05 becomes 0.15.
				hsv[2] = (hsv[2] > delta) ? hsv[2] - delta : hsv[2] + delta;
				return Color.HSVToColor(hsv);
			}
		}
		public static final class AppImagesEvent implements Events.Event {
			public final String url;
			public AppImagesEvent(String url) {
				this.url = url;
			}
		}
		public static final class GeoLocationEvent implements Events.Event {
			public final String source;
			public final float centerLat, centerLng, extentLat, extentLng;
			public GeoLocationEvent(String source, float centerLat, float centerLng, float extentLat, float extentLng) {
				this.source = source;
				this.centerLat = centerLat; this.centerLng = centerLng;
				this.extentLat = extentLat; this.extentLng = extentLng;
			}
		}
		public static final class BannerEvent implements Events.Event {
			public final String fullId, url; // Either fullId or link is set.
			public final Uri link;
			public final long duration;
			/**
			 * This constructor is for an external link. It leaves fullId null.
			 */
			public BannerEvent(Uri link, String url, long duration) {
				this.fullId = null;
				this.link = link;
				this.url = url;
				this.duration = duration;
			}
			/**
			 * This constructor is for a reference by id. It leaves link null, so readers can tell
			 * the two kinds apart by which field is non-null.
			 */
			public BannerEvent(String fullId, String url, long duration) {
				this.fullId = fullId;
				this.link = null;
				this.url = url;
				this.duration = duration;
			}
		}
		/**
		 * Returns the overview items listed under this side-menu entry.
		 */
		public List<? extends Item.Overview> getContent();
	}

	/**
	 * A named area whose shape is one or more coordinate arrays. The label, name and term value
	 * are fixed, while the list of shapes grows through addCoordinates.
	 */
	public static final class Zone {
		public final String label, name, esTermValue;
		public final List<Locations.Coordinates[]> coordinates;
		public Zone(String label, String name, Locations.Coordinates[] coordinates, String esTermValue) {
			this.label = label; this.name = name;
			// Sized for the single array passed in, which is stored by reference rather than
			// copied.
			this.coordinates = new ArrayList<>(1);
			this.coordinates.add(coordinates);
			this.esTermValue = esTermValue;
		}
		/**
		 * Appends another shape to the same zone. This is not synchronized, so adding while
		 * another thread reads the list needs outside coordination.
		 */
		public void addCoordinates(Locations.Coordinates[] coordinates) {
			this.coordinates.add(coordinates);
		}
	}
	/**
	 * Groups zones under one name. The array is kept as passed, so its elements and their
	 * coordinate lists are shared with the caller.
	 */
	public static final class ZonesEvent implements Events.Event {
		public final String name;
		public final Zone[] zones;
		public ZonesEvent(String name, Zone[] zones) {
			this.name = name; this.zones = zones;
		}
	}
}
