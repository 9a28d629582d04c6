/*
 * Wraps one shared PubNub client for the app. subscribe listens on a channel and rebroadcasts each
 * received message as an app-local broadcast. unsubscribe drops all subscriptions and removes this
 * device's GCM push registrations, and subscribeForGcm registers a channel for GCM push. Receivers
 * register with MESSAGE_FILTER and read the payload text from MESSAGE_EXTRA. broadcastChange lets
 * other code post the same action with a NotificationMessage as JSON. The client is created lazily
 * from the app's subscribe key by whichever method runs first.
 */
package de.velverex.messenger.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import de.elvivio.json.JsonUtils;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.gcm.GcmHelper;
import de.velverex.messenger.model.NotificationMessage;

/**
 * Pubnub Receiver wrapper
 */
public class PubnubReceiver {

    /**
     * The action and extra are built from the class name, and MESSAGE_FILTER matches exactly the
     * action that subscribe and broadcastChange send.
     */
    private static final String ACTION_MESSAGE = PubnubReceiver.class.getName() + ".ACTION.MESSAGE";

    /**
     * Created once by getPubnub and shared by every static method. Always read it through that
     * getter.
     */
    private static Pubnub _pubnub;

    public final static IntentFilter MESSAGE_FILTER = new IntentFilter(ACTION_MESSAGE);
    public final static String MESSAGE_EXTRA = PubnubReceiver.class.getName() + ".EXTRA_DATA";


    /**
     * create/return pubnub instance
     */
    private static synchronized Pubnub getPubnub() {
        // The synchronized getter makes concurrent first callers create a single client rather
        // than two.
        if (_pubnub == null) {
            final String subscribeKey = VelverexMessengerApp.getInstance().getSubscribeKey();
            _pubnub = new PubnubWrapper(subscribeKey);
        }

        return _pubnub;
    }

    /**
     * clean up pubnub connections
     */
    public static void unsubscribe(Context context, String channel) {

        Pubnub pubnub = getPubnub();

        if (pubnub != null) {
            String gcmRegistrationId;

            // All channel subscriptions are dropped first. Then GCM push is disabled for the given
            // channel, and every push channel tied to this device's registration id is removed.
            pubnub.unsubscribeAll();

            gcmRegistrationId = GcmHelper.getInstance(context).getRegistrationId();

            pubnub.disablePushNotificationsOnChannel(channel, gcmRegistrationId);
            pubnub.removeAllPushNotificationsForDeviceRegistrationId(gcmRegistrationId);
        }
    }

    /**
     * subscribe channel messages (PushNotification will be broadcasted)
     */
    public static void subscribe(final Context context, String channel) {

        final Pubnub pubnub = getPubnub();

        final Callback callback = new Callback() {

            @Override
            public void connectCallback(String channel, Object message) {
                super.connectCallback(channel, message);
            }

            @Override
            public void disconnectCallback(String channel, Object message) {
                super.disconnectCallback(channel, message);
            }

            @Override
            public void reconnectCallback(String channel, Object message) {
                super.reconnectCallback(channel, message);
            }

            @Override
            public void successCallback(String channel, Object response) {
                // Each received message is rebroadcast as text in MESSAGE_EXTRA under
                // ACTION_MESSAGE, to this app's receivers alone.
                final String data =  response.toString();

                final Intent intent = new Intent();
                intent.setAction(ACTION_MESSAGE);
                intent.setPackage(context.getPackageName());
                intent.putExtra(MESSAGE_EXTRA, data);

                context.sendBroadcast(intent);
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                // Errors are only printed, and the subscription is left as it is.
                System.out.println(error.toString());
            }
        };

        try {
            pubnub.subscribe(channel, callback);
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    /**
     * resubscribe
     */
    public static void disconnectAndResubscribe() {
        final Pubnub pubnub = getPubnub();
        // Reconnects the shared client and subscribes again to its current channels.
        pubnub.disconnectAndResubscribe();
    }

    /**
     * enable pubnub notifications for gcm
     */
    public static void subscribeForGcm(final String channel, String gcmRegistrationId) {
        final Pubnub pubnub = getPubnub();
        // The shared client is a PubnubWrapper, so this runs that class's own asynchronous HTTP
        // request, whose result is only logged.
        pubnub.enablePushNotificationsOnChannel(channel, gcmRegistrationId);
    }

    /**
     * broadcast messages within the app
     */
    public static void broadcastChange(final Context context, final NotificationMessage message) {

        final Intent intent = new Intent();
        intent.setAction(ACTION_MESSAGE);

        // A null message gives a broadcast with the action but no MESSAGE_EXTRA, so receivers have
        // to allow for a missing extra.
        if (message != null) {
            intent.putExtra(MESSAGE_EXTRA, JsonUtils.createFrom(message));
        }

        context.sendBroadcast(intent);
    }

}
