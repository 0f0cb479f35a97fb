/*
 * Checks that Thumbnails.loadThumbnail reports each video's thumbnail URL once, on the main
 * thread, for page URLs and for a sheet's video entries. Each callback adds its name and the URL
 * it got to one shared list, with a suffix when it ran off the main looper. calls() sleeps and
 * idles the main looper until the expected number of entries is in, then keeps going about 300 ms
 * more so a late or duplicate call still shows. It returns the entries sorted, so the order in
 * which the loads finish does not matter. A page that gives no thumbnail must add nothing at all.
 */
package fr.talrira.core.video;

import android.os.Looper;

import fr.talrira.core.Answers;
import fr.talrira.core.types.Sheet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Thumbnails of the video sites, the Vimeo and Dailymotion ones from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsTest {
	private static final String PICTURE = "https://prod.server.example/media/place.png";
	private static final String YOUTUBE = "https://img.youtube.com/vi/tW3sIlkPq0A/0.jpg";
	@Rule
	public final Answers answers = new Answers();
	/**
	 * Thread-safe list, since callbacks may add to it from other threads while calls() reads its
	 * size and copies it.
	 */
	private final List<String> mCalls = new CopyOnWriteArrayList<>();

	private Thumbnails.ThumbnailCallback callback(final String name) {
		return new Thumbnails.ThumbnailCallback() {
			@Override
			public void onThumbnailUrl(String url) {
				// The suffix appears only off the main looper, so such a call can never match the
				// expected strings.
				mCalls.add(name + " " + url + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
			}
		};
	}

	/** The callbacks' calls, sorted, once count of them have come and no more within 300 ms, the main looper running. */
	private List<String> calls(int count) throws InterruptedException {
		// Each round sleeps 10 ms, for 1000 rounds (10 s) at most; after counts the rounds once
		// count is reached and ends the wait at 30. With 4 calls in by round 50, the loop stops
		// near round 79.
		for(int i = 0, after = 0; i < 1000 && after < 30; i++) {
			Thread.sleep(10);
			// Runs the tasks posted to the main looper, which lets callbacks that are delivered
			// there come in.
			shadowOf(Looper.getMainLooper()).idle();
			if(mCalls.size() >= count)
				after++;
		}
		// Copies the list into an array before sorting, since the list may still grow.
		String[] calls = mCalls.toArray(new String[0]);
		Arrays.sort(calls);
		return Arrays.asList(calls);
	}

	@Test
	public void givesEachVideoPageItsThumbnailOnce() throws Exception {
		// The full watch URL with an extra parameter and the short form must give the same image
		// URL.
		Thumbnails.loadThumbnail("https://www.youtube.com/watch?v=tW3sIlkPq0A&t=10", callback("youtube"));
		Thumbnails.loadThumbnail("https://youtu.be/tW3sIlkPq0A", callback("short"));
		Thumbnails.loadThumbnail("https://vimeo.com/318245117", callback("vimeo"));
		Thumbnails.loadThumbnail("https://www.dailymotion.com/video/x7q2k4n", callback("dailymotion"));
		// These last two pages must give no callback: calls(4) would still show a fifth entry and
		// fail the comparison.
		Thumbnails.loadThumbnail("https://vimeo.com/404", callback("missing"));
		Thumbnails.loadThumbnail("https://example.org/video/1", callback("other"));
		assertEquals(Arrays.asList("dailymotion " + PICTURE, "short " + YOUTUBE, "vimeo " + PICTURE, "youtube " + YOUTUBE),
				calls(4));
	}

	@Test
	public void givesASheetsVideosTheirThumbnailOnce() throws Exception {
		// The origin's enum name labels each callback, so the expected list holds one entry per
		// origin.
		Sheet.Detailed sheet = answers.load("/1002");
		for(Sheet.Video video : sheet.getVideos())
			Thumbnails.loadThumbnail(video, callback(video.getOrigin().name()));
		assertEquals(Arrays.asList("DAILYMOTION " + PICTURE, "VIMEO " + PICTURE, "YOUTUBE " + YOUTUBE), calls(3));
	}
}
