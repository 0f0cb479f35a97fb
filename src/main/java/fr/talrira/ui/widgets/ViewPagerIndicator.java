/*
 * Keeps no page state of its own: attach stores the pager and adds a listener whose only effect is
 * a redraw, and onDraw reads the page count and current item from the pager each time. Nothing is
 * drawn before attach, without an adapter, or with fewer than two pages.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** One dot per page of a ViewPager, the current page's dot filled; it follows the page changes. */
public class ViewPagerIndicator extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mPager;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attach(ViewPager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int count = mPager == null || mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
		if(count < 2)
			return;
		// Radius is a quarter of the height and centres are three radii apart, the row centred:
		// height 40, width 200 and 3 pages give radius 10, step 30, first centre (200 − 60) / 2 =
		// 70, then 100 and 130.
		final float radius = getHeight() / 4f, step = radius * 3;
		final float left = (getWidth() - step * (count - 1)) / 2;
		for(int i = 0; i < count; i++) {
			mPaint.setColor(i == mPager.getCurrentItem() ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(left + i * step, getHeight() / 2f, radius, mPaint);
		}
	}
}
