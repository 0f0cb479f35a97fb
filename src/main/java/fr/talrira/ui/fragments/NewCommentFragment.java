package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import fr.talrira.core.Version;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

/** Writes a comment on the item FULLID (named REFERENCE) with the rating SCORE, and sends it. */
public class NewCommentFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.new_comment, null);
		final int score = getArguments().getInt("SCORE");
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("REFERENCE") + " " + new String(new char[score]).replace('\0', '★'))
				.setView(view).setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Version.CURRENT.submitComment(getArguments().getString("FULLID"), new Item.Comment(Item.Comment.UserProfile.UNKNOWN,
								score, System.currentTimeMillis(), text(view, R.id.new_comment_title), text(view, R.id.new_comment_author),
								null, false, false, text(view, R.id.new_comment_text), null));
					}
				}).create();
	}

	private static String text(View view, int id) {
		return ((EditText) view.findViewById(id)).getText().toString();
	}
}
