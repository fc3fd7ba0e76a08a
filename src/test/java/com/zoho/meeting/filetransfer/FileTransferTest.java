/*
 * Each test runs a FileTransfer relay on two free loopback ports, one for SSL and one plain, and
 * talks to it through raw sockets. Clients open with an FT GWADDR or a START line, followed by
 * VERSION, KEY and CLIENT_TYPE lines. The relay answers with text lines and forwards each file
 * part as raw bytes after its header line. Meeting keys are built from system ids with the random
 * ids PersistenceHandler loads once for the class. Every socket opened is added to clients, so the
 * sockets and the relay are closed after each test.
 */
package com.zoho.meeting.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mycomputer.common.EncodeDecodeKey;
import com.adventnet.mycomputer.common.Util;
import com.adventnet.mycomputer.persistence.PersistenceHandler;
import com.adventnet.sym.server.util.DCEventLogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The relay's jobs through FileTransfer and real sockets on loopback, against the hosting server's
 * stand-ins (meetings from filetransfer/meetings.txt).
 */
@Timeout(60)
class FileTransferTest {
	/**
	 * Held in a static field so the logger, and the OFF level set on it, is not garbage-collected
	 * and created again without that level.
	 */
	private static final Logger RELAY_LOGGER = Logger.getLogger(FileTransfer.class.getName());

	private FileTransfer fileTransfer;
	private int sslPort;
	private int nonSslPort;
	private final List<Client> clients = new ArrayList<Client>();

	@BeforeAll
	static void loadMeetings() throws Exception {
		// The relay's only SSL suite is disabled by default; this JVM (one per test class) has not
		// used SSL yet, so the setting takes effect
		Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3");
		RELAY_LOGGER.setLevel(Level.OFF);
		PersistenceHandler.load(Paths.get(FileTransferTest.class.getResource("/filetransfer/meetings.txt").toURI()).toString());
	}

