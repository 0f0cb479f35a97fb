package fr.talrira.ui.views.helpers;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

/** One deal of an item: its title, description and dates, and the button (deal_button) that opens it. */
public final class DealView {
	private DealView() {}

	/** The view is not attached to parent: the caller adds it and listens to its deal_button. */
	public static View createDealView(Item.Deal deal, LayoutInflater inflater, ViewGroup parent, Resources res,
			int mainColor, int color) {
		final View view = inflater.inflate(R.layout.deal, parent, false);
		final TextView title = (TextView) view.findViewById(R.id.deal_title);
		title.setText(deal.getTitle());
		title.setTextColor(color);
		((TextView) view.findViewById(R.id.deal_description)).setText(deal.getDescription());
		final TextView dates = (TextView) view.findViewById(R.id.deal_dates);
		dates.setText(Dates.format(res, deal.getStartTime(), deal.getEndTime()));
		dates.setVisibility(dates.getText().length() > 0 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.deal_button).getBackground().setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
		return view;
	}
}
