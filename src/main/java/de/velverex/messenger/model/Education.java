/*
 * Holds the highest education level and a title, both read as strings through Defaulter.get.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

public class Education implements Serializable {

    private String highestEducation;
    private String title;

    public String getHighestEducation() {
        return Defaulter.get(highestEducation);
    }

    public String getTitle() {
        return Defaulter.get(title);
    }

}
