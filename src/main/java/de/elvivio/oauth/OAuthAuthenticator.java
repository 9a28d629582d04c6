/*
 * Keeps an OAuth token for an HttpClient and adds it to outgoing requests. authenticate(username,
 * password, callback) posts a password grant asynchronously, and every reply, success or failure,
 * is parsed into tokenInfo and persisted by store(), which also stamps tokenObtainedTimeMillis. As
 * a URLConnectionListener, onConnectionCreated refreshes a nearly expired token synchronously with
 * a refresh_token grant and sets a Bearer header, and onConnectionResult refreshes once on 401.
 * When no usable token is left, the relogin intent is posted to the handler. tokenInfo is mutable
 * state shared by all these paths, and load() restores it from shared preferences.
 */
package de.elvivio.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

import de.elvivio.http.AsyncHttpResponseHandler;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.http.HttpWriteRequest;
import de.elvivio.http.entity.HttpEntityBuilder;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.oauth.OAuthResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class OAuthAuthenticator implements HttpClient.URLConnectionListener {
	/**
	 * Chooses how both authenticate methods build the token request body: a JSON object, or a
	 * form-urlencoded string.
	 */
	public enum BodyEncoding {
		FORM, JSON;
	}

	public interface OAuthCallback {
		/**
		 * called whenever an authorization request has been handled
		 */
		void onAuthenticationReceived(int statusCode, Throwable error, OAuthResponse response);
	}

	// in millis, defines when a token is considered expired - shortly before actual expiration
	private static long TOKEN_EXPIRATION_THRESHOLD_MILLIS = 60 * 1000;
	/**
	 * One preferences file for all instances; the entries inside it are keyed by runtime class
	 * name, see store().
	 */
	private static String OAUTH_PREFERENCES_NAME = "OAuthAuthenticatorPrefs";
	private String responseType;
	private String installationId;
	private String localeString;
	private String clientId;
	private String clientSecret;
	protected Intent reloginIntent;
	protected Context context;
	/**
	 * Created on the constructing thread, so relogin activity starts run on that thread; the
	 * constructor therefore needs a thread with a Looper.
	 */
	protected Handler handler;
	private BodyEncoding bodyEncoding = BodyEncoding.JSON;

	public OAuthAuthenticator(Context context, Intent reloginIntent, String url, String clientId, String clientSecret, OAuthResponse tokenInfo) {
		this.context = context;
		this.reloginIntent = reloginIntent;
		this.url = url;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.tokenInfo = tokenInfo;
		this.handler = new Handler();
	}

	private String url;
	private OAuthResponse tokenInfo;

	private long tokenObtainedTimeMillis; // in millis, set whenever token information is stored

	@Override
	public synchronized void onConnectionCreated(URLConnection connection) {
		if (tokenInfo != null) {
			// A token counts as expired once now passes the obtained time plus validity minus 60
			// s. For example, a token obtained at 1,000,000 ms with a validity of 3600 s expires
			// after 4,540,000 ms. A token from a constructor or from load() has an obtained time
			// of 0, so the first connection refreshes it.
			boolean tokenExpired = (tokenObtainedTimeMillis + tokenInfo.getValidityDuration() * 1000L - TOKEN_EXPIRATION_THRESHOLD_MILLIS) < System.currentTimeMillis();
			if (tokenExpired) {
				// refresh the token synchronously before the connection is used
				HttpResult authResult = this.reauthenticate(url, clientId, clientSecret, tokenInfo, new HttpClient(context));
				// The refresh reply replaces the token outright and is stored even if it parses to
				// null, which also resets the obtained time.
				tokenInfo = JsonUtils.readFromContent(authResult.content,
						getResponseClass());
				store(tokenInfo);
				// only provide a token if a new one was received
				if(tokenInfo == null) return;
			}
			connection.setRequestProperty("Authorization", "Bearer " + tokenInfo.getAccessToken());
		}
	}

	@Override
	public boolean onConnectionResult(HttpResult result) {
		boolean success = false;

		// Only 401 tries a refresh, and status 0 is left alone. Any other status returns false and
		// starts relogin only when there is no access token and the status is outside 2xx. For
		// example, a 404 without a token relogins, while a 503 with a token does not.
		switch (result.statusCode) {
		case 401:
			if (this.tokenInfo != null) {
				HttpResult authResult = reauthenticate(url, clientId, clientSecret, tokenInfo, new HttpClient(context));
				tokenInfo = JsonUtils.readFromContent(authResult.content,
						getResponseClass());
				store(tokenInfo);
				// Success needs a 200 reply with no error and a parsed token that carries an
				// access token; anything else leads to relogin below.
				success = authResult != null && authResult.error == null && authResult.statusCode == 200
						&& tokenInfo != null && tokenInfo.getAccessToken() != null;
			}
			if (!success) {
				// REFRESHING TOKEN FAILED, RESTART AUTHENTICATION IN UI THREAD
				startReloginIntent(reloginIntent);
			}
			break;
		case 0:
			break;
		default:
			if ((this.tokenInfo == null || this.tokenInfo.getAccessToken() == null) && result.statusCode / 100 != 2) {
				startReloginIntent(reloginIntent);
				success = false;
			}

			break;
		}

		return success;

	}

	private void startReloginIntent(final Intent intent) {
		// Runs the activity start on the handler's thread instead of the caller's.
		handler.post(new Runnable() {
			public void run() {
				context.startActivity(intent);
			}
		});
	}

	public static Intent createRestartTask(Context context, Class<? extends Activity> loginClass) {
		Intent relogin = new Intent(context, loginClass);
		// makeRestartActivityTask keeps only the component, so the result clears the existing task
		// and launches loginClass as its new root.
		relogin = Intent.makeRestartActivityTask(relogin.getComponent());
		return relogin;
	}

	/**
	 * Creates a new OAuthAuthenticator with the token information loaded from
	 * the shared preferences.
	 * 
	 * @param context
	 * @param loginClass
	 * @param url
	 * @param clientId
	 * @param clientSecret
	 */
	public OAuthAuthenticator(Context context, Class<? extends Activity> loginClass, String url, String clientId, String clientSecret) {
		this(context, loginClass, url, clientId, clientSecret, null);
		// The delegated constructor sets tokenInfo to null first; load() then replaces it with the
		// persisted token, parsed through getResponseClass(), which a subclass may override.
		this.tokenInfo = load();
	}

	public OAuthAuthenticator(Context context, Class<? extends Activity> loginClass, String url, String clientId, String clientSecret, OAuthResponse tokenInfo) {
		this(context, createRestartTask(context, loginClass), url, clientId, clientSecret, tokenInfo);
	}

	/**
	 * Creates a new OAuthAuthenticator with the token information loaded from
	 * the shared preferences.
	 * 
	 * @param context
	 * @param relogin
	 * @param url
	 * @param clientId
	 * @param clientSecret
	 */
	public OAuthAuthenticator(Context context, Intent relogin, String url, String clientId, String clientSecret) {
		this(context, relogin, url, clientId, clientSecret, null);
		this.tokenInfo = load();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	public void setLocaleString(String localeString) {
		this.localeString = localeString;
	}

	public void setBodyEncoding(BodyEncoding bodyEncoding) {
		this.bodyEncoding = bodyEncoding;
	}

	/**
	 * Builds a password grant from the configured client credentials plus the optional response
	 * type and installation id. The returned task runs asynchronously, and its result arrives
	 * through callback and store().
	 */
	public HttpTask authenticate(String username, String password, OAuthCallback callback) {
		OAuthRequest request = new OAuthRequest();
		request.setClientId(clientId);
		request.setClientSecret(clientSecret);
		request.setGrantType("password");
		request.setPassword(password);
		request.setUserName(username);
		request.setResponseType(responseType);
		request.setInstallationId(installationId);
		return authenticate(this.url, request, callback);
	}

	public OAuthResponse getOAuthResponse() {
		return tokenInfo;
	}

	/**
	 * to delete currently stored token information
	 */
	public void invalidate() {
		if (this.tokenInfo != null) {
			this.tokenInfo = null;
		}
		// Storing null persists the cleared state, resets the obtained time and notifies
		// onAuthenticationChanged(null).
		store(this.tokenInfo);
	}

	protected Class<? extends OAuthResponse> getResponseClass() {
		return OAuthResponse.class;
	}

	private void store(OAuthResponse oAuthResponse) {
		// Stamped on every store, null tokens included, so expiry is measured from the last store
		// call and not from the server's issue time.
		this.tokenObtainedTimeMillis = System.currentTimeMillis();
		// Keyed by this.getClass().getName(), so different subclasses keep separate entries;
		// apply() writes in the background.
		this.context
				.getSharedPreferences(OAUTH_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.edit()
				.putString(this.getClass().getName(),
						JsonUtils.createFrom(oAuthResponse)).apply();
		onAuthenticationChanged(oAuthResponse);
	}

    /**
     * override this to catch when the authentication status has changed
     */
	protected void onAuthenticationChanged(OAuthResponse oAuthResponse) {
    }

    public OAuthResponse load() {
		String json = this.context.getSharedPreferences(
				OAUTH_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(
						this.getClass().getName(), "");
		return JsonUtils.readFromContent(json, getResponseClass());
	}

	public static String getBasicAuthToken(String client_secret, String client_id) {
		// Parameters come as (secret, id), but the encoded pair is "id:secret". NO_WRAP keeps the
		// Base64 text on one line so it fits a header value, and getBytes() uses the platform
		// default charset.
		String input = client_id + ":" + client_secret;
		String encodedBytes = Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
		return encodedBytes;
	}

	// encodes a value for a form-urlencoded body, null becomes "null"
	private static String encodeFormValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	private HttpTask authenticate(String url, final OAuthRequest authInfo, final OAuthCallback callback) {
		HttpWriteRequest request = new HttpWriteRequest();
		request.headers = new HashMap<String, String>();
		request.headers.put("Authorization", "Basic " + getBasicAuthToken(authInfo.getClientSecret(), authInfo.getClientId()));
		// Uses localeString when set, otherwise the default locale with '_' turned into '-', e.g.
		// de_DE becomes de-DE.
		request.headers.put("Accept-Language", localeString == null ? Locale.getDefault().toString().replace('_', '-') : localeString);
		request.accept = "application/json";
		final String content, contentType;
		if (BodyEncoding.JSON.equals(bodyEncoding)) {
			content = JsonUtils.createFrom(authInfo);
			contentType = "application/json;charset=UTF-8";

		} else {
			// This password-grant form body has no refresh_token field, and a null value is sent
			// as the literal text null.
			content = "grant_type=" + encodeFormValue(authInfo.getGrantType()) + "&username="
					+ encodeFormValue(authInfo.getUserName()) + "&password="
					+ encodeFormValue(authInfo.getPassword()) + "&client_id="
					+ encodeFormValue(authInfo.getClientId()) + "&client_secret="
					+ encodeFormValue(authInfo.getClientSecret()) + "&response_type="
					+ encodeFormValue(authInfo.getResponseType()) + "&installationId="
					+ encodeFormValue(authInfo.getInstallationId());
			contentType = "application/x-www-form-urlencoded;charset=UTF-8";
		}
		request.entity = new HttpEntityBuilder().setContent(content)
				.setContentType(contentType).build();
		request.url = url;
		HttpTask task = new HttpClient(context).asyncPost(request,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int code, String content) {
						// Both handlers parse the body into tokenInfo, call the callback before
						// storing, then persist it. As a result, a failed login also replaces the
						// stored token with whatever the error body parses to.
						tokenInfo = JsonUtils.readFromContent(content,
								getResponseClass());
						if (callback != null) {
							callback.onAuthenticationReceived(code, null,
									tokenInfo);
						}
						store(tokenInfo);
					}

					@Override
					public void onFailure(int code, Throwable e,
							String content) {
						tokenInfo = JsonUtils.readFromContent(content,
								getResponseClass());
						if (callback != null) {
							callback.onAuthenticationReceived(code, e,
									tokenInfo);
						}
						store(tokenInfo);
					}
				});
		return task;
	}

	private HttpResult reauthenticate(String url, String clientId,
			String clientSecret, final OAuthResponse tokenInfo,
			HttpClient client) {
		// Null only when tokenInfo is null; otherwise it makes a blocking refresh_token grant
		// without username or password.
		HttpResult result = null;
		if (tokenInfo != null) {
			OAuthRequest request = new OAuthRequest();
			request.setClientId(clientId);
			request.setClientSecret(clientSecret);
			request.setGrantType("refresh_token");
			request.setRefreshToken(tokenInfo.getRefreshToken());
			request.setResponseType(responseType);
			request.setInstallationId(installationId);
			result = authenticate(url, request, client, localeString);
		}
		return result;
	}

	/**
	 * Blocking counterpart of the async authenticate, with the same headers and body choice. Here
	 * the form body also carries refresh_token, and the post runs on the calling thread through
	 * client.sendPost.
	 */
	private HttpResult authenticate(String url, final OAuthRequest authInfo,
			HttpClient client, String localeString) {
		HttpWriteRequest request = new HttpWriteRequest();
		request.headers = new HashMap<String, String>();
		request.headers
				.put("Authorization", "Basic "
						+ getBasicAuthToken(authInfo.getClientSecret(),
								authInfo.getClientId()));
		request.headers
				.put("Accept-Language",
						localeString == null ? Locale.getDefault()
								.toString().replace('_', '-') : localeString);
		request.accept = "application/json";
		final String content, contentType;
		if (BodyEncoding.JSON.equals(bodyEncoding)) {
			content = JsonUtils.createFrom(authInfo);
			contentType = "application/json;charset=UTF-8";

		} else {
			content = "grant_type=" + encodeFormValue(authInfo.getGrantType()) + "&username="
					+ encodeFormValue(authInfo.getUserName()) + "&password="
					+ encodeFormValue(authInfo.getPassword()) + "&refresh_token="
					+ encodeFormValue(authInfo.getRefreshToken()) + "&client_id="
					+ encodeFormValue(authInfo.getClientId()) + "&client_secret="
					+ encodeFormValue(authInfo.getClientSecret()) + "&response_type="
					+ encodeFormValue(authInfo.getResponseType()) + "&installationId="
					+ encodeFormValue(authInfo.getInstallationId());
			contentType = "application/x-www-form-urlencoded;charset=UTF-8";
		}
		request.entity = new HttpEntityBuilder().setContent(content)
				.setContentType(contentType).build();
		request.url = url;
		if (client == null) {
			client = new HttpClient(context);
		}
		HttpResult result = client.sendPost(request);
		return result;
	}

}
