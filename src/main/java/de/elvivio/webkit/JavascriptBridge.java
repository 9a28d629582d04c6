/*
 * Runs JavaScript in a WebView and hands each result to a ValueCallback. On KitKat and later,
 * evaluateJavascript is used directly. Otherwise the script goes into a javascript: URL that calls
 * JSCallback on this object, registered under jsObjectName, with the JSON-stringified result and a
 * key. JSCallback takes the callback out of the shared synchronized map and posts it to the
 * Handler. attach must run before evaluateJavascript, since mWebView is set only there.
 */
package de.elvivio.webkit;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JavascriptBridge {
	private String jsObjectName; 
	
	public JavascriptBridge(String jsObjectName) {
		this.jsObjectName = jsObjectName;
	}

	public JavascriptBridge(String jsObjectName, WebView attachedWebView) {
		this(jsObjectName);
		attach(attachedWebView);
	}
	
	public void attach(WebView webView) {
		mWebView = webView;
		mWebView.addJavascriptInterface(this, jsObjectName);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void detach(WebView webView) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface(jsObjectName);
		}
	}
	
	@JavascriptInterface
	public void JSCallback(final String js, final String cbHash) {
		// Removing the entry means each key delivers at most once, and unknown or repeated keys
		// are ignored.
		final ValueCallback<String> cb = mCallbackMap.remove(cbHash);
		if(cb != null) {
			mCallbackHandler.post(new Runnable() {
				
				public void run() {
					cb.onReceiveValue(js); 
				}
			});
		}
	}

	
	public void evaluateJavascript(String js, ValueCallback<String> callback) {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mWebView.evaluateJavascript(js, callback);
				return;
			}
		} catch(IllegalStateException e) {}
		// Reached below KitKat, or when evaluateJavascript threw IllegalStateException.
		if(callback != null) {
			// The callback's toString is the key sent to the page and taken out again in
			// JSCallback.
			String cbHash = callback.toString();
			mCallbackMap.put(cbHash, callback);
			mWebView.loadUrl("javascript:"+jsObjectName+".JSCallback(JSON.stringify("+js+"),'"+cbHash+"')");
		}
		else {
			mWebView.loadUrl("javascript:"+js);
		}
	}
	
	Map<String, ValueCallback<String>> mCallbackMap = Collections.synchronizedMap(new HashMap<String, ValueCallback<String>>());
	private WebView mWebView;
	/**
	 * new Handler() binds to the looper of the thread that builds the bridge, so callbacks run on
	 * that thread.
	 */
	private Handler mCallbackHandler = new Handler();
}
