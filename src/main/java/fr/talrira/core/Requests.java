package fr.talrira.core;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import org.json.JSONObject;

/**
 * What the app asks of its data source. Each request returns an id, and its answer comes later as
 * an event on Events.DATA (or on the bus given) that carries the same id.
 */
public interface Requests {
	void cancelAllRequests();

	void cancelRequest(int requestId);

	/** An item by its id under source, such as "/home" or "/1001". */
	<T extends Item.Detailed> int requestItem(String source, String rootId, String itemId, ItemEventCreator<T> evtCreator);

	/** The first page of a listing, with only the items that filter's facets keep. */
	int requestFilteredListing(String source, String rootId, String itemId, JSONObject filter,
			ItemEventCreator<Listing.Detailed> evtCreator);

	/** The page of a listing from its item number start on, as a PageEvent. */
	int requestPage(String source, String rootId, String itemId, int start, JSONObject filter, Location location,
			Runnable callback);

	int requestSearchListing(String source, String rootId, String itemId, String pattern,
			ItemEventCreator<Listing.Detailed> evtCreator);

	int requestFilteredSearchListing(String source, String rootId, String itemId, String pattern, JSONObject filter,
			ItemEventCreator<Listing.Detailed> evtCreator);

	int requestSearchPage(String source, String rootId, String itemId, String pattern, int start, JSONObject filter,
			Location location, Runnable callback);

	/** A picture resized to fit (or, with crop, to fill) width x height, as a BitmapEvent. */
	int requestWebBitmap(String url, int width, int height, boolean crop);

	int requestWebBitmap(String url, int width, int height, boolean crop, Events events, EventCreator<Bitmap> evtCreator);

	/** Answered by a SubmitEvent. */
	int submitComment(String id, Item.Comment comment);

	int submitPicture(String sheetId, String title, String author, byte[] pictureData);

	/** Makes the event that answers a request. */
	interface EventCreator<T> {
		Events.Event success(int requestId, T data);

		Events.Event failure(int requestId);
	}

	interface ItemEventCreator<T> extends EventCreator<T> {}

	/** A page of a listing, or null when it could not be had; callback is the requester's. */
	final class PageEvent implements Events.Event {
		public final int requestId;
		public final Listing.Detailed.Page page;
		public final Runnable callback;

		private PageEvent(int requestId, Listing.Detailed.Page page, Runnable callback) {
			this.requestId = requestId;
			this.page = page;
			this.callback = callback;
		}

		public static PageEvent success(int requestId, Listing.Detailed.Page page, Runnable callback) {
			return new PageEvent(requestId, page, callback);
		}

		public static PageEvent failure(int requestId, Runnable callback) {
			return new PageEvent(requestId, null, callback);
		}
	}

	/** Whether a comment, or a picture, was taken by the server. */
	final class SubmitEvent implements Events.Event {
		public final int requestId;
		public final boolean isPicture, success;

		private SubmitEvent(int requestId, boolean isPicture, boolean success) {
			this.requestId = requestId;
			this.isPicture = isPicture;
			this.success = success;
		}

		public static SubmitEvent success(int requestId, boolean isPicture) {
			return new SubmitEvent(requestId, isPicture, true);
		}

		public static SubmitEvent failure(int requestId, boolean isPicture) {
			return new SubmitEvent(requestId, isPicture, false);
		}
	}

	/** A requested picture, or null when it could not be had. */
	final class BitmapEvent implements Events.Event {
		public final int requestId;
		public final Bitmap bitmap;

		private BitmapEvent(int requestId, Bitmap bitmap) {
			this.requestId = requestId;
			this.bitmap = bitmap;
		}

		public static final EventCreator<Bitmap> CREATOR = new EventCreator<Bitmap>() {
			@Override
			public Events.Event success(int requestId, Bitmap data) {
				return new BitmapEvent(requestId, data);
			}

			@Override
			public Events.Event failure(int requestId) {
				return new BitmapEvent(requestId, null);
			}
		};
	}
}
