/*
 * One picture entry with its URL and description. Profile.getPictureURL reads the first entry's
 * url as the main picture.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

@SuppressWarnings("serial")
public class PictureURL implements Serializable {

    private String url;
	private String description;

	public String getDescription() {
		return Defaulter.get(description);
	}

	public String getUrl() {
		return Defaulter.get(url);
	}
}
