/*
 * Holds the result of an authentication: an access token and the user info as a raw string. Both
 * are filled either by the two-argument constructor or by the setters.
 */
package com.belvadex.giltza.desktop.model;

public class GiltzaAuthData {

	private AccessToken accesstoken;
	private String userInfo;

	public GiltzaAuthData() {

	}

	public GiltzaAuthData(AccessToken accesstoken, String userInfo) {
		this.accesstoken = accesstoken;
		this.userInfo = userInfo;
	}

	public AccessToken getAccesstoken() {
		return accesstoken;
	}

	public void setAccesstoken(AccessToken accesstoken) {
		this.accesstoken = accesstoken;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

}
