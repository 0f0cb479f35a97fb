/*
 * Checks the Events buses through subscriber objects whose method names choose the thread: posting
 * thread, main thread, a background thread and an async thread. Off the main thread, the
 * main-thread handler waits until the looper is idled, and nothing arrives after unregister. A
 * sticky event reaches a subscriber registered after the post, until it is removed.
 */
package fr.talrira.core;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	private static final class Ping implements Events.Event {}

	/** Not DataSourceSelectionEvent, which Version (started by App) takes and removes. */
	private enum Mark implements Events.Sticky { ON }

	private static final class Sub {
		final List<String> calls = new CopyOnWriteArrayList<>();
		final List<Thread> threads = new CopyOnWriteArrayList<>();
		/**
		 * Counts the two handlers that run off the main thread, so the test waits for both before
		 * reading the lists.
		 */
		final CountDownLatch offMain = new CountDownLatch(2);

		/**
		 * Synchronized so that entries at the same index of calls and threads belong to the same
		 * call; the thread checks find them through indexOf.
		 */
		private synchronized void record(String call, boolean off) {
			calls.add(call);
			threads.add(Thread.currentThread());
			if(off)
				offMain.countDown();
		}

		public void onEvent(Ping ping) { record("posting", false); }
		/**
		 * Declared for Events.Event, not Ping, yet it is recorded, so delivery also matches a
		 * handler for a supertype of the posted event.
		 */
		public void onEventMainThread(Events.Event event) { record("main", false); }
		public void onEventBackgroundThread(Ping ping) { record("background", true); }
		public void onEventAsync(Ping ping) { record("async", true); }
	}

	@Test
	public void deliversByMethodNameOnEachThread() throws Exception {
		Sub sub = new Sub();
		Events.DATA.register(sub);
		Events.DATA.post(new Ping());
		assertTrue(sub.offMain.await(5, TimeUnit.SECONDS));
		assertTrue(sub.calls.containsAll(List.of("posting", "main", "background", "async")));
		Thread main = Looper.getMainLooper().getThread();
		// The test itself runs on the main looper's thread, so the posting-thread handler runs
		// there.
		assertSame(main, sub.threads.get(sub.calls.indexOf("posting")));
		assertNotSame(main, sub.threads.get(sub.calls.indexOf("background")));
		assertNotSame(main, sub.threads.get(sub.calls.indexOf("async")));

		// From another thread, the main-thread handler waits for the main looper.
		sub.calls.clear();
		Thread poster = new Thread(() -> Events.DATA.post(new Ping()));
		poster.start();
		// Once the poster thread has finished, the posting and background handlers have run, while
		// the main one stays queued until the looper is idled.
		poster.join();
		// The handlers run in the order that reflection lists them, which varies: the async one may come first.
		assertTrue(sub.calls.containsAll(List.of("posting", "background")));
		assertFalse(sub.calls.contains("main"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sub.calls.contains("main"));

		Events.DATA.unregister(sub);
		sub.calls.clear();
		Events.DATA.post(new Ping());
		assertTrue(sub.calls.isEmpty());
	}

	@Test
	public void stickyEventReachesLaterSubscribersUntilRemoved() {
		final List<Object> got = new CopyOnWriteArrayList<>();
		Object late = new Object() {
			public void onEvent(Mark event) { got.add(event); }
		};
		// Posted before anyone registers, so delivery at registration comes only from the kept
		// sticky event.
		Events.MAIN.post(Mark.ON);
		Events.MAIN.register(late);
		assertEquals(List.of(Mark.ON), got);
		Events.MAIN.unregister(late);

		Events.MAIN.remove(Mark.ON);
		got.clear();
		Events.MAIN.register(late);
		assertTrue(got.isEmpty());
		Events.MAIN.unregister(late);
	}
}
