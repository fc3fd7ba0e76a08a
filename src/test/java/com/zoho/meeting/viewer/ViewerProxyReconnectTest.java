/*
 * Shares one viewer and one proxy from ViewerProxyAuthTest across tests that must run in order,
 * because the first test creates both. connection.conf carries the credentials, so the proxy lets
 * requests through except the one that brings its countdown to 0, which it drops or refuses. Each
 * test then expects a fresh EMAIL line to show that the viewer got through.
 */
package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * In order, a viewer that has the proxy's credentials goes through requests that ViewerProxyAuthTest's
 * proxy drops or refuses, and connects again each time.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewerProxyReconnectTest {
	private static ViewerHarness viewer;
	private static ServerSocket proxyServer;

	@AfterEach
	void refuseNoMore() {
		// At 0, later requests decrement below zero and are never singled out, so a reconnect
		// after the test is not refused.
		ViewerProxyAuthTest.countdown.set(0);
	}

	@AfterAll
	static void stop() throws Exception {
		viewer.gateway.stop();
		proxyServer.close();
	}

	@Test
	@Order(1)
	@Timeout(60)
	void proxyClosingTheFirstRequestUnansweredLeadsToAReconnect() throws Exception {
		viewer = new ViewerHarness();
		proxyServer = new ServerSocket(0);
		int gatewayPort = viewer.gateway.startGateway(0);
		new Thread(() -> new ViewerProxyAuthTest().proxy(proxyServer, gatewayPort)).start();
		viewer.writeSettings("0x7f000001", gatewayPort);
		Files.writeString(new File(viewer.home, "connection.conf").toPath(), "ProxyHost=127.0.0.1\nProxyPort="
				+ proxyServer.getLocalPort() + "\nProxyUsername=user\nProxyPassword=cGFzcw==\n");
		ViewerProxyAuthTest.countdown.set(1);
		viewer.startViewer(ViewerHarness.KEY);
		assertEquals("EMAIL " + ViewerHarness.EMAIL, viewer.expect("EMAIL"));
	}

	@Test
	@Order(2)
	@Timeout(60)
	void proxyRefusingTheReconnectIsTriedAgain() throws Exception {
		ViewerProxyAuthTest.refusal = "HTTP/1.0 407 Proxy Authentication Required\r\n\r\n";
		ViewerProxyAuthTest.countdown.set(1);
		viewer.gateway.present("BYE");
		assertEquals("EMAIL " + ViewerHarness.EMAIL, viewer.expect("EMAIL"));
	}

	/** The second CONNECT of the reconnect, to the host the gateway names, is refused. */
	@Test
	@Order(3)
	@Timeout(60)
	void proxyRefusingTheReconnectAfterADiffConnIsTriedAgain() throws Exception {
		viewer.gateway.setGwAddrAnswer("GWADDR 127.0.0.1 DIFFCONN");
		// A count of 2 lets one request pass first; the refusal is still the 407 set by the
		// previous test.
		ViewerProxyAuthTest.countdown.set(2);
		viewer.gateway.present("BYE");
		assertEquals("EMAIL " + ViewerHarness.EMAIL, viewer.expect("EMAIL"));
	}
}
