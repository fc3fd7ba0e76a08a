/*
 * Accepts each new file-transfer client socket on its own thread, runs a line-based handshake on
 * it, and hands the socket to an agent or viewer servicer of the matching session. newClient first
 * sweeps usedVerifierMap, closing and dropping any verifier whose start time is 30 seconds or more
 * old, then registers a new verifier with the current time and starts its thread. That thread
 * reads a gateway line or START, then four or five init lines, checks client type and version,
 * authenticates the key through PersistenceHandler and calls startServicer. When handleClient
 * returns or throws, run clears the socket and removes the verifier from the shared map,
 * decrementing cvCount only if the entry was still there.
 */
package com.zoho.meeting.filetransfer;

import com.adventnet.mycomputer.common.ClientDetails;
import com.adventnet.mycomputer.common.Util;
import com.adventnet.mycomputer.persistence.PersistenceHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance serves one socket for one handshake; the static members form the registry shared
 * by all instances and by the code that calls newClient.
 */
public class ClientVerifier extends Thread {

	private static Logger logger = Logger.getLogger(FileTransfer.class.getName());

    /**
     * Used only as the initial capacity of usedVerifierMap; newClient never checks the map size,
     * so it does not cap how many verifiers run at once.
     */
    public static final int VERIFIER_POOL_SIZE = 50;

    /**
     * Server version.
     */
    public static final String SERVER_VERSION = "M1";

    public static List verifiersPool;

    /**
     * Keys are live verifiers and values are Long start times in milliseconds from
     * System.currentTimeMillis. An entry leaves through returnVerifier or the timeout sweep in
     * newClient, whichever removes it first.
     */
    public static ConcurrentHashMap usedVerifierMap;

    /**
     * Set only by initialize and never reset, so a second initialize call throws.
     */
    public static boolean initialized = false;

    /**
     * Each prefix ends with a space, so substring(prefix.length()) leaves only the value; for
     * example "KEY abc" yields "abc".
     */
    private static final String INIT_VERSION = "VERSION ";

    private static final String INIT_KEY = "KEY ";

    private static final String INIT_CLIENT_TYPE = "CLIENT_TYPE ";

    private static final String INIT_IP_ADDRESS = "IP_ADDRESS ";

    private static final String INIT_EMAIL = "EMAIL ";
    
    /**
     * The prefix is two words, so a well-formed gateway line splits into four whitespace tokens:
     * FT, GWADDR, the socket type and the encoded key.
     */
    private static final String INIT_GATEWAY_ADDR = "FT GWADDR ";
    
    /**
     * Compared with equals on the trimmed line, so START must be the whole line with nothing after
     * it.
     */
    private static final String INIT_START = "START";

    private static final String INIT_CLIENT_TYPE_FLASH = "FLASH";

    private static final String INIT_CLIENT_TYPE_JAVA = "JAVA";

    private static final String INIT_CLIENT_TYPE_ACTIVEX = "ACTIVEX";

    private static final String INIT_CLIENT_TYPE_NATIVE = "NATIVE";
    
    private static final String RSP_INVALID_CLIENT_TYPE = "INVALID CLIENT_TYPE\n";

    private static final String RSP_INVALID_KEY = "INVALID KEY\n";

    private static final String RSP_INVALID_VERSION = "INVALID VERSION\n";

    private static final String RSP_RECONNECT_LATER = "RECONNECT LATER\n";

    private static final String RSP_DUPLICATE_CLIENT = "DUPLICATE CLIENT\n";
    
    private static final String RSP_INVALID_PROTOCOL = "Invalid FT GWADDR / START protocol\n";

    public Socket clientSocket;

    /**
     * True from both constructors and cleared only by dispose; run reads it once at entry, so
     * clearing it after handling has begun has no effect.
     */
    private boolean run;


    /**
     * Holds the still-encoded key taken from the gateway line and is used only in log text,
     * including the timeout sweep; it stays empty when the client opened with START.
     */
    public String key = "";
    
    /**
     * Not assigned anywhere in this class; getGatewayInit uses it as the gateway name whenever it
     * is non-null.
     */
    public static String gatewayName = null;

   /**
    * Counts verifiers added by newClient minus those removed from the map, and also supplies the
    * number in each new thread name.
    */
   public static int cvCount = 0;

    public ClientVerifier(int count) {
        super("ClientVerifier-"+count);
        run = true;
        start();
    }

