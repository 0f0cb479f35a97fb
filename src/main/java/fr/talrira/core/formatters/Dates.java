package fr.talrira.core.formatters;

import android.content.res.Resources;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import fr.talrira.core.R;

/** Server dates ("yyyy-MM-dd") and their display. */
public final class Dates {
	private static final String FORMAT = "yyyy-MM-dd";

	private Dates() {}

	/** Epoch milliseconds of a "yyyy-MM-dd" date at local midnight, or -1 when it is null or unreadable. */
	public static long longValue(String date) {
		if(date == null)
			return -1;
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(date).getTime();
		} catch(ParseException e) {
			return -1;
		}
	}

	public static String format(long date) {
		return new SimpleDateFormat(FORMAT, Locale.US).format(date);
	}

	public static boolean isSameDay(long a, long b) {
		Calendar ca = Calendar.getInstance(), cb = Calendar.getInstance();
		ca.setTimeInMillis(a);
		cb.setTimeInMillis(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * A date range with weekdays, e.g. "from Monday, 3 June to Friday, 7 June"; one day when start and end fall on it;
	 * null without a start (0 or -1).
	 */
	public static String format(Resources res, long start, long end) {
		if(start <= 0)
			return null;
		return range(res, start, end, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
	}

	/** The title of a period, e.g. "from 3 June to 7 June"; an end of -1 or 0 leaves it open. */
	public static String formatPeriod(Resources res, long start, long end) {
		return range(res, start, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	}

	private static String range(Resources res, long start, long end, int flags) {
		String from = DateUtils.formatDateTime(null, start, flags);
		if(end <= 0 || isSameDay(start, end))
			return res.getString(R.string.date_on, from);
		return res.getString(R.string.date_range, from, DateUtils.formatDateTime(null, end, flags));
	}
}
