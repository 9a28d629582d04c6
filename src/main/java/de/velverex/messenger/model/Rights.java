/*
 * Permission flags from a response, each treated as allowed when it was not sent.
 * isFreetextAllowed also returns true for premium members when the flag is false. Because ||
 * short-circuits, it reaches the app singleton only in that case.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;
import de.velverex.messenger.app.VelverexMessengerApp;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Rights implements Serializable {
	private Boolean pictureRelease;
	private Boolean like;
	private Boolean freetext;
	private Boolean smile;
	private Boolean funMatch;

	public boolean isPictureReleaseAllowed() {
		return Defaulter.get(pictureRelease, true);
	}

	public boolean isLikeAllowed() {
		return Defaulter.get(like, true);
	}

	public boolean isFreetextAllowed() {
		return Defaulter.get(freetext, true)  ||  VelverexMessengerApp.getInstance().isPremiumMember();
	}

	public boolean isSmileAllowed() {
		return Defaulter.get(smile, true);
	}

	public boolean isFunMatchAllowed() {
		return Defaulter.get(funMatch, true);
	}
	
}
