/*
 * Robolectric tests of the search settings screen, its country and region picker and the
 * SearchSettings model, checking what ends up in the signed-in user's stored settings JSON on the
 * server. Screens are reached either through the main screen's suggestions menu or started
 * directly in the fragment container, and both ways wait until the age range text is filled or a
 * dialog is shown. Edits take effect in the screen and are saved only when it is left by Up or
 * back, so each test changes the controls, leaves and then reads the stored JSON. The static
 * helpers dialog, first and up are also used by other test classes.
 */
package de.velverex.messenger.app;

import static de.velverex.standin.AppHost.idleFor;
import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import de.velverex.messenger.R;
import de.velverex.messenger.WithStandIn;
import de.velverex.messenger.app.fragments.SearchSettingsFragment;
import de.velverex.messenger.model.SearchSettings;

/**
 * J11 search settings and J12 countries and regions.
 */
public class SearchSettingsTest extends WithStandIn {

	/** Opens the search settings from the suggestions menu and waits for them to load. */
	private Activity openSearchSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
		// The search settings item is only in the menu once the suggestions tab has set up its
		// menu.
		waitUntil(() -> main.getToolbar().getMenu().findItem(R.id.item_search_settings) != null, 2000);
		main.getToolbar().getMenu().performIdentifierAction(R.id.item_search_settings, 0);
		Activity settings = next(5000);
		TextView age = settings.findViewById(R.id.textView_ageRange);
		// Either the loaded settings have filled the age text or a load error dialog appeared;
		// callers check which.
		waitUntil(() -> age.getText().length() > 0 || ShadowDialog.getLatestDialog() != null, 5000);
		return settings;
	}

	/** The search settings as FragmentUtil starts them, without the way there. */
	private Activity searchSettings() {
		Activity s = Robolectric.buildActivity(PSMFragmentContainerActivity.class, new Intent(app, PSMFragmentContainerActivity.class)
				.putExtra("string_fragmentClassName", SearchSettingsFragment.class.getName())).setup().get();
		TextView age = s.findViewById(R.id.textView_ageRange);
		waitUntil(() -> age.getText().length() > 0 || ShadowDialog.getLatestDialog() != null, 5000);
		return s;
	}

	static AlertDialog dialog() {
		// Null when no dialog was shown; a latest dialog of another type fails the cast.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The first view of the type in the tree, depth first. */
	static <T> T first(View view, Class<T> type) {
		// Pre-order depth-first: the view itself wins before any child. Leaf views fail the
		// instanceof test in the loop condition, so the loop never runs for them.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The toolbar's Up arrow. */
	static void up(Activity activity) {
		// The Up arrow is the toolbar's navigation ImageButton; the first ImageButton child is
		// taken as it.
		Toolbar toolbar = activity.findViewById(R.id.customToolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no Up arrow");
	}

	private JsonObject stored() {
		// The live stored object, so a snapshot must be deep-copied before it can be compared with
		// a later state.
		return server.user("anna").searchSettings;
	}

	@Test
	public void searchSettingsLoadEditAndSaveOnUp() {
		signIn("anna", "anna1234");
		Activity s = openSearchSettings();
		TextView height = s.findViewById(R.id.textView_sizeRange);
		TextView age = s.findViewById(R.id.textView_ageRange);
		// The initial texts come from anna's stored settings on the server.
		assertTrue(height.getText().toString(), height.getText().toString().contains(" 171 "));
		assertTrue(age.getText().toString().startsWith("30 - 45 "));

		((RangeBar) s.findViewById(R.id.rangebar_size)).setRangePinsByIndices(16, 20);
		((RangeBar) s.findViewById(R.id.rangebar_age)).setRangePinsByIndices(7, 53);
		// By the asserted texts, size pin indices 16 and 20 show 171 and 179 (two centimetres per
		// step from 139), and age index 7 shows 25; age index 53 reaches 71, the top end, which is
		// why the saved age has no max.
		assertTrue(height.getText().toString().startsWith("171 - 179 "));
		assertTrue(age.getText().toString().contains(" 25 "));

		s.findViewById(R.id.textView_smoker).performClick();
		ViewGroup boxes = (ViewGroup) first(dialog().getWindow().getDecorView(), CheckBox.class).getParent();
		for (int i = 0; i < boxes.getChildCount(); i++) {
			((CheckBox) boxes.getChildAt(i)).setChecked(false);
		}
		// At least one smoker option must stay checked before OK is enabled.
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((CheckBox) boxes.getChildAt(2)).setChecked(true);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the dialog's OK handling completes before the next dialog opens.
		shadowOf(Looper.getMainLooper()).idle();

		s.findViewById(R.id.textView_kids).performClick();
		RadioGroup kids = (RadioGroup) dialog().findViewById(R.id.radioGroup);
		((RadioButton) kids.getChildAt(3)).setChecked(true);

		// Not premium: the income button opens the paywall instead of the income choice.
		s.findViewById(R.id.button_income_premium).performClick();
		assertEquals(app.getTranslation(R.string.tk_premium_dialog_android), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		dialog().dismiss();

		// Leaving by Up saves; the screen finishes only after the save has completed.
		up(s);
		assertTrue(waitUntil(s::isFinishing, 5000));
		JsonObject saved = stored();
		// Only the limits that differ from the ends are stored: age keeps just min 25 because 71
		// means no limit.
		assertEquals("{\"min\":25}", saved.get("age").toString());
		assertEquals("{\"min\":171,\"max\":179}", saved.get("bodyHeight").toString());
		assertEquals("[\"REGULARSMOKER\"]", saved.get("smoking").toString());
		assertEquals("\"NO\"", saved.get("children").toString());
	}

	@Test
	public void countriesAreChosenWithTheirRegionsAndReturnToTheSearchSettings() {
		signIn("anna", "anna1234");
		Activity s = openSearchSettings();
		s.findViewById(R.id.textView_countries).performClick();
		// Peeked rather than taken, since next() consumes the intent; it is needed later to hand
		// the result back.
		Intent request = shadowOf(app).peekNextStartedActivity();
		Activity c = next(5000);
		RecyclerView list = c.findViewById(R.id.list_countries);
		assertEquals(0, list.getAdapter().getItemCount());

		((Toolbar) c.findViewById(R.id.customToolbar)).getMenu().performIdentifierAction(R.id.item_manage_countries, 0);
		AlertDialog manage = dialog();
		RecyclerView options = (RecyclerView) manage.findViewById(R.id.list_countries);
		// Lets the dialog's list lay out its rows before they are read.
		idleFor(100);
		assertEquals(3, options.getAdapter().getItemCount());
		CheckBox germany = (CheckBox) options.getChildAt(0);
		assertEquals("Deutschland", germany.getText().toString());
		germany.setChecked(true);
		germany.setChecked(false);
		// Checking and unchecking leaves no country, so OK must be disabled.
		assertFalse(manage.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		germany.setChecked(true);
		manage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		assertEquals(1, list.getAdapter().getItemCount());
		// A chosen country without named regions is labelled as all its regions.
		assertEquals(app.getTranslation(R.string.tk_country_all_regions), ((TextView) list.getChildAt(0).findViewById(R.id.textView_label)).getText().toString());

		list.getChildAt(0).performClick();
		AlertDialog regions = dialog();
		RecyclerView regionList = (RecyclerView) regions.findViewById(R.id.list_countries);
		idleFor(100);
		((CheckBox) regionList.getChildAt(0).findViewById(R.id.checkBox_all)).setChecked(false);
		// With the all-regions box cleared and no region checked yet, OK is disabled.
		assertFalse(regions.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		idleFor(100);
		((CheckBox) regionList.getChildAt(2).findViewById(R.id.checkBox_region)).setChecked(true);
		regions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		// The row label switches from all regions to the chosen region.
		assertEquals("Berlin", ((TextView) list.getChildAt(0).findViewById(R.id.textView_label)).getText().toString());

		up(c);
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// Robolectric does not route results between built activities, so the picker's result
		// intent is handed to the settings screen by hand.
		shadowOf(s).receiveResult(request, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		up(s);
		assertTrue(waitUntil(s::isFinishing, 5000));
		// The chosen region is stored by id in regionsIds under its country id.
		assertEquals("[{\"countryId\":\"DE\",\"regionsIds\":[3]}]", stored().get("countries").toString());
	}

	@Test
	public void heightAndAgeClampsAndNoLimitEnds() throws Exception {
		// A new object and an empty JSON both fall back to the ends: height 139 to 211, age 18 to
		// 71.
		assertEquals(18, new SearchSettings().getMinAge());
		assertEquals(211, new Gson().fromJson("{}", SearchSettings.class).getMaxBodyHeight());
		SearchSettings s = new Gson().fromJson("{age: {}, bodyHeight: {}}", SearchSettings.class);
		assertEquals(139, s.getMinBodyHeight());
		assertEquals(211, s.getMaxBodyHeight());
		assertEquals(18, s.getMinAge());
		assertEquals(71, s.getMaxAge());
		// The pairs asserted below are the clamp results a change to the setters must keep: min
		// 205 after max 200 gives 199 to 201, and max 140 then gives 149 to 151.
		s.setMaxBodyHeight(200);
		s.setMinBodyHeight(205);
		assertEquals(199, s.getMinBodyHeight());
		assertEquals(201, s.getMaxBodyHeight());
		s.setMaxBodyHeight(140);
		assertEquals(149, s.getMinBodyHeight());
		assertEquals(151, s.getMaxBodyHeight());
		s.setMinBodyHeight(139);
		s.setMaxBodyHeight(211);
		// Limits set back to the ends are not serialized, leaving empty age and bodyHeight
		// objects.
		assertEquals("{\"age\":{},\"bodyHeight\":{}}", new Gson().toJson(s));
		s.setMinAge(30);
		s.setMaxAge(30);
		// Equal ages are pushed one year apart, and a min below 18 is raised to 18.
		assertEquals(31, s.getMaxAge());
		s.setMinAge(31);
		assertEquals(30, s.getMinAge());
		s.setMinAge(17);
		assertEquals(18, s.getMinAge());
		// kept in a bundle, as a Serializable is
		new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(s);
	}

	@Test
	public void paidUsersEditIncomeAndEducation() {
		server.user("anna").premium = true;
		signIn("anna", "anna1234");
		Activity s = searchSettings();
		// Premium hides the paywall button, so the income choice opens directly.
		assertEquals(View.GONE, s.findViewById(R.id.button_income_premium).getVisibility());
		s.findViewById(R.id.textView_income).performClick();
		((RadioButton) ((RadioGroup) dialog().findViewById(R.id.radioGroup)).getChildAt(1)).setChecked(true);
		s.findViewById(R.id.textView_education).performClick();
		((RadioButton) ((RadioGroup) dialog().findViewById(R.id.radioGroup)).getChildAt(2)).setChecked(true);
		// Back saves just like Up.
		s.onBackPressed();
		assertTrue(waitUntil(s::isFinishing, 5000));
		assertEquals("ALL_DEGREES", stored().get("income").getAsString());
		assertEquals("ONLY_MY_DEGREE", stored().get("education").getAsString());
	}

	@Test
	public void aFailedLoadClosesAndAFailedSaveOffersRetryOrExit() {
		signIn("anna", "anna1234");
		String base = server.getBaseUrl();
		// Port 1 on localhost cannot be reached, so loading fails and the error dialog's OK closes
		// the screen.
		app.setBaseUrl("http://localhost:1");
		Activity failed = searchSettings();
		assertEquals(app.getTranslation(R.string.tk_generic_loading_error), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(failed::isFinishing, 1000));

		app.setBaseUrl(base);
		// A copy, because stored() returns the live object a save would change.
		JsonObject before = stored().deepCopy();
		Activity s = searchSettings();
		((RangeBar) s.findViewById(R.id.rangebar_age)).setRangePinsByIndices(1, 2);
		app.setBaseUrl("http://localhost:1");
		s.onBackPressed();
		assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		AlertDialog error = dialog();
		assertEquals(app.getTranslation(R.string.tk_searchsettings_save_error), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// The positive button retries; the retry fails again and shows a new dialog while the
		// screen stays open.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> dialog() != error && dialog().isShowing(), 5000));
		assertFalse(s.isFinishing());
		// The negative button leaves without saving, so the stored settings equal the snapshot.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitUntil(s::isFinishing, 1000));
		assertEquals(before, stored());
	}
}
