/*
 * Stand-in for the hosting server's Util (com.adventnet.mycomputer.common): the host name of this
 * relay, and whether the relay on a given host answers on the non-SSL port (the system property
 * "filetransfer.nonSslPort", default 8664).
 */
package com.adventnet.mycomputer.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Util {
	public static final String NON_SSL_PORT_PROPERTY = "filetransfer.nonSslPort";
	private static final int CONNECT_TIMEOUT = 2000;
	private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			LOGGER.log(Level.WARNING, "Local host name not known, using localhost", uhe);
			return "localhost";
		}
	}

	/**
	 * True when a TCP connection to the relay's non-SSL port on that host opens in time.
	 */
	public static boolean isGatewayAlive(String gatewayName) {
		int port = Integer.getInteger(NON_SSL_PORT_PROPERTY, 8664);
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(gatewayName, port), CONNECT_TIMEOUT);
			return true;
		} catch (IOException ioe) {
			LOGGER.log(Level.FINE, "Gateway " + gatewayName + ":" + port + " not reached", ioe);
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException ioe) {
				LOGGER.log(Level.FINE, "Problem closing the probe socket", ioe);
			}
		}
	}
}
