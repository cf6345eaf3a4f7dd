package com.belvadex.giltza.desktop;

/**
 * Proxy that the library's HTTP calls go through. The port is text, as HttpConnectionManager
 * turns it into a number on each request.
 */
public class GiltzaProxy {

	private String proxyIp;
	private String proxyPort;
	private String proxyScheme;

	public GiltzaProxy(String proxyIp, String proxyPort, String proxyScheme) {
		this.proxyIp = proxyIp;
		this.proxyPort = proxyPort;
		this.proxyScheme = proxyScheme;
	}

	public String getProxyIp() {
		return proxyIp;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public String getProxyScheme() {
		return proxyScheme;
	}

}
