/*
 * Attaches a Bearer token to outgoing HTTP connections and recovers from 401 responses by
 * refreshing that token, persisting each token response through store. authenticate runs the
 * password grant asynchronously, saves the parsed response and subscribes to its push channel.
 * onConnectionResult runs a synchronous refresh_token grant when a request is rejected. A usable
 * new token makes it return true, a changed premium state restarts MainActivity, and any other
 * outcome opens the login activity as a new task. Activity starts are posted to a Handler so they
 * run on the thread that built the authenticator.
 */
package de.velverex.messenger.oauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.IntentCompat;

import de.elvivio.app.BaseApplication;
import de.elvivio.content.ContextHelper;
import de.elvivio.http.AsyncHttpResponseHandler;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.http.HttpWriteRequest;
import de.elvivio.http.entity.HttpEntityBuilder;
import de.elvivio.json.JsonUtils;
import de.elvivio.oauth.OAuthRequest;
import de.elvivio.task.SafeRunnable;
import de.velverex.messenger.R;
import de.velverex.messenger.app.LoginActivity;
import de.velverex.messenger.app.MainActivity;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.model.NotificationMessage;
import de.velverex.messenger.model.VersionNotSupportedApiError;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Provides authentication using common user and password pair.
 */
public class OAuthAuthenticator implements HttpClient.URLConnectionListener {

	protected Context context;

	protected Class<? extends Activity> loginActivityClass;

	private String url;
	private String clientId;

	private String clientSecret;

	/**
	 * Current token response, shared by the header hook, the refresh path and the async callbacks;
	 * null means no login.
	 */
	private OAuthResponse tokenInfo;

	/**
	 * Created in the constructor, so it belongs to the Looper of the constructing thread, and that
	 * thread must have one.
	 */
	private Handler handler;

	@Override
	public void onConnectionCreated(URLConnection conn) {
		// With no token, the header is sent as "Bearer " followed by nothing.
		conn.setRequestProperty("Authorization", "Bearer " + (tokenInfo != null ? tokenInfo.getAccessToken() : ""));
	}

