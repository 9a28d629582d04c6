/*
 * Holds a user's partner search filters as a serializable object: age and body-height ranges,
 * education, income, smoking, children and a list of countries with regions. The range setters
 * clamp and validate each bound and store null for out-of-range values. They also push the
 * opposite bound to keep a minimum gap, so setting one bound can change the other. The nested
 * enums render themselves through the app's translation lookup. Country resolves names and regions
 * against the country options the app holds.
 */
package de.velverex.messenger.model;

import android.text.TextUtils;

import de.elvivio.model.Defaulter;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class SearchSettings implements Serializable {

    /**
     * Inclusive bounds checked by isValidAge; getMaxAge passes AGE_MAX+1 (71) as its fallback, one
     * above the valid range.
     */
    public static int AGE_MIN = 18;
    public static int AGE_MAX = 70;

    /**
     * Inclusive bounds checked by isValidBodyHeight (141 to 209); the getters pass 139 and 211,
     * two outside this range, as fallbacks.
     */
    public static int BODY_HEIGHT_MIN = 141;
    /**
     * Cap applied to a new minimum height, so a maximum pushed to min+2 stays at or below 201,
     * inside the valid range.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static int BODY_HEIGHT_MIN_HIGH = 199;
    public static int BODY_HEIGHT_MAX = 209;
    /**
     * Floor applied to a new maximum height, so a minimum pushed to max-2 stays at or above 149,
     * inside the valid range.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static int BODY_HEIGHT_MAX_LOW = 151;

    /**
     * Each bound is null when unset or when the last value given was out of range; the getters
     * then pass their own fallbacks to Defaulter.
     */
    private Range<Integer> age = new Range<>();
    private Range<Integer> bodyHeight = new Range<>();
	private Education education;
	private Income income;
	/**
	 * Kept as arrays; the list setters copy into a fresh array sized to the list, and the getters
	 * hand the array to Defaulter.
	 */
	private Smoker[] smoking;
	private Children children;
    private Country[] countries;

    public SearchSettings() {
	}

    public int getMinBodyHeight() {
        // The fallback argument 139 lies below BODY_HEIGHT_MIN, so it never collides with a stored
        // height.
        return Defaulter.get(bodyHeight.min, BODY_HEIGHT_MIN-2);
    }

    public void setMinBodyHeight(int min) {
        // Example: setMinBodyHeight(205) stores 199; if the maximum was 200 the gap is 1, so the
        // maximum is raised to 201. That setMaxBodyHeight call then sees a gap of 2 and does not
        // call back, which ends the mutual recursion.
        min = Math.min(min, BODY_HEIGHT_MIN_HIGH);
        // A value below 141 is stored as null rather than clamped, clearing the lower bound.
        bodyHeight.min = isValidBodyHeight(min) ? min : null;
        if ((getMaxBodyHeight() - getMinBodyHeight()) < 2) {
            setMaxBodyHeight(getMinBodyHeight() + 2);
        }
    }

    public int getMaxBodyHeight() {
        return Defaulter.get(bodyHeight.max, BODY_HEIGHT_MAX+2);
    }

    public void setMaxBodyHeight(int max) {
        // Example: setMaxBodyHeight(145) becomes 151; with a minimum of 150 the gap is 1, so the
        // minimum is lowered to 149.
        max = Math.max(max, BODY_HEIGHT_MAX_LOW);
        // A value above 209 is stored as null, clearing the upper bound.
        bodyHeight.max = isValidBodyHeight(max) ? max : null;
        if ((getMaxBodyHeight() - getMinBodyHeight()) < 2) {
            setMinBodyHeight(getMaxBodyHeight() - 2);
        }
    }

	public List<Smoker> getSmoking() {
		return Defaulter.get(smoking);
	}

	public void setSmoking(List<Smoker> value) {
        if (value != null) {
            // toArray fills the array sized to the list; a null list clears the filter instead.
            smoking = new Smoker[value.size()];
            smoking = value.toArray(smoking);
        } else {
            smoking = null;
        }
	}

	public Income getIncome() {
		return income;
	}

	public void setIncome(Income value) {
		income = value;
	}

    public int getMinAge() {
        return Defaulter.get(age.min, AGE_MIN);
    }

    public void setMinAge(int min) {
        // Only an exact match with the current maximum is moved: with a maximum of 40,
        // setMinAge(40) stores 39.
        if (min == getMaxAge()) {
            min = getMaxAge() - 1;
        }
        // Values outside 18 to 70 clear the bound instead of being clamped.
        age.min = isValidAge(min) ? min : null;
    }

    public int getMaxAge() {
        return Defaulter.get(age.max, AGE_MAX+1);
    }

    public void setMaxAge(int max) {
        // Mirror of setMinAge: with a minimum of 30, setMaxAge(30) stores 31. With a minimum of 70
        // the raised value 71 fails isValidAge, so the bound is cleared.
        if (max == getMinAge()) {
            max = getMinAge() + 1;
        }
        age.max = isValidAge(max) ? max : null;
    }

	public Children getChildren() {
		return children;
	}

	public void setChildren(Children value) {
		children = value;
	}

	public Education getEducation()  {
		return education;
	}

	public void setEducation(Education value)  {
		education = value;
	}

    public List<Country> getCountries() {
        return Defaulter.get(countries);
    }

    public void setCountries(List<Country> value) {
        if (value != null) {
            countries = new Country[value.size()];
            countries = value.toArray(countries);
        } else {
            countries = null;
        }
    }

    public enum Smoker {
        NONSMOKER, IRREGULARSMOKER, REGULARSMOKER;

        @Override
        public String toString() {

            String result = "";
            int id;
            // Each declared constant maps to a string resource looked up through the app's
            // getTranslation; the -1 branch, which keeps the empty string, is reached by no
            // current constant.
            switch (this) {
                case REGULARSMOKER:
                    id = R.string.tk_searchsettings_smoker_always;
                    break;
                case IRREGULARSMOKER:
                    id = R.string.tk_searchsettings_smoker_occasional;
                    break;
                case NONSMOKER:
                    id = R.string.tk_searchsettings_smoker_non;
                    break;
                default: id = -1;
            }
            if (id != -1) {
                VelverexMessengerApp app = VelverexMessengerApp.getInstance();
                result = app.getTranslation(id);
            }
            return result;
        }
    }

    public enum Income {
        VELVEREX_SUGGESTION, ALL_DEGREES;

        @Override
        public String toString() {
            String result = "";
            int id;
            // Same lookup scheme as Smoker: one resource id per constant, with the empty string
            // only for an unmapped one.
            switch (this) {
                case VELVEREX_SUGGESTION:
                    id = R.string.tk_searchsettings_income_ps;
                    break;
                case ALL_DEGREES:
                    id = R.string.tk_searchsettings_income_all;
                    break;
                default: id = -1;
            }
            if (id != -1) {
                VelverexMessengerApp app = VelverexMessengerApp.getInstance();
                result = app.getTranslation(id);
            }
            return result;
        }


    }

    public enum Education {
        VELVEREX_SUGGESTION, ALL_DEGREES, ONLY_MY_DEGREE;

        @Override
        public String toString() {
            String result = "";
            int id;
            // Same resource-id lookup as the other enums, here with three mapped constants.
            switch (this) {
                case VELVEREX_SUGGESTION:
                    id = R.string.tk_searchsettings_education_ps;
                    break;
                case ALL_DEGREES:
                    id = R.string.tk_searchsettings_education_all;
                    break;
                case ONLY_MY_DEGREE:
                    id = R.string.tk_searchsettings_education_exact;
                    break;
                default: id = -1;
            }
            if (id != -1) {
                VelverexMessengerApp app = VelverexMessengerApp.getInstance();
                result = app.getTranslation(id);
            }
            return result;
        }
    }

    public enum Children {
        YES, NO_MATTER, NOT_LIVE_BY_PARTNER, NO;

        @Override
        public String toString() {
            String result = "";
            int id;
            // Same resource-id lookup as the other enums, here with four mapped constants.
            switch (this) {
                case YES:
                    id = R.string.tk_searchsettings_children_yes;
                    break;
                case NO_MATTER:
                    id = R.string.tk_searchsettings_children_whatever;
                    break;
                case NOT_LIVE_BY_PARTNER:
                    id = R.string.tk_searchsettings_children_if;
                    break;
                case NO:
                    id = R.string.tk_searchsettings_children_no;
                    break;
                default: id = -1;
            }
            if (id != -1) {
                VelverexMessengerApp app = VelverexMessengerApp.getInstance();
                result = app.getTranslation(id);
            }
            return result;
        }

    }


    /**
     * A selected country and the ids of its chosen regions; names and the full region list come
     * from the app's country options, matched by country id.
     */
    public static class Country implements Serializable {
        private String countryId;
        private Integer[] regionsIds;

        public String getCountryId() {
            return Defaulter.get(countryId);
        }

        public String getCountryName() {
            // Starts from the id, so an id missing from the options is shown as it is.
            String result = getCountryId();
            List<CountryOption> options = VelverexMessengerApp.getInstance().getCountryOptions();
            for (CountryOption option : options) {
                if (result.equals(option.getCountryId())) {
                    result = option.getName();
                    break;
                }
            }
            return result;
        }

        public List<Integer> getRegionIds() {
            return Defaulter.get(regionsIds);
        }

        public void setRegionIds(Collection<Integer> regionIds) {
            // regionIds must not be null, since its size is read first.
            regionsIds = new Integer[regionIds.size()];
            regionsIds = regionIds.toArray(regionsIds);
        }

        public String getRegionName(Integer regionId) {
            String result;
            String myCountryId = getCountryId();
            List<CountryOption> options = VelverexMessengerApp.getInstance().getCountryOptions();
            for (CountryOption option : options) {
                if (myCountryId.equals(option.getCountryId())) {
                    // Inside the matching country the default is the numeric id, replaced by the
                    // region's name when one of its regions has that id; a country absent from the
                    // options also yields the id.
                    result = regionId.toString();
                    for (CountryOption.CountryRegion region : option.getRegions()) {
                        if (regionId == region.getRegionId()) {
                            result = region.getRegion();
                            break;
                        }
                    }
                    return result;
                }
            }
            return regionId.toString();
        }

        /**
         * Linear search by id; null when no option matches.
         */
        public CountryOption getOption() {
            List<CountryOption> options = VelverexMessengerApp.getInstance().getCountryOptions();
            CountryOption result = null;
            for (CountryOption option : options) {
                if (getCountryId().equals(option.getCountryId())) {
                    result = option;
                    break;
                }
            }
            return result;
        }

        public boolean areAllRegionsSet() {
            boolean result = false;
            VelverexMessengerApp.getInstance().getCountryOptions();
            CountryOption countryOption = getOption();

            if (countryOption != null) {
                List<Integer> regions = countryOption.getRegionIds();
                List<Integer> myRegions = getRegionIds();
                // Keeps only the option's regions that are also selected; true when none were
                // dropped. Example: option regions [1,2,3] with selected [1,2,3,4] leaves 3 of 3,
                // true; selected [1,3] leaves 2, false. The result is also false when no option
                // matches.
                regions.retainAll(myRegions);
                result = regions.size() == countryOption.getRegionIds().size();
            }
            return result;
        }

        public String getRegionsDisplayText() {
            String result = "";
            if (areAllRegionsSet()) {
                result = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_country_all_regions);
            } else {
                // Otherwise joins region names with a comma and space: regions named A and B give
                // "A, B", and no selected regions give the empty string.
                for (Integer region : getRegionIds()) {
                    if (!TextUtils.isEmpty(result)) {
                        result += ", ";
                    }
                    result += getRegionName(region);
                }
            }
            return result;
        }
    }

    /**
     * Builds a Country with every region of the matching option preselected; if no option has this
     * id, the region array stays null. countryId must not be null, since equals is called on it.
     */
    public static Country createDefaultCountry(String countryId) {
        Country result = new Country();
        result.countryId = countryId;
        List<CountryOption> options = VelverexMessengerApp.getInstance().getCountryOptions();
        for (CountryOption option : options) {
            if (countryId.equals(option.getCountryId())) {
                result.regionsIds = new Integer[option.getRegionIds().size()];
                result.regionsIds = option.getRegionIds().toArray(result.regionsIds);
                break;
            }
        }
        return result;
    }

    /**
     * Both bounds are inclusive: 18 and 70 pass, 17 and 71 do not.
     */
    public static boolean isValidAge(int age) {
        return age >= AGE_MIN && age <= AGE_MAX;
    }

    public static boolean isValidBodyHeight(int bodyHeight) {
        return bodyHeight >= BODY_HEIGHT_MIN && bodyHeight <= BODY_HEIGHT_MAX;
    }

    /**
     * Non-static inner class, so each instance also holds a reference to its enclosing
     * SearchSettings.
     */
    private class Range<T> implements Serializable {
        private T min;
        private T max;
    }
}
