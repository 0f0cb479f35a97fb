/*
 * Runs MainActivity under Robolectric to check three behaviours. A launcher intent's data URI
 * chooses the item shown in the content area. The locale preference is applied on creation, but a
 * locale set while the activity runs is kept through a recreate, and the process default follows
 * it. Window focus listeners are told in the order they were added, and each may remove itself
 * while it is being told.
 */
package fr.talrira.ui.activities;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fr.talrira.core.Preferences;
import fr.talrira.ui.fragments.ItemFragment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AbstractActivityTest {
	@Test
	public void launcherOpensTheGivenItem() {
		// The home, which opens on the side menu's first entry, is ItemScreensTest's.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The item's full id must come back unchanged from the shown ItemFragment, even with the
		// launcher category and the NOTIFICATION extra set.
		launch.setData(android.net.Uri.parse("talrira:/sheet/12")).putExtra("NOTIFICATION", true);
		MainActivity item = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals("talrira:/sheet/12", ((ItemFragment<?>) item.getSupportFragmentManager().findFragmentById(fr.talrira.ui.R.id.content)).getFullId());
	}

	@Test
	public void preferredLanguageAppliesAndSurvivesRestart() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.LOCALE.key, "fr").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("fr", controller.get().getResources().getConfiguration().locale.getLanguage());

		// A saved state wins over the preference.
		Locale.setDefault(Locale.ENGLISH);
		// German replaces the preferred French, then the preference is moved to Italian before
		// recreate, so each language points to only one source.
		controller.get().updateLocale("de");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.LOCALE.key, "it").commit();
		controller.recreate();
		assertEquals("de", controller.get().getResources().getConfiguration().locale.getLanguage());
		// The process default locale, set to English just before, must follow the restored
		// language as well.
		assertEquals("de", Locale.getDefault().getLanguage());
	}

	@Test
	public void focusListenersAreToldInOrderAndMayLeave() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final List<String> told = new ArrayList<>();
		activity.addWindowFocusListener(new AbstractActivity.WindowFocusListener() {
			@Override public void onWindowFocusChanged(boolean focus) {
				told.add("a" + focus);
				// Removing itself during the call must neither skip "b" nor throw, and leaves "b"
				// alone to hear the second change.
				activity.removeWindowFocusListener(this);
			}
		});
		activity.addWindowFocusListener(focus -> told.add("b" + focus));
		activity.onWindowFocusChanged(false);
		activity.onWindowFocusChanged(true);
		assertEquals(List.of("afalse", "bfalse", "btrue"), told);
	}
}
