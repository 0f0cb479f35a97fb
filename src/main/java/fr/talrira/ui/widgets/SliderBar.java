/*
 * Draws a single-thumb horizontal slider over [min, max] and reports the chosen value to a
 * listener when the finger lifts. Values go through a 0..1 track coordinate: coordToPosition turns
 * it into a pixel x inside the padding, and positionToCoord turns it back. Hit testing, dragging
 * and drawing all rely on this pair. setValues accepts the value -1, which is shown at the maximum
 * until a drag replaces it with a value inside the bounds. The highlighted part of the bar runs
 * from the thumb to the right end of the track.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import fr.talrira.ui.R;

public class SliderBar extends ImageView {

	/**
	 * Bounds and current value. After setValues, mValue is either -1 or within [mMin, mMax]; after
	 * a drag it is within the bounds.
	 */
	private int mMin = 0;
	private int mMax = 100;
	private int mValue = 100;

	private int mBarColor1 = Color.parseColor("#ff808080");
	private int mBarColor2 = Color.parseColor("#ff33b5e5");

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	private final Drawable mThumbNormal;
	private final Drawable mThumbPressed;

	private final float mThumbSize;

	/**
	 * X of the last down event, compared against the touch slop in ACTION_MOVE.
	 */
	private float mDownMotionX = Float.NaN;

	private boolean mIsDragging = false;

	private int mScaledTouchSlop;

	/**
	 * True while the thumb is held. It selects the pressed drawable in onDraw and gates the
	 * ACTION_MOVE handling.
	 */
	private boolean mThumb = true;

	private OnSliderChangeListener mListener = null;

	public SliderBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);
		setFocusableInTouchMode(true);

		final ViewConfiguration config = ViewConfiguration.get(context);
		mScaledTouchSlop = config.getScaledTouchSlop();

		final Resources res = getResources();
		mThumbNormal = res.getDrawable(R.drawable.seek_thumb_normal);
		mThumbPressed = res.getDrawable(R.drawable.seek_thumb_pressed);
		mThumbSize = mThumbNormal.getIntrinsicHeight();

		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Throws IllegalArgumentException when max <= min, or when a value other than -1 falls outside
	 * [min, max]. Min and max are already stored when the value check fails.
	 */
	public void setValues(int min, int max, int value) {
		if (max <= min) {
			throw new IllegalArgumentException();
		} else {
			mMin = min;
			mMax = max;
		}
		if (value != -1) {
			if (value < mMin) {
				throw new IllegalArgumentException();
			} else if (value > mMax) {
				throw new IllegalArgumentException();
			}
		}
		mValue = value;
		requestLayout();
	}

	public int getMin() {
		return mMin;
	}

	public int getMax() {
		return mMax;
	}

	public int getValue() {
		return mValue;
	}

	public void setOnSliderChangeListener(
			OnSliderChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Pixel x to track fraction. With paddings of 10, a 40 px thumb and a width of 260, the track
	 * runs from 30 to 230, so x = 80 gives 0.25. Points beyond the track give values outside 0..1.
	 */
	private float positionToCoord(final float position) {
		final int padding_left = getPaddingLeft();
		final int padding = padding_left + getPaddingRight();
		return (position - (padding_left + mThumbSize / 2.0f))
				/ (getWidth() - mThumbSize - padding);
	}

	/**
	 * Track fraction to pixel x; with the numbers above, 0.25 maps back to 80.
	 */
	private float coordToPosition(final float coord) {
		final int padding_left = getPaddingLeft();
		final int padding = padding_left + getPaddingRight();
		return padding_left + mThumbSize / 2.0f + coord
				* (getWidth() - mThumbSize - padding);
	}

	/**
	 * Hit test: x is on the thumb when it lies within half a thumb size of the thumb's centre, for
	 * example within 20 px for a 40 px thumb.
	 */
	private boolean isThumbInRange(final float x) {
		final int range = mMax - mMin;
		// a value of -1 is placed at the maximum
		final float value_backup = (mValue != -1) ? mValue : mMax;
		final float value_coord = (value_backup - mMin) / range;
		final float value_position = coordToPosition(value_coord);
		final float max_distance = mThumbSize / 2.0f;
		return (Math.abs(x - value_position) < max_distance);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownMotionX = event.getX();
			mThumb = isThumbInRange(mDownMotionX);
			// A press away from the thumb falls back to ImageView's handling.
			if (mThumb == false) {
				return super.onTouchEvent(event);
			}

			setPressed(true);
			invalidate();
			mIsDragging = true;
			trackTouchEvent(event);

			// Keeps parent views from intercepting the rest of the gesture while the thumb is
			// dragged.
			final ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			if (mThumb == true) {
				if (mIsDragging) {
					trackTouchEvent(event);
				} else if (Math.abs(event.getX() - mDownMotionX) > mScaledTouchSlop) {
					setPressed(true);
					invalidate();
					mIsDragging = true;
					trackTouchEvent(event);
					final ViewParent p = getParent();
					if (p != null) {
						p.requestDisallowInterceptTouchEvent(true);
					}
				}
			}
			break;

		// The lift position is applied and the thumb is released. The listener then receives the
		// value on every lift.
		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				trackTouchEvent(event);
				mIsDragging = false;
				setPressed(false);
			} else {
				mIsDragging = true;
				trackTouchEvent(event);
				mIsDragging = false;
			}
			mThumb = false;
			invalidate();
			if (mListener != null) {
				mListener.onSliderValueChanged(this, getValue());
			}
			break;

		// Cancel ends a drag without notifying the listener; the value from the last move stays.
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				mIsDragging = false;
				setPressed(false);
			}
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Maps x to a value rounded to the nearest integer and clamped to the bounds. Example: min 0,
	 * max 10 and a coordinate of 0.46 give round(4.6) = 5, and any x left of the track gives 0.
	 */
	private void trackTouchEvent(final MotionEvent event) {
		final float x = event.getX();

		final int range = mMax - mMin;

		mValue = Math.min(mMax,
				Math.max(mMin, Math.round(mMin + range * positionToCoord(x))));

		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Without a width constraint the slider asks for eleven thumb sizes plus padding.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = (int) Math.ceil(mThumbSize * 11.0f) + getPaddingLeft()
					+ getPaddingRight();
		}

		// Height wraps the thumb and the vertical padding, and is limited by the parent under
		// AT_MOST.
		if (heightMode != MeasureSpec.EXACTLY) {
			final int desiredHeight = (int) Math.ceil(mThumbSize) + getPaddingTop()
					+ getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, desiredHeight);
			} else {
				height = desiredHeight;
			}
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final int left = getPaddingLeft();
		final int right = getPaddingRight();
		final int top = getPaddingTop();
		final int bottom = getPaddingBottom();

		final float bar_x1 = left + mThumbSize / 2.0f;
		final float bar_x2 = getWidth() - right - mThumbSize / 2.0f;
		final float content_height = getHeight() - top - bottom;
		// The bar height is a quarter of the thumb size and is reused as the track's corner
		// radius.
		final float bar_height = mThumbSize / 4.0f;

		mRect.set(bar_x1, top + (content_height - bar_height) / 2.0f, bar_x2, top
				+ (content_height + bar_height) / 2.0f);
		mPaint.setColor(mBarColor1);
		canvas.drawRoundRect(mRect, bar_height, bar_height, mPaint);

		final int range = mMax - mMin;

		// Because -1 is drawn as mMax, the highlight shrinks to nothing at the right end.
		final float value_backup = (mValue != -1) ? mValue : mMax;
		final float value_coord = (value_backup - mMin) / range;
		// Only the left edge moves. The right edge stays at the end of the track, so the highlight
		// spans from the thumb to the maximum.
		mRect.left = coordToPosition(value_coord);

		mPaint.setColor(mBarColor2);
		canvas.drawRect(mRect, mPaint);

		// draw slider
		final Drawable thumb = (mThumb) ? mThumbPressed : mThumbNormal;
		thumb.setBounds(Math.round(mRect.left - mThumbSize / 2.0f), top
				+ Math.round((content_height - mThumbSize) / 2.0f),
				Math.round(mRect.left + mThumbSize / 2.0f), top
						+ Math.round((content_height + mThumbSize) / 2.0f));
		thumb.draw(canvas);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// The saved state holds the bounds and the value, including -1.
		return new SavedState(superState, mMin, mMax, mValue);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// A SavedState is unwrapped and replayed through setValues, which checks the values again
		// and requests layout.
		if (state instanceof SavedState == false) {
			super.onRestoreInstanceState(state);
		} else {
			final SavedState savedState = (SavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());
			setValues(savedState.min, savedState.max, savedState.value);
		}
	}

	/**
	 * Called on ACTION_UP with the current value.
	 */
	public interface OnSliderChangeListener {
		public void onSliderValueChanged(SliderBar slider, int value);
	}

	/**
	 * writeToParcel and the Parcel constructor must use the same order: min, max, value.
	 */
	public static class SavedState extends BaseSavedState {
		private final int min, max;
		private final int value;

		public SavedState(Parcelable superState, int min, int max, int value) {
			super(superState);
			this.min = min;
			this.max = max;
			this.value = value;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(min);
			dest.writeInt(max);
			dest.writeInt(value);
		}

		@SuppressWarnings("hiding")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in) {
			super(in);
			min = in.readInt();
			max = in.readInt();
			value = in.readInt();
		}
	}
}
