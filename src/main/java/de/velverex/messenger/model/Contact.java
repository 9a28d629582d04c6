/*
 * Models one chat contact, identified by its chiffre. equals and hashCode use only the chiffre,
 * and compareTo sorts contacts by last message time, newest first. Getters turn missing or unknown
 * values into defaults: the chiffre for a missing name, MALE for an unparseable gender and ACTIVE
 * for an unknown status.
 */
package de.velverex.messenger.model;

import android.net.Uri;

import de.elvivio.model.Defaulter;

import java.io.Serializable;
import java.util.Date;

/**
 * single contact
 */
public class Contact implements Comparable<Contact>, Serializable {

    @SuppressWarnings("unused")
    public enum Status {
        ACTIVE, INACTIVE, DISMISSED, DELETED
    }

    private String chiffre;
    private String displayName;
    private String previewPictureURL;
    private String gender;
    private Integer age;
    private String contactStatus;
    private Date lastMessageDateTime;
    private Message message;

    public String getDisplayName() {
        final String defaultName = getChiffre();
        // A missing display name falls back to the chiffre, passed as Defaulter's default.
        return Defaulter.get(displayName, defaultName);
    }

    public void setDisplayName(final String name) {

        displayName = name;
    }

    public int getAge() {
        return Defaulter.get(age);
    }

    public String getDisplayTitle() {
        final StringBuilder result = new StringBuilder(getDisplayName());

        // For example, name abc with age 31 gives "abc, 31". A null or 0 age leaves just "abc".
        if (age != null && age > 0) {
            result.append(", ").append(age);
        }

        return result.toString();
    }

    public String getPreviewPictureURL() {
        String result = "";

        try {
            // A null URL makes Uri.parse throw; the exception is caught and an empty string is
            // returned.
            final Uri uri = Uri.parse(previewPictureURL);
            result = uri.toString();
        } catch (NullPointerException e) {
        }

        return result;
    }

    public String getChiffre() {
        return Defaulter.get(chiffre);
    }

    public Gender getGender() {

        Gender result;

        try {
            // valueOf throws for null or for any text other than exactly FEMALE or MALE, and both
            // cases fall back to MALE.
            result = Gender.valueOf(gender);
        } catch (Exception e) {
            result = Gender.MALE;
        }

        return result;
    }

    public Status getContactStatus() {
        Status result;

        try {
            result = Status.valueOf(contactStatus);
        } catch (Exception e) {
            result = Status.ACTIVE;
        }

        return result;
    }

    public boolean isActive() {
        return Status.ACTIVE.equals(getContactStatus());
    }

    public Date getLastMessageDateTime() {
        return lastMessageDateTime;
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public int compareTo(Contact another) {
        int result;

        try {
            final Date me = getLastMessageDateTime();
            final Date other = another.getLastMessageDateTime();

            final Date meDate = me == null ? new Date(0) : me;
            final Date otherDate = other == null ? new Date(0) : other;

            // The negation puts newer dates first. For example, if this contact's date is later
            // than the other's, the result is negative and this contact sorts first. Null dates
            // count as the epoch, so contacts without a date sort last.
            result = -meDate.compareTo(otherDate);
        } catch (Exception e) {
            // Any exception, such as from a null other contact, gives 1, which sorts this contact
            // after the other.
            result = 1;
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof Contact) {
            Contact otherContact = (Contact) o;
            result = getChiffre().equals(otherContact.getChiffre());
        }

        return result;
    }

    @Override
    public int hashCode() {
        return getChiffre().hashCode();
    }

    public static Contact createFromChiffre(final String chiffre) {
        final Contact result = new Contact();

        result.chiffre = chiffre;
        // Using the current time as the last message date places a new contact at the top of the
        // sorted list.
        result.lastMessageDateTime = new Date();
        result.message = null;

        return result;
    }

}
