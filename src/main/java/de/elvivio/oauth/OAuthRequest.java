/*
 * Holds the parameters of an OAuth2 token request as plain fields with accessors and no logic.
 * Only the field names carry the wire keys: renaming a field changes the body, while renaming an
 * accessor does not.
 */
package de.elvivio.oauth;

/**
 * OAUTH2 token request. The field names are the keys of the JSON body.
 */
public class OAuthRequest {

	/**
	 * The grant type decides which other fields matter, for example username and password for a
	 * password grant or refresh_token for a refresh. Fields never set stay null.
	 */
	private String grant_type;
	private String username;
	private String password;
	private String refresh_token;
	private String client_id;
	private String client_secret;
	private String response_type;
	/**
	 * The only camelCase field, so its key is written as installationId.
	 */
	private String installationId;

	public String getGrantType() {
		return grant_type;
	}

	public void setGrantType(String grantType) {
		this.grant_type = grantType;
	}

	public String getUserName() {
		return username;
	}

	public void setUserName(String userName) {
		this.username = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRefreshToken() {
		return refresh_token;
	}

	public void setRefreshToken(String refreshToken) {
		this.refresh_token = refreshToken;
	}

	public String getClientId() {
		return client_id;
	}

	public void setClientId(String clientId) {
		this.client_id = clientId;
	}

	public String getClientSecret() {
		return client_secret;
	}

	public void setClientSecret(String clientSecret) {
		this.client_secret = clientSecret;
	}

	public String getResponseType() {
		return response_type;
	}

	public void setResponseType(String responseType) {
		this.response_type = responseType;
	}

	public String getInstallationId() {
		return installationId;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}
}
