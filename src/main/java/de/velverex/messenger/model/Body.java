/*
 * Holds a body type text and a height, each read through Defaulter.get, so callers get a String
 * and an int rather than nullable fields.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

public class Body implements Serializable {

    private String bodyType;
    private Integer height;

    public String getBodyType() {
        return Defaulter.get(bodyType);
    }

    public int getHeight() {
        return Defaulter.get(height);
    }

}
