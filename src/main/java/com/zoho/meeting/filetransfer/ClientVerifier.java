/*
 * Runs a fixed pool of worker threads that each take an incoming socket and put it through a
 * line-based handshake before handing it to an agent or viewer servicer. newClient first reclaims
 * workers that have been busy for 30 seconds or more. It then waits on the pool monitor while the
 * pool is empty, or takes a worker through getVerifier and passes it the socket with verifyClient,
 * which wakes that worker's run loop. The worker's handleClient reads a gateway line, reads the
 * init lines, checks the client type and version, authenticates through PersistenceHandler and
 * attaches a servicer to the Session for the system ID. verifiersPool and usedVerifierMap are
 * static state shared by all workers, and initialize must run once before newClient.
 */
package com.zoho.meeting.filetransfer;

import com.adventnet.mycomputer.common.ClientDetails;
import com.adventnet.mycomputer.common.MeetingDetails;
import com.adventnet.mycomputer.common.Util;
import com.adventnet.mycomputer.persistence.PersistenceHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance is a worker thread, started by its constructor, that stays idle until clientSocket
 * is set and then handles exactly one connection per pass of run.
 */
public class ClientVerifier extends Thread
{
    /**
     * The logger is looked up under FileTransfer's class name, so these messages go through that
     * class's logger.
     */
    private static Logger  logger                       = Logger.getLogger(FileTransfer.class.getName());

    /**
     * Number of workers initialize creates, and also the initial capacity of both pool
     * collections.
     */
    public static final int                 VERIFIER_POOL_SIZE      = 50;
    /**
     * Only VERSION value accepted; any other value, or no VERSION line at all, gets INVALID
     * VERSION.
     */
    public static final String              SERVER_VERSION          = "M1";

    /**
     * Idle workers. The list's own monitor guards it: newClient waits on it when it is empty and
     * returnVerifier notifies it.
     */
    public static List             verifiersPool;
    /**
     * Busy workers mapped to the System.currentTimeMillis value from checkout; newClient compares
     * these times against now to reclaim workers held for 30000 ms or more.
     */
    public static ConcurrentHashMap                 usedVerifierMap;

    /**
     * Set once by initialize; a second call throws instead of building another pool.
     */
    public static boolean initialized = false;

    /**
     * Each prefix includes its trailing space, so substring(prefix.length()) yields only the
     * value, e.g. "VERSION M1" gives "M1".
     */
    private static final String  INIT_VERSION            = "VERSION ";
    private static final String  INIT_KEY                = "KEY ";
    private static final String  INIT_CLIENT_TYPE        = "CLIENT_TYPE ";
    private static final String  INIT_IP_ADDRESS         = "IP_ADDRESS ";
    private static final String  INIT_EMAIL              = "EMAIL ";
    /**
     * The line must split into exactly four whitespace tokens: FT, GWADDR, client type and encoded
     * key.
     */
    private static final String  INIT_GATEWAY_ADDR       = "FT GWADDR ";
    private static final String  INIT_START              = "START";
    private static final String  INIT_CLIENT_TYPE_FLASH  = "FLASH";
    private static final String  INIT_CLIENT_TYPE_JAVA   = "JAVA";
    private static final String  INIT_CLIENT_TYPE_ACTIVEX= "ACTIVEX";
    private static final String  INIT_CLIENT_TYPE_NATIVE = "NATIVE";
    /**
     * Every reply ends in a newline so it travels as one line to the client.
     */
    private static final String  RSP_INVALID_CLIENT_TYPE = "INVALID CLIENT_TYPE\n";
    private static final String  RSP_INVALID_KEY         = "INVALID KEY\n";
    private static final String  RSP_INVALID_VERSION     = "INVALID VERSION\n";
    private static final String  RSP_RECONNECT_LATER     = "RECONNECT LATER\n";
    private static final String  RSP_DUPLICATE_CLIENT    = "DUPLICATE CLIENT\n";
    private static final String  RSP_INVALID_PROTOCOL    = "Invalid FT GWADDR / START protocol\n";

