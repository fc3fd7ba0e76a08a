/*
 * Serves one file-transfer viewer connection within a meeting session, relaying between the
 * viewer's socket and the session's agent. The constructor records client and meeting details, and
 * start() then launches an outgoing thread, an incoming thread and an inactivity watcher. The
 * incoming thread reads text commands, forwards file-transfer commands and payloads toward the
 * agent, and records echo replies. The outgoing thread sends a fixed handshake, then drains a misc
 * queue of control messages and a data queue of strings and file events. Both I/O threads end in
 * cleanup(), which unlinks the viewer from the session and reports that it left.
 */
package com.zoho.meeting.filetransfer;

import com.adventnet.mycomputer.common.ClientDetails;
import com.adventnet.mycomputer.common.MeetingDetails;
import com.adventnet.mycomputer.persistence.PersistenceHandler;
import com.adventnet.sym.server.util.DCEventLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewerServicer extends Servicer implements Viewer{

    /**
     * All three loggers use the same name, so Logger.getLogger returns one shared instance and
     * they all write to the same place.
     */
    private static Logger dlogger = Logger.getLogger(FileTransfer.class.getName());
    private static Logger gwactionslogger = Logger.getLogger(FileTransfer.class.getName());
    private static Logger logger = Logger.getLogger(FileTransfer.class.getName());
    /**
     * Shared by every servicer; it supplies the random viewer ID in the constructor, which may be
     * negative.
     */
    private static final Random NUMBER_GENERATOR = new Random();
    /**
     * Counts live incoming and outgoing I/O threads across all viewer servicers. It is incremented
     * in start() before each thread starts and decremented in each thread's finally block; the
     * activity watcher thread is not counted.
     */
    private static final AtomicInteger threadCount = new AtomicInteger();

    private Session session;
    private boolean flash;
    private String clientType;

    private int uniqueID;
    private long systemID;
    private String ipAddress;
    private String email;
    /**
     * Holds epoch milliseconds of the last command received. It is written by the incoming thread
     * and read by the watcher thread, hence volatile.
     */
    private volatile Long lastUpdateTime;
    /**
     * True while an ECHO probe is outstanding; the watcher sets it and any incoming command clears
     * it.
     */
    private volatile boolean echoSent;
    private boolean viewerInactive;
    public long connectionID;
    
        public long startTime;
    private String key;
    private String meetingKey;
    private String viewerType;
    private String chatID;
    private String chatURL;
    private String meetingTopic;
    private String meetingAgenda;
    public ViewerServicer (Socket socket,Session session, boolean flash, String clientType,
        ClientVerifier.InitParams initParams,
        ClientDetails clientDetails, MeetingDetails meetingDetails)
        throws IOException {
        super(socket,session.getID(),"VIEWER");
        this.session = session;
        this.flash = flash;
        this.clientType = clientType;
	        
	    startTime = System.currentTimeMillis();	
        systemID = clientDetails.systemID;
        ipAddress = initParams.ipAddress;
        key = initParams.key;
        meetingKey = initParams.meetingKey;
        email = clientDetails.email;
	meetingTopic = meetingDetails.topic;
	meetingAgenda = meetingDetails.agenda;
        //Setting the data mode of the socket
        //
        socketUtility.setMode(flash);

        // Generating uniqueID for this viewer
        //
        uniqueID = NUMBER_GENERATOR.nextInt();
        // Starting with no probe outstanding and a fresh timestamp gives the watcher a full 120
        // seconds before its first ECHO.
        viewerInactive = false;
        echoSent = false;
        lastUpdateTime = System.currentTimeMillis();
    }
         public String toString() {
        return "[sid:"+systemID+", vid:"+uniqueID+", ip:"+ipAddress+", "+
            "email: "+email+", type:"+clientType+"]";
    }
                public int getID() {
        return uniqueID;
    }
            public String getType() {
        return clientType;
    }
    public String getIpAddress() {
        return ipAddress;
    }
    public String getEmail() {
        return email;
    }
    
    public String getStartTime() {
	    return getTimeString( startTime);
    }
     public boolean flashViewer() {
        return flash;
    }
       public boolean isViewerInactive() {
        return viewerInactive;
    }
    /**
     * Queued on the misc queue; the outgoing thread sends it on its next pass, within about 50 ms
     * when idle.
     */
    public void sessionStarted() {
        SessionStatus sessionStatus = new SessionStatus(true);
        synchronized (miscQueue) { miscQueue.add(sessionStatus); }
    }

    public void sessionEnded() {
        SessionStatus sessionStatus = new SessionStatus(false);
        synchronized (miscQueue) { miscQueue.add(sessionStatus); }
    }


    /**
     * Dispatches one line from the viewer by prefix, tested in order. Because "BATCHTIMEG" also
     * starts with "BATCHTIME", both reach the BATCHTIME branch.
     */
    private void processCommand(String command)
        throws IOException {   
        
	// Every command, even a malformed one, refreshes the timestamp and clears the pending echo,
	// which keeps the watcher from stopping a live viewer.
	lastUpdateTime = System.currentTimeMillis();
        echoSent = false;
    
        if (command.startsWith("FILETRANSFER START")) {
            count++;
            logger.log(Level.FINEST, "A-"+key+": cmd # "+count+" '"+command+"'");
	    session.addDataToAgent(command);
        }else  if(command.startsWith("FILE PART")) {
		count++;
		logger.log(Level.FINEST, "V - "+key+" "+uniqueID+": ( unknown ) cmd # "+count+" '"+command+"'");

		final StringTokenizer tokens = new StringTokenizer(command);
		if(tokens.countTokens() < 5)  {
			logger.log(Level.FINE, "Invalid token count : "+ command);
	  		return;	
		}

		// Command format: "FILE PART <uniqueID> <pos> <limit>"
		tokens.nextToken();//FILE
		tokens.nextToken();//PART
		
		// This shadows the field: it is the ID carried in the command, and it is the one sent back
		// in BATCHTIMEG. A non-numeric field makes parseInt throw NumberFormatException, which
		// ends the incoming thread.
		int uniqueID = Integer.parseInt(tokens.nextToken());
		int pos =  Integer.parseInt(tokens.nextToken());
		int limit =  Integer.parseInt(tokens.nextToken());
		logger.log(Level.FINE, "uniqueID : "+uniqueID + " pos : "+pos +  " limit :  "+limit);		
		// A limit of zero passes the check and forwards an empty buffer; a negative limit returns
		// before any payload is read.
		if (limit < 0) {
			logger.log(Level.FINE, "Invalid limit : "+ command);
			return;
		}
		
		  // Reading the payload of 'limit' bytes that follows the command, growing the buffer only as the data arrives
                  byte[] dataBuffer;
                  // For a limit of 20000, the buffer starts at 8192 bytes and the loop reads
                  // chunks of 8192, 8192 and 3616. Each chunk is counted as fully read by
                  // part.length.
                  ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.min(limit, 8192));
                  while (payload.size() < limit) {
                      byte[] part = new byte[Math.min(limit - payload.size(), 8192)];
                      socketUtility.readImage(part);
                      payload.write(part, 0, part.length);
                  }
                  dataBuffer = payload.toByteArray();
			logger.log(Level.FINE, "Data Buffer -> '"+ dataBuffer +"'");		
				
			// With no agent, the payload has still been read off the socket before this check, but
			// the data is discarded.
			if (null != session.agent) {
				session.agent.addByteData(dataBuffer,command);
				session.agent.sendMessage("BATCHTIMEG "+uniqueID);
			}
	}else if (command.startsWith("FILETRANSFER END")) {
            count++;
            logger.log(Level.FINEST, "V - "+key+" "+uniqueID+": ( unknown ) cmd # "+count+" '"+command+"'");
	    session.addDataToAgent(command);
        }else if(command.startsWith("BATCHTIME")) {
		count++;
		logger.log(Level.FINEST, "V - "+key+" "+uniqueID+": ( unknown ) cmd # "+count+" '"+command+"'");	
	// Passed straight to the agent, unlike the START and END commands, which go through
	// session.addDataToAgent.
	if (null != session.agent) session.agent.sendMessage(command);
	}else if (command.equals("ECHO")) {
            count++;
            logger.log(Level.FINEST, "V - "+key+" "+uniqueID+": ( unknown ) cmd # "+count+" '"+command+"'");	
            // Sets echoReceived under this object's monitor and wakes one thread waiting on it.
            synchronized (this) {
                echoReceived = true;
                notify();
            }
        } else if (command.startsWith("EVENT MESSAGE")) {
            
            
            count++;
	    // Fields are separated by '#': index 0 is the command prefix, followed by file name, size,
	    // source, destination and user name. StringTokenizer skips empty fields, so an empty field
	    // shifts the later ones down.
	    StringTokenizer eventMsgToken = new StringTokenizer(command,"#");
	    
	    ArrayList strList = new ArrayList();
	    while(eventMsgToken.hasMoreTokens()) {
		    strList.add(eventMsgToken.nextToken());
	    }	    
	    if (strList.size() < 6) {
		    logger.log(Level.FINE, "Invalid token count : "+ command);
		    return;
	    }

	    // For "EVENT MESSAGE#notes.txt#120#hostA#hostB#user1", this builds "'notes.txt' file [120
	    // bytes] has been transferred successfully from 'hostA' to 'hostB", which is logged as
	    // event 401 for user1. Fields past index 5 are ignored.
	    String eventLogMsg = "'"+strList.get(1)+"' file "+"["+strList.get(2) +" bytes] has been "+
	    			 "transferred successfully from '"+strList.get(3)+"' to '"+ strList.get(4);
		
						
            String userName = ""+strList.get(5)+"";
            DCEventLogUtil.getInstance().addEvent(401, userName, null, eventLogMsg, false);  
	logger.log(Level.INFO,eventLogMsg);
	logger.log(Level.INFO,userName);
        }
	else if (command.equals("UNKNOWN COMMAND")) {
            count++;
            logger.log(Level.FINEST, "V - "+key+" "+uniqueID+": ( unknown ) cmd # "+count+" '"+command+"'");
        }else{
		count++;
		if (null != session.agent) session.agent.sendMessage(command);
		socketUtility.send("UNKNOWN COMMAND\n");
	}
    }

    /**
     * Called from the finally blocks of both I/O threads. Because the method is synchronized and
     * resets linkedToSession, the session removal and the FT_VIEWER_LEFT notice happen once across
     * both calls.
     */
    protected synchronized void cleanup() {
        logger.log(Level.FINE, "V - "+key+" "+uniqueID+": Cleaning up ViewerServicer ...");
        super.cleanup();
        if (linkedToSession) {
            session.removeViewer(this);
            linkedToSession = false;
            String message = "FT_VIEWER_LEFT";
            Hashtable viewerDetails = new Hashtable();
            viewerDetails.put("VIEWER_ID", String.valueOf(uniqueID));
            viewerDetails.put("EMAIL", email);
            PersistenceHandler.sendCustomMessage(message,systemID,viewerDetails);
            logger.log(Level.FINE, "V - "+key+" "+uniqueID+": ViewerServicer unlinked from Session!");
        }
    }

        /**
         * Blocks on readLine, so clearing runIncomingDataThread takes effect only after the next
         * line arrives or the read fails. Any exception leaves through the finally, which releases
         * the thread count and runs cleanup.
         */
        private void incomingDataThread()
        throws IOException {
        String command = null;
        incomingDataThreadRunning = true;

        try {
            while (runIncomingDataThread) {

                command = socketUtility.readLine();
                processCommand(command);
               }
        } finally {
            threadCount.decrementAndGet();
            incomingDataThreadRunning = false;
            logger.log(Level.FINE, "V - "+key+" "+uniqueID+": Incoming data thread quitting ...");
            cleanup();
        }
    }

        public void addData(String command) {
        dataQueue.add(command);
        notifyOutgoingDataThread();
    }
    /**
     * Drains the whole data queue in one call: obj is the head the caller peeked, poll removes it,
     * and the loop peeks the next item. Misc messages therefore wait until the data queue is
     * empty. Items that are neither a FileEvent nor a String are removed without being sent.
     */
    public void sendData(Object obj) throws Exception{
        	
	do {	
           dataQueue.poll(); 
		if(obj instanceof FileEvent) {
			FileEvent fileEvent = (FileEvent)obj;
			fileEvent.send();
		}else if(obj instanceof String) {
			String text = (String)obj;
			socketUtility.send(text+"\n"); 
			logger.log(Level.SEVERE, "Sending outgoing image string ..."+text);
		}	
        } while ((obj = dataQueue.peek()) != null);
        
    }
    
    public void addByteData(byte[] dataBuffer,String command) {
	FileEvent fileEvent = new FileEvent(dataBuffer,command);	
        dataQueue.add(fileEvent);
        notifyOutgoingDataThread();
    }

    /**
     * Called while holding the miscQueue lock, as the outgoing loop does. The finally clears the
     * queue even when a send throws, so messages after the failing one are dropped. The log drops
     * the final character of each message's text.
     */
    private void sendOutgoingMiscData() 
        throws IOException {
        try {
            Iterator iterator = miscQueue.iterator();
            while (iterator.hasNext()) {
                Data data = (Data)iterator.next();
                data.send();
                logger.log(Level.FINE, "V - "+key+" "+uniqueID+": Outgoing Misc Data : "+
                           data.toString().substring(0,data.toString().length()-1));
            }
        } finally {
            miscQueue.clear();
        }
    }

    /**
     * Sends a fixed handshake of TOPIC, PRESENTER, SET_REQ_CTRL PROMPT, CHAT_URL and VIEWER_ID
     * lines, in that order, before any queued data.
     */
    private void outgoingDataThread()
        throws Exception {
  	outgoingDataThreadRunning = true;

        try {
                 
                String topic ="TOPIC "+meetingTopic+"\n";
                logger.log(Level.FINE, "V - "+key+" "+uniqueID+": Sending: '"+topic+"'");
                socketUtility.send(topic);
		                
            String presenterEmail = "PRESENTER "+PersistenceHandler.getPresenter(key)+"\n";
	    logger.log(Level.FINE, "V-"+key+": Sending: '"+presenterEmail+"'");
	    socketUtility.send(presenterEmail);

                // viewerType and chatURL are reused to hold the complete protocol lines that are
                // sent.
                viewerType = "SET_REQ_CTRL PROMPT\n";
                logger.log(Level.FINE, "V-"+key+": Sending: '"+viewerType+"'");
                socketUtility.send(viewerType);

                chatURL = "CHAT_URL "+PersistenceHandler.getChatURL(key)+"\n";
                logger.log(Level.FINE, "V-"+key+": Sending: '"+chatURL+"'");
                socketUtility.send(chatURL);

                String viewerID = "VIEWER_ID "+uniqueID+"\n";
                logger.log(Level.FINE, "V-"+key+": Sending: '"+viewerID+"'");
                socketUtility.send(viewerID);

			
	  
            Object obj;

            while (runOutgoingDataThread) {
                // Each pass sends control messages first, then the data queue. A pass skips its 50
                // ms sleep when new misc messages arrived in the meantime.
                synchronized (miscQueue) {
                    if (runOutgoingDataThread
                        && (miscQueue.size() != 0) ) {
                        sendOutgoingMiscData();
                    }
                }

                if (runOutgoingDataThread && (obj=dataQueue.peek()) != null) {
                     sendData(obj);
                }

                synchronized (miscQueue) {
                    if ((miscQueue.size() != 0) ) continue;
                }

                if (runOutgoingDataThread) {
                    try { Thread.sleep(50);
                    } catch (InterruptedException ie) { ie.printStackTrace(); }
                }

            }
        } finally {
            // If runOutgoingDataThread is still true here, the loop ended by an exception rather
            // than by its flag being cleared.
            if (runOutgoingDataThread) {
                logger.log(Level.SEVERE, "V-"+key+"( "+uniqueID+" ) : Problem in client connection from '"+socket.getInetAddress()+"'");
            } else {
                logger.log(Level.SEVERE, "V-"+key+"( "+uniqueID+" ) : Client connection from '"+socket.getInetAddress()+"' closed");
            }
            threadCount.decrementAndGet();
            outgoingDataThreadRunning = false;
            logger.log(Level.FINE, "V-"+key+"( "+uniqueID+" ) : Outgoing data thread quitting ...");
            cleanup();
        }
    }

    /**
     * Refuses to start again while either run flag is set. Each I/O thread calls stop() after its
     * method returns or throws, so stop() is reached from both threads.
     */
    public void start() {
        if (true == runOutgoingDataThread ||
            true == runIncomingDataThread) {
            logger.log(Level.SEVERE, "V-"+key+": WARNING: This Viewer Servicer is already running!");
            return;
        }

        runOutgoingDataThread = true;
        String outgoingDataThreadName = "Viewer:O:"+session.getID();
        Thread outgoingDataThreadHandle = new Thread(new Runnable() {
                public void run() {
                    try { outgoingDataThread();
                    } catch (Exception e) { logger.log(Level.SEVERE,e.toString(), e) ; }
                    stop();
                }
            }, outgoingDataThreadName);
        threadCount.incrementAndGet();
        outgoingDataThreadHandle.start();
        logger.log(Level.SEVERE, "V-"+key+": Viewer Servicer (outgoing data) thread created successfully. Thread count: "+threadCount);

        runIncomingDataThread = true;
        String incomingDataThreadName = "Viewer:I:"+session.getID();
        Thread incomingDataThreadHandle = new Thread(new Runnable() {
                public void run() {
                    try { incomingDataThread();
                    } catch (Exception e) { logger.log(Level.SEVERE,e.toString(), e); }
                    stop();
                }
            }, incomingDataThreadName);
        threadCount.incrementAndGet();
        incomingDataThreadHandle.start();
        logger.log(Level.SEVERE, "V-"+key+": Viewer Servicer (incoming data) thread created successfully. Thread count: "+threadCount);
        
        // Checks every 30 seconds while runIncomingDataThread is set. If the last command came at
        // time 0, the ECHO goes out at the first check after 120 s, between 120 and 150 s. With no
        // reply, the viewer is marked inactive and stopped at the first check after 240 s, between
        // 240 and 270 s.
        Thread checkActivity = new Thread(new Runnable() {
            public void run() {
                try {
                    while (runIncomingDataThread) {
                        long inactivityTime = System.currentTimeMillis()-lastUpdateTime;
                        if (inactivityTime > 120000L && echoSent == false) {
                            logger.log(Level.FINE, "V-"+key+"( "+uniqueID+" ): viewer is inactive - Sending: ECHO");
                            EchoRequest echoRequest = new EchoRequest();
                            
                            // Inserted at index 0 so the probe goes out ahead of control messages
                            // already queued.
                            synchronized(miscQueue) { miscQueue.add(0, echoRequest); }
                            echoSent = true;
                        } 
                        else if(inactivityTime > 240000L && echoSent == true) {
                            logger.log(Level.SEVERE, "V-"+key+"( "+uniqueID+" ) viewer is inactive >> ECHO not received");
                            viewerInactive = true;
                            if(null != session.agent) {
                            }
                            stop();
                        }
                        try { Thread.sleep(30000L);
                        } catch(Exception e) { logger.log(Level.SEVERE,e.toString(),e);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE,e.toString(),e);
                }
                finally {
                    logger.log(Level.FINE, "V -"+key+" "+uniqueID+": checkActivity thread quitting ...");
                }
            }
        },"lastUpdateTime");
        checkActivity.start();
    }
    
        /**
         * Queues a text message for the viewer, which the outgoing thread delivers along with
         * other control messages.
         */
        public void sendMessage(String command) {
        SendMessage viewerMessage = new SendMessage(command);
        synchronized(miscQueue) { miscQueue.add(viewerMessage); }
    }
    
             /**
              * Builds a support report with the meeting key, viewer ID, client type, email,
              * gateway name, IP, whether an agent is running and the session's viewer count. Send
              * failures are printed and not passed to the caller.
              */
             public void sendErrorMail()
    {
       String subject = new String("GW - No ECHO ( "+meetingKey +" - "+uniqueID+" - "+clientType+ " ) - "+email);
       String mailText ;
       if(null != session.agent) {
             mailText = new String("Agent is Running\nMeeting Server : "+PersistenceHandler.getGatewayName(key)+"\nIP Address : "+ipAddress+"\nMail Address : "+email+"\nThe viewer count is : "+session.viewerList.size());
       } else {
             mailText = new String("Agent is not Running\nMeeting Server : "+PersistenceHandler.getGatewayName(key)+"\nIP Address : "+ipAddress+"\nMail Address : "+email+"\nThe viewer count is : "+session.viewerList.size());                 
       }
     try{
       PersistenceHandler.sendMailToSupport(subject,mailText);
     }catch(Exception e) {
            e.printStackTrace();
     }
    }
}
