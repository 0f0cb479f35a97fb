package fr.talrira.core.types;

import java.nio.charset.StandardCharsets;

/** A web page shown in the app. */
public interface Web extends Item {
	String getUrl();

	/** A web page that the app makes itself, such as the booking page of a sheet. */
	interface Prebuilt extends Web, Item.Detailed {}

	final class Utils {
		private Utils() {}

		/**
		 * Makes a URL as typed valid: spaces, non-ASCII and other characters that a URL may not hold
		 * are percent-encoded (as UTF-8); the URL's own signs and its existing %xx escapes stay.
		 */
		public static String fixEncode(String url) {
			StringBuilder out = new StringBuilder(url.length());
			for(byte b : url.getBytes(StandardCharsets.UTF_8)) {
				char c = (char) (b & 0xff);
				if(c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0)
					out.append(c);
				else
					out.append('%').append(String.format("%02X", b & 0xff));
			}
			return out.toString();
		}
	}
}
