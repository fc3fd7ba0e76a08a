/*
 * Runs the Meeting applet through AppletHost as a VIEWER against a GatewayStandIn on a local port,
 * with user.home pointed at a temporary folder. startApplet writes the gateway's data file, starts
 * it, and builds name=value parameters with six fixed ones first and any extra ones after. It then
 * waits for the gateway to receive KEY and EMAIL lines, checks that the applet has a center
 * component and sits in a JFrame, and returns the north panel. The tests find toolbar buttons by
 * tooltip, detect the logo through DebugGraphics logging, or poll the page AppletHost last showed.
 * After each test STOPMEET is sent, the gateway is stopped and the frame is disposed.
 */
package com.zoho.meeting.common;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.DebugGraphics;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AppletHost;
import standin.GatewayStandIn;

/**
 * The applet's jobs, run through the applet-host stand-in against the gateway stand-in.
 */
class AppletHostTest {
	private static final String KEY = "123456789";
	private static final String EMAIL = "viewer@example.com";
	private static File home;

	private GatewayStandIn gateway;
	private Meeting applet;

	@BeforeAll
	static void home() throws Exception {
		// Set once, before any Meeting exists, so settings.conf, connection.conf and the log files
		// that Meeting finds through user.home go into this folder.
		home = Files.createTempDirectory("applet-home").toFile();
		System.setProperty("user.home", home.getPath());
	}

	/**
	 * Starts a gateway and the applet as a VIEWER of KEY with EMAIL and these parameters (a later
	 * one of the same name wins); returns the applet's top panel.
	 */
	private JPanel startApplet(String... parameters) throws Exception {
		File data = new File(home, "gateway-data.txt");
		// One meeting line whose key equals KEY, the key the applet is started with.
		Files.writeString(data.toPath(), "meeting " + KEY + " presenter@example.com Weekly review\n");
		gateway = new GatewayStandIn("localhost", data);
		// Started with 0; the port it returns is the one passed to the applet as gatewayPort.
		int port = gateway.startGateway(0);
		// Six fixed slots come first; an extra parameter such as "webServerPort=8443" lands after
		// "webServerPort=8080" and, coming later, wins.
		String[] args = new String[parameters.length + 6];
		args[0] = "role=VIEWER";
		args[1] = "meetingKey=" + KEY;
		args[2] = "gatewayHost=localhost";
		args[3] = "gatewayPort=" + port;
		args[4] = "email=" + EMAIL;
		args[5] = "webServerPort=8080";
		System.arraycopy(parameters, 0, args, 6, parameters.length);
		applet = AppletHost.start(args);
		// Each wait allows up to 15000 ms; the KEY line is awaited before the EMAIL line.
		assertEquals("KEY " + KEY, gateway.awaitLine("KEY", 15000));
		assertEquals("EMAIL " + EMAIL, gateway.awaitLine("EMAIL", 15000));
		// The cast assumes the content pane uses a BorderLayout: the center holds the display and
		// the north holds the toolbar panel.
		BorderLayout layout = (BorderLayout) applet.getContentPane().getLayout();
		assertNotNull(layout.getLayoutComponent(BorderLayout.CENTER), "no display in the applet");
		assertTrue(SwingUtilities.getWindowAncestor(applet) instanceof JFrame);
		return (JPanel) layout.getLayoutComponent(BorderLayout.NORTH);
	}

	@AfterEach
	void stop() throws Exception {
		gateway.present("STOPMEET");
		gateway.stop();
		// The applet's frame is disposed after the gateway stops, so no window carries over into
		// the next test.
		SwingUtilities.getWindowAncestor(applet).dispose();
	}

	private static JButton button(JPanel top, String toolTip) {
		for (Component c : top.getComponents()) {
			if (c instanceof JButton && toolTip.equals(((JButton) c).getToolTipText())) {
				return (JButton) c;
			}
		}
		// null when no button has that tooltip; chatZeroHidesChat relies on this to detect a
		// hidden Chat button.
		return null;
	}

	/** Whether painting the top panel draws an image at the logo's place with this width. */
	private static boolean drawsLogo(final JPanel top, int width) throws Exception {
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DebugGraphics.setLogStream(new PrintStream(log, true));
				// Paints onto a 200x35 image; with LOG_OPTION each drawing call is written to the
				// log stream as text.
				DebugGraphics g = new DebugGraphics(new BufferedImage(200, 35, BufferedImage.TYPE_INT_ARGB).createGraphics());
				g.setDebugOptions(DebugGraphics.LOG_OPTION);
				top.paint(g);
			}
		});
		// Looks for an image drawn at x 2 spanning the full 35 pixel height: 120 wide for the
		// normal logo, 40 for the embedded one.
		return log.toString().contains("[x=2,y=0,width=" + width + ",height=35]");
	}

	@Test
	void appletShowsTheViewerWithThePageParameters() throws Exception {
		JPanel top = startApplet("productName=ZM");
		assertTrue(drawsLogo(top, 120), "no product logo");
		assertTrue(button(top, "Participants List").isEnabled());
		assertTrue(button(top, "Chat").isEnabled());
		assertTrue(button(top, "Request control").isEnabled());
	}

	@Test
	void embedDisablesParticipantsChatAndControlAndDrawsTheSmallLogo() throws Exception {
		JPanel top = startApplet("productName=ZM", "embed=true");
		assertTrue(drawsLogo(top, 40), "no small logo");
		assertFalse(button(top, "Participants List").isEnabled());
		assertFalse(button(top, "Chat").isEnabled());
		assertFalse(button(top, "Request control").isEnabled());
	}

	@Test
	void chatZeroHidesChat() throws Exception {
		JPanel top = startApplet("productName=Meeting", "chat=0");
		assertNull(button(top, "Chat"));
		assertNotNull(button(top, "Request control"));
	}

	@Test
	void stopMeetShowsTheClosePage() throws Exception {
		startApplet("webServerPort=8443", "productName=Meeting", "urlScheme=https");
		// Built from urlScheme https, gatewayHost localhost and webServerPort 8443, which
		// overrides the fixed 8080.
		String close = "https://localhost:8443/meetings/login/close.jsp";
		gateway.present("STOPMEET");
		// Polls every 100 ms, up to 100 times, about 10 seconds; String.valueOf turns a null into
		// "null", so the comparison does not throw before a page is shown.
		for (int i = 0; i < 100 && !close.equals(String.valueOf(AppletHost.lastShown)); i++) {
			Thread.sleep(100);
		}
		assertEquals(close, String.valueOf(AppletHost.lastShown));
	}
}
