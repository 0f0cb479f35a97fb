package fr.talrira.core;

import android.os.Bundle;

/**
 * An object that can be written to a Bundle of framework types and rebuilt from it. The Bundle holds
 * the class name under Extractor.CLASS, and the class has a public constructor taking that Bundle.
 */
public interface Bundleable {
	Bundle toBundle();

	final class Extractor {
		public static final String CLASS = "CLASS";

		private Extractor() {}

		public static Bundleable fromBundle(Bundle bundle) {
			if(bundle == null)
				return null;
			try {
				return (Bundleable) Class.forName(bundle.getString(CLASS)).getConstructor(Bundle.class).newInstance(bundle);
			} catch(ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot rebuild " + bundle.getString(CLASS), e);
			}
		}
	}
}
