/*
 * Chooses one of the price strings by which bounds are non-empty, and equal bounds give a single
 * price.
 */
package fr.talrira.core.formatters;

import android.content.res.Resources;

import fr.talrira.core.R;

public final class Prices {
	private Prices() {}

	/** A price range from an optional minimum and maximum; never null. */
	public static String format(Resources res, String minPrice, String maxPrice) {
		boolean min = minPrice != null && !minPrice.isEmpty(), max = maxPrice != null && !maxPrice.isEmpty();
		if(min && max && !minPrice.equals(maxPrice))
			return res.getString(R.string.price_range, minPrice, maxPrice);
		// With both bounds set, this is reached only when they are equal: "10" and "10" give
		// R.string.price for "10", not a range.
		if(min)
			return res.getString(max ? R.string.price : R.string.price_from, minPrice);
		if(max)
			return res.getString(R.string.price_up_to, maxPrice);
		return res.getString(R.string.price_unknown);
	}
}
