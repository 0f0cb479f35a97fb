package fr.talrira.core;

/** Keys of the app's default shared preferences. */
public enum Preferences {
	LOCALE("LOCALE"), TESTING("TESTING"), BOOKMARKS("BOOKMARKS");

	public final String key;

	Preferences(String key) {
		this.key = key;
	}
}
