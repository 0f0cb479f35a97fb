/*
 * Turns a video page link, or a stored video's origin and id, into the address of a preview image,
 * delivered through ThumbnailCallback. The static loadThumbnail(String) asks each constant's
 * provider in declaration order and stops at the first that claims the URL, while
 * loadThumbnail(Sheet.Video) picks the provider from the video's origin. The YouTube provider
 * builds the image address itself and calls back at once. The Vimeo and Dailymotion providers
 * query the site's JSON API and get the answer back as a ThumbnailEvent in onEventMainThread. Each
 * of those two keeps a request count that decides when it is subscribed to Events.DATA, so every
 * increment in a load method must be matched by one decrement in onEventMainThread.
 */
package fr.talrira.core.video;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Sheet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public enum Thumbnails {
	/**
	 * The host patterns of the three providers are disjoint, so at most one of them claims a given
	 * URL and the order only sets which is tried first.
	 */
	YOUTUBE(new YoutubeProvider()),
	VIMEO(new VimeoProvider()),
	DAILYMOTION(new DailyMotionProvider());

	/**
	 * The YouTube provider calls this before loadThumbnail returns; the network providers call it
	 * later, from onEventMainThread on the main thread.
	 */
	public interface ThumbnailCallback {
		void onThumbnailUrl(String url);
	}

	/**
	 * loadThumbnail returns true when the URL belongs to this provider, even if the image address
	 * is only requested and not yet known; loadThumbnailForId skips URL matching and trusts the id
	 * it is given.
	 */
	private interface VideoProvider {
		boolean loadThumbnail(String url, ThumbnailCallback callback);
		void loadThumbnailForId(String id, ThumbnailCallback callback);
	}

	private final VideoProvider provider;

	Thumbnails(VideoProvider provider) {
		this.provider = provider;
	}

	/**
	 * A URL on any other host matches no provider, and the callback is never called.
	 */
	public static void loadThumbnail(String url, ThumbnailCallback callback) {
		for(Thumbnails t : values()) {
			if(t.provider.loadThumbnail(url, callback)) {
				return;
			}
		}
	}

	/**
	 * The switch maps the sheet's origin onto the matching constant; a null origin or any other
	 * origin returns without a callback.
	 */
	public static void loadThumbnail(Sheet.Video video, ThumbnailCallback callback) {
		Thumbnails t;
		if(video.getOrigin() == null)
			return;
		switch(video.getOrigin()) {
			case YOUTUBE:
				t = Thumbnails.YOUTUBE;
				break;
			case VIMEO:
				t = Thumbnails.VIMEO;
				break;
			case DAILYMOTION:
				t = Thumbnails.DAILYMOTION;
				break;
			default:
				return;
		}
		// The origin id is placed into the provider's request or image URL without any check.
		t.provider.loadThumbnailForId(video.getOriginId(), callback);
	}

	private static class YoutubeProvider implements VideoProvider {
		/**
		 * Group 1 stops at the first '/' or '&', so ".../watch?v=abc&t=10" yields "abc"; only the
		 * www host with v as the first parameter matches.
		 */
		private final static Pattern watchPattern = Pattern.compile("^https?://www\\.youtube\\.com/watch\\?v=([^/&]+)");
		/**
		 * '$' requires the id to run to the end of the URL, so a link with a further path segment
		 * does not match.
		 */
		private final static Pattern shortLinkPattern = Pattern.compile("^https?://youtu\\.be/([^/]+)$");

		@Override
		public boolean loadThumbnail(String url, ThumbnailCallback callback) {
			Matcher match = watchPattern.matcher(url);
			if(match.find()) {
				callback.onThumbnailUrl(thumbnailUrl(match.group(1)));
				return true;
			}
			match = shortLinkPattern.matcher(url);
			if(match.find()) {
				callback.onThumbnailUrl(thumbnailUrl(match.group(1)));
				return true;
			}
			return false;
		}

		@Override
		public void loadThumbnailForId(String id, ThumbnailCallback callback) {
			callback.onThumbnailUrl(thumbnailUrl(id));
		}

		/**
		 * The address is built without a request, so the callback gets it whether or not an image
		 * exists for that id.
		 */
		private String thumbnailUrl(String id) {
			return "https://img.youtube.com/vi/"+id+"/0.jpg";
		}
	}

	private static class VimeoProvider implements VideoProvider {
		/**
		 * Group 1 is the first path segment, so ".../vimeo.com/123/abc" yields "123".
		 */
		private final static Pattern pattern = Pattern.compile("^https?://vimeo\\.com/([^/&]+)");

		/**
		 * Counts outstanding requests. The provider is registered on Events.DATA, where
		 * NetworkRequests posts the results, when the count leaves zero and unregistered in
		 * onEventMainThread when it returns to zero.
		 */
		private AtomicInteger mRequests = new AtomicInteger(0);

		@Override
		public boolean loadThumbnail(final String url, final ThumbnailCallback callback) {
			Matcher match = pattern.matcher(url);
			if(match.find()) {
				// getAndIncrement returns the previous count, so only the step from 0 to 1
				// registers, and overlapping requests share one registration.
				if(mRequests.getAndIncrement() == 0)
					Events.DATA.register(this);
				final String requestUrl = "https://vimeo.com/api/v2/video/"+match.group(1)+".json";
				// The parser rejects a response with no thumbnail_large by throwing. The event
				// creator tags success and failure with this provider, so onEventMainThread can
				// pick out its own events.
				NetworkRequests.CACHED_ON_DISK.postJSON(requestUrl, null, null, null, null, new JSONParser<String>() {
					@Override
					public String parse(JSONObject json, int responseCode) {
						String thumbnail = json.optString("thumbnail_large", null);
						if(thumbnail == null)
							throw new RuntimeException("Failed to get thumbnail: "+requestUrl);
						return thumbnail;
					}
				}, new Requests.EventCreator<String>() {

					@Override
					public Events.Event success(int requestId, String data) {
						// The caller's callback travels inside the event, because the provider
						// keeps no per-request state.
						return new ThumbnailEvent(data, callback, VimeoProvider.this);
					}

					@Override
					public Events.Event failure(int requestId) {
						return new ThumbnailEvent(VimeoProvider.this);
					}

				}, 0, false);
				// True means the request was queued, not that a thumbnail was found.
				return true;
			}
			return false;
		}

		@Override
		public void loadThumbnailForId(final String id, final ThumbnailCallback callback) {
			// Same request and event flow as loadThumbnail, built from the id instead of a matched
			// URL.
			final String url = "https://vimeo.com/api/v2/video/"+id+".json";
			if(mRequests.getAndIncrement() == 0)
				Events.DATA.register(this);
			NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
				@Override
				public String parse(JSONObject json, int responseCode) {
					String thumbnail = json.optString("thumbnail_large", null);
					if(thumbnail == null)
						throw new RuntimeException("Failed to get thumbnail: "+url);
					return thumbnail;
				}
			}, new Requests.EventCreator<String>() {

				@Override
				public Events.Event success(int requestId, String data) {
					return new ThumbnailEvent(data, callback, VimeoProvider.this);
				}

				@Override
				public Events.Event failure(int requestId) {
					return new ThumbnailEvent(VimeoProvider.this);
				}

			}, 0, false);
		}

		/**
		 * Receives every ThumbnailEvent posted on Events.DATA, on the main thread, and keeps its
		 * own. Failure events carry no callback, so a failed lookup only lowers the count and the
		 * caller hears nothing.
		 */
		public void onEventMainThread(ThumbnailEvent ev) {
			if(ev.provider != this)
				return;
			// After the last outstanding reply the provider unsubscribes. A later load registers
			// it again through the zero check before incrementing.
			if(mRequests.decrementAndGet() == 0)
				Events.DATA.unregister(this);
			if(ev.callback != null) {
				ev.callback.onThumbnailUrl(ev.url);
			}
		}
	}

	private static class DailyMotionProvider implements VideoProvider {
		/**
		 * Group 1 is the segment after "/video/", so ".../video/x7abc/more" yields "x7abc".
		 */
		private final static Pattern pattern = Pattern.compile("^https?://www\\.dailymotion\\.com/video/([^/&]+)");

		/**
		 * Same role as VimeoProvider's mRequests: the step from 0 to 1 registers on Events.DATA,
		 * and the step back to 0 unregisters.
		 */
		private AtomicInteger mRequests = new AtomicInteger(0);

		@Override
		public boolean loadThumbnail(String url, final ThumbnailCallback callback) {
			Matcher match = pattern.matcher(url);
			if(match.find()) {
				if(mRequests.getAndIncrement() == 0)
					Events.DATA.register(this);
				// The fields parameter asks only for thumbnail_480_url, the one key the parser
				// reads.
				final String requestUrl = "https://api.dailymotion.com/video/"+match.group(1)+"?fields=thumbnail_480_url";
				NetworkRequests.CACHED_ON_DISK.postJSON(requestUrl, null, null, null, null, new JSONParser<String>() {
					@Override
					public String parse(JSONObject json, int responseCode) {
						String thumbnail = json.optString("thumbnail_480_url", null);
						if(thumbnail == null)
							throw new RuntimeException("Failed to get thumbnail: "+requestUrl);
						return thumbnail;
					}
				}, new Requests.EventCreator<String>() {

					@Override
					public Events.Event success(int requestId, String data) {
						return new ThumbnailEvent(data, callback, DailyMotionProvider.this);
					}

					@Override
					public Events.Event failure(int requestId) {
						return new ThumbnailEvent(DailyMotionProvider.this);
					}

				}, 0, false);
				return true;
			}
			return false;
		}

		@Override
		public void loadThumbnailForId(final String id, final ThumbnailCallback callback) {
			final String url = "https://api.dailymotion.com/video/"+id+"?fields=thumbnail_480_url";
			if(mRequests.getAndIncrement() == 0)
				Events.DATA.register(this);
			NetworkRequests.CACHED_ON_DISK.postJSON(url, null, null, null, null, new JSONParser<String>() {
				@Override
				public String parse(JSONObject json, int responseCode) {
					String thumbnail = json.optString("thumbnail_480_url", null);
					if(thumbnail == null)
						throw new RuntimeException("Failed to get thumbnail: "+url);
					return thumbnail;
				}
			}, new Requests.EventCreator<String>() {

				@Override
				public Events.Event success(int requestId, String data) {
					return new ThumbnailEvent(data, callback, DailyMotionProvider.this);
				}

				@Override
				public Events.Event failure(int requestId) {
					return new ThumbnailEvent(DailyMotionProvider.this);
				}

			}, 0, false);
		}

		public void onEventMainThread(ThumbnailEvent ev) {
			// Both network providers receive every ThumbnailEvent, so without this identity check
			// a Vimeo reply would lower this count and call back twice.
			if(ev.provider != this)
				return;
			if(mRequests.decrementAndGet() == 0)
				Events.DATA.unregister(this);
			if(ev.callback != null) {
				ev.callback.onThumbnailUrl(ev.url);
			}
		}
	}

	/**
	 * Carries a result from the request back to the provider that sent it. The form with only
	 * the provider marks a failure, with null url and callback.
	 */
	private static class ThumbnailEvent implements Events.Event {
		public final String url;
		public final ThumbnailCallback callback;
		/**
		 * Compared by reference in each provider's onEventMainThread to find the provider that
		 * sent the request.
		 */
		public final VideoProvider provider;

		private ThumbnailEvent(String url, ThumbnailCallback callback, VideoProvider provider) {
			this.url = url;
			this.callback = callback;
			this.provider = provider;
		}

		private ThumbnailEvent(VideoProvider provider) {
			this.url = null;
			this.callback = null;
			this.provider = provider;
		}
	}

}
