package fr.talrira.ui;

import android.graphics.Typeface;

import fr.talrira.core.App;

/** Typefaces shipped in the app's assets, each loaded once. */
public interface AssetsTypeface {
	Typeface getTypeface();

	enum RobotoBold implements AssetsTypeface {
		INSTANCE;

		private Typeface mTypeface;

		/** Falls back to the system's bold typeface when the asset cannot be read. */
		@Override
		public synchronized Typeface getTypeface() {
			if(mTypeface == null)
				try {
					mTypeface = Typeface.createFromAsset(App.get().getAssets(), "fonts/Roboto-Bold.ttf");
				} catch(RuntimeException e) {
					mTypeface = Typeface.DEFAULT_BOLD;
				}
			return mTypeface;
		}
	}
}
