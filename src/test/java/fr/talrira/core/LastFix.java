package fr.talrira.core;

import android.location.Location;

import java.lang.reflect.Field;

/** Locations is one object for the whole test run and keeps its last fix: tests set it here (null: none). */
public final class LastFix {
	private LastFix() {}

	public static void set(Location location) throws ReflectiveOperationException {
		Field fix = Locations.class.getDeclaredField("mLocation");
		fix.setAccessible(true);
		fix.set(Locations.LISTENER, location);
	}
}
