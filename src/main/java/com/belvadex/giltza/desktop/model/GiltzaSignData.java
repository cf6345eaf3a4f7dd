/*
 * Carries signed documents as a list of byte arrays. The constructor and the setter store the list
 * as given, and the getter returns it.
 */
package com.belvadex.giltza.desktop.model;

import java.util.List;

public class GiltzaSignData {

	private List<byte[]> docSignedList;

	public GiltzaSignData() {

	}

	public GiltzaSignData(List<byte[]> docSignedList) {
		this.setDocSignedList(docSignedList);
	}

	public List<byte[]> getDocSignedList() {
		return docSignedList;
	}

	public void setDocSignedList(List<byte[]> docSignedList) {
		this.docSignedList = docSignedList;
	}

}