    /**
     * Unlike the other constructor this does not start the thread; newClient starts it only after
     * the map entry exists.
     */
    public ClientVerifier(int count, Socket socket) {
        super("ClientVerifier-"+count);
        logger.log(Level.SEVERE, "Inside Client Verifier Constructor for clientVerifier - "+count);
        clientSocket = socket;
        run = true;
    }

    private void startVerifierThread(){
     start();
    }

    /**
     * Must run once before newClient or returnVerifier, since both use usedVerifierMap and it is
     * null until this creates it.
     */
    public static void initialize() throws IllegalStateException {
        if (!initialized) {
            usedVerifierMap = new ConcurrentHashMap(VERIFIER_POOL_SIZE);
            initialized = true;
        } else {
            logger.log(Level.SEVERE, "Already initialized.");
            throw new IllegalStateException("Verifier pool is already initialized!");
        }
    }

    /**
     * remove returns null when the timeout sweep already took this verifier out, and cvCount is
     * decremented only on a non-null result, so each map entry lowers the count exactly once.
     */
    public static void returnVerifier(ClientVerifier cv) {
        logger.log(Level.SEVERE,"returnVerifier - Entering returnVerifier.");
        Object value;
        synchronized (usedVerifierMap) {
            value = usedVerifierMap.remove(cv);
            logger.log(Level.SEVERE,"returnVerifier - Object removed from Hashmap successfully.");
        }
        if(null!=value)  {    
            logger.log(Level.SEVERE, "UCV - AAA Delete client : "+cv.getName()+" size is "+usedVerifierMap.size());
            cvCount--;
        }
        else   {
            logger.log(Level.SEVERE, "UCV - AAA Null returned while Deleting CV from usedVerifierMap : "+cv.getName());    
        }
    }

    public static void newClient(Socket socket) {
       
        logger.log(Level.SEVERE,"newClient - In New Client Method!");

        // Stale verifiers are swept only here, so the sweep happens each time a new connection
        // arrives.
        if(!usedVerifierMap.isEmpty()) {
        Set cvSet = usedVerifierMap.keySet();
        logger.log(Level.SEVERE, "UCV - *********************************** " );
        Iterator i = cvSet.iterator();
        while(i.hasNext()) {
        ClientVerifier ucv = (ClientVerifier) i.next();
        logger.log(Level.SEVERE, "UCV - CV name is : "+ucv.getName());
          // The value is null if the verifier's own thread removed it after the keySet was
          // taken. That verifier is done, so it is skipped.
          Long stamp = (Long)usedVerifierMap.get(ucv);
          if (stamp == null) {
              continue;
          }
          long time = stamp.longValue();
          long currenttime = System.currentTimeMillis();
        // The threshold is 30000 ms; for example a verifier stamped at 1000 is timed out when the
        // clock reads 31000 or later, and one read at 30999 is logged as not yet 30 seconds.
        if ((currenttime-time) >= 30000) {   // 1000 miliseconds corresponds to one second

            InetAddress ucvIPAddress = null;
            if (ucv.clientSocket != null) {
                ucvIPAddress = ucv.clientSocket.getInetAddress();
                logger.log(Level.SEVERE, "UCV - timed out : IP Address - "+ucvIPAddress);
            }
            else  {
               logger.log(Level.SEVERE, "UCV - timed out - clientSocket is NULL");
            }
            logger.log(Level.SEVERE, "UCV - timed out : Meeting Key / Waiting Time : "+ucv.key+" / "+(currenttime-time)/1000);
            if(ucv.clientSocket != null) {
               logger.log(Level.SEVERE, "UCV - "+ucv.key+" Timed out socket not null, hence closing socket");
               // Closing the socket makes a verifier thread blocked in a read fail with an
               // exception, so its run catches it and calls returnVerifier, which then finds the
               // entry already gone and does not decrement again.
               try {
               ucv.clientSocket.close();
               }
               catch(Exception e) {
                 logger.log(Level.SEVERE, "UCV - "+ucv.key+" Exception while closing socket");
                   e.printStackTrace();
               }
            }             
            synchronized (usedVerifierMap) {

            // Removal under the same lock as returnVerifier, with the null check, keeps the sweep
            // and the verifier's own exit from both decrementing cvCount.
            Object value = usedVerifierMap.remove(ucv);
            if (value != null) {
                cvCount--;
                logger.log(Level.SEVERE, "UCV - usedVerifierMap object removed due to timeout");
            }
           }
        }
        else{
            logger.log(Level.SEVERE, "UCV - "+ucv.key+" not yet 30 seconds ");
        }
        }
         logger.log(Level.SEVERE, "UCV - *********************************** " );

        }
        logger.log(Level.SEVERE,"newClient - Creating ClientVerifier object inside HashMap!");
         
        // The name uses the current cvCount, which drops as verifiers finish, so two threads alive
        // at once can carry the same number in their names.
        ClientVerifier cvObj = new ClientVerifier(cvCount,socket);
        // The entry is stored before the thread starts so a handshake that ends quickly always
        // finds its own entry to remove.
        usedVerifierMap.put(cvObj,new Long(System.currentTimeMillis()));
        cvObj.startVerifierThread();
        cvCount++;
        logger.log(Level.SEVERE,"newClient - Client Verifier Object created and added to hashmap");
    }
    
