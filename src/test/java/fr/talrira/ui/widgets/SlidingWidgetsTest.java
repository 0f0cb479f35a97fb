/*
 * Robolectric tests that drive a slider, a range slider and a snapping scroll view with synthetic
 * touches sent through the activity's window, then check the values they report and keep. Each
 * test gets a fresh Host activity brought up to the resumed state, finds its widget by id, and
 * drags it with touch(), which turns view-relative points into window points. Slider positions map
 * to values over a 200 px track starting at x 16. State survival is checked by recreating the
 * activity, and scroll settling by running the main looper frame by frame.
 */
package fr.talrira.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SlidingWidgetsTest {

	/** A screen holding the three widgets; the thumb is 32 px, so each slider's track is 200 px. */
	public static class Host extends Activity {
		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			final LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			final SliderBar slider = new SliderBar(this, null);
			// View state is saved and restored by id, so these ids let the values survive
			// recreate() and let find() reach each widget; -2 below is WRAP_CONTENT and -1 is
			// MATCH_PARENT.
			slider.setId(1);
			root.addView(slider, 232, -2);
			final RangeSliderBar range = new RangeSliderBar(this, null);
			range.setId(2);
			root.addView(range, 232, -2);
			final SnappingVerticalScrollView scroll = new SnappingVerticalScrollView(this);
			scroll.setId(3);
			final LinearLayout content = new LinearLayout(this);
			content.setOrientation(LinearLayout.VERTICAL);
			// The content is 100 + 80 + 80 + 400 = 660 px tall inside a 200 px tall scroll view,
			// so the scroll can run from 0 to 460.
			content.addView(new View(this), -1, 100);
			final LinearLayout group = new LinearLayout(this);
			group.setOrientation(LinearLayout.VERTICAL);
			group.addView(new View(this), -1, 80);
			group.addView(new View(this), -1, 80);
			content.addView(group);
			content.addView(new View(this), -1, 400);
			scroll.addView(content);
			root.addView(scroll, -1, 200);
			setContentView(root);
		}
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so the views are laid
	 * out and have window positions before any touch.
	 */
	private final ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
	/**
	 * Kept from the ACTION_DOWN so every later event of the same gesture carries the same down
	 * time.
	 */
	private long downTime;

	private void touch(final int id, final int action, final float x, final float y) {
		final View view = controller.get().findViewById(id);
		final int[] at = new int[2];
		// Events go to the decor view in window coordinates, so the view's window offset is added
		// to the view-relative x and y.
		view.getLocationInWindow(at);
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				at[0] + x, at[1] + y, 0);
		// Dispatching from the decor view lets the event go through normal hit-testing and parent
		// interception, as a real touch would.
		controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	private void drag(final int id, final float fromX, final float toX) {
		touch(id, MotionEvent.ACTION_DOWN, fromX, 16);
		// The drag sends one move halfway and one at the end, then lifts at the end, so the value
		// on release is the end point's.
		touch(id, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 16);
		touch(id, MotionEvent.ACTION_MOVE, toX, 16);
		touch(id, MotionEvent.ACTION_UP, toX, 16);
	}

	private <T extends View> T find(final int id) {
		return controller.get().findViewById(id);
	}

	@Test
	public void sliderGivesTheDraggedValueOnReleaseAndKeepsItOnRotation() {
		// An array lets the lambda write the reported value.
		final int[] told = { -2 };
		final SliderBar slider = find(1);
		slider.setOnSliderChangeListener((bar, value) -> told[0] = value);
		// value 100 puts the thumb centre at 16 + 200
		drag(1, 216, 116);
		assertEquals(50, told[0]);
		// recreate() destroys and rebuilds the activity as on rotation, so the old views are gone
		// and the widget must be found again.
		controller.recreate();
		assertEquals(50, this.<SliderBar> find(1).getValue());
	}

	@Test
	public void unsetSliderValueIsGrabbedAtTheMaximum() {
		final SliderBar slider = find(1);
		// With the value unset (-1), the test expects the grab at x 216, the maximum's position,
		// to take hold; dropping at 56 gives (56 - 16) / 200 * 10 = 2.
		slider.setValues(0, 10, -1);
		drag(1, 216, 56);
		assertEquals(2, slider.getValue());
	}

	@Test
	public void rangeSliderGivesBothDraggedThumbsOnReleaseAndKeepsThemOnRotation() {
		final int[][] told = { null };
		final RangeSliderBar range = find(2);
		range.setOnRangeSliderChangeListener((bar, low, high) -> told[0] = new int[] { low, high });
		// The low thumb starts at the minimum (x 16); moving it to 56 gives 40 / 200 * 100 = 20.
		drag(2, 16, 56);
		// The high thumb starts at the maximum (x 216); moving it to 176 gives 160 / 200 * 100 =
		// 80.
		drag(2, 216, 176);
		assertEquals(20, told[0][0]);
		assertEquals(80, told[0][1]);
		controller.recreate();
		final RangeSliderBar restored = find(2);
		assertEquals(20, restored.getLow());
		assertEquals(80, restored.getHigh());
	}

	@Test
	public void overlappingThumbsAtTheMinimumMoveTheHighOne() {
		final RangeSliderBar range = find(2);
		range.setValues(0, 100, 0, 0);
		// Both thumbs sit at x 16; the expected 0 and 50 mean the drag to 116 moved the high
		// thumb, since only it can go right.
		drag(2, 16, 116);
		assertEquals(0, range.getLow());
		assertEquals(50, range.getHigh());
	}

	@Test
	public void thumbsStopAtEachOther() {
		final RangeSliderBar range = find(2);
		range.setValues(0, 100, 20, 50);
		// Low starts at x 56 (20) and high at 116 (50); dragging low to 216 must stop it at 50.
		drag(2, 56, 216);
		// Both thumbs now sit at 116; the expected 50 and 50 mean the leftward drag took the high
		// thumb, which stopped at the low one.
		drag(2, 116, 16);
		assertEquals(50, range.getLow());
		assertEquals(50, range.getHigh());
	}

	/** Runs the main loop for 500 ms, drawing the window on each frame as the screen does. */
	private void runFrames() {
		final View window = controller.get().getWindow().getDecorView();
		final Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 30; frame++) {
			// Drawing each frame lets the views run computeScroll from the draw pass, through
			// which a scroll view advances a running scroll; 30 frames of 16 ms run 480 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			window.draw(canvas);
		}
	}

	@Test
	public void scrollSettlesOnTheNearestEdgeOnlyOnceTheFingerLifts() {
		final SnappingVerticalScrollView scroll = find(3);
		// The finger travels 190 - (20 - slop) = 170 + slop px; the expected 170 rests on the
		// touch slop being taken off the start of the drag.
		final int slop = ViewConfiguration.get(scroll.getContext()).getScaledTouchSlop();
		touch(3, MotionEvent.ACTION_DOWN, 10, 190);
		touch(3, MotionEvent.ACTION_MOVE, 10, 100);
		touch(3, MotionEvent.ACTION_MOVE, 10, 20 - slop);
		// Running frames while the finger is still down checks that no settling starts before the
		// lift.
		runFrames();
		// the drag left 170; the finger holds it there, then lifts without flinging
		assertEquals(170, scroll.getScrollY());
		touch(3, MotionEvent.ACTION_MOVE, 10, 20 - slop);
		touch(3, MotionEvent.ACTION_UP, 10, 20 - slop);
		runFrames();
		// the edges are 0, 100 (first child), 180 and 260 (the group's children) and 660
		assertEquals(180, scroll.getScrollY());
	}
}
