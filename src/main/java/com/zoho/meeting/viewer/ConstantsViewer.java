/*
 * Collects the viewer's shared constants: resource paths, settings keys, the text of commands and
 * responses exchanged with the server, and status messages. As an interface with no methods, every
 * field is implicitly public static final, and classes in the package read them directly;
 * DisplayComponent, for example, builds its cursor image paths from the folder part of
 * SPLASH_IMAGE.
 */
package com.zoho.meeting.viewer;

/**
 * Contains the constants required by the viewer
 */
interface ConstantsViewer {

    String PRODUCT_VERSION = "";
    /**
     * The dotted *_PROP keys and the short *_PROP_APPLET names further down are two separate sets
     * of keys for related settings.
     */
    String INIT_FILE_PROP = "com.adventnet.mycomputer.viewer.init.file";
    String DEFAULT_INIT_FILE_NAME = "resources/viewer.properties";
    String AGENT_ERROR_PAGE = "resources/html/agent_not_connected.html";
    String CONNECTING = "resources/html/connecting.html";
    String SPLASH_IMAGE = "resources/images/viewer/splash.png";
    String KEY_PROP = "com.adventnet.mycomputer.viewer.key";
    String GW_HOST_NAME_PROP = "com.adventnet.mycomputer.viewer.gwHostName";
    String GW_PORT_PROP = "com.adventnet.mycomputer.viewer.gwPort";
    String ENABLE_SSL_PROP = "com.adventnet.mycomputer.viewer.enableSSL";
    String EMAIL_PROP = "com.adventnet.mycomputer.viewer.email";
    String AGENT_NAME_PROP = "com.adventnet.mycomputer.viewer.agentName";
    String AGENT_IP_PROP = "com.adventnet.mycomputer.viewer.agentIP";
    String KEY_PROP_APPLET = "key";
    String GW_PORT_PROP_APPLET = "gatewayPort";
    String ENABLE_SSL_PROP_APPLET = "enableSSL";
    String EMAIL_PROP_APPLET = "email";
    String AGENT_NAME_PROP_APPLET = "agentName";
    String AGENT_IP_PROP_APPLET = "agentIP";
    String GWADDR_PROP_APPLET = "gwAddr";
    String CHAT_PROP_APPLET = "ch";
    String PRD_PROP_APPLET = "Prd";
    String GW_HOST_NAME_APPLET = "gatewayname";
    String WEB_SERVER_PORT = "webServerPort";
    String EMBED_STR = "embed";
    String URL_SCHEME_APPLET = "urlScheme";
    String TALKBACK_PAGE = "feedback.jsp";
    /**
     * 443 is the standard HTTPS port.
     */
    int DEFAULT_GW_PORT = 443;
    String VERSION = "M5";
    String CLIENT_TYPE = "JAVA";
    /**
     * These field names pair with the RSP_INVALID_ texts below, which give one failure answer each
     * for VERSION, KEY and CLIENT_TYPE.
     */
    String CMD_VERSION = "VERSION";
    String CMD_KEY = "KEY";
    String CMD_CLIENT_TYPE = "CLIENT_TYPE";
    String CMD_IP_ADDRESS = "IP_ADDRESS";
    String CMD_EMAIL = "EMAIL";
    String DIALOG_CANCEL_ACTION = "DIALOG CANCEL ACTION";
    String WIN_KEY_MAPPING_FILE = "resources/properties/win_key_mappings_viewer.properties";
    String RSP_OK = "OK";
    String RSP_INVALID_VERSION = "INVALID VERSION";
    String RSP_INVALID_KEY = "INVALID KEY";
    String RSP_INVALID_CLIENT_TYPE = "INVALID CLIENT_TYPE";
    String RSP_RECONNECT_LATER = "RECONNECT LATER";
    String RSP_DUPLICATE_CLIENT = "DUPLICATE CLIENT";

