package de.velverex.messenger.app;

import static de.velverex.standin.AppHost.idleFor;
import static de.velverex.standin.AppHost.next;
import static de.velverex.standin.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import de.elvivio.json.JsonUtils;
import de.velverex.messenger.WithStandIn;
import de.velverex.messenger.gcm.GcmHelper;
import de.velverex.messenger.gcm.GcmIntentService;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.model.Contact;

/**
 * Real-time notices, push notifications, connectivity, crash reporting and the HTTP cache.
 */
public class NoticesTest extends WithStandIn {

	/**
	 * Sends a message as the given account to the recipient code in the body and returns the new
	 * message's id, read from messageHeader.messageId in the response.
	 */
	String smileFromBen() throws Exception {
		return smileFrom("ben", "ben1234");
	}

	String smileFrom(String user, String password) throws Exception {
		String sent = asUser(user, password, "POST", "/user/message", "{\"messageType\":\"SMILE\",\"recipient\":\"AN7K2Q\"}");
		return com.google.gson.JsonParser.parseString(sent).getAsJsonObject().getAsJsonObject("messageHeader").get("messageId").getAsString();
	}

	@Test
	public void aMessageFromAnotherUserArrivesOverPubnubAndTheContactsReload() throws Exception {
		login("anna", "anna1234");
		List<String> got = new ArrayList<>();
		// The receiver is registered on the application for PubnubReceiver's filter and records
		// each broadcast's package and message extra.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getPackage() + " " + intent.getStringExtra(PubnubReceiver.MESSAGE_EXTRA));
			}
		}, PubnubReceiver.MESSAGE_FILTER);
		// Gives the subscription time to settle before the message is sent.
		idleFor(1500);
		String id = smileFromBen();
		assertTrue(waitUntil(() -> got.toString().contains("BE4M9X"), 10000));
		// The broadcast is addressed to the app's own package.
		assertTrue(got.get(0).startsWith(app.getPackageName() + " "));
		// The contacts cache, stored under the adapter key, comes to contain the message id, so
		// the reload stored the latest message.
		assertTrue(waitUntil(() -> JsonUtils.createFrom(app.loadData("de.velverex.messenger.adapter.ContactsListAdapter_AN7K2Q", Contact[].class)).contains(id), 10000));
	}

	/**
	 * Builds the push intent with its localization key and arguments, sender code, message id and
	 * notification type; a non-null type is added as message_type.
	 */
	Intent push(String id, String type) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("locKey", "push_SMILE").putExtra("locArgs", "[\"Ben\"]")
				.putExtra("chiffre", "BE4M9X").putExtra("messageId", id).putExtra("messengerAppNotificationType", "RECEIVED");
		return type == null ? push : push.putExtra("message_type", type);
	}

	/** Delivers the push as the system would and runs the service it starts; the notifications shown. */
	List<Notification> deliver(Intent push) {
		// The broadcast reaches the app's push receiver, which starts a service; Robolectric only
		// records started services, so that service is built and run here by hand.
		app.sendBroadcast(push);
		idleFor(100);
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		idleFor(1500);
		// Returns every notification posted so far, not only this delivery's, so the counts add up
		// across calls.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aPushPostsTheTranslatedNotificationOpeningTheConversationUnlessSwitchedOffOrNotAMessage() throws Exception {
		signIn("anna", "anna1234");
		Robolectric.buildActivity(SplashActivity.class).setup();
		next(10000);
		String id = smileFromBen();
		// With push switched off, a message posts nothing and the wake lock is released.
		app.setGCMEnabled(false);
		assertEquals(0, deliver(push(id, null)).size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		app.setGCMEnabled(true);
		// The deleted_messages and send_error types post nothing, even with push switched on.
		assertEquals(0, deliver(push(id, "deleted_messages")).size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, deliver(push(id, "send_error")).size());
		List<Notification> shown = deliver(push(id, null));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, shown.size());
		// The text comes from the locKey translation filled with the name in locArgs.
		assertEquals("Ben smiled at you.", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		// The content intent carries a back stack that starts with the main screen and ends with
		// the conversation.
		List<Intent> stack = shadowOf(shown.get(0).contentIntent).getSavedIntents().length > 0 ? java.util.Arrays.asList(shadowOf(shown.get(0).contentIntent).getSavedIntents()) : null;
		assertEquals(MainActivity.class.getName(), stack.get(0).getComponent().getClassName());
		assertEquals(ConversationActivity.class.getName(), stack.get(stack.size() - 1).getComponent().getClassName());

		// a second sender's notification has its own, and each opens its own sender's conversation
		assertEquals(2, deliver(push(smileFrom("felix", "felix1234"), null)).size());
		for (String chiffre : new String[] {"BE4M9X", "FE8L3X"}) {
			// Each sender's notification uses the hash of its code as the notification id, so one
			// exists per sender.
			Intent[] opens = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(chiffre.hashCode()).contentIntent).getSavedIntents();
			assertTrue(opens[opens.length - 1].getStringExtra("json_contact").contains(chiffre));
		}
	}

	/** The channels that the stand-in's PubNub pushes to the device. */
	String pushChannels(String device) {
		try {
			return http("GET", "/v1/push/sub-key/sub-c-standin/devices/" + device, "", null);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void theRegistrationIdIsStoredAndRegisteredForPushOnTheChannelAndLogoutRemovesIt() throws Exception {
		Activity main = login("anna", "anna1234");
		// Registration runs asynchronously after login, and an empty id means it has not finished
		// yet.
		assertTrue(waitUntil(() -> !GcmHelper.getInstance(app).getRegistrationId().isEmpty(), 5000));
		String id = GcmHelper.getInstance(app).getRegistrationId();
		// The device must be registered for exactly the user's own channel, as a JSON array.
		assertTrue(waitUntil(() -> ("[\"" + app.getChannel() + "\"]").equals(pushChannels(id)), 10000));
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		assertNotNull(cache);
		// Logout must clear the device's push channels and install a new HTTP response cache in
		// place of the old one.
		app.logout(main, LoginActivity.class);
		assertTrue(waitUntil(() -> "[]".equals(pushChannels(id)), 5000));
		assertTrue(HttpResponseCache.getInstalled() != cache && HttpResponseCache.getInstalled() != null);
	}

	@Test
	public void offlineShowsTheSnackbarUntilDismissedAndOnResumeRegistersCrashReporting() throws Exception {
		signIn("anna", "anna1234");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network before the activity starts, so it comes up offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity c = Robolectric.buildActivity(PremiumShowRoomActivity.class).setup().get();
		// Registration of crash reporting on resume is seen through the crash manager's private
		// static listener.
		java.lang.reflect.Field listener = net.hockeyapp.android.CrashManager.class.getDeclaredField("sListener");
		listener.setAccessible(true);
		assertNotNull(listener.get(null));
		idleFor(500);
		View bar = c.findViewById(android.support.design.R.id.snackbar_text);
		assertNotNull(bar);
		// The snackbar is dismissed, and a later offline broadcast must not bring it back.
		c.findViewById(android.support.design.R.id.snackbar_action).performClick();
		idleFor(1000);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(500);
		assertNull(c.findViewById(android.support.design.R.id.snackbar_text));
		// Going online and then offline again shows the snackbar anew.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(1000);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(1000);
		assertNotNull(c.findViewById(android.support.design.R.id.snackbar_text));
	}
}
