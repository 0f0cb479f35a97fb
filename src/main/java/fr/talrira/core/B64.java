/*
 * Each constant passes its fixed flags to android.util.Base64, and strings go through UTF-8 both
 * ways, so decode(encode(s)) gives back s.
 */
package fr.talrira.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Base64 without line breaks, in the URL-safe or the normal alphabet. */
public enum B64 {
	URL_SAFE(Base64.URL_SAFE | Base64.NO_WRAP), NORMAL(Base64.NO_WRAP);

	private final int mFlags;

	B64(int flags) {
		mFlags = flags;
	}

	public String encode(String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	public String encode(byte[] data) {
		return Base64.encodeToString(data, mFlags);
	}

	public String decode(String encoded) {
		return new String(decodeToBytes(encoded), StandardCharsets.UTF_8);
	}

	/**
	 * Input that is not valid Base64 makes android.util.Base64 throw IllegalArgumentException.
	 */
	public byte[] decodeToBytes(String encoded) {
		return Base64.decode(encoded, mFlags);
	}
}
