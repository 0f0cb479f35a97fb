package fr.talrira.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.ui.R;

/**
 * The launcher. It opens the item whose full id is the intent's data (a notification sends it with
 * the extra NOTIFICATION), else the app's home.
 */
public class MainActivity extends AbstractActivity {
	/** Posted on Events.MAIN when the screen enters or leaves full screen. */
	public enum FullScreenEvent implements Events.Event { RESTORED, ACTIVATED }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Events.MAIN.post((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? FullScreenEvent.ACTIVATED : FullScreenEvent.RESTORED);
			}
		});
		open(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		open(intent);
	}

	private void open(Intent intent) {
		String fullId = intent.getData() != null ? intent.getDataString() : App.get().getSource() + ":/home";
		((TextView) findViewById(R.id.content)).setText(fullId);
	}
}
