/*
 * Runs one viewer, started once before all tests, through ordered tests that share it and its
 * gateway. Each test changes what the gateway answers and drops the link with BYE, then waits for
 * the viewer's EMAIL line and an ECHO round trip. The order matters because each test starts from
 * the state the previous one left, and the last one leaves the viewer stopped.
 */
package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import standin.GatewayStandIn;

/**
 * One viewer through its connection jobs, in order: SAMECONN, a dropped link, RECONNECT LATER, GWADDR
 * answered with another line after a DIFFCONN, and last INVALID KEY (after which the viewer stays
 * off). DIFFCONN: ViewerDiffConnTest.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class ViewerConnectTest {
	private static ViewerHarness h;
	private static GatewayStandIn gw;

	@BeforeAll
	static void startViewer() throws Exception {
		h = new ViewerHarness().start(ViewerHarness.KEY);
		gw = h.gateway;
	}

	@AfterAll
	static void stopGateway() {
		gw.stop();
	}

	/** Presents ECHO until the viewer answers it: the viewer is in again. */
	private static void awaitViewerIn() throws Exception {
		// Up to 30 tries of 500 ms, about 15 s in all, so an ECHO presented before the viewer is
		// back does not end the wait.
		for (int i = 0; i < 30; i++) {
			gw.present("ECHO");
			if (gw.awaitLine("ECHO", 500) != null) {
				return;
			}
		}
		fail("viewer did not come back");
	}

	@Test
	@Order(1)
	void viewerStartedFromSettingsReachesTheGatewayWithSameConn() throws Exception {
		// An empty prefix takes the very first line sent, which must be the version line and not
		// START.
		assertEquals("VERSION M5", h.expect(""), "no START after SAMECONN");
		assertEquals("KEY " + ViewerHarness.KEY, h.expect("KEY"));
		assertEquals("EMAIL " + ViewerHarness.EMAIL, h.expect("EMAIL"));
		gw.present("ECHO");
		assertEquals("ECHO", h.expect("ECHO"));
	}

	@Test
	@Order(2)
	void droppedLinkLeadsToAReconnect() throws Exception {
		gw.present("BYE");
		h.expect("EMAIL");
		awaitViewerIn();
	}

	@Test
	@Order(3)
	void reconnectLaterLeadsToAReconnect() throws Exception {
		File data = new File(h.home, "gateway-data.txt");
		File away = new File(h.home, "gateway-data.away");
		Files.move(data.toPath(), away.toPath());
		gw.present("BYE");
		h.expect("EMAIL"); // answered RECONNECT LATER: the data file is unreadable
		// Restored only after the refused attempt's EMAIL, so that attempt finds no data and a
		// later one is admitted.
		Files.move(away.toPath(), data.toPath());
		awaitViewerIn();
	}

	@Test
	@Order(4)
	void otherAnswerToGwAddrAfterADiffConnKeepsTheHostAndTheConnection() throws Exception {
		gw.setGwAddrAnswer("GWADDR localhost DIFFCONN");
		gw.present("BYE");
		h.expect("START");
		h.expect("EMAIL");
		// The first BYE moves the viewer to the host named by the DIFFCONN answer. After the
		// second BYE, the viewer gets an answer it does not expect and must still reconnect, with
		// localhost kept as its host.
		gw.setGwAddrAnswer("UNKNOWN COMMAND");
		gw.present("BYE");
		assertEquals("EMAIL " + ViewerHarness.EMAIL, h.expect("EMAIL"));
		gw.setGwAddrAnswer(null);
		assertEquals("localhost", h.meeting.getGatewayHost());
		awaitViewerIn();
	}

	@Test
	@Order(5)
	void invalidKeyShowsItsDialogAndStopsTheViewer() throws Exception {
		File data = new File(h.home, "gateway-data.txt");
		File other = new File(h.home, "other-data.txt");
		// The replacement data file lists only meeting 555, so the viewer's key is unknown on its
		// next connect.
		Files.writeString(other.toPath(), "meeting 555 presenter@example.com Another\n");
		Files.move(other.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		gw.present("BYE");
		h.expect("EMAIL");
		assertTrue(ViewerHarness.closeMessage().startsWith("Access key supplied is invalid!"));
		assertNull(gw.awaitLine("EMAIL", 2000), "a rejected viewer does not reconnect");
	}
}
