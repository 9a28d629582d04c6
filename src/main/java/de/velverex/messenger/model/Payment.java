/*
 * Holds the paywall URL from a response, read through Defaulter.get like the other model getters.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

public class Payment {
	private String paywallUrl;

	public String getPaywallUrl() {
		return Defaulter.get(paywallUrl);
	}
}
