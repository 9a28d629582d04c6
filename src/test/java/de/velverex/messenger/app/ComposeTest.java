/*
 * Tests the screens that write into a conversation end to end against the server. Each test signs
 * in, opens the conversation with one contact through ConversationTest's helpers and waits until
 * more than five messages are cached. It then drives the screens through clicks and menu items.
 * Results are checked in the app's stored messages and by reading the conversation back through
 * the server's API as the other user. A last test writes HTTP bodies directly and checks their
 * bytes.
 */
package de.velverex.messenger.app;

import static de.velverex.messenger.app.ConversationTest.BEN;
import static de.velverex.messenger.app.ConversationTest.cached;
import static de.velverex.messenger.app.ConversationTest.dialog;
import static de.velverex.messenger.app.ConversationTest.ok;
import static de.velverex.messenger.app.ConversationTest.openBen;
import static de.velverex.messenger.app.ConversationTest.read;
import static de.velverex.messenger.app.ConversationTest.started;
import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.waitUntil;
import static de.velverex.standin.AppHost.visibleTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import de.elvivio.http.entity.HttpFormDataEntity;
import de.elvivio.http.entity.HttpMultipartEntity;
import de.elvivio.io.StringInputStream;
import de.velverex.messenger.R;
import de.velverex.messenger.WithStandIn;
import de.velverex.messenger.model.FunMatch;

/**
 * Writing: text messages and drafts, fun matches, goodbyes.
 */
public class ComposeTest extends WithStandIn {

	/**
	 * Fills both fields of a composer screen; an empty string leaves a field blank for the
	 * validation checks.
	 */
	static void type(Activity a, String subject, String body) {
		((EditText) a.findViewById(R.id.editText_subject)).setText(subject);
		((EditText) a.findViewById(R.id.editText_body)).setText(body);
	}

