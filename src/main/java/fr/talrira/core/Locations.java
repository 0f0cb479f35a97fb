package fr.talrira.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Locale;

/**
 * The user's location, from the system's LocationManager: passive updates between register and
 * unregister, GPS between registerActive and unregisterActive (both counted, so that each caller
 * can stop its own). Each fix is posted as a Locations.Event on Events.GEOLOCATION.
 */
public enum Locations implements LocationListener {
	LISTENER;

	public static final class Event implements Events.Event {
		public final Location location;

		public Event(Location location) {
			this.location = location;
		}
	}

	public static final class Coordinates {
		public final float latitude, longitude;

		public Coordinates(float latitude, float longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	private int mPassiveCount, mActiveCount;
	private volatile Location mLocation;
	private Location mDefault;
	private final Location mNoFix = newLocation(Double.NaN, Double.NaN);

	private static Location newLocation(double latitude, double longitude) {
		Location location = new Location("default");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	public synchronized void register() {
		if(mPassiveCount++ == 0)
			request(LocationManager.PASSIVE_PROVIDER);
	}

	public synchronized void unregister() {
		if(mPassiveCount > 0 && --mPassiveCount == 0)
			update();
	}

	public synchronized void registerActive() {
		if(mActiveCount++ == 0)
			request(LocationManager.GPS_PROVIDER);
	}

	public synchronized void unregisterActive() {
		if(mActiveCount > 0 && --mActiveCount == 0)
			update();
	}

	private static LocationManager manager() {
		return (LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE);
	}

	private void request(String provider) {
		try {
			manager().requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		} catch(SecurityException | IllegalArgumentException e) {
			// No permission or no such provider: no fix comes from it.
		}
	}

	/** Drops the updates of the providers that nobody asks for any longer. */
	private void update() {
		manager().removeUpdates(this);
		if(mPassiveCount > 0)
			request(LocationManager.PASSIVE_PROVIDER);
		if(mActiveCount > 0)
			request(LocationManager.GPS_PROVIDER);
	}

	/** The last fix, or a location with NaN coordinates when there is none. */
	public Location getLocation() {
		Location location = mLocation;
		return location != null ? location : mNoFix;
	}

	/**
	 * The last fix, else the system's last known location (from any app), if it is no older than
	 * maxAge at now, else null.
	 */
	public Location getLocation(long now, long maxAge) {
		Location location = mLocation;
		try {
			if(location == null)
				location = manager().getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch(SecurityException e) {
			// No permission: no fix.
		}
		return location != null && now - location.getTime() <= maxAge ? location : null;
	}

	/** The last fix, else the default location: never null. */
	public Location getLocationOrOverride() {
		Location location = mLocation;
		return location != null ? location : getDefaultLocation();
	}

	/** The centre of the app's area. The same object is returned while the centre is unchanged. */
	public synchronized Location getDefaultLocation() {
		String source = App.get().getSource();
		float lat = App.Geolocation.CENTER.getLatitude(source), lng = App.Geolocation.CENTER.getLongitude(source);
		if(mDefault == null || mDefault.getLatitude() != lat || mDefault.getLongitude() != lng)
			mDefault = newLocation(lat, lng);
		return mDefault;
	}

	public static String formatDistance(float meters) {
		if(meters < 1000)
			return Math.round(meters) + " m";
		return String.format(Locale.getDefault(), meters < 10000 ? "%.1f km" : "%.0f km", meters / 1000f);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		Events.GEOLOCATION.post(new Event(location));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
