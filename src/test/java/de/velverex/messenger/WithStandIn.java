/*
 * Base class for app tests that run the app against a new local server in each test. Before each
 * test it starts the server on a free port, routes the JVM's plain HTTP traffic through it as a
 * proxy and points the app's base URL at it. After each test it clears static state the app keeps
 * and stops the server. Subclasses sign in either through the login screen or directly through the
 * authenticator. They act as other users through the server's API on a direct connection.
 */
package de.velverex.messenger;

import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.waitUntil;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.LoginActivity;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.oauth.OAuthAuthenticator;
import de.velverex.standin.StandInServer;

/**
 * Runs the app against a fresh stand-in server, as one process per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIn {

	protected StandInServer server;
	protected VelverexMessengerApp app;

	@Before
	public void startServer() throws IOException {
		server = StandInServer.start(0);
		// With these proxy properties, plain HTTP requests that use the default proxy selection
		// reach the server whatever host they name.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		app = VelverexMessengerApp.getInstance();
		app.setBaseUrl(server.getBaseUrl());
	}

	/** A process ends with its statics; these tests share one. */
	@After
	public void endProcess() throws Exception {
		// The fields are private statics, so reflection is used; a live Pubnub instance is shut
		// down before its field is nulled, so the next test starts without one.
		Field pubnub = PubnubReceiver.class.getDeclaredField("_pubnub");
		pubnub.setAccessible(true);
		if (pubnub.get(null) != null) {
			((com.pubnub.api.Pubnub) pubnub.get(null)).shutdown();
			pubnub.set(null, null);
		}
		Field client = ApiCalls.class.getDeclaredField("_client");
		client.setAccessible(true);
		// Nulling the static client leaves no client from this test, with its base URL, to the
		// next test.
		client.set(null, null);
		server.stop();
	}

	/** Logs in on the login screen as a user would; returns the next screen. */
	protected Activity login(String user, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		((EditText) login.findViewById(R.id.editText_username)).setText(user);
		((EditText) login.findViewById(R.id.editText_password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		return next(10000);
	}

	/** Logs in without the login screen, as a stored session would have it. */
	protected void signIn(String user, String password) {
		final boolean[] done = new boolean[1];
		// The callback only sets a flag that waitUntil polls; afterwards load() must find stored
		// credentials.
		app.getAuthenticator().authenticate(user, password, (status, error, response) -> done[0] = true);
		assertTrue(waitUntil(() -> done[0], 10000));
		assertTrue(OAuthAuthenticator.load() != null);
		// Drains the activities the sign-in started, so a test that reads the next started
		// activity sees only its own.
		while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Another user acting through the server's HTTP API, as that user's own client would; returns the answer's body. */
	protected String asUser(String user, String password, String method, String path, String json) throws IOException {
		// The client credentials go as Basic auth on the password-grant token request; the
		// returned access_token then authorizes the actual call as Bearer.
		String basic = "Basic " + Base64.getEncoder().encodeToString("test:velverex-android-secret".getBytes("UTF-8"));
		String tokens = http("POST", "/oauth/token", basic, "grant_type=password&client_id=test&username=" + user + "&password=" + password);
		return http(method, path, "Bearer " + com.google.gson.JsonParser.parseString(tokens).getAsJsonObject().get("access_token").getAsString(), json);
	}

	protected String http(String method, String path, String auth, String body) throws IOException {
		// NO_PROXY bypasses the proxy properties set in startServer, so these calls go straight to
		// the server's base URL.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection(Proxy.NO_PROXY);
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", auth);
		if (body != null) {
			c.setDoOutput(true);
			// A body starting with a brace is sent as JSON; any other body is sent as a form.
			c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		// HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
		// come from getErrorStream; the \A delimiter reads the whole stream as one token, and an
		// empty stream gives "".
		try (Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}
}
