package com.belvadex.giltza.desktop.model;

/**
 * Access token returned by the OAuth2 token endpoint. The token itself is sent as the Bearer
 * credential of the resource calls.
 */
public class AccessToken {

	private String scope;
	private String tokenGiltza;
	private String tokenType;
	private int expiresIn;

	public AccessToken(String scope, String tokenGiltza, String tokenType, int expiresIn) {
		this.scope = scope;
		this.tokenGiltza = tokenGiltza;
		this.tokenType = tokenType;
		this.expiresIn = expiresIn;
	}

	public String getTokenGiltza() {
		return tokenGiltza;
	}

}
