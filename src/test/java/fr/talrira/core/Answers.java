package fr.talrira.core;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A rule that starts the replacement server, then takes the answers that the data layer posts on
 * Events.DATA and waits for them with the main looper running (Version picks its data source
 * there). An item's answer is an Answers.Item.
 */
public final class Answers extends ExternalResource {
	public static final class Item<T> implements Events.Event {
		public final int requestId;
		public final T item;

		Item(int requestId, T item) {
			this.requestId = requestId;
			this.item = item;
		}
	}

	private final BlockingQueue<Events.Event> mEvents = new LinkedBlockingQueue<>();

	/**
	 * First lets the data source that App's start chooses (from a background thread) take over:
	 * Version's switch cancels the requests in flight.
	 */
	@Override
	protected void before() throws InterruptedException {
		server.ReplacementServer.start();
		for(int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Events.DATA.register(this);
	}

	@Override
	protected void after() {
		Events.DATA.unregister(this);
	}

	public void onEvent(Events.Event event) {
		mEvents.add(event);
	}

	/** Makes an Answers.Item, with a null item on failure. */
	public static <T> Requests.ItemEventCreator<T> creator() {
		return new Requests.ItemEventCreator<T>() {
			@Override
			public Events.Event success(int requestId, T data) {
				return new Item<>(requestId, data);
			}

			@Override
			public Events.Event failure(int requestId) {
				return new Item<>(requestId, null);
			}
		};
	}

	/** Like creator(), once latch is open: the reply is being read until then. */
	public static <T> Requests.ItemEventCreator<T> after(final CountDownLatch latch) {
		return new Requests.ItemEventCreator<T>() {
			@Override
			public Events.Event success(int requestId, T data) {
				try {
					latch.await();
				} catch(InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return new Item<>(requestId, data);
			}

			@Override
			public Events.Event failure(int requestId) {
				return new Item<>(requestId, null);
			}
		};
	}

	/** The next answer of that type, within 10 s. */
	@SuppressWarnings("unchecked")
	public <E> E next(Class<E> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Events.Event event = mEvents.poll(20, TimeUnit.MILLISECONDS);
			if(type.isInstance(event))
				return (E) event;
		}
		fail("No " + type.getSimpleName());
		return null;
	}

	/** The app's item of that id, as Version.CURRENT loads it. */
	public <T> T load(String id) throws InterruptedException {
		Version.CURRENT.requestItem("talrira", null, id, Answers.<fr.talrira.core.types.Item.Detailed>creator());
		return item();
	}

	/** The item of the next Answers.Item. */
	@SuppressWarnings("unchecked")
	public <T> T item() throws InterruptedException {
		return (T) next(Item.class).item;
	}

	/** Whether nothing comes within ms. */
	public boolean none(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		return mEvents.poll(ms, TimeUnit.MILLISECONDS) == null;
	}

}