	@Override
	public boolean onConnectionResult(HttpResult result) {
		boolean retry = false;
		// Java precedence reads this as (token with access token present) or (status OK); with
		// neither, the user goes straight to login. Only status 401 is handled inside the switch,
		// and any other status returns false with no further action.
		if (tokenInfo != null && tokenInfo.getAccessToken() != null || result.isStatusOK()) {
			switch (result.statusCode) {
			case 401: {
				// not authorized
				// re-authenticate
				if (tokenInfo != null) {

					boolean wasPremium = tokenInfo.isPremium();

					// Synchronous refresh on a fresh HttpClient; the parsed body replaces the
					// in-memory token before the outcome is checked.
					result = reauthenticate(url, clientId, clientSecret, tokenInfo, new HttpClient(context));
					tokenInfo = JsonUtils.readFromContent(result.content, OAuthResponse.class);

					// The refreshed response is persisted whether or not the refresh succeeded.
					store(tokenInfo);

					if (result != null && result.error == null && result.statusCode == HttpURLConnection.HTTP_OK
							&& tokenInfo != null && tokenInfo.getAccessToken() != null) {
						retry = true;
					} else {
						retry = false;
					}

					if (retry) {
						// A token that still needs the user's approval is dropped through
						// invalidate, which unsubscribes, passes null to store and clears the HTTP
						// cache; the login screen then follows.
						if (tokenInfo.needsApproval()) {
							invalidate();
							retry = false;
						} else {
							// check if user became premium: restart with MainActivity
							if (tokenInfo.isPremium() != wasPremium) {

								// Posted so the activity start and the broadcast run on the
								// handler's thread; the app restarts at MainActivity with the old
								// task cleared.
								handler.post(new SafeRunnable() {

									@Override
									public void safeRun() {
										Intent intent = new Intent(OAuthAuthenticator.this.context, MainActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

										OAuthAuthenticator.this.context.startActivity(intent);

										// create a placeholder NotificationMessage for broadcasting, that user
										// has become premium.
										NotificationMessage premiumNotification = new NotificationMessage();
										premiumNotification.setMessengerAppNotificationType("USER_BECAME_PREMIUM");
										PubnubReceiver.broadcastChange(OAuthAuthenticator.this.context,
												premiumNotification);
									}
								});

								retry = false;
								// Leaves the switch, so the login restart below is skipped;
								// MainActivity takes over instead, and false is returned.
								break;
							}
						}
					}
				}

				if (!retry) {
					// Once a refresh ran, result holds its response. For example, a 401 whose
					// refresh is answered with 403 and a message body puts that message into
					// LoginActivity.ERROR_MESSAGE before the login screen opens.
					if (result.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
						final VersionNotSupportedApiError error = JsonUtils.readFromContent(result.content,
								VersionNotSupportedApiError.class);
						LoginActivity.ERROR_MESSAGE = error != null ? error.getMessage() : "";
					}

					// Any failed or rejected refresh ends in a logout to the login activity.
					startNewTask(loginActivityClass);
				}
			}
			}
		} else {
			startNewTask(loginActivityClass);
		}
		// True only when the refresh gave HTTP 200 with an access token, needs no approval and
		// leaves the premium state unchanged.
		return retry;
	}

	@SuppressLint("InlinedApi")
	private void startNewTask(final Class<? extends Activity> activityClass) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// logout
				Intent intent = new Intent(context, activityClass);
				// makeRestartActivityTask builds an intent that clears the current task and starts
				// the login activity as its new root.
				Intent newTask = IntentCompat.makeRestartActivityTask(intent.getComponent());
				context.startActivity(newTask);
				// Before Honeycomb the task-clearing flag does not exist, so the current activity
				// is finished explicitly.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Activity activity = ContextHelper.getActivityFromContext(context);
					if (activity != null) {
						activity.finish();
					}
				}
			}
		});
	}

	public OAuthAuthenticator(Context applicationContext, Class<? extends Activity> loginActivityClass, String url,
			String clientId, String clientSecret) {
		// Starts from the token persisted by an earlier run, so a user who is already logged in
		// stays authenticated.
		this(applicationContext, loginActivityClass, url, clientId, clientSecret, load());
	}

	public OAuthAuthenticator(Context applicationContext, Class<? extends Activity> loginActivityClass, String url,
			String clientId, String clientSecret, OAuthResponse tokenInfo) {
		this.context = applicationContext;
		this.loginActivityClass = loginActivityClass;
		this.url = url;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.tokenInfo = tokenInfo;
		handler = new Handler();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Authenticates with user and password.
	 * 
	 * @param user
	 *            - user
	 * @param password
	 *            - password
	 * @return - HttpTask
	 */
	public HttpTask authenticate(String user, String password, OAuthCallback callback) {
		// Builds a password grant; the client secret is set on the request, but the private
		// authenticate never puts it in the body.
		OAuthRequest request = new OAuthRequest();
		request.setClientId(clientId);
		request.setClientSecret(clientSecret);
		request.setGrantType("password");
		request.setPassword(password);
		request.setUserName(user);

		return authenticate(url, request, callback);
	}

	/**
	 * Invalidates a cached response - forces new authentication
	 */
	public void invalidate() {

		if (tokenInfo != null) {
			PubnubReceiver.unsubscribe(context, tokenInfo.getChannel());
			tokenInfo = null;
		}
		// Runs even when there was no token, so store always receives null here.
		store(tokenInfo);
		VelverexMessengerApp.getInstance().clearHttpCache();

	}

	private static void store(OAuthResponse tokenInfo) {
		// Tokens are keyed by the de.elvivio.oauth.OAuthAuthenticator class name. Changing the key
		// loses every stored token.
		BaseApplication.getInstance().storeData(de.elvivio.oauth.OAuthAuthenticator.class.getName(), tokenInfo);
	}

	public static OAuthResponse load() {
		// Reads from the same key that store writes to.
		return BaseApplication.getInstance().loadData(de.elvivio.oauth.OAuthAuthenticator.class.getName(),
				OAuthResponse.class);
	}

	private HttpTask authenticate(String url, final OAuthRequest request, final OAuthCallback callback) {
		final HttpWriteRequest httpWriteRequest = new HttpWriteRequest();
		httpWriteRequest.headers = new HashMap<String, String>();
		// Basic credentials come from the client id through the app-wide helper.
		httpWriteRequest.headers.put("Authorization",
				"Basic " + VelverexMessengerApp.getInstance().getBasicAuthToken(request.getClientId()));
		httpWriteRequest.headers.put("Accept-Language", VelverexMessengerApp.getInstance().getLocaleString());
		httpWriteRequest.headers.put("client_version", VelverexMessengerApp.getInstance().getString(R.string.client_version));
		httpWriteRequest.accept = "application/json";
		String userName = request.getUserName();
		String password = request.getPassword();
		String clientId = request.getClientId();

		try {
			// Only username and password are URL-encoded; grant type and client id go in as they
			// are. UTF-8 is always supported, so the catches are never reached.
			userName = URLEncoder.encode(userName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// should never happen
		}
		try {
			password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// should never happen
		}

		String content = "grant_type=" + request.getGrantType();
		content += "&username=" + userName;
		content += "&password=" + password;
		content += "&client_id=" + clientId;
		httpWriteRequest.url = url;
		httpWriteRequest.entity = new HttpEntityBuilder().setContent(content)
				.setContentType("application/x-www-form-urlencoded;charset=UTF-8").build();
		// store the received token in any case, successful or not
		HttpTask task = new HttpClient(context).asyncPost(httpWriteRequest, new AsyncHttpResponseHandler() {
			// Both outcomes parse the body into tokenInfo, call the callback and then persist, so
			// the callback runs before the token is stored.
			@Override
			public void onSuccess(int statusCode, String content) {
				tokenInfo = JsonUtils.readFromContent(content, OAuthResponse.class);
				if (callback != null) {
					callback.onAuthenticationReceived(statusCode, null, tokenInfo);
				}
				store(tokenInfo);

				// Subscription happens only on success with a token, after the token is stored.
				if (tokenInfo != null) {
					PubnubReceiver.subscribe(context, tokenInfo.getChannel());
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e, String content) {
				// A failed login overwrites the in-memory token with whatever the error body
				// parses to, which also replaces any earlier token.
				tokenInfo = JsonUtils.readFromContent(content, OAuthResponse.class);
				if (callback != null) {
					callback.onAuthenticationReceived(statusCode, e, tokenInfo);
				}
				store(tokenInfo);
			}
		});
		return task;
	}

	/**
	 * Forces re-authentication using the refresh token.
	 * 
	 * @return - result of the refresh request, or null without token info
	 */

	private HttpResult reauthenticate(String url, String clientId, String clientSecret, OAuthResponse tokenInfo,
			HttpClient httpClient) {
		HttpResult result = null;
		if (tokenInfo != null) {
			OAuthRequest request = new OAuthRequest();
			request.setClientId(clientId);
			request.setClientSecret(clientSecret);
			request.setGrantType("refresh_token");
			// The refresh token comes from the current response; the client secret is set here but
			// the static authenticate does not send it.
			request.setRefreshToken(tokenInfo.getRefreshToken());
			result = authenticate(url, request, httpClient);
		}
		return result;
	}

	private static HttpResult authenticate(String url, OAuthRequest request, HttpClient httpClient) {
		HttpResult result;
		HttpWriteRequest httpWriteRequest = new HttpWriteRequest();
		httpWriteRequest.headers = new HashMap<String, String>();
		httpWriteRequest.headers.put("Authorization",
				"Basic " + VelverexMessengerApp.getInstance().getBasicAuthToken(request.getClientId()));
		httpWriteRequest.headers.put("Accept-Language", VelverexMessengerApp.getInstance().getLocaleString());
		httpWriteRequest.headers.put("client_version", VelverexMessengerApp.getInstance().getString(R.string.client_version));
		httpWriteRequest.accept = "application/json";
		String content = "grant_type=" + request.getGrantType();
		// The refresh token is appended without URL encoding.
		content += "&refresh_token=" + request.getRefreshToken();
		content += "&client_id=" + request.getClientId();

		httpWriteRequest.url = url;
		httpWriteRequest.entity = new HttpEntityBuilder().setContent(content)
				.setContentType("application/x-www-form-urlencoded;charset=UTF-8").build();
		// sendPost returns the finished result, so the calling thread waits for the round trip; a
		// null client is replaced by one built without a context.
		result = (httpClient == null ? new HttpClient(null) : httpClient).sendPost(httpWriteRequest);
		return result;
	}

	/**
	 * Receives the status, any error and the parsed token from the asynchronous password login, on
	 * success and on failure alike.
	 */
	public interface OAuthCallback {
		public void onAuthenticationReceived(int statusCode, Throwable error, OAuthResponse response);
	}
}
