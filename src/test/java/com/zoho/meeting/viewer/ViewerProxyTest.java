package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.zoho.meeting.common.ProxyCredentialsDialog;

/** The viewer behind an HTTP proxy that wants Basic credentials (tinyproxy). */
class ViewerProxyTest {
	/**
	 * The gateway's name: the proxy's resolver (C library) reads it as 127.0.0.1, Java's does not
	 * know it, so the viewer's direct connection fails and it turns to the proxy.
	 */
	private static final String GATEWAY = "0x7f000001";

	@Test
	@Timeout(60)
	void proxyRefusingTheViewerBringsUpTheCredentialsDialogAndTheViewerGetsThrough() throws Exception {
		// The test only proves something if Java cannot resolve the name, so it fails early when
		// Java can.
		assertThrows(UnknownHostException.class, () -> InetAddress.getByName(GATEWAY));
		ViewerHarness h = new ViewerHarness();
		int gatewayPort = h.gateway.startGateway(0);
		int proxyPort;
		// The socket is closed again before tinyproxy binds the port.
		try (ServerSocket s = new ServerSocket(0)) {
			proxyPort = s.getLocalPort();
		}
		File conf = new File(h.home, "tinyproxy.conf");
		// ConnectPort allows CONNECT only to the gateway's port; BasicAuth sets the credentials
		// that the dialog enters.
		Files.writeString(conf.toPath(), "Listen 127.0.0.1\nPort " + proxyPort + "\nBasicAuth user pass\nConnectPort " + gatewayPort + "\n");
		// -d keeps tinyproxy in the foreground, so destroy stops it; its output goes to
		// tinyproxy.log in home.
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(h.home, "tinyproxy.log")).start();
		try {
			// Polls until tinyproxy accepts connections, so the viewer does not start before the
			// proxy listens.
			ViewerHarness.await(() -> {
				try (Socket s = new Socket("127.0.0.1", proxyPort)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			}, "tinyproxy");
			// settings.conf names the gateway, connection.conf the proxy (no credentials yet)
			h.writeSettings(GATEWAY, gatewayPort);
			Files.writeString(new File(h.home, "connection.conf").toPath(), "ProxyHost=127.0.0.1\nProxyPort=" + proxyPort + "\n");
			h.startViewer(ViewerHarness.KEY);

			// The viewer's first request carries "Proxy-Authorization: Basic null"; tinyproxy answers
			// 401 (407 only when the header is missing), and the viewer asks on its next attempt
			ProxyCredentialsDialog dialog = ViewerHarness.answerProxyDialog("user", "pass");
			// The dialog shows the proxy port that connection.conf names.
			assertEquals(String.valueOf(proxyPort), dialog.getProxyPort());
			assertEquals("EMAIL " + ViewerHarness.EMAIL, h.expect("EMAIL"));
			// Shows that the connection went through the proxy and not direct.
			assertTrue(h.meeting.isProxyUsed());
			h.gateway.present("ECHO");
			assertEquals("ECHO", h.expect("ECHO"));
		} finally {
			// Done in finally, so a failed assertion does not leave tinyproxy running.
			proxy.destroy();
			h.gateway.stop();
		}
	}
}
