package com.belvadex.giltza.desktop.model;

/**
 * One document to sign: its file name, MIME type, bytes and the signers JSON array as text.
 */
public class FileInput {

	private String name;
	private String mimeType;
	private byte[] content;
	private String json;

	public FileInput(String name, String mimeType, byte[] content, String json) {
		this.name = name;
		this.mimeType = mimeType;
		this.content = content;
		this.json = json;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getContent() {
		return content;
	}

	public String getJson() {
		return json;
	}

}