    /**
     * Volatile because newClient's thread writes it (through verifyClient or when reclaiming)
     * while the worker thread reads it; null means the worker is idle.
     */
    public volatile Socket clientSocket;
    /**
     * Cleared by dispose to end the run loop after the current pass.
     */
    private boolean run;
    /**
     * Raw encoded key from the last gateway line; it appears in log messages, including those
     * newClient writes when reclaiming.
     */
    public String key = "";
    /**
     * Fallback gateway name written to storage for a key when none is recorded or the recorded one
     * is not alive; while null, Util.getHostName is used instead.
     */
    public static String gatewayName = null;

    /**
     * Starting the thread here means run is already waiting on this object before the worker is
     * placed in the pool.
     */
    public ClientVerifier(int verifierID)
    {
        super("ClientVerifier-" + verifierID);
        run          = true;
        start();
    }
    
    /**
     * Builds all 50 workers, each already running and idle, and marks the pool initialized;
     * calling it again logs the current pool size and throws IllegalStateException.
     */
    public static void initialize() throws IllegalStateException
    {
        if(!initialized)
        {
            verifiersPool = new ArrayList(VERIFIER_POOL_SIZE);
            usedVerifierMap = new ConcurrentHashMap(VERIFIER_POOL_SIZE);
            for(int count = 0; count < VERIFIER_POOL_SIZE; count++)
                verifiersPool.add(new ClientVerifier(count));
            logger.log(Level.SEVERE, "Verifier pool size is: " + VERIFIER_POOL_SIZE);
            initialized = true;
        }
        else
        {
            logger.log(Level.SEVERE, "Verifier pool is already initialized with " + verifiersPool.size() + " thread(s)");
            throw(new IllegalStateException("Verifier pool is already initialized!"));
        }
    }

    /**
     * The pool must be non-empty, because remove(0) on an empty list throws
     * IndexOutOfBoundsException; newClient checks isEmpty under the same lock before calling. The
     * checkout time stored here is what the 30-second reclaim later measures.
     */
    private static ClientVerifier getVerifier()
    {
        ClientVerifier cv = null;
        synchronized (verifiersPool)
        {
            cv = (ClientVerifier) verifiersPool.remove(0);
            usedVerifierMap.put(cv, System.currentTimeMillis());
            logger.log(Level.SEVERE, "UCV - AAA Add Client : "+cv.getName()+" size is "+usedVerifierMap.size()+" : "+verifiersPool.size());
        }
        return cv;
    }

    /**
     * A worker is re-added only if it was still in usedVerifierMap. A worker that newClient
     * already reclaimed, and so already put back, is therefore not listed twice.
     */
    public static void returnVerifier(ClientVerifier cv)
    {
        synchronized(verifiersPool)
        {
            Object value;
            synchronized(usedVerifierMap)
            {
                value = usedVerifierMap.remove(cv);
            }
            if( null != value ) {
                verifiersPool.add(cv);
                logger.log(Level.SEVERE, "UCV - AAA Delete client : "+cv.getName()+" size is "+usedVerifierMap.size()+" : "+verifiersPool.size());
            }
            else {
                logger.log(Level.SEVERE, "UCV - AAA Null returned while Deleting CV from usedVerifierMap : "+cv.getName());
            }
            // Wakes one newClient caller blocked in verifiersPool.wait(), even when nothing was
            // re-added.
            verifiersPool.notify();
        }
    }

