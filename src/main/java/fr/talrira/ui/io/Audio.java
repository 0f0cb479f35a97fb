/*
 * Records 16-bit mono PCM at 8000 Hz from the microphone into an in-memory AIFF file, and plays
 * back such byte arrays, URLs or cached offline data. Each public start method checks the two
 * atomic flags, sets its own, registers this instance on Events.MAIN and posts a private event.
 * The matching onEventBackgroundThread handler then does the blocking work and unregisters first.
 * Stop methods only clear a flag, which the running loop polls to end early. Results go back as
 * AudioCaptureEvent, AudioPlayDurationEvent and EndUrlEvent, while mLock guards the URL, start
 * time and duration that other threads read.
 */
package fr.talrira.ui.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.json.requests.Offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.HttpUrl;

/* Singleton permettant la lecture des fichiers son, et l'enregistrement depuis le micro du telephone */
public enum Audio {
	INSTANCE;

	private final int FREQ = 8000;
	private final int RECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private final int PLAYBACK_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
	private final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Takes the larger of the recorder's and the track's minimum buffer sizes, times 40, so one
	 * size fits every read from AudioRecord and every write to AudioTrack.
	 */
	private final int BUFFER_SIZE = Math.max(AudioRecord.getMinBufferSize(FREQ, RECORD_CHANNELS, FORMAT), AudioTrack.getMinBufferSize(FREQ, PLAYBACK_CHANNELS, FORMAT)) * 40;
	/**
	 * Scratch array filled by the recording loop and by the byte-playback loop.
	 */
	private final byte[] mBuffer = new byte[BUFFER_SIZE];
	/**
	 * Cleared by stopRecording or stopPlaying and polled by the background loops. The start
	 * methods refuse while either flag is set.
	 */
	private AtomicBoolean mRecording = new AtomicBoolean(false);
	private AtomicBoolean mPlaying = new AtomicBoolean(false);

	//Url de la ressource lue ('null' si rien n'est lu). Les données sont initialisées par le thread audio, et lues par un autre thread.
	private String mUrl = null;
	/**
	 * Wall-clock millisecond time at which URL or data playback began, or -1 when none is tracked.
	 */
	private long mStartTime = -1;
	private int mDuration = -1;
	private Lock mLock = new ReentrantLock();

	/**
	 * Posted to start the recording handler, which is the single one taking this type.
	 */
	private enum RecordEvent implements Events.Event {INSTANCE}
	private static class PlayEvent implements Events.Event {public final byte[] bytes; private PlayEvent(final byte[] bytes) {this.bytes = bytes;}}
	private static class PlayUrlEvent implements Events.Event {public final String url; private PlayUrlEvent(final String url) {this.url = url;}}
	private static class PlayDataEvent implements Events.Event {public final byte[] data; public final String name; public final String url; private PlayDataEvent(final String url, final String name, final byte[] data) {this.data = data; this.name = name; this.url = url;}}

	//Evènement retourné lorsque l'enregistrement audio s'arrete en suivant 'startRecording()'.
	public static class AudioCaptureEvent implements Events.Event {
		public final byte[] bytes;
		public final boolean error;	//'true' si une erreur est survenue a l'initialisation.
		private AudioCaptureEvent(final byte[] bytes, final boolean error) {this.bytes = bytes; this.error = error;}
	}

	public static class AudioPlayDurationEvent implements Events.Event {
		public final int duration; //Durée totale du fichier audio
		public final String url;
		private AudioPlayDurationEvent(final String url, final int duration) {this.duration = duration; this.url = url;}
	}

	public static class EndUrlEvent implements Events.Event {
		public final String url;
		private EndUrlEvent(final String url) {this.url = url;}
	}

	//Debute l'enregistrement audio : 'AudioCaptureEvent' est retourne en suivant (sauf si une lecture ou un enregistrement est deja en cours).
	public boolean startRecording() {
		// Returns false and posts nothing if a playback or a recording is already running.
		if(mPlaying.get()) return false;
		if(mRecording.get()) return false;
		mRecording.set(true);
		if(!Events.MAIN.isRegistered(this)) Events.MAIN.register(this);
		Events.MAIN.post(RecordEvent.INSTANCE);
		return true;
	}

