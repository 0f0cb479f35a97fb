package fr.talrira.core.json.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

/**
 * The data kept on the device for this version. Each package of it is a folder
 * getFilesDir()/v82/data/<uuid>/ whose files are named by the URL-safe Base64 of their key: an
 * item's full id ("source:/path") for the server's reply to it ({"status": ..., "result": ...}),
 * a URL for a resource (a picture, a sound). Item requests and pictures are answered from them;
 * searches, facets, pages and submits need the server and fail, as with None.
 */
public enum Offline implements JSONRequests {
	DATA;

	private static File[] packages() {
		File[] packages = new File(App.get().getFilesDir(), "v82/data").listFiles();
		return packages != null ? packages : new File[0];
	}

	/** Whether a package holds data. */
	public boolean isAvailable() {
		for(File folder : packages())
			if(isAvailable(folder.getName()))
				return true;
		return false;
	}

	public boolean isAvailable(String uuid) {
		String[] files = new File(App.get().getFilesDir(), "v82/data/" + uuid).list();
		return files != null && files.length > 0;
	}

	/** What a package keeps under key, or null. */
	public byte[] getData(String key) {
		for(File folder : packages()) {
			File file = new File(folder, B64.URL_SAFE.encode(key));
			if(file.isFile()) {
				try(BufferedSource source = Okio.buffer(Okio.source(file))) {
					return source.readByteArray();
				} catch(IOException e) {
					Log.e("Offline", "Cannot read " + file, e);
				}
			}
		}
		return null;
	}

	/** Answers come from files at once: there is nothing to cancel. */
	@Override
	public void cancelAllRequests() {}

	@Override
	public void cancelRequest(int requestId) {}

	@Override
	public <T extends Item.Detailed> int requestItem(final String source, final String rootId, final String itemId,
			final ItemEventCreator<T> evtCreator) {
		final int requestId = RequestsId.nextRequestId();
		return None.answer(requestId, null, new Callable<Events.Event>() {
			@Override
			public Events.Event call() throws Exception {
				byte[] data = getData(itemId.contains(":/") ? itemId : source + ":" + itemId);
				JSONObject reply = new JSONObject(new String(data, StandardCharsets.UTF_8));
				if(!reply.getJSONObject("status").getBoolean("success"))
					throw new IllegalStateException("No data for " + itemId);
				T item = Builder.Helper.buildDetailed(source, rootId, reply.getJSONObject("result"),
						Locations.LISTENER.getLocationOrOverride());
				return evtCreator.success(requestId, item);
			}
		}, evtCreator.failure(requestId));
	}

	@Override
	public int requestFilteredListing(String source, String rootId, String itemId, JSONObject filter,
			ItemEventCreator<Listing.Detailed> evtCreator) {
		return filter == null || filter.length() == 0 ? requestItem(source, rootId, itemId, evtCreator) :
				None.DATA.requestFilteredListing(source, rootId, itemId, filter, evtCreator);
	}

	@Override
	public int requestPage(String source, String rootId, String itemId, int start, JSONObject filter, Location location,
			Runnable callback) {
		return None.DATA.requestPage(source, rootId, itemId, start, filter, location, callback);
	}

	@Override
	public int requestSearchListing(String source, String rootId, String itemId, String pattern,
			ItemEventCreator<Listing.Detailed> evtCreator) {
		return None.DATA.requestSearchListing(source, rootId, itemId, pattern, evtCreator);
	}

	@Override
	public int requestFilteredSearchListing(String source, String rootId, String itemId, String pattern,
			JSONObject filter, ItemEventCreator<Listing.Detailed> evtCreator) {
		return None.DATA.requestFilteredSearchListing(source, rootId, itemId, pattern, filter, evtCreator);
	}

	@Override
	public int requestSearchPage(String source, String rootId, String itemId, String pattern, int start,
			JSONObject filter, Location location, Runnable callback) {
		return None.DATA.requestSearchPage(source, rootId, itemId, pattern, start, filter, location, callback);
	}

	@Override
	public int requestWebBitmap(String url, int width, int height, boolean crop) {
		return requestWebBitmap(url, width, height, crop, null, BitmapEvent.CREATOR);
	}

	/** The picture as it is kept, whatever the size asked. */
	@Override
	public int requestWebBitmap(final String url, int width, int height, boolean crop, Events events,
			final EventCreator<Bitmap> evtCreator) {
		final int requestId = RequestsId.nextRequestId();
		return None.answer(requestId, events, new Callable<Events.Event>() {
			@Override
			public Events.Event call() {
				byte[] data = getData(url);
				Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				return bitmap == null ? evtCreator.failure(requestId) : evtCreator.success(requestId, bitmap);
			}
		}, evtCreator.failure(requestId));
	}

	@Override
	public int submitComment(String id, Item.Comment comment) {
		return None.DATA.submitComment(id, comment);
	}

	@Override
	public int submitPicture(String sheetId, String title, String author, byte[] pictureData) {
		return None.DATA.submitPicture(sheetId, title, author, pictureData);
	}
}