    /**
     * Filled line by line by getInitParams; meetingKey keeps the encoded key as sent while key
     * holds the decoded form, and isAgent is set only for the NATIVE client type.
     */
    public static class InitParams {
    	public String version;
	    public String meetingKey;
	    public String key;
	    public String clientType;
	    public String ipAddress;
	    public String email;
	    public boolean isAgent = false;
    }

    /**
     * Reads the init lines into initParams, matching each line by prefix in any order; a repeated
     * prefix overwrites the earlier value. Returns false on an empty line, an unknown line or a
     * key that fails with StringIndexOutOfBoundsException, and true once the required count of
     * lines has been read.
     */
    private boolean getInitParams(SocketUtility socketUtility, InitParams initParams) throws IOException {

        String data;
        // Starts at 4 and rises to 5 when a non-NATIVE client type is read; for example VERSION,
        // KEY, CLIENT_TYPE JAVA, IP_ADDRESS and EMAIL make five reads, while NATIVE stops after
        // four.
        int initParamsCount = 4;
        //Loop for getting 4, if the rdsclient(script type) else 5
        for (int i = 0; i < initParamsCount; i++) {
            data = socketUtility.readLine();
            data = data.trim();

            // The line was trimmed first, so a line of only spaces also counts as empty and ends
            // the handshake.
            if (data.length() <= 0) {
                logger.log(Level.SEVERE, "Expected initialization string not found!");
                return false;
            }
			
            logger.log(Level.SEVERE, ""+i+" -> '"+data+"'");
            if (data.startsWith(INIT_VERSION)) {
                initParams.version = data.substring(INIT_VERSION.length());
                logger.log(Level.SEVERE, "Version     : '"+initParams.version+"'");
            } else if (data.startsWith(INIT_KEY)) {
             try{
                String encodedKey = data.substring(INIT_KEY.length());
                initParams.meetingKey = encodedKey;
                // A "Meeting" session type decodes the key as a short meeting key; any other type
                // parses the key as a long and stores the system ID found for it.
                String sessionType = PersistenceHandler.getSessionType(encodedKey,false);
                if(sessionType.equals("Meeting")) {
                    initParams.key = PersistenceHandler.getDecodedShortMeetingKey(encodedKey);
                }
                else  {
                initParams.key = String.valueOf(PersistenceHandler.getSysID(Long.parseLong(encodedKey)));
                }
                
                logger.log(Level.SEVERE, "Key         : '"+initParams.key+"'");
             }
             catch(StringIndexOutOfBoundsException siobe)   {
               siobe.printStackTrace();
               return false;
             }
            } else if (data.startsWith(INIT_CLIENT_TYPE)) {
                initParams.clientType = data.substring(INIT_CLIENT_TYPE.length());
                logger.log(Level.SEVERE, "Client type : '"+initParams.clientType+"'");
                if(!initParams.clientType.equals(INIT_CLIENT_TYPE_NATIVE)){
                    logger.log(Level.SEVERE, "Resetting the initParamsCount to 5....");
                    // Raising the count inside the loop extends it by one more read; if
                    // CLIENT_TYPE comes last among five lines the loop still ends there.
                    initParamsCount = 5;
                }
                else {
                   logger.log(Level.SEVERE, "isAgent is true..");
                   initParams.isAgent = true;
                }
            } else if (data.startsWith(INIT_IP_ADDRESS)) {
                StringTokenizer tokenizer = new StringTokenizer(data);
                if(tokenizer.countTokens() == 3) {
                tokenizer.nextToken();
                initParams.ipAddress = tokenizer.nextToken();
                logger.log(Level.SEVERE, "IP Address : '"+initParams.ipAddress+"'");
                initParams.email = tokenizer.nextToken();
                // An email of 50 or more characters is cut to its first 50, so a 72-character
                // value keeps only characters 0 through 49.
                if(initParams.email.length() >= 50)   {
                  initParams.email = initParams.email.substring(0, 50);
                   logger.log(Level.SEVERE, "Email ( Trimmed, as length more than 50 ): '"+initParams.email+"'");
                }
                else  {
                logger.log(Level.SEVERE, "Email : '"+initParams.email+"'");
                }
                }
                else if(tokenizer.countTokens() == 2) {
                tokenizer.nextToken();
                initParams.ipAddress = tokenizer.nextToken();
                logger.log(Level.SEVERE, "IP Address : '"+initParams.ipAddress+"'");    
                }
                else  {
                logger.log(Level.SEVERE, "IP Address tokens not as expected");    
                }

            } else if (data.startsWith(INIT_EMAIL)) {
                initParams.email = data.substring(INIT_EMAIL.length());
                if(initParams.email.length() >= 50)   {
                  initParams.email = initParams.email.substring(0, 50);
                   logger.log(Level.SEVERE, "Email ( Trimmed, as length more than 50 ): '"+initParams.email+"'");
                }
                else  {
                 logger.log(Level.SEVERE, "Email : '"+initParams.email+"'");
                }
            } else {
                logger.log(Level.SEVERE, "Unexpected initialization string found: '"+data+"'!");
                return false;
            }
        }
        logger.log(Level.SEVERE, "Returning true from getInitParams...");
        return true;
    }

