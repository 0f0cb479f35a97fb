/*
 * A base activity that applies a chosen locale before the activity is built and passes window
 * focus changes on to registered listeners. onCreate takes the locale code from saved state if
 * there is any, otherwise from default shared preferences, falling back to the native-or-fallback
 * code. onSaveInstanceState writes mLocale under "LOCALE" so the next onCreate restores the same
 * language.
 */
package fr.talrira.ui.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class AbstractActivity extends FragmentActivity {
	private Locale mLocale = Locales.getDefault();
	/**
	 * An ArrayList allows duplicates: a listener added twice is called twice, and each remove
	 * drops one occurrence.
	 */
	private Collection<WindowFocusListener> mListeners = new ArrayList<WindowFocusListener>();

	public interface WindowFocusListener {
		void onWindowFocusChanged(boolean winFocus);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final String locale;
		if(savedInstanceState != null)
			locale = savedInstanceState.getString("LOCALE");
		else
			locale = PreferenceManager.getDefaultSharedPreferences(this).getString(Preferences.LOCALE.key, App.Languages.SUPPORTED.getNativeOrFallbackCode());
		updateLocale(locale);
		// The locale is set before super.onCreate so that fragments restored there already see the
		// new configuration.
		super.onCreate(savedInstanceState);
	}

	public void addWindowFocusListener(WindowFocusListener listener) {
		mListeners.add(listener);
	}

	public void removeWindowFocusListener(WindowFocusListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Gaining focus runs super first and then the listeners; losing focus notifies the
		// listeners before super. Copying to an array lets a listener remove itself during the
		// loop without a ConcurrentModificationException.
		if(hasFocus) {
			super.onWindowFocusChanged(true);
			WindowFocusListener[] wfl = mListeners.toArray(new WindowFocusListener[mListeners.size()]);
			for(WindowFocusListener listener : wfl)
				listener.onWindowFocusChanged(true);
		} else {
			WindowFocusListener[] wfl = mListeners.toArray(new WindowFocusListener[mListeners.size()]);
			for(WindowFocusListener listener : wfl)
				listener.onWindowFocusChanged(false);
			super.onWindowFocusChanged(false);
		}
	}

	/**
	 * Returns true only if something changed. A code differing from Locales.toCode() updates the
	 * resource configuration and the JVM default, then saves the code to preferences. A matching
	 * code only fills a null mLocale.
	 */
	protected boolean updateLocale(String newLocaleCode) {
		if(newLocaleCode == null)
			return false;

		if(!newLocaleCode.equals(Locales.toCode())) {
			Locale newLocale = Locales.fromCode(newLocaleCode);

			Resources res = getBaseContext().getResources();
			Configuration config = res.getConfiguration();
			config.locale = newLocale;
			Locale.setDefault(newLocale);

			mLocale = newLocale;
			res.updateConfiguration(config, res.getDisplayMetrics());
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(Preferences.LOCALE.key, newLocaleCode).apply();
			return true;
		} else if(mLocale == null) {
			mLocale = Locales.fromCode(newLocaleCode);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
		} catch(RuntimeException e) {
		}
		// The locale code is written even if the superclass call above threw.
		outState.putString("LOCALE", Locales.toCode(mLocale));
	}

}
