/*
 * Stand-in for the browser plug-in's proxy API (com.sun.java.browser.net.ProxyService), which is
 * not part of the JDK. It answers from java.net.ProxySelector.getDefault(): an empty array when
 * the address is reached directly.
 */
package com.sun.java.browser.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProxyService {
	public static ProxyInfo[] getProxyInfo(URL url) throws Exception {
		List<ProxyInfo> found = new ArrayList<ProxyInfo>();
		ProxySelector selector = ProxySelector.getDefault();
		if (selector != null) {
			for (Proxy proxy : selector.select(url.toURI())) {
				if (proxy.type() != Proxy.Type.DIRECT && proxy.address() instanceof InetSocketAddress) {
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					found.add(new ProxyInfo(address.getHostString(), address.getPort(), proxy.type() == Proxy.Type.SOCKS));
				}
			}
		}
		return found.toArray(new ProxyInfo[found.size()]);
	}
}
