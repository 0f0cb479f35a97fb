package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;

/**
 * An image view that shows a picture of the web, asked for at the view's own size through
 * Version.CURRENT.requestWebBitmap: cut to fill it (crop) or fitted inside it.
 */
public class RequestFixedWidthImageView extends ImageView {
	private int mRequestId = -1;
	private View mContainer;
	private Runnable mOnLoaded;

	public RequestFixedWidthImageView(Context context) {
		super(context);
	}

	public RequestFixedWidthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmapAsync(String url, boolean crop) {
		setBitmapAsync(url, crop, null, null, 0);
	}

	/**
	 * Shows placeholderRes (when not 0) until the picture comes; then the container, when given, is
	 * laid out again and onLoaded, when given, runs. The size is the view's, else its layout
	 * parameters', else the container's.
	 */
	public void setBitmapAsync(String url, boolean crop, View container, Runnable onLoaded, int placeholderRes) {
		mContainer = container;
		mOnLoaded = onLoaded;
		setImageResource(placeholderRes);
		if(url == null)
			return;
		int width = getWidth(), height = getHeight();
		if(width <= 0 && getLayoutParams() != null) {
			width = getLayoutParams().width;
			height = getLayoutParams().height;
		}
		if(width <= 0 && container != null) {
			width = container.getWidth();
			height = container.getHeight();
		}
		if(width <= 0)
			width = getResources().getDisplayMetrics().widthPixels;
		if(height <= 0)
			height = width;
		if(!Events.DATA.isRegistered(this))
			Events.DATA.register(this);
		mRequestId = Version.CURRENT.requestWebBitmap(url, width, height, crop);
	}

	public void onEventMainThread(Requests.BitmapEvent event) {
		if(event.requestId != mRequestId)
			return;
		Events.DATA.unregister(this);
		if(event.bitmap == null)
			return;
		setImageBitmap(event.bitmap);
		if(mContainer != null)
			mContainer.requestLayout();
		if(mOnLoaded != null)
			mOnLoaded.run();
	}
}
