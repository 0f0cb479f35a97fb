/*
 * Exercises Audio.INSTANCE recording and playback, reading the results as events posted on
 * Events.MAIN. The test registers itself on the bus before each test, and onEvent queues every
 * event; next() waits on that queue while moving the main looper's clock 100 ms at a time, so the
 * media player's playback time passes. ReadingMediaPlayer, installed through @Config, reads a
 * MediaDataSource through before handing it on, keeps what it read and the last read result, and
 * can make prepare fail. The tests cover a recording played back, a recording that fills up, a URL
 * streamed, and offline data read from the files folder.
 */
package fr.talrira.ui.io;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.LaterLaunchApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Recording and playing through Audio, with Robolectric's microphone, audio track and media player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.ReadingMediaPlayer.class)
public class AudioTest {
	private static final String URL = "https://prod.server.example/media/audioguide-soie.mp3";
	private final BlockingQueue<Events.Event> mEvents = new LinkedBlockingQueue<>();

	/** A media player that reads its MediaDataSource through before it plays, as Android's does. */
	@Implements(MediaPlayer.class)
	public static class ReadingMediaPlayer extends ShadowMediaPlayer {
		/**
		 * Static, so the test can read what was read without reaching the shadow instance.
		 */
		static byte[] sRead;
		static int sLast;

		@Implementation
		@Override
		protected void setDataSource(MediaDataSource source) throws IOException {
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// Reads from the offset that was already read until readAt returns 0 or less; sLast
			// keeps that last result, −1 when the source told its end.
			while((sLast = source.readAt(read.size(), chunk, 0, chunk.length)) > 0)
				read.write(chunk, 0, sLast);
			sRead = read.toByteArray();
			// The bytes are read first, then the shadow's own handling of the source runs as
			// usual.
			super.setDataSource(source);
		}

		/** Set, prepare fails with it, as Android's does on data that it cannot read. */
		static IOException sUnreadable;

		@Implementation
		@Override
		protected void prepare() {
			// prepare declares no checked exception, so fail throws the IOException unchecked.
			if(sUnreadable != null)
				ReadingMediaPlayer.<RuntimeException>fail(sUnreadable);
			super.prepare();
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void fail(Throwable e) throws T {
			// T is inferred as RuntimeException and the cast is erased, so the IOException is
			// thrown as it is, with no ClassCastException.
			throw (T) e;
		}
	}

	@Before
	public void listen() {
		// The public onEvent method is what the bus calls for each event while this is registered.
		Events.MAIN.register(this);
	}

	@After
	public void stopListening() {
		Events.MAIN.unregister(this);
	}

	public void onEvent(Events.Event event) {
		mEvents.add(event);
	}

