/*
 * Builds the launcher intent and optional last-known fix from system properties, sets up
 * MainActivity, then creates every service that startup queued and gives each one start command.
 * It lets the main looper run for about five seconds, then dumps the visible text depth-first,
 * renders the decor view into a PNG and lists each notification with the data of the intent it
 * opens. The server starts first and the fix is placed before the activity is set up, so startup
 * already finds both.
 */
package fr.talrira;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import fr.talrira.ui.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app the way Android does, in Robolectric: App, then MainActivity from its launcher
 * intent, with the full id of system property "item" as the intent's data when given, and the
 * services that the app starts; "location" ("latitude,longitude") is where the device was last seen.
 * It prints the screen's visible text and the notifications, and writes a picture of the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		server.ReplacementServer.start();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String item = System.getProperty("item");
		if(item != null && !item.isEmpty())
			intent.setData(Uri.parse(item));
		String location = System.getProperty("location");
		if(location != null && !location.isEmpty()) {
			// The permission is granted only when a location is given. The value is split on its
			// comma: "45.75,4.83" gives latitude 45.75 and longitude 4.83, and a value without a
			// comma throws.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(Double.parseDouble(location.split(",")[0]));
			here.setLongitude(Double.parseDouble(location.split(",")[1]));
			here.setTime(System.currentTimeMillis());
			// Stored under the passive provider, so this is the fix a last-known-location query
			// for that provider returns.
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
		}
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Polls the started-service queue until it is empty, so a service started while another is
		// being created is also run. Each one is built from its component's class name and gets
		// start id 1.
		for(Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
					.create().startCommand(0, 1);
		// Fifty rounds of 100 ms real sleep plus 100 ms of looper time: work on other threads can
		// finish and post, and the main thread then handles what they posted.
		for(int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("---- screen text ----");
		printText(root);
		// The bitmap has the decor view's laid-out size; the native graphics mode on the class
		// makes the drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- notifications ----");
		for(Notification notification : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println(notification.extras.getString(Notification.EXTRA_TEXT) + " -> " + shadowOf(notification.contentIntent).getSavedIntent().getDataString());
		System.out.println("---- picture: " + png.getAbsolutePath());
	}

	/**
	 * Skips a view that is not visible together with its whole subtree, prints non-empty TextView
	 * text, and descends into groups in child order.
	 */
	private static void printText(View view) {
		if(view.getVisibility() != View.VISIBLE)
			return;
		if(view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
