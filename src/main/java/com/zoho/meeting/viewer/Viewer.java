package com.zoho.meeting.viewer;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;
import biz.source_code.base64Coder.Base64Coder;
import com.zoho.meeting.common.Meeting;
import com.zoho.meeting.common.ProxyCredentialsDialog;
import com.zoho.meeting.filetransfer.SocketUtility;

import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * This is the viewer class
 *
 */
public class Viewer implements ConstantsViewer {

	private static final String[] SSL_ENABLED_CIPHERS = new String[] { "SSL_DH_anon_WITH_RC4_128_MD5" };

	private String connectionType = "DIFFCONN";
	/**
	 * This is the version info of this product
	 */
	public static final String VERSION_INFO = "MyComputer Viewer - M5";
	public static final String TUNNEL_PROTOCOL = "https";
	public static final String PROXY_PROPERTY = "javaplugin.proxy.config.list";

	/**
	 * Number of times to try to connect to Gateway
	 */
	public static final int MAX_CONNECT_RETRIES = 5;

	/**
	 * Time in milliseconds to wait in case socket connection could not be established
	 */
	public static final int RETRY_INTERVAL = 5000;

	/**
	 * This is the meeting object that creates viewer.
	 */
	private Meeting meeting;
	
	private Logger logger;

	/**
	 * Whether to ask the Gateway for the address to connect to ("no" disables it)
	 */
	public String gwAddr;
	
	public boolean isDirectConnection = true;
	
	public boolean isReconnecting = false;
	
	public UI runningUI;

	/**
	 * Applet flag to true while applet is running
	 */
	private boolean appletRunning;

	/**
	 * The socket to connect to the gateway
	 */
	private Socket socket;

	/**
	 * Socket Address...for direct connection
	 */
	private SocketAddress socketAddress;
	
	/**
	 * The Socket Utility
	 */
	private SocketUtility socketUtility;

	/**
	 * This is the outputStream
	 */
	private OutputStream os;

	/**
	 * This is the inputStream
	 */
	private InputStream is;

	/**
	 * This is the variable for UI
	 */
	private UI ui;

	/**
	 * This is the variable for the inputservicer
	 */
	private InputServicer inputServicer;

	/**
	 * This is the inputservicer Thread
	 */
	private Thread inputServicerThread;

	/**
	 * This is the Output servicer
	 */
	private OutputServicer outputServicer;

	/**
	 * This is the outputservicer Thread
	 */
	private Thread outputServicerThread;

	/**
	 * This is the icon for splash screen
	 */
	private ImageIcon splashIcon;

	/**
	 * This is the URL refering to agent not connected info
	 */
	private URL agentNotConnectedPage;

	/**
	 * This is the URL refering to the connecting page
	 */
	private URL connectingPage;

	/**
	 * This is the URL refering to talkback script
	 */
	private URL talkbackPage;

	/**
	 * This is the URL refering to cursor image
	 */
	private URL cursorPath;

	/**
	 * Socket Timeout
	 */
	private int timeout = 5000;

	/**
	 * proxy flag to detect first initial connection attempt
	 */
	private int proxyFlag = 1;

	/**
	 * Constructor for the class
	 *
	 * @param meeting
	 *            the meeting object.
	 */
	public Viewer(Meeting meeting) {
		this.meeting = meeting;
		logger = meeting.getLogger();

		logger.log(Level.FINEST, "COMMENT\n------------------------------------------------------------------------------------");
		logger.log(Level.FINEST, "COMMENT                          " + getProductName() + "-java Viewer Starting...");
		logger.log(Level.FINEST, "COMMENT------------------------------------------------------------------------------------\n");

		// default is yes
		gwAddr = "yes";

		appletRunning = false;
		
		cursorPath = (this.getClass().getClassLoader().getResource("resources/images/viewer/cursor.png"));
		System.out.println("Cursor URL is :" + cursorPath);
		agentNotConnectedPage = (this.getClass().getClassLoader().getResource("resources/html/agent_not_connected.html"));
		connectingPage = (this.getClass().getClassLoader().getResource("resources/html/connecting.html"));
	}

	/**
	 * Get the meeting instance through which viewer is being used
	 * 
	 * @return meeting the meeting instance through which viewer is being used
	 */
	public Meeting getMeeting() {
		return meeting;
	}

	/**
	 * This is to check whether viewer has been launched as applet
	 *
	 * @return true when the viewer in the applet format and false otherwise
	 */
	public boolean isApplet() {
		return getMeeting().isApplet();
	}

	/**
	 * Check whether proxy has been used for connection by client
	 * 
	 * @return true if proxy is used and false if proxy is not used
	 */
	public boolean isProxyUsed() {
		return getMeeting().isProxyUsed();
	}

	/**
	 * Set the proxy usage status for client
	 * 
	 * @param proxyUsed
	 *            true if proxy is used and false if proxy is not used
	 */
	public void setProxyUsed(boolean proxyUsed) {
		getMeeting().setProxyUsed(proxyUsed);
	}

	/**
	 * This is to fetch the meeting key
	 *
	 * @return the meeting key
	 */
	public String getMeetingKey() {
		return getMeeting().getMeetingKey();
	}

	/**
	 * This is to set the meeting key
	 *
	 * @param meetingKey
	 *            the meeting key
	 */
	public void setMeetingKey(String meetingKey) {
		getMeeting().setMeetingKey(meetingKey);
	}

	/**
	 * Get the web server port
	 * 
	 * @return webServerPort the web server port
	 */
	public String getWebServerPort() {
		return getMeeting().getWebServerPort();
	}

