/*
 * Stands in as a data source that can answer nothing: each request draws a new id from RequestsId,
 * builds its failure event at once and hands it to answer, which posts it from a pooled worker
 * thread after the id has been returned. answer is static and package-visible so that Offline
 * reuses it, passing a Callable that reads its files; the event then comes from that Callable
 * unless it throws. The cancel methods do nothing, so every request here gets its failure posted.
 */
package fr.talrira.core.json.requests;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The data source when there is none: every request fails. */
public enum None implements JSONRequests {
	DATA;

	/**
	 * Threads are made as needed and reused, so answers to many requests may run at once and reach
	 * the bus in any order.
	 */
	private static final ExecutorService ANSWERS = Executors.newCachedThreadPool();

	/**
	 * Posts on events (null for Events.DATA) what success makes, or failure when it fails or is null,
	 * from a worker thread, so that the requester has the request id before its answer.
	 */
	static int answer(int requestId, final Events events, final Callable<Events.Event> success,
			final Events.Event failure) {
		ANSWERS.execute(new Runnable() {
			@Override
			public void run() {
				// Starts as the failure and stays so when success is null or its call throws; when
				// the call returns, its result is posted in its place.
				Events.Event event = failure;
				try {
					if(success != null)
						event = success.call();
				} catch(Exception e) {
					Log.e("Requests", "No answer", e);
				}
				(events == null ? Events.DATA : events).post(event);
			}
		});
		return requestId;
	}

	private static int fail(Events events, EventCreator<?> evtCreator) {
		int requestId = RequestsId.nextRequestId();
		// No success is given, so the failure built here on the caller's thread is always what
		// gets posted.
		return answer(requestId, events, null, evtCreator.failure(requestId));
	}

	@Override
	public void cancelAllRequests() {}

	@Override
	public void cancelRequest(int requestId) {}

	@Override
	public <T extends Item.Detailed> int requestItem(String source, String rootId, String itemId,
			ItemEventCreator<T> evtCreator) {
		return fail(null, evtCreator);
	}

	@Override
	public int requestFilteredListing(String source, String rootId, String itemId, JSONObject filter,
			ItemEventCreator<Listing.Detailed> evtCreator) {
		return fail(null, evtCreator);
	}

	@Override
	public int requestPage(String source, String rootId, String itemId, int start, JSONObject filter, Location location,
			Runnable callback) {
		int requestId = RequestsId.nextRequestId();
		// Pages fail through PageEvent.failure, which takes the caller's callback instead of an
		// EventCreator.
		return answer(requestId, null, null, PageEvent.failure(requestId, callback));
	}

	@Override
	public int requestSearchListing(String source, String rootId, String itemId, String pattern,
			ItemEventCreator<Listing.Detailed> evtCreator) {
		return fail(null, evtCreator);
	}

	@Override
	public int requestFilteredSearchListing(String source, String rootId, String itemId, String pattern,
			JSONObject filter, ItemEventCreator<Listing.Detailed> evtCreator) {
		return fail(null, evtCreator);
	}

	@Override
	public int requestSearchPage(String source, String rootId, String itemId, String pattern, int start,
			JSONObject filter, Location location, Runnable callback) {
		// A search page fails just as a plain page does; pattern is not used.
		return requestPage(source, rootId, itemId, start, filter, location, callback);
	}

	@Override
	public int requestWebBitmap(String url, int width, int height, boolean crop) {
		return fail(null, BitmapEvent.CREATOR);
	}

	@Override
	public int requestWebBitmap(String url, int width, int height, boolean crop, Events events,
			EventCreator<Bitmap> evtCreator) {
		return fail(events, evtCreator);
	}

	@Override
	public int submitComment(String id, Item.Comment comment) {
		int requestId = RequestsId.nextRequestId();
		return answer(requestId, null, null, SubmitEvent.failure(requestId, false));
	}

	@Override
	public int submitPicture(String sheetId, String title, String author, byte[] pictureData) {
		int requestId = RequestsId.nextRequestId();
		return answer(requestId, null, null, SubmitEvent.failure(requestId, true));
	}
}
