/*
 * Uppercases the first character in the default locale, and null or empty text is returned as is.
 */
package fr.talrira.core.formatters;

public final class Text {
	private Text() {}

	public static String capitalizeFirstLetter(String text) {
		if(text == null || text.isEmpty())
			return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}
}
