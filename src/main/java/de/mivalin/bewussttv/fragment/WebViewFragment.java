/*
 * Shows a web page in a WebView, loading the URL passed in the "web" argument, with JavaScript,
 * DOM storage, cookies and script-opened windows enabled. A new window requested by the page is
 * created as a second full-size WebView on top of the page inside the root FrameLayout. That popup
 * is tracked in popupView, which is shared by both inner clients. UrlViewClient sends tel: and
 * mailto: links to other apps, and it removes any open popup before letting an http or https link
 * load normally. initViews must run before loadData, because loadUrl uses the WebView set up
 * there.
 */
package de.mivalin.bewussttv.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;

public class WebViewFragment extends BaseFragment {
	private WebView webView;
	/**
	 * Holds at most one popup at a time; set in onCreateWindow and cleared when the popup closes
	 * or an http(s) link is followed.
	 */
	private WebView popupView;


	@Override
	protected int getLayoutId() {
		return R.layout.fragment_webview;
	}


	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void initViews() {
		webView = rootView.findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Together with the previous line, window.open and target="_blank" links reach
		// onCreateWindow instead of loading in place.
		webSettings.setSupportMultipleWindows(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setMixedContentMode exists only from Lollipop on; the setting blocks http resources
			// on https pages.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		// Cookie
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setAcceptCookie(true);

		// With a WebViewClient set, links stay inside this view unless shouldOverrideUrlLoading
		// returns true.
		webView.setWebViewClient(new UrlViewClient());
		webView.setWebChromeClient(new PopupChromeClient());
	}


	@Override
	protected void loadData() {
		onBeforeLoad();

		// Without arguments nothing is loaded, but the theme background is still applied.
		Bundle bundle = getArguments();

		if (bundle != null) {
			loadUrl(bundle.getString("web"));
		}

		applyTheme();
	}


	@Override
	protected void saveState(Bundle outState) {
	}


	protected void applyTheme() {
		AppConfig.settings.applyBackgroundStyle(rootView, "theme");
	}


	/**
	 * Dummy
	 */
	protected void onBeforeLoad() {}


	/**
	 * Execute web load command
	 */
	protected void loadUrl(String url) {
		webView.loadUrl(url);
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	private class PopupChromeClient extends WebChromeClient {
		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// The popup is added to rootView as a FrameLayout, so the fragment's layout root must
			// be a FrameLayout or the cast fails.
			popupView = new WebView(rootView.getContext());

			popupView.setVerticalScrollBarEnabled(false);
			popupView.setHorizontalScrollBarEnabled(false);

			popupView.setWebViewClient(new UrlViewClient());
			popupView.getSettings().setJavaScriptEnabled(true);
			popupView.getSettings().setSavePassword(false);

			popupView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT)
			);

			((FrameLayout) rootView).addView(popupView);

			// Handing the new WebView back through the transport and sending the message completes
			// the window creation; returning true confirms it.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

			transport.setWebView(popupView);
			resultMsg.sendToTarget();

			return true;
		}


		@Override
		public void onCloseWindow(WebView window) {
			Log.d("onCloseWindow", "called");
			// A popup that closes itself leaves the layout, so the page below shows again.
			((FrameLayout) rootView).removeView(window);
			popupView = null;
		}
	}


	private class UrlViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.d("onReceivedSslError", "onReceivedSslError");
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Phone call
			if (url.startsWith("tel:")) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

				startActivity(dialIntent);

			// Mail intent
			} else if (url.startsWith("mailto:")) {
				Intent mailIntent = new Intent(Intent.ACTION_SEND);

				mailIntent.setType("application/octet-stream");
				// Only the "mailto:" prefix is removed; the whole rest of the link becomes the
				// single recipient.
				mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ url.replace("mailto:", "") });
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				mailIntent.putExtra(Intent.EXTRA_TEXT, "");

				startActivity(mailIntent);

			// Web link: close an open popup window
			} else if (url.startsWith("http:") || url.startsWith("https:")) {
				// Following any web link dismisses the popup, so the page loads in the main view
				// underneath.
				if (popupView != null) {
					popupView.setVisibility(View.GONE);

					((FrameLayout) rootView).removeView(popupView);

					popupView = null;
				}

				// Let the webview open the url as usual
				return false;
			}

			// Assume the link has been handled
			return true;
		}
	}
}