	@BeforeEach
	void startRelay() throws IOException {
		// Two free ports are reserved and released when the try ends; the relay binds them
		// afterwards, so nothing else holds them, though nothing guards them in between either.
		try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
			sslPort = first.getLocalPort();
			nonSslPort = second.getLocalPort();
		}
		// The plain port is also published as a system property before the relay starts.
		System.setProperty(Util.NON_SSL_PORT_PROPERTY, String.valueOf(nonSslPort));
		fileTransfer = new FileTransfer(sslPort, nonSslPort);
		fileTransfer.start();
	}

	@AfterEach
	void stopRelay() throws Exception {
		for (Client client : clients) {
			client.socket.close();
		}
		fileTransfer.stop();
	}

	@Test
	void agentAndTwoViewersJoinOneMeeting() throws Exception {
		String key = key(3001);
		Client agent = connect(nonSslPort, "FT GWADDR AGENT " + key + "\n" + init(key, "NATIVE") + "IP_ADDRESS 127.0.0.1 p1@localhost\n");
		// The agent's GWADDR reply names an address followed by SAMECONN, telling it to keep using
		// this connection.
		assertTrue(agent.line().matches("GWADDR \\S+ SAMECONN"));
		// The meeting's relay now answers, so a viewer asking for it is sent there anew
		assertTrue(connect(nonSslPort, "FT GWADDR VIEWER " + key + "\n").line().matches("GWADDR \\S+ DIFFCONN"));

		Client first = viewer(nonSslPort, 3001, "v1@localhost");
		Client second = viewer(nonSslPort, 3001, "v2@localhost");
		// The agent is told of each viewer with its id, client type, address and email, in the
		// order they joined.
		assertEquals("VIEWER CONNECTED " + first.viewerId + " JAVA 127.0.0.1 v1@localhost", agent.expect("VIEWER CONNECTED"));
		assertEquals("VIEWER CONNECTED " + second.viewerId + " JAVA 127.0.0.1 v2@localhost", agent.expect("VIEWER CONNECTED"));
	}

	@Test
	void filePartsReachEveryViewerByteForByte() throws Exception {
		Client agent = agent(nonSslPort, 3002);
		Client first = viewer(nonSslPort, 3002, "v1@localhost");
		Client second = viewer(nonSslPort, 3002, "v2@localhost");
		// Waiting for the second viewer's notice makes sure both viewers are in the meeting before
		// the file is sent.
		agent.expect("VIEWER CONNECTED " + second.viewerId);

		byte[] data = new byte[20000];
		// Seed 8 gives the same 20000 pseudo-random bytes on every run, matching the length in the
		// FILE PART header.
		new Random(8).nextBytes(data);
		// The header announces 20000 bytes, and exactly that many raw bytes follow it before the
		// END line is read as text again.
		agent.send("FILETRANSFER START 1 report.bin 20000\nFILE PART 5 0 20000\n");
		agent.send(data);
		agent.send("FILETRANSFER END 1 report.bin\n");
		for (Client viewer : new Client[] {first, second}) {
			assertEquals("FILETRANSFER START 1 report.bin 20000", viewer.expect("FILETRANSFER"));
			assertEquals("FILE PART 5 0 20000", viewer.line());
			assertArrayEquals(data, viewer.bytes(data.length));
			assertEquals("FILETRANSFER END 1 report.bin", viewer.line());
		}
		// Once the batch has passed, the agent gets BATCHTIMEG carrying the part's first number,
		// 5.
		assertEquals("BATCHTIMEG 5", agent.expect("BATCHTIMEG"));

		// A part going from viewer to agent: its four bytes include a newline, which must reach
		// the agent as data and not end a line.
		first.send("FILE PART 6 0 4\nok\n!");
		assertEquals("FILE PART 6 0 4", agent.expect("FILE PART"));
		assertArrayEquals("ok\n!".getBytes(StandardCharsets.US_ASCII), agent.bytes(4));
	}

	@Test
	void eventMessageGoesToTheEventLog() throws Exception {
		// Collects the messages logged to DCEventLogUtil.LOGGER. The handler is removed in finally
		// so that later tests do not feed it.
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				events.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		DCEventLogUtil.LOGGER.addHandler(handler);
		try {
			Client agent = agent(nonSslPort, 3003);
			viewer(nonSslPort, 3003, "v@localhost");
			agent.expect("VIEWER CONNECTED");
			// The fields are separated by '#': file name, size, sender email, receiver email and
			// presenter name, and the logged text must contain each of them.
			agent.send("EVENT MESSAGE#report.bin#20000#p3@localhost#v@localhost#Presenter Three\n");
			String event = events.poll(20, TimeUnit.SECONDS);
			assertTrue(event.contains("401 by Presenter Three: 'report.bin' file [20000 bytes] has been transferred successfully from 'p3@localhost' to 'v@localhost"), event);
		} finally {
			DCEventLogUtil.LOGGER.removeHandler(handler);
		}
	}

	@Test
	void badClientsAreRejected() throws Exception {
		String key = key(3001);
		// A key that key() did not build gets INVALID KEY on both the GWADDR path and the START
		// path.
		assertEquals("INVALID KEY", connect(nonSslPort, "FT GWADDR AGENT 9999123404\n").line());
		// an unknown key on the START path was left unanswered (null session type)
		assertEquals("INVALID KEY", connect(nonSslPort, "START\n" + init("9999123404", "JAVA") + "IP_ADDRESS 127.0.0.1\nEMAIL v@localhost\n").line());
		// Only the VERSION value differs from a valid opening, and PALM is a client type the relay
		// rejects.
		assertEquals("INVALID VERSION", connect(nonSslPort, "START\n" + init(key, "JAVA").replace("M1", "M5") + "IP_ADDRESS 127.0.0.1\nEMAIL v@localhost\n").line());
		assertEquals("INVALID CLIENT_TYPE", connect(nonSslPort, "START\n" + init(key, "PALM") + "IP_ADDRESS 127.0.0.1\nEMAIL v@localhost\n").line());
		assertEquals("Invalid FT GWADDR / START protocol", connect(nonSslPort, "HELLO\n").line());
	}

	@Test
	void secondAgentOfALiveAgentIsADuplicate() throws Exception {
		Client agent = agent(nonSslPort, 3004);
		viewer(nonSslPort, 3004, "v@localhost");
		agent.expect("VIEWER CONNECTED");

		// A second agent arrives with the same key. The first agent is sent ECHO, and once it
		// answers the newcomer gets DUPLICATE CLIENT.
		Client second = agent(nonSslPort, 3004);
		agent.expect("ECHO");
		agent.send("ECHO\n");
		assertEquals("DUPLICATE CLIENT", second.line());
	}

	@Test
	void viewerAndAgentLeaving() throws Exception {
		Client agent = agent(nonSslPort, 3005);
		Client staying = viewer(nonSslPort, 3005, "v1@localhost");
		Client leaving = viewer(nonSslPort, 3005, "v2@localhost");
		agent.expect("VIEWER CONNECTED " + leaving.viewerId);

		leaving.socket.close();
		// Closing one viewer's socket notifies the agent with that viewer's id; closing the
		// agent's socket sends SESSION ENDED to the viewer that stays.
		assertEquals("VIEWER DISCONNECTED " + leaving.viewerId, agent.expect("VIEWER DISCONNECTED"));
		agent.socket.close();
		staying.expect("SESSION ENDED");
	}

	@Test
	void stopClosesTheListeners() throws Exception {
		// An answer shows each listener is accepting
		connect(nonSslPort, "HELLO\n").line();
		connect(sslPort, "HELLO\n").line();
		fileTransfer.stop();
		assertTrue(closes(nonSslPort));
		assertTrue(closes(sslPort));
	}

	/**
	 * True once connecting to the port is refused (a listener blocked in accept closes a moment
	 * after close() returns); false if it still accepts after ten seconds.
	 */
	private static boolean closes(int port) throws Exception {
		// 200 tries 50 ms apart gives about ten seconds; a connection that succeeds is closed at
		// once, and a ConnectException means the port refused it.
		for (int tries = 0; tries < 200; tries++) {
			try {
				new Socket("127.0.0.1", port).close();
				Thread.sleep(50);
			} catch (ConnectException ce) {
				return true;
			}
		}
		return false;
	}

	@Test
	void sslListenerServesAgentAndViewers() throws Exception {
		String key = key(3006);
		// Over SSL the agent gets the same SAMECONN reply, and a viewer joins the same way as on
		// the plain port.
		Client agent = connect(sslPort, "FT GWADDR AGENT " + key + "\n" + init(key, "NATIVE") + "IP_ADDRESS 127.0.0.1\n");
		assertTrue(agent.line().endsWith(" SAMECONN"));
		Client viewer = viewer(sslPort, 3006, "v@localhost");
		assertEquals("VIEWER CONNECTED " + viewer.viewerId + " JAVA 127.0.0.1 v@localhost", agent.expect("VIEWER CONNECTED"));
	}

	@Test
	void agentFilePartWithoutLengthIsSkipped() throws Exception {
		Client agent = agent(nonSslPort, 3007);
		Client viewer = viewer(nonSslPort, 3007, "v@localhost");
		agent.expect("VIEWER CONNECTED");
		// A FILE PART line with no length carries no raw bytes, so the next line is read as a
		// command and the END still reaches the viewer.
		agent.send("FILE PART 8 0\nFILETRANSFER END 8\n");
		assertEquals("FILETRANSFER END 8", viewer.expect("FILETRANSFER"));
	}

	@Test
	void rejectedClientIsDisconnected() throws Exception {
		Client client = connect(nonSslPort, "HELLO\n");
		assertEquals("Invalid FT GWADDR / START protocol", client.line());
		// After the rejection line, the read hits end of stream, which shows the relay closed the
		// connection.
		assertEquals(-1, client.in.read());
	}

	@Test
	void viewerWithoutAnAgentStaysConnected() throws Exception {
		Client viewer = viewer(nonSslPort, 3008, "v@localhost");
		viewer.expect("AGENT NOT STARTED");
		// "hi" is taken as the two-byte part, and HELLO after it is answered as an unknown
		// command, so the viewer stays connected and the byte count is kept.
		viewer.send("FILE PART 1 0 2\nhiHELLO\n");
		assertEquals("UNKNOWN COMMAND", viewer.line());
	}

	@Test
	void verifierHandedASocketAsItStartsServesIt() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Client client = new Client(new Socket("127.0.0.1", server.getLocalPort()));
			clients.add(client);
			Socket accepted = server.accept();
			// its thread has not reached wait() yet, as for a verifier of a pool just made
			new ClientVerifier(ClientVerifier.VERIFIER_POOL_SIZE).verifyClient(accepted);
			client.send("HELLO\n");
			assertEquals("Invalid FT GWADDR / START protocol", client.line());
		}
	}

	/**
	 * Encodes the system id together with the random id PersistenceHandler loaded for it, giving
	 * the key the relay looks up.
	 */
	private static String key(long systemID) {
		return EncodeDecodeKey.getEncodedMeetingKey(String.valueOf(systemID), PersistenceHandler.getRandomID(systemID));
	}

	private static String init(String key, String clientType) {
		return "VERSION M1\nKEY " + key + "\nCLIENT_TYPE " + clientType + "\n";
	}

	private Client agent(int port, long systemID) throws Exception {
		return connect(port, "START\n" + init(key(systemID), "NATIVE") + "IP_ADDRESS 127.0.0.1\n");
	}

	/**
	 * Joins a Java viewer and checks the greeting it gets.
	 */
	private Client viewer(int port, long systemID, String email) throws Exception {
		Client viewer = connect(port, "START\n" + init(key(systemID), "JAVA") + "IP_ADDRESS 127.0.0.1\nEMAIL " + email + "\n");
		// The greeting lines must come in this order with these prefixes; the chat URL ends with
		// the system id, and the id on the last line is kept as viewerId.
		String[] greeting = {"TOPIC ", "PRESENTER p", "SET_REQ_CTRL PROMPT", "CHAT_URL http://localhost/chat/" + systemID, "VIEWER_ID "};
		String line = null;
		for (String prefix : greeting) {
			line = viewer.line();
			assertTrue(line.startsWith(prefix), line);
		}
		viewer.viewerId = line.substring("VIEWER_ID ".length());
		return viewer;
	}

	/**
	 * Connects (SSL with the relay's suite on the SSL port), retrying while the listener opens,
	 * and sends the given lines.
	 */
	private Client connect(int port, String lines) throws Exception {
		// A 20-second deadline. A ConnectException while the listener is not yet bound is retried
		// every 50 ms, and any other exception propagates at once.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				Socket socket;
				if (port == sslPort) {
					SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", port);
					// Only this anonymous suite is enabled, the one loadMeetings re-enables by
					// narrowing jdk.tls.disabledAlgorithms.
					sslSocket.setEnabledCipherSuites(new String[] {"SSL_DH_anon_WITH_RC4_128_MD5"});
					socket = sslSocket;
				} else {
					socket = new Socket("127.0.0.1", port);
				}
				Client client = new Client(socket);
				clients.add(client);
				client.send(lines);
				return client;
			} catch (ConnectException ce) {
				if (System.currentTimeMillis() > end) {
					throw ce;
				}
				Thread.sleep(50);
			}
		}
	}

	private static class Client {
		final Socket socket;
		final InputStream in;
		final OutputStream out;
		String viewerId;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			// A 20-second read timeout makes a missing reply fail instead of hanging. One buffered
			// stream serves both line() and bytes(), so bytes read past a line stay available for
			// raw reads.
			socket.setSoTimeout(20000);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		void send(String text) throws IOException {
			send(text.getBytes(StandardCharsets.US_ASCII));
		}

		void send(byte[] data) throws IOException {
			out.write(data);
			out.flush();
		}

		String line() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			// Reads one byte at a time up to '\n', which is not included; end of stream throws
			// with the text read so far. ISO-8859-1 turns each byte into one character.
			while ((b = in.read()) != '\n') {
				if (b < 0) {
					throw new IOException("Closed after '" + line + "'");
				}
				line.write(b);
			}
			return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
		}

		/** The next line starting with the prefix, skipping others. */
		String expect(String prefix) throws IOException {
			String line;
			// Skipped lines are dropped; if no matching line comes, the socket timeout ends the
			// wait.
			while (!(line = line()).startsWith(prefix)) {
			}
			return line;
		}

		byte[] bytes(int length) throws IOException {
			// readNBytes returns fewer bytes only at end of stream, which the length check then
			// catches.
			byte[] data = in.readNBytes(length);
			assertEquals(length, data.length);
			return data;
		}
	}
}
