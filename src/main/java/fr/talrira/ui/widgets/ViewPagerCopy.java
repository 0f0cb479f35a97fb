package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager that the app's own pagers build on: the support library's ViewPager, with its page
 * listener under this class's name.
 */
public class ViewPagerCopy extends ViewPager {
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ViewPagerCopy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
