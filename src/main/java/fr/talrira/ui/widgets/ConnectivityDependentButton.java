package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import fr.talrira.core.ConnectivityDependent;
import fr.talrira.core.ConnectivityReceiver;

/** A button that starts disabled without a network and is enabled once set online. */
public class ConnectivityDependentButton extends Button implements ConnectivityDependent {
	public ConnectivityDependentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEnabled(ConnectivityReceiver.Connectivity.MANAGER.isConnected());
	}

	@Override
	public void online() {
		setEnabled(true);
	}
}
