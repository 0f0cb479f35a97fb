/*
 * Draws a light grey track across the padded width, then overlays a bar in the chosen colour from
 * the left edge whose length is the track width times the stored fraction. setValue stores both
 * values and invalidates the view, so onDraw repaints with them.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A horizontal bar filled from the left to a fraction between 0 and 1, in a given colour. */
public class RatingBar extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mColor = Color.GRAY;
	private float mFraction;

	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setValue(int color, float fraction) {
		mColor = color;
		// Clamping keeps the bar inside the track: setValue(c, 1.5f) fills all of it, and
		// setValue(c, -0.2f) fills none.
		mFraction = Math.max(0f, Math.min(1f, fraction));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float width = getWidth() - getPaddingLeft() - getPaddingRight();
		final float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
		mPaint.setColor(Color.LTGRAY);
		canvas.drawRect(getPaddingLeft(), top, getPaddingLeft() + width, bottom, mPaint);
		mPaint.setColor(mColor);
		canvas.drawRect(getPaddingLeft(), top, getPaddingLeft() + width * mFraction, bottom, mPaint);
	}
}
