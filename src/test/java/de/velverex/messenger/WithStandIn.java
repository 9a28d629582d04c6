package de.velverex.messenger;

import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.waitUntil;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.IOException;
import java.lang.reflect.Field;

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
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		app = VelverexMessengerApp.getInstance();
		app.setBaseUrl(server.getBaseUrl());
	}

	/** A process ends with its statics; these tests share one. */
	@After
	public void endProcess() throws Exception {
		Field pubnub = PubnubReceiver.class.getDeclaredField("_pubnub");
		pubnub.setAccessible(true);
		if (pubnub.get(null) != null) {
			((com.pubnub.api.Pubnub) pubnub.get(null)).shutdown();
			pubnub.set(null, null);
		}
		Field client = ApiCalls.class.getDeclaredField("_client");
		client.setAccessible(true);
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
		app.getAuthenticator().authenticate(user, password, (status, error, response) -> done[0] = true);
		assertTrue(waitUntil(() -> done[0], 10000));
		assertTrue(OAuthAuthenticator.load() != null);
		while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}
}
