/*
 * Starts a gateway and an HTTPS server from GatewayStandIn once for the class, plus a plain HTTP
 * server that records each requested path. It writes settings.conf and JavaConf.xml under a
 * temporary user.home so that the client is pointed at these servers. Each test opens a
 * LoginClient on the event thread, reaches its private Swing fields by reflection, and types into
 * them and clicks them there. Results are read back through those fields, through the lines the
 * gateway receives and through the queue of web requests. All tests share one home, so logins
 * remembered there carry over from one test to the next.
 */
package com.zoho.meeting.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;
import com.zoho.meeting.viewer.ExtractZipArchive;

import standin.GatewayStandIn;

/**
 * The sign-in window against the servers' stand-in: sign-in and session API over HTTPS (a key pair
 * made by keytool, trusted through javax.net.ssl.trustStore), the gateway for Start, and a web
 * server port for the presenter Join starts. The window is driven on the event thread.
 */
@Timeout(60)
class LoginClientTest {
	/**
	 * USER and PASSWORD match the account line written to the gateway's data file; API_KEY is
	 * written both to that file and to JavaConf.xml.
	 */
	private static final String USER = "user@example.com";
	private static final String PASSWORD = "secret1";
	private static final String API_KEY = "3f9ffaa6c9e987cc17651a7414f8c102";

	/**
	 * Set as user.home for the whole class, so the configuration files and the logins the client
	 * remembers all live here.
	 */
	private static File home;
	private static GatewayStandIn gateway;
	/** Paths requested from the web server port (all answered 404). */
	private static final BlockingQueue<String> webRequests = new LinkedBlockingQueue<String>();