	//Arrête l'enregistrement audio
	public boolean stopRecording() {
		// Only clears the flag. The recording loop notices it after its current read and then
		// posts the capture.
		if(!this.mRecording.get()) return false;
		if(this.mPlaying.get()) return false;
		mRecording.set(false);
		return true;
	}

	//Demarre la lecture audio d'un memory file
	public boolean startPlaying(final byte[] data) {
		if(mPlaying.get()) return false;
		if(mRecording.get()) return false;
		mPlaying.set(true);
		if(!Events.MAIN.isRegistered(this)) Events.MAIN.register(this);
		Events.MAIN.post(new PlayEvent(data));
		return true;
	}

	//Arrête la lecture audio.
	public boolean stopPlaying() {
		if(!this.mPlaying.get()) return false;
		if(this.mRecording.get()) return false;
		mPlaying.set(false);
		return true;
	}

	//Demarre la lecture audio d'une url
	public boolean startPlaying(final String url) {
		if(mPlaying.get()) return false;
		if(mRecording.get()) return false;
		mPlaying.set(true);
		if(!Events.MAIN.isRegistered(this)) Events.MAIN.register(this);
		Events.MAIN.post(new PlayUrlEvent(url));
		return true;
	}

	//Demarre la lecture audio d'un fichier son
	public boolean startPlaying(final String url, final String uuid) {
		if(mPlaying.get()) return false;
		if(mRecording.get()) return false;
		mPlaying.set(true);
		if(!Events.MAIN.isRegistered(this)) Events.MAIN.register(this);

		// With no uuid, general offline availability decides. With a uuid, availability for that
		// uuid decides. Cached non-empty data is played from memory; otherwise the URL is
		// streamed.
		if((uuid == null && Offline.DATA.isAvailable()) || (uuid != null && Offline.DATA.isAvailable(uuid))) {
			final byte[] data = Offline.DATA.getData(url);
			if(data != null && data.length > 0) {
				// The last path segment names the temporary file used before Android M. For a path
				// /a/b.mp3 the name is b.mp3.
				List<String> segments = HttpUrl.parse(url).pathSegments();
				if(segments.size() > 0) {
					final String last = segments.get(segments.size() - 1);
					Events.MAIN.post(new PlayDataEvent(url, last, data));
				} else {
					return false;
				}
			} else {
				Events.MAIN.post(new PlayUrlEvent(url));
			}
		} else {
			Events.MAIN.post(new PlayUrlEvent(url));
		}
		return true;
	}

