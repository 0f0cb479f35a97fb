/*
 * Wraps children into left-to-right rows. onMeasure walks the visible children to size each row
 * and the whole view, and onLayout repeats the same walk with those measured sizes to place them,
 * so both passes must break rows by the same rule. Margins count in each child's footprint, which
 * is why the layout-params overrides give every child MarginLayoutParams.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out from left to right and wraps them into rows, with their margins. */
public class FlowLayout extends ViewGroup {
	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit a row never breaks; otherwise the limit is the width inside the
		// padding.
		final int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, rowHeight = 0, height = 0, width = 0;
		for(int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if(child.getVisibility() == GONE)
				continue;
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			final int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			final int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// A child that is too wide still goes first in an empty row (x is 0), so no row is
			// left empty; with limit 100 and widths 60 and 60, the second child starts a new row.
			if(x > 0 && x + w > maxWidth) {
				height += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			x += w;
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, h);
		}
		// Adds the last row's height, which the loop never closes itself.
		height += rowHeight;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Starting x at the left padding and comparing against the width less the right padding
		// gives the same break test as onMeasure's limit.
		final int maxWidth = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for(int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if(child.getVisibility() == GONE)
				continue;
			final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			final int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			final int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if(x > getPaddingLeft() && x + w > maxWidth) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			// The child's box starts after its left and top margins; its right and bottom margins
			// only push the next position along.
			child.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}
}
