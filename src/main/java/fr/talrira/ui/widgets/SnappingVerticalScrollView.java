/*
 * A scroll container that waits until scrolling has been still for SETTLING_DELAY milliseconds
 * with no finger down, then smoothly scrolls so its top lines up with the nearest edge among the
 * content's children and grandchildren. Every scroll change cancels the pending snap and posts it
 * again, so only the last change in a burst leads to a snap. Touch down and touch up re-run that
 * logic with unchanged positions, which cancels the snap or arms it again.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SnappingVerticalScrollView extends NotifyingScrollView {

	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; no snap is posted while it is set.
	 */
	private boolean mDown = false;
	private static final long SETTLING_DELAY = 100;

	public SnappingVerticalScrollView(Context context) {
		super(context);
	}

	public SnappingVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SnappingVerticalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl,
			final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		removeCallbacks(mSettlingCallback);
		if (mDown == false) {
			postDelayed(mSettlingCallback, SETTLING_DELAY);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDown = false;
			// Calling onScrollChanged with unchanged positions posts the snap after the finger
			// lifts, even if no fling follows.
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
			break;
		case MotionEvent.ACTION_DOWN:
			mDown = true;
			// On down, the same call only removes a pending snap, because mDown is already true.
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
			break;
		}
		return super.onTouchEvent(ev);
	}

	private Runnable mSettlingCallback = new Runnable() {
		@Override
		public void run() {
			snapToNearestChild();
		}
	};

	// scrolls to the closest child edge among the first two levels of children
	private void snapToNearestChild() {
		final int top = getScrollY();

		final int child_count = getChildCount();
		// Snapping runs only when there is exactly one direct child, and that child is cast to
		// ViewGroup. The candidate edges are the top of the first child and the bottom of every
		// child, at both levels. Grandchild edges are offset by their parent's top. The candidate
		// with the smallest squared distance to the scroll position wins, and on a tie the earlier
		// candidate is kept.
		if (child_count == 1) {
			final ViewGroup main_child = (ViewGroup) getChildAt(0);
			final int main_count = main_child.getChildCount();
			int target = 0;
			int distance = Integer.MAX_VALUE;
			for (int i = 0; i < main_count; ++i) {
				final View child = main_child.getChildAt(i);
				if (child != null) {
					if (i == 0) {
						final int top_pos = child.getTop();
						final int top_dist = top_pos - top;
						final int top_dist2 = top_dist * top_dist;
						if (top_dist2 < distance) {
							target = top_pos;
							distance = top_dist2;
						}
					}
					final int bot_pos = child.getBottom();
					final int bot_dist = bot_pos - top;
					final int bot_dist2 = bot_dist * bot_dist;
					if (bot_dist2 < distance) {
						target = bot_pos;
						distance = bot_dist2;
					}
				}
				if (child instanceof ViewGroup) {
					final ViewGroup sub_child = (ViewGroup) child;
					final int sub_count = sub_child.getChildCount();
					for (int j = 0; j < sub_count; ++j) {
						final View sub_sub_child = sub_child.getChildAt(j);
						if (sub_sub_child != null) {
							if (j == 0) {
								final int top_pos = child.getTop() + sub_sub_child.getTop();
								final int top_dist = top_pos - top;
								final int top_dist2 = top_dist * top_dist;
								if (top_dist2 < distance) {
									target = top_pos;
									distance = top_dist2;
								}
							}
							final int bot_pos = child.getTop() + sub_sub_child.getBottom();
							final int bot_dist = bot_pos - top;
							final int bot_dist2 = bot_dist * bot_dist;
							if (bot_dist2 < distance) {
								target = bot_pos;
								distance = bot_dist2;
							}
						}
					}
				}
			}
			// Skipping an aligned position ends the cycle: the snap's own scrolling calls
			// onScrollChanged, which posts another snap, and that snap then finds target equal to
			// top.
			if (target != top) {
				smoothScrollTo(getScrollX(), target);
			}
		}
	}
}
