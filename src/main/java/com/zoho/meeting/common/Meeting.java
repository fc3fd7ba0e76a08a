package com.zoho.meeting.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JApplet;

import org.w3c.dom.NodeList;

import biz.source_code.base64Coder.Base64Coder;

import com.zoho.meeting.viewer.InstallAgent;
import com.zoho.meeting.viewer.Viewer;

/**
 * The applet a browser page loads, and the holder of the meeting settings for the viewer and the
 * sign-in window. As an application it is created by LoginClient, which loads settings.conf; as
 * an applet init() takes the settings from the page's parameters. Either way connection.conf holds
 * the proxy settings and the remembered login, in the user's home directory.
 */
public class Meeting extends JApplet implements ConstantsInstall {

	/** Monitor that a role change to AGENT is notified on. */
	public static final Object roleChangeMonitor = new Object();

	/** VIEWER, AGENT or NONE. */
	private static volatile String role = "NONE";

	/** Shared by every Meeting; created by the first getLogger after each closeLogger. */
	private static Logger logger;

	/** Size limit of one log file before it rotates to the other. */
	private static final int LOG_FILE_LIMIT = 1024 * 1024;

	private boolean applet = false;
	private String meetingKey;
	private String gatewayHost;
	private String gatewayPort;
	private String webServerPort;
	private String proxyHost;
	private String proxyPort;
	private String proxyUserName;
	/** Kept Base64-encoded. */
	private String proxyPassword;
	/** Base64 of user:password, as the Proxy-Authorization header takes it. */
	private String proxyUserPass;
	private boolean proxyUsed = false;
	private String emailAddress;
	private String ipAddress;
	private String productName;
	private String urlScheme = "http";
	private boolean enableSSL;
	private boolean embedMeeting = false;
	private String chat;
	/** As stored in connection.conf: the name Base64-encoded, the password encrypted. */
	private String loginUsername;
	private String loginPassword;
	private String iamServerName;
	private String meetingServerName;
	private String apiKey;

	/**
	 * Reads the page's parameters, loads connection.conf and starts the meeting in the role the
	 * page names.
	 */
	public void init() {
		// The connection values are set before loadSettings(false), which reads only
		// connection.conf here, and before startMeeting, which hands them to the viewer or
		// presenter.
		setGatewayHost(getParameter(GATEWAYHOST_NAME_APPLET));
		setGatewayPort(getParameter(GATEWAY_PORT_APPLET));
		setWebServerPort(getParameter(WEBSERVERPORT_APPLET));
		// Boolean.valueOf gives false for a missing parameter or any text but "true" in any case,
		// so SSL stays off unless the page asks for it.
		setEnableSSL(Boolean.valueOf(getParameter(ENABLE_SSL_APPLET)).booleanValue());
		setIpAddress(getParameter(AGENT_IP_APPLET));
		// A missing parameter keeps the http default.
		if (getParameter(URL_SCHEME_APPLET) != null) {
			urlScheme = getParameter(URL_SCHEME_APPLET);
		}
		chat = getParameter(CHAT_APPLET);
		setProductName(getParameter(PRODUCT_NAME_APPLET));
		embedMeeting = Boolean.valueOf(getParameter(EMBED_MEETING_APPLET)).booleanValue();
		loadSettings(false);
		startMeeting(true, getParameter(EMAIL_APPLET), getParameter(MEETING_KEY_APPLET), getParameter(ROLE_APPLET));
	}

	/**
	 * Keeps the values and starts the role: VIEWER starts the viewer, AGENT the presenter. A viewer
	 * that is handed the presenter role (Viewer.roleChange) sets the role to AGENT and notifies
	 * roleChangeMonitor; the presenter is then started the same way.
	 */
	public void startMeeting(boolean applet, String email, String meetingKey, String role) {
		this.applet = applet;
		setEmailAddress(email);
		setMeetingKey(meetingKey);
		// setRole turns null into NONE, so the equalsIgnoreCase tests below never see null.
		setRole(role);
		getLogger().log(Level.INFO, "Starting meeting " + meetingKey + " as " + getRole());
		// Matched ignoring case, so viewer or Viewer also start the viewer.
		if (getRole().equalsIgnoreCase("VIEWER")) {
			Viewer.startViewer(this);
		}
		// Started for every role. With AGENT given at once the loop below ends at once and the
		// presenter starts straight away; with NONE or VIEWER it waits.
		Thread agentStarter = new Thread(new Runnable() {
			public void run() {
				synchronized (roleChangeMonitor) {
					// Re-checked after each wake-up, so a spurious wake-up does not start the
					// presenter. setRole never notifies; whoever changes the role to AGENT must
					// notify roleChangeMonitor while holding it.
					while (!getRole().equalsIgnoreCase("AGENT")) {
						try {
							roleChangeMonitor.wait();
						} catch (InterruptedException ie) {
							// An interrupt ends the thread without starting the presenter.
							return;
						}
					}
				}
				getLogger().log(Level.INFO, "Starting presenter for meeting " + getMeetingKey());
				// Built outside the lock, so a long install does not hold roleChangeMonitor.
				new InstallAgent(getGatewayHost(), getWebServerPort(), getMeetingKey(), getGatewayPort(), isSSLEnabled(), getIpAddress(),
						getEmailAddress()).startInstall();
			}
		}, "Meeting");
		// Waits for a role change for as long as the viewer runs, without keeping the program alive.
		agentStarter.setDaemon(true);
		agentStarter.start();
	}

