package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import fr.talrira.core.Preferences;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

/**
 * The bookmark toggle of an item: a tap adds the item's full id to the bookmarks kept in the
 * default preferences, or removes it, and the image shows which.
 */
public class BookmarkImageView extends ImageView implements View.OnClickListener {
	private String mFullId;

	public BookmarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setItem(Item.Overview item) {
		mFullId = item.getFullId();
		show();
	}

	/** The full ids of the bookmarked items. */
	public static Set<String> getBookmarks(Context context) {
		return new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet(Preferences.BOOKMARKS.key, new HashSet<String>()));
	}

	@Override
	public void onClick(View v) {
		final Set<String> bookmarks = getBookmarks(getContext());
		if(!bookmarks.remove(mFullId))
			bookmarks.add(mFullId);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		preferences.edit().putStringSet(Preferences.BOOKMARKS.key, bookmarks).apply();
		show();
	}

	private void show() {
		final boolean bookmarked = getBookmarks(getContext()).contains(mFullId);
		setSelected(bookmarked);
		setImageResource(bookmarked ? R.drawable.bookmark_on : R.drawable.bookmark_off);
	}
}
