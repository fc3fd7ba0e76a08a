/*
 * Stand-in for the meeting's servers, which cannot be had here:
 * - the gateway the viewer (viewer.Viewer, InputServicer, OutputServicer) connects to, speaking the
 *   viewer's line protocol (plain TCP, or SSL with SSL_DH_anon_WITH_RC4_128_MD5), and playing the
 *   presenter from standard input;
 * - the sign-in service (POST /login) and session API (POST .../createRemoteAssistance) that the
 *   sign-in window (common.LoginClient) calls over HTTPS;
 * - the feedback page (/login/ZMFeedback.jsp) that SEND_LOGS posts to, over plain HTTP.
 * Accounts, API keys and meeting keys come from a plain data file (stubs/gateway-data.txt), read
 * again at each use; tickets and sessions created through HTTPS live in memory, and a session id
 * is a meeting key the gateway accepts.
 *
 * Presenter lines (standard input, or present(String)): each line goes to every viewer as it is,
 * except
 *   IMAGE <file> [<x> <y>]  -> IMAGEDATA LENGTH <bytes> <x> <y> <x+w> <y+h> FS|PARTIAL, the file's
 *                              bytes, FINISHED (FS: at 0 0 with the size of the last RES, or of
 *                              the first image when no RES was sent)
 *   CLIP <text>             -> CLIP <length> and the text (windows-1252)
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GatewayStandIn {

	private static final String SSL_SUITE = "SSL_DH_anon_WITH_RC4_128_MD5";
	private static final String[] INIT_NAMES = { "VERSION", "KEY", "CLIENT_TYPE", "IP_ADDRESS", "EMAIL" };

	private final String host;
	private final File dataFile;
	private String diffConnHost;
	private volatile String gwAddrAnswer;
	private boolean ssl;

	/** ticket -> login id */
	private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
	/** session id -> { presenter email, topic } */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
	private final List<Link> viewers = new CopyOnWriteArrayList<Link>();
	private final BlockingQueue<String> viewerLines = new LinkedBlockingQueue<String>();
	private final BlockingQueue<Map<String, String>> feedbackPosts = new LinkedBlockingQueue<Map<String, String>>();
	private final AtomicLong nextViewerId = new AtomicLong(1);
	private final SecureRandom random = new SecureRandom();
	private int frameWidth;
	private int frameHeight;

	private ServerSocket gatewaySocket;
	private Thread acceptThread;
	private HttpsServer httpsServer;
	private HttpServer httpServer;

	/** One viewer that passed the init lines. */
	private static class Link {
		final long id;
		final Socket socket;
		final OutputStream out;

		Link(long id, Socket socket) throws IOException {
			this.id = id;
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(byte[] data) throws IOException {
			out.write(data);
			out.flush();
		}
	}

	/** What the data file holds. */
	private static class Data {
		final Map<String, String> accounts = new HashMap<String, String>();
		final Set<String> apiKeys = new HashSet<String>();
		final Map<String, String[]> meetings = new HashMap<String, String[]>();
		final Map<String, String> settings = new HashMap<String, String>();
	}

	/**
	 * @param host the name the gateway gives for itself in its GWADDR answer
	 * @param dataFile the data file (accounts, API keys, meeting keys, init-line settings)
	 */
	public GatewayStandIn(String host, File dataFile) {
		this.host = host;
		this.dataFile = dataFile;
	}

	/** Answers GWADDR with DIFFCONN naming the given host (null: SAMECONN). Set before startGateway. */
	public void setDiffConn(String diffConnHost) {
		this.diffConnHost = diffConnHost;
	}

	/** Answers GWADDR with this line instead of GWADDR SAMECONN, and goes on (null: GWADDR SAMECONN). */
	public void setGwAddrAnswer(String answer) {
		this.gwAddrAnswer = answer;
	}

	/** Makes the gateway port speak SSL. Set before startGateway. */
	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	private static void print(String s) {
		System.out.println(s);
	}

	private Data readData() throws IOException {
		Data d = new Data();
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\s+", 2);
			String rest = f.length > 1 ? f[1] : "";
			try {
				if (f[0].equals("account")) {
					String[] a = rest.split("\\s+");
					d.accounts.put(a[0], a[1]);
				} else if (f[0].equals("apikey")) {
					d.apiKeys.add(rest);
				} else if (f[0].equals("meeting")) {
					String[] m = rest.split("\\s+", 3);
					Long.parseLong(m[0]);
					d.meetings.put(m[0], new String[] { m[1], m[2] });
				} else {
					d.settings.put(f[0], rest);
				}
			} catch (RuntimeException e) {
				throw new IOException("bad line in " + dataFile + ": " + line);
			}
		}
		return d;
	}

	// ---------------------------------------------------------------- gateway

	/**
	 * Starts the gateway on 127.0.0.1.
	 *
	 * @param port the port, 0 for a free one
	 * @return the bound port
	 */
	public int startGateway(int port) throws IOException {
		ServerSocketFactory factory = ssl ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
		gatewaySocket = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		if (ssl) {
			((SSLServerSocket) gatewaySocket).setEnabledCipherSuites(new String[] { SSL_SUITE });
		}
		acceptThread = new Thread(new Runnable() {
			public void run() {
				acceptViewers();
			}
		}, "gateway accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		print("gateway listening on " + gatewaySocket.getLocalPort() + (ssl ? " (SSL)" : "")
				+ (diffConnHost != null ? ", DIFFCONN to " + diffConnHost : ", SAMECONN"));
		return gatewaySocket.getLocalPort();
	}

	private void acceptViewers() {
		while (!gatewaySocket.isClosed()) {
			try {
				final Socket socket = gatewaySocket.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "gateway connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!gatewaySocket.isClosed()) {
					print("gateway: accept failed: " + e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		String from = "connection " + socket.getRemoteSocketAddress();
		Link link = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			String line = in.readLine();
			if (line != null && line.startsWith("GWADDR ")) {
				print(from + ": " + line);
				if (diffConnHost != null) {
					write(out, "GWADDR " + diffConnHost + " DIFFCONN\n");
					print(from + " <- GWADDR " + diffConnHost + " DIFFCONN");
					return;
				}
				String gwAddr = gwAddrAnswer != null ? gwAddrAnswer : "GWADDR " + host + " SAMECONN";
				write(out, gwAddr + "\n");
				print(from + " <- " + gwAddr);
				line = in.readLine();
			}
			List<String> init = new ArrayList<String>();
			if ("START".equals(line)) {
				init.add(line);
				line = in.readLine();
			}
			Map<String, String> fields = new HashMap<String, String>();
			for (int i = 0; i < INIT_NAMES.length; i++) {
				if (i > 0) {
					line = in.readLine();
				}
				if (line == null) {
					throw new EOFException("closed during the init lines");
				}
				init.add(line);
				int space = line.indexOf(' ');
				fields.put(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1));
			}
			String key = fields.get("KEY");
			String answer = null;
			Data data = null;
			String[] meeting = null;
			if (!"M5".equals(fields.get("VERSION"))) {
				answer = "INVALID VERSION";
			} else {
				try {
					data = readData();
					meeting = key == null ? null : data.meetings.get(key);
					if (meeting == null && key != null) {
						meeting = sessions.get(key);
					}
					if (meeting == null) {
						answer = "INVALID KEY";
					} else if (!"JAVA".equals(fields.get("CLIENT_TYPE"))) {
						answer = "INVALID CLIENT_TYPE";
					}
				} catch (IOException e) {
					print("gateway: data file unreadable: " + e);
					answer = "RECONNECT LATER";
				}
			}
			if (answer != null) {
				for (String l : init) {
					print(from + ": " + l);
					viewerLines.add(l);
				}
				write(out, answer + "\n");
				print(from + " <- " + answer);
				return;
			}
			link = new Link(nextViewerId.getAndIncrement(), socket);
			String reply = "OK\n"
					+ "SYSTEM_ID " + key + "\n"
					+ "ROLE VIEWER\n"
					+ "CHAT_SERVER " + setting(data, "chatserver") + "\n"
					+ "WMS_SERVER " + setting(data, "wmsserver") + "\n"
					+ "TOPIC " + meeting[1] + "\n"
					+ "PRESENTER " + meeting[0] + "\n"
					+ "SET_REQ_CTRL " + setting(data, "setreqctrl") + "\n"
					+ "CHAT_URL " + setting(data, "chaturl") + key + "\n"
					+ "VIEWER_ID " + link.id + "\n";
			link.send(reply.getBytes(StandardCharsets.ISO_8859_1));
			viewers.add(link);
			from = "viewer " + link.id;
			for (String l : init) {
				print(from + ": " + l);
				viewerLines.add(l);
			}
			print(from + " <- OK (meeting " + key + ", VIEWER_ID " + link.id + ")");
			while ((line = in.readLine()) != null) {
				print(from + ": " + line);
				viewerLines.add(line);
			}
		} catch (IOException e) {
			print(from + ": " + e);
		} finally {
			if (link != null) {
				viewers.remove(link);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			print(from + " closed");
		}
	}

	private static String setting(Data data, String name) {
		String value = data.settings.get(name);
		return value == null ? "" : value;
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/**
	 * Plays one presenter line, as typed on standard input: sent to every connected viewer as it
	 * is, except IMAGE and CLIP (see the top of this file).
	 *
	 * @throws IOException when an IMAGE file cannot be read as an image
	 */
	public void present(String line) throws IOException {
		byte[] data;
		if (line.startsWith("IMAGE ")) {
			data = imageData(line);
		} else if (line.startsWith("CLIP ")) {
			byte[] text = line.substring("CLIP ".length()).getBytes("windows-1252");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(("CLIP " + text.length + "\n").getBytes(StandardCharsets.ISO_8859_1));
			bytes.write(text);
			data = bytes.toByteArray();
		} else {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("RES") && f.length >= 3) {
				try {
					int w = Integer.parseInt(f[1]);
					int h = Integer.parseInt(f[2]);
					synchronized (this) {
						frameWidth = w;
						frameHeight = h;
					}
				} catch (NumberFormatException e) {
					// sent as it is all the same
				}
			}
			data = (line + "\n").getBytes(StandardCharsets.ISO_8859_1);
		}
		for (Link link : viewers) {
			try {
				link.send(data);
			} catch (IOException e) {
				print("viewer " + link.id + ": send failed: " + e);
				link.socket.close();
			}
		}
		print("presenter -> " + viewers.size() + " viewer(s): " + firstLine(data));
	}

	private byte[] imageData(String line) throws IOException {
		String[] f = line.trim().split("\\s+");
		if (f.length != 2 && f.length != 4) {
			throw new IOException("usage: IMAGE <file> [<x> <y>]");
		}
		int x = 0;
		int y = 0;
		if (f.length == 4) {
			x = Integer.parseInt(f[2]);
			y = Integer.parseInt(f[3]);
		}
		byte[] file = Files.readAllBytes(new File(f[1]).toPath());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
		if (image == null) {
			throw new IOException(f[1] + " is not an image file");
		}
		int w = image.getWidth();
		int h = image.getHeight();
		boolean full;
		synchronized (this) {
			if (frameWidth == 0) {
				frameWidth = w;
				frameHeight = h;
			}
			full = x == 0 && y == 0 && w == frameWidth && h == frameHeight;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(("IMAGEDATA LENGTH " + file.length + " " + x + " " + y + " " + (x + w) + " " + (y + h) + " "
				+ (full ? "FS" : "PARTIAL") + "\n").getBytes(StandardCharsets.ISO_8859_1));
		bytes.write(file);
		bytes.write("FINISHED\n".getBytes(StandardCharsets.ISO_8859_1));
		return bytes.toByteArray();
	}

	private static String firstLine(byte[] data) {
		int end = 0;
		while (end < data.length && data[end] != '\n') {
			end++;
		}
		return new String(data, 0, end, StandardCharsets.ISO_8859_1);
	}

	/** Every line the viewers sent (their init lines once they are answered), in arrival order. */
	public BlockingQueue<String> viewerLines() {
		return viewerLines;
	}

	/**
	 * Takes lines from viewerLines() until one starts with the prefix.
	 *
	 * @return that line, or null when none came within the timeout
	 */
	public String awaitLine(String prefix, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		long left;
		while ((left = end - System.currentTimeMillis()) > 0) {
			String line = viewerLines.poll(left, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(prefix)) {
				return line;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- sign-in service, session API

	/**
	 * Starts the sign-in service and session API over HTTPS on 127.0.0.1.
	 *
	 * @param port the port, 0 for a free one
	 * @param keyStore the keystore (made by keytool) holding the server's key pair
	 * @param storePass its password
	 * @return the bound port
	 */
	public int startHttps(int port, String keyStore, char[] storePass) throws Exception {
		KeyStore ks = KeyStore.getInstance(new File(keyStore), storePass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storePass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
		httpsServer.createContext("/login", this::login);
		httpsServer.createContext("/api/private/xml/meetings/createRemoteAssistance", this::createRemoteAssistance);
		httpsServer.start();
		print("sign-in service and session API on https port " + httpsServer.getAddress().getPort());
		return httpsServer.getAddress().getPort();
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private void login(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "text/plain", "POST only\n");
			return;
		}
		Map<String, String> f = form(exchange);
		String loginId = f.get("LOGIN_ID");
		Data data;
		try {
			data = readData();
		} catch (IOException e) {
			print("sign-in: data file unreadable: " + e);
			reply(exchange, 500, "text/plain", "data file unreadable\n");
			return;
		}
		String password = loginId == null ? null : data.accounts.get(loginId);
		if (password != null && password.equals(f.get("PASSWORD"))) {
			String ticket = new java.math.BigInteger(128, random).toString(16);
			tickets.put(ticket, loginId);
			print("sign-in: " + loginId + " -> TICKET " + ticket);
			reply(exchange, 200, "text/plain", "TICKET=" + ticket + "\nRESULT=TRUE\n");
		} else {
			print("sign-in: " + loginId + " refused");
			reply(exchange, 200, "text/plain", "RESULT=FALSE\n");
		}
	}

	private void createRemoteAssistance(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "text/plain", "POST only\n");
			return;
		}
		Map<String, String> f = form(exchange);
		Data data;
		try {
			data = readData();
		} catch (IOException e) {
			print("session API: data file unreadable: " + e);
			reply(exchange, 500, "text/plain", "data file unreadable\n");
			return;
		}
		String ticket = f.get("ticket");
		String loginId = ticket == null ? null : tickets.get(ticket);
		if (!data.apiKeys.contains(f.get("apikey")) || loginId == null) {
			print("session API: refused (apikey " + f.get("apikey") + ", ticket " + ticket + ")");
			reply(exchange, 403, "application/xml", "<result><error>unknown api key or ticket</error></result>\n");
			return;
		}
		String email = f.get("customeremail") == null ? "" : f.get("customeremail");
		String sessionId;
		do {
			sessionId = Integer.toString(100000000 + random.nextInt(900000000));
		} while (data.meetings.containsKey(sessionId) || sessions.putIfAbsent(sessionId, new String[] { email, "Remote assistance by " + loginId }) != null);
		print("session API: " + loginId + " -> session " + sessionId + " (customer '" + email + "')");
		reply(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<result><meeting><remote-assistance><session-id>" + sessionId + "</session-id></remote-assistance></meeting></result>\n");
	}

	// ---------------------------------------------------------------- feedback page

	/**
	 * Starts the feedback page (/login/ZMFeedback.jsp) over plain HTTP on 127.0.0.1. It also answers
	 * requests in proxy form (absolute address), so a client run with -Dhttp.proxyHost=127.0.0.1
	 * -Dhttp.proxyPort=<this port> reaches it under its own host name.
	 *
	 * @param port the port, 0 for a free one
	 * @return the bound port
	 */
	public int startFeedback(int port) throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		httpServer.createContext("/login/ZMFeedback.jsp", this::feedback);
		httpServer.start();
		print("feedback page on http port " + httpServer.getAddress().getPort());
		return httpServer.getAddress().getPort();
	}

	private void feedback(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "text/plain", "POST only\n");
			return;
		}
		Map<String, String> f = form(exchange);
		print("feedback post to " + exchange.getRequestURI() + ":");
		for (Map.Entry<String, String> e : f.entrySet()) {
			print("  " + e.getKey() + "=" + e.getValue());
		}
		feedbackPosts.add(f);
		reply(exchange, 200, "text/plain", "RESULT=TRUE\n");
	}

	/** The decoded form fields of each feedback post, in arrival order. */
	public BlockingQueue<Map<String, String>> feedbackPosts() {
		return feedbackPosts;
	}

	// ---------------------------------------------------------------- stop, main

	/** Stops whatever was started and drops every viewer. */
	public void stop() {
		try {
			if (gatewaySocket != null) {
				gatewaySocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		for (Link link : viewers) {
			try {
				link.socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		if (httpsServer != null) {
			httpsServer.stop(0);
		}
		if (httpServer != null) {
			httpServer.stop(0);
		}
	}

	/**
	 * Arguments (all optional):
	 * -host NAME (name in GWADDR answers, default localhost), -gwport N (default 9000),
	 * -ssl (gateway over SSL), -diffconn HOST (GWADDR answers DIFFCONN naming HOST),
	 * -httpsport N (default 9443), -keystore FILE and -storepass PASSWORD (default the
	 * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword properties; without a keystore the
	 * HTTPS part is not started), -httpport N (feedback page, default 9080),
	 * -data FILE (default stubs/gateway-data.txt). Port 0 takes a free port.
	 */
	public static void main(String[] args) throws Exception {
		String host = "localhost";
		String diffConn = null;
		boolean ssl = false;
		int gwPort = 9000;
		int httpsPort = 9443;
		int httpPort = 9080;
		String keyStore = System.getProperty("javax.net.ssl.keyStore");
		String storePass = System.getProperty("javax.net.ssl.keyStorePassword");
		String data = "stubs/gateway-data.txt";
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("-ssl")) {
				ssl = true;
			} else if (i + 1 < args.length && a.equals("-host")) {
				host = args[++i];
			} else if (i + 1 < args.length && a.equals("-diffconn")) {
				diffConn = args[++i];
			} else if (i + 1 < args.length && a.equals("-gwport")) {
				gwPort = Integer.parseInt(args[++i]);
			} else if (i + 1 < args.length && a.equals("-httpsport")) {
				httpsPort = Integer.parseInt(args[++i]);
			} else if (i + 1 < args.length && a.equals("-httpport")) {
				httpPort = Integer.parseInt(args[++i]);
			} else if (i + 1 < args.length && a.equals("-keystore")) {
				keyStore = args[++i];
			} else if (i + 1 < args.length && a.equals("-storepass")) {
				storePass = args[++i];
			} else if (i + 1 < args.length && a.equals("-data")) {
				data = args[++i];
			} else {
				System.err.println("unknown argument: " + a);
				System.exit(2);
			}
		}
		GatewayStandIn standIn = new GatewayStandIn(host, new File(data));
		standIn.setDiffConn(diffConn);
		standIn.setSsl(ssl);
		standIn.startGateway(gwPort);
		if (keyStore != null) {
			standIn.startHttps(httpsPort, keyStore, storePass == null ? new char[0] : storePass.toCharArray());
		} else {
			print("no keystore given: sign-in service and session API not started");
		}
		standIn.startFeedback(httpPort);
		print("type presenter lines (IMAGE <file> [<x> <y>], CLIP <text>, or any line to send as it is)");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			try {
				standIn.present(line);
			} catch (IOException | NumberFormatException e) {
				print("presenter: " + e);
			}
		}
		standIn.acceptThread.join();
	}
}