	//Enregistrement audio en background
	public void onEventBackgroundThread(final RecordEvent ignored) {
		Events.MAIN.unregister(this);
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Fixed 2,000,000-byte capture area. The header goes first, and its size fields are left
		// at zero until updateAudioHeader.
		ByteBuffer buffer = ByteBuffer.allocateDirect(2000000);
		buffer.order(ByteOrder.BIG_ENDIAN);
		writeAudioHeader(buffer);

		AudioRecord recorder =  new AudioRecord(MediaRecorder.AudioSource.MIC, FREQ, RECORD_CHANNELS, FORMAT, BUFFER_SIZE);
		recorder.startRecording();
		// A recorder still stopped right after startRecording marks a failed start. The loop then
		// exits on its first check and the capture holds only the header.
		boolean error = recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED;
		while(true) {
			if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				mRecording.set(false);
				break;
			}
			int read = recorder.read(mBuffer, 0, BUFFER_SIZE);
			// Writes each sample's two bytes in reverse order for the big-endian format. Stopping
			// at read - 1 skips an odd trailing byte, and a negative error return writes nothing.
			for(int i = 0;i < read - 1;i += 2) {
				buffer.put(mBuffer[i + 1]);
				buffer.put(mBuffer[i]);
			}
			// Stops before the next read could overflow, since one read adds at most BUFFER_SIZE
			// bytes.
			if(!mRecording.get() || buffer.remaining() < BUFFER_SIZE) {
				mRecording.set(false);
				recorder.stop();
				break;
			}
		}
		// Must run before the copy so the posted bytes carry the final sizes.
		updateAudioHeader(buffer);
		// Copies only the written part, from offset 0 up to the current position.
		byte[] data = new byte[buffer.position()];
		buffer.position(0);
		buffer.get(data);
		Events.MAIN.post(new AudioCaptureEvent(data, error));
		recorder.release();
	}

	//Lecture audio en background
	public void onEventBackgroundThread(final PlayEvent event) {
		Events.MAIN.unregister(this);

		// Byte playback is not tracked by URL, so any previous tracking values are reset under the
		// lock.
		mLock.lock();
		try {
			mUrl = null;
			mStartTime = -1;
			mDuration = -1;
		} finally {
			mLock.unlock();
		}

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		ByteBuffer buffer = ByteBuffer.wrap(event.bytes);
		// Assumes the array starts with the 54-byte header that writeAudioHeader produces.
		buffer.position(54); //Saute le header de 54 octets
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, FREQ, PLAYBACK_CHANNELS, FORMAT, BUFFER_SIZE, AudioTrack.MODE_STREAM);
		track.play();
		int delta = 0;
		while(true) {
			if(track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				mPlaying.set(false);
				break;
			}
			// Rewinds by the bytes the track did not accept last time, so they are read and
			// written again.
			if(delta != 0) buffer.position(buffer.position() - delta);
			int read = BUFFER_SIZE;
			// Clamps the last chunk to what is left. Once nothing remains, read is 0 and the loop
			// ends after that empty write.
			if(buffer.position() + read >= event.bytes.length) read = event.bytes.length - buffer.position();
			buffer.get(mBuffer, 0, read);
			// XOR swap reverses each byte pair back, undoing the order used when recording.
			for(int i = 0; i < read - 1; i += 2) {
				mBuffer[i] ^= mBuffer[i + 1];
				mBuffer[i + 1] ^= mBuffer[i];
				mBuffer[i] ^= mBuffer[i + 1];
			}
			// The delta is measured against how many bytes the track accepted. Example: if 4000
			// bytes are read and 3000 written, 1000 bytes are replayed next turn.
			delta = read - track.write(mBuffer, 0, read);
			if(read == 0 || !mPlaying.get()) {
				mPlaying.set(false);
				track.stop();
				break;
			}
		}
		track.release();
	}

	//Lecture audio en background
	public void onEventBackgroundThread(final PlayUrlEvent event) {
		Events.MAIN.unregister(this);

		MediaPlayer mp = MediaPlayer.create(App.get(), Uri.parse(event.url));
		if(mp == null) { //Url illisible : la lecture s'arrête avec une durée nulle
			mPlaying.set(false);
			Events.MAIN.post(new AudioPlayDurationEvent(event.url, 0));
			return;
		}

		// Rounded up to whole seconds, so 2500 ms gives 3.
		int duration = (int)Math.ceil(mp.getDuration() / 1000.0);
		Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));

		// Publishes the URL, start time and duration together, so isPlayingUrl, getStartTime and
		// getDuration see a consistent set.
		mLock.lock();
		try {
			mUrl = event.url;
			mStartTime = System.currentTimeMillis();
			mDuration = duration;
		} finally {
			mLock.unlock();
		}

		mp.start();
		// Polls every 60 ms until the player finishes by itself or stopPlaying clears the flag. A
		// zero duration stops at once.
		while(true) {
			if(!mp.isPlaying()) { //Fichier entierement lu
				mPlaying.set(false);
				break;
			} else if(duration == 0 || !mPlaying.get()) { //Arret de la lecture
				mPlaying.set(false);
				if(mp.isPlaying()) mp.stop();
				break;
			}
			try {
				Thread.sleep(60);
			} catch(InterruptedException ignored) {
			}
		}

		if(!Events.MAIN.isRegistered(this)) Events.MAIN.register(this);

		// Posts the end event with the URL still set, then resets the tracking fields, all under
		// one lock hold.
		mLock.lock();
		try {
			Events.MAIN.post(new EndUrlEvent(mUrl));

			Events.MAIN.unregister(this);

			mUrl = null;
			mStartTime = -1;
			mDuration = -1;
		} finally {
			mLock.unlock();
		}

		mp.release();
	}

	//Lecture audio en background
	public void onEventBackgroundThread(final PlayDataEvent event) {
		Events.MAIN.unregister(this);

		MediaPlayer mp;
		File outputFile;
		// From Android M on, the player reads straight from the array through a MediaDataSource.
		// This branch returns on its own, so the code after the if only runs for the file branch,
		// where outputFile is set.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mp = new MediaPlayer();
			mp.setDataSource(new MediaDataSource() {
				@Override
				public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
					// Returning -1 at or past the end signals end of data.
					if(position >= event.data.length) return -1;
					// Clamps the copy to what remains. With 100 bytes, position 90 and size 32, it
					// copies 10.
					size = (int)Math.min(size, event.data.length - position);
					System.arraycopy(event.data, (int)position, buffer, offset, size);
					return size;
				}
				@Override
				public long getSize() throws IOException {
					return event.data.length;
				}
				@Override
				public void close() throws IOException {
				}
			});
			try {
				mp.prepare();
			} catch(IOException e) { //Données illisibles : la lecture s'arrête avec une durée nulle
				mp.release();
				mPlaying.set(false);
				Events.MAIN.post(new AudioPlayDurationEvent(event.url, 0));
				return;
			}
			int duration = (int)Math.ceil(mp.getDuration() / 1000.0);
			Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));
			mLock.lock();
			try {
				mUrl = event.url;
				mStartTime = System.currentTimeMillis();
				mDuration = duration;
			} finally {
				mLock.unlock();
			}
			mp.start();

			while(true) {
				if(!mp.isPlaying()) { //Fichier entierement lu
					mPlaying.set(false);
					break;
				} else if(duration == 0 || !mPlaying.get()) { //Arret de la lecture
					mPlaying.set(false);
					if(mp.isPlaying()) mp.stop();
					break;
				}
				try {
					Thread.sleep(60);
				} catch(InterruptedException ignored) {
				}
			}

			if(!Events.MAIN.isRegistered(this)) Events.MAIN.register(this);

			mLock.lock();
			try {
				Events.MAIN.post(new EndUrlEvent(mUrl));

				Events.MAIN.unregister(this);

				mUrl = null;
				mStartTime = -1;
				mDuration = -1;
			} finally {
				mLock.unlock();
			}
			mp.release();
			return;
		} else {
			//Avant Android M, les données sont écrites dans un fichier temporaire pour être lues
			File mediaPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			mediaPath.mkdirs();
			try {
				// The file is named after the URL's last path segment, in the public downloads
				// directory.
				outputFile = new File(mediaPath, event.name);
				outputFile.deleteOnExit();
				FileOutputStream out = new FileOutputStream(outputFile);
				try {
					out.write(event.data);
				} finally {
					out.close();
				}
			} catch(IOException e) { //Fichier non écrit : la lecture s'arrête avec une durée nulle
				mPlaying.set(false);
				Events.MAIN.post(new AudioPlayDurationEvent(event.url, 0));
				return;
			}
			mp = new MediaPlayer();
			try {
				mp.setDataSource(outputFile.getPath());
				mp.prepare();
			} catch(IOException e) { //Fichier illisible
				mp.release();
				outputFile.delete();
				mPlaying.set(false);
				Events.MAIN.post(new AudioPlayDurationEvent(event.url, 0));
				return;
			}
		}

		// Same timing, polling and end sequence as the other players. The difference is that the
		// temporary file is deleted once the player is released.
		int duration = (int)Math.ceil(mp.getDuration() / 1000.0);
		Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));
		mLock.lock();
		try {
			mUrl = event.url;
			mStartTime = System.currentTimeMillis();
			mDuration = duration;
		} finally {
			mLock.unlock();
		}
		mp.start();

		while(true) {
			if(!mp.isPlaying()) { //Fichier entierement lu
				mPlaying.set(false);
				break;
			} else if(duration == 0 || !mPlaying.get()) { //Arret de la lecture
				mPlaying.set(false);
				if(mp.isPlaying()) mp.stop();
				break;
			}
			try {
				Thread.sleep(60);
			} catch(InterruptedException ignored) {
			}
		}

		if(!Events.MAIN.isRegistered(this)) Events.MAIN.register(this);

		mLock.lock();
		try {
			Events.MAIN.post(new EndUrlEvent(mUrl));

			Events.MAIN.unregister(this);

			mUrl = null;
			mStartTime = -1;
			mDuration = -1;
		} finally {
			mLock.unlock();
		}
		mp.release();
		outputFile.delete();
	}

	public boolean isRecording() {
		return mRecording.get();
	}

	public boolean isPlayingUrl(String url) {
		mLock.lock();
		try {
			// A null on either side means no match rather than an exception.
			if(mUrl == null || url == null) return false;
			return mUrl.equals(url);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Gives -1 while nothing is tracked, including during byte playback.
	 */
	public long getStartTime() {
		mLock.lock();
		try {
			return mStartTime;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Whole seconds, rounded up, or -1 while nothing is tracked.
	 */
	public int getDuration() {
		mLock.lock();
		try {
			return mDuration;
		} finally {
			mLock.unlock();
		}
	}

	//Initialise le header du futur fichier audio
	private void writeAudioHeader(final ByteBuffer buffer) {
		// Lays out 54 bytes: FORM and AIFF ids, an 18-byte COMM chunk and an SSND chunk header.
		// The buffer's big-endian order decides how putInt and putShort write bytes.
		buffer.put((byte)'F');
		buffer.put((byte)'O');
		buffer.put((byte)'R');
		buffer.put((byte)'M');
		buffer.putInt(0);
		buffer.put((byte)'A');
		buffer.put((byte)'I');
		buffer.put((byte)'F');
		buffer.put((byte)'F');
		buffer.put((byte)'C');
		buffer.put((byte)'O');
		buffer.put((byte)'M');
		buffer.put((byte)'M');
		buffer.putInt(18);
		buffer.putShort((short)1); //Monaural
		buffer.putInt(0);
		buffer.putShort((short)16);

		buffer.put((byte)64);//Echantillonage
		buffer.put((byte)14);
		buffer.put((byte)31);
		buffer.put((byte)64);
		buffer.put((byte)0);
		buffer.put((byte)0);
		buffer.put((byte)0);
		buffer.put((byte)0);
		buffer.put((byte)0);
		buffer.put((byte)0);

		buffer.put((byte)'S');
		buffer.put((byte)'S');
		buffer.put((byte)'N');
		buffer.put((byte)'D');
		buffer.putInt(0);
		buffer.putLong(0);
	}

	//Met a jour le header du fichier audio
	private void updateAudioHeader(final ByteBuffer buffer) {
		// Fills the size fields left at zero, using the final position. Example: 1000 sample bytes
		// give position 1054.
		int position = buffer.position();
		buffer.position(4);
		// FORM size excludes its 8-byte id and size field, so the example gives 1046.
		buffer.putInt(position - 8);
		buffer.position(22);
		// Sample frame count, with 2 bytes per mono 16-bit frame, so the example gives 500.
		buffer.putInt((position - 54) / 2);
		buffer.position(42);
		// SSND size covers its 8 offset and block bytes plus the samples, so the example gives
		// 1008.
		buffer.putInt(position - 46);
		buffer.position(position);
	}
}
