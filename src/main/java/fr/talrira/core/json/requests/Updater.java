package fr.talrira.core.json.requests;

/** Downloads of data kept on the device. */
public interface Updater {
	interface ProgressCallback {
		/** Called from the download's thread with the bytes of url that are on the device so far. */
		void onProgressUpdate(String url, long bytesSoFar);
	}
}
