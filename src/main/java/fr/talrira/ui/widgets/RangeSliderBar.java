/*
 * Draws a horizontal bar with two draggable thumbs that select a sub-range [low, high] inside
 * [min, max], and reports that range to a listener when the finger lifts. Values reach the screen
 * through a normalised track coordinate in 0..1. coordToPosition turns that coordinate into a
 * pixel x inside the padded track, and positionToCoord turns it back; onDraw, getThumbInRange and
 * trackTouchEvent all go through this pair. A touch picks a thumb in ACTION_DOWN and stores it in
 * mThumb. Later move and up events rewrite mLow or mHigh from the finger x, and each change calls
 * invalidate so that onDraw repaints. The four integers are kept across state saves by SavedState.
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

public class RangeSliderBar extends ImageView {

	/**
	 * Bounds and selected sub-range. Dragging clamps each thumb against its bound and against the
	 * other thumb, so a drag never lets low pass high.
	 */
	private int mMin = 0;
	private int mMax = 100;
	private int mLow = 0;
	private int mHigh = 100;

	/**
	 * mBarColor1 is the colour of the full track and mBarColor2 the colour of the selected span;
	 * both are opaque ARGB colours.
	 */
	private int mBarColor1 = Color.parseColor("#ff808080");
	private int mBarColor2 = Color.parseColor("#ff33b5e5");

	/**
	 * The paint and the rectangle are reused on every onDraw, and mRect is changed in place there.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	private final Drawable mThumbNormal;
	private final Drawable mThumbPressed;

	/**
	 * Thumb height in pixels, read from the normal thumb drawable. It sets the hit radius, the
	 * inset of the track at each end, the bar height and the measured size.
	 */
	private final float mThumbSize;

	/**
	 * X of the last ACTION_DOWN, compared with mScaledTouchSlop in ACTION_MOVE.
	 */
	private float mDownMotionX = Float.NaN;

	private boolean mIsDragging = false;

	private int mScaledTouchSlop;

	/**
	 * Thumb held by the current gesture, or null when no thumb is held; onDraw shows the held
	 * thumb with the pressed drawable.
	 */
	private Thumb mThumb = null;

	private OnRangeSliderChangeListener mListener = null;

	public RangeSliderBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);
		setFocusableInTouchMode(true);

		// Touch slop in pixels for this display density.
		final ViewConfiguration config = ViewConfiguration.get(context);
		mScaledTouchSlop = config.getScaledTouchSlop();

		final Resources res = getResources();
		mThumbNormal = res.getDrawable(R.drawable.seek_thumb_normal);
		mThumbPressed = res.getDrawable(R.drawable.seek_thumb_pressed);
		mThumbSize = mThumbNormal.getIntrinsicHeight();

		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Throws IllegalArgumentException when max <= min, low < min or high > max. The bounds are
	 * stored before low and high are checked, so a failing low or high leaves the new min and max
	 * in place. A successful call ends with requestLayout.
	 */
	public void setValues(int min, int max, int low, int high) {
		if (max <= min) {
			throw new IllegalArgumentException();
		} else {
			mMin = min;
			mMax = max;
		}
		if (low < min) {
			throw new IllegalArgumentException();
		} else {
			mLow = low;
		}
		if (high > max) {
			throw new IllegalArgumentException();
		} else {
			mHigh = high;
		}
		requestLayout();
	}

	public int getMin() {
		return mMin;
	}

	public int getMax() {
		return mMax;
	}

	public int getLow() {
		return mLow;
	}

	public int getHigh() {
		return mHigh;
	}

	public void setOnRangeSliderChangeListener(
			OnRangeSliderChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Inverse of coordToPosition: maps a pixel x to a fraction of the track, which begins half a
	 * thumb inside the left padding. Example: paddings of 10, a 40 px thumb and a width of 260
	 * give a 200 px track starting at 30, so x = 130 maps to 0.5. Points off the track give values
	 * below 0 or above 1, which trackTouchEvent clamps.
	 */
	private float positionToCoord(final float position) {
		final int padding_left = getPaddingLeft();
		final int padding = padding_left + getPaddingRight();
		return (position - (padding_left + mThumbSize / 2.0f))
				/ (getWidth() - mThumbSize - padding);
	}

	/**
	 * Maps a track fraction to a pixel x. With the numbers above, 0 maps to 30 and 1 maps to 230,
	 * so a thumb centred at either end just meets the padding.
	 */
	private float coordToPosition(final float coord) {
		final int padding_left = getPaddingLeft();
		final int padding = padding_left + getPaddingRight();
		return padding_left + mThumbSize / 2.0f + coord
				* (getWidth() - mThumbSize - padding);
	}

	/**
	 * Returns the thumb whose centre lies within half a thumb size of x, or null. When both thumbs
	 * are that close, the room left of the low thumb is compared with the room right of the high
	 * one: low_coord 0.9 and high_coord 0.95 give 0.9 > 0.05, so LOW is chosen.
	 */
	private Thumb getThumbInRange(final float x) {
		final int range = mMax - mMin;
		final float low_coord = (float) (mLow - mMin) / range;
		final float low_position = coordToPosition(low_coord);
		final float high_coord = (float) (mHigh - mMin) / range;
		final float high_position = coordToPosition(high_coord);
		final float max_distance = mThumbSize / 2.0f;
		if (Math.abs(x - low_position) < max_distance) {
			if (Math.abs(x - high_position) < max_distance) {
				// both thumbs overlap: pick the one with more room to move
				return (low_coord > (1.0f - high_coord)) ? Thumb.LOW
						: Thumb.HIGH;
			}
			return Thumb.LOW;
		} else if (Math.abs(x - high_position) < max_distance) {
			return Thumb.HIGH;
		} else {
			return null;
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		// Masking strips the pointer index bits from the action code before the cases are matched.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownMotionX = event.getX();
			mThumb = getThumbInRange(mDownMotionX);
			// A press away from both thumbs gets ImageView's default handling.
			if (mThumb == null) {
				return super.onTouchEvent(event);
			}

			setPressed(true);
			invalidate();
			mIsDragging = true;
			trackTouchEvent(event);

			// Asks the parent views not to intercept the rest of this gesture, so a container such
			// as a scroll view cannot take over the drag.
			final ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			if (mThumb != null) {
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

		// The lift position is applied once more and the thumb is released. The listener then
		// receives the final low and high on every lift, even when nothing moved.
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
			mThumb = null;
			invalidate();
			if (mListener != null) {
				mListener.onRangeSliderValuesChanged(this, getLow(), getHigh());
			}
			break;

		// A cancelled gesture releases the thumb without notifying the listener; values set by
		// earlier moves stay.
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				mIsDragging = false;
				setPressed(false);
			}
			mThumb = null;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Converts the finger x into a value for the held thumb. Example: with min 0 and max 100, a
	 * coordinate of 0.504 gives round(50.4) = 50. A low thumb dragged past a high thumb sitting at
	 * 40 stops at 40.
	 */
	private void trackTouchEvent(final MotionEvent event) {
		final float x = event.getX();

		final int range = mMax - mMin;

		switch (mThumb) {
		case LOW:
			// The low thumb is clamped to [mMin, mHigh], the high one to [mLow, mMax].
			mLow = Math.min(mHigh,
					Math.max(mMin, Math.round(mMin + range * positionToCoord(x))));
			break;
		case HIGH:
			mHigh = Math.min(
					mMax,
					Math.max(mLow, Math.round(mMin + range * positionToCoord(x))));
			break;
		}

		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// With no width constraint the bar asks for eleven thumb sizes plus padding; 32 px thumbs
		// give 352 px plus padding. Otherwise the given width is kept.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = (int) Math.ceil(mThumbSize * 11.0f) + getPaddingLeft()
					+ getPaddingRight();
		}

		// Height wraps one thumb plus the vertical padding, is capped by the parent under AT_MOST
		// and is taken as given under EXACTLY.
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
		// Bars and thumbs are centred in the content height.
		final float content_height = getHeight() - top - bottom;
		// The bar is a quarter of the thumb size tall, and the same value serves as its corner
		// radius.
		final float bar_height = mThumbSize / 4.0f;

		mRect.set(bar_x1, top + (content_height - bar_height) / 2.0f, bar_x2, top
				+ (content_height + bar_height) / 2.0f);
		mPaint.setColor(mBarColor1);
		canvas.drawRoundRect(mRect, bar_height, bar_height, mPaint);

		final int range = mMax - mMin;

		final float low_coord = (float) (mLow - mMin) / range;
		// mRect keeps the bar's top and bottom. Only its left and right move, to the two thumb
		// centres, so the highlight spans exactly the selected range.
		mRect.left = coordToPosition(low_coord);

		final float high_coord = (float) (mHigh - mMin) / range;
		mRect.right = coordToPosition(high_coord);

		mPaint.setColor(mBarColor2);
		canvas.drawRect(mRect, mPaint);

		// draw low slider
		Drawable thumb = (mThumb == Thumb.LOW) ? mThumbPressed : mThumbNormal;
		// Thumb bounds form a thumb-sized square centred on the highlight's left end and on the
		// middle of the content height.
		thumb.setBounds(Math.round(mRect.left - mThumbSize / 2.0f), top
				+ Math.round((content_height - mThumbSize) / 2.0f),
				Math.round(mRect.left + mThumbSize / 2.0f), top
						+ Math.round((content_height + mThumbSize) / 2.0f));
		thumb.draw(canvas);

		// draw high slider
		thumb = (mThumb == Thumb.HIGH) ? mThumbPressed : mThumbNormal;
		// The high thumb is placed the same way, centred on the highlight's right end.
		thumb.setBounds(Math.round(mRect.right - mThumbSize / 2.0f), top
				+ Math.round((content_height - mThumbSize) / 2.0f),
				Math.round(mRect.right + mThumbSize / 2.0f), top
						+ Math.round((content_height + mThumbSize) / 2.0f));
		thumb.draw(canvas);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// The bounds and the selection are saved together with ImageView's own state.
		final Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, mMin, mMax, mLow, mHigh);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State of another type goes straight to the superclass. A SavedState is unwrapped and
		// re-applied through setValues, which repeats its checks and requests layout.
		if (state instanceof SavedState == false) {
			super.onRestoreInstanceState(state);
		} else {
			final SavedState savedState = (SavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());
			setValues(savedState.min, savedState.max, savedState.low,
					savedState.high);
		}
	}

	/**
	 * Called on ACTION_UP with the current low and high.
	 */
	public interface OnRangeSliderChangeListener {
		public void onRangeSliderValuesChanged(RangeSliderBar slider, int low,
				int high);
	}

	private static enum Thumb {
		LOW, HIGH;
	}

	/**
	 * Parcelable snapshot of the four integers. writeToParcel and the Parcel constructor must keep
	 * the same order: min, max, low, high.
	 */
	public static class SavedState extends BaseSavedState {
		private final int min, max;
		private final int low, high;

		public SavedState(Parcelable superState, int min, int max, int low,
				int high) {
			super(superState);
			this.min = min;
			this.max = max;
			this.low = low;
			this.high = high;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(min);
			dest.writeInt(max);
			dest.writeInt(low);
			dest.writeInt(high);
		}

		/**
		 * Creator that Parcelable uses to rebuild a SavedState from a parcel.
		 */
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
			low = in.readInt();
			high = in.readInt();
		}
	}
}
