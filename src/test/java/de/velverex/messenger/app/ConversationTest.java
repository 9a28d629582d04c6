/*
 * Tests the conversation screen against the server and supplies the helpers that ComposeTest
 * reuses. The helpers open a conversation by clicking the contact's row on the main screen and
 * read the conversation's cached messages from the app's storage. Others scroll a row into view,
 * press the latest dialog's OK button and report the next started activity. The tests cover the
 * list's order, date rows and paging, drafts and the welcome row. They also cover the menu, the
 * alias, reading each message type, deleting and what happens when the server is unreachable.
 */
package de.velverex.messenger.app;

import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.waitUntil;
import static de.velverex.standin.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.velverex.messenger.R;
import de.velverex.messenger.WithStandIn;
import de.velverex.messenger.adapter.MessagesListAdapter;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.MessageHeader;
import de.velverex.messenger.model.NotificationMessage;
import de.velverex.messenger.widget.MessageView;

/**
 * Conversations: the message list and its menu, reading a message, the alias.
 */
public class ConversationTest extends WithStandIn {

	static final String BEN = "BE4M9X";
	/**
	 * Storage key of this conversation's cached message list; cached() reads whatever the app last
	 * stored under it.
	 */
	static final String CACHE = "de.velverex.messenger.adapter.MessagesListAdapter_AN7K2Q_" + BEN;
	static ConversationActivity openBen() {
		return open("Ben");
	}

	/** Opens the conversation with the named contact from the signed-in anna's contacts list, as a user would. */
	static ConversationActivity open(String name) {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView contacts = (RecyclerView) main.findViewById(R.id.list_contacts);
		// Waits for more than one contact, then idles the main looper so the rows are laid out
		// before they are searched.
		assertTrue(waitUntil(() -> contacts.getAdapter().getItemCount() > 1, 10000));
		shadowOf(Looper.getMainLooper()).idle();
		// Only rows currently laid out are searched, and each row whose text contains the name is
		// clicked.
		for (int i = 0; i < contacts.getChildCount(); i++) {
			if (visibleTexts(contacts.getChildAt(i)).toString().contains(name)) {
				contacts.getChildAt(i).performClick();
			}
		}
		return (ConversationActivity) next(5000);
	}

	static RecyclerView list(Activity c) {
		return (RecyclerView) c.findViewById(R.id.list_messages);
	}

	static List<Message> cached() {
		// loadData gives null before anything is cached; an empty list is returned instead, so
		// waits can call size() right away.
		Message[] m = VelverexMessengerApp.getInstance().loadData(CACHE, Message[].class);
		return m == null ? new ArrayList<Message>() : Arrays.asList(m);
	}