	/**
	 * Set the web server port
	 * 
	 * @param webServerPort
	 *            the web server port
	 */
	public void setWebServerPort(String webServerPort) {
		getMeeting().setWebServerPort(webServerPort);
	}

	/**
	 * This is to fetch the Gateway host
	 *
	 * @return the Gateway host
	 */
	public String getGatewayHost() {
		return getMeeting().getGatewayHost();
	}

	/**
	 * This is to set the Gateway host
	 *
	 * @param gatewayHost
	 *            the Gateway host
	 */
	public void setGatewayHost(String gatewayHost) {
		getMeeting().setGatewayHost(gatewayHost);
	}

	/**
	 * This is to fetch the Gateway port.
	 *
	 * @return the Gateway port.
	 */
	public String getGatewayPort() {
		return getMeeting().getGatewayPort();
	}

	/**
	 * This is to set the Gateway port.
	 *
	 * @param gatewayPort
	 *            the Gateway port.
	 */
	public void setGatewayPort(String gatewayPort) {
		getMeeting().setGatewayPort(gatewayPort);
	}

	/**
	 * This is to fetch the proxy host
	 * 
	 * @return the proxy host
	 */
	public String getProxyHost() {
		return getMeeting().getProxyHost();
	}

	/**
	 * This is to set the proxy host
	 * 
	 * @param proxyHost
	 *            the proxy host
	 */
	public void setProxyHost(String proxyHost) {
		getMeeting().setProxyHost(proxyHost);
	}

	/**
	 * This is to fetch the proxy port.
	 * 
	 * @return the proxy port.
	 */
	public String getProxyPort() {
		return getMeeting().getProxyPort();
	}

	/**
	 * This is to set the proxy port.
	 * 
	 * @param proxyPort
	 *            the proxy port.
	 */
	public void setProxyPort(String proxyPort) {
		getMeeting().setProxyPort(proxyPort);
	}

	/**
	 * Get the user name of proxy auth
	 * 
	 * @return the user name of proxy auth
	 */
	public String getProxyUserName() {
		return getMeeting().getProxyUserName();
	}

	/**
	 * Set the user name of proxy auth
	 * 
	 * @param proxyUserName
	 *            the user name of proxy auth
	 */
	public void setProxyUserName(String proxyUserName) {
		getMeeting().setProxyUserName(proxyUserName);
	}

	/**
	 * Get the password of proxy auth
	 * 
	 * @return the encoded password of proxy auth
	 */
	public String getProxyPassword() {
		return getMeeting().getProxyPassword();
	}

	/**
	 * Set the password of proxy auth
	 * 
	 * @param proxyPassword
	 *            the unencoded password of proxy auth
	 */
	public void setProxyPassword(String proxyPassword) {
		getMeeting().setProxyPassword(proxyPassword);
	}

	/**
	 * Get the user name and password of proxy auth
	 * 
	 * @return the encoded user name and password combination of proxy auth
	 */
	public String getProxyUserPass() {
		return getMeeting().getProxyUserPass();
	}

	/**
	 * Set user name and password of proxy auth
	 * 
	 * @param proxyUserPass
	 *            encoded user name and password combination of proxy auth
	 */
	public void setProxyUserPass(String proxyUserPass) {
		getMeeting().setProxyUserPass(proxyUserPass);
	}

	/**
	 * This is to fetch the Email address.
	 *
	 * @return Email address.
	 */
	public String getEmailAddress() {
		return getMeeting().getEmailAddress();
	}

	/**
	 * This is to set the Email address.
	 *
	 * @param email
	 *            Email address
	 */
	public void setEmailAddress(String email) {
		getMeeting().setEmailAddress(email);
	}

	/**
	 * This is to fetch the IP Address.
	 *
	 * @return the IP Address.
	 */
	public String getIpAddress() {
		return getMeeting().getIpAddress();
	}

	/**
	 * This is to set the IP address.
	 *
	 * @param ipAddress
	 *            the IP Address.
	 */
	public void setIpAddress(String ipAddress) {
		getMeeting().setIpAddress(ipAddress);
	}

	/**
	 * Get the product name
	 * 
	 * @return the product name
	 */
	public String getProductName() {
		return getMeeting().getProductName();
	}

	/**
	 * Set the product name
	 * 
	 * @param productName
	 *            the product name
	 */
	public void setProductName(String productName) {
		getMeeting().setProductName(productName);
	}

	/**
	 * This is to fetch the URL Scheme.
	 *
	 * @return the URL Scheme.
	 */
	public String getUrlScheme() {
		return getMeeting().getUrlScheme();
	}

	/**
	 * This is to fetch the enableSSl property.
	 * 
	 * @return enableSSl property
	 */
	public boolean isSSLEnabled() {
		return getMeeting().isSSLEnabled();
	}

	/**
	 * This is to set the enableSSL property.
	 * 
	 * @param enableSSL
	 *            property
	 */
	public void setEnableSSL(boolean enableSSL) {
		getMeeting().setEnableSSL(enableSSL);
	}

	/**
	 * This is to fetch the embedMeeting property.
	 * 
	 * @return embedMeeting property
	 */
	public boolean isEmbedMeeting() {
		return getMeeting().isEmbedMeeting();
	}

	/**
	 * @return the persisted chat
	 */
	public String getChat() {
		return getMeeting().getChat();
	}

