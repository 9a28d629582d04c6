/*
 * Shows a single web page, whose URL comes from an intent extra, in a WebView with JavaScript and
 * DOM storage enabled. Each link the page tries to open is passed to an external app through an
 * ACTION_VIEW intent instead of loading in place. A load error shows an offline panel that stays
 * up until a later load finishes without error. The page reloads on every resume and on each
 * pull-to-refresh.
 */
package de.velverex.messenger.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.velverex.messenger.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends PSMSecondLevelActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String EXTRA_URL = "string_url";
    public static final String EXTRA_TITLE = "string_title";
    private WebView mWebView;
    /**
     * Set by any load error and cleared only when onRefresh starts a new load, so one failing
     * resource keeps the error panel up for the rest of that load.
     */
    private boolean mError;
    private String mUrl;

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

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mError = true;
            findViewById(R.id.container_error).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textView_error)).setText(getString(R.string.error_phoneoffline));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the error panel only when no error occurred during this load.
            if (!mError) {
                findViewById(R.id.container_error).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = (WebView) findViewById(R.id.webView);

        mWebView.setWebViewClient(new CustomWebViewClient());
        ((SwipeRefreshLayout) findViewById(R.id.swipe_container)).setOnRefreshListener(this);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);

        // Without the URL extra, mUrl stays null and onRefresh never loads anything.
        mUrl = getIntent().getExtras().getString(EXTRA_URL);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_webview;
    }

    @Override
    protected int getToolbarId() {
        return R.id.customToolbar;
    }

    @Override
    public int getCustomToolbarTitleResId() {
        return R.id.actionbar_title;
    }

    @Override
    public int getCustomToolbarLogoResId() {
        return R.id.toolbar_logo;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        // The initial load happens here rather than in onCreate, so returning to the screen always
        // fetches the page again.
        onRefresh();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity, the reverse of the order used in onResume.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onRefresh() {
        if (mUrl != null) {
            // The error flag is reset before loading so that a retry that succeeds can hide the
            // error panel.
            mError = false;
            mWebView.loadUrl(mUrl);
        }
        ((SwipeRefreshLayout) findViewById(R.id.swipe_container)).setRefreshing(false);
    }
}
