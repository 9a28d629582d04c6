/*
 * Holds one translation key and its text behind read-only getters.
 */
package de.velverex.messenger.model;

public class Translation {

    private String key;
    private String value;

    public Translation() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
