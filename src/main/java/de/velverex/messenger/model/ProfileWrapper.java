/*
 * Pairs a profile, which may be null, with rights. A missing rights object is replaced by a new
 * Rights with every permission allowed.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ProfileWrapper implements Serializable {
    private Profile profile;
	private Rights rights;

    public Profile getProfile() {
        return profile;
    }

	public Rights getRights() {
		return Defaulter.get(rights, new Rights());
	}

}