	@BeforeAll
	static void startStandIn() throws Exception {
		home = Files.createTempDirectory("login-home").toFile();
		// user.home is changed before any LoginClient is created, so the client looks for its
		// files in the folder written below.
		System.setProperty("user.home", home.getPath());
		File keyStore = new File(home, "standin.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
		// waitFor returns false on a timeout, so a keytool that hangs fails here just as one that
		// exits with a nonzero code does.
		assertTrue(keytool.waitFor(30, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool failed");
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		File data = new File(home, "gateway-data.txt");
		// One account line and one API key line, each followed by a newline, for the gateway to
		// accept.
		Files.writeString(data.toPath(), "account " + USER + " " + PASSWORD + "\napikey " + API_KEY + "\n");
		gateway = new GatewayStandIn("localhost", data);
		// Port 0 lets each server take any free port; the ports it returns are then written into
		// the configuration files below.
		int gatewayPort = gateway.startGateway(0);
		int httpsPort = gateway.startHttps(0, keyStore.getPath(), "changeit".toCharArray());
		// Bound to loopback on a free port; every request is queued and answered 404 with no body
		// (a length of -1).
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			webRequests.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		web.start();
		// The gateway is reached without SSL, while JavaConf.xml names the HTTPS server for both
		// the sign-in and the meeting calls.
		Files.writeString(new File(home, "settings.conf").toPath(), "GatewayHost=localhost\nGatewayPort=" + gatewayPort
				+ "\nWebServerPort=" + web.getAddress().getPort() + "\nUseSSL=false\n");
		Files.writeString(new File(home, "JavaConf.xml").toPath(), "<JavaConf><iamServerName>localhost:" + httpsPort
				+ "</iamServerName><meetingServerName>localhost:" + httpsPort + "</meetingServerName><api>" + API_KEY + "</api></JavaConf>\n");
	}

	private static LoginClient open() throws Exception {
		// The one-element array lets the lambda hand the client, which is built on the event
		// thread, back to the calling thread.
		LoginClient[] client = new LoginClient[1];
		SwingUtilities.invokeAndWait(() -> client[0] = new LoginClient());
		return client[0];
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(LoginClient client, String name) throws Exception {
		Field f = LoginClient.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(client);
	}

	/** Types the user name and password, sets "Remember me" and clicks Sign In. */
	private static void signIn(LoginClient client, String password, boolean remember) throws Exception {
		JTextField user = field(client, "usernameTextField");
		JTextField pass = field(client, "jPasswordField1");
		AbstractButton rem = field(client, "remLogin");
		AbstractButton signin = field(client, "signinButton");
		// The tests assert right after this returns, so they rely on the click finishing the
		// sign-in within the event-thread task.
		SwingUtilities.invokeAndWait(() -> {
			user.setText(USER);
			pass.setText(password);
			rem.setSelected(remember);
			signin.doClick();
		});
	}

	/** Types into a field of the Start/Join panel and clicks its button. */
	private static void enter(LoginClient client, String fieldName, String text, String buttonName) throws Exception {
		JTextField field = field(client, fieldName);
		AbstractButton button = field(client, buttonName);
		SwingUtilities.invokeAndWait(() -> {
			field.setText(text);
			button.doClick();
		});
	}

	@Test
	void signInOpensStartJoinWithTheRightPasswordOnly() throws Exception {
		LoginClient client = open();
		JPanel assistance = field(client, "remoteAsssistancePanel");
		signIn(client, "wrong", false);
		// A wrong password shows the mismatch message, empties the password field and leaves the
		// Start/Join panel hidden.
		assertEquals("Username/Password do not match", ((JLabel) field(client, "loginStatus")).getText());
		assertEquals("", ((JTextField) field(client, "jPasswordField1")).getText());
		assertFalse(assistance.isShowing());

		signIn(client, PASSWORD, false);
		assertTrue(assistance.isShowing());
		// After a successful sign-in the sign-in panel has been taken out of its container
		// altogether.
		assertNull(((JPanel) field(client, "signinPanel")).getParent());
		SwingUtilities.invokeAndWait(client::dispose);
	}

	@Test
	void rememberMeFillsTheNextWindowAndIsBlankedWithoutIt() throws Exception {
		// Three windows open in turn. The first signs in with remember-me on. The second must find
		// the user, the password and the box filled in, then signs in with the box off. The third
		// must find all three blank, which shows that signing in unchecked erases the stored
		// login.
		LoginClient first = open();
		signIn(first, PASSWORD, true);
		SwingUtilities.invokeAndWait(first::dispose);

		LoginClient second = open();
		assertEquals(USER, ((JTextField) field(second, "usernameTextField")).getText());
		assertEquals(PASSWORD, ((JTextField) field(second, "jPasswordField1")).getText());
		assertTrue(((AbstractButton) field(second, "remLogin")).isSelected());
		signIn(second, PASSWORD, false);
		SwingUtilities.invokeAndWait(second::dispose);

		LoginClient third = open();
		assertEquals("", ((JTextField) field(third, "usernameTextField")).getText());
		assertEquals("", ((JTextField) field(third, "jPasswordField1")).getText());
		assertFalse(((AbstractButton) field(third, "remLogin")).isSelected());
		SwingUtilities.invokeAndWait(third::dispose);
	}

	@Test
	void startOpensTheViewerOnANewSessionTheGatewayAccepts() throws Exception {
		LoginClient client = open();
		signIn(client, PASSWORD, false);
		enter(client, "startSessionTextField", "customer@example.com", "startSessionButoon");
		// The meeting key is read straight after the click and must be all digits. The gateway
		// must then receive a KEY line with that same key and an EMAIL line, each within 15
		// seconds.
		String key = ((Meeting) field(client, "meeting")).getMeetingKey();
		assertTrue(key.matches("\\d+"), "session id " + key);
		assertEquals("KEY " + key, gateway.awaitLine("KEY", 15000));
		assertNotNull(gateway.awaitLine("EMAIL", 15000));
		// The gateway sends ECHO and then waits for an ECHO line back, which shows the connection
		// it accepted is being answered.
		gateway.present("ECHO");
		assertEquals("ECHO", gateway.awaitLine("ECHO", 15000));
		assertFalse(client.isVisible());
	}

	@Test
	void joinStartsThePresenterForANumericIdAndResetsOtherText() throws Exception {
		LoginClient client = open();
		signIn(client, PASSWORD, false);
		enter(client, "joinSessionTextField", "not a number", "joinSessionButoon");
		// A non-numeric entry is replaced by the field's hint text, and the window stays open.
		assertEquals("Session id / Meeting Key", ((JTextField) field(client, "joinSessionTextField")).getText());
		assertTrue(client.isVisible());

		enter(client, "joinSessionTextField", "123456789", "joinSessionButoon");
		// A numeric entry sets the static role to AGENT and becomes the meeting key unchanged.
		assertEquals("AGENT", Meeting.getRole());
		assertEquals("123456789", ((Meeting) field(client, "meeting")).getMeetingKey());
		assertFalse(client.isVisible());
		// InstallAgent downloads the presenter from the web server port (what follows is Windows only)
		String path;
		// Drains recorded paths until one lies under /meetings/agent/ and ends in .zip. Other
		// paths are skipped, and 15 seconds with no request fails the test.
		do {
			path = webRequests.poll(15, TimeUnit.SECONDS);
			assertNotNull(path, "no presenter download");
		} while (!(path.startsWith("/meetings/agent/") && path.endsWith(".zip")));
	}

	/** The presenter's archive as Join's installer extracts it: all of it before going on; a damaged one fails. */
	@Test
	void presenterArchiveIsExtractedWholeOrFails() throws Exception {
		File zip = new File(home, "agent.zip");
		// 1000 small entries in one folder, so counting that folder after extraction shows whether
		// every entry was written.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < 1000; i++) {
				out.putNextEntry(new ZipEntry("ZohoMeeting/file" + i + ".txt"));
				out.write(("file " + i).getBytes());
			}
		}
		File dest = Files.createTempDirectory(home.toPath(), "agent").toFile();
		// The constructor alone does the extraction, and the count is checked as soon as it
		// returns.
		new ExtractZipArchive(zip.getPath(), dest.getPath());
		assertEquals(1000, new File(dest, "ZohoMeeting").list().length);
		// the first file's data damaged
		byte[] bytes = Files.readAllBytes(zip.toPath());
		bytes[52] ^= 0xff;
		Files.write(zip.toPath(), bytes);
		// Each attempt gets a fresh destination folder. The constructor may fail with any
		// exception, while unzip on an instance built with no arguments must throw IOException in
		// particular.
		assertThrows(Exception.class, () -> new ExtractZipArchive(zip.getPath(), Files.createTempDirectory(home.toPath(), "agent").toString()));
		assertThrows(IOException.class, () -> new ExtractZipArchive().unzip(zip.getPath(), Files.createTempDirectory(home.toPath(), "agent").toString()));
	}
}
