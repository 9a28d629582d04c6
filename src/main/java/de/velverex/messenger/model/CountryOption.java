/*
 * Holds a country id, its regions and a translation path. getName looks up the translation and
 * uses the path itself as the fallback, and getRegionIds collects each region's id in list order.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;
import de.velverex.messenger.app.VelverexMessengerApp;

import java.util.ArrayList;
import java.util.List;

public class CountryOption {
    private String countryId;
    private CountryRegion[] regions;
    private String translationPath;

    public String getCountryId() { return Defaulter.get(countryId); }

    public String getTranslationPath() { return Defaulter.get(translationPath); }

    public String getName() { return VelverexMessengerApp.getInstance().getTranslation(getTranslationPath(), getTranslationPath());
    }

    public List<Integer> getRegionIds() {
        List<Integer> regionIds = new ArrayList<Integer>();
        // Iterates the list that getRegions derives from the regions array through Defaulter.get.
        for (CountryRegion region : getRegions()) {
            regionIds.add(region.getRegionId());
        }
        return regionIds;
    }

    public List<CountryRegion> getRegions() {
        return Defaulter.get(regions);
    }

    /**
     * As an inner class, each region object is tied to an enclosing CountryOption instance.
     */
    public class CountryRegion {
        private String region;
        private Integer regionId;

        public String getRegion() { return Defaulter.get(region); }

        public int getRegionId() { return Defaulter.get(regionId); }
    }

}
