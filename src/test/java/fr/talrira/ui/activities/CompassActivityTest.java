/*
 * Drives CompassActivity with a shadow rotation sensor, a simulated location and a shadow camera.
 * setUp adds the sensor and clears LastFix before every test, so a fix left by an earlier test
 * cannot change what is shown. turnTo builds a rotation vector event for a phone lying flat and
 * sends it to the sensor's listeners; the tests then check the title, the marker and the two
 * arrows. Other tests check that the camera is released on pause and previews again on resume,
 * that a missing extra finishes the activity, and that a saved state brings back the target.
 */
package fr.talrira.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;


import fr.talrira.core.LastFix;
import fr.talrira.ui.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	private final SensorManager mSensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * The same sensor instance is added to the manager and set on every event, so the activity's
	 * listeners receive them.
	 */
	private final Sensor mRotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

	/** The device has a rotation vector sensor, and no fix yet: Locations keeps its last one for the whole run. */
	@Before
	public void setUp() throws Exception {
		shadowOf(mSensors).addSensor(mRotation);
		// Without this reset the first check, with no fix, could see a location from another test.
		LastFix.set(null);
	}

	/** What SheetView sends for a place about 1.5 km north of the user. */
	private Intent toTower() {
		// Only the latitude differs from the fix set later: 48.87 − 48.8566 = 0.0134°, about 111
		// km a degree, so about 1.49 km, shown as 1.5 km.
		return new Intent(mApp, CompassActivity.class).putExtra("label", "Tower").putExtra("lat", 48.87f).putExtra("lng", 2.3522f);
	}

	/** A phone lying flat, its top toward the azimuth in degrees. */
	private void turnTo(double azimuth) {
		// A rotation about the vertical axis by an angle θ is the quaternion (0, 0, sin θ/2, cos
		// θ/2); the minus sign turns the phone clockwise, the way the azimuth grows. For 90°: half
		// ≈ 0.785 rad, values {0, 0, −0.707, 0.707, 0}.
		double half = Math.toRadians(azimuth) / 2;
		float[] rotation = {0, 0, (float) -Math.sin(half), (float) Math.cos(half), 0};
		// The shadow hands the event to the registered listeners at once, so the views can be
		// checked on the next line.
		shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mRotation).setValues(rotation).build());
	}

	@Test
	public void followsTheHeadingAndTheLocation() {
		ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class, toTower()).setup();
		CompassActivity activity = controller.get();
		TextView title = activity.findViewById(R.id.title);
		View angles = activity.findViewById(R.id.angle_graduations), marker = activity.findViewById(R.id.marker);
		View left = activity.findViewById(R.id.left_arrow), right = activity.findViewById(R.id.right_arrow);

		// No fix yet: the title and the arrows are gone, and the marker keeps its space but is not
		// drawn.
		turnTo(0);
		assertEquals("without a fix", View.GONE, title.getVisibility());
		assertEquals(View.INVISIBLE, marker.getVisibility());
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.8566);
		here.setLongitude(2.3522);
		here.setTime(System.currentTimeMillis());
		// The simulated fix uses the current time, so its age is close to zero.
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Runs the location update posted to the main looper before the next heading event.
		shadowOf(getMainLooper()).idle();

		turnTo(0);
		assertEquals("ahead", View.VISIBLE, title.getVisibility());
		// The pattern accepts a dot or a comma, so the distance matches in a locale that writes
		// 1,5.
		assertTrue(title.getText().toString(), title.getText().toString().matches("Tower\n\\(1[.,]5 km\\)"));
		assertEquals(View.VISIBLE, marker.getVisibility());
		assertEquals(1f, marker.getAlpha(), 0.01f);
		// Target ahead: the marker's centre is on the scale's centre and its bottom on the scale's
		// top, within 1 px.
		assertEquals(angles.getX() + angles.getWidth() / 2f, marker.getX() + marker.getWidth() / 2f, 1f);
		assertEquals(angles.getY(), marker.getY() + marker.getHeight(), 1f);
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());

		// Heading 340° puts the target, due north, 20° to the right: the marker moves right of the
		// middle and fades below 0.75, and the right arrow shows.
		turnTo(340);
		assertEquals("near the right end of the scale", View.GONE, title.getVisibility());
		assertEquals(View.VISIBLE, marker.getVisibility());
		assertTrue(marker.getAlpha() < 0.75f && marker.getX() > angles.getWidth() / 2f);
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());

		// Heading 90° puts the target 90° to the left, past the scale, so the marker hides and the
		// left arrow shows.
		turnTo(90);
		assertEquals("off the scale, on the left", View.INVISIBLE, marker.getVisibility());
		assertEquals(View.GONE, title.getVisibility());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		controller.pause();
	}

	@Test
	public void releasesTheCameraWhenLeftAndOpensItOnReturn() {
		ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class, toTower()).setup();
		// The screen's texture, shown: the camera previews on it.
		TextureView texture = controller.get().findViewById(R.id.texture);
		// Robolectric builds no surface, so the test gives the view one and calls the listener's
		// available callback by hand, which opens the camera.
		texture.setSurfaceTexture(new SurfaceTexture(0));
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 1, 1);
		// The listener's camera is read by reflection from its mCamera field.
		Camera camera = ReflectionHelpers.getField(texture.getSurfaceTextureListener(), "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		// The field is read again after resume rather than reusing camera, since resume may open
		// another instance.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(texture.getSurfaceTextureListener(), "mCamera")).isPreviewing());
		controller.pause();
	}

	@Test
	public void finishesWithoutLabelLatAndLng() {
		// A missing lng alone is enough to make the activity finish during setup.
		Intent noLng = new Intent(mApp, CompassActivity.class).putExtra("label", "Tower").putExtra("lat", 48.87f);
		assertTrue(Robolectric.buildActivity(CompassActivity.class, noLng).setup().get().isFinishing());
	}

	@Test
	public void keepsItsTargetAcrossARestart() {
		Bundle state = new Bundle();
		// The first activity saves its state and is destroyed; the second is built with no intent
		// at all, so "Tower" can only come from the bundle.
		Robolectric.buildActivity(CompassActivity.class, toTower()).setup().saveInstanceState(state).pause().stop().destroy();
		ActivityController<CompassActivity> restored = Robolectric.buildActivity(CompassActivity.class).setup(state);
		assertFalse(restored.get().isFinishing());
		assertEquals("Tower", ((TextView) restored.get().findViewById(R.id.title)).getText().toString());
		restored.pause();
	}
}