	/**
	 * Loads the settings. The application (true) reads settings.conf, taking the DEFAULT_* values
	 * for a missing file or key; the applet (false) has them from its parameters. connection.conf is
	 * read either way; a missing file leaves the proxy settings and the remembered login null.
	 */
	public void loadSettings(boolean application) {
		if (application) {
			Properties settings = loadProperties(SETTINGS_CONF);
			setGatewayHost(settings.getProperty(SETTINGS_GATEWAY_HOST, DEFAULT_GATEWAY_HOST));
			setGatewayPort(settings.getProperty(SETTINGS_GATEWAY_PORT, DEFAULT_GATEWAY_PORT));
			setWebServerPort(settings.getProperty(SETTINGS_WEB_SERVER_PORT, DEFAULT_WEB_SERVER_PORT));
			setProductName(settings.getProperty(SETTINGS_PRODUCT_NAME, ""));
			setEnableSSL(Boolean.valueOf(settings.getProperty(SETTINGS_USE_SSL, DEFAULT_USE_SSL)).booleanValue());
		}
		Properties connection = loadProperties(CONNECTION_CONF);
		setProxyHost(connection.getProperty(CONNECTION_PROXY_HOST));
		setProxyPort(connection.getProperty(CONNECTION_PROXY_PORT));
		setProxyUserName(connection.getProperty(CONNECTION_PROXY_USERNAME));
		// Read as stored, already Base64, rather than through setProxyPassword, which would encode
		// it a second time.
		proxyPassword = connection.getProperty(CONNECTION_PROXY_PASSWORD);
		// Both name and password are needed, otherwise proxyUserPass keeps what it held. Example:
		// name u and stored password cA== decode to p, and Base64 of u:p gives dTpw.
		if (proxyUserName != null && proxyPassword != null) {
			setProxyUserPass(Base64Coder.encodeString(proxyUserName + ":" + Base64Coder.decodeString(proxyPassword)));
		}
		loginUsername = connection.getProperty(LOGIN_USER_NAME);
		loginPassword = connection.getProperty(LOGIN_PASSWORD);
	}

