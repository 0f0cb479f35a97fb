/*
 * Carries an item's comments through fragment arguments, one Bundle per comment, and rebuilds them
 * when the dialog is created. One CommentView per comment is stacked in a vertical list inside a
 * ScrollView, in an alert dialog titled with the item's name. saveToBundle must fill the arguments
 * before the dialog is created, since onCreateDialog reads NAME, SOURCE and COMMENTS from them.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.ui.views.helpers.CommentView;

/** Every comment of an item, each through CommentView, in the colours of the item's source. */
public class AllCommentsFragment extends DialogFragment {
	/**
	 * Only the rating, date, title, author name and text of each comment are kept, in order; the
	 * rebuilt comments get UNKNOWN for the profile, null for the e-mail and false for both flags.
	 */
	public static void saveToBundle(Bundle args, String name, String source, Item.Comment[] comments) {
		args.putString("NAME", name);
		args.putString("SOURCE", source);
		final Bundle[] bundles = new Bundle[comments.length];
		for(int i = 0; i < comments.length; i++) {
			bundles[i] = new Bundle();
			bundles[i].putInt("RATING", comments[i].getRating());
			bundles[i].putLong("DATE", comments[i].getDate());
			bundles[i].putString("TITLE", comments[i].getTitle());
			bundles[i].putString("AUTHOR", comments[i].getAuthorName());
			bundles[i].putString("TEXT", comments[i].getTextMessage());
		}
		args.putParcelableArray("COMMENTS", bundles);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String name = getArguments().getString("NAME"), source = getArguments().getString("SOURCE");
		final LinearLayout list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		// These paddings are raw pixels and are not scaled by screen density.
		list.setPadding(24, 0, 24, 24);
		for(Parcelable parcelable : getArguments().getParcelableArray("COMMENTS")) {
			final Bundle b = (Bundle) parcelable;
			final Item.Comment comment = new Item.Comment(Item.Comment.UserProfile.UNKNOWN, b.getInt("RATING"), b.getLong("DATE"),
					b.getString("TITLE"), b.getString("AUTHOR"), null, false, false, b.getString("TEXT"), null);
			list.addView(CommentView.createCommentView(name, comment, getActivity().getLayoutInflater(), list, getResources(),
					App.Colors.MAIN.getColor(source), App.Colors.NAVIGATION_FOREGROUND.getColor(source)));
		}
		// The list sits in a ScrollView so that a long run of comments scrolls inside the dialog
		// body.
		final ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(list);
		return new AlertDialog.Builder(getActivity()).setTitle(name).setView(scroll).create();
	}
}
