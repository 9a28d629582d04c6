/*
 * Robolectric tests of start-up and the session: splash routing, the login form and its dialogs,
 * the value compensation, token refresh and logout, run against the server. Most outcomes are read
 * from the intents the app started, taken one by one from shadowOf(app), and from the OAuth token
 * that OAuthAuthenticator.load returns. callApi makes an ordinary API call only to drive the
 * session handling behind it, so tests change the server's user state or revoke access first and
 * then read the resulting restart intent.
 */
package de.velverex.messenger.app;

import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.velverex.messenger.R;
import de.velverex.messenger.WithStandIn;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.oauth.OAuthAuthenticator;

/**
 * Start-up and session: splash, login, value compensation, session repair, logout.
 */
public class SessionTest extends WithStandIn {

	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown yet, so callers can poll with it.
		return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private Intent nextIntent() {
		Intent[] started = new Intent[1];
		// Each call takes the next started intent from the queue, so repeated calls walk through
		// all of them; null after 10 s without one.
		waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
		return started[0];
	}

	/** Any call of the app's API, as the screens make them. */
	private void callApi() {
		boolean[] done = new boolean[1];
		// Waits only for the callback, whatever the status, because the tests check the session
		// side effects instead.
		new ApiCalls().getContacts((int status, Contact[] contacts, Throwable error) -> done[0] = true, 0, 10);
		assertTrue(waitUntil(() -> done[0], 10000));
	}

	@Test
	public void splashLoadsTranslationsAndOpensLoginWithoutAStoredToken() {
		// No sign-in, so no stored token: the splash must route to login after loading the
		// translations.
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(next(10000) instanceof LoginActivity);
		assertEquals("Log out", app.getTranslation(R.string.tk_menu_logout));
	}

