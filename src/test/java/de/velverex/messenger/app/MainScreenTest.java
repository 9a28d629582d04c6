package de.velverex.messenger.app;

import static de.velverex.standin.AppHost.idleFor;
import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.visibleTexts;
import static de.velverex.standin.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import de.elvivio.adapter.BaseMultiSelectionRecyclerAdapter;
import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.json.JsonUtils;
import de.elvivio.widget.OverScrollContainer;
import de.velverex.messenger.R;
import de.velverex.messenger.WithStandIn;
import de.velverex.messenger.adapter.ContactsListAdapter;
import de.velverex.messenger.adapter.SuggestionListAdapter;
import de.velverex.messenger.api.BaseApi;
import de.velverex.messenger.app.fragments.AboutFragment;
import de.velverex.messenger.app.fragments.ContactsFragment;
import de.velverex.messenger.app.fragments.SearchSettingsFragment;
import de.velverex.messenger.app.fragments.SettingsFragment;
import de.velverex.messenger.app.fragments.SuggestionsFragment;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.messaging.PubnubWrapper;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.NotificationMessage;
import de.velverex.messenger.oauth.OAuthAuthenticator;

/**
 * The main screen: tabs and menu, contacts, suggestions, the premium showroom and the paywall.
 */
public class MainScreenTest extends WithStandIn {

	/** Signs in and starts the app from its launcher, as a returning user would. */
	private MainActivity main(String user) {
		signIn(user, user + "1234");
		// Only setup is needed, because the splash screen routes on by itself; next waits up to 10
		// seconds for the activity it starts, and the cast fails the test if that is not the main
		// screen.
		Robolectric.buildActivity(SplashActivity.class).setup();
		return (MainActivity) next(10000);
	}

