package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small radar turned to the heading: the top is ahead, the light wedge is what the graduated
 * scale shows, and each target bearing is a dot.
 */
public class RadarView extends View {
	private float mOrientation;
	private float[] mTargets = new float[0];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The heading and the targets' bearings, in degrees. */
	public void setOrientations(float orientation, float[] targets) {
		mOrientation = orientation;
		mTargets = targets;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float x = getWidth() / 2f, y = getHeight() / 2f, radius = Math.min(x, y);
		mRect.set(x - radius, y - radius, x + radius, y + radius);
		mPaint.setColor(Color.parseColor("#80808080"));
		canvas.drawOval(mRect, mPaint);
		mPaint.setColor(Color.parseColor("#80ffffff"));
		canvas.drawArc(mRect, -90 - GraduatedView.FIELD / 2, GraduatedView.FIELD, true, mPaint);
		mPaint.setColor(Color.parseColor("#ffff6f00"));
		for(float target : mTargets) {
			double angle = Math.toRadians(target - mOrientation);
			canvas.drawCircle(x + (float) (0.7 * radius * Math.sin(angle)), y - (float) (0.7 * radius * Math.cos(angle)), radius / 8, mPaint);
		}
	}
}
