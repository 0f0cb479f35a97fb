package fr.talrira.core;

import java.util.Locale;


/** Language codes of the app's locales. */
public final class Locales {
	/** The languages that content can be spoken in, each with its flag. */
	public enum Languages {
		FRENCH("fr", R.drawable.flag_fr), ENGLISH("en", R.drawable.flag_en), GERMAN("de", R.drawable.flag_de),
		SPANISH("es", R.drawable.flag_es), ITALIAN("it", R.drawable.flag_it), DUTCH("nl", R.drawable.flag_nl);

		public final String code;
		public final int drawableRes;

		Languages(String code, int drawableRes) {
			this.code = code;
			this.drawableRes = drawableRes;
		}

		/** Returns null for an unknown or empty code. */
		public static Languages fromCode(String code) {
			for(Languages language : values())
				if(language.code.equalsIgnoreCase(code))
					return language;
			return null;
		}
	}

	private Locales() {}

	public static Locale getDefault() {
		return Locale.getDefault();
	}

	/** The code of the current locale, as put in server URLs. */
	public static String toCode() {
		return toCode(Locale.getDefault());
	}

	public static String toCode(Locale locale) {
		return locale.getLanguage();
	}

	/** Reads "fr" or "fr_FR". */
	public static Locale fromCode(String code) {
		String[] parts = code.split("[_-]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(code);
	}
}
