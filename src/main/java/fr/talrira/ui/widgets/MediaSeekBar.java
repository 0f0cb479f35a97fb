package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The progress of a playing sound: start() runs it over the duration that setDuration gave, one
 * step a second, writing the elapsed time to the label, and calls the end action when it is over.
 */
public class MediaSeekBar extends SeekBar {
	private TextView mTime;
	private Runnable mOnEnd;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			setProgress(getProgress() + 1);
			showTime();
			if(getProgress() >= getMax()) {
				if(mOnEnd != null)
					mOnEnd.run();
			} else
				postDelayed(this, 1000);
		}
	};

	public MediaSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEnabled(false);
	}

	public void setColor(int color) {
		getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public void setDuration(int durationSeconds, TextView timeLabel, Runnable onEnd) {
		removeCallbacks(mTick);
		setMax(durationSeconds);
		setProgress(0);
		mTime = timeLabel;
		mOnEnd = onEnd;
		showTime();
	}

	public void start() {
		removeCallbacks(mTick);
		postDelayed(mTick, 1000);
	}

	public void stop() {
		removeCallbacks(mTick);
		setProgress(0);
		showTime();
	}

	private void showTime() {
		if(mTime != null)
			mTime.setText(String.format(Locale.US, "%d:%02d / %d:%02d", getProgress() / 60, getProgress() % 60, getMax() / 60, getMax() % 60));
	}
}