    /**
     * Each length counts the word plus its trailing space, so it is the index where the value
     * starts: LEN_ROLE is 5, and "ROLE VIEWER".substring(5) gives "VIEWER", which equals
     * ROLE_VIEWER.
     */
    int LEN_SYSTEM_ID = "SYSTEM_ID ".length();
    int LEN_ROLE = "ROLE ".length();
    int LEN_VIEWER_ID = "VIEWER_ID ".length();
    int LEN_TOPIC = "TOPIC ".length();
    int LEN_PRESENTER = "PRESENTER ".length();
    int LEN_SET_REQ_CTRL = "SET_REQ_CTRL ".length();
    int LEN_CHAT_URL = "CHAT_URL ".length();
    int LEN_CHAT_SERVER = "CHAT_SERVER ".length();
    int LEN_WMS_SERVER = "WMS_SERVER ".length();
    String ROLE_VIEWER = "VIEWER";


    // MAJOR COMMANDS FROM SERVER TO VIEWERS
    String IMAGE_PNG = "PNG";
    String IMAGE_JPEG = "JPEG";
    String CMD_IMAGE = "IMAGEDATA LENGTH"; // prefix
    
    // sharing commands
    String CMD_CLIP = "CLIP"; // prefix
    String CMD_CURSOR = "CUR"; // prefix
    
    String CUR_MONITOR = "CUR_MONITOR";
    String NUM_OF_MONITORS = "NUMOFMONITORS";
    String SHARE_MONITOR = "SHARE_MONITOR";
    
    String CMD_IMAGE_BATCH_FINISHED = "FINISHED"; // postfix
    String CMD_IMAGE_TIME = "IMAGETIME"; // prefix
    /**
     * Unlike the LEN_ values above, this counts no trailing space, so it is 9 rather than 10.
     */
    int LEN_IMAGE_TIME = ("IMAGETIME").length();
    String CMD_RESOLUTION = "RES";
    String CMD_ECHO = "ECHO"; // test command
    
    String CMD_REFRESH = "REFRESH"; // the server asks the client to mark as request for full screen refresh
    
    String CMD_ROLE_CHANGE = "ROLE_CHANGE";
    String CMD_REJECT = "REJECT";
    String CMD_REVOKE = "REVOKE";
    String CMD_ACCEPT = "ACCEPT";
    
    String CMD_CONTROL = "CTRL"; // prefix
    
    String CMD_SHARE_DISABLE = "SHARE STOP"; // share disabled
    String CMD_SHARE_ENABLE = "SHARE START"; // share enabled
    
    String CMD_SESSION_STARTED = "SESSION STARTED";
    String CMD_SESSION_ENDED = "SESSION ENDED";
    String CMD_STOP_MEET = "STOPMEET";
    
    String CMD_VIEWER_CONNECTED = "VIEWER CONNECTED";
    /**
     * These lengths also count no trailing space, giving 16 and 19.
     */
    int LEN_VIEWER_CONNECTED = "VIEWER CONNECTED".length();
    String CMD_VIEWER_DISCONNECTED = "VIEWER DISCONNECTED";
    int LEN_VIEWER_DISCONNECTED = "VIEWER DISCONNECTED".length();
    String CMD_BYE = "BYE";
    String CMD_UNKNOWN = "UNKNOWN COMMAND";
    /**
     * Holds the same text as CMD_STOP_MEET, so both names match one command string.
     */
    String CMD_STOPMEET = "STOPMEET";
    String IMAGE_TYPE_FS = "FS"; //full screen
    String IMAGE_TYPE_CURSORNEW = "CURSORNEW";
    
    // message strings to be displayed while connecting
    String SESSION_TO_BE_STARTED_MSG = "Session yet to be started";
    String SESSION_STARTED_MSG = "Session in progress";
    String SESSION_ENDED_MSG = "Session ended";
	
	String FEEDBACK_URL = "http://meeting.example/login/ZMFeedback.jsp?&livesupport=true";
}
