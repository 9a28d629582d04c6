/*
 * Holds an API error body with a notification and a delay, and reads its nested values
 * defensively. A missing notification or delay object raises NullPointerException, which each
 * getter catches and turns into a fallback.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

public class VersionNotSupportedApiError {

    private Notification notifications;
    private Delay delay;

    public VersionNotSupportedApiError() {
    }

    private class Notification {
        private String errorCode;
        private String message;
    }

    private class Delay {
        private Integer milliseconds;
    }

    public String getMessage() {
        String result;
        try {
            result = notifications.message;
        } catch (NullPointerException e) {
            // With no notification, a translated unknown-error text is shown; a notification
            // present without a message is returned as null.
            result = VelverexMessengerApp.getInstance().getString(R.string.error_unknown);
        }
        return result;
    }

    public String getErrorCode() {
        String result;
        try {
            result = Defaulter.get(notifications.errorCode);
        } catch (NullPointerException e) {
            result = "";
        }
        return result;
    }

    public int getDelay() {
        int result;
        try {
            result = Defaulter.get(delay.milliseconds);
        } catch (NullPointerException e) {
            // No delay object means a delay of 0 milliseconds.
            result = 0;
        }
        return result;
    }
}