	@Test
	public void anUnknownLanguageFallsBackOnceAndAnUnreachableServerStillLeadsToLogin() {
		java.util.Locale locale = java.util.Locale.getDefault();
		// The default locale is restored in finally so later tests are not run in Japanese.
		java.util.Locale.setDefault(java.util.Locale.JAPAN);
		try {
			Robolectric.buildActivity(SplashActivity.class).setup();
			assertTrue(next(10000) instanceof LoginActivity);
		} finally {
			java.util.Locale.setDefault(locale);
		}
		// Without a token the 404 itself already restarts the login; the retry goes on.
		assertTrue(waitUntil(() -> "Abmelden".equals(app.getTranslation(R.string.tk_menu_logout)), 10000));
		// The app records that it is using a fallback language.
		assertTrue(app.isFallbackLanguage());

		// Even with the server unreachable the splash does not hang but goes to login.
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
	public void aCorrectLoginStoresTheTokenAndTheUserNameAndOpensMain() {
		assertTrue(login("anna", "anna1234") instanceof MainActivity);
		assertNotNull(OAuthAuthenticator.load().getAccessToken());
		// A fresh login screen is prefilled with the stored user name.
		Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("anna", ((EditText) again.findViewById(R.id.editText_username)).getText().toString());
	}

	@Test
	public void theButtonWaitsForBothFieldsAndAWrongPasswordShowsTheServersMessageAndDelay() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login dots' frames would move the clock past the delay on their own.
		ShadowChoreographer.setPaused(true);
		Button button = (Button) login.findViewById(R.id.button_login);
		EditText user = (EditText) login.findViewById(R.id.editText_username);
		EditText password = (EditText) login.findViewById(R.id.editText_password);
		// The button is enabled only while both fields are non-empty; clearing the name disables
		// it again.
		assertFalse(button.isEnabled());
		user.setText("anna");
		assertFalse(button.isEnabled());
		password.setText("wrong");
		assertTrue(button.isEnabled());
		user.setText("");
		assertFalse(button.isEnabled());
		user.setText("anna");

		button.performClick();
		assertTrue(waitUntil(() -> dialogMessage() != null, 10000));
		assertEquals("Login name or password is wrong.", dialogMessage());
		// After a wrong password the button stays disabled for a delay and is enabled again within
		// 3 s, and no screen is started.
		assertFalse(button.isEnabled());
		assertTrue(waitUntil(button::isEnabled, 3000));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anOutdatedAppVersionShowsTheVersionDialog() {
		// The system property makes the server require a newer client version; cleared in finally
		// so other tests are not affected.
		System.setProperty("standin.minClientVersion", "99");
		try {
			// Login opens no screen and shows the version dialog instead.
			assertNull(login("anna", "anna1234"));
			assertTrue(dialogMessage().contains("version"));
		} finally {
			System.clearProperty("standin.minClientVersion");
		}
	}

	@Test
	public void theValueCompensationMustBeAcceptedBeforeMain() {
		// David must accept the value compensation first; refusing starts nothing.
		assertNull(login("david", "david1234"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(next(1000));

		assertNull(login("david", "david1234"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(next(10000) instanceof MainActivity);
		assertEquals(app.getTranslation(R.string.tk_premium_success), ShadowToast.getTextOfLatestToast());
		// Accepting leads to main with the premium toast while the server's premium flag for david
		// stays false.
		assertFalse(server.user("david").premium);
	}

	@Test
	public void forgotPasswordAndBecomeMemberOpenTheirPages() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgot_password).performClick();
		Intent forgot = nextIntent();
		// Both links open as ACTION_VIEW intents for the URLs in the string resources.
		assertEquals(Intent.ACTION_VIEW, forgot.getAction());
		assertEquals(app.getString(R.string.forgot_password_link), forgot.getDataString());
		login.findViewById(R.id.become_member).performClick();
		assertEquals(app.getString(R.string.become_member_link), nextIntent().getDataString());
	}

	@Test
	public void anExpiredTokenIsRefreshedAndTheCallResent() {
		signIn("anna", "anna1234");
		String expired = OAuthAuthenticator.load().getAccessToken();
		// Revoking access makes the next call fail authorization; the call must still succeed with
		// a new token and without a login restart.
		server.revokeAccess("anna");
		boolean[] ok = new boolean[1];
		new ApiCalls().getContacts((int status, Contact[] contacts, Throwable error) -> ok[0] = status == 200 && contacts.length > 0, 0, 10);
		assertTrue(waitUntil(() -> ok[0], 10000));
		assertNotEquals(expired, OAuthAuthenticator.load().getAccessToken());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aFailedRefreshRestartsLoginAsANewTask() {
		signIn("anna", "anna1234");
		// A deleted account makes the refresh fail, so the token is removed and login restarts
		// with CLEAR_TASK.
		server.user("anna").state = "DELETED";
		server.revokeAccess("anna");
		callApi();
		Intent restart = nextIntent();
		assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertNull(OAuthAuthenticator.load());
	}

	@Test
	public void becomingPremiumRestartsMainAndShowsTheNotice() {
		signIn("anna", "anna1234");
		Robolectric.buildActivity(MainActivity.class).setup();
		// Becoming premium on the server is picked up with the refreshed token; earlier intents
		// are skipped until main restarts as a new task with the premium toast.
		server.user("anna").premium = true;
		server.revokeAccess("anna");
		callApi();
		Intent restart = nextIntent();
		while (!MainActivity.class.getName().equals(restart.getComponent().getClassName())) {
			restart = nextIntent();
		}
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(waitUntil(() -> app.getTranslation(R.string.tk_premium_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(app.isPremiumMember());
	}

	@Test
	public void logoutFromTheMenuEndsTheSessionAtLogin() {
		signIn("anna", "anna1234");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Logging out may start other screens first, so intents are skipped until login;
		// afterwards no token is stored and the server marks anna offline.
		shadowOf(main).clickMenuItem(R.id.item_logout);
		Intent restart = nextIntent();
		while (!LoginActivity.class.getName().equals(restart.getComponent().getClassName())) {
			restart = nextIntent();
		}
		assertNull(OAuthAuthenticator.load());
		assertFalse(server.user("anna").online);
	}
}
