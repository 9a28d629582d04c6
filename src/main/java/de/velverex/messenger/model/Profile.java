/*
 * Holds parsed profile data and turns several fields into display strings. Sportivity and
 * languages get a translated label prefix only when the value is non-empty. Body, education,
 * location and kids are built from nested objects and catch NullPointerException. When data is
 * missing they yield an empty string, or the translated no-kids text for kids. Gender falls back
 * to null and matching points to 0. The translations come from the VelverexMessengerApp singleton,
 * so these getters need that instance to exist.
 */
package de.velverex.messenger.model;

import android.text.TextUtils;

import de.elvivio.model.Defaulter;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Profile implements Serializable {

	private String displayName;
    private Integer age;
    private String languages;
    private Kids kids;
    private String myProfilePictureUrl;
    private String status;
    protected Body body;
    private Education education;
    private String gender;
    private HowWeMatch howWeMatch;
    private String sportivity;
    private String smoker;
    private String maritialStatus;
    private String pets;
    private String personalCite;
    private Boolean idcheck;
    private Boolean online;
    protected Location location;
    private PictureURL[] pictureURLs;
    private AboutMe[] aboutMe;
    private Interest[] interests;
    private String occupation;
    private String backgroundImage;


    public boolean isComplete() {
        return true;
    }

    public String getSportivity() {
        String value = Defaulter.get(sportivity);
        if(!value.isEmpty())
            value = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_info_sport) + " " + value;
		return value;
	}
	public String getSmoker() {
		return Defaulter.get(smoker);
	}
	public String getMaritialStatus() {
		return Defaulter.get(maritialStatus);
	}
	public String getPets() {
		return Defaulter.get(pets);
	}
	public String getPersonalCite() {
		return Defaulter.get(personalCite);
	}
	public AboutMe[] getAboutMe() {
		return aboutMe;
	}
	public boolean getIdcheck() {
        return Defaulter.get(idcheck);
    }
    public boolean getOnline() {
        return Defaulter.get(online);
    }
    public int getMatchingPoints() {
        // Any NullPointerException from the call is caught, including one when howWeMatch is null,
        // and 0 is returned.
        int match = 0;
        try {
            match = getHowWeMatch().getMatchingPoints();
        } catch (NullPointerException e) {}
        return match;
    }
    public HowWeMatch getHowWeMatch() {
        return howWeMatch;
    }

	public String getBackgroundImage() {
		return Defaulter.get(backgroundImage);
	}

	public String getStatus() {
		return Defaulter.get(status);
	}

	/**
     * i.e. 170cm, schlank
     */
    public String getBody() {
        // A null body gives "". A null body type also gives "", because the exception discards the
        // height already built. An empty type gives just the height, for example "170cm".
        String result;
        try {
            result = body.getHeight() + "cm";

            String type = body.getBodyType();
            if (!type.isEmpty()) {
                result += ", " + type;
            }
        } catch (NullPointerException e) {
            result = "";
        }
        return result;
    }

    public String getOccupation() {
		return Defaulter.get(occupation);
	}

	/**
     * i.e. Abitur, Studium
     */
    public String getEducation() {
        // As in getBody, a null title discards the highest education already read, and the result
        // is "".
        String result;
        try {
            result = education.getHighestEducation();

            String title = education.getTitle();
            if (!title.isEmpty()) {
                result += ", " + title;
            }
        } catch (NullPointerException e) {
            result = "";
        }
        return result;
    }
    public Gender getGender() {
        // Null when gender is unset or matches no Gender constant.
        Gender gender = null;
        try {
            gender = Gender.valueOf(this.gender);
        } catch (Exception e) {}
        return gender;
    }
    public Interest[] getInterests() {
        return interests;
    }
    public String getLanguages() {
        String value = Defaulter.get(languages);
        if(!value.isEmpty())
            value = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_info_languages) + " " + value;
		return value;
	}
   
    public PictureURL[] getPictureURLs() {
        return pictureURLs;
    }

    public String getPictureURL() {
		String url = null;
		// Only the first entry counts. A null or empty array, or a null first element, falls back
		// to the default.
		if(pictureURLs!=null && pictureURLs.length>0 && pictureURLs[0]!=null)
			url = pictureURLs[0].getUrl();
		return Defaulter.get(url);
	}


    public String getKids() {
        String result;
        String nokids = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_info_nokids);
        try {
            String format;
            // A total of 0 picks the no-kids text. Otherwise an at-home count of 0 picks the
            // out-of-home text, and anything else picks the at-home text. For example, total 3
            // with 1 at home picks the at-home text.
            if (kids.getTotal() == 0) {
                format = nokids;
            } else if (kids.getAtHome() == 0) {
                format = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_info_kidsoutofhome);
            } else {
                format = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_info_kidsathome);
            }
            // The format always receives total first, then at-home count. A null kids object falls
            // through to the no-kids text.
            result = String.format(format, kids.getTotal(), kids.getAtHome());
        } catch (NullPointerException e) {
            result = nokids;
        }
        return result;
    }

	public int getAge() {
		return Defaulter.get(age);
	}

	public String getLocation() {
        String result;
        try {
            // For region R, zip Z and maxDistance 50 this gives "R (Z) <50 km". A maxDistance of 0
            // or less omits the distance part.
            result = location.getRegion() + " (" + location.getZip() + ")";
            if (location.getMaxDistance() > 0) {
                result += " <" + location.getMaxDistance() + " km";
            }
        } catch (NullPointerException e) {
            result = "";
        }
        return result;
    }

    public String getDisplayName() {
		return Defaulter.get(displayName);
	}

	/**
	 * Falls back to the occupation when no display name is set.
	 */
	public String getCalculatedDisplayName(){
		String displayName = getDisplayName();
		// TextUtils.isEmpty covers both null and "", so either falls back to the occupation.
		if(TextUtils.isEmpty(displayName))
			displayName = getOccupation();
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMyProfilePictureUrl() {
		return Defaulter.get(myProfilePictureUrl);
	}
}
