package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import com.zoho.meeting.common.Meeting;

import standin.GatewayStandIn;

/**
 * Starts the gateway stand-in and a viewer the way the application does: settings.conf in a fresh
 * user home naming the stand-in, then Meeting.startMeeting as VIEWER. One per test JVM (the
 * viewer keeps static state).
 */
public class ViewerHarness {
	public static final String KEY = "123456789";
	public static final String EMAIL = "viewer@example.com";

	public final File home;
	public final GatewayStandIn gateway;
	public final Meeting meeting = new Meeting();
	/** Set before start: the gateway and the viewer speak SSL. */
	public boolean ssl;

	/** A stand-in gateway on a free port with one meeting KEY; not started yet. */
	public ViewerHarness() throws Exception {
		home = Files.createTempDirectory("viewer-home").toFile();
		System.setProperty("user.home", home.getPath());
		File data = new File(home, "gateway-data.txt");
		Files.writeString(data.toPath(), "meeting " + KEY + " presenter@example.com Weekly review\n"
				+ "setreqctrl PROMPT\nchaturl http://meeting.example/chat.jsp?meetingKey=\n");
		gateway = new GatewayStandIn("localhost", data);
	}

	/** Starts the gateway and the viewer, and waits until the gateway has let the viewer in. */
	public ViewerHarness start(String key) throws Exception {
		gateway.setSsl(ssl);
		int port = gateway.startGateway(0);
		Files.writeString(new File(home, "settings.conf").toPath(), "GatewayHost=localhost\nGatewayPort=" + port
				+ "\nWebServerPort=8080\nProductName=Meeting\nUseSSL=" + ssl + "\n");
		meeting.loadSettings(true);
		meeting.startMeeting(false, EMAIL, key, "VIEWER");
		return this;
	}

	/** The next line the viewer sent that starts with prefix. */
	public String expect(String prefix) throws InterruptedException {
		String line = gateway.awaitLine(prefix, 15000);
		assertNotNull(line, "viewer sent no " + prefix);
		return line;
	}
}