	/**
	 * Both pages use the same list id, so the page is told apart by its fragment's class among
	 * those the manager holds.
	 */
	private RecyclerView list(MainActivity main, Class<? extends Fragment> page) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return (RecyclerView) f.getView().findViewById(R.id.list_contacts);
			}
		}
		// A page whose fragment is not attached fails the test with that fragment's class name as
		// the message.
		throw new AssertionError(page.getSimpleName());
	}

	/** The shown row at the position, after a layout pass. */
	private View row(RecyclerView list, int position) {
		// Pending main-thread work, such as adapter updates, runs first so that the layout below
		// binds the current data.
		shadowOf(Looper.getMainLooper()).idle();
		// An exact 480 by 1600 px frame gives the list room to bind its rows; a position laid out
		// beyond that height has no holder, and this method then returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	/**
	 * True only when the adapter holds exactly as many items as names and each bound row's name
	 * starts with its name, in order; with a prefix match, "Ben" would also match "Ben from
	 * Berlin".
	 */
	private boolean rows(RecyclerView list, String... names) {
		// A first pass flushes pending updates before the item count is read; a false result only
		// makes the enclosing waitUntil try again.
		row(list, 0);
		if (list.getAdapter().getItemCount() != names.length) {
			return false;
		}
		for (int i = 0; i < names.length; i++) {
			View row = row(list, i);
			if (row == null || !((TextView) row.findViewById(R.id.text_name)).getText().toString().startsWith(names[i])) {
				return false;
			}
		}
		return true;
	}

	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Gives the class name for an explicit intent, otherwise the action and data joined by a
		// space, or null when nothing was started; each call consumes the intent it reads.
		return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
	}

	private AlertDialog dialog() {
		// A shown dialog is registered only after the main looper runs, so the looper is drained
		// before the latest dialog is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** OK in the premium dialog opens the paywall page that the server names, outside the app. */
	private void assertPaywallOpens(Activity activity) {
		AlertDialog premium = dialog();
		assertTrue(visibleTexts(premium.getWindow().getDecorView()).toString().contains(app.getTranslation(R.string.tk_premium_dialog_headline)));
		premium.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This one-slot array lets the lambda hand the intent out, because started consumes it and
		// a second call would return null.
		String[] opened = new String[1];
		assertTrue(waitUntil(() -> (opened[0] = started(activity)) != null, 5000));
		assertTrue(opened[0], opened[0].startsWith(Intent.ACTION_VIEW + " " + server.getBaseUrl() + "/pages/paywall?session="));
	}

	@Test
	public void mainHasTwoTranslatedTabsThatSwitchPagesAndAMenuForSettingsAboutAndLogout() {
		MainActivity main = main("anna");
		// The tab strip's first child holds one view per tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		assertEquals(2, tabs.getChildCount());
		assertEquals(app.getTranslation(R.string.tk_menu_nav_messages), ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals(app.getTranslation(R.string.tk_menu_nav_pvl), ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		idleFor(500);
		assertEquals(1, pager.getCurrentItem());
		// A fake drag to the right by 80% of the pager's width returns to the first page, so
		// swiping works as well as tapping.
		pager.beginFakeDrag();
		pager.fakeDragBy(pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		idleFor(500);
		assertEquals(0, pager.getCurrentItem());

		// Each menu item below opens a new activity, which next returns.
		Menu menu = shadowOf(main).getOptionsMenu();
		assertTrue(menu.performIdentifierAction(R.id.item_settings, 0));
		// Settings and About both open in the fragment-container activity and are told apart by
		// its first fragment.
		assertTrue(((PSMFragmentContainerActivity) next(1000)).getSupportFragmentManager().getFragments().get(0) instanceof SettingsFragment);
		assertTrue(menu.performIdentifierAction(R.id.item_about, 0));
		assertTrue(((PSMFragmentContainerActivity) next(1000)).getSupportFragmentManager().getFragments().get(0) instanceof AboutFragment);
		assertTrue(menu.performIdentifierAction(R.id.item_logout, 0));
		assertTrue(next(5000) instanceof LoginActivity);
		// Logout leads to the login screen and leaves no stored OAuth credentials.
		assertNull(OAuthAuthenticator.load());

		// Main re-subscribes PubNub on a network change, as the other screens do, for its whole life.
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// A fresh main screen is built here only to count the receivers registered for
		// connectivity changes.
		ActivityController<MainActivity> another = Robolectric.buildActivity(MainActivity.class).setup();
		int receivers = shadowOf(app).getReceiversForIntent(change).size();
		another.destroy();
		// Destroying the screen drops exactly two such receivers, so both stay registered until
		// destroy. For example, a count of 5 with the screen alive falls to 3 afterwards.
		assertEquals(receivers - 2, shadowOf(app).getReceiversForIntent(change).size());
	}

	@Test
	public void contactsListTheServersContactsAndOpenConversationProfileAndShowroomAndReloadOnABroadcast() {
		MainActivity main = main("anna");
		RecyclerView list = list(main, ContactsFragment.class);
		assertTrue(waitUntil(() -> rows(list, "Ben from Berlin", "David"), 5000));

		View ben = row(list, 0);
		ben.performClick();
		// A row tap starts the conversation with the contact as JSON and a flag to mark the
		// broadcast read; reading it consumes that start, so later checks see only newer ones.
		Intent conversation = shadowOf(main).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertTrue(conversation.getStringExtra("json_contact").contains("BE4M9X"));
		assertTrue(conversation.getBooleanExtra("boolean_broadcastRead", false));
		ben.findViewById(R.id.button_contactToProfile).performClick();
		assertEquals(ProfileActivity.class.getName(), started(main));
		// The premium badge is shown on the first row only, and tapping it opens the premium
		// showroom.
		assertEquals(View.VISIBLE, ben.findViewById(R.id.container_premium).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.container_premium).getVisibility());
		ben.findViewById(R.id.container_premium).performClick();
		assertEquals(PremiumShowRoomActivity.class.getName(), started(main));

		// Push registration reaches PubNub's push REST call (J31 sends it on to PubNub's own host).
		assertTrue(waitUntil(() -> ShadowLog.getLogsForTag(PubnubWrapper.class.getName()).toString().contains("enablePushNotificationForChannel"), 5000));

		// The second contact's state is changed on the server before the broadcast, so the reload
		// that the broadcast triggers shows the inactive status.
		server.user("david").state = "INACTIVE";
		NotificationMessage premium = new NotificationMessage();
		premium.setMessengerAppNotificationType(NotificationMessage.USER_BECAME_PREMIUM);
		// A USER_BECAME_PREMIUM notice sent as the app-wide change broadcast both reloads the list
		// and shows the premium success toast.
		PubnubReceiver.broadcastChange(app, premium);
		assertTrue(waitUntil(() -> ((TextView) row(list, 1).findViewById(R.id.text_subject)).getText().toString()
				.equals(app.getTranslation(R.string.tk_contact_status_inactive)), 5000));
		assertEquals(app.getTranslation(R.string.tk_premium_success), ShadowToast.getTextOfLatestToast());
		// Delete stays hidden on the active first row; on the now inactive second row, confirming
		// the dialog deletes the contact, and after the reload only the first remains.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.button_deleteContact).getVisibility());
		row(list, 1).findViewById(R.id.button_deleteContact).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> app.getTranslation(R.string.tk_success_deletecontact).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(waitUntil(() -> rows(list, "Ben from Berlin"), 5000));
	}

	@Test
	public void contactsShowCachedRowsFirstKeepThemNewestFirstOfflineAndTakeTheServersListOnRefresh() throws Exception {
		signIn("anna", "anna1234");
		// The cache is seeded under the adapter's class name plus the user's own code, out of date
		// order, so the screen can show it before any network result.
		app.storeData(ContactsListAdapter.class.getName() + "_" + app.getMyChiffre(), JsonUtils.readFromContent("["
				+ "{'chiffre': 'DA6V1D', 'displayName': 'David', 'lastMessageDateTime': '2020-01-01T10:00:00'},"
				+ "{'chiffre': 'ZO0000', 'displayName': 'Zoe', 'lastMessageDateTime': '2024-01-01T10:00:00'},"
				+ "{'chiffre': 'BE4M9X', 'displayName': 'Ben', 'lastMessageDateTime': '2022-01-01T10:00:00'}]", Contact[].class));
		// The test uses this address as unreachable, so every request fails and only the cache can
		// fill the list.
		app.setBaseUrl("http://localhost:1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView list = list(main, ContactsFragment.class);
		// Cached rows appear newest lastMessageDateTime first: the 2024 contact, then 2022, then
		// 2020.
		assertTrue(waitUntil(() -> rows(list, "Zoe", "Ben", "David"), 5000));
		// Offline, the suggestions keep their load-more row, so paging goes on once back online.
		RecyclerView suggestions = list(main, SuggestionsFragment.class);
		// After the failed page, hasMoreToLoad stays true and the load-more row is the only item.
		assertTrue(waitUntil(() -> ((SuggestionListAdapter) suggestions.getAdapter()).hasMoreToLoad(), 5000));
		assertEquals(1, suggestions.getAdapter().getItemCount());

		app.setBaseUrl(server.getBaseUrl());
		// Back online, the load-more row bound twice before its page arrives loads that page once.
		SuggestionListAdapter paged = (SuggestionListAdapter) suggestions.getAdapter();
		// Position 0 is that load-more row, taken from the current layout.
		BaseViewHolder loadMore = (BaseViewHolder) suggestions.findViewHolderForAdapterPosition(0);
		// The row is bound twice before the first page returns, and this must still start only one
		// request.
		paged.onBindViewHolder(loadMore, 0);
		paged.onBindViewHolder(loadMore, 0);
		assertTrue(waitUntil(() -> !paged.hasMoreToLoad(), 5000));
		idleFor(1000);
		// After an extra second of idle there are three items: the page's suggestions, with no
		// load-more row and no duplicated page.
		assertEquals(3, paged.getItemCount());
		// A pull ends in the spinner's animation calling the listener; that animation runs only when drawn.
		Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
		// mListener is a private field of the support library's SwipeRefreshLayout, and the list's
		// parent is that layout, so the listener is read by reflection and called directly.
		pulled.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pulled.get(list.getParent())).onRefresh();
		// The server's list replaces the cache: the contact that exists only in the cache is gone,
		// and names come back as the server spells them.
		assertTrue(waitUntil(() -> rows(list, "Ben from Berlin", "David"), 5000));
	}

	@Test
	public void deleteIsOfferedForEndedContactsAloneAndToastsEachOutcome() {
		// The account is marked deleted on the server before the screen loads, so the first load
		// already shows that status.
		server.user("clara").state = "DELETED";
		MainActivity main = main("ben");
		RecyclerView list = list(main, ContactsFragment.class);
		assertTrue(waitUntil(() -> rows(list, "Anna", "Eva", "Clara"), 5000));
		// Delete is hidden on the active row, and its profile button stays enabled.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.button_deleteContact).getVisibility());
		assertTrue(row(list, 0).findViewById(R.id.button_contactToProfile).isEnabled());
		// The ended second row disables its profile button and shows the goodbye status; the third
		// row shows the deleted status.
		assertFalse(row(list, 1).findViewById(R.id.button_contactToProfile).isEnabled());
		assertEquals(app.getTranslation(R.string.tk_contact_status_goodbye), ((TextView) row(list, 1).findViewById(R.id.text_subject)).getText().toString());
		assertEquals(app.getTranslation(R.string.tk_contact_status_deleted), ((TextView) row(list, 2).findViewById(R.id.text_subject)).getText().toString());

		// A delete attempted while unreachable toasts the offline error and keeps the row, as the
		// final check shows; the other ended row is then deleted online.
		app.setBaseUrl("http://localhost:1");
		delete(list, 1, R.string.tk_error_deletecontact_offline);
		app.setBaseUrl(server.getBaseUrl());
		delete(list, 2, R.string.tk_success_deletecontact);
		assertTrue(waitUntil(() -> rows(list, "Anna", "Eva"), 5000));
	}

	/**
	 * The row must be bound, or row returns null; the test waits up to 5 seconds for the given
	 * translated toast.
	 */
	private void delete(RecyclerView list, int position, int toast) {
		row(list, position).findViewById(R.id.button_deleteContact).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> app.getTranslation(toast).equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void suggestionsSortSearchSettingsAndAMessageSentFromAProfileReloadTheList() {
		MainActivity main = main("anna");
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1).performClick();
		RecyclerView list = list(main, SuggestionsFragment.class);
		// Initial order of the suggestions before any sort is chosen.
		assertTrue(waitUntil(() -> rows(list, "Ben from Berlin", "Felix", "David"), 5000));
		row(list, 0).findViewById(R.id.container_premium).performClick();
		assertEquals(PremiumShowRoomActivity.class.getName(), started(main));

		Menu menu = shadowOf(main).getOptionsMenu();
		menu.performIdentifierAction(R.id.item_sort, 0);
		ViewGroup group = (ViewGroup) dialog().findViewById(R.id.radioGroup);
		// The dialog's radio buttons follow the enum's order, so the ordinal picks the button.
		group.getChildAt(BaseApi.SuggestionsSort.BY_MATCHING_POINTS.ordinal()).performClick();
		// The choice is stored at once and triggers a reload, in which matching points move the
		// second suggestion to the top.
		assertEquals(BaseApi.SuggestionsSort.BY_MATCHING_POINTS, app.getSuggestionsSort());
		assertTrue(waitUntil(() -> rows(list, "Felix", "Ben from Berlin", "David"), 5000));

		menu.performIdentifierAction(R.id.item_search_settings, 0);
		// Search settings open for a result in the container activity, named by an extra;
		// meanwhile the server's maximum age is lowered to 40.
		ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SearchSettingsFragment.class.getName(), search.intent.getStringExtra("string_fragmentClassName"));
		server.user("anna").searchSettings.getAsJsonObject("age").addProperty("max", 40);
		// Even a cancelled result reloads the list, and the suggestion that no longer fits the age
		// range drops out.
		shadowOf(main).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
		assertTrue(waitUntil(() -> rows(list, "Felix", "Ben from Berlin"), 5000));

		assertEquals(1, pager.getCurrentItem());
		row(list, 1).performClick();
		ShadowActivity.IntentForResult profiles = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ProfilePagerActivity.class.getName(), profiles.intent.getComponent().getClassName());
		// The profile pager opens at the tapped row's index, here 1.
		assertEquals(1, profiles.intent.getIntExtra("int_index", -1));
		server.user("anna").searchSettings.getAsJsonObject("age").addProperty("max", 37);
		// RESULT_OK from the pager switches to the first tab and reloads; the maximum age of 37
		// set meanwhile leaves one suggestion.
		shadowOf(main).receiveResult(profiles.intent, Activity.RESULT_OK, null);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(waitUntil(() -> rows(list, "Felix"), 5000));
	}

	@Test
	public void theDistanceSortIsOfferedToPaidUsersAloneAndUnpaidUsersAreLedToThePaywall() {
		MainActivity main = main("anna");
		// Page 1 is selected directly, and the short idle lets the page and its menu settle before
		// the sort item is used.
		main.selectPage(1);
		idleFor(300);
		Menu menu = shadowOf(main).getOptionsMenu();
		menu.performIdentifierAction(R.id.item_sort, 0);
		AlertDialog sort = dialog();
		ViewGroup group = (ViewGroup) sort.findViewById(R.id.radioGroup);
		// For an unpaid account the distance option is hidden and a premium offer takes its place;
		// that offer's button closes the sort dialog and opens the premium dialog.
		assertEquals(View.GONE, group.getChildAt(BaseApi.SuggestionsSort.BY_DISTANCE.ordinal()).getVisibility());
		assertEquals(View.VISIBLE, sort.findViewById(R.id.container_premium).getVisibility());
		sort.findViewById(R.id.button_premium).performClick();
		assertFalse(sort.isShowing());
		assertPaywallOpens(main);

		// Premium is set on the server and the user signs in again; the menu kept from before then
		// offers distance in a new dialog.
		server.user("anna").premium = true;
		signIn("anna", "anna1234");
		menu.performIdentifierAction(R.id.item_sort, 0);
		sort = dialog();
		group = (ViewGroup) sort.findViewById(R.id.radioGroup);
		assertEquals(View.VISIBLE, group.getChildAt(BaseApi.SuggestionsSort.BY_DISTANCE.ordinal()).getVisibility());
		assertEquals(View.GONE, sort.findViewById(R.id.container_premium).getVisibility());
		group.getChildAt(BaseApi.SuggestionsSort.BY_DISTANCE.ordinal()).performClick();
		assertEquals(BaseApi.SuggestionsSort.BY_DISTANCE, app.getSuggestionsSort());
	}

	@Test
	public void theShowroomShowsFiveTranslatedPagesAndLeadsToThePaywall() {
		MainActivity main = main("anna");
		RecyclerView list = list(main, ContactsFragment.class);
		// Waits until the first row is bound before tapping its premium badge.
		assertTrue(waitUntil(() -> row(list, 0) != null, 5000));
		row(list, 0).findViewById(R.id.container_premium).performClick();
		Activity showroom = next(5000);
		assertTrue(showroom instanceof PremiumShowRoomActivity);
		ViewPager pager = (ViewPager) showroom.findViewById(R.id.pager);
		int[] headlines = {R.string.tk_premium_showroom1_headline, R.string.tk_premium_showroom2_headline,
				R.string.tk_premium_showroom3_headline, R.string.tk_premium_showroom4_headline, R.string.tk_premium_showroom5_headline};
		// The pager holds one page per headline, five in all.
		assertEquals(headlines.length, pager.getAdapter().getCount());
		for (int i = 0; i < headlines.length; i++) {
			// Each page is set without animation, and the short idle lets it attach before its
			// texts are read.
			pager.setCurrentItem(i, false);
			idleFor(100);
			// Translations may contain HTML, so each headline is compared as rendered plain text.
			String headline = Html.fromHtml(app.getTranslation(headlines[i])).toString();
			assertTrue(headline, visibleTexts(pager).toString().contains(headline));
		}
		showroom.findViewById(R.id.button_premium).performClick();
		assertPaywallOpens(showroom);
	}

	@Test
	public void aListRefreshedWithItsOwnItemsKeepsThemAndARemovedRowKeepsTheSelectionOnItsItems() {
		// A bare adapter whose view and action-mode hooks are stubs, so only its data and
		// selection logic runs.
		BaseMultiSelectionRecyclerAdapter<String> rows = new BaseMultiSelectionRecyclerAdapter<String>() {
			public View inflateItemView(int type, ViewGroup parent) {
				return null;
			}

			public void fillItemView(BaseViewHolder<String> holder) {
			}

			public ActionMode startActionMode() {
				return null;
			}

			public void finishActionMode() {
			}
		};
		rows.setDataSet(new ArrayList<String>(Arrays.asList("a", "b", "c")));
		// Replacing the data set with the very list it already holds keeps all three items.
		rows.replaceDataSet(rows.getDataSet());
		assertEquals(Arrays.asList("a", "b", "c"), rows.getDataSet());
		// Activating index 2 ("c") and then removing index 0 shifts "c" to index 1; the selection
		// follows the item, so deleting the active items returns ["c"].
		rows.setItemActivation(2, true);
		rows.removeItem(0);
		assertEquals(Arrays.asList("c"), rows.deleteActiveItems());
	}

	/** The library's pull container, which no job shows, in a wrapped context of the main screen. */
	@Test
	public void aPullInAWrappedContextShowsItsViewInTheActionBarAndACancelEndsIt() {
		// Minimal content that reports itself scrolled to both ends, so any pull counts as
		// overscroll, and that records the visibility the container reports.
		class Pulled extends View implements OverScrollContainer.StaticOverScrollContent {
			final View title = new View(getContext());
			boolean visible;
			Pulled(Context context) {
				super(context);
			}
			public View getActionBarOverScrollView() {
				return title;
			}
			public boolean scrolledToEnd() {
				return true;
			}
			public boolean scrolledToTop() {
				return true;
			}
			public void onOverScrollChanged(int totalY, int maxOverscroll, boolean isTopScroll, boolean isVisible) {
				visible = isVisible;
			}
			public void onOverScrollContainerConnect(OverScrollContainer container) {
			}
		}
		signIn("anna", "anna1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The container gets the main screen only through a ContextWrapper, yet must still reach
		// that screen's action bar.
		OverScrollContainer container = new OverScrollContainer(new ContextWrapper(main));
		Pulled content = new Pulled(main);
		container.addView(content);
		// up by 200 px, past the pull threshold, then on
		for (int y : new int[] {500, 300, 250}) {
			// Every event is at x 0 and the given y; the first is ACTION_DOWN and the rest are
			// ACTION_MOVE, with event times of 0.
			container.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 500 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 0, y, 0));
		}
		assertTrue(content.visible);
		// While the pull lasts, the content's view is the action bar's custom view.
		assertSame(content.title, main.getSupportActionBar().getCustomView());
		// A cancel ends the pull: the reported visibility turns off and the action bar no longer
		// shows that view.
		container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 250, 0));
		assertFalse(content.visible);
		assertFalse(content.title == main.getSupportActionBar().getCustomView());
	}
}
