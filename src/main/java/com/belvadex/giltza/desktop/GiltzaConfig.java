/*
 * Settings holder the caller fills before passing it to GiltzaClient, which reads the base URL,
 * client id, scopes, acr values, key store path, window title, icon and frame size from it.
 */
package com.belvadex.giltza.desktop;

public class GiltzaConfig {

	/**
	 * Base URL from which GiltzaClient derives the auth-server, redirect, logout and resources
	 * endpoints.
	 */
	private String trustedxBaseUrl;
	private String redirectUri;
	private String clientId;
	private String scopeAuth;
	private String scopeSign;
	private String acrValues;
	private String keyStorePath;
	private String windowTitle;
	private String windowIconImage;
	private int windowFrameWidth;
	private int windowFrameHeight;

	public String getTrustedxBaseUrl() {
		return trustedxBaseUrl;
	}

	public void setTrustedxBaseUrl(String trustedxBaseUrl) {
		this.trustedxBaseUrl = trustedxBaseUrl;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getScopeAuth() {
		return scopeAuth;
	}

	public void setScopeAuth(String scopeAuth) {
		this.scopeAuth = scopeAuth;
	}

	public String getScopeSign() {
		return scopeSign;
	}

	public void setScopeSign(String scopeSign) {
		this.scopeSign = scopeSign;
	}

	public String getAcrValues() {
		return acrValues;
	}

	public void setAcrValues(String acrValues) {
		this.acrValues = acrValues;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}

	public String getWindowIconImage() {
		return windowIconImage;
	}

	public void setWindowIconImage(String windowIconImage) {
		this.windowIconImage = windowIconImage;
	}

	/**
	 * Returns a fresh two-element array on each call, width at index 0 and height at index 1;
	 * changing it leaves the config untouched.
	 */
	public int[] getWindowFrameSize() {
		return new int[] { windowFrameWidth, windowFrameHeight };
	}

	/**
	 * Both dimensions are set together; if never called, both stay at the int default of 0.
	 */
	public void setWindowFrameSize(int windowFrameWidth, int windowFrameHeight) {
		this.windowFrameWidth = windowFrameWidth;
		this.windowFrameHeight = windowFrameHeight;
	}
}
