/*
 * Robolectric tests that drive the suggestion pager, the profile, the gallery and quick actions
 * through the app's real screens, against a server whose user records the tests change directly
 * before acting. The helpers build screens the way the fragment container launches them, wait for
 * asynchronously loaded lists or loading views to settle, and read toasts, texts and toolbar
 * menus. The suggestion tests rely on the static SuggestionListAdapter.sharedDataSet that the main
 * screen fills and the pager reads, so the main screen's list must be loaded before a pager opens.
 * Results the server recorded are checked by signing in as the other user or by calling ApiCalls
 * directly.
 */
package de.velverex.messenger.app;

import static de.velverex.messenger.app.SearchSettingsTest.dialog;
import static de.velverex.standin.AppHost.idleFor;
import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.elvivio.app.AppBaseActivity;
import de.elvivio.widget.CenteredProgressBar;
import de.velverex.messenger.R;
import de.velverex.messenger.WithStandIn;
import de.velverex.messenger.adapter.SuggestionListAdapter;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.fragments.ContactsFragment;
import de.velverex.messenger.app.fragments.GalleryFragment;
import de.velverex.messenger.app.fragments.ProfileFragment;
import de.velverex.messenger.app.fragments.SuggestionsFragment;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.Suggestion;

/**
 * J16 the suggestion pager, J17 the profile, J18 the gallery, J26 quick interactions.
 */
public class ProfileTest extends WithStandIn {

	/**
	 * The chiffre the tests use for the server user ben, both to open his profile directly and to
	 * find him among anna's suggestions.
	 */
	private static final String BEN = "BE4M9X";

