/*
 * Holds the total number of children and how many are at home, each read as an int through
 * Defaulter.get.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

public class Kids implements Serializable {

    private Integer total;
    private Integer atHome;

    public int getAtHome() {
        return Defaulter.get(atHome);
    }

    public int getTotal() {
        return Defaulter.get(total);
    }

}
