/*
 * Holds the URLs of one signing process: the signature id URL, the process URL, the URL that sends
 * the user to authorization, and two lists for signed document URLs and their ids. The fields are
 * package-private, so classes in this package can read them without the getters.
 */
package com.belvadex.giltza.desktop.model;

import java.util.ArrayList;
import java.util.List;

public class SignerProcesses {

	String urlSignatureId;
	String urlSignatureProcess;
	String urlUserRedirectAuthorization;
	/**
	 * Both lists start empty only with the no-argument constructor; the full constructor and the
	 * setters replace them with whatever is passed, null included.
	 */
	List<String> urlSignedDocuments = new ArrayList<String>();
	List<String> urlSignedDocumentsId = new ArrayList<String>();

	public SignerProcesses() {

	}

	public SignerProcesses(String urlSignatureId, String urlSignatureProcess, String urlUserRedirectAuthorization,
			List<String> urlSignedDocuments, List<String> urlSignedDocumentsId) {
		super();
		this.urlSignatureId = urlSignatureId;
		this.urlSignatureProcess = urlSignatureProcess;
		this.urlUserRedirectAuthorization = urlUserRedirectAuthorization;
		// The lists are stored as given, so later changes the caller makes to them show up here.
		this.urlSignedDocuments = urlSignedDocuments;
		this.urlSignedDocumentsId = urlSignedDocumentsId;
	}

	public String getUrlSignatureId() {
		return urlSignatureId;
	}

	public void setUrlSignatureId(String urlSignatureId) {
		this.urlSignatureId = urlSignatureId;
	}

	public String getUrlSignatureProcess() {
		return urlSignatureProcess;
	}

	public void setUrlSignatureProcess(String urlSignatureProcess) {
		this.urlSignatureProcess = urlSignatureProcess;
	}

	public String getUrlUserRedirectAuthorization() {
		return urlUserRedirectAuthorization;
	}

	public void setUrlUserRedirectAuthorization(String urlUserRedirectAuthorization) {
		this.urlUserRedirectAuthorization = urlUserRedirectAuthorization;
	}

	public List<String> getUrlSignedDocuments() {
		return urlSignedDocuments;
	}

	public void setUrlSignedDocuments(List<String> urlSignedDocuments) {
		this.urlSignedDocuments = urlSignedDocuments;
	}

	public List<String> getUrlSignedDocumentsId() {
		return urlSignedDocumentsId;
	}

	public void setUrlSignedDocumentsId(List<String> urlSignedDocumentsId) {
		this.urlSignedDocumentsId = urlSignedDocumentsId;
	}

}
