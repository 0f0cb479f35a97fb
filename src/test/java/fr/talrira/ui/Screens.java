package fr.talrira.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import fr.talrira.core.Answers;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the screens' tests share: MainActivity opened on an item of the replacement server, and waits with the main looper running. */
public abstract class Screens {
	protected ActivityController<MainActivity> mController;

	@Rule
	public final Answers answers = new Answers();

	@After
	public void closeScreen() {
		mController.pause().stop().destroy();
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Waits until what the screen shows passes the check, ten seconds at most. */
	protected static void await(BooleanSupplier check) throws InterruptedException {
		for(int i = 0; i < 200 && !check.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(check.getAsBoolean());
	}

	/** Opens the item, once the app's home has answered. */
	protected MainActivity open(String fullId) throws InterruptedException {
		mController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).setData(Uri.parse(fullId))).setup();
		await(() -> shown() != null);
		return mController.get();
	}

	protected ItemFragment<?> shown() {
		return (ItemFragment<?>) mController.get().getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Opens the item, then waits for its view of that type. */
	protected <V extends View> V item(String fullId, Class<V> type) throws InterruptedException {
		open(fullId);
		return view(type);
	}

	/** Waits for the shown item's view of that type. */
	protected <V extends View> V view(Class<V> type) throws InterruptedException {
		await(() -> shown().getView() instanceof ViewGroup && type.isInstance(((ViewGroup) shown().getView()).getChildAt(0)));
		return type.cast(((ViewGroup) shown().getView()).getChildAt(0));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
