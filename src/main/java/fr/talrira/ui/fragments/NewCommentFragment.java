/*
 * Builds a comment form from the new_comment layout, titled with the item's reference followed by
 * one star per point of SCORE. On the positive button it hands a new Item.Comment to
 * Version.CURRENT.submitComment. That comment carries the chosen profile, the current time, the
 * typed fields and both checkbox states. The dialog does not wait for the server's answer.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import fr.talrira.core.Version;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

/**
 * Writes a comment on the item FULLID (named REFERENCE) with the rating SCORE, its author's e-mail,
 * profile and consents, and sends it; the item's fragment shows it once the server took it.
 */
public class NewCommentFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.new_comment, null);
		final int score = getArguments().getInt("SCORE");
		final Spinner profile = (Spinner) view.findViewById(R.id.new_comment_profile);
		// The spinner's entries must follow the order of UserProfile's constants, because the
		// chosen position is turned back into a constant with values()[position].
		profile.setSelection(Item.Comment.UserProfile.UNKNOWN.ordinal());
		// Makes an array of score NUL characters and replaces each one with a star, so SCORE 3
		// puts "★★★" after the reference.
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("REFERENCE") + " " + new String(new char[score]).replace('\0', '★'))
				.setView(view).setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Version.CURRENT.submitComment(getArguments().getString("FULLID"), new Item.Comment(
								Item.Comment.UserProfile.values()[profile.getSelectedItemPosition()], score, System.currentTimeMillis(),
								text(view, R.id.new_comment_title), text(view, R.id.new_comment_author), text(view, R.id.new_comment_email),
								((CheckBox) view.findViewById(R.id.new_comment_item_emails)).isChecked(),
								((CheckBox) view.findViewById(R.id.new_comment_client_emails)).isChecked(), text(view, R.id.new_comment_text), null));
					}
				}).create();
	}

	private static String text(View view, int id) {
		return ((EditText) view.findViewById(id)).getText().toString();
	}
}
