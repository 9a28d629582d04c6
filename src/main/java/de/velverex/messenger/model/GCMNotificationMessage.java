/*
 * Builds a notification message from GCM intent extras. It adds a localized text key and its
 * format arguments to the fields inherited from NotificationMessage. createFromExtras(Bundle)
 * reads fixed extra keys and parses locArgs as a JSON string array, and getNotificationId derives
 * an int id from the chiffre hash.
 */
package de.velverex.messenger.model;

import android.os.Bundle;

import de.elvivio.json.JsonUtils;
import de.elvivio.model.Defaulter;

import java.lang.reflect.Field;

/**
 * PushNotification class
 */
public class GCMNotificationMessage extends NotificationMessage {

    private String locKey;
    private String[] locArgs;

    public int getNotificationId() {
        // This is the same chiffre hash that GcmIntentService uses as the notification id from the
        // contact, so the two agree when the chiffres match.
        final int result = getChiffre().hashCode();
        return result;
    }

    public String getLocKey() {
        return Defaulter.get(locKey);
    }

    public String[] getLocArgs() {
        return locArgs;
    }

    public void setLocArgs(String[] locArgs) {
        this.locArgs = locArgs;
    }

    public static <T> T createFromExtras(final Bundle extras, Class<T> clazz) {

        T result;

        try {
            result = clazz.newInstance();

            // Only fields declared on clazz itself are filled, and inherited fields keep their
            // defaults. Each field takes the extra of the same name, parsed as JSON into the
            // field's type.
            final Field[] declaredFields = clazz.getDeclaredFields();

            for (Field field : declaredFields) {

                final String fieldName = field.getName();

                final String content = extras.getString(fieldName);
                final Class<?> fieldClass = field.getType();
                final Object fieldValue = JsonUtils.readFromContent(content, fieldClass);

                field.setAccessible(true);
                field.set(result, fieldValue);
            }

        } catch (InstantiationException | IllegalAccessException e) {
            // If clazz cannot be instantiated or a field cannot be set, null is returned instead
            // of a partly filled object.
            result = null;
        }

        return result;
    }

    public static GCMNotificationMessage createFromExtras(final Bundle extras) {

        final GCMNotificationMessage msgData = new GCMNotificationMessage();
        msgData.locKey = extras.getString("locKey");
        msgData.locArgs = JsonUtils.readFromContent(extras.getString("locArgs"), String[].class);
        msgData.chiffre = extras.getString("chiffre");
        msgData.messageId = extras.getString("messageId");
        msgData.messengerAppNotificationType = extras.getString("messengerAppNotificationType");

        return msgData;
    }

}