	/**
	 * to fetch the meetingDetails
	 * 
	 * @return meetingDetails
	 */
	public String getMeetingDetails() {

		String details = "";

		details += "GatewayHost:" + this.meeting.getGatewayHost() + "\n";
		details += "GatewayPort:" + this.meeting.getGatewayPort() + "\n";
		details += "meetingKey:" + this.meeting.getMeetingKey() + "\n";
		details += "ProxyRequired:" + "#" + "\n";
		details += "ProxyGiven:" + "#" + "\n";
		details += "ProxyHost:" + this.meeting.getProxyHost() + "\n";
		details += "ProxyPort:" + this.meeting.getProxyPort() + "\n";
		details += "Email:" + this.meeting.getEmailAddress() + "\n";
		details += "UseSSL:" + this.meeting.isSSLEnabled() + "\n";
		details += "MyComputer:" + "#" + "\n";
		details += "CaptureAll:" + "#" + "\n";
		details += "NewToolbar:" + "#" + "\n";
		details += "Sidebar:" + "#" + "\n";
		details += "Whiteboard:" + "#" + "\n";
		details += "FlashChat:" + "#" + "\n";
		details += "GwAddr:" + "#" + "\n";
		details += "StandAlone:" + "#" + "\n";
		details += "StandAlone:" + "#" + "\n";
		details += "Console:" + "#" + "\n";
		details += "GenerateKey:" + "#" + "\n";
		details += "DefaultAllowControl:" + "#" + "\n";
		details += "AskBeforeControlTransfer:" + "#" + "\n";
		details += "WebServerPort:" + this.meeting.getWebServerPort() + "\n";
		details += "IpAddress:" + this.meeting.getIpAddress() + "\n";
		details += "Presenter:" + Meeting.getRole() + "\n";
		details += "PromptMeetingKey:" + "#" + "\n";
		details += "IsShared:" + "#" + "\n";
		return details;
	}

	/**
	 * When role change occurs.
	 */
	public void roleChange() {
		Meeting.setRole("AGENT");
		shutdownViewer();
		synchronized (Meeting.roleChangeMonitor) {
			Meeting.roleChangeMonitor.notify();
		}
	}

	/**
	 * close the browser window.
	 */
	public void closeBrowser() {
		try {
			String tempGatewayHost = getGatewayHost();
			if (tempGatewayHost.indexOf("gw") == 0) {
				tempGatewayHost = tempGatewayHost.replaceFirst("gw", "");
			}
			URL closeUrl = new URL(getUrlScheme(), tempGatewayHost, Integer.parseInt(getWebServerPort()), "/meetings/login/close.jsp");
			if (!isEmbedMeeting()) {
				getMeeting().destroy();
				getMeeting().getAppletContext().showDocument(closeUrl);
			}
		} catch (MalformedURLException mfe) {
			logger.log(Level.FINEST, "MalFormedExceptin - while closing the meeting" + mfe);
		}
	}

	/**
	 * This is to fetch the information of this applet.
	 *
	 * @return the information of this applet.
	 */
	public String getAppletInfo() {
		return VERSION_INFO;
	}

	/**
	 * This is to load the viewer settings from the given properties and store them in the meeting.
	 *
	 * @param properties
	 *            the properties holding the viewer settings.
	 */
	private void loadInitProperties(Properties properties) {
		setMeetingKey(properties.getProperty("com.adventnet.mycomputer.viewer.key"));
		setGatewayHost(properties.getProperty("com.adventnet.mycomputer.viewer.gwHostName"));
		String gwPortString = properties.getProperty("com.adventnet.mycomputer.viewer.gwPort");
		if (gwPortString != null) {
			setGatewayPort(gwPortString);
		}
		setEmailAddress(properties.getProperty("com.adventnet.mycomputer.viewer.email"));
		setEnableSSL(Boolean.valueOf(properties.getProperty("com.adventnet.mycomputer.viewer.enableSSL")));
		setIpAddress(properties.getProperty("com.adventnet.mycomputer.viewer.agentIP"));
	}

	/**
	 * This is to start the Servicers
	 *
	 * @param socketUtility
	 *            socket utility object thru which connection with gateway server established
	 */
	private void startServicers(SocketUtility socketUtility) {

		if(isReconnecting) ui = runningUI;
		
		outputServicer = new OutputServicer(socketUtility, logger, getMeetingKey(), getEmailAddress(), ui, this);
		outputServicerThread = new Thread(outputServicer, "Output Servicer");
		outputServicer.setConnectionType(connectionType);
		outputServicerThread.start();

		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

		if(!isReconnecting)
		{
			if (isApplet()) {
				ui.setVar(socketUtility, outputServicer, outputServicerThread, "agentName", getIpAddress(), agentNotConnectedPage, talkbackPage, cursorPath, logger,
						gd, this);
				}

			else
			{
				ui.setVar(socketUtility, outputServicer, outputServicerThread, "agentName", getIpAddress(), agentNotConnectedPage, talkbackPage, cursorPath, logger,
						gd, this);
			}
		}
		else
		{
				ui.setVar(socketUtility, outputServicer, outputServicerThread, "agentName", getIpAddress(), agentNotConnectedPage, talkbackPage, cursorPath, logger,
						gd, this);
		}
		
		outputServicer.setUI(ui);


		inputServicer = new InputServicer(socketUtility, logger, outputServicer, ui,this);
		inputServicerThread = new Thread(inputServicer, "Input Servicer");
		inputServicerThread.setPriority(Thread.MIN_PRIORITY);
		inputServicerThread.start();
		
		if(isReconnecting)
		{
			isReconnecting = false;
		}

	}

