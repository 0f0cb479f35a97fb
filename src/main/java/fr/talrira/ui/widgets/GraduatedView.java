package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal heading scale centred on the orientation: a tick every 5 degrees, the heading every
 * 15, fading out toward both ends. getXY tells where a bearing stands on it.
 */
public class GraduatedView extends View {
	/** The degrees that the width shows. */
	static final float FIELD = 60f;
	/** The degrees at each end over which the scale fades out. */
	private static final float FADE = 15f;

	private float mOrientation;
	private final float mDensity = getResources().getDisplayMetrics().density;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraduatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(14 * mDensity);
		mPaint.setStrokeWidth(2 * mDensity);
		mPaint.setShadowLayer(2 * mDensity, 0, 0, Color.BLACK);
	}

	/** The heading in degrees, shown at the centre. */
	public void setOrientation(float orientation) {
		mOrientation = orientation;
		invalidate();
	}

	/**
	 * Where a bearing in degrees stands on the scale: x, y (the scale's top, in this view's
	 * coordinates) and its visibility, from 1 in the middle to 0 at the ends. Null when the bearing
	 * is off the scale.
	 */
	public float[] getXY(float angle) {
		float delta = ((angle - mOrientation) % 360 + 540) % 360 - 180;
		if(Math.abs(delta) > FIELD / 2)
			return null;
		return new float[]{toX(delta), 0, visibility(delta)};
	}

	private float toX(float delta) {
		return getWidth() / 2f + delta * getWidth() / FIELD;
	}

	private static float visibility(float delta) {
		return Math.min(1f, (FIELD / 2 - Math.abs(delta)) / FADE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight();
		for(int angle = (int) Math.ceil((mOrientation - FIELD / 2) / 5) * 5; angle <= mOrientation + FIELD / 2; angle += 5) {
			float delta = angle - mOrientation, x = toX(delta);
			int heading = (angle + 360) % 360;
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(Math.round(255 * visibility(delta)));
			canvas.drawLine(x, 0, x, heading % 15 == 0 ? height / 2 : height / 4, mPaint);
			if(heading % 15 == 0)
				canvas.drawText(heading + "°", x, height - 4 * mDensity, mPaint);
		}
		mPaint.setColor(Color.parseColor("#ffff6f00"));
		canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, height / 2, mPaint);
	}
}
