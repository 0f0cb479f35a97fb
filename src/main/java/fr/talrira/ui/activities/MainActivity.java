package fr.talrira.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

/**
 * The launcher. It opens the item whose full id is the intent's data (a notification sends it with
 * the extra NOTIFICATION) once the app's home has given its settings, else the home, then each item
 * that a screen asks to open with an Item.OverviewEvent on Events.DATA, such as a tapped row of a
 * listing.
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
		Events.DATA.register(this);
		if(savedInstanceState == null)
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

	private void open(Intent intent) {
		if(intent.getData() == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content,
					ItemFragment.newInstance(App.get().getSource() + ":/home", null)).commit();
			return;
		}
		// The home's answer gives App the side menu's settings, which the item's screen follows: it opens after that answer.
		final String fullId = intent.getDataString();
		Version.CURRENT.requestItem(App.get().getSource(), null, "/home", new Requests.ItemEventCreator<SideMenu.Detailed>() {
			@Override
			public Events.Event success(int requestId, SideMenu.Detailed data) {
				return new SettingsEvent(fullId);
			}

			@Override
			public Events.Event failure(int requestId) {
				return new SettingsEvent(fullId);
			}
		});
	}

	public void onEventMainThread(SettingsEvent event) {
		if(!isFinishing())
			getSupportFragmentManager().beginTransaction().replace(R.id.content, ItemFragment.newInstance(event.fullId, null))
					.commitAllowingStateLoss();
	}

	/** Opens the item over the current one: Back comes back to it. */
	public void onEventMainThread(Item.OverviewEvent event) {
		if(isFinishing())
			return;
		getSupportFragmentManager().beginTransaction().replace(R.id.content, ItemFragment.newInstance(event.item))
				.addToBackStack(null).commitAllowingStateLoss();
	}

	/** The app's settings came (or could not be had): the item of fullId can open. */
	private static final class SettingsEvent implements Events.Event {
		final String fullId;

		SettingsEvent(String fullId) {
			this.fullId = fullId;
		}
	}
}
