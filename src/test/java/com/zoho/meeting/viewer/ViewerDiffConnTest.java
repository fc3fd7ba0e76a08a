package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A class of its own, so that the redirect meets the viewer's very first connection rather than
 * one made after the shared viewer of ViewerConnectTest.
 */
class ViewerDiffConnTest {

	/** The gateway redirects: the viewer connects again to the named host, same port, with START. */
	@Test
	@Timeout(30)
	void diffConnReconnectsToTheNamedHostStartingWithStart() throws Exception {
		ViewerHarness h = new ViewerHarness();
		// Set before start, so the first GWADDR answer already redirects to 127.0.0.1.
		h.gateway.setDiffConn("127.0.0.1");
		h.start(ViewerHarness.KEY);
		// Nothing may come before START on the redirected connection, so the prefix is empty.
		assertEquals("START", h.expect(""));
		assertEquals("EMAIL " + ViewerHarness.EMAIL, h.expect("EMAIL"));
		assertEquals("127.0.0.1", h.meeting.getGatewayHost());
		h.gateway.present("ECHO");
		assertEquals("ECHO", h.expect("ECHO"));
		h.gateway.stop();
	}
}
