/*
 * Shows the web page named by the URL argument in an embedded WebView with JavaScript and DOM
 * storage turned on, and loads it again on every resume and on swipe-to-refresh. The inner client
 * hands links the page navigates to over to an outside app through ACTION_VIEW. The shared mError
 * flag lets a load error keep the error container visible after the page finishes.
 */
package de.velverex.messenger.app.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.elvivio.app.BaseFragment;
import de.velverex.messenger.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Argument key read in onCreateView; if it is absent, mUrl stays null and onRefresh loads
	 * nothing.
	 */
	public static final String ARG_URL = "string_url";
	private WebView mWebView;
	private String mUrl;
	/**
	 * Cleared when a load starts and set by onReceivedError; onPageFinished hides the error
	 * container only while it is false.
	 */
	private boolean mError;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

		mWebView = (WebView) rootView.findViewById(R.id.webView);
		mWebView.setWebViewClient(new CustomWebViewClient());
		((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container)).setOnRefreshListener(this);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		
		mUrl = getArguments().getString(ARG_URL);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
		// Loading happens on resume rather than in onCreateView, so the page is fetched again each
		// time the fragment comes back to the foreground.
		onRefresh();
	}
	
	@Override
	public void onPause() {
		mWebView.onPause();
		super.onPause();
	}
	
	@Override
	public void onRefresh() {
		if (mUrl != null) {
			mError = false;
			mWebView.loadUrl(mUrl);
		}
		((SwipeRefreshLayout) getView().findViewById(R.id.swipe_container)).setRefreshing(false);
	}
	
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app handles the link's scheme; the page stays as it is.
			}
			// Returning true stops the WebView from following the link itself, whether or not an
			// app was found to open it.
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mError = true;
			try {
				getView().findViewById(R.id.container_error).setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.textView_error)).setText(getString(R.string.error_phoneoffline));
			} catch (NullPointerException np) {
				// silent
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (!mError) {
				try {
					getView().findViewById(R.id.container_error).setVisibility(View.GONE);
				} catch (NullPointerException np) {
					// silent
				}
				super.onPageFinished(view, url);
			}
		}
		
	}

}
