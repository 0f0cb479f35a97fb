/*
 * Points the user toward a target place (label, latitude, longitude) over a live camera preview.
 * CompassActivity reads the target from intent extras, or from saved state, and finishes if any
 * part is missing. On each resume, CompassFragment starts location updates, opens the camera on
 * the texture and registers a rotation-vector listener. On every sensor event that listener
 * computes the device heading and the bearing and distance to the target, then moves the marker,
 * radar, title and side arrows. onPause undoes those steps, and the fragment reads the target
 * fields straight from its activity, so it must be hosted by CompassActivity.
 */
package fr.talrira.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.GraduatedView;
import fr.talrira.ui.widgets.MarkerView;
import fr.talrira.ui.widgets.RadarView;

import java.io.IOException;

public class CompassActivity extends AbstractActivity {
	/**
	 * NaN marks a missing coordinate; the check after loading treats it like a missing extra.
	 */
	private float mLng, mLat;
	private String mLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Intent extras win over saved state, but only when all three are present; for example, an
		// intent with a label alone and no saved state leaves NaN coordinates and finishes.
		if(intent != null && intent.hasExtra("label") && intent.hasExtra("lat") && intent.hasExtra("lng")) {
			mLabel = intent.getStringExtra("label");
			mLat = intent.getFloatExtra("lat", Float.NaN);
			mLng = intent.getFloatExtra("lng", Float.NaN);
		} else if(savedInstanceState == null) {
			mLng = mLat = Float.NaN;
			mLabel = null;
		} else {
			mLabel = savedInstanceState.getString("label");
			mLat = savedInstanceState.getFloat("lat", Float.NaN);
			mLng = savedInstanceState.getFloat("lng", Float.NaN);
		}
		if(mLabel == null || Float.isNaN(mLat) || Float.isNaN(mLng)) {
			// No layout is set when the activity is finishing.
			finish();
		} else {
			setContentView(R.layout.compass);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones read from saved state in onCreate.
		outState.putString("label", mLabel);
		outState.putFloat("lat", mLat);
		outState.putFloat("lng", mLng);
	}

	public static class CompassFragment extends Fragment {
		private SensorEventListener mSensorListener;
		private final SensorManager mSensorManager = (SensorManager) App.get().getSystemService(Context.SENSOR_SERVICE);
		private final Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		private class TextureListener implements TextureView.SurfaceTextureListener {
			/**
			 * Set only while a preview may be running; the destroy path clears it.
			 */
			private Camera mCamera;

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				try {
					// Opens camera 0 with display orientation 0; any failure is logged and the
					// preview stays blank.
					mCamera = Camera.open(0);
					mCamera.setDisplayOrientation(0);
					mCamera.setPreviewTexture(surface);
					mCamera.startPreview();
				} catch(RuntimeException e) {
					// Camera Access permission denied
					Log.e("Camera", "Failed to start camera preview. (no permission)", e);
				} catch(IOException e) {
					Log.e("Camera", "Failed to start camera preview.", e);
				}
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				try {
					mCamera.stopPreview();
				} catch (Exception e) {
				} finally {
					try {
						mCamera.release();
					} catch (Exception e) {
					}
				}
				mCamera = null;
				return true;
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
					int height) {
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}

		}

		@Override
		public void onResume() {
			super.onResume();
			// Paired with unregisterActive in onPause.
			Locations.LISTENER.registerActive();

			final View view = getView();
			final CompassActivity activity = (CompassActivity) getActivity();
			final TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(activity.mLabel);
			final GraduatedView angles = (GraduatedView)view.findViewById(R.id.angle_graduations);
			final MarkerView marker = (MarkerView)view.findViewById(R.id.marker);
			final View leftArrow = view.findViewById(R.id.left_arrow), rightArrow = view.findViewById(R.id.right_arrow);
			final RadarView radar = (RadarView)view.findViewById(R.id.radar);
			// The camera released at pause opens again on the texture still shown.
			final TextureView texture = (TextureView)view.findViewById(R.id.texture);
			// When the texture is not yet available, the TextureView calls the listener itself
			// once it is.
			if(texture.isAvailable())
				texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());

			// The screen rotation constant becomes degrees, and each sensor heading below is
			// offset by that amount.
			final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			final int rotationAngle;
			switch(rotation) {
				case Surface.ROTATION_0:
					rotationAngle = 0;
					break;
				case Surface.ROTATION_90:
					rotationAngle = 90;
					break;
				case Surface.ROTATION_180:
					rotationAngle = 180;
					break;
				case Surface.ROTATION_270:
					rotationAngle = 270;
					break;
				default:
					rotationAngle = 0;
					break;
			}