	static String row(RecyclerView list, int position) {
		// Scrolling and idling make the RecyclerView bind the row, so
		// findViewHolderForAdapterPosition does not return null for it.
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return visibleTexts(list.findViewHolderForAdapterPosition(position).itemView).toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses the latest dialog's positive button. */
	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void conversationShowsDraftsAndDatesWithTheServersMessagesNewestAtTheBottomAndPagesToOlderOnes() throws Exception {
		server.user("ben").premium = true;
		// The contact posts 21 messages before the sign-in; the wait below then expects more than
		// 20 cached.
		for (int i = 0; i < 21; i++) {
			asUser("ben", "ben1234", "POST", "/user/message", "{\"messageType\":\"TEXT\",\"recipient\":\"AN7K2Q\",\"subject\":\"Hi " + i + "\",\"personalMessageBody\":\"Text " + i + "\"}");
		}
		signIn("anna", "anna1234");
		ConversationActivity c = openBen();
		assertTrue(waitUntil(() -> cached().size() > 20, 10000));
		// the newest at the bottom (position 0), one date row per day, the older page once scrolled up
		assertTrue(row(list(c), 0).contains(cached().get(0).getMessageHeader().getSubject()));
		RecyclerView list = list(c);
		// Each poll scrolls to the oldest row until a message with that subject turns up in the
		// cache.
		assertTrue(waitUntil(() -> {
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			return cached().contains(messageWith("Hello from Berlin"));
		}, 10000));
		List<Message> all = cached();
		// The cache is newest first: no message may have been sent later than the one before it.
		for (int i = 1; i < all.size(); i++) {
			assertFalse(all.get(i).getMessageHeader().getSent().after(all.get(i - 1).getMessageHeader().getSent()));
		}
		// There must be exactly one date separator for each distinct calendar day, in the default
		// zone, among all cached messages.
		assertEquals(all.stream().map(m -> new SimpleDateFormat("yyyyMMdd").format(m.getMessageHeader().getSent())).distinct().count(),
				all.stream().filter(m -> m.getMessageHeader().getMessageType() == MessageHeader.MessageType.DATE_SEPARATOR).count());

		// a draft of this contact joins the list on the next load, the cache shows at once on return
		VelverexMessengerApp.getInstance().storeMessages(BEN, new ArrayList<>(Arrays.asList(Message.createDraftTextMessage("Plan", "Hiking on Sunday?"))));
		// Broadcasting a change for this contact makes the conversation load again, and the stored
		// draft must then come first in the cache.
		PubnubReceiver.broadcastChange(c, NotificationMessage.createFromMessage(c.mContact, all.get(0)));
		assertTrue(waitUntil(() -> cached().get(0).isDraft(), 5000));
		int count = cached().size();
		// A second activity that is only created, not started, must already show as many rows as
		// the cache holds.
		ConversationActivity again = Robolectric.buildActivity(ConversationActivity.class, c.getIntent()).create().get();
		assertEquals(count, list(again).getAdapter().getItemCount());
	}

	@Test
	public void dateRowsSplitTheDaysAtTheDevicesMidnight() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone pins local midnight: 00:30 and 23:50 on the same day must give equal
		// separators, and 23:50 on the day before a different one.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Message first = Message.createDateSeparatorMessage(local.parse("2015-06-03 00:30"));
			assertEquals(first, Message.createDateSeparatorMessage(local.parse("2015-06-03 23:50")));
			assertEquals("3. June 2015", first.getPersonalMessageBody());
			assertFalse(first.equals(Message.createDateSeparatorMessage(local.parse("2015-06-02 23:50"))));
		} finally {
			// Restores the zone so later tests see the default again.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aPartnersWelcomeShowsOnThePartnersSide() {
		signIn("anna", "anna1234");
		RecyclerView list = list(open("David"));
		// getItemViewType is compared with the ordinal of the view type.
		int welcome = MessagesListAdapter.MessageViewType.WELCOME_RECEIVED.ordinal();
		assertTrue(waitUntil(() -> java.util.stream.IntStream.range(0, list.getAdapter().getItemCount()).anyMatch(i -> list.getAdapter().getItemViewType(i) == welcome), 10000));
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			if (list.getAdapter().getItemViewType(i) == welcome) {
				row(list, i);
				// getSent false means the welcome row is drawn on the partner's side.
				assertFalse(((MessageView) list.findViewHolderForAdapterPosition(i).itemView).getSent());
			}
		}
	}

	static Message messageWith(String subject) {
		for (Message m : cached()) {
			if (subject.equals(m.getMessageHeader().getSubject())) {
				return m;
			}
		}
		return null;
	}

	static String started() {
		// Takes the next started activity and gives its short class name, such as
		// .app.ProfileActivity, or null when none was started.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : i.getComponent().getShortClassName();
	}

	@Test
	public void theRightsSetTheComposeButtonAndTheMenuSendsOpensAndSetsTheAlias() throws Exception {
		signIn("anna", "anna1234");
		ConversationActivity c = openBen();
		// Waits for the contact's profile as well as the messages before the compose button is
		// pressed.
		assertTrue(waitUntil(() -> cached().size() > 5 && c.mProfile != null, 10000));
		c.findViewById(R.id.button_compose).performClick();
		// Without the rights, compose shows a dialog and starts nothing.
		assertTrue(dialog().isShowing());
		assertEquals(null, started());
		shadowOf(c).clickMenuItem(R.id.item_send_smile);
		shadowOf(c).clickMenuItem(R.id.item_send_pic_release);
		// Smile and picture release are sent straight from the menu; exactly two such outgoing
		// messages must then be cached.
		assertTrue(waitUntil(() -> cached().stream().filter(m -> !m.isIncoming() && (m.getMessageHeader().getMessageType() == MessageHeader.MessageType.SMILE
				|| m.getMessageHeader().getMessageType() == MessageHeader.MessageType.IMAGE_RELEASE)).count() == 2, 10000));
		shadowOf(c).clickMenuItem(R.id.item_send_funmatch);
		assertEquals(".app.ComposeFunMatchActivity", started());
		shadowOf(c).clickMenuItem(R.id.item_send_goodbye);
		assertEquals(".app.ComposeRejectionActivity", started());
		shadowOf(c).clickMenuItem(R.id.item_open_profile);
		assertEquals(".app.ProfileActivity", started());

		// J25: the alias goes to the server, the title and the contacts list
		shadowOf(c).clickMenuItem(R.id.item_assign_name);
		// The alias must reach the cached contacts list, the screen title and the server's
		// contacts answer.
		AlertDialog alias = dialog();
		((EditText) alias.findViewById(R.id.editText_name)).setText("Benny");
		alias.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> JsonUtils.createFrom(app.loadData("de.velverex.messenger.adapter.ContactsListAdapter_AN7K2Q", Contact[].class)).contains("Benny"), 10000));
		assertTrue(c.getTitle().toString().contains("Benny"));
		assertTrue(asUser("anna", "anna1234", "GET", "/user/mycontacts", null).contains("Benny"));
	}

	/** Opens the message at the position as the user would, by a click on its row. */
	static Activity read(ConversationActivity c, String type) {
		// Picks the first incoming cached message whose type name or subject equals type; its
		// cache index serves as the adapter position, so cache and adapter order must agree; null
		// when nothing matches.
		List<Message> all = cached();
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).isIncoming() && (all.get(i).getMessageHeader().getMessageType().name().equals(type) || type.equals(all.get(i).getMessageHeader().getSubject()))) {
				row(list(c), i);
				list(c).findViewHolderForAdapterPosition(i).itemView.performClick();
				return next(5000);
			}
		}
		return null;
	}

	@Test
	public void readingShowsTheTypesBlursAnUnpaidBodyAndDeletesAtTheServer() throws Exception {
		signIn("anna", "anna1234");
		ConversationActivity c = openBen();
		assertTrue(waitUntil(() -> cached().size() > 5, 10000));
		Activity r = read(c, "IMAGE_RELEASE");
		assertEquals(View.VISIBLE, r.findViewById(R.id.imageView1).getVisibility());
		r.findViewById(R.id.imageView1).performClick();
		assertEquals(".app.GalleryActivity", started());
		r = read(c, "APPLET");
		assertTrue(visibleTexts(r.findViewById(R.id.staticList_funmatch)).toString().contains("Beach"));
		assertEquals(View.VISIBLE, r.findViewById(R.id.button_replyFunmatch).getVisibility());

		r = read(c, "Hello from Berlin");
		assertEquals(View.VISIBLE, r.findViewById(R.id.container_premium).getVisibility());
		r.findViewById(R.id.container_premium).performClick();
		assertEquals(".app.PremiumShowRoomActivity", started());
		// Replying without the rights shows a dialog and starts nothing.
		r.findViewById(R.id.button_reply).performClick();
		assertEquals(null, started());
		assertTrue(dialog().isShowing());
		shadowOf(r).clickMenuItem(R.id.item_delete);
		ok();
		assertTrue(waitUntil(r::isFinishing, 5000));
		assertFalse(asUser("anna", "anna1234", "GET", "/user/mymessageswith/" + BEN, null).contains("Do you hike often"));
	}

	@Test
	public void offlineTheListStaysAndAliasAndDeleteSayOfflineAndStay() throws Exception {
		signIn("anna", "anna1234");
		ConversationActivity c = openBen();
		assertTrue(waitUntil(() -> cached().size() > 5 && c.mProfile != null, 10000));
		int count = cached().size();
		Activity r = read(c, "Hello from Berlin");
		// Port 1 on this machine is assumed closed, so the app's requests from here on fail to
		// connect.
		app.setBaseUrl("http://localhost:1");
		shadowOf(c).clickMenuItem(R.id.item_refresh);
		// Gives the failed refresh 1.5 s; the cached list must keep its size.
		de.velverex.standin.AppHost.idleFor(1500);
		assertEquals(count, cached().size());
		shadowOf(c).clickMenuItem(R.id.item_assign_name);
		ok();
		// Offline, the alias and the delete each end in their offline toast, and the message
		// screen stays open.
		assertTrue(waitUntil(() -> "error_assignname_offline".equals(ShadowToast.getTextOfLatestToast()), 5000));
		shadowOf(r).clickMenuItem(R.id.item_delete);
		ok();
		assertTrue(waitUntil(() -> "error_deletemessage_offline".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(r.isFinishing());
	}
}
