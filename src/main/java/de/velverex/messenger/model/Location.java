/*
 * Holds a zip code, a region and a maximum distance with its prefix. The getters read through
 * Defaulter.get, and a missing distance prefix defaults to "<".
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

public class Location implements Serializable {

    private String zip;
    private String distancePrefix;
    private Integer maxDistance;
    private String region;

    public String getDistancePrefix() {
        return Defaulter.get(distancePrefix, "<");
    }

    public int getMaxDistance() {
        return Defaulter.get(maxDistance);
    }

    public String getZip() {
        return Defaulter.get(zip);
    }

    public String getRegion() {
        return Defaulter.get(region);
    }

}