    /**
     * RDS_AGENT roles become the single agent of the session. Any other role is added as a viewer.
     * If the session refuses the new servicer, DUPLICATE CLIENT is sent and the socket is
     * closed here.
     */
    private void startServicer(SocketUtility socketUtility, Socket socket, ClientDetails clientDetails, boolean flash, String clientType, Session session, InitParams initParams) throws Exception {
        boolean status;

        // The session ID and remote address below appear only in log messages.
        long id = session.getID();
        String address = socket.getInetAddress().toString();
        if (clientDetails.role.equalsIgnoreCase("RDS_AGENT")) {
            logger.log(Level.SEVERE, id+" - calling AgentServicer");
            AgentServicer agentServicer = new AgentServicer(socket, session, initParams,clientDetails);
            // setAgent returns false when the session refuses the servicer; in that case the
            // servicer is never started.
            status = session.setAgent(agentServicer);
            if (false == status) {
                logger.log(Level.SEVERE, "Account ("+id+") already has an Agent!");
                logger.log(Level.SEVERE, "AgentServicer for system ("+id+") and address ("+address+") could not be started!");
				logger.log(Level.FINEST, "" + id + " - Sending: '" + RSP_DUPLICATE_CLIENT + "'");
                sendError(socketUtility, socket, RSP_DUPLICATE_CLIENT);

            } else {
                // linkedToSession is set before start, so the servicer thread sees itself as part
                // of the session from its first step.
                agentServicer.linkedToSession = true;                
                agentServicer.start();
                String message = "FT_AGENT_STARTED";
                // The custom message is sent only after the agent thread has started; a failure
                // here propagates to handleClient, which replies RECONNECT LATER.
                PersistenceHandler.sendCustomMessage(message, clientDetails.systemID, null);

                logger.log(Level.SEVERE, "AgentServicer for system ("+id+") and address ("+address+") started!");
                
            }
        } else  {
            logger.log(Level.SEVERE, id+" - calling ViewerServicer");
            ViewerServicer viewerServicer = new ViewerServicer(socket, session, flash, clientType, initParams,clientDetails);
            // addViewer returns false when the session refuses this viewer, and the viewer thread
            // is then never started.
            status = session.addViewer(viewerServicer);
            if (false == status) {
                logger.log(Level.SEVERE, "ViewerServicer for system ("+id+") and address ("+address+") could not be started!");
				logger.log(Level.FINEST, "" + id + " - Sending: '" + RSP_DUPLICATE_CLIENT + "'");
                sendError(socketUtility, socket, RSP_DUPLICATE_CLIENT);

            } else {
    	    logger.log(Level.SEVERE, "Writing Viewer connected details to DB: system ID: "+clientDetails.systemID+", IP address: "+initParams.ipAddress);   
      
    	    logger.log(Level.SEVERE, "STARTING VIEWER : "+viewerServicer.getID()+"/"+viewerServicer.getType()+"/"+viewerServicer.getIpAddress()+"/"+viewerServicer.getEmail());

    	    logger.log(Level.SEVERE, "Viewer connection ID is: "+viewerServicer.connectionID);
    	    
    	    viewerServicer.linkedToSession = true;
            
            viewerServicer.start();
            String message = "FT_VIEWER_JOINED";
            Hashtable viewerDetails = new Hashtable();
            // The joined message carries the viewer ID as a string and the viewer email under
            // these two keys, after the viewer thread has started.
            viewerDetails.put("FT_VIEWER_ID", String.valueOf(viewerServicer.getID()));
            viewerDetails.put("FT_EMAIL", viewerServicer.getEmail());
            PersistenceHandler.sendCustomMessage(message, clientDetails.systemID, viewerDetails);
            logger.log(Level.SEVERE, "ViewerServicer for account ("+id+") and address ("+address+") started!");
            }
        }
    }

