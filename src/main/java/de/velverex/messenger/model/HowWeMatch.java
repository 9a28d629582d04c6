/*
 * Holds the overall matching points and the interests, habits and personality scores, each
 * returned as an int through Defaulter.get.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

/**
 * HowWeMatch data model wrapper
 */
public class HowWeMatch implements Serializable {

    private Integer matchingpoints;
    private Integer interests;
    private Integer habits;
    private Integer personality;

    public int getMatchingPoints() {
        return Defaulter.get(matchingpoints);
    }

    public int getHabits() {
        return Defaulter.get(habits);
    }

    public int getInterests() {
        return Defaulter.get(interests);
    }

    public int getPersonality() {
        return Defaulter.get(personality);
    }
}
