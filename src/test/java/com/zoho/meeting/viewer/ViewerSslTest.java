package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Security;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ViewerSslTest {

	@Test
	@Timeout(30)
	void viewerReachesTheGatewayOverSsl() throws Exception {
		// The viewer's only suite is disabled by default; this JVM (one per test class) has not
		// used TLS yet, so the setting takes effect
		Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3");
		ViewerHarness h = new ViewerHarness();
		h.ssl = true;
		h.start(ViewerHarness.KEY);
		assertEquals("EMAIL " + ViewerHarness.EMAIL, h.expect("EMAIL"));
		// The viewer is expected to return the presenter's ECHO line unchanged, so data also flows
		// from the gateway to the viewer.
		h.gateway.present("ECHO");
		assertEquals("ECHO", h.expect("ECHO"));
		h.gateway.stop();
	}
}
