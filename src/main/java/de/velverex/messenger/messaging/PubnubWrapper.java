/*
 * Subclasses the PubNub client so that enabling GCM push for a channel is a direct asynchronous
 * GET to the PubNub push REST endpoint. The URL is built from the subscribe key, the device
 * registration id and the channel, and the outcome is only logged. The overload that takes a
 * Callback throws UnsupportedOperationException, so callers must use the two-argument form.
 */
package de.velverex.messenger.messaging;

import android.util.Log;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import de.elvivio.http.AsyncHttpResponseHandler;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpRequest;

/**
 * Pubnub wrapper for customization
 */
public class PubnubWrapper extends Pubnub {

    private static final String TAG = PubnubWrapper.class.getName();
    /**
     * Kept because the push URL built in enablePushNotificationsOnChannel needs it.
     */
    private String subscribeKey;

    public PubnubWrapper(String subscribe_key) {
        super("", subscribe_key);

        subscribeKey = subscribe_key;
    }

    @Override
    public void enablePushNotificationsOnChannel(String channel, final String gcmRegistrationId) {

        final StringBuilder url = new StringBuilder();
        // The query adds the channel to this device's push list with type gcm.
        url.append("https://pubsub.pubnub.com").append("/v1/push/sub-key/").append(subscribeKey).append("/devices/").append(gcmRegistrationId).append("?add=").append(channel).append("&type=gcm");

        final HttpRequest request = new HttpRequest(url.toString());
        final HttpClient client = new HttpClient(null);

        // The method returns before the server answers; success and failure are only logged with
        // the response code.
        client.asyncGet(request, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int responseCode, String responseBody) {
                Log.i(TAG, "SUCCESS: enablePushNotificationForChannel returned with " + responseCode);
            }

            @Override
            public void onFailure(int responseCode, Throwable error, String responseBody) {
                Log.e(TAG, "ERROR: enablePushNotificationForChannel returned with " + responseCode);
            }
        });
    }

    @Override
    public void enablePushNotificationsOnChannel(String channel, String gcmRegistrationId, Callback callback) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }


}
