/*
 * Lists each link found in the fragment arguments, in the fixed order of KEYS, and opens the
 * tapped one with an ACTION_VIEW intent.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/** The website and the social network pages of an item, one entry each, each opening its URL. */
public class SocialLinksFragment extends DialogFragment {
	/**
	 * KEYS and NAMES are parallel: index i of each belongs to the same link, so they must change
	 * together.
	 */
	private static final String[] KEYS = {"WEBSITE", "FACEBOOK", "TWITTER", "GOOGLE_PLUS", "INSTAGRAM", "PINTEREST", "TRIP_ADVISOR"};
	private static final String[] NAMES = {"Website", "Facebook", "Twitter", "Google+", "Instagram", "Pinterest", "TripAdvisor"};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final List<String> names = new ArrayList<>(), urls = new ArrayList<>();
		// Absent keys are skipped while names and urls grow together, so the dialog's rows stay
		// aligned with urls: with only FACEBOOK and INSTAGRAM set, row 1 opens the Instagram URL.
		for(int i = 0; i < KEYS.length; i++)
			if(getArguments().getString(KEYS[i]) != null) {
				names.add(NAMES[i]);
				urls.add(getArguments().getString(KEYS[i]));
			}
		return new AlertDialog.Builder(getActivity()).setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(which))));
			}
		}).create();
	}
}
