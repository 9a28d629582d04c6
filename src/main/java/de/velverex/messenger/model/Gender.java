package de.velverex.messenger.model;

/**
 * gender of contact
 */
public enum Gender {
    /**
     * Contact.getGender falls back to MALE for unknown values.
     */
    FEMALE, MALE;
}