	private boolean autoDetectProxyDetails_orig() {
		String proxyProperty = System.getProperty(PROXY_PROPERTY);
		if (proxyProperty == null || proxyProperty.length() == 0) {
			return false;
		}
		try {
			StringTokenizer tokenizer = new StringTokenizer(proxyProperty, ",");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (token.toLowerCase().startsWith(TUNNEL_PROTOCOL)) {
					token = token.substring(TUNNEL_PROTOCOL.length() + 1);
					int colonIndex = token.indexOf(':');
					if (colonIndex != -1) {
						setProxyHost(token.substring(0, colonIndex));
						setProxyPort(token.substring(colonIndex + 1));
					}
					break;
				}
			}
		} catch (Exception e) {
			logger.log(Level.FINEST, "Unable to automatically find proxy details", e);
			return false;
		}
		return (getProxyHost() != null && getProxyPort() != null);
	}

	private boolean autoDetectProxyDetails() {
		boolean invokeFailover = false;
		boolean autoDetectProxy = false;
		boolean useProxy = false;
		try {
			Class.forName("com.sun.java.browser.net.ProxyService");
			URL hostUrl = new URL("http://www." + getGatewayHost());
			System.out.println("gwHostName >> " + getGatewayHost());
			ProxyInfo[] proxyInfos = ProxyService.getProxyInfo(hostUrl);
			if (proxyInfos == null || proxyInfos.length == 0) {
				System.out.println("NULL proxy (no proxy assumed)");
				useProxy = false;
			} else {
				System.out.println("Proxy info getProxy:" + proxyInfos[0].getHost() + " get Port:" + proxyInfos[0].getPort() + " isSocks:"
						+ proxyInfos[0].isSocks());
				useProxy = true;
				setProxyHost(proxyInfos[0].getHost());
				setProxyPort(Integer.toString(proxyInfos[0].getPort()));
				System.out.println("proxy : " + getProxyHost() + " port : " + getProxyPort());
				return true;
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			System.out.println("proxy detection class not found, will try failover detection, e:" + ee);
			invokeFailover = true;
		}
		if (invokeFailover) {
			System.out.println("Using failover proxy detection...");
			try {
				System.out.println(System.getProperties().getProperty(PROXY_PROPERTY));
				String proxyList = System.getProperties().getProperty(PROXY_PROPERTY).toUpperCase();
				if (proxyList == null)
					System.out.println("proxyList is null..");
				else
					System.out.println("proxyList is not null.. " + proxyList);
				System.out.println("Plugin Proxy Config List Property:" + proxyList);
				useProxy = proxyList == null ? false : true;
				if (useProxy) {
					if (proxyList.indexOf("HTTP=") > -1) {
						setProxyHost(proxyList.substring(proxyList.indexOf("HTTP=") + 5, proxyList.indexOf(":")));
					} else {
						setProxyHost(proxyList.substring(0, proxyList.indexOf(":")));
					}
					int endOfPort = proxyList.indexOf(",");
					if (endOfPort < 1) {
						endOfPort = proxyList.length();
					}
					setProxyPort(proxyList.substring(proxyList.indexOf(":") + 1, endOfPort));
					System.out.println("proxy : " + getProxyHost() + " port : " + getProxyPort());
					return true;
				}
			} catch (Exception e) {
				System.out.println("Exception during failover auto proxy detection, autoDetect disabled, e:" + e);
				autoDetectProxy = false;
			}

		}
		return autoDetectProxy;
	}

	private boolean getProxyCredentials(boolean askHost) throws UnsupportedEncodingException {
		final ProxyCredentialsDialog proxyCredentialsDialog = new ProxyCredentialsDialog(null, false, askHost, getProductName());
		if (getProxyHost() != null) {
			proxyCredentialsDialog.setProxyHostName(getProxyHost());
		}
		if (getProxyPort() != null) {
			proxyCredentialsDialog.setProxyPort(Integer.parseInt(getProxyPort()));
		}
		if (getProxyUserName() != null) {
			proxyCredentialsDialog.setUserName(getProxyUserName());
		}
		if (getProxyPassword() != null) {
			proxyCredentialsDialog.setPassword((Base64Coder.decodeString(getProxyPassword())).toCharArray());
		}
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					proxyCredentialsDialog.setVisible(true);
				}
			});
		} catch (Exception e) {
			logger.log(Level.INFO, "Problem while waiting for proxy details input!", e);
			return false;
		}
		synchronized (proxyCredentialsDialog) {
			try {
				proxyCredentialsDialog.wait();
			} catch (InterruptedException ie) {
				logger.log(Level.INFO, "Interrupted while waiting for proxy details input!", ie);
			}
		}
		if (proxyCredentialsDialog.userPressedOK()) {
			logger.log(Level.INFO, "Proxy details input received from user ...");
			if (askHost) {
				setProxyHost(proxyCredentialsDialog.getProxyHostName());
				setProxyPort(proxyCredentialsDialog.getProxyPort());
			}
			setProxyUserPass(proxyCredentialsDialog.getEncodedUserPass());
			setProxyUserName(proxyCredentialsDialog.getUserName());
			setProxyPassword(new String(proxyCredentialsDialog.getPassword()));
			getMeeting().storeSettings(getProxyHost(), getProxyPort(), getProxyUserName(), getProxyPassword());
			return true;
		} else {
			return false;
		}
	}

	private int handleProxyResponse(SocketUtility socketUtility) throws Exception {
		int statusCode = 0;
		// receive: HTTP/1.0 status message
		String proxyResponse = socketUtility.readLine();
		logger.log(Level.SEVERE, "Proxy response: '" + proxyResponse + "'");

		StringTokenizer tokenizer = new StringTokenizer(proxyResponse, " ");
		if (tokenizer.countTokens() >= 2) {
			// ignore HTTP version
			tokenizer.nextToken();
			statusCode = Integer.parseInt(tokenizer.nextToken());
			if (200 == statusCode) {
				logger.log(Level.INFO, "Proxy response:");
				while (true) {
					proxyResponse = socketUtility.readLine();
					logger.log(Level.INFO, proxyResponse);
					if (proxyResponse.trim().equals("")) {
						// blank line ends the response headers
						break;
					}
				}
			}
		} else {
			logger.log(Level.SEVERE, "Cannot understand proxy response!");
			throw new RuntimeException("Cannot understand proxy response: '" + proxyResponse + "'");
		}
		return statusCode;
	}

	/**
	 * Connects to the Gateway server from behind the proxy
	 * 
	 * @throws Exception
	 *             any exception while trying to connect
	 */
	private boolean connectToGatewayThroughProxy() throws Exception {

		boolean isSocketEstablished = true;
		boolean connected = false;
		boolean isProxyDetected = false;

		// if proxy host not detected in initProperties try auto detecting it
		// once

		while (!connected) {

			if (getProxyHost() == null || getProxyPort() == null) {

				isProxyDetected = false;
			} else {
				isProxyDetected = true;
			}

			boolean status = false;
			if (proxyFlag == 1) {
				proxyFlag = 0;
				if (!isProxyDetected) {
					isProxyDetected = autoDetectProxyDetails();
					if (!isProxyDetected) {
						status = getProxyCredentials(true);
						if (!status) {
							URL connectionBroken = this.getClass().getClassLoader().getResource("resources/html/gateway_connection.html");
							try {
								UI.infoArea.setPage(connectionBroken);
								UI.infoArea.setEditable(false);
							} catch (IOException ioe) {
								logger.log(Level.FINEST, "gateway_connection page could not be loaded!", ioe);
							}
							throw new RuntimeException("User clicked cancel");
						}
					}
				}

				try {
					logger.log(Level.FINEST, "proxyHostName " + getProxyHost() + " proxyPort " + getProxyPort());
					socket = new Socket(getProxyHost(), Integer.parseInt(getProxyPort()));
					isDirectConnection = false;
					status = true;
				} catch (ConnectException ce) {
					status = getProxyCredentials(true);
					if (!status) {
						URL connectionBroken = this.getClass().getClassLoader().getResource("resources/html/gateway_connection.html");

						try {
							UI.infoArea.setPage(connectionBroken);
							UI.infoArea.setEditable(false);
						} catch (IOException ioe) {
							logger.log(Level.FINEST, "gateway_connection page could not be loaded!", ioe);
						}
						throw new RuntimeException("User clicked cancel");
					}
					isSocketEstablished = false;
				}
			} else {
				status = getProxyCredentials(true);
				if (!status) {
					URL connectionBroken = this.getClass().getClassLoader().getResource("resources/html/gateway_connection.html");

					try {
						UI.infoArea.setPage(connectionBroken);
						UI.infoArea.setEditable(false);
					} catch (IOException ioe) {
						logger.log(Level.SEVERE, "gateway_connection page could not be loaded!", ioe);
					}
					throw new RuntimeException("User clicked cancel");
				}
				isSocketEstablished = false;
				try {
					socket = new Socket(getProxyHost(), Integer.parseInt(getProxyPort()));
					isDirectConnection = false;
					status = true;
					isSocketEstablished = true;
				} catch (ConnectException ce) {
					// ask the user for the proxy details again
					status = getProxyCredentials(true);
				}
			}
			if (!status) {
				URL connectionBroken = this.getClass().getClassLoader().getResource("resources/html/gateway_connection.html");

				try {
					UI.infoArea.setPage(connectionBroken);
					UI.infoArea.setEditable(false);
				} catch (IOException ioe) {
					logger.log(Level.SEVERE, "gateway_connection page could not be loaded!", ioe);
				}
				throw new RuntimeException("User clicked cancel");
			}

			if (!isSocketEstablished) {
				try {
					socket = new Socket(getProxyHost(), Integer.parseInt(getProxyPort()));
				} catch (ConnectException ce) {
					return connected;
				}
			}
			// send request
			OutputStream os = socket.getOutputStream();
			PrintWriter pw = new PrintWriter(os);
			pw.println("CONNECT " + getGatewayHost() + ":" + Integer.parseInt(getGatewayPort()) + " HTTP/1.0");
			logger.log(Level.FINEST, "TO PROXY -> CONNECT " + getGatewayHost() + ":" + Integer.parseInt(getGatewayPort()) + " HTTP/1.0");
			pw.println("Proxy-Authorization: Basic " + getProxyUserPass());
			logger.log(Level.FINEST, "TO PROXY -> Proxy-Authorization: Basic ****");
			pw.println();
			pw.flush();
			logger.log(Level.FINEST, "Initialization parameters sent. Awaiting response ...");
			// get response
			socketUtility = new SocketUtility(socket, logger, false);
			int statusCode = handleProxyResponse(socketUtility);
			if (200 == statusCode) {
				// perform handshake
				if (isSSLEnabled()) {
					SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
					socket = socketFactory.createSocket(socket, getGatewayHost(), Integer.parseInt(getGatewayPort()), true);
					((SSLSocket) socket).setEnabledCipherSuites(SSL_ENABLED_CIPHERS);
					logger.log(Level.FINEST, "PROXY-:Secure connection established ...");
					socketUtility = new SocketUtility(socket, logger, false);
				}
				if (!gwAddr.equals("no")) {
					String newGwHost = getGatewayHost(socket);
					logger.log(Level.FINEST, "newGwHost is ... " + newGwHost);
					if (newGwHost != null && connectionType.equals("DIFFCONN")) {
						setGatewayHost(newGwHost);
						socket.close();
						try {
							socket = new Socket(getProxyHost(), Integer.parseInt(getProxyPort()));
						} catch (UnknownHostException uhe) {
							logger.log(Level.FINEST, "Unknown Host Exception", uhe);
							return connected;
						} catch (java.io.IOException ioe) {
							logger.log(Level.FINEST, "IO Exception", ioe);
							return connected;
						} catch (Exception e) {
							logger.log(Level.FINEST, "Unable to establish a socket", e);
							return connected;
						}
						os = socket.getOutputStream();
						pw = new PrintWriter(os);
						pw.println("CONNECT " + getGatewayHost() + ":" + getGatewayPort() + " HTTP/1.0");
						logger.log(Level.FINEST, "TO PROXY -> CONNECT " + getGatewayHost() + ":" + Integer.parseInt(getGatewayPort()) + " HTTP/1.0");
						pw.println("Proxy-Authorization: Basic " + getProxyUserPass());
						logger.log(Level.FINEST, "TO PROXY -> Proxy-Authorization: Basic ****");
						pw.println();
						pw.flush();
						logger.log(Level.FINEST, "Initialization parameters sent. Awaiting response ...");
						// get response
						socketUtility = new SocketUtility(socket, logger, false);
						statusCode = handleProxyResponse(socketUtility);
						if (200 == statusCode) {
							// perform handshake
							if (isSSLEnabled()) {
								SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
								socket = socketFactory.createSocket(socket, getGatewayHost(), Integer.parseInt(getGatewayPort()), true);
								((SSLSocket) socket).setEnabledCipherSuites(SSL_ENABLED_CIPHERS);
								logger.log(Level.FINEST, "PROXY|Secure connection established ...");
								socketUtility = new SocketUtility(socket, logger, false);
							}
						} else if (407 == statusCode) {
							logger.log(Level.FINEST, "Proxy rejected authentication!");
							socket.close();
						} else {
							logger.log(Level.FINEST, "Proxy rejected connection with status code: " + statusCode);
							break;
						}
					}
				}
				connected = (200 == statusCode);
			} else if (407 == statusCode) {
				logger.log(Level.FINEST, "Proxy rejected authentication!");
				socket.close();
			} else {
				logger.log(Level.FINEST, "Proxy rejected connection with status code: " + statusCode);
				break;
			}
		}
		return connected;
	}

	/**
	 * Connects to the Gateway server directly
	 * 
	 * @throws Exception
	 *             any exception while trying to connect
	 */
	private boolean connectDirectlyToGateway() throws Exception {
		logger.log(Level.SEVERE, "Connecting to: " + getGatewayHost() + ":" + getGatewayPort() + " ...");
		System.out.println("Connecting to: " + getGatewayHost() + ":" + getGatewayPort() + " ...");
		isDirectConnection = true;
		if (isSSLEnabled()) {
			SocketFactory socketFactory = SSLSocketFactory.getDefault();
			socket = socketFactory.createSocket();
			socketAddress = new InetSocketAddress(getGatewayHost(), Integer.parseInt(getGatewayPort()));
			socket.connect(socketAddress, timeout);
			((SSLSocket) socket).setEnabledCipherSuites(SSL_ENABLED_CIPHERS);
			logger.log(Level.FINEST, "DIRECT:Secure connection established ...");
			
			if (!gwAddr.equals("no")) {
				String newGwHost = getGatewayHost(socket);
				System.out.println("newGwHost is ... " + newGwHost);
				if (newGwHost != null && connectionType.equals("DIFFCONN")) {
					setGatewayHost(newGwHost);
					socket.close();
					System.out.println("Connecting to: " + getGatewayHost() + ":" + getGatewayPort() + " ...");
					socket = socketFactory.createSocket();
					socketAddress = new InetSocketAddress(getGatewayHost(), Integer.parseInt(getGatewayPort()));
					socket.connect(socketAddress, timeout);
					((SSLSocket) socket).setEnabledCipherSuites(SSL_ENABLED_CIPHERS);
					logger.log(Level.FINEST, "DIRECT_DIFF:Secure connection established ...");
				}
			}
		} else {
			socket = new Socket();
			socketAddress = new InetSocketAddress(getGatewayHost(), Integer.parseInt(getGatewayPort()));
			socket.connect(socketAddress, timeout);
			logger.log(Level.FINEST, "Connection established ...");
			if (!gwAddr.equals("no")) {
				String newGwHost = getGatewayHost(socket);
				System.out.println("newGwHost is ... " + newGwHost);
				if (newGwHost != null && connectionType.equals("DIFFCONN")) {
					setGatewayHost(newGwHost);
					socket.close();
					System.out.println("after socket close ...... ");
					System.out.println("Connecting to: " + getGatewayHost() + ":" + getGatewayPort() + " ...");
					socket = new Socket();
					socketAddress = new InetSocketAddress(getGatewayHost(), Integer.parseInt(getGatewayPort()));
					socket.connect(socketAddress, timeout);
					System.out.println("after new socket ...... ");
					logger.log(Level.FINEST, "Connection established ...");
				}
			}
		}
		socketUtility = new SocketUtility(socket, logger, false);
		return true;
	}

	private String getGatewayHost(Socket socket) throws Exception {

		logger.log(Level.FINEST, "Inside getGatewayHost ...");

		socketUtility = new SocketUtility(socket, logger, false);

		StringBuffer sb = new StringBuffer();
		sb.append("GWADDR VIEWER").append(" ").append(getMeetingKey()).append('\n');

		logger.log(Level.INFO, "enableSSL is" + isSSLEnabled());
		logger.log(Level.INFO, "sb ->" + sb.toString());

		socketUtility.send(sb.toString());

		String line = socketUtility.readLine();
		String gwHost = null;

		if (line.startsWith("GWADDR")) {
			logger.log(Level.FINEST, "line starts with GWADDR....>>>>>> ");
			logger.log(Level.FINEST, "Connection accepted!");
			if (isApplet()) {
				getMeeting().showStatus("Meeting started.");
				getMeeting().repaint();
			}
			StringTokenizer str = new StringTokenizer(line);
			str.nextToken();
			gwHost = str.nextToken();
			connectionType = str.nextToken();
		} else {
			System.out.println("line is >>> " + line);
		}

		return gwHost;
	}

	/**
	 * Connect to the Gateway server and establish connection using socket utility object
	 * 
	 * @throws Exception
	 *             any exception while trying to connect
	 */
	public boolean connectToGateway() throws Exception {
		final GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		// Built on the event thread: built elsewhere into an applet that is already showing, its
		// first paint can loop for ever.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				ui = new UI(getMeeting(), "agentName", getIpAddress(), connectingPage, talkbackPage, cursorPath, logger, gd, Viewer.this);
			}
		});
		int retryCount = 0;
		boolean connected = false;

		while (retryCount < MAX_CONNECT_RETRIES) {
			logger.log(Level.FINEST, "Connection attempt: " + (retryCount + 1) + " of " + MAX_CONNECT_RETRIES + " ...");
			if (!isProxyUsed()) {
				try {
					connected = connectDirectlyToGateway();
					setProxyUsed(false);
				} catch (Exception e) {
					logger.log(Level.FINEST, "Could not connect directly to Gateway", e);
					setProxyUsed(true);
				}
			}
			if (isProxyUsed()) {
				connected = connectToGatewayThroughProxy();
				if (connected) {
					setProxyUsed(true);
				} else {
					setProxyUsed(false);
				}
			}
			if (!connected) {
				try {
					logger.log(Level.FINEST, "Sleeping for: " + RETRY_INTERVAL + " milliseconds ...");
					Thread.sleep(RETRY_INTERVAL);
				} catch (InterruptedException ie) {
					logger.log(Level.FINEST, "Interrupted while waiting to retry Gateway connection!", ie);
				}
				retryCount++;
			} else {
				URL waitingForAgent = this.getClass().getClassLoader().getResource("resources/html/wating_for_presenter.html");
				try {
					UI.infoArea.setPage(waitingForAgent);
					UI.infoArea.setEditable(false);
				} catch (IOException ioe) {
					logger.log(Level.FINEST, "wating_for_presenter page could not be loaded!", ioe);
				}
				startServicers(socketUtility);
				break;
			}
		}
		return connected;
	}

	/**
	 * This method actually starts the applet
	 */
	private void startup() {
		try {
			if (connectToGateway()) {
				appletRunning = true;
				outputServicerThread.join();
				inputServicerThread.join();
			} else {
				logger.log(Level.FINEST, "Unable to connect to Gateway server. Quitting ...");
				URL connectionBroken = this.getClass().getClassLoader().getResource("resources/html/gateway_connection.html");
				try {
					UI.infoArea.setPage(connectionBroken);
					UI.infoArea.setEditable(false);
				} catch (IOException ioe) {
					logger.log(Level.SEVERE, "gateway_connection page could not be loaded!", ioe);
				}
			}
		} catch (RuntimeException re) {
			logger.log(Level.FINEST, "Not connected to Gateway", re);
		} catch (Exception e) {
			logger.log(Level.FINEST, "Could not connect to gateway server!", e);
			System.out.println("Viewer Startup");
			ui.gatewayConnectionBroken();

			if (inputServicer != null)
				inputServicer.stop();

			if (outputServicer != null) {
				outputServicer.keyMouseControl = false;
				ui.setDefaultReqCtrlButton();
				outputServicer.stop();
			}

			isReconnecting = true;
			setRunningUI(ui);
			reconnect();
			isReconnecting = false;

		}
	}

	public boolean reconnectToGateway() throws Exception {

		boolean retry = true;

		while (retry) {
			try {
				if (isDirectConnection) {
					connectDirectlyToGateway();
				} else if (!reconnectToGatewayThroughProxy()) {
					throw new ConnectException("Proxy did not connect to the Gateway");
				}
			} catch (Exception e) {
				System.out.println("Exception caught !!! retrying to connect ...");
				Thread.sleep(2000);
				retry = true;
				continue;
			}
			retry = false;
		}

		startServicers(socketUtility);
		appletRunning = true;
		outputServicerThread.join();
		inputServicerThread.join();

		return true;
	}

	private boolean reconnectToGatewayThroughProxy() throws Exception {
		boolean connected = false;
		logger.log(Level.SEVERE, "Connecting to: " + getGatewayHost() + ":" + getGatewayPort() + " through proxy: " + getProxyHost() + ":"
				+ getProxyPort() + " ...");
		try {
			System.out.println("The Host and the port are:" + getProxyHost() + getProxyPort());
			socket = new Socket(getProxyHost(), Integer.parseInt(getProxyPort()));
		} catch (ConnectException ce) {
			return false;
		}
		// send request
		OutputStream os = socket.getOutputStream();
		PrintWriter pw = new PrintWriter(os);
		pw.println("CONNECT " + getGatewayHost() + ":" + Integer.parseInt(getGatewayPort()) + " HTTP/1.0");
		logger.log(Level.FINEST, "TO PROXY -> CONNECT " + getGatewayHost() + ":" + Integer.parseInt(getGatewayPort()) + " HTTP/1.0");
		pw.println("Proxy-Authorization: Basic " + getProxyUserPass());
		logger.log(Level.FINEST, "TO PROXY -> Proxy-Authorization: Basic ****");
		pw.println();
		pw.flush();
		logger.log(Level.FINEST, "Initialization parameters sent. Awaiting response ...");
		// get response
		socketUtility = new SocketUtility(socket, logger, false);
		boolean awaitingResponse = true;
		int statusCode = 0;

		while (awaitingResponse) {
			statusCode = handleProxyResponse(socketUtility);
			if (statusCode == 503) {
				Thread.sleep(RETRY_INTERVAL);
				return false;
			} else
				awaitingResponse = false;
		}

		if (200 == statusCode) {
			// perform handshake
			if (isSSLEnabled()) {
				SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				socket = socketFactory.createSocket(socket, getGatewayHost(), Integer.parseInt(getGatewayPort()), true);
				((SSLSocket) socket).setEnabledCipherSuites(SSL_ENABLED_CIPHERS);
				logger.log(Level.SEVERE, "PROXY:Secure connection established ...");
				socketUtility = new SocketUtility(socket, logger, false);
			}
			System.out.println("gwAddr ->" + gwAddr);

			if (!gwAddr.equals("no")) {
				String newGwHost = getGatewayHost(socket);
				logger.log(Level.FINEST, "newGwHost is ... " + newGwHost);
				System.out.println("newGwHost is ... " + newGwHost);
				if (newGwHost != null) {
					System.out.println("connectionType->" + connectionType);
					if (connectionType.equals("DIFFCONN")) {
						setGatewayHost(newGwHost);
						socket.close();
						try {
							socket = new Socket(getProxyHost(), Integer.parseInt(getProxyPort()));
						} catch (UnknownHostException uhe) {
							logger.log(Level.FINEST, "Unknown Host Exception", uhe);
							return false;
						} catch (java.io.IOException ioe) {
							logger.log(Level.FINEST, "IO Exception", ioe);
							return false;
						} catch (Exception e) {
							logger.log(Level.FINEST, "Unable to establish a socket", e);
							return false;
						}
						os = socket.getOutputStream();
						pw = new PrintWriter(os);
						pw.println("CONNECT " + getGatewayHost() + ":" + getGatewayPort() + " HTTP/1.0");
						logger.log(Level.FINEST, "TO PROXY -> CONNECT " + getGatewayHost() + ":" + Integer.parseInt(getGatewayPort()) + " HTTP/1.0");
						pw.println("Proxy-Authorization: Basic " + getProxyUserPass());
						logger.log(Level.FINEST, "TO PROXY -> Proxy-Authorization: Basic ****");
						pw.println();
						pw.flush();
						logger.log(Level.FINEST, "Initialization parameters sent. Awaiting response ...");
						// get response
						socketUtility = new SocketUtility(socket, logger, false);
						System.out.println("***Before handleProxyResponse***");
						statusCode = handleProxyResponse(socketUtility);
						System.out.println("***After handleProxyResponse***");
						if (200 == statusCode) {
							// perform handshake
							if (isSSLEnabled()) {
								SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
								socket = socketFactory.createSocket(socket, getGatewayHost(), Integer.parseInt(getGatewayPort()), true);
								((SSLSocket) socket).setEnabledCipherSuites(SSL_ENABLED_CIPHERS);
								logger.log(Level.FINEST, "PROXY_RECNT:Secure connection established ...");
								socketUtility = new SocketUtility(socket, logger, false);
							}
						} else if (407 == statusCode) {
							logger.log(Level.SEVERE, "Proxy rejected authentication!");
						} else {
							logger.log(Level.SEVERE, "Proxy rejected connection with status code: " + statusCode);
						}
					}
				}
			}
			connected = (200 == statusCode);
		}
		return connected;
	}

	/**
	 * Reconnects to the Gateway and waits for the servicers to finish
	 */
	public void reconnect() {
		try {
			if (reconnectToGateway()) {
				appletRunning = true;
				outputServicerThread.join();
				inputServicerThread.join();
			} else {
				logger.log(Level.SEVERE, "Unable to connect to Gateway server. Quitting ...");
			}
		} catch (RuntimeException re) {
			logger.log(Level.SEVERE, "Not connected to Gateway", re);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not connect to gateway server!", e);
			ui.gatewayConnectionBroken();
		} finally {
			appletRunning = false;
			if (null != socket) {
				try {
					socket.close();
				} catch (Exception e) {
					logger.log(Level.FINE, "Problem while closing socket", e);
				}
			}
		}
	}

	public void setRunningUI(UI runningUI) {
		this.runningUI = runningUI;
	}

	/**
	 * Shuts down the viewer
	 *
	 */
	public void shutdownViewer() {
		
		if (!isApplet()) {
			ui.dispose();
		}
		
		
		if(inputServicer != null)
			inputServicer.stop();
		
		if(outputServicer != null)
			outputServicer.stop();
		
		try {
			socketUtility.close();
		}
		catch(Exception excp)
		{
			System.out.println("Socket could not closed properly");
		}
		

		if (Meeting.getRole().equals("NONE") || Meeting.getRole().toLowerCase().equals("none")) {
			getMeeting().closeLogger();
			if (!isApplet()) {
				System.exit(1);
			} else {
				closeBrowser();
			}
		}
		logger.log(Level.INFO, "DBG-shutdownViewer");
	}

	/**
	 * This is to start the viewer if it has been launch as application
	 *
	 * @param meeting
	 *            the meeting instance through which this viewer was launched
	 */
	public static void startViewer(final Meeting meeting) {
		final Viewer viewer = new Viewer(meeting);
		Meeting.setRole("NONE");
		new Thread(new Runnable() {
			public void run() {
				viewer.startup();
			}

		}).start();
	}
}
