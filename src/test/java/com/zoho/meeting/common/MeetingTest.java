/*
 * Each test points user.home at a fresh JUnit temporary folder and puts the old value back
 * afterwards, so Meeting and LoginClient read and write their files there. One test stores a login
 * through LoginClient and proxy settings through Meeting, then reads everything back with a second
 * Meeting. Another reads with no files present and expects the defaults and nulls. The last copies
 * a sample JavaConf.xml and reads the server names and API key from it.
 */
package com.zoho.meeting.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import biz.source_code.base64Coder.Base64Coder;

/**
 * Settings, remembered login and JavaConf.xml as Meeting reads them from the user home directory
 * (the user.home property, pointed at a temporary folder here).
 */
@Timeout(60)
class MeetingTest {

	/**
	 * A relative path, resolved against the working directory of the test run, holding the sample
	 * settings.conf and JavaConf.xml.
	 */
	private static final Path SAMPLE_CONF = Paths.get("conf");

	@TempDir
	Path home;

	/**
	 * Holds the real user.home so that restoreHome can put it back after every test.
	 */
	private String savedHome;

	@BeforeEach
	void redirectHome() {
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restoreHome() {
		// closeLogger is called while user.home still names the temporary folder, before the
		// property is restored.
		new Meeting().closeLogger();
		System.setProperty("user.home", savedHome);
	}

	@Test
	void storedLoginAndProxySettingsReadBack() throws Exception {
		Files.copy(SAMPLE_CONF.resolve("settings.conf"), home.resolve("settings.conf"));
		final LoginClient[] client = new LoginClient[1];
		SwingUtilities.invokeAndWait(() -> client[0] = new LoginClient());
		try {
			client[0].storeLoginUsernamePassword("user@example.com", "secret");
		} finally {
			// Runs in finally so the window is disposed on the event thread even if storing the
			// login throws.
			SwingUtilities.invokeAndWait(() -> client[0].dispose());
		}
		Meeting meeting = new Meeting();
		meeting.setProxyPassword("proxypass");
		// The password is passed through getProxyPassword before it is stored. The checks below
		// decode the password and the user:password pair with Base64Coder, so both are read back
		// in encoded form.
		meeting.storeSettings("127.0.0.1", "3128", "proxyuser", meeting.getProxyPassword());

		Meeting next = new Meeting();
		next.loadSettings(true);
		assertEquals("localhost", next.getGatewayHost());
		assertEquals("9000", next.getGatewayPort());
		assertEquals("8080", next.getWebServerPort());
		assertFalse(next.isSSLEnabled());
		assertEquals("user@example.com", next.getLoginUsername());
		assertEquals("secret", next.getLoginPassword());
		assertEquals("127.0.0.1", next.getProxyHost());
		assertEquals("3128", next.getProxyPort());
		assertEquals("proxyuser", next.getProxyUserName());
		assertEquals("proxypass", Base64Coder.decodeString(next.getProxyPassword()));
		assertEquals("proxyuser:proxypass", Base64Coder.decodeString(next.getProxyUserPass()));
	}

	@Test
	void missingFilesGiveDefaultsAndNoStoredValues() {
		Meeting meeting = new Meeting();
		meeting.loadSettings(true);
		meeting.readJavaConfXml();
		assertEquals(ConstantsInstall.DEFAULT_GATEWAY_HOST, meeting.getGatewayHost());
		assertEquals(ConstantsInstall.DEFAULT_GATEWAY_PORT, meeting.getGatewayPort());
		assertEquals(ConstantsInstall.DEFAULT_WEB_SERVER_PORT, meeting.getWebServerPort());
		// With no settings file, SSL counts as enabled while the login, the proxy host and the
		// server name stay null.
		assertTrue(meeting.isSSLEnabled());
		assertNull(meeting.getLoginUsername());
		assertNull(meeting.getLoginPassword());
		assertNull(meeting.getProxyHost());
		assertNull(meeting.getIamServerName());
	}

	@Test
	void javaConfXmlNamesTheServers() throws Exception {
		Files.copy(SAMPLE_CONF.resolve("JavaConf.xml"), home.resolve("JavaConf.xml"));
		Meeting meeting = new Meeting();
		meeting.readJavaConfXml();
		assertEquals("localhost:9443", meeting.getIamServerName());
		assertEquals("localhost:9443", meeting.getMeetingServerName());
		assertEquals("3f9ffaa6c9e987cc17651a7414f8c102", meeting.getApiKey());
	}
}
