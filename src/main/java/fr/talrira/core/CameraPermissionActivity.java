package fr.talrira.core;

import android.Manifest;

/** Asks for the camera permission, then closes: the screen that sent the user here goes on. */
public class CameraPermissionActivity extends PermissionActivity {
	public CameraPermissionActivity() {
		super(Manifest.permission.CAMERA);
	}
}