	@Test
	public void composeChecksTheFieldsKeepsAndDropsDraftsSendsAndShowsARefusal() throws Exception {
		// Premium lets the first send succeed; it is revoked later to provoke a refusal from the
		// server.
		server.user("anna").premium = true;
		signIn("anna", "anna1234");
		ConversationActivity c = openBen();
		assertTrue(waitUntil(() -> cached().size() > 5, 10000));
		c.findViewById(R.id.button_compose).performClick();
		Activity compose = next(5000);
		// With both fields empty the send is refused with a dialog; the next attempt fills only
		// the subject and must be refused the same way.
		shadowOf(compose).clickMenuItem(R.id.item_send);
		assertTrue(dialog().isShowing());
		type(compose, "Sunday", "");
		shadowOf(compose).clickMenuItem(R.id.item_send);
		assertTrue(dialog().isShowing());
		// back keeps a draft, which the conversation lists and reopens in the composer
		type(compose, "Sunday", "Hiking?");
		compose.onBackPressed();
		assertTrue(compose.isFinishing());
		// Back stores the draft locally as the contact's only message.
		assertEquals(1, VelverexMessengerApp.getInstance().loadMessages(BEN).size());
		assertTrue(waitUntil(() -> cached().get(0).isDraft(), 5000));
		// row scrolls to position 0 and idles the looper so that the view holder exists before it
		// is clicked.
		ConversationTest.row(ConversationTest.list(c), 0);
		ConversationTest.list(c).findViewHolderForAdapterPosition(0).itemView.performClick();
		compose = next(5000);
		// Deleting asks for confirmation, which ok accepts; the contact then has no stored
		// messages.
		shadowOf(compose).clickMenuItem(R.id.item_delete);
		ok();
		assertTrue(compose.isFinishing());
		assertEquals(0, VelverexMessengerApp.getInstance().loadMessages(BEN).size());

		// send posts and closes with RESULT_OK
		c.findViewById(R.id.button_compose).performClick();
		Activity send = next(5000);
		type(send, "Sunday", "Shall we hike?");
		shadowOf(send).clickMenuItem(R.id.item_send);
		assertTrue(waitUntil(send::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		// The sent text is read back through the server as the recipient.
		assertTrue(asUser("ben", "ben1234", "GET", "/user/mymessageswith/AN7K2Q", null).contains("Shall we hike?"));

		// a refusal (premium has run out) shows the server's message
		c.findViewById(R.id.button_compose).performClick();
		Activity refused = next(5000);
		// Premium is revoked only after the composer has opened, so the refusal can come only from
		// the server when sending.
		server.user("anna").premium = false;
		type(refused, "Again", "Hello?");
		shadowOf(refused).clickMenuItem(R.id.item_send);
		// The refusal dialog must show the server's text about premium, and the composer must stay
		// open.
		assertTrue(waitUntil(() -> dialog().isShowing() && visibleTexts(dialog().getWindow().getDecorView()).toString().contains("premium"), 5000));
		assertFalse(refused.isFinishing());
	}

	/** Clicks the first option of each question, then the first incentive; true when send is then enabled. */
	static View answer(Activity a, boolean incentive) {
		// Rows are chosen by their visible text: question rows contain "?", and when incentive is
		// true the coffee row is chosen as well.
		ViewGroup options = (ViewGroup) a.findViewById(R.id.staticList_funmatch);
		View send = a.findViewById(R.id.button_replyFunmatch);
		for (int i = 0; i < options.getChildCount(); i++) {
			String text = visibleTexts(options.getChildAt(i)).toString();
			// The list view is fetched again after each click, so later rows are read from the
			// current view.
			if (text.contains("?") || incentive && text.contains("coffee")) {
				options.getChildAt(i).findViewById(R.id.button_answer).performClick();
				options = (ViewGroup) a.findViewById(R.id.staticList_funmatch);
			}
		}
		// Returns the send button; callers check its enabled state or click it.
		return send;
	}

	@Test
	public void aFunMatchIsSentOnlyWithEveryAnswerAndAnIncentiveAndTheAnswerShowsTheResult() throws Exception {
		signIn("anna", "anna1234");
		ConversationActivity c = openBen();
		assertTrue(waitUntil(() -> cached().size() > 5, 10000));
		shadowOf(c).clickMenuItem(R.id.item_send_funmatch);
		Activity fm = next(5000);
		assertTrue(waitUntil(() -> ((ViewGroup) fm.findViewById(R.id.staticList_funmatch)).getChildCount() > 0, 5000));
		// With only the questions answered, send stays disabled; the second pass also picks the
		// coffee incentive.
		assertFalse(answer(fm, false).isEnabled());
		View send = answer(fm, true);
		assertTrue(send.isEnabled());
		send.performClick();
		assertTrue(waitUntil(fm::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
		// The recipient's copy of the conversation must hold the sent fun match.
		assertTrue(asUser("ben", "ben1234", "GET", "/user/mymessageswith/AN7K2Q", null).contains("APPLET\",\"sent"));

		// J23: anna answers ben's fun match; both see the result
		assertTrue(waitUntil(() -> cached().stream().anyMatch(m -> !m.isIncoming() && m.getFunMatch() != null), 5000));
		// Opens the contact's incoming fun match and answers it without an incentive; the server
		// copy must then hold the counterpart's answer.
		Activity r = read(c, "APPLET");
		answer(r, false).performClick();
		Activity answered = r;
		assertTrue(waitUntil(answered::isFinishing, 5000));
		assertTrue(asUser("ben", "ben1234", "GET", "/user/mymessageswith/AN7K2Q", null).contains("counterpartAnswer"));
		assertTrue(waitUntil(() -> cached().stream().anyMatch(m -> m.getFunMatch() != null && m.getFunMatch().isAnswered()), 5000));
		assertEquals(View.VISIBLE, read(c, "APPLET").findViewById(R.id.textView_result).getVisibility());
		// the third of three options matches, with one question
		assertEquals(1, new Gson().fromJson("{questions: [{yourAnswer: 3, counterpartAnswer: 3, answerOptions: [{}, {}, {}]}]}", FunMatch.class).getMatchingCount());
	}

	@Test
	public void aGoodbyeHidesThePersonalTextFromUnpaidUsersAsksSendsAndClosesTheConversation() throws Exception {
		signIn("anna", "anna1234");
		ConversationActivity c = openBen();
		assertTrue(waitUntil(() -> cached().size() > 5, 10000));
		shadowOf(c).clickMenuItem(R.id.item_send_goodbye);
		android.content.Intent intent = shadowOf(c).getNextStartedActivityForResult().intent;
		Activity bye = de.velverex.standin.AppHost.launch(intent);
		// For a user without premium the personal text field is hidden, and the premium container
		// leads to the showroom.
		assertEquals(View.GONE, bye.findViewById(R.id.editText_body).getVisibility());
		bye.findViewById(R.id.container_premium).performClick();
		assertEquals(".app.PremiumShowRoomActivity", started());
		// Waits for the reasons to load into the spinner before sending.
		assertTrue(waitUntil(() -> ((android.widget.Spinner) bye.findViewById(R.id.spinner_reasons)).getCount() > 0, 5000));
		shadowOf(bye).clickMenuItem(R.id.item_send);
		ok();
		assertTrue(waitUntil(bye::isFinishing, 5000));
		assertTrue(asUser("ben", "ben1234", "GET", "/user/mymessageswith/AN7K2Q", null).contains("REJECTION"));
		// The goodbye screen was started for a result, so its result code is handed back by hand;
		// the conversation must then close.
		shadowOf(c).receiveResult(intent, shadowOf(bye).getResultCode(), null);
		assertTrue(c.isFinishing());
	}

	@Test
	public void aMultipartBodyEndsWithTheClosingDelimiterAndAStringBodyIsUtf8() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new HttpMultipartEntity("b", new ByteArrayInputStream("x".getBytes("UTF-8"))).writeTo(body);
		// Each body must end with CRLF, the data, CRLF and the closing delimiter for boundary b,
		// followed by CRLF.
		assertTrue(body.toString("UTF-8").endsWith("\r\nx\r\n--b--\r\n"));
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		new HttpFormDataEntity(new ByteArrayInputStream("x".getBytes("UTF-8")), "b", null, null, "name=\"x\"").writeTo(part);
		assertTrue(part.toString("UTF-8").endsWith("\r\nx\r\n--b--\r\n"));
		// The string holds non-ASCII characters, which must come out as exactly their UTF-8 bytes.
		assertArrayEquals("Gr\u00fc\u00dfe \u20ac".getBytes("UTF-8"), new StringInputStream("Gr\u00fc\u00dfe \u20ac").readAllBytes());
	}
}
