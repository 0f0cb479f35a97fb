/*
 * Inflates the comment layout without attaching it, then fills its stars, title, author line and
 * text from one Item.Comment, colouring the stars and the title with the two colours passed in.
 */
package fr.talrira.ui.views.helpers;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

import java.util.Collections;

/** One comment of an item: its rating as stars, title, author and date, and its text. */
public final class CommentView {
	private CommentView() {}

	/** The view is not attached to parent: the caller adds it. */
	public static View createCommentView(String name, Item.Comment comment, LayoutInflater inflater, ViewGroup parent,
			Resources res, int textColor, int color) {
		final View view = inflater.inflate(R.layout.comment, parent, false);
		final TextView stars = (TextView) view.findViewById(R.id.comment_rating);
		// One star per rating point, so a rating of 3 gives three stars; Math.max turns a negative
		// rating into an empty label.
		stars.setText(TextUtils.join("", Collections.nCopies(Math.max(0, comment.getRating()), "★")));
		stars.setTextColor(textColor);
		final TextView title = (TextView) view.findViewById(R.id.comment_title);
		title.setText(comment.getTitle());
		title.setTextColor(color);
		// The author line shows the author alone when the date comes back null, the date alone
		// when the author is null, and otherwise both, comma-joined.
		final String date = Dates.format(res, comment.getDate(), comment.getDate());
		((TextView) view.findViewById(R.id.comment_author)).setText(date == null ? comment.getAuthorName()
				: comment.getAuthorName() == null ? date : comment.getAuthorName() + ", " + date);
		final TextView text = (TextView) view.findViewById(R.id.comment_text);
		text.setText(comment.getTextMessage());
		// A comment without text removes its text view from the layout instead of leaving an empty
		// gap.
		text.setVisibility(comment.getTextMessage() == null ? View.GONE : View.VISIBLE);
		return view;
	}
}
