package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ViewerConnectTest {

	@Test
	void viewerStartedFromSettingsReachesTheGateway() throws Exception {
		ViewerHarness h = new ViewerHarness().start(ViewerHarness.KEY);
		assertEquals("KEY " + ViewerHarness.KEY, h.expect("KEY"));
		assertEquals("EMAIL " + ViewerHarness.EMAIL, h.expect("EMAIL"));
		h.gateway.present("ECHO");
		assertEquals("ECHO", h.expect("ECHO"));
		h.gateway.stop();
	}
}
