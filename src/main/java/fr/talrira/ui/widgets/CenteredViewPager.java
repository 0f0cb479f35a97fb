package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

/**
 * A pager whose current page, when the adapter gives it less than the whole width, stands in the
 * middle, the pages before it showing on its left.
 */
public class CenteredViewPager extends ViewPagerCopy {
    public CenteredViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Pages take their share of the width less the left padding p, so a page of share f is
        // centred when p + f (width - p) / 2 = width / 2.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final PagerAdapter adapter = getAdapter();
        final float share = adapter == null || adapter.getCount() == 0 ? 1 : Math.min(1, adapter.getPageWidth(getCurrentItem()));
        setPadding(Math.round(width * (1 - share) / (2 - share)), getPaddingTop(), 0, getPaddingBottom());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