    /**
     * The finally block closes the socket even when sending the reply throws, and that exception
     * still propagates to the caller.
     */
    private void sendError(SocketUtility socketUtility, Socket socket, String response) throws IOException {
        try {
            socketUtility.send(response);
        } finally {
            socket.close();
        }
    }

    /**
     * Handles the first line of the connection. A four-token "FT GWADDR <type> <key>" line is
     * checked for key, existence and socket type, then answered with a GWADDR reply; exactly
     * "START" returns true with no reply. Returning true lets handleClient go on to read init
     * lines on the same socket, and false makes it close the socket.
     */
    private boolean getGatewayInit(SocketUtility socketUtility,Socket clientSocket)throws IOException  {
        
        logger.log(Level.FINE, "inside get GatewayInit----");
        String GatewayNameForSysId = null;
        String clientType = null;
        String key = null;
        String data = socketUtility.readLine();
        data = data.trim();
        logger.log(Level.INFO, "data.length is : "+data.length());
            if (data.length() > 0)    {    
            if(data.startsWith(INIT_GATEWAY_ADDR))    {
                logger.log(Level.INFO, " data starts with : "+INIT_GATEWAY_ADDR);
               // expected: FT GWADDR <clientType> <key>
            StringTokenizer tokenizer = new StringTokenizer(data);
            // Only four tokens are accepted; five or more get INVALID KEY with the socket closed
            // here, and fewer get the invalid protocol reply.
            if(tokenizer.countTokens()==4) {
            tokenizer.nextToken();
            tokenizer.nextToken();
            clientType = tokenizer.nextToken();
            logger.log(Level.SEVERE, "Socket Type is : '"+clientType+"'");
            String encodedKey = tokenizer.nextToken();
             this.key = encodedKey;
            // A null session type means the key is not recognised, and the client gets INVALID KEY
            // before any decoding is tried.
            String sessionType = PersistenceHandler.getSessionType(encodedKey,false);
            if(null == sessionType)  {
            socketUtility.send(RSP_INVALID_KEY);
            logger.log(Level.FINE, "Oops. Invalid key : "+key);
              return false;
            }
            try{
            if(sessionType.equals("Meeting")) {
                  key = PersistenceHandler.getDecodedShortMeetingKey(encodedKey);
                  logger.log(Level.SEVERE, "key is : '"+key+"'");
               }
            else{
                key = String.valueOf(PersistenceHandler.getSysID(Long.parseLong(encodedKey)));
                logger.log(Level.SEVERE, "key is : '"+key+"'");
            }
            }
            catch(StringIndexOutOfBoundsException siobe)   {
               siobe.printStackTrace();
               socketUtility.send(RSP_INVALID_KEY);
               logger.log(Level.FINE, "Oops. Invalid key : "+key);
              return false;
            }
            // The decoded key, not the encoded one, must exist in persistence before the socket
            // type is checked.
            if(!PersistenceHandler.checkIfKeyExists(key)) {
                socketUtility.send(RSP_INVALID_KEY);
                logger.log(Level.FINE, "Oops. Invalid key : "+key);
                return false;
            }
            
            // VIEWER, FLASHVIEWER and AGENT are the only socket types accepted; the match is
            // case-sensitive.
            if(!(clientType.equals("VIEWER") || clientType.equals("FLASHVIEWER") || clientType.equals("AGENT"))) {
                logger.log(Level.SEVERE, "Oops. Socket Type Invalid Protocol------"+clientType);
                socketUtility.send(RSP_INVALID_PROTOCOL);
                return false;            
            }
            logger.log(Level.FINE, "Socket Type is :"+clientType);

            try  {
                // Only FLASHVIEWER switches socketUtility into mode true before any GWADDR reply
                // is written, so that reply goes out in that mode.
                if(clientType.equals("FLASHVIEWER")) {
                   logger.log(Level.SEVERE, "The mode is set as true..");
                   socketUtility.setMode(true);
                }
                }
                catch(Exception e){
                    e.printStackTrace();
                    return false;
                }

            // A null host name skips the liveness check and takes the SAMECONN branch below.
            GatewayNameForSysId = Util.getHostName();
            if(GatewayNameForSysId != null)   {
              // SAMECONN when the gateway is not alive, DIFFCONN otherwise
            boolean gatewayAlive = Util.isGatewayAlive(GatewayNameForSysId);

            // In both SAMECONN branches the chosen gateway name is not used in the reply text,
            // which is a fixed line.
            if(!gatewayAlive)  {
               if(gatewayName != null)   {
                   logger.log(Level.SEVERE, key+" - using stored gatewayName");
                   GatewayNameForSysId = gatewayName;
               }
               else   {
                GatewayNameForSysId = Util.getHostName();
               }
               String response = "GWADDR build-host.example SAMECONN\n";
               socketUtility.send(response);
               logger.log(Level.SEVERE, "calling socket ( " + this.key + " ) send with data >> "+response);
               // FLASHVIEWER returns false after the SAMECONN reply, so handleClient closes its
               // socket instead of reading init lines.
               if(clientType.equals("FLASHVIEWER"))   {
                   return false;
               }
               return true;
            }
            else   {
                     // DIFFCONN always returns false, so the socket is closed after the reply and
                     // the handshake ends here.
                     String response = "GWADDR gateway.example DIFFCONN\n";
                     socketUtility.send(response);
                     logger.log(Level.SEVERE, "calling socket ( " + this.key + " ) send with data >> "+response);
                     return false;
                   }
            }
            else    {
                if(gatewayName != null)   {
                   logger.log(Level.SEVERE, key+" - using stored gatewayName");
                   GatewayNameForSysId = gatewayName;
               }
               else   {
                GatewayNameForSysId = Util.getHostName();
               }
               String response = "GWADDR gateway.example SAMECONN\n";
               socketUtility.send(response);
               logger.log(Level.SEVERE, "calling socket ( " + this.key + " ) send with data >> "+response);
               if(clientType.equals("FLASHVIEWER"))   {
                   return false;
               }
               return true;

            }
            }
            else if(tokenizer.countTokens() > 3) {
            sendError(socketUtility, clientSocket,RSP_INVALID_KEY);
            logger.log(Level.FINE, "Oops. Invalid key : "+key);
            return false;
            }
            else    {
              logger.log(Level.FINE, "Invalid token count in GWADDR command: '"+tokenizer.countTokens()+"'");
              socketUtility.send(RSP_INVALID_PROTOCOL);  
              return false;
            }
            }
            else if(data.equals(INIT_START))  {
                logger.log(Level.SEVERE, "START protocol received");
                return true;
            }
            else   {
              logger.log(Level.SEVERE, "data Invalid Protocol------");
              socketUtility.send(RSP_INVALID_PROTOCOL);
              return false;
            }
         }
            else   {
                logger.log(Level.SEVERE, "Expected initialization string not found!");
                socketUtility.send(RSP_INVALID_PROTOCOL);
                return false;
            }
        }


