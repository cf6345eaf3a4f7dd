package com.belvadex.giltza.desktop.model;

/**
 * Description and Base64 certificate of the user's server signing identity.
 */
public class GiltzaPublicCertData {

	private String description;
	private String certificate;

	public GiltzaPublicCertData(String description, String certificate) {
		this.description = description;
		this.certificate = certificate;
	}

	public String getDescription() {
		return description;
	}

	public String getCertificate() {
		return certificate;
	}

}