    /**
     * Blocks the caller until a worker is available. Each pass holds the pool lock, reclaims stale
     * workers, then either waits or checks one out. The socket is handed over only after the lock
     * is released.
     */
    public static void newClient(Socket socket)
    {
        ClientVerifier cv = null;
        while(cv == null)
        {
            synchronized(verifiersPool)
            {
                logger.log(Level.SEVERE,"UCV - usedVerifierMap size / verifiersPool size "+usedVerifierMap.size()+" : "+verifiersPool.size());
                if(!usedVerifierMap.isEmpty())
                {
                    // Reclaim verifiers that have been busy for 30 seconds or more
                    Set cvSet = usedVerifierMap.keySet();
                    logger.log(Level.SEVERE, "UCV - *********************************** ");
                    // Removing entries while iterating is allowed here because ConcurrentHashMap
                    // key-set iterators are weakly consistent and do not throw
                    // ConcurrentModificationException.
                    Iterator i = cvSet.iterator();
                    while(i.hasNext())
                    {
                        ClientVerifier ucv = (ClientVerifier)i.next();
                        logger.log(Level.SEVERE,"UCV - CV name is : "+ucv.getName());
                        // Example: checked out at 1,000,000 ms and now 1,030,500 ms gives 30,500
                        // ms, which is at least 30000, so the worker is reclaimed.
                        long time = (Long)usedVerifierMap.get(ucv);
                        long currenttime = System.currentTimeMillis();
                        if((currenttime - time)>=30000){
                            logger.log(Level.SEVERE,"UCV - timed out : IP Address / Waiting Time : "+ucv.clientSocket+" / "+(currenttime - time)/1000);
                            if( null != ucv.clientSocket ) {
                                logger.log(Level.SEVERE,"UCV - "+ucv.key+" Timed out socket not null, hence closing socket");
                                try {
                                    // Closing the socket makes the busy worker's pending read or
                                    // write fail, which ends its handleClient.
                                    ucv.clientSocket.close();
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE,"UCV - "+ucv.key+" Exception while closing socket");
                                    e.printStackTrace();                                    
                                }
                                // Clearing the field lets run see that its socket snapshot no
                                // longer matches, so the stale pass does not return the worker a
                                // second time. If the worker is handed a new socket before that
                                // pass ends, run's wait loop finds clientSocket set and handles it
                                // without waiting.
                                ucv.clientSocket = null;
                            }
                            Object value;
                            synchronized(usedVerifierMap)
                            {
                                value = usedVerifierMap.remove(ucv);
                            }
                            if( null != value ) {
                                verifiersPool.add(ucv);
                                logger.log(Level.SEVERE, "UCV - "+ucv.key+" Removed. usedVerifierMap size / verifiersPool size "+usedVerifierMap.size()+" : "+verifiersPool.size());
                            }
                            else {
                                logger.log(Level.SEVERE, "UCV - "+ucv.key+" Null returned while Deleting CV from usedVerifierMap : "+ucv.getName());
                            }
                            // Skips only the "not yet 30 seconds" log for a reclaimed worker.
                            continue;
                        }
                        logger.log(Level.SEVERE, "UCV - "+ucv.key+" not yet 30 seconds ");
                    }
                    logger.log(Level.SEVERE, "UCV - *********************************** ");
                }
                if(verifiersPool.isEmpty())
                {
                    try
                    {
                        // Releases the pool lock while waiting; returnVerifier's notify ends the
                        // wait. An interrupt is logged and the outer loop simply retries.
                        verifiersPool.wait();
                    }
                    catch(InterruptedException ie)
                    {
                        logger.log(Level.WARNING, "Interrupted while waiting for ClientVerifier", ie);
                    }
                }
                else
                {
                    cv = getVerifier();
                    break;
                }
            }
        }
        // Called outside the pool lock; it only sets the field and notifies the worker.
        cv.verifyClient(socket);
    }

    /**
     * Filled by getInitParams: key holds the decoded key used for authentication, meetingKey the
     * raw encoded one, and isAgent is true only for CLIENT_TYPE NATIVE.
     */
    public static class InitParams
    {
        public String version;
        public String key;
        public String meetingKey;
        public String clientType;
        public String ipAddress;
        public String email;
        public boolean isAgent = false;
    }

    /**
     * Reads four lines, or five once a non-NATIVE CLIENT_TYPE line is seen, in any order. Each
     * line must be non-empty and start with a known prefix, otherwise the method returns false,
     * sending a reply only for an unknown key. A repeated prefix overwrites the earlier value.
     * Example: VERSION, KEY, CLIENT_TYPE JAVA, IP_ADDRESS and EMAIL lines consume five reads.
     */
    private boolean getInitParams(SocketUtility socketUtility, InitParams initParams) throws IOException
    {
        int initParamsCount = 4;
        for(int count = 0; count < initParamsCount; count++)
        {
            String data = ((socketUtility.readLine())).trim();
            if(data.length() > 0)
            {
                logger.log(Level.SEVERE, "" + count + " -> '" + data + "'");
                if(data.startsWith(INIT_VERSION))
                {
                    initParams.version = data.substring(INIT_VERSION.length());
                    logger.log(Level.SEVERE, "Version     : '" + initParams.version + "'");
                }
                else if(data.startsWith(INIT_KEY))
                {
                    try{
                      String encodedKey = data.substring(INIT_KEY.length());
                      initParams.meetingKey = encodedKey;
                      // A null session type means the key is unknown, so INVALID KEY is sent. A
                      // "Meeting" key is decoded to a short meeting key; any other key is parsed
                      // as a long and mapped to its system ID.
                      String sessionType = PersistenceHandler.getSessionType(encodedKey,false);
                      if(null == sessionType) {
                        socketUtility.send(RSP_INVALID_KEY);
                        return false;
                      }
                      if (sessionType.equals("Meeting")) {
                        initParams.key = PersistenceHandler.getDecodedShortMeetingKey(encodedKey);
                      }
                      else {
                        initParams.key = String.valueOf(PersistenceHandler.getSysID(Long.parseLong(encodedKey)));
                      }
                      logger.log(Level.SEVERE, "Key         : '" + initParams.key + "'");
                    }catch(StringIndexOutOfBoundsException siobe)
                    {
                        siobe.printStackTrace();
                        return false;
                    }
                }
                else if(data.startsWith(INIT_CLIENT_TYPE))
                {
                    initParams.clientType = data.substring(INIT_CLIENT_TYPE.length());
                    logger.log(Level.SEVERE, "Client type : '" + initParams.clientType + "'");
                    if(!initParams.clientType.equals(INIT_CLIENT_TYPE_NATIVE)){
                      logger.log(Level.SEVERE, "Resetting the initParamsCount to 5....");
                      // Raising the loop bound mid-loop takes effect immediately, so one more line
                      // is read even if this was the fourth.
                      initParamsCount = 5;
                    }else{
                      logger.log(Level.SEVERE, "isAgent is true..");
                      initParams.isAgent = true;
                    }
                }
                else if(data.startsWith(INIT_IP_ADDRESS))
                {
                    // Accepts "IP_ADDRESS ip email" (three tokens) or "IP_ADDRESS ip" (two). Any
                    // other count is logged but still uses up one of the expected lines.
                    StringTokenizer tokenizer = new StringTokenizer(data);
                    if(tokenizer.countTokens() == 3){
                        tokenizer.nextToken();
                        initParams.ipAddress = tokenizer.nextToken();
                        logger.log(Level.SEVERE, "IP Address : '" + initParams.ipAddress + "'");
                        initParams.email = tokenizer.nextToken();
                        // Addresses of 50 characters or more are cut to the first 50; e.g. a
                        // 64-character address keeps characters 0 to 49.
                        if(initParams.email.length()>=50){
                            initParams.email = initParams.email.substring(0, 50);
                            logger.log(Level.SEVERE, "Email ( Trimmed, as length more than 50 ): '" + initParams.email + "'");
                        }else{
                            logger.log(Level.SEVERE, "Email : '" + initParams.email + "'");
                        }
                    }
                    else if(tokenizer.countTokens() == 2){
                        tokenizer.nextToken();
                        initParams.ipAddress = tokenizer.nextToken();
                        logger.log(Level.SEVERE, "IP Address : '" + initParams.ipAddress + "'");
                    }
                    else{
                        logger.log(Level.SEVERE, "IP Address tokens not as expected");
                    }
                }
                else if(data.startsWith(INIT_EMAIL))
                {
                    initParams.email = data.substring(INIT_EMAIL.length());
                    if(initParams.email.length()>=50){
                        initParams.email = initParams.email.substring(0, 50);
                        logger.log(Level.SEVERE, "Email ( Trimmed, as length more than 50 ): '" + initParams.email + "'");
                    }else{
                        logger.log(Level.SEVERE, "Email : '" + initParams.email + "'");
                    }
                }
                else
                {
                logger.log(Level.SEVERE, "Unexpected initialization string found: '" + data + "'!");
                    // No reply is sent here; handleClient closes the socket when this returns
                    // false.
                    return false;
                }
            }
            else
            {
                logger.log(Level.SEVERE, "Expected initialization string not found!");
                return false;
            }
        }
        logger.log(Level.SEVERE, "Returning true from getInitParams...");
        return true;
    }

    /**
     * A role of AGENT, matched case-insensitively, gets an AgentServicer; any other role gets a
     * ViewerServicer. The servicer runs only if the Session accepts it. A refusal sends DUPLICATE
     * CLIENT and closes the socket. On success the socket stays open and is used by the started
     * servicer.
     */
    private void startServicer(SocketUtility socketUtility, Socket socket, ClientDetails clientDetails,
                               boolean flash, String clientType, Session session, InitParams initParams, MeetingDetails meetingDetails) throws Exception
    {
        long id = session.getID();
        String address = socket.getInetAddress().toString();
        if(clientDetails.role.equalsIgnoreCase("AGENT"))
        {
            logger.log(Level.SEVERE, id + " - calling AgentServicer");
            AgentServicer agentServicer = new AgentServicer(socket, session, initParams, clientDetails, meetingDetails);
            boolean status = session.setAgent(agentServicer);
            if(false == status)
            {
                logger.log(Level.SEVERE, "Account (" + id + ") already has an Agent!");
                logger.log(Level.SEVERE, "AgentServicer for system (" + id + ") and address (" + address + ") could not be started!");
                logger.log(Level.FINEST, "" + id + " - Sending: '" + RSP_DUPLICATE_CLIENT + "'");
                sendError(socketUtility, socket, RSP_DUPLICATE_CLIENT);
            }
            else
            {
                // Set before start(), so the new thread sees it from its first step.
                agentServicer.linkedToSession = true;
                agentServicer.start();
                String message = "FT_AGENT_STARTED";
                // Announces the agent through PersistenceHandler only after its thread has
                // started.
                PersistenceHandler.sendCustomMessage(message, clientDetails.systemID,null);
                logger.log(Level.SEVERE, "AgentServicer for system (" + id + ") and address (" + address + ") started!");
            }
        }
        else
        {
            logger.log(Level.SEVERE, id + " - calling ViewerServicer");
            ViewerServicer viewerServicer = new ViewerServicer(socket, session, flash, clientType, initParams, clientDetails, meetingDetails);
            boolean status = session.addViewer(viewerServicer);
            if(false == status)
            {
                logger.log(Level.SEVERE, "ViewerServicer for system (" + id + ") and address (" + address + ") could not be started!");
                logger.log(Level.FINEST, "" + id + " - Sending: '" + RSP_DUPLICATE_CLIENT + "'");
                sendError(socketUtility, socket, RSP_DUPLICATE_CLIENT);
            }
            else
            {
                logger.log(Level.SEVERE, "Writing Viewer connected details to DB: system ID: " + clientDetails.systemID + ", IP address: " + initParams.ipAddress);
                logger.log(Level.SEVERE, "STARTING VIEWER : "+ viewerServicer.getID() + "/" + viewerServicer.getType() +"/" + viewerServicer.getIpAddress()+ "/" +viewerServicer.getEmail());
                logger.log(Level.SEVERE, "Viewer connection ID is: " + viewerServicer.connectionID);
                viewerServicer.linkedToSession = true;
                viewerServicer.start();
                String message = "FT_VIEWER_JOINED";
                // Viewer ID and email travel with the FT_VIEWER_JOINED message as string entries.
                Hashtable viewerDetails = new Hashtable();
                viewerDetails.put("FT_VIEWER_ID",String.valueOf(viewerServicer.getID()));
                viewerDetails.put("FT_EMAIL",viewerServicer.getEmail());
                PersistenceHandler.sendCustomMessage(message, clientDetails.systemID,viewerDetails);
                logger.log(Level.SEVERE, "ViewerServicer for account (" + id + ") and address (" + address + ") started!");
            }
        }
    }

    /**
     * The finally block closes the socket even if sending fails; that IOException still propagates
     * to the caller.
     */
    private void sendError(SocketUtility socketUtility, Socket socket, String response) throws IOException
    {
        try
        {
            socketUtility.send(response);
        }
        finally
        {
            socket.close();
        }
    }

    /**
     * Returns true only when the connection should go on to the init lines. The first line is
     * either exactly START, or an FT GWADDR line such as "FT GWADDR VIEWER 12345". For a valid key
     * and type, a recorded gateway that is alive gets a DIFFCONN reply and false. Otherwise the
     * key is recorded against this host and a SAMECONN reply is sent; this returns true except for
     * FLASHVIEWER. Every other outcome sends an error reply and returns false.
     */
    private boolean getGatewayInit(SocketUtility socketUtility,Socket clientSocket) throws IOException {
        logger.log(Level.FINE,"inside get GatewayInit----");
        String GatewayNameForSysId = null;
        String clientType = null;
        String key = null;
        String data = ((socketUtility.readLine())).trim();
        logger.log(Level.INFO,"data.length is : "+data.length());
        if(data.length() > 0) {
            if(data.startsWith(INIT_GATEWAY_ADDR)) {
                logger.log(Level.INFO," data starts with : "+INIT_GATEWAY_ADDR);
                StringTokenizer tokenizer = new StringTokenizer(data);
                if(tokenizer.countTokens() == 4) {
                    tokenizer.nextToken();
                    tokenizer.nextToken();
                    clientType = tokenizer.nextToken();
                    logger.log(Level.SEVERE,"Socket Type is : '" + clientType + "'");
                    String encodedKey = tokenizer.nextToken();
                    // The field keeps the encoded key for logging, while the local key receives
                    // the decoded form below.
                    this.key = encodedKey;
                    String sessionType = PersistenceHandler.getSessionType(encodedKey,false);
                    if(null == sessionType)
                    {
                        socketUtility.send(RSP_INVALID_KEY);
                        logger.log(Level.FINE,"Oops. Invalid key : " + key);
                        return false;
                    }

                    try {
                      if (sessionType.equals("Meeting")) {
                        key = PersistenceHandler.getDecodedShortMeetingKey(encodedKey);
                      }
                      else {
                        key = String.valueOf(PersistenceHandler.getSysID(Long.parseLong(encodedKey)));
                      }
                      logger.log(Level.SEVERE, "key is : '" + key + "'");
                    } catch (StringIndexOutOfBoundsException siobe) {
                      siobe.printStackTrace();
                      socketUtility.send(RSP_INVALID_KEY);
                      logger.log(Level.FINE,"Oops. Invalid key : " + key);
                      return false;
                    }

                    // The decoded key must exist in storage before the client type is even
                    // checked.
                    if(PersistenceHandler.checkIfKeyExists(key)){
                        if(clientType.equals("VIEWER") || clientType.equals("FLASHVIEWER") || clientType.equals("AGENT")){
                            logger.log(Level.FINE,"Socket Type is :" + clientType);
                            try {
                                if(clientType.equals("FLASHVIEWER")){
                                    logger.log(Level.SEVERE,"The mode is set as true..");
                                    // Switches the socket mode before any reply, so FLASHVIEWER
                                    // clients receive the gateway reply in that mode.
                                    socketUtility.setMode(true);
                                }
                            }catch(Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                            GatewayNameForSysId = PersistenceHandler.getGatewayName(key);
                            if(GatewayNameForSysId != null) {
                                // Only a recorded gateway that is no longer alive gets replaced
                                // with this host's name.
                                boolean gatewayAlive = Util.isGatewayAlive(GatewayNameForSysId);
                                if(!gatewayAlive) {
                                  if (gatewayName != null) {
                                    logger.log(Level.SEVERE, key+" - using stored gatewayName");
                                    GatewayNameForSysId = gatewayName;
                                  } else {
                                    GatewayNameForSysId = Util.getHostName();
                                  }
                                    // A failed update is only logged; the SAMECONN reply is sent
                                    // regardless.
                                    boolean updateStatus = PersistenceHandler.updateGatewayName(key,GatewayNameForSysId,false);
                                    if(false == updateStatus)
                                      logger.log(Level.SEVERE, key+" - updateGatewayName failed");
                                    String response = "GWADDR relay-one.example SAMECONN\n";
                                    socketUtility.send(response);
                                    logger.log(Level.SEVERE,"calling socket ( "+this.key+" ) send with data >> "+response);
                                    if(clientType.equals("FLASHVIEWER")){
                                        return false;
                                    }else{
                                        return true;
                                    }
                                }else {
                                    String response = "GWADDR relay-two.example DIFFCONN\n";
                                    socketUtility.send(response);
                                    logger.log(Level.SEVERE,"calling socket ( "+this.key+" ) send with data >> "+response);
                                    // A live recorded gateway means this connection is not
                                    // continued; handleClient closes the socket.
                                    return false;
                                }
                            }else {
                              if (gatewayName != null) {
                                logger.log(Level.SEVERE, key+" - using stored gatewayName");
                                GatewayNameForSysId = gatewayName;
                              } else {
                                GatewayNameForSysId = Util.getHostName();
                              }
                              boolean updateStatus = PersistenceHandler.updateGatewayName(key,GatewayNameForSysId,false);
                              if(false == updateStatus)
                                logger.log(Level.SEVERE, key+" - updateGatewayName failed");
                                String response = "GWADDR relay-two.example SAMECONN\n";
                                socketUtility.send(response);
                                logger.log(Level.SEVERE,"calling socket ( "+this.key+" ) send with data >> "+response);
                                if(clientType.equals("FLASHVIEWER")){
                                    return false;
                                }else{
                                    return true;
                                }

                            }
                        }else {
                            logger.log(Level.SEVERE,"Oops. Socket Type Invalid Protocol------"+clientType);
                            socketUtility.send(RSP_INVALID_PROTOCOL);
                            return false;
                        }
                    }else {
                        socketUtility.send(RSP_INVALID_KEY);
                        logger.log(Level.FINE,"Oops. Invalid key : " + key);
                        return false;
                    }
                }
                else if(tokenizer.countTokens() > 3)
                {
                    sendError(socketUtility, clientSocket, RSP_INVALID_KEY);
                    logger.log(Level.FINE,"Oops. Invalid key : " + key);
                    return false;
                }
                else
                {
                    // Fewer than four tokens is treated as a protocol error rather than a key
                    // error.
                    logger.log(Level.FINE, "Invalid token count in GWADDR command: '" +
                                            tokenizer.countTokens() + "'");
                    socketUtility.send(RSP_INVALID_PROTOCOL);
                    return false;
                }
            }else if(data.equals(INIT_START)) {
                // A bare START line skips all gateway checks and goes straight to the init lines.
                logger.log(Level.SEVERE,"START protocol received");
                return true;
            }else{
                logger.log(Level.SEVERE,"data Invalid Protocol------");
                socketUtility.send(RSP_INVALID_PROTOCOL);
                return false;
            }
        }else {
            logger.log(Level.SEVERE,"Expected initialization string not found!");
            socketUtility.send(RSP_INVALID_PROTOCOL);
            return false;
        }
    }

    /**
     * Runs the whole handshake on one socket: gateway line, init lines, client type and version
     * checks, then authentication and servicer start. Failures before authentication close the
     * socket or send an error. An IllegalArgumentException during authentication maps to INVALID
     * KEY; any other exception maps to RECONNECT LATER.
     */
    private void handleClient() throws IOException
    {
        boolean flash = true;
        boolean moderator = false;
        Session session = null;
        String clientType = null;
        Socket clientSocket = this.clientSocket; // newClient may hand this verifier a new socket after 30 seconds
        SocketUtility socketUtility = new SocketUtility(clientSocket, logger, false);
        if(!getGatewayInit(socketUtility,clientSocket)){
          logger.log(Level.SEVERE,"false returned inside get GatewayInit...");
          clientSocket.close();
          return;
        }
        InitParams initParams = new InitParams();
        if(getInitParams(socketUtility, initParams))
        {
            logger.log(Level.SEVERE,"true returned from getInitParams... continuing..");
            // A missing CLIENT_TYPE line leaves clientType null, which matches none of these and
            // ends in INVALID CLIENT_TYPE.
            if(INIT_CLIENT_TYPE_FLASH.equals(initParams.clientType))
            {
                flash = true;
                clientType = "FLASH";
                socketUtility.setMode(true);
            }
            else if(INIT_CLIENT_TYPE_JAVA.equals(initParams.clientType))
            {
                flash = false;
                clientType = "JAVA";
            }
            else if(INIT_CLIENT_TYPE_ACTIVEX.equals(initParams.clientType))
            {
                flash = false;
                clientType = "ACTIVEX";
            }
            else if(INIT_CLIENT_TYPE_NATIVE.equals(initParams.clientType))
            {
                flash = false;
                clientType = "NATIVE";
            }
            else
            {
                // default client type is flash
                flash = true;
                // Sets the flash mode before sending, so the error reply goes out in that mode.
                socketUtility.setMode(true);
                logger.log(Level.SEVERE, "Client type is invalid! Sending: '" + RSP_INVALID_CLIENT_TYPE + "'");
                sendError(socketUtility, clientSocket, RSP_INVALID_CLIENT_TYPE);
                return;
            }
            // SERVER_VERSION comes first in equals, so a missing version gives INVALID VERSION
            // rather than a NullPointerException.
            if(!SERVER_VERSION.equals(initParams.version))
            {
                logger.log(Level.SEVERE, "Client version is invalid! Sending: '" + RSP_INVALID_VERSION + "'");
                sendError(socketUtility, clientSocket, RSP_INVALID_VERSION);
                return;
            }
            try
            {
                logger.log(Level.SEVERE,"before calling authenticate...");
                ClientDetails clientDetails = PersistenceHandler.authenticate(initParams.key, initParams.isAgent, initParams.email);
                // new Long needs a numeric key; a non-numeric one throws NumberFormatException, a
                // subclass of IllegalArgumentException, and so leads to INVALID KEY below.
                MeetingDetails meetingDetails = PersistenceHandler.getMeetingDetails(new Long(initParams.key));
                session = Session.getSession(clientDetails.systemID);
                logger.log(Level.SEVERE,"before calling startServicer..");
                // On success the socket is left open, because the started servicer now uses it.
                startServicer(socketUtility, clientSocket, clientDetails, flash, clientType, session, initParams,meetingDetails);
            }
            catch(IllegalArgumentException iae)
            {
                logger.log(Level.SEVERE, "Sending: '" + RSP_INVALID_KEY + "'", iae);
                sendError(socketUtility, clientSocket, RSP_INVALID_KEY);
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Problem connecting to DB! Sending: '" + RSP_RECONNECT_LATER + "'", e);
                sendError(socketUtility, clientSocket, RSP_RECONNECT_LATER);
            }
        }
        else
        {
            try
            {
                logger.log(Level.SEVERE,"Initialization failed! Closing client clientSocket ...");
                clientSocket.close();
            }
            catch(IOException ioe)
            {
                logger.log(Level.FINE, "Problem while closing client clientSocket", ioe);
            }
        }
    }

    /**
     * Each pass waits on this object until a socket arrives or dispose runs, handles the client,
     * then returns the worker to the pool. It skips that return if newClient already reclaimed the
     * worker. An interrupt while waiting is logged and the loop goes on.
     */
    public void run()
    {
        while(run)
        {
            synchronized(this)
            {
                try
                {
                    logger.log(Level.FINE,getName() + "UCV - waiting for new socket connections");
                    // The loop rechecks clientSocket, so a notify sent before this thread reached
                    // wait() is not lost.
                    while(run && null == clientSocket)
                        wait();
                    logger.log(Level.FINE,getName() + "UCV - new socket notification received");
                }
                catch(InterruptedException ie)
                {
                    logger.log(Level.WARNING, "UCV - Interrupted while waiting for new socket", ie);
                }
            }
            if(run)
            {
                // Snapshot taken before handling so the later comparison can detect that the field
                // was reset or replaced.
                Socket handled = clientSocket;
                try
                {
                    logger.log(Level.FINE,getName() + "UCV - handling new client");
                    handleClient();
                    logger.log(Level.SEVERE, "UCV - after handleClient : "+getName());
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE, "UCV - Problem while handling new client", e);
                }
                if(handled == clientSocket) // else newClient reissued this verifier after 30 seconds
                {
                    clientSocket = null;
                    returnVerifier(this);
                }
            }
        }
    }

    /**
     * The field is written before notify; run's wait loop reads it under the same monitor and
     * picks up the socket.
     */
    public void verifyClient(Socket socket)
    {
        clientSocket = socket;
        synchronized(this)
        {
            notify();
        }
    }

    /**
     * Stops the worker after its current pass; an idle worker wakes, sees run false and exits
     * without handling anything.
     */
    public void dispose()
    {
        run = false;
        synchronized(this)
        {
            notify();
        }
    }
}
