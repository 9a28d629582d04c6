/*
 * Reads an error response made of nested notification and delay objects. Each getter catches the
 * NullPointerException raised by a missing object and falls back: getMessage to the localized
 * unknown-error text, getErrorCode to -1 and getDelay to 0 milliseconds.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

public class ApiError {

    private Notification notifications;
    private Delay delay;

    public String getMessage() {
        String result = null;

        try {
            // A notification object that is present but has no message returns null, not the
            // fallback text.
            result = notifications.message;
        } catch (NullPointerException e) {
            result = VelverexMessengerApp.getInstance().getString(R.string.error_unknown);
        }

        return result;
    }

    public int getErrorCode() {
        int result = -1;

        try {
            result = Defaulter.get(notifications.errorCode);
        } catch (NullPointerException ignored) { }

        return result;
    }

    public int getDelay() {
        int result = 0;

        try {
            result = Defaulter.get(delay.milliseconds);
        } catch (NullPointerException ignored) { }

        return result;
    }

    private class Delay {
        private Integer milliseconds;
    }

    private class Notification {
        private String message;
        private Integer errorCode;
    }
}
