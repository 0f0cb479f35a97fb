/*
 * A network-change broadcast only posts the Connectivity.MANAGER singleton. Subscribers then call
 * isConnected(), which reads the active network at that moment rather than anything from the
 * broadcast.
 */
package fr.talrira.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells the app when the network comes or goes: Connectivity.MANAGER is posted on Events.MAIN. */
public class ConnectivityReceiver extends BroadcastReceiver {
	public enum Connectivity implements Events.Event {
		MANAGER;

		public boolean isConnected() {
			ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing ConnectivityManager or no active network counts as offline.
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Events.MAIN.post(Connectivity.MANAGER);
	}
}