	/** The list of the main screen's tab. */
	private static RecyclerView list(MainActivity main, Class<? extends Fragment> tab) {
		// Takes the first attached fragment that is an instance of the tab class; rows come from
		// the server asynchronously, so the wait gives them up to 5 s to lay out before callers
		// click a child.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(f)) {
				RecyclerView list = f.getView().findViewById(R.id.list_contacts);
				waitUntil(() -> list.getChildCount() > 0, 5000);
				return list;
			}
		}
		// No attached fragment of that class: fails with the class's simple name as the message.
		throw new AssertionError(tab.getSimpleName());
	}

	/** A screen as FragmentUtil starts it, without the way there. */
	private Activity start(Class<? extends Activity> screen, Class<? extends Fragment> fragment, Bundle args) {
		// The caller's extras plus "string_fragmentClassName" naming the fragment; setup() runs
		// the activity through create, start and resume so its views exist on return.
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtras(args)
				.putExtra("string_fragmentClassName", fragment.getName())).setup().get();
	}

	private Activity profile(String chiffre) {
		Bundle args = new Bundle();
		// Only the chiffre is given, so the fragment must load the rest; bool_exit_on_error makes
		// a failed load finish the screen, which the wait below accepts as done.
		args.putString("json_contact", "{\"chiffre\": \"" + chiffre + "\"}");
		args.putBoolean("bool_exit_on_error", true);
		Activity p = start(ProfileActivity.class, ProfileFragment.class, args);
		waitUntil(() -> p.findViewById(R.id.container_loading).getVisibility() == View.GONE || p.isFinishing(), 5000);
		return p;
	}

	/**
	 * False when no toast has been shown, since the latest toast text is then null and
	 * equals(null) is false.
	 */
	private static boolean toast(int text) {
		return VelverexMessengerApp.getInstance().getTranslation(text).equals(ShadowToast.getTextOfLatestToast());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Triggers the item by id without opening the overflow menu.
	 */
	private static void menu(Activity activity, int item) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	/** The message types of the conversation with the partner, as the signed-in user's app gets them. */
	private static List<String> conversation(String chiffre) {
		// The callback writes into a one-element array because a lambda can only capture
		// effectively final locals; only the first page of 20 messages is read, and on timeout the
		// list is returned as far as it was filled.
		List<String> types = new ArrayList<String>();
		boolean[] done = new boolean[1];
		new ApiCalls().getMessages((status, wrapper, error) -> {
			for (Message m : wrapper.getMessages()) {
				types.add(m.getMessageHeader().getMessageType().name());
			}
			done[0] = true;
		}, chiffre, 0, 20);
		waitUntil(() -> done[0], 5000);
		return types;
	}

	@Test
	public void thePagerShowsTheSuggestionsAndAMessageSentClosesIt() {
		// Premium, so the send button opens the compose screen instead of the paywall.
		server.user("anna").premium = true;
		signIn("anna", "anna1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
		RecyclerView suggestions = list(main, SuggestionsFragment.class);
		// The pager opens at the clicked position, so the title is checked against index 1 of the
		// shared data set.
		suggestions.getChildAt(1).performClick();
		ProfilePagerActivity pager = (ProfilePagerActivity) next(5000);
		Suggestion shown = SuggestionListAdapter.sharedDataSet.get(1);
		assertEquals(shown.getCalculatedDisplayName() + ", " + shown.getAge(), text(pager, R.id.textView_title));
		// Showing the page marks the suggestion visited.
		assertTrue(waitUntil(shown::isVisited, 5000));
		View send = pager.findViewById(R.id.fab_send_message);
		// The send button stays disabled until the profile has loaded.
		assertTrue(waitUntil(send::isEnabled, 5000));
		send.performClick();
		Intent compose = shadowOf(app).getNextStartedActivity();
		assertEquals(ComposeTextMessageActivity.class.getName(), compose.getComponent().getClassName());
		// Hands RESULT_OK back as if the compose screen had sent; the pager must then finish with
		// RESULT_OK and show the success toast.
		shadowOf(pager).receiveResult(compose, Activity.RESULT_OK, null);
		assertTrue(pager.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
		assertTrue(toast(R.string.tk_profile_add_success));
	}

	@Test
	public void unpaidUsersGetThePaywallAVisitIsSentOnceAndTheLoadingPageFetchesMore() throws Exception {
		// Not premium, so sending hits the paywall dialog.
		signIn("anna", "anna1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
		list(main, SuggestionsFragment.class);
		int all = SuggestionListAdapter.sharedDataSet.size();
		// Dropping the last suggestion leaves the pager in loadMore mode something to fetch; the
		// wait below passes once the fetch brings the size back to all.
		SuggestionListAdapter.sharedDataSet.remove(all - 1);
		// Counts which of the first two suggestions are still unvisited, to know how many visit
		// requests the pager should send.
		int unvisited = (SuggestionListAdapter.sharedDataSet.get(0).isVisited() ? 0 : 1) + (SuggestionListAdapter.sharedDataSet.get(1).isVisited() ? 0 : 1);
		assertTrue(unvisited > 0);
		ProfilePagerActivity pager = Robolectric.buildActivity(ProfilePagerActivity.class, new Intent(app, ProfilePagerActivity.class)
				.putExtra("bool_loadMore", true)).setup().get();
		assertTrue(waitUntil(() -> SuggestionListAdapter.sharedDataSet.size() == all, 5000));

		View send = pager.findViewById(R.id.fab_send_message);
		assertTrue(waitUntil(send::isEnabled, 5000));
		send.performClick();
		assertEquals(app.getTranslation(R.string.tk_premium_dialog_android), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

		ViewPager pages = (ViewPager) pager.findViewById(R.id.viewpager);
		assertTrue(waitUntil(() -> SuggestionListAdapter.sharedDataSet.get(0).isVisited(), 5000));
		pages.setCurrentItem(1);
		assertTrue(waitUntil(() -> SuggestionListAdapter.sharedDataSet.get(1).isVisited(), 5000));
		pages.setCurrentItem(0);
		// The activity keeps its running API tasks in a private list of AppBaseActivity, read here
		// by reflection. Example: with both first suggestions unvisited, the expected size is 1 +
		// 2 = 3; going back to page 0 must not add a second visit.
		Field tasks = AppBaseActivity.class.getDeclaredField("mTaskList");
		tasks.setAccessible(true);
		// the batch fetched, and one visit for each profile not visited before
		assertEquals(1 + unvisited, ((List<?>) tasks.get(pager)).size());
		// Paging across already loaded pages fetches no further batch.
		assertEquals(all, SuggestionListAdapter.sharedDataSet.size());

		// paid meanwhile: the page rebuilt by a data change brings the new rights
		server.user("anna").premium = true;
		// Setting an element to itself changes no data but fires the list's change notification,
		// which makes the pager rebuild its pages and reload the rights.
		SuggestionListAdapter.sharedDataSet.set(0, SuggestionListAdapter.sharedDataSet.get(0));
		assertTrue(waitUntil(() -> pager.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof ProfileFragment && f.isAdded() && ((ProfileFragment) f).getRights().isFreetextAllowed()), 5000));
		send.performClick();
		assertEquals(ComposeTextMessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// on a loading page that is still fetching, a data change fetches nothing more, the send
		// button writes to nobody, and an empty batch ends the loading page
		SuggestionListAdapter.sharedDataSet.addAll(new ArrayList<>(SuggestionListAdapter.sharedDataSet));
		ProfilePagerActivity more = Robolectric.buildActivity(ProfilePagerActivity.class, new Intent(app, ProfilePagerActivity.class)
				.putExtra("bool_loadMore", true)).setup().get();
		View sendMore = more.findViewById(R.id.fab_send_message);
		assertTrue(waitUntil(sendMore::isEnabled, 5000));
		ViewPager end = (ViewPager) more.findViewById(R.id.viewpager);
		end.setCurrentItem(2 * all, false);
		SuggestionListAdapter.sharedDataSet.set(0, SuggestionListAdapter.sharedDataSet.get(0));
		sendMore.performClick();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// The adapter count falls from 2 × all + 1 to 2 × all once the empty batch removes the
		// loading page.
		assertTrue(waitUntil(() -> end.getAdapter().getCount() == 2 * all && !end.isLayoutRequested(), 5000));
		// Tasks are told apart by their toString containing the HTTP method; exactly one GET means
		// the data change started no second fetch.
		assertEquals(1, ((List<?>) tasks.get(more)).stream().filter(task -> task.toString().contains("GET")).count());
	}

	@Test
	public void aProfileShowsItselfAndSendsLikeSmileAndPictureRelease() {
		signIn("anna", "anna1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first contact's profile button leads to the profile screen, which next(5000) picks
		// up.
		list(main, ContactsFragment.class).getChildAt(0).findViewById(R.id.button_contactToProfile).performClick();
		Activity p = next(5000);
		assertTrue(waitUntil(() -> p.findViewById(R.id.container_loading).getVisibility() == View.GONE, 5000));
		// The expected texts and list sizes are the server's stored profile for that contact.
		assertEquals("183cm, athletic", text(p, R.id.textView_profile_body));
		assertEquals("Keep calm and carry on.", text(p, R.id.textView_cite));
		assertEquals(2, ((ViewGroup) p.findViewById(R.id.list_aboutMe)).getChildCount());
		assertEquals(1, ((ViewGroup) p.findViewById(R.id.list_interests)).getChildCount());
		assertEquals(View.VISIBLE, p.findViewById(R.id.card_matching).getVisibility());
		ImageView picture = p.findViewById(R.id.imageView_contact);
		// A drawable created from a resource id is the placeholder; a non-positive id means the
		// loaded picture replaced it.
		assertTrue(waitUntil(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() <= 0, 5000));

		NestedScrollView scroll = p.findViewById(R.id.scrollView_profile);
		scroll.scrollTo(0, (int) p.findViewById(R.id.card_interests).getY() + 1);

		p.findViewById(R.id.button_like_photo).performClick();
		assertTrue(waitUntil(() -> toast(R.string.tk_profile_like_success), 5000));
		menu(p, R.id.item_send_smile);
		assertTrue(waitUntil(() -> toast(R.string.tk_profile_smile_success), 5000));
		menu(p, R.id.item_send_pic_release);
		assertTrue(waitUntil(() -> toast(R.string.tk_profile_picrelease_success), 5000));
		menu(p, R.id.item_send_funmatch);
		// Fun match does not send directly but opens its compose screen.
		assertEquals(ComposeFunMatchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Suggestion[][] found = new Suggestion[1][];
		// Searches anna's suggestions with her current sort; the contact's profile shown above
		// must now appear there as visited.
		new ApiCalls().getPartnerSuggestions((status, result, error) -> found[0] = result, 0, 20, app.getSuggestionsSort());
		assertTrue(waitUntil(() -> found[0] != null, 5000));
		assertTrue(Arrays.stream(found[0]).anyMatch(s -> BEN.equals(s.getChiffre()) && s.isVisited()));

		// Switching to ben and reading his conversation with anna's chiffre shows what the three
		// actions above sent him; the list is the assertion message.
		signIn("ben", "ben1234");
		List<String> types = conversation("AN7K2Q");
		assertTrue(types.toString(), types.containsAll(Arrays.asList("LIKE", "SMILE", "IMAGE_RELEASE")));
	}

	@Test
	public void aRefusedLikeShowsTheServersErrorFunMatchNeedsTheRightAndAProfileThatFailsCloses() {
		signIn("anna", "anna1234");
		// An inactive partner makes the server refuse the like; the test only requires the shown
		// message to be non-empty.
		server.user("ben").state = "INACTIVE";
		Activity p = profile(BEN);
		p.findViewById(R.id.button_like_photo).performClick();
		assertTrue(waitUntil(() -> dialog() != null && dialog().isShowing(), 5000));
		assertFalse(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().isEmpty());
		dialog().dismiss();
		menu(p, R.id.item_send_funmatch);
		// Without the fun match right a dialog explains it and no compose screen starts.
		assertEquals(app.getTranslation(R.string.tk_error_funmatch_not_allowed), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// An unknown chiffre fails the load; bool_exit_on_error then finishes the screen with the
		// load error toast.
		Activity missing = profile("NOBODY");
		assertTrue(missing.isFinishing());
		assertTrue(toast(R.string.tk_error_profile_could_not_load));
	}

	@Test
	public void theGalleryOpensAtTheIndexShowsFailedPicturesAndClosesWithoutPictures() {
		signIn("anna", "anna1234");
		Activity p = profile(BEN);
		p.findViewById(R.id.button_gallery).performClick();
		Activity gallery = next(5000);
		ViewPager pages = (ViewPager) gallery.findViewById(R.id.pager);
		// Ben has two pictures, and the gallery must open at index 1, the index the profile
		// passes.
		assertTrue(waitUntil(() -> pages.getAdapter().getCount() == 2 && pages.getCurrentItem() == 1, 5000));
		assertTrue(gallery.findViewById(R.id.indicator) != null);

		// A picture name the server cannot deliver makes the gallery show its error container
		// instead of closing.
		server.user("ben").pictures.set(0, "missing");
		Bundle args = new Bundle();
		args.putString("string_chiffre", BEN);
		// Started directly with only the chiffre, so the gallery loads the picture list itself.
		Activity failed = start(GalleryActivity.class, GalleryFragment.class, args);
		assertTrue(waitUntil(() -> failed.findViewById(R.id.container_error) != null
				&& failed.findViewById(R.id.container_error).getVisibility() == View.VISIBLE, 5000));

		// With no pictures at all the gallery closes with a toast.
		server.user("ben").pictures.clear();
		Activity empty = start(GalleryActivity.class, GalleryFragment.class, args);
		assertTrue(waitUntil(empty::isFinishing, 5000));
		assertTrue(toast(R.string.tk_error_gallery_could_not_load));
	}

	@Test
	public void aProfileOpensFromTheApplicationsContextInANewTask() {
		ProfileActivity.start(app, new Contact());
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
		// context such as the application.
		assertTrue((profile.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** A bar as the library draws it: no job here shows the library's own bars. */
	@Test
	public void aCenteredBarFillsItsLaidOutSizeAndTicksOnlyWhileAttached() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		int[] invalidated = new int[1];
		// Counts every invalidate call so the test can tell whether the animation still ticks.
		CenteredProgressBar bar = new CenteredProgressBar(host) {
			@Override
			public void invalidate() {
				invalidated[0]++;
				super.invalidate();
			}
		};
		// Half progress on a 200 × 10 layout; the pixel at (100, 5) is the centre column, which
		// must be black.
		bar.setProgress(0.5f);
		bar.layout(0, 0, 200, 10);
		Bitmap drawn = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		assertEquals(Color.BLACK, drawn.getPixel(100, 5));

		FrameLayout content = host.findViewById(android.R.id.content);
		content.addView(bar);
		bar.setAnimating(true);
		// Attached and animating for 50 ms, then detached; the counter is reset after removal so
		// only later ticks count.
		idleFor(50);
		content.removeView(bar);
		invalidated[0] = 0;
		idleFor(100);
		// No invalidate at all while detached, though the animation flag stays on.
		assertEquals(0, invalidated[0]);
		content.addView(bar);
		idleFor(50);
		// Reset after a 50 ms settle, so the last check counts only ticks of the resumed
		// animation.
		invalidated[0] = 0;
		idleFor(100);
		assertTrue(invalidated[0] > 0);
	}
}
