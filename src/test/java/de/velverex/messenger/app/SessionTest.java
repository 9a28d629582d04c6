package de.velverex.messenger.app;

import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.velverex.messenger.R;
import de.velverex.messenger.WithStandIn;
import de.velverex.messenger.oauth.OAuthAuthenticator;

/**
 * Start-up and session: splash, login, value compensation, session repair, logout.
 */
public class SessionTest extends WithStandIn {

	@Test
	public void splashLoadsTranslationsAndOpensLoginWithoutAStoredToken() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity next = next(10000);
		assertTrue(next instanceof LoginActivity);
		assertFalse(app.getTranslation(R.string.tk_menu_logout).startsWith("#"));
	}

	@Test
	public void splashOpensLoginWhenTheServerCannotBeReached() {
		app.setBaseUrl("http://localhost:1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(next(10000) instanceof LoginActivity);
	}

	@Test
	public void splashOpensMainWithAStoredToken() {
		signIn("anna", "anna1234");
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(next(10000) instanceof MainActivity);
	}

	@Test
	public void aCorrectLoginStoresTheTokenAndOpensMain() {
		assertTrue(login("anna", "anna1234") instanceof MainActivity);
		assertNotNull(OAuthAuthenticator.load().getAccessToken());
	}
}
