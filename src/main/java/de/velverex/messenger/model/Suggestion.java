/*
 * Extends a profile with list data for a suggestion: a chiffre, last login, and new and visited
 * flags. It also formats parts of the inherited location and body data as display text. Missing
 * nested data is caught as NullPointerException and shown as an empty string.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;
import de.elvivio.text.Iso8601DateFormat;
import de.elvivio.util.DateTimeUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class Suggestion extends Profile implements Serializable, Comparable<Suggestion> {

    private String chiffre;
    private Date lastLogin;
    private String previewPictureURL;
    private Boolean newEntry;
    private Boolean visited;

    /**
     * Returns false for every suggestion, whatever data it holds.
     */
    public boolean isComplete() { return false; }

    public String getChiffre() { return Defaulter.get(chiffre); }

    public String getPreviewPictureURL() {
        // Delegates to the inherited getPictureURL.
        return getPictureURL();
    }

    public boolean isNewEntry() { return Defaulter.get(newEntry);}

    public boolean isVisited() { return Defaulter.get(visited);}

    public void setVisited(boolean value) { visited = value; }

    // Region, followed by the max distance if one is set
    public String getRegion() {
        String result;
        try {
            result = location.getRegion();
            if (location.getMaxDistance() > 0){
                // Example: region Bayern with a max distance of 50 gives "Bayern <50 km"; a
                // distance of 0 leaves just the region.
                result = result + " <" + location.getMaxDistance() + " km";
            }
        } catch (NullPointerException e) {
            result = "";
        }
        return result;
    }

    public String getHeight() {
        String result = "";
        try {
            result = body.getHeight()+"cm";
        } catch (NullPointerException ignored) {}
        return result;
    }

    public String getLastLoginText() {
        VelverexMessengerApp app = VelverexMessengerApp.getInstance();
        String result;
        // Today and yesterday use translated words; older dates use the pattern "d.MMM" in the
        // default locale, day number then abbreviated month.
        if (DateTimeUtils.isToday(lastLogin)) {
            result = app.getTranslation(R.string.tk_today);
        } else if (DateTimeUtils.isYesterday(lastLogin)) {
            result = app.getTranslation(R.string.tk_yesterday);
        } else {
            Iso8601DateFormat df = new Iso8601DateFormat("d.MMM", Locale.getDefault());
            result = df.format(lastLogin);
        }
        return result;
    }

    @Override
    public int compareTo(Suggestion another) {
        // All suggestions compare equal, so a stable sort leaves their order unchanged.
        return 0;
    }
}
