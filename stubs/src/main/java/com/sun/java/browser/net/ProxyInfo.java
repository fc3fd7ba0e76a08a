/*
 * Stand-in for the browser plug-in's proxy API (com.sun.java.browser.net.ProxyInfo), which is not
 * part of the JDK. It holds one proxy that ProxyService found for an address.
 */
package com.sun.java.browser.net;

public class ProxyInfo {
	private final String host;
	private final int port;
	private final boolean socks;

	public ProxyInfo(String host, int port, boolean socks) {
		this.host = host;
		this.port = port;
		this.socks = socks;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isSocks() {
		return socks;
	}
}