			mSensorListener = new SensorEventListener() {
				// The matrix is reused for every event; mAccurate starts true and is cleared only
				// when the sensor reports SENSOR_STATUS_UNRELIABLE.
				private final float[] mMat = new float[9];
				private boolean mAccurate = true;

				@Override
				public void onSensorChanged(SensorEvent event) {
					if(!mAccurate)
						return;
					float[] v = event.values;
					SensorManager.getRotationMatrixFromVector(mMat, v);
					if(rotationAngle == 0)
						SensorManager.remapCoordinateSystem(mMat, SensorManager.AXIS_X, SensorManager.AXIS_Y, mMat);
					// getOrientation writes azimuth, pitch and roll into event.values, so v[0] is
					// now the azimuth in radians.
					SensorManager.getOrientation(mMat, v);
					// azimuth in degrees, corrected by the screen rotation
					float angle = ((float)Math.round(v[0] * 180f / Math.PI) + rotationAngle + 360)%360;
					// Example: an azimuth of -1.5708 rad rounds to -90 degrees, and with rotation
					// 90 gives (-90 + 90 + 360) % 360 = 0. The +360 keeps the sum non-negative,
					// since Java's % keeps the dividend's sign.
					angles.setOrientation(angle);

					Location location = Locations.LISTENER.getLocation();
					double lat = location.getLatitude(), lng = location.getLongitude();
					// NaN coordinates clear the marker, show the radar with no targets, and hide
					// the title and both arrows.
					if(Double.isNaN(lat) || Double.isNaN(lng)) {
						marker.setAnchor(Float.NaN, Float.NaN, 1f);
						radar.setOrientations(angle, new float[0]);
						title.setVisibility(View.GONE);
						leftArrow.setVisibility(View.GONE);
						rightArrow.setVisibility(View.GONE);
					} else {
						float[] distAndAngle = new float[2];
						// distanceBetween stores the distance in metres at index 0 and the initial
						// bearing in degrees, from -180 to 180, at index 1.
						Location.distanceBetween(lat, lng, activity.mLat, activity.mLng, distAndAngle);
						float distance = distAndAngle[0];
						float destAngle = distAndAngle[1];

						radar.setOrientations(angle, new float[]{destAngle});
						float[] xy = angles.getXY(destAngle);
						if(xy != null) {
							// getY is the strip's offset inside its parent, added so the marker is
							// anchored in the parent's coordinates.
							xy[1] += angles.getY();
							marker.setAnchor(xy[0], xy[1], xy[2]);
							title.setText(activity.mLabel + "\n(" + Locations.formatDistance(distance)+")");
						}
						boolean horizontal = true;
						if(xy == null) {
							marker.setAnchor(Float.NaN, Float.NaN, 1f);
							title.setVisibility(View.GONE);
							horizontal = false;
						} else {
							// Above 0.75 on xy[2], the title is shown opaque and the arrows are
							// hidden; otherwise the title is hidden and one arrow appears.
							title.setVisibility(xy[2] > 0.75 ? View.VISIBLE : View.GONE);
							title.setAlpha(xy[2] > 0.75 ? 1f : 0.5f);
							horizontal = xy[2] > 0.75;
						}
						if(horizontal) {
							leftArrow.setVisibility(View.GONE);
							rightArrow.setVisibility(View.GONE);
						} else if(Math.sin((angle - destAngle) * Math.PI / 180) > 0) {
							leftArrow.setVisibility(View.VISIBLE);
							rightArrow.setVisibility(View.GONE);
						} else {
							rightArrow.setVisibility(View.VISIBLE);
							leftArrow.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					// Accuracy reports for other sensors are ignored.
					if(sensor == mSensor)
						mAccurate = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
				}
			};
			mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		/**
		 * Undoes what onResume registered, and releases the camera, which the view would keep while
		 * it stays attached. A fresh listener is built on every resume.
		 */
		@Override
		public void onPause() {
			Locations.LISTENER.unregisterActive();
			mSensorManager.unregisterListener(mSensorListener, mSensor);
			mSensorListener = null;
			final TextureView texture = (TextureView)getView().findViewById(R.id.texture);
			// The listener is called directly here, because the TextureView is not destroying its
			// surface; this stops and releases the camera while the view stays attached.
			texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture.getSurfaceTexture());
			super.onPause();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager adds the view. Each new view gets
			// its own TextureListener and camera reference.
			View view = inflater.inflate(R.layout.fragment_compass, container, false);
			((TextureView)view.findViewById(R.id.texture)).setSurfaceTextureListener(new TextureListener());
			return view;
		}
	}
}
