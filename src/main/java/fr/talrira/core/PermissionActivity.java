/*
 * A subclass sets one permission in its constructor. onCreate finishes at once when that
 * permission is already granted; otherwise it shows the system request, whose answer is not read.
 */
package fr.talrira.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/** Asks for a permission, then closes: the screen that sent the user here goes on. */
abstract class PermissionActivity extends Activity {
	private final String mPermission;

	PermissionActivity(String permission) {
		mPermission = permission;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ContextCompat.checkSelfPermission(this, mPermission) == PackageManager.PERMISSION_GRANTED)
			finish();
		else
			ActivityCompat.requestPermissions(this, new String[]{mPermission}, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Whether the permission is granted or refused, the activity just finishes, and the result
		// is not handed back.
		finish();
	}
}
