package fr.talrira.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A WebView set up for HTML5 pages: JavaScript, DOM storage, and links kept inside the view. */
public class HTML5WebView extends WebView {
	@SuppressLint("SetJavaScriptEnabled")
	public HTML5WebView(Context context) {
		super(context);
		final WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		setWebViewClient(new WebViewClient());
	}

	/** @deprecated zoom stays off for embedded pages that fit their container. */
	@Deprecated
	public void disableZoom() {
		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
	}
}