	/** The next event of that type, while the main looper's clock runs as playback's time passes. */
	private <E> E next(Class<E> type) throws InterruptedException {
		// Up to 500 rounds, each a 20 ms poll then 100 ms of looper time: about 10 s of real time
		// and 50 s of playback time. Events of another type are dropped.
		for(int i = 0; i < 500; i++) {
			Events.Event event = mEvents.poll(20, TimeUnit.MILLISECONDS);
			if(type.isInstance(event))
				return type.cast(event);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		fail("No " + type.getSimpleName());
		// Never reached, since fail throws; the compiler still needs a return.
		return null;
	}

	@Test
	public void recordsTheMicrophoneThenPlaysTheRecording() throws Exception {
		// 5 ms of sound each read, as a microphone gives it: the samples 1, 2, 3... in little-endian.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(5);
				} catch(InterruptedException ignored) {
				}
				// Each read gives 80 bytes, 40 samples of two bytes whose low byte counts 1 to 40.
				for(int i = 0; i < 80; i += 2)
					data[offset + i] = (byte) (i / 2 + 1);
				return 80;
			}
		});
		assertTrue(Audio.INSTANCE.startRecording());
		// Lets the recording thread read several times before it stops.
		Thread.sleep(100);
		assertTrue(Audio.INSTANCE.isRecording());
		assertTrue(Audio.INSTANCE.stopRecording());
		Audio.AudioCaptureEvent capture = next(Audio.AudioCaptureEvent.class);
		assertFalse(capture.error);
		ByteBuffer aiff = ByteBuffer.wrap(capture.bytes);
		// A 54-byte header, then two bytes a sample; every read adds 40 samples, so the count is a
		// multiple of 40.
		int samples = (capture.bytes.length - 54) / 2;
		assertTrue(samples >= 40 && samples % 40 == 0);
		assertEquals("FORM", new String(capture.bytes, 0, 4, StandardCharsets.US_ASCII));
		// The size at offset 4 counts the bytes after the first 8.
		assertEquals(capture.bytes.length - 8, aiff.getInt(4));
		assertEquals(samples, aiff.getInt(22));
		// ByteBuffer reads big-endian: offset 56 is the second sample, so the microphone's
		// little-endian 2, 0 must be stored as 0, 2.
		assertEquals(2, aiff.getShort(56));

		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.write(data, 0, data.length);
			}
		});
		assertTrue(Audio.INSTANCE.startPlaying(capture.bytes));
		// Waits up to 5 s until the track has received every sample's two bytes.
		for(int i = 0; i < 500 && played.size() < samples * 2; i++)
			Thread.sleep(10);
		byte[] sound = played.toByteArray();
		assertEquals(samples * 2, sound.length);
		// Playback gives the samples little-endian again: the first two are 1 and 2, the last 40,
		// since every read ends on sample 40.
		assertArrayEquals(new byte[]{1, 0, 2, 0, 40, 0}, new byte[]{sound[0], sound[1], sound[2], sound[3],
				sound[sound.length - 2], sound[sound.length - 1]});
	}

	@Test
	public void aLongRecordingStopsWhenFull() throws Exception {
		// Robolectric's own microphone fills each read at once.
		assertTrue(Audio.INSTANCE.startRecording());
		// The capture event comes without a stop call once the recording reaches its size limit,
		// just under 2 MB.
		int length = next(Audio.AudioCaptureEvent.class).bytes.length;
		assertTrue(length > 1800000 && length <= 2000000);
		assertFalse(Audio.INSTANCE.isRecording());
	}

	@Test
	public void streamsAUrlToItsEnd() throws Exception {
		// The shadow media player plays this URL as 2500 ms of sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.get(), Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(2500, 0));
		assertTrue(Audio.INSTANCE.startPlaying(URL));
		Audio.AudioPlayDurationEvent duration = next(Audio.AudioPlayDurationEvent.class);
		assertEquals(URL, duration.url);
		// The duration is in whole seconds: 2500 ms gives 3.
		assertEquals(3, duration.duration);
		// Starting the URL that is already playing returns false.
		assertFalse(Audio.INSTANCE.startPlaying(URL));
		assertEquals(URL, next(Audio.EndUrlEvent.class).url);
		assertFalse(Audio.INSTANCE.isPlayingUrl(URL));
		// Nothing playing: the duration is −1.
		assertEquals(-1, Audio.INSTANCE.getDuration());

		// A URL that cannot be opened ends at once, and leaves the player free.
		assertTrue(Audio.INSTANCE.startPlaying("https://prod.server.example/media/none.mp3"));
		// A URL with no media info ends with a duration of 0, and stopPlaying returns false since
		// nothing plays.
		assertEquals(0, next(Audio.AudioPlayDurationEvent.class).duration);
		assertFalse(Audio.INSTANCE.stopPlaying());
	}

	@Test
	@Config(application = LaterLaunchApp.class)
	public void playsOfflineDataElseStreams() throws Exception {
		// The bytes 0 to 255 repeated; 10000 bytes take three reads of the 4096-byte chunk (4096,
		// 4096, 1808).
		byte[] clip = new byte[10000];
		for(int i = 0; i < clip.length; i++)
			clip[i] = (byte) i;
		File folder = new File(App.get().getFilesDir(), "v82/data/lyon-2024");
		assertTrue(folder.mkdirs());
		// The offline file is named by the URL encoded with B64.URL_SAFE, inside the folder named
		// after the data set.
		try(FileOutputStream out = new FileOutputStream(new File(folder, B64.URL_SAFE.encode(URL)))) {
			out.write(clip);
		}
		// Durations differ by path, 4000 ms for a MediaDataSource and 2500 ms for the URL, so 4
		// seconds means the offline file played and 3 that it streamed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((MediaDataSource) null), new ShadowMediaPlayer.MediaInfo(4000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.get(), Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(2500, 0));

		assertTrue(Audio.INSTANCE.startPlaying(URL, "lyon-2024"));
		assertEquals(4, next(Audio.AudioPlayDurationEvent.class).duration);
		// The player read the whole clip, then the end of it.
		assertArrayEquals(clip, ReadingMediaPlayer.sRead);
		// The last readAt returned −1, the end of the clip.
		assertEquals(-1, ReadingMediaPlayer.sLast);
		assertEquals(URL, next(Audio.EndUrlEvent.class).url);
		// Audio leaves the bus just after it tells the end: a start before that would go unheard.
		for(int i = 0; i < 100 && Events.MAIN.isRegistered(Audio.INSTANCE); i++)
			Thread.sleep(10);

		// Data that the player cannot prepare ends at once, and leaves the player free.
		ReadingMediaPlayer.sUnreadable = new IOException("Prepare failed");
		// With prepare failing, the start still returns true, then ends with a duration of 0.
		assertTrue(Audio.INSTANCE.startPlaying(URL, "lyon-2024"));
		assertEquals(0, next(Audio.AudioPlayDurationEvent.class).duration);
		// Cleared, so the starts after this one prepare normally.
		ReadingMediaPlayer.sUnreadable = null;
		// The failed playback already freed the player, so there is nothing to stop.
		assertFalse(Audio.INSTANCE.stopPlaying());

		// The "other" data set has no file for this URL, so Audio streams it: 3 seconds.
		assertTrue(Audio.INSTANCE.startPlaying(URL, "other"));
		assertEquals(3, next(Audio.AudioPlayDurationEvent.class).duration);
		// Waits for the end, so Audio is not left playing.
		next(Audio.EndUrlEvent.class);
	}
}
