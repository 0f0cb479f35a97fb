package fr.talrira.core;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import fr.talrira.NotificationService;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;

/**
 * The application. It starts what the app needs and keeps the settings that the side menu brings
 * (SideMenu.Detailed events and SideMenu.ZonesEvent on Events.MAIN), with defaults from the
 * resources until they come.
 */
public class App extends Application implements ApplicationContext {
	private static App sInstance;

	public static App get() {
		return sInstance;
	}

	public static ApplicationContext getI() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		Events.MAIN.register(this);
		// Robolectric, the app's host here, makes an App for each test in one process: Version stays started.
		if(!Events.MAIN.isRegistered(Version.CURRENT))
			Version.CURRENT.start();
		Selection.MANAGER.start();
		OfflineMap.DATA.start();
		startService(new Intent(this, NotificationService.class));
		// The offline data is read when it is asked for: the offline source is ready now.
		Events.MAIN.post(Version.OfflineStartedEvent.INSTANCE);
	}

	public String getSource() {
		return getString(R.string.app);
	}

	@Override
	public String getUuid() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String uuid = preferences.getString("UUID", "");
		if(uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString("UUID", uuid).apply();
		}
		return uuid;
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	@Override
	public boolean isTesting() {
		return getResources().getBoolean(R.bool.testing);
	}

	@Override
	public String getDeviceSelector() {
		return getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
	}

	@Override
	public boolean lookupDataInAssets() {
		return getResources().getBoolean(R.bool.lookup_data_in_assets);
	}

	public void onEvent(SideMenu.Detailed.NamesEvent event) {
		Names.DIFFUSION_DOMAINE.mValues.put(event.source, event.diffusionDomain);
	}

	public void onEvent(SideMenu.Detailed.AppColorsEvent event) {
		Colors.MAIN.mValues.put(event.source, event.main);
		Colors.NAVIGATION_FOREGROUND.mValues.put(event.source, event.navigationFg);
	}

	public void onEvent(SideMenu.Detailed.OptionsEvent event) {
		Options.COMMENTS_DISABLED.mValue = event.disableComments;
		Options.BOOKING_NEEDS_ACCOUNT.mValue = event.bookingNeedsAccount;
	}

	public void onEvent(SideMenu.Detailed.LinksEvent event) {
		Links.APP.mUrl = event.app;
	}

	public void onEvent(SideMenu.Detailed.AppLangsEvent event) {
		Languages.SUPPORTED.mCodes = event.codes;
		Languages.SUPPORTED.mFallback = event.fallback;
	}

	public void onEvent(SideMenu.Detailed.AppImagesEvent event) {
		Images.DEFAULT.mUrl = event.url;
	}

	public void onEvent(SideMenu.Detailed.GeoLocationEvent event) {
		Geolocation.CENTER.mValues.put(event.source, new float[]{event.centerLat, event.centerLng});
		Geolocation.EXTENT.mValues.put(event.source, new float[]{event.extentLat, event.extentLng});
	}

	public void onEvent(SideMenu.ZonesEvent event) {
		Sources.ZONES.mName = event.name;
		Sources.ZONES.mZones = event.zones;
	}

	/** Names of each source: its public web domain. */
	public enum Names {
		DIFFUSION_DOMAINE;

		private final Map<String, String> mValues = new ConcurrentHashMap<>();

		/** Null while unknown. */
		public String get(String source) {
			return source == null ? null : mValues.get(source);
		}
	}

	/** The zones of the app's area. */
	public enum Sources {
		ZONES;

		private volatile String mName;
		private volatile SideMenu.Zone[] mZones = new SideMenu.Zone[0];

		public SideMenu.Zone[] get() {
			return mZones;
		}

		/** The zone whose label is the source, or null. */
		public SideMenu.Zone get(String source) {
			for(SideMenu.Zone zone : mZones)
				if(zone.label.equals(source))
					return zone;
			return null;
		}

		public String getGlobalZoneName() {
			return mName != null ? mName : App.get().getString(R.string.all_zones);
		}
	}

	/** Colours of each source. */
	public enum Colors {
		MAIN(R.color.main), NAVIGATION_FOREGROUND(R.color.navigation_foreground);

		private final int mDefault;
		private final Map<String, Integer> mValues = new ConcurrentHashMap<>();

		Colors(int defaultRes) {
			mDefault = defaultRes;
		}

		public int getColor(String source) {
			Integer color = source == null ? null : mValues.get(source);
			return color != null ? color : App.get().getResources().getColor(mDefault);
		}
	}

	public enum Options {
		COMMENTS_DISABLED, BOOKING_NEEDS_ACCOUNT;

		private volatile boolean mValue;

		public boolean get() {
			return mValue;
		}
	}

	public enum Links {
		APP;

		private volatile String mUrl;

		public String getUrl() {
			return mUrl != null ? mUrl : App.get().getString(R.string.app_url);
		}
	}

	public enum Languages {
		SUPPORTED;

		private volatile Set<String> mCodes;
		private volatile String mFallback;

		/** The device's language when the app has it, else the fallback language. */
		public String getNativeOrFallbackCode() {
			String[] defaults = App.get().getResources().getStringArray(R.array.languages);
			Set<String> codes = mCodes != null ? mCodes : new HashSet<>(Arrays.asList(defaults));
			String device = Locales.toCode(Locale.getDefault());
			if(codes.contains(device))
				return device;
			return mFallback != null ? mFallback : defaults[0];
		}
	}

	public enum Images {
		DEFAULT;

		private volatile String mUrl;

		/** The picture shown for an item that has none; null while unknown. */
		public String getUrl() {
			return mUrl;
		}
	}

	/** The centre and extent of each source's area, in degrees. */
	public enum Geolocation {
		CENTER(R.string.center_latitude, R.string.center_longitude),
		EXTENT(R.string.extent_latitude, R.string.extent_longitude);

		private final int mLatitudeRes, mLongitudeRes;
		private final Map<String, float[]> mValues = new ConcurrentHashMap<>();

		Geolocation(int latitudeRes, int longitudeRes) {
			mLatitudeRes = latitudeRes;
			mLongitudeRes = longitudeRes;
		}

		public float getLatitude(String source) {
			float[] value = source == null ? null : mValues.get(source);
			return value != null ? value[0] : Float.parseFloat(App.get().getString(mLatitudeRes));
		}

		public float getLongitude(String source) {
			float[] value = source == null ? null : mValues.get(source);
			return value != null ? value[1] : Float.parseFloat(App.get().getString(mLongitudeRes));
		}
	}

	/** A stand-in for an analytics service: each event is written to the log. */
	public static final class Analytics {
		public enum Action { CALL, EMAIL, WEB, COMPASS, DIRECTIONS, VIEW_PHOTOS, VIEW_COUPON_DETAILS, READ_COMMENTS, BOOK_ONLINE }

		public static final class Tracker {
			public static void postEvent(Item item, Action action) {
				Log.i("Analytics", action + " " + item);
			}
		}
	}
}
