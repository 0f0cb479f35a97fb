package fr.talrira.core;

import java.io.File;

/**
 * The app as started once more: this version's folder is there before it starts, so that the
 * first launch's cleanup cannot take the files that a test puts in it.
 */
public class LaterLaunchApp extends App {
	@Override
	public void onCreate() {
		new File(getFilesDir(), "v82").mkdirs();
		super.onCreate();
	}
}
