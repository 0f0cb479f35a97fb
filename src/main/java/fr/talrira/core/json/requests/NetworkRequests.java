package fr.talrira.core.json.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import org.json.JSONObject;

/**
 * Sends the app's HTTP requests and posts each answer, made by the requester's EventCreator, on
 * Events.DATA or on the bus given, from a worker thread. NOT_CACHED always asks the server;
 * CACHED_IN_MEMORY keeps the replies that were read well in memory, CACHED_ON_DISK in the app's
 * cache folder, under the cache key given (else the URL). A cancelled request gets no answer.
 */
public enum NetworkRequests {
	NOT_CACHED, CACHED_IN_MEMORY, CACHED_ON_DISK;

	private static final String TAG = "NetworkRequests";

	/** Thrown by a parser when the reply holds no data. */
	public static final class NoDataException extends RuntimeException {
		public NoDataException(String message) {
			super(message);
		}
	}

	/** Makes the event that answers a request from its reply, or throws when the reply is wrong. */
	private interface Reader {
		Events.Event read(byte[] body, int code) throws Exception;
	}

	private static final OkHttpClient CLIENT = new OkHttpClient();
	private static final Map<Integer, Call> CALLS = new ConcurrentHashMap<>();
	private static final LruCache<String, byte[]> MEMORY = new LruCache<>(64);

	public static void cancel(int requestId) {
		Call call = CALLS.remove(requestId);
		if(call != null)
			call.cancel();
	}

	public static void cancelAll() {
		for(Integer requestId : CALLS.keySet())
			cancel(requestId);
	}

	/**
	 * Posts postData (a multipart body with boundary) to the content server, and hands the
	 * "result" of its reply {"status": {"success": ...}, "result": {...}} to the parser.
	 */
	public <T> void postJSON(String url, String cacheKey, String id, byte[] postData, String boundary, Events events,
			final JSONParser<T> parser, final Requests.EventCreator<T> evtCreator, final int requestId) {
		send(url, cacheKey, postData, boundary, events, evtCreator, requestId, new Reader() {
			@Override
			public Events.Event read(byte[] body, int code) throws Exception {
				JSONObject reply = new JSONObject(new String(body, StandardCharsets.UTF_8));
				if(!reply.getJSONObject("status").getBoolean("success"))
					throw new NoDataException(reply.toString());
				return evtCreator.success(requestId, parser.parse(reply.getJSONObject("result"), code));
			}
		});
	}

	/**
	 * Sends a GET when postData is null, else a POST. The parser reads the whole reply; with
	 * noContent, the reply's body is not read and success gets null.
	 */
	public <T> void postJSON(String url, byte[] postData, String boundary, String cacheKey, Events events,
			final JSONParser<T> parser, final Requests.EventCreator<T> evtCreator, final int requestId,
			final boolean noContent) {
		send(url, cacheKey, postData, boundary, events, evtCreator, requestId, new Reader() {
			@Override
			public Events.Event read(byte[] body, int code) throws Exception {
				return evtCreator.success(requestId, noContent ? null :
						parser.parse(new JSONObject(new String(body, StandardCharsets.UTF_8)), code));
			}
		});
	}

	public <T> void postJSON(String url, byte[] postData, String boundary, String cacheKey, Events events,
			Requests.EventCreator<T> evtCreator, int requestId, boolean noContent) {
		postJSON(url, postData, boundary, cacheKey, events, null, evtCreator, requestId, noContent);
	}

	/** A picture, answered by a Requests.BitmapEvent on Events.DATA. */
	public void requestBitmap(String url, String cacheKey, int requestId) {
		requestBitmap(url, cacheKey, Events.DATA, Requests.BitmapEvent.CREATOR, requestId);
	}

