package fr.talrira.core;

import android.Manifest;

/** Asks for the location permission, then closes: the screen that sent the user here goes on. */
public class LocationPermissionActivity extends PermissionActivity {
	public LocationPermissionActivity() {
		super(Manifest.permission.ACCESS_FINE_LOCATION);
	}
}
