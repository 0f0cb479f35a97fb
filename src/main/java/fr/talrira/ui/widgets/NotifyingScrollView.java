/*
 * A ScrollView that subclasses extend by overriding onScrollChanged; its three constructors pass
 * straight to ScrollView's, for creation in code, from XML, or with a style.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose scroll changes reach subclasses through onScrollChanged.
 */
public class NotifyingScrollView extends ScrollView {

	public NotifyingScrollView(Context context) {
		super(context);
	}

	public NotifyingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NotifyingScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
}
