/*
 * Each test places a fix before the service starts (fixAt, a last-known location) or after it
 * (moveTo, a simulated update handled on the main looper). It then calls start(), which builds the
 * service once from the intent App queued, sends a start command and waits until the service posts
 * one more answer on Events.DATA. Assertions read the shadows of the notification, alarm and
 * location managers. mService and mAnswers carry over between starts within a test, and tearDown
 * destroys the service.
 */
package fr.talrira;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;


import fr.talrira.core.Events;
import fr.talrira.core.LastFix;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NotificationService started as Android starts it, with the points of the replacement server: today's
 * points of the app for an English phone are the start of a route on place Bellecour (trigger radius
 * 200 m, forget radius 1500 m) and a feast 45 km away.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private static final String ROUTE = "talrira:/routes/12";
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Shadows of the application's own managers, so the assertions see the listeners and
	 * notifications that the service registered through the same application.
	 */
	private final ShadowLocationManager mLocations = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
	private final ShadowNotificationManager mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
	private ServiceController<NotificationService> mService;
	/**
	 * Raised by onEventMainThread; start() compares it with its value before the start command.
	 */
	private int mAnswers;

	/** Locations keeps its last fix for the whole run: there is none yet. */
	@Before
	public void setUp() throws Exception {
		server.ReplacementServer.start();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Clearing the shared fix keeps a position from an earlier test from deciding this one.
		LastFix.set(null);
	}

	@After
	public void tearDown() {
		if(mService != null)
			mService.destroy();
	}

	/** A fix that many metres north of the route's start. */
	private static Location at(double metres) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// 111195 m per degree of latitude (mean Earth radius × π / 180), so 1400 m adds about
		// 0.01259°; the longitude is fixed, so the distance is measured purely northward.
		here.setLatitude(45.7578 + metres / 111195);
		here.setLongitude(4.832);
		here.setTime(System.currentTimeMillis());
		return here;
	}

	private void moveTo(double metres) {
		mLocations.simulateLocation(at(metres));
		// Idling runs the location callback on the main thread before the caller asserts.
		shadowOf(getMainLooper()).idle();
	}

	/** Where the device was last seen, by any app, before the service starts. */
	private void fixAt(double metres) {
		mLocations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, at(metres));
	}

	/** The service's answers from the notifications server, on the main thread after the service's. */
	public void onEventMainThread(Events.Event event) {
		// Only events whose class is nested in NotificationService count; anything else posted on
		// DATA is ignored.
		if(event.getClass().getEnclosingClass() == NotificationService.class)
			mAnswers++;
	}

	/** Starts the service (with the intent that App's start gave), then waits for the points. */
	private void start() throws InterruptedException {
		// Built once per test, so a second start() sends a second start command to the same
		// instance; getNextStartedService takes the intent that App queued.
		if(mService == null)
			mService = Robolectric.buildService(NotificationService.class, shadowOf(mApp).getNextStartedService()).create();
		int answers = mAnswers;
		Events.DATA.register(this);
		mService.startCommand(0, 1);
		// Waits at most 500 × 20 ms = 10 s; the assertion then requires exactly one new answer for
		// this start.
		for(int i = 0; i < 500 && mAnswers == answers; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		Events.DATA.unregister(this);
		assertEquals("the points came", answers + 1, mAnswers);
	}

	private int listeners(String provider) {
		return mLocations.getLocationUpdateListeners(provider).size();
	}

	@Test
	public void aStartSchedulesTheNextRunAndFetchesThePoints() throws Exception {
		fixAt(0);
		assertEquals("App starts it", NotificationService.class.getName(), shadowOf(mApp).peekNextStartedService().getComponent().getClassName());
		long now = System.currentTimeMillis();
		start();
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		// Two starts leave one alarm, so the second replaced the first instead of adding to it; it
		// must fire about 30 minutes after the first start, within 10 s.
		assertEquals("each start replaces the next run", 1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, next.getType());
		assertEquals(now + 30 * 60000, next.getTriggerAtMs(), 10000);
		assertTrue(shadowOf(next.operation).isServiceIntent());
		assertEquals(NotificationService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		// The notification's tag is the route's full id and its id is 2; the size check shows the
		// feast 45 km away was not notified.
		Notification route = mNotifications.getNotification(ROUTE, 2);
		assertEquals("only today's points of the app, language and device", 1, mNotifications.size());
		assertEquals("Talrira", route.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Un parcours commence place Bellecour", route.extras.getString(Notification.EXTRA_TEXT));
		// From Android 8 on, the system drops a notification without a channel from an app that targets 26 or more.
		assertTrue("shown on a device", route.getChannelId() != null || mApp.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);
	}

	@Test
	public void notifiesInsideTheTriggerRadiusOnceInSixHoursAndForgetsBeyondTheForgetRadius() throws Exception {
		// 150 m lies inside the 200 m trigger radius.
		fixAt(150);
		start();
		assertEquals(1, mNotifications.size());
		((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		start();
		assertEquals("not again within six hours", 0, mNotifications.size());

		// Backdating the stored time for this route to seven hours ago puts it past the six-hour
		// gap, so the next start notifies again.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putLong("NOTIFICATION_talrira:_routes_12", System.currentTimeMillis() - 7 * 3600000).apply();
		start();
		assertEquals("again after six hours", 1, mNotifications.size());
		// 1400 m is still inside the 1500 m forget radius, so the notification stays; 1600 m is
		// beyond it, so the notification is cancelled.
		moveTo(1400);
		assertEquals("inside the forget radius", 1, mNotifications.size());
		moveTo(1600);
		assertEquals("beyond it", 0, mNotifications.size());
	}

	@Test
	public void listensByGpsWithinAKilometreOfAPointElsePassively() throws Exception {
		// At 1200 m only a passive listener is registered; 900 m switches to GPS but is still
		// beyond the 200 m trigger radius; 1100 m switches back.
		fixAt(1200);
		start();
		assertEquals(1, listeners(LocationManager.PASSIVE_PROVIDER));
		assertEquals(0, listeners(LocationManager.GPS_PROVIDER));
		moveTo(900);
		assertEquals(0, listeners(LocationManager.PASSIVE_PROVIDER));
		assertEquals(1, listeners(LocationManager.GPS_PROVIDER));
		assertEquals("outside the trigger radius", 0, mNotifications.size());
		moveTo(1100);
		assertEquals(1, listeners(LocationManager.PASSIVE_PROVIDER));
		assertEquals(0, listeners(LocationManager.GPS_PROVIDER));
	}

	@Test
	public void stopsWhenNothingIsLeftToWatch() throws Exception {
		// No fixAt here and LastFix is cleared, so the service has no position at all.
		start();
		assertTrue("without a fix", shadowOf(mService.get()).isStoppedBySelf());
		assertEquals(0, listeners(LocationManager.PASSIVE_PROVIDER) + listeners(LocationManager.GPS_PROVIDER));
		assertEquals(0, mNotifications.size());
	}

	@Test
	public void aTapOpensTheItemOfThePoint() throws Exception {
		fixAt(0);
		start();
		// Sending the content intent records an activity start, which is then built into a real
		// MainActivity.
		mNotifications.getNotification(ROUTE, 2).contentIntent.send();
		Intent tap = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(ROUTE, tap.getDataString());
		assertTrue(tap.getBooleanExtra("NOTIFICATION", false));
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// Polls up to 200 × 50 ms = 10 s for the fragment in R.id.content, since it is shown only
		// after the item loads.
		for(int i = 0; i < 200 && opened.getSupportFragmentManager().findFragmentById(R.id.content) == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(ROUTE, ((ItemFragment<?>) opened.getSupportFragmentManager().findFragmentById(R.id.content)).getFullId());
	}

	/** Ids come bare, under a zone, or full: each names an item of a source, "/home" when it has no path. */
	@Test
	public void fullIds() {
		// A bare id takes the app's own source; a zone replaces that source, with or without a
		// leading slash; a full id is kept even when a zone is given; an empty path becomes
		// "/home".
		assertEquals("talrira:/1001", NotificationService.fullId(mApp, "1001", null));
		assertEquals("beaujolais:/1004", NotificationService.fullId(mApp, "/1004", "beaujolais"));
		assertEquals("beaujolais:/1004", NotificationService.fullId(mApp, "1004", "beaujolais"));
		assertEquals(ROUTE, NotificationService.fullId(mApp, ROUTE, "beaujolais"));
		assertEquals("talrira:/home", NotificationService.fullId(mApp, "talrira:/", null));
		assertEquals("beaujolais:/home", NotificationService.fullId(mApp, "beaujolais:", null));
		assertEquals("talrira:/home", NotificationService.fullId(mApp, "/", null));
	}
}
