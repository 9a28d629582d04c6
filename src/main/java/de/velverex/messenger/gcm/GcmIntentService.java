/*
 * Turns incoming GCM data messages into system notifications. onHandleIntent filters the intent by
 * message type and by the app's GCM setting. createNotification then fetches the referenced
 * message from the API to learn its contact, and sendNotification builds a notification that opens
 * that contact's conversation. The wakeful intent from GcmBroadcastReceiver is completed on every
 * path, either in onHandleIntent itself or in the API callback. Notifications are keyed by the
 * hash of the contact's chiffre, so later messages from the same contact replace that contact's
 * entry.
 */
package de.velverex.messenger.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.json.JsonUtils;
import de.elvivio.widget.BaseImageLoaderTask;
import de.elvivio.widget.ImageLoaderTask;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.ConversationActivity;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.GCMNotificationMessage;
import de.velverex.messenger.model.Message;

/**
 * Receives GCM notifications
 */
public class GcmIntentService extends IntentService {

    /**
     * group for stacking notifications on lollipop+
     */
    private final static String NOTIFICATION_GROUP = "psma_notification_group";


    /**
     * Constructor
     */
    public GcmIntentService() {
        // The name passed to IntentService names its worker thread, on which onHandleIntent
        // handles one intent at a time.
        super(GcmIntentService.class.getName());
    }


    @Override
    protected void onHandleIntent(final Intent intent) {

        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(this);
        final String messageType = googleCloudMessaging.getMessageType(intent);

        // Intents without extras, send-error events and deleted-message events are dropped. Of the
        // rest, only the plain message type can reach the notification path below.
        if (!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // The setting is read again for each intent, so turning it off stops notifications
                // from the next push on.
                final boolean enabled = VelverexMessengerApp.getInstance().getGCMEnabled();

                if (enabled) {
                    final GCMNotificationMessage msgData = GCMNotificationMessage.createFromExtras(extras);
                    createNotification(intent, msgData);
                    return;
                }
            }
        }
        // Nothing is shown, so the wakeful intent is completed here; createNotification completes
        // it otherwise.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Create a notification
     */
    private void createNotification(final Intent serviceIntent, final GCMNotificationMessage msgData) {

        // The push carries only ids and a localized text key. The contact, needed for the
        // notification id, the tap intent and the picture, comes from fetching the full message by
        // its id.
        final ApiCalls apiCalls = new ApiCalls();
        apiCalls.getMessage(new APIResultHandler<Message>() {
            @Override
            public void done(int statusCode, Message message, Throwable error) {
                // A failed request or a null message produces no notification, but the wakeful
                // intent is still completed below, so it is not left open.
                if (HttpResult.isStatusOK(statusCode) && message != null) {
                    sendNotification(GcmIntentService.this, msgData, message.getContact());
                }

                GcmBroadcastReceiver.completeWakefulIntent(serviceIntent);
            }
        }, msgData.getMessageId());
    }

    /**
     * static method for creating a notification from Data
     */
    public static void sendNotification(final Context context, final GCMNotificationMessage msgData, final Contact contact) {

        final Intent intent = new Intent(context, ConversationActivity.class);
        // The Contact is serialized with JsonUtils.createFrom and passed as a string extra under
        // the key json_contact.
        intent.putExtra("json_contact", JsonUtils.createFrom(contact));

        final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // Adding the parent stack declared for ConversationActivity means Back from a tapped
        // notification goes to that parent rather than leaving the app.
        taskStackBuilder.addParentStack(ConversationActivity.class);
        taskStackBuilder.addNextIntent(intent);

        // The request code is the contact's notification id, so each contact's notification keeps
        // its own PendingIntent and FLAG_UPDATE_CURRENT swaps in only that contact's extras.
        final PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(contact.getChiffre().hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
        final String format = VelverexMessengerApp.getInstance().getTranslation(msgData.getLocKey(), "");
        // The translation of locKey serves as a format string filled with locArgs. For example, a
        // translation "%1$s sent a message" with locArgs ["abc"] gives "abc sent a message". The
        // Object[] cast spreads the array as varargs rather than passing it as a single argument.
        final String message = String.format(format, (Object[])msgData.getLocArgs());

        // BigTextStyle shows the full text when the notification is expanded, and setContentText
        // gives the collapsed line. Auto-cancel removes the entry once it is tapped.
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notify_msg)
                        .setColor(context.getResources().getColor(R.color.velverex_dark_red))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Android Jelly Bean sound & vibration support
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android Lollipop group support
            builder.setGroup(NOTIFICATION_GROUP);
        }

        builder.setContentIntent(pendingIntent);

        // This is the same value as the PendingIntent request code above, so a new message from
        // the same contact replaces that contact's notification instead of adding another.
        final int notificationId = contact.getChiffre().hashCode();

        // The notification is posted only from this callback, after the preview picture load ends.
        // The loader is keyed by the chiffre and given the contact's preview URL, which is empty
        // when the contact has none.
        new ImageLoaderTask(new BaseImageLoaderTask.OnImageLoadedCallback() {
            @Override
            public void onImageLoaded(Object result, boolean isCancelled, boolean fromCache) {
                NotificationManagerCompat notificationManager;

                // A bitmap is attached only when it arrives with isCancelled false. Each
                // callback posts under the same id, so a later call updates the notification
                // already shown.
                if (result instanceof Bitmap && !isCancelled) {
                    Bitmap bitmap = (Bitmap) result;
                    builder.setLargeIcon(bitmap);
                }
                // press on icon starts the ConversationActivity
                notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(notificationId, builder.build());
            }

            @Override
            public Bitmap onImageDecoded(Bitmap resultImage) {
                // Decoded images are passed through unchanged.
                return resultImage;
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Resources getResources() {
                return getContext().getResources();
            }

            @Override
            public boolean getIgnoreCache() {
                // Cached images may be reused for the large icon.
                return false;
            }

            @Override
            public int getDesiredSampleSize() {
                // Zero is returned for every sizing hint, so the loader gets no target sample
                // size, size or ratio.
                return 0;
            }

            @Override
            public int getDesiredSize() {
                return 0;
            }

            @Override
            public float getDesiredRatio() {
                return 0;
            }

        }, contact.getChiffre()).scheduleForExecution(contact.getPreviewPictureURL());
    }

}