    /**
     * The order is gateway line, init params, client type, version, then authentication. Every
     * failure path replies and closes the socket, and the socket is also closed when
     * getGatewayInit returns false.
     */
    private void handleClient() throws IOException {

        boolean flash = true;
        boolean moderator = false;
        Session session = null;
        String clientType = null;
       

        // One SocketUtility wraps the socket for the whole handshake; mode changes made in
        // getGatewayInit carry over to the init lines and replies below.
        SocketUtility socketUtility = new SocketUtility(clientSocket, logger,false);

        if(!getGatewayInit(socketUtility,clientSocket))   {
           logger.log(Level.SEVERE, "false returned inside get GatewayInit...");
           clientSocket.close();
           return;
        }
        InitParams initParams = new InitParams();


        if (getInitParams(socketUtility, initParams)) {
            logger.log(Level.SEVERE, "true returned from getInitParams... continuing..");

            // Only FLASH sets flash to true and switches the socket mode; JAVA, ACTIVEX and NATIVE
            // all run with flash false.
            if (INIT_CLIENT_TYPE_FLASH.equals(initParams.clientType)) {
                flash = true;
                clientType = INIT_CLIENT_TYPE_FLASH;
                socketUtility.setMode(true);
            } else if (INIT_CLIENT_TYPE_JAVA.equals(initParams.clientType)) {
                flash = false;
                clientType = INIT_CLIENT_TYPE_JAVA;
            } else if (INIT_CLIENT_TYPE_ACTIVEX.equals(initParams.clientType)) {
                flash = false;
                clientType = INIT_CLIENT_TYPE_ACTIVEX;
            } else if (INIT_CLIENT_TYPE_NATIVE.equals(initParams.clientType)) {
                flash = false;
                clientType = INIT_CLIENT_TYPE_NATIVE;
            } else {
                // An unknown or missing client type switches to mode true before replying, so the
                // error goes out the same way a FLASH reply would.
                flash = true;
                socketUtility.setMode(true);
                logger.log(Level.SEVERE, "Client type is invalid! Sending: '"+RSP_INVALID_CLIENT_TYPE+"'");
                sendError(socketUtility, clientSocket, RSP_INVALID_CLIENT_TYPE);
                return;
            }

            // The comparison is exact and case-sensitive; a missing VERSION line leaves version
            // null and fails here.
            if (!SERVER_VERSION.equals(initParams.version)) {
                logger.log(Level.SEVERE, "Client version is invalid! Sending: '"+RSP_INVALID_VERSION+"'");
                sendError(socketUtility, clientSocket, RSP_INVALID_VERSION);
                return;
            }

            try {
                logger.log(Level.SEVERE, "before calling authenticate...");
                // An IllegalArgumentException from authentication or session setup becomes INVALID
                // KEY; any other exception, including one from startServicer, becomes RECONNECT
                // LATER.
                ClientDetails clientDetails = PersistenceHandler.authenticate(initParams.key, initParams.isAgent,initParams.email);

                session = Session.getSession(clientDetails.systemID);
                logger.log(Level.SEVERE, "before calling startServicer..");
                startServicer(socketUtility, clientSocket, clientDetails, flash, clientType, session, initParams);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Sending: '"+RSP_INVALID_KEY+"'",iae);
                sendError(socketUtility, clientSocket, RSP_INVALID_KEY);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Problem connecting to DB! Sending: '"+RSP_RECONNECT_LATER+"'",e);
                sendError(socketUtility, clientSocket, RSP_RECONNECT_LATER);
            }
        } else {
            try {
                logger.log(Level.SEVERE, "Initialization failed! Closing client clientSocket ...");
                clientSocket.close();
            } catch (IOException ioe) {
                logger.log(Level.FINE, "Problem while closing client clientSocket", ioe);
            }
        }
    }

    @Override
    public void run() {
        if (run) {
            try {
                logger.log(Level.FINE, getName()+"UCV - handling new client");

                handleClient();
                logger.log(Level.SEVERE, "UCV - after handleClient : " + getName());

            } catch (Exception e) {
                logger.log(Level.SEVERE, "UCV - Problem while handling new client", e);
                try {
                    clientSocket.close();
                } catch (Exception ce) {
                    logger.log(Level.FINE, "Problem while closing client clientSocket", ce);
                }
            }
            // Only this verifier's reference is dropped; on success the socket stays open in the
            // servicer that now owns it.
            clientSocket = null;
            returnVerifier(this);
        }
    }

    /**
     * Stores the socket and wakes any thread waiting on this verifier's monitor; the stored socket
     * is what handleClient uses if run has not yet reached it.
     */
    public void verifyClient(Socket socket) {
        clientSocket = socket;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Clearing run before notify means a run that has not yet started skips handleClient and the
     * map cleanup entirely.
     */
    public void dispose() {
        run = false;
        synchronized (this) {
            notify();
        }

    }

}
