// Stand-in for the app's backend server: one member account with its profile and settings.
package de.velverex.standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class User {

	public String chiffre;
	public String login;
	public String password;
	/** Paid membership. Only test code sets this; nothing in the server does. */
	public boolean premium;
	/** userHasToAcceptValueCompensation: cleared by POST /userstatus/acceptvaluecompensation. */
	public boolean valueCompensation;
	/** ACTIVE, INACTIVE or DELETED. */
	public String state = "ACTIVE";
	public String channel;
	public boolean online;
	public Date lastLogin;
	public Date registered;
	public String seeks;
	public double lat;
	public double lon;
	public String country;
	public int region;
	public int income;
	public int educationLevel;
	public String smoking;
	public Set<String> interests = new HashSet<String>();
	public Set<String> habits = new HashSet<String>();
	public int[] personality = new int[0];
	public List<String> pictures = new ArrayList<String>();
	public int publicPictures;
	/** The profile fields that do not depend on the viewer (Profile model names). */
	public JsonObject profile;
	public JsonObject searchSettings;
	int failedLogins;
	long loginBlockedUntil;

	int age() {
		return profile.has("age") ? profile.get("age").getAsInt() : 0;
	}

	String gender() {
		return profile.has("gender") ? profile.get("gender").getAsString() : "MALE";
	}

	String name() {
		return profile.has("displayName") ? profile.get("displayName").getAsString() : chiffre;
	}

	int height() {
		return profile.has("body") ? profile.getAsJsonObject("body").get("height").getAsInt() : 0;
	}

	int kids(String field) {
		JsonObject kids = profile.getAsJsonObject("kids");
		return kids != null && kids.has(field) ? kids.get(field).getAsInt() : 0;
	}

	boolean active() {
		return "ACTIVE".equals(state);
	}
}
