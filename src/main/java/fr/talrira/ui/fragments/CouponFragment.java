/*
 * Flattens a deal and its item into string and long arguments in saveToBundle. When the dialog is
 * created, it joins the non-null lines into one message under the deal's title.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;

/**
 * A deal's details: its title, description and dates, with the name, label ratings (each label's
 * glyph once a point, as on the sheet) and address of its item.
 */
public class CouponFragment extends DialogFragment {
	public static void saveToBundle(Bundle args, String name, String source, String address, Item.LabelRating[] labelRatings,
			Item.Deal deal) {
		args.putString("NAME", name);
		args.putString("SOURCE", source);
		args.putString("ADDRESS", address);
		// Label ratings become repeated glyphs: two labels rated 2 and 1 with glyphs a and b give
		// "aab"; a null array or all-zero ratings store null, so that line is left out.
		final StringBuilder labels = new StringBuilder();
		for(int i = 0; labelRatings != null && i < labelRatings.length; i++)
			for(int point = 0; point < labelRatings[i].getRating(); point++)
				labels.append(labelRatings[i].getImageChar());
		args.putString("LABEL_RATINGS", labels.length() > 0 ? labels.toString() : null);
		args.putString("TITLE", deal.getTitle());
		args.putString("DESCRIPTION", deal.getDescription());
		args.putLong("START", deal.getStartTime());
		args.putLong("END", deal.getEndTime());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final StringBuilder text = new StringBuilder();
		// Lines keep this order: description, dates, name, labels, address. Null ones are skipped,
		// and every line after the first is preceded by a blank line.
		for(String line : new String[]{args.getString("DESCRIPTION"),
				Dates.format(getResources(), args.getLong("START"), args.getLong("END")), args.getString("NAME"),
				args.getString("LABEL_RATINGS"), args.getString("ADDRESS")})
			if(line != null)
				text.append(text.length() > 0 ? "\n\n" : "").append(line);
		return new AlertDialog.Builder(getActivity()).setTitle(args.getString("TITLE")).setMessage(text).create();
	}
}