	/**
	 * Reads a properties file of the user home directory; a missing file gives no properties.
	 */
	private Properties loadProperties(String fileName) {
		// Never null: a missing or unreadable file yields an empty set, so getProperty falls back
		// to its default or null.
		Properties properties = new Properties();
		File file = new File(getUserHomeDir(), fileName);
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				properties.load(fis);
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException fnfe) {
			getLogger().log(Level.INFO, fileName + " not found, using the defaults");
		} catch (IOException ioe) {
			getLogger().log(Level.INFO, "Problem loading " + fileName, ioe);
		}
		return properties;
	}

	/**
	 * Writes the proxy settings into connection.conf, keeping its other keys.
	 *
	 * @param encodedPassword the Base64-encoded proxy password
	 */
	public void storeSettings(String host, String port, String userName, String encodedPassword) {
		// Loaded first so keys this method does not set, such as the remembered login, are written
		// back unchanged. Properties rejects null values, so none of the four arguments may be
		// null.
		Properties connection = loadProperties(CONNECTION_CONF);
		connection.setProperty(CONNECTION_PROXY_HOST, host);
		connection.setProperty(CONNECTION_PROXY_PORT, port);
		connection.setProperty(CONNECTION_PROXY_USERNAME, userName);
		connection.setProperty(CONNECTION_PROXY_PASSWORD, encodedPassword);
		try {
			FileOutputStream fout = new FileOutputStream(new File(getUserHomeDir(), CONNECTION_CONF));
			try {
				connection.store(fout, null);
			} finally {
				fout.close();
			}
		} catch (IOException ioe) {
			getLogger().log(Level.INFO, "Problem storing connection.conf", ioe);
		}
	}

	/**
	 * Reads iamServerName, meetingServerName and api from JavaConf.xml in the user home directory.
	 */
	public void readJavaConfXml() {
		File file = new File(getUserHomeDir(), "JavaConf.xml");
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				// One XPath union of the three tag names; a later node of the same name overwrites
				// an earlier one.
				NodeList nodes = XMLParser.getNodeList(fis, "//" + IAM_SERVERNAME + " | //" + MEETING_SERVERNAME + " | //" + API_KEY);
				for (int i = 0; i < nodes.getLength(); i++) {
					String name = nodes.item(i).getNodeName();
					String value = nodes.item(i).getTextContent().trim();
					if (name.equals(IAM_SERVERNAME)) {
						iamServerName = value;
					} else if (name.equals(MEETING_SERVERNAME)) {
						meetingServerName = value;
					} else {
						apiKey = value;
					}
				}
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			getLogger().log(Level.INFO, "Problem reading " + file, e);
		}
	}

	/**
	 * The user's home directory, where settings.conf, connection.conf, JavaConf.xml and the log
	 * files are.
	 */
	public static String getUserHomeDir() {
		return System.getProperty("user.home");
	}

	/**
	 * The logger that writes logFile0.log and logFile1.log (two rotating files) in the user home
	 * directory.
	 */
	public Logger getLogger() {
		// Locked on the class because logger is static and shared by every instance.
		synchronized (Meeting.class) {
			if (logger == null) {
				// Logger.getLogger returns the same logger for the same name, which is why
				// closeLogger removes the handlers: otherwise the next getLogger would add a
				// second FileHandler.
				logger = Logger.getLogger(Meeting.class.getPackage().getName());
				logger.setLevel(Level.ALL);
				try {
					// %g is the generation number; with a limit of 1048576 bytes and a count of 2,
					// writing alternates between generation 0 and 1.
					FileHandler fileHandler = new FileHandler(getUserHomeDir() + File.separator + LOG_FILE_NAME + "%g.log", LOG_FILE_LIMIT, 2);
					fileHandler.setFormatter(new SimpleFormatter());
					logger.addHandler(fileHandler);
				} catch (IOException ioe) {
					// Without the file handler the logger still passes records to its parent
					// handlers, so this warning is not lost.
					logger.log(Level.WARNING, "Log files could not be opened", ioe);
				}
			}
			return logger;
		}
	}

	/**
	 * Closes and removes the log handlers.
	 */
	public void closeLogger() {
		synchronized (Meeting.class) {
			if (logger != null) {
				Handler[] handlers = logger.getHandlers();
				for (int i = 0; i < handlers.length; i++) {
					handlers[i].close();
					logger.removeHandler(handlers[i]);
				}
				// Cleared so the next getLogger builds new handlers.
				logger = null;
			}
		}
	}

	public static String getRole() {
		return role;
	}

	public static void setRole(String newRole) {
		role = (newRole == null) ? "NONE" : newRole;
	}

	/**
	 * @return the remembered sign-in name, or null when none is stored
	 */
	public String getLoginUsername() {
		// Decoded on every call; the stored form stays encoded.
		return (loginUsername == null) ? null : Base64Coder.decodeString(loginUsername);
	}

	/**
	 * @return the remembered sign-in password, or null when none is stored
	 */
	public String getLoginPassword() {
		return (loginPassword == null) ? null : new Encrypter().decrypt(loginPassword);
	}

	public String getIamServerName() {
		return iamServerName;
	}

	public String getMeetingServerName() {
		return meetingServerName;
	}

	public String getApiKey() {
		return apiKey;
	}

	public boolean isApplet() {
		return applet;
	}

	public boolean isProxyUsed() {
		return proxyUsed;
	}

	public void setProxyUsed(boolean proxyUsed) {
		this.proxyUsed = proxyUsed;
	}

	public String getMeetingKey() {
		return meetingKey;
	}

	public void setMeetingKey(String meetingKey) {
		this.meetingKey = meetingKey;
	}

	public String getGatewayHost() {
		return gatewayHost;
	}

	public void setGatewayHost(String gatewayHost) {
		this.gatewayHost = gatewayHost;
	}

	public String getGatewayPort() {
		return gatewayPort;
	}

	public void setGatewayPort(String gatewayPort) {
		this.gatewayPort = gatewayPort;
	}

	public String getWebServerPort() {
		return webServerPort;
	}

	public void setWebServerPort(String webServerPort) {
		this.webServerPort = webServerPort;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	/**
	 * @return the Base64-encoded proxy password
	 */
	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * @param proxyPassword the proxy password as plain text; it is kept Base64-encoded
	 */
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = Base64Coder.encodeString(proxyPassword);
	}

	/**
	 * @return Base64 of user:password
	 */
	public String getProxyUserPass() {
		return proxyUserPass;
	}

	public void setProxyUserPass(String proxyUserPass) {
		this.proxyUserPass = proxyUserPass;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * @return the IP address given, else this machine's address
	 */
	public String getIpAddress() {
		// The lookup result is cached; after a failure ipAddress stays null and the next call
		// tries again.
		if (ipAddress == null) {
			try {
				ipAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (IOException ioe) {
				getLogger().log(Level.INFO, "Local address could not be found", ioe);
			}
		}
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getUrlScheme() {
		return urlScheme;
	}

	public boolean isSSLEnabled() {
		return enableSSL;
	}

	public void setEnableSSL(boolean enableSSL) {
		this.enableSSL = enableSSL;
	}

	public boolean isEmbedMeeting() {
		return embedMeeting;
	}

	public String getChat() {
		return chat;
	}
}
