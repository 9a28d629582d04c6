/*
 * Holds the OAuth2 token response that JsonUtils parses from JSON: access and refresh tokens, push
 * subscribe key and channel, and account flags. Boxed field types let absent values stay null, and
 * every getter passes its field through Defaulter.get instead of returning it directly.
 */
package de.velverex.messenger.oauth;

import de.elvivio.model.Defaulter;

/**
 * OAUTH2 response used for authentication.
 */
public class OAuthResponse {

	/**
	 * Do not change fields names!
	 */
	private String access_token;
	private String token_type;
	private String scope;
	private String refresh_token;
	private Long expires_in;
	private String subscribeKey;
	private String channel;
	private String chiffre;

	private Boolean premium;
	private Boolean userHasToAcceptValueCompensation;

	public String getAccessToken() {
		return Defaulter.get(access_token);
	}

	public String getTokenType() {
		return Defaulter.get(token_type);
	}

	public String getScope() {
		return Defaulter.get(scope);
	}

	public String getRefreshToken() {
		return Defaulter.get(refresh_token);
	}

	public long getValidityDuration() {
		return Defaulter.get(expires_in);
	}

	public String getSubscribeKey() {
		return Defaulter.get(subscribeKey);
	}

	public String getChannel() {
		return Defaulter.get(channel);
	}

	public String getChiffre() {
		return Defaulter.get(chiffre);
	}

	public boolean isPremium() {
		// Only this getter passes a second argument, true, to Defaulter.get.
		return Defaulter.get(premium, true);
	}

	public boolean needsApproval() {
		// Reads the userHasToAcceptValueCompensation field.
		return Defaulter.get(userHasToAcceptValueCompensation);
	}

}
