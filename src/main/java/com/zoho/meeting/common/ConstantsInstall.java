/*
 * Defines the string keys and defaults for reading settings. These are the names of two
 * configuration files and the property keys read from each. The file also holds applet parameter
 * names, default gateway values, and a few dialog, login and server-name keys. Fields declared in
 * an interface are shared by any implementing class, which can use them without qualifying them by
 * this type.
 */
package com.zoho.meeting.common;

public interface ConstantsInstall {
	/**
	 * The SETTINGS_ keys that follow, up to UseSSL, are grouped with this file name.
	 */
	public static final String SETTINGS_CONF= "settings.conf";
	 public static final String SETTINGS_GATEWAY_HOST = "GatewayHost";
	 public static final String SETTINGS_GATEWAY_PORT= "GatewayPort";
	 public static final String SETTINGS_WEB_SERVER_PORT = "WebServerPort";
	 public static final String SETTINGS_PRODUCT_NAME = "ProductName";
	 public static final String SETTINGS_USE_SSL = "UseSSL";

	 /**
	  * The CONNECTION_ keys below hold proxy host, port and credentials and are grouped with this
	  * file, apart from the settings keys.
	  */
	 public static final String CONNECTION_CONF= "connection.conf";
	 public static final String CONNECTION_PROXY_HOST = "ProxyHost";
	 public static final String CONNECTION_PROXY_PORT = "ProxyPort";
	 public static final String CONNECTION_PROXY_USERNAME = "ProxyUsername";
	 public static final String CONNECTION_PROXY_PASSWORD = "ProxyPassword";


	 public static final String PRODUCT_VERSION="";

	 /**
	  * These parameter names differ only in case from some settings keys, for example gatewayHost
	  * against GatewayHost, so the two sets do not match where keys are compared case-sensitively.
	  */
	 public static final String ROLE_APPLET = "role";
	 public static final String MEETING_KEY_APPLET="meetingKey";
	 public static final String GATEWAYHOST_NAME_APPLET= "gatewayHost";
	 public static final String GATEWAY_PORT_APPLET = "gatewayPort";
	 public static final String WEBSERVERPORT_APPLET = "webServerPort";
	 public static final String ENABLE_SSL_APPLET = "enableSSL";
	 public static final String EMAIL_APPLET="email";
	 public static final String AGENT_IP_APPLET="ipAddress";
	 public static final String SERVER_VERSION="serverVersion";
	 public static final String URL_SCHEME_APPLET = "urlScheme";
	 public static final String DIR_NAME="directoryName";
	 public static final String EXE_NAME="executableName";
	 public static final String ZIP_NAME="winzipName";
	 public static final String FEEDBACK_APPLET = "feedback";
	 public static final String LIVE_SUPPORT_APPLET = "liveSupport";
	 public static final String INVITE_PARTICIPANTS_APPLET = "inviteParticipants";
	 public static final String CHAT_APPLET = "chat";
	 public static final String TOOLBAR_APPLET = "toolbar";
	 public static final String PRODUCT_NAME_APPLET= "productName";
	 public static final String EMBED_MEETING_APPLET = "embed";

	 /**
	  * The defaults are held as strings, in the same form as values read under the settings keys,
	  * so the port and SSL values still have to be parsed by whoever reads them.
	  */
	 public static final String DEFAULT_GATEWAY_HOST = "gateway.service.example";
	 public static final String DEFAULT_GATEWAY_PORT="443";
	 public static final String DEFAULT_WEB_SERVER_PORT = "80";
	 public static final String DEFAULT_USE_SSL = "true";

	 public static final String LOG_FILE_NAME = "logFile";

	 /**
	  * This is an action command string containing spaces, not a property key.
	  */
	 public static final String DIALOG_CANCEL_ACTION = "DIALOG CANCEL ACTION";

	 public static final int ALERT_DELAY = 3000;
	 public static final String LOGIN_USER_NAME = "RememberUsername";
	 public static final String LOGIN_PASSWORD = "RememberPassword";

	 public static final String IAM_SERVERNAME = "iamServerName";
	 public static final String MEETING_SERVERNAME = "meetingServerName";
	 public static final String CHAT_SERVERNAME = "chatServerName";
	 public static final String WMS_SERVERNAME = "wmsServerName";


	 public static final String API_KEY ="api";
	 public static final String ZM_VERSION="1.0";
}
