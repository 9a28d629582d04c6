/*
 * Drives the settings, about and web page screens under Robolectric and checks both what they show
 * and what follows from taps on them. Screens reached from the main menu or from a link are
 * started through next, which waits up to five seconds for the activity the app asked for and then
 * shows it. The tests use the inherited signIn, app and server. Two helpers act on a shown page:
 * one fires the pull-to-refresh listener after blanking the page, and the other hands a link with
 * an unknown scheme to the page's web view client. The last test recreates a fragment container
 * and pushes a fragment onto its back stack.
 */
package de.velverex.messenger.app;

import static de.velverex.messenger.app.SearchSettingsTest.up;
import static de.velverex.standin.AppHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.velverex.messenger.R;
import de.velverex.messenger.WithStandIn;
import de.velverex.messenger.app.fragments.AboutFragment;
import de.velverex.messenger.oauth.OAuthAuthenticator;

/**
 * J13 settings, J14 about and its pages, J15 the web view screen.
 */
public class SettingsAboutTest extends WithStandIn {

	/**
	 * Builds a fresh main screen and fires the toolbar menu item as if it were tapped. Returns the
	 * activity that the item starts, or null when none starts within five seconds.
	 */
	private Activity fromMainMenu(int item) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getToolbar().getMenu().performIdentifierAction(item, 0);
		return next(5000);
	}

	/** Pulls to refresh after the page was left; true when the page loads again. */
	private static boolean pullReloads(Activity activity, String url) throws Exception {
		WebView web = activity.findViewById(R.id.webView);
		// Loading a blank page first makes the last loaded URL differ from the page, so a match
		// afterwards can only come from the refresh.
		web.loadUrl("about:blank");
		// SwipeRefreshLayout has no getter for its refresh listener, so reflection reads the
		// private mListener field; if the support library renamed that field, getDeclaredField
		// would throw NoSuchFieldException.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
		return url.equals(shadowOf(web).getLastLoadedUrl());
	}

	/** Follows a link that no installed app opens; true when the page stays as it is. */
	private static boolean opensNothing(Activity activity) {
		// With checkActivities on, starting an intent that no activity resolves throws, so a link
		// the page tried to hand to another app fails the test instead of passing quietly.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebView web = activity.findViewById(R.id.webView);
		// A true result means the client took the link itself, so the web view does not load it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unknownscheme:link");
	}

	@Test
	public void settingsShowTheVersionKeepThePushSwitchAndLogOut() {
		signIn("anna", "anna1234");
		Activity settings = fromMainMenu(R.id.item_settings);
		// The label must be the translated prefix, one space, then 3.0.0, so a change to the shown
		// version needs this expected text changed too.
		assertEquals(app.getTranslation(R.string.tk_info_appversion) + " 3.0.0", ((TextView) settings.findViewById(R.id.TextView_version)).getText().toString());
		SwitchCompat push = settings.findViewById(R.id.Switch_notifications);
		// Push is on right after sign-in, and a single click must turn off the app's GCM flag at
		// once, with no idling in between.
		assertTrue(push.isChecked());
		push.performClick();
		assertFalse(app.getGCMEnabled());
		settings.findViewById(R.id.TextView_logout).performClick();
		// Logging out must open the login screen and leave no stored OAuth credentials, so load
		// gives null.
		assertTrue(next(5000) instanceof LoginActivity);
		assertNull(OAuthAuthenticator.load());
	}

	@Test
	public void aboutOpensImprintConditionsAndPrivacyInTheWebView() throws Exception {
		signIn("anna", "anna1234");
		Activity about = fromMainMenu(R.id.item_about);
		// The two arrays are paired by index: each about entry must open the page whose URL string
		// sits at the same position.
		int[] entries = {R.id.TextView_imprint, R.id.TextView_conditions, R.id.TextView_privacy};
		int[] urls = {R.string.imprint_url, R.string.conditions_url, R.string.privacy_url};
		for (int i = 0; i < entries.length; i++) {
			about.findViewById(entries[i]).performClick();
			Activity page = next(5000);
			String url = app.getString(urls[i]);
			assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
			// The page takes its title from the text of the entry that opened it.
			assertEquals(((TextView) about.findViewById(entries[i])).getText(), ((TextView) page.findViewById(R.id.actionbar_title)).getText());
			assertTrue(pullReloads(page, url));
			assertTrue(opensNothing(page));
			// Up must finish the page, and the loop then clicks the next entry on the same about
			// activity.
			up(page);
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void webViewActivityShowsThePageWithItsTitle() throws Exception {
		// The page URL is built on the test server's base URL, so nothing outside the test is
		// asked for it.
		String url = server.getBaseUrl() + "/pages/privacy";
		// Starts the page directly with the URL and title extras, without going through the about
		// screen.
		Activity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
				.putExtra(WebViewActivity.EXTRA_URL, url).putExtra(WebViewActivity.EXTRA_TITLE, "Privacy")).setup().get();
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("Privacy", ((TextView) web.findViewById(R.id.actionbar_title)).getText().toString());
		assertTrue(opensNothing(web));
		assertTrue(pullReloads(web, url));
		up(web);
		assertTrue(web.isFinishing());
	}

	@Test
	public void aScreenKeepsItsTitleWhenItIsRecreatedAndWhenAFragmentGoesOnItsBackStack() {
		// The title and the fragment class travel as intent extras; recreate then destroys and
		// rebuilds the activity, so the title must survive that rebuild.
		ActivityController<PSMFragmentContainerActivity> about = Robolectric.buildActivity(PSMFragmentContainerActivity.class, new Intent(app, PSMFragmentContainerActivity.class)
				.putExtra("string_title", "About").putExtra("string_fragmentClassName", AboutFragment.class.getName())).setup();
		about.recreate();
		assertEquals("About", ((TextView) about.get().findViewById(R.id.actionbar_title)).getText().toString());
		AboutFragment next = new AboutFragment();
		FragmentManager fragments = about.get().getSupportFragmentManager();
		fragments.beginTransaction().replace(R.id.fragment_container, next).addToBackStack(null).commit();
		// Runs the commit at once, so the top fragment can be checked without idling the main
		// looper.
		fragments.executePendingTransactions();
		// The top fragment must be the one last put on the back stack, not the one the container
		// created.
		assertSame(next, about.get().getTopFragment());
	}
}
