package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.views.ListingView;
import fr.talrira.ui.views.RouteView;
import fr.talrira.ui.views.SheetView;
import fr.talrira.ui.views.UpdatableView;
import fr.talrira.ui.widgets.HTML5WebView;

/**
 * Shows one item by its kind. Each time it starts, it asks Version.CURRENT for the item of its full
 * id: the first answer builds the item's view, and a later one of the same kind refills that view
 * (UpdatableView). A web page that the app made itself comes with its URL and is shown at once.
 */
public class ItemFragment<T extends Item.Detailed> extends Fragment {
	public static final String FULLID = "FULLID", URL = "URL";

	private FrameLayout mContainer;
	private SparseArray<Parcelable> mViewState;
	private T mItem;

	public static ItemFragment<?> newInstance(Item item) {
		return newInstance(item.getFullId(), item instanceof Web.Prebuilt ? ((Web) item).getUrl() : null);
	}

	/** The url is given for a web page that the app made itself, else null. */
	public static ItemFragment<?> newInstance(String fullId, String url) {
		final Bundle args = new Bundle();
		args.putString(FULLID, fullId);
		if(url != null)
			args.putString(URL, url);
		final ItemFragment<?> fragment = new ItemFragment<>();
		fragment.setArguments(args);
		return fragment;
	}

	public String getFullId() {
		return getArguments().getString(FULLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContainer = new FrameLayout(inflater.getContext()) {
			// The saved state of the views comes before the item: it is kept for the view that the item brings.
			@Override
			protected void dispatchRestoreInstanceState(SparseArray<Parcelable> state) {
				mViewState = state;
				super.dispatchRestoreInstanceState(state);
			}
		};
		return mContainer;
	}

	@Override
	public void onStart() {
		super.onStart();
		final String url = getArguments().getString(URL);
		if(url != null) {
			if(mContainer.getChildCount() == 0) {
				final HTML5WebView web = new HTML5WebView(getActivity());
				web.loadUrl(url);
				mContainer.addView(web);
			}
			return;
		}
		Events.DATA.register(this);
		request();
	}

	private void request() {
		final String fullId = getFullId();
		final int colon = fullId.indexOf(':');
		Version.CURRENT.requestItem(fullId.substring(0, colon), null, fullId.substring(colon + 1),
				new Requests.ItemEventCreator<T>() {
					@Override
					public Events.Event success(int requestId, T data) {
						return new ItemEvent<>(ItemFragment.this, data);
					}

					@Override
					public Events.Event failure(int requestId) {
						return new ItemEvent<>(ItemFragment.this, null);
					}
				});
	}

	@Override
	public void onStop() {
		Events.DATA.unregister(this);
		super.onStop();
	}

	@SuppressWarnings("unchecked")
	public void onEventMainThread(ItemEvent<?> event) {
		if(event.fragment != this || event.item == null || mContainer == null)
			return;
		final T item = (T) event.item;
		if(item instanceof SideMenu.Detailed && !((SideMenu.Detailed) item).getContent().isEmpty()) {
			// The home is the side menu: the screen opens on its first entry, as a zone does.
			getArguments().putString(FULLID, ((SideMenu.Detailed) item).getContent().get(0).getFullId());
			request();
			return;
		}
		final View current = mContainer.getChildAt(0);
		if(mItem != null && mItem.getClass() == item.getClass() && current instanceof UpdatableView) {
			mItem = item;
			((UpdatableView<T>) current).updateLayout(getActivity(), item, this);
			return;
		}
		mItem = item;
		mContainer.removeAllViews();
		if(item instanceof Sheet.Detailed)
			mContainer.addView(new SheetView(getActivity(), (Sheet.Detailed) item, this));
		else if(item instanceof Listing.Detailed)
			mContainer.addView(new ListingView(getActivity(), (Listing.Detailed) item, this));
		else if(item instanceof Route.Detailed)
			mContainer.addView(new RouteView(getActivity(), (Route.Detailed) item, this));
		if(mViewState != null)
			mContainer.restoreHierarchyState(mViewState);
		mViewState = null;
	}

	/** A comment (or picture) that the server took shows at once on the item; the user learns of one that it refused. */
	public void onEventMainThread(Requests.SubmitEvent event) {
		if(event.success)
			request();
		else
			Toast.makeText(getActivity(), R.string.not_sent, Toast.LENGTH_LONG).show();
	}

	/** The item that a fragment asked for, or null when it could not be had. */
	private static final class ItemEvent<T extends Item.Detailed> implements Events.Event {
		final ItemFragment<T> fragment;
		final T item;

		ItemEvent(ItemFragment<T> fragment, T item) {
			this.fragment = fragment;
			this.item = item;
		}
	}
}
