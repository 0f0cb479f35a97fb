package fr.talrira.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Item;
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

	@Override
	protected void onDestroy() {
		Events.DATA.unregister(this);
		super.onDestroy();
	}

	/** Shows the item's full id until the item comes, then its name. */
	private void open(Intent intent) {
		String fullId = intent.getData() != null ? intent.getDataString() : App.get().getSource() + ":/home";
		((TextView) findViewById(R.id.content)).setText(fullId);
		Events.DATA.register(this);
		int colon = fullId.indexOf(':');
		Version.CURRENT.requestItem(fullId.substring(0, colon), null, fullId.substring(colon + 1),
				new Requests.ItemEventCreator<Item.Detailed>() {
					@Override
					public Events.Event success(int requestId, Item.Detailed data) {
						return new ItemEvent(MainActivity.this, data);
					}

					@Override
					public Events.Event failure(int requestId) {
						return new ItemEvent(MainActivity.this, null);
					}
				});
	}

	public void onEventMainThread(ItemEvent event) {
		if(event.activity == this && event.item != null)
			((TextView) findViewById(R.id.content)).setText(event.item.getName());
	}

	/** An item that this screen asked for, or null when it could not be had. */
	private static final class ItemEvent implements Events.Event {
		final MainActivity activity;
		final Item.Detailed item;

		ItemEvent(MainActivity activity, Item.Detailed item) {
			this.activity = activity;
			this.item = item;
		}
	}
}