	public void requestBitmap(final String url, String cacheKey, Events events,
			final Requests.EventCreator<Bitmap> evtCreator, final int requestId) {
		send(url, cacheKey, null, null, events, evtCreator, requestId, new Reader() {
			@Override
			public Events.Event read(byte[] body, int code) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
				if(bitmap == null)
					throw new NoDataException("Not a picture: " + url);
				return evtCreator.success(requestId, bitmap);
			}
		});
	}

	private void send(String url, String cacheKey, byte[] postData, String boundary, Events events,
			final Requests.EventCreator<?> evtCreator, final int requestId, final Reader reader) {
		final Events bus = events == null ? Events.DATA : events;
		final String key = cacheKey == null ? url : cacheKey;
		Request.Builder request = new Request.Builder().url(url);
		if(postData != null)
			request.post(RequestBody.create(MediaType.parse(boundary == null ? "application/octet-stream" :
					"multipart/form-data; boundary=" + boundary), postData));
		final boolean post = postData != null;
		final Call call = CLIENT.newCall(request.build());
		// 0 is no id (NotificationService, Facebook, Thumbnails): such a request is not cancelled, not
		// even by the cancelAll of a data-source switch at the start.
		if(requestId != 0)
			CALLS.put(requestId, call);
		// A cached reply is not sent, but its call is kept so that cancel() stops its answer too.
		final byte[] cached = cached(key);
		if(cached != null) {
			CLIENT.dispatcher().executorService().execute(new Runnable() {
				@Override
				public void run() {
					answer(bus, evtCreator, requestId, reader, cached, 200, null, call);
					CALLS.remove(requestId, call);
				}
			});
			return;
		}
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				CALLS.remove(requestId, call);
				Log.e(TAG, "Request " + requestId + " failed", e);
				if(!call.isCanceled())
					bus.post(evtCreator.failure(requestId));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				byte[] body;
				try(ResponseBody responseBody = response.body()) {
					body = responseBody.bytes();
				}
				// The call is kept until it is answered, so that cancel() stops an answer being read too.
				try {
					if(call.isCanceled())
						return;
					if(!response.isSuccessful()) {
						Log.e(TAG, "Request " + requestId + " answered " + response.code());
						bus.post(evtCreator.failure(requestId));
						return;
					}
					// A post may change what the server answers: the replies kept in memory may be stale.
					if(NetworkRequests.this == NOT_CACHED && post)
						MEMORY.evictAll();
					answer(bus, evtCreator, requestId, reader, body, response.code(), key, call);
				} finally {
					CALLS.remove(requestId, call);
				}
			}
		});
	}

	private void answer(Events bus, Requests.EventCreator<?> evtCreator, int requestId, Reader reader, byte[] body,
			int code, String key, Call call) {
		Events.Event event;
		try {
			event = reader.read(body, code);
		} catch(Exception e) {
			Log.e(TAG, "Request " + requestId + " has a wrong reply", e);
			bus.post(evtCreator.failure(requestId));
			return;
		}
		if(key != null)
			store(key, body);
		// A request cancelled while its reply was read gets no answer.
		if(!call.isCanceled())
			bus.post(event);
	}

	private byte[] cached(String key) {
		if(this == CACHED_IN_MEMORY)
			return MEMORY.get(key);
		File file = this == CACHED_ON_DISK ? file(key) : null;
		if(file != null && file.isFile()) {
			try(BufferedSource source = Okio.buffer(Okio.source(file))) {
				return source.readByteArray();
			} catch(IOException e) {
				Log.e(TAG, "Cannot read " + file, e);
			}
		}
		return null;
	}

	private void store(String key, byte[] body) {
		if(this == CACHED_IN_MEMORY) {
			MEMORY.put(key, body);
		} else if(this == CACHED_ON_DISK) {
			File file = file(key);
			file.getParentFile().mkdirs();
			try(BufferedSink sink = Okio.buffer(Okio.sink(file))) {
				sink.write(body);
			} catch(IOException e) {
				Log.e(TAG, "Cannot write " + file, e);
			}
		}
	}

	private static File file(String key) {
		return new File(App.get().getCacheDir(), "http/" + ByteString.encodeUtf8(key).sha1().hex());
	}
}
