package fr.talrira.core.formatters;

public final class Times {
	private Times() {}

	/** A duration in minutes, e.g. "45 min" or "1 h 30". */
	public static String formatDuration(int minutes) {
		if(minutes < 60)
			return minutes + " min";
		int rest = minutes % 60;
		return (minutes / 60) + " h" + (rest == 0 ? "" : String.format(" %02d", rest));
	}
}
