/*
 * Runs a small HTTP proxy inside the test, serving each accepted socket on its own thread. That
 * thread reads the request's header lines, records the Proxy-Authorization line in a queue, and
 * then closes or refuses the request, answers 407, or answers 200 and relays bytes both ways to
 * the gateway. ViewerProxyReconnectTest also sets the static countdown and refusal, to drop or
 * refuse chosen requests. This test checks that the first request carries a null credential, that
 * the dialog appears, and that the next request carries what was typed.
 */
package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;


/** A proxy that answers 407 to wrong credentials: the viewer asks the user and sends the answer. */
class ViewerProxyAuthTest {
	/**
	 * Serve threads fill it and the test polls it with a timeout, so a blocking queue is used
	 * rather than a plain list.
	 */
	private final BlockingQueue<String> authorizations = new LinkedBlockingQueue<String>();
	/** Counts CONNECTs down: the one that reaches 0 gets refusal, or is closed unanswered when that is null. */
	static final AtomicInteger countdown = new AtomicInteger();
	static volatile String refusal;

	/** Answers CONNECT with 407 unless the credentials are user:pass, then relays to the gateway. */
	void proxy(ServerSocket server, int gatewayPort) {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				new Thread(() -> serve(client, gatewayPort)).start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private void serve(Socket client, int gatewayPort) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String line, authorization = "";
			// The headers end at the first empty line. A missing header leaves authorization
			// empty, which never equals the accepted value.
			while ((line = in.readLine()) != null && !line.isEmpty()) {
				if (line.startsWith("Proxy-Authorization:")) authorization = line;
			}
			authorizations.add(authorization);
			OutputStream out = client.getOutputStream();
			// Every request decrements the count, so from 0 it goes negative and never reaches 0
			// again. Only the request that takes it from 1 to 0 is singled out.
			if (countdown.decrementAndGet() == 0) {
				if (refusal == null) client.close(); else out.write(refusal.getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			if (!authorization.equals("Proxy-Authorization: Basic dXNlcjpwYXNz")) {
				out.write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			Socket gateway = new Socket("127.0.0.1", gatewayPort);
			relay(client.getInputStream(), gateway.getOutputStream());
			relay(gateway.getInputStream(), out);
		} catch (Exception e) {
		}
	}

	private static void relay(InputStream in, OutputStream out) {
		Thread t = new Thread(() -> {
			try {
				in.transferTo(out);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	@Timeout(60)
	void proxyAnswering407BringsUpTheDialogAndItsAnswerGoesOut() throws Exception {
		ViewerHarness h = new ViewerHarness();
		int gatewayPort = h.gateway.startGateway(0);
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> proxy(server, gatewayPort)).start();
			// Java does not know this name, so the direct connection fails and the proxy is used
			h.writeSettings("0x7f000001", gatewayPort);
			Files.writeString(new File(h.home, "connection.conf").toPath(), "ProxyHost=127.0.0.1\nProxyPort=" + server.getLocalPort() + "\n");
			h.startViewer(ViewerHarness.KEY);

			assertEquals("Proxy-Authorization: Basic null", authorizations.poll(15, TimeUnit.SECONDS));
			ViewerHarness.answerProxyDialog("user", "pass");
			assertEquals("Proxy-Authorization: Basic dXNlcjpwYXNz", authorizations.poll(15, TimeUnit.SECONDS));
			assertEquals("EMAIL " + ViewerHarness.EMAIL, h.expect("EMAIL"));
		} finally {
			h.gateway.stop();
		}
	}
}
