package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pin over the target: a disc on a point. setAnchor moves the point to a place in the parent.
 */
public class MarkerView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.parseColor("#ffff6f00"));
	}

	/** Puts the tip at (x, y) of the parent with the given opacity; NaN hides the pin. */
	public void setAnchor(float x, float y, float alpha) {
		if(Float.isNaN(x) || Float.isNaN(y)) {
			setVisibility(INVISIBLE);
			return;
		}
		setTranslationX(x - getLeft() - getWidth() / 2f);
		setTranslationY(y - getTop() - getHeight());
		setAlpha(alpha);
		setVisibility(VISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth(), radius = width / 2;
		canvas.drawCircle(radius, radius, radius, mPaint);
		mPath.reset();
		mPath.moveTo(0, radius);
		mPath.lineTo(width, radius);
		mPath.lineTo(radius, getHeight());
		mPath.close();
		canvas.drawPath(mPath, mPaint);
	}
}
