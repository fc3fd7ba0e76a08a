/*
 * Serves one connected viewer over its socket with three threads launched by start(). The incoming
 * thread reads command lines and routes file-transfer commands to the session's agent. The
 * outgoing thread sends session details first and then keeps draining miscQueue and dataQueue. The
 * activity checker queues an ECHO after two minutes of silence and stops the servicer after four.
 * The agent hands data back through addByteData and addData. When either I/O thread ends, its
 * finally block runs cleanup(), which closes the socket and unlinks the viewer from the session.
 */
package com.zoho.meeting.filetransfer;

import com.adventnet.mycomputer.common.ClientDetails;
import com.adventnet.mycomputer.common.Util;
import com.adventnet.mycomputer.persistence.PersistenceHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;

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

// This class handles communication with a single Viewer.

public class ViewerServicer extends Servicer implements Viewer {
    private static Logger dlogger = Logger.getLogger(com.zoho.meeting.filetransfer.FileTransfer.class.getName());

    private static Logger gwactionslogger = Logger.getLogger(com.zoho.meeting.filetransfer.FileTransfer.class.getName());

    private static Logger logger = Logger.getLogger(com.zoho.meeting.filetransfer.FileTransfer.class.getName());

    private static final Random NUMBER_GENERATOR = new Random();

    /**
     * Counts live incoming and outgoing threads across every viewer; start() increments it before
     * each thread starts and each thread's finally block decrements it, while the activity checker
     * is not counted.
     */
    private static final AtomicInteger threadCount = new AtomicInteger(0);

    private Session session;

    private boolean flash;

    private String clientType;

    /**
     * Drawn from nextInt() at construction, so it can be any int, including negative; it is sent
     * to the viewer as VIEWER_ID and reported as VIEWER_ID when the viewer leaves.
     */
    private int uniqueID;


    private long systemID;

    private String ipAddress;

    private String email;

    /**
     * Written by the incoming thread and by sendData(), read every 30 seconds by the activity
     * checker thread.
     */
    private Long lastUpdateTime;   // System.currentTimeMillis() at the last activity with the viewer

    /**
     * Set by the activity checker when it queues an ECHO and cleared by processCommand on any
     * incoming line, so the two-minute wait starts over once the viewer speaks.
     */
    private boolean echoSent;   // For tracking whether ECHO sent before

    /**
     * Becomes true only when the activity checker gives up on this viewer after four minutes with
     * an ECHO outstanding.
     */
    private boolean viewerInactive;

    public long connectionID;

    public long startTime;  // time this viewer connected

    private String key;


    private String meetingKey;

    /**
     * Overwritten by the outgoing thread with the whole SET_REQ_CTRL PROMPT line it sends; it is
     * unrelated to clientType.
     */
    private String viewerType;

    private String chatID;

    /**
     * Holds the full CHAT_URL line, newline included, once the outgoing thread has sent it.
     */
    private String chatURL;

    private String meetingTopic;

    private String meetingAgenda;


    public ViewerServicer(Socket socket, Session session, boolean flash, String clientType,
                          ClientVerifier.InitParams initParams, ClientDetails clientDetails)
            throws IOException {


        // Passes the session id as the servicer id and "VIEWER", which equals ROLE_VIEWER, as the
        // role.
        super(socket, session.getID(), "VIEWER");

        this.session = session;
        this.flash = flash;
        this.clientType = clientType;
        this.startTime = System.currentTimeMillis();
        this.systemID = clientDetails.systemID;
        this.ipAddress = initParams.ipAddress;
        this.key = initParams.key;
        this.meetingKey = initParams.meetingKey;
        this.email = clientDetails.email;
        // The topic is read from the meeting details stored under systemID and later sent as the
        // first TOPIC line.
        this.meetingTopic = PersistenceHandler.getMeetingDetails(clientDetails.systemID).topic;
        this.meetingAgenda = null;


        // set the socket mode for flash or non-flash viewers ...
        socketUtility.setMode(flash);

        // create a unique ID ...

        uniqueID = NUMBER_GENERATOR.nextInt();

        viewerInactive = false;

        echoSent = false;

        // Starting the clock at construction makes the activity checker measure inactivity from
        // the moment the viewer connected.
        lastUpdateTime = System.currentTimeMillis();
    }

    public String toString() {
        // Gives each log line a compact identity of system id, viewer id, address, email and
        // client type.
        return ("[sid:" + systemID + ", vid:" + uniqueID + ", ip:" + ipAddress + ", email: " + email + ", type:" + clientType + "]");
    }

    public int getID() {
        return (uniqueID);
    }

    public String getType() {
        return (clientType);
    }

    public String getIpAddress() {
        return (ipAddress);
    }

    public String getEmail() {
        return (email);
    }

    public String getStartTime() {
        return getTimeString(startTime);
    }

    public boolean flashViewer() {
        return (flash);
    }


    public boolean isViewerInactive() {
        return (viewerInactive);
    }


    public void sessionStarted() {

        // queue a 'session started' status to be sent to the viewer

        Servicer.SessionStatus sessionStatus = new Servicer.SessionStatus(true);

        // Nothing is notified here; the outgoing loop finds the status on its next pass, which
        // comes within roughly 50 milliseconds.
        synchronized (miscQueue) {
             miscQueue.add(sessionStatus);
        }
    }



    public void sessionEnded() {

        // queue a 'session ended' status to be sent to the viewer

        Servicer.SessionStatus sessionStatus = new Servicer.SessionStatus(false);

        // Same as sessionStarted(), queued without notifying and picked up on the outgoing loop's
        // next pass.
        synchronized (miscQueue) {
             miscQueue.add(sessionStatus);
        }
    }



  // Process an incoming command from this viewer by forwarding it to the session.agent, when there is one.



  private void processCommand(String command)
          throws IOException {

      // Any line from the viewer counts as activity, including ECHO replies and unknown commands.
      lastUpdateTime = System.currentTimeMillis();

      echoSent = false;

      if (command.startsWith(CMD_FILE_TRANSFER)) {
          // The transfer start line is only counted and logged, never forwarded to the agent.
          count++;
          logger.log(Level.FINEST,"A-" + key + ": cmd # " + count + " '" + command + "'");
      } else if (command.startsWith(CMD_NEW_FILE)) {
          count++;
          logger.log(Level.FINEST,"A-" + key + ": cmd # " + count + " '" + command + "'");
          // A null buffer makes the agent's FileEvent send just the command line followed by a
          // newline.
          if (null != session.agent) session.agent.addByteData(null,command);

      } else if (command.startsWith(CMD_FILE_DATA)) {
          count++;
          logger.log(Level.FINEST,"V - " + key + " " + uniqueID + ": ( unknown ) cmd # " + count + " '" + command + "'");

          // The header line with its newline is prepended so the agent receives header and payload
          // as one buffer; FileEvent.send() writes only that buffer for FILE_DATA commands.
          String cmdFileData = command+"\n";
          byte[] cmdBytes = cmdFileData.getBytes();
          // Expects "FILE_DATA <fileID> <chunkSize>"; with fewer tokens the line is dropped, and a
          // non-numeric field throws NumberFormatException out of this method, ending the incoming
          // thread.
          StringTokenizer tokenizer = new StringTokenizer(command);
          if (tokenizer.countTokens()<3) {
              logger.log(Level.FINE,"Invalid token count : " + command);
              return;
          }
          tokenizer.nextToken();  // skip the command name
          int fileID = Integer.parseInt(tokenizer.nextToken());
          int chunkSize = Integer.parseInt(tokenizer.nextToken());
          // Keeps cmdBytes.length + chunkSize within int range when sizing sendBuffer; with a
          // 20-byte header, chunkSize may be at most Integer.MAX_VALUE - 20, and negative sizes
          // are rejected.
          if (chunkSize < 0 || chunkSize > Integer.MAX_VALUE - cmdBytes.length) {
              logger.log(Level.FINE,"Invalid chunk size : " + command);
              return;
          }
          logger.log(Level.FINE,"uniqueID : " + fileID + " limit : " + chunkSize);
          // The payload is consumed even when no agent is linked, so those bytes are never read as
          // the next command line; a chunkSize of 20000 is read as pieces of 8192, 8192 and 3616,
          // and zero yields an empty array.
          byte[] dataBuffer = readPayload(chunkSize);
          // Layout of sendBuffer is the header bytes first, then the payload immediately after,
          // with no separator other than the header's newline.
          byte[] sendBuffer = new byte[cmdBytes.length+dataBuffer.length];
          System.arraycopy(cmdBytes,0,sendBuffer,0,cmdBytes.length);
          System.arraycopy(dataBuffer,0,sendBuffer,cmdBytes.length,dataBuffer.length);
          if (null != session.agent) session.agent.addByteData(sendBuffer,command);

      } else if (command.startsWith(CMD_END_FILE)) {
          count++;
          logger.log(Level.FINEST,"V - "+key+" "+uniqueID+": ( unknown ) cmd # "+count+" '"+command+"'");
          // Forwarded with no data, so the agent side sends only the END_FILE line.
          if (null != session.agent) session.agent.addByteData(null,command);

      } else if (command.startsWith(CMD_FILETRANSFER_END)) {
          count++;
          logger.log(Level.FINEST,"V - "+key+" "+uniqueID+": ( unknown ) cmd # "+count+" '"+command+"'");
          if (null != session.agent) session.agent.addByteData(null,command);

      } else if (command.startsWith(CMD_BATCH_TIME)) {
          // BATCHTIME is a prefix of BATCHTIMEG, so gateway batch-time lines also land here and
          // are forwarded to the agent as messages.
          count++;
          logger.log(Level.FINEST,"V - " + key + " " + uniqueID + ": ( unknown ) cmd # " + count + " '" + command + "'");
          // Now forward it to the agent ...
          if (null != session.agent) session.agent.sendMessage(command);
      } else if (command.equals(CMD_ECHO)) {

          // The isAlive() function will be waiting on this object's notifier ...

          count++;

          logger.log(Level.FINEST,"V - " + key + " " + uniqueID + ": ( unknown ) cmd # " + count + " '" + command + "'");

          // echoReceived is set before notify() inside this object's monitor, the same one
          // isAlive() waits on, so a woken isAlive() reads true; without a waiter, notify() does
          // nothing.
          synchronized (this) {
              echoReceived = true;
              this.notify();
          }
      }
        else if(command.startsWith(CMD_EVENT_MESSAGE))
        {
            count++;
             // Splits on '#': token 0 is the command, then file name, size, source, target and
             // user; "EVENT MESSAGE#a.txt#120#src#dst#u1" logs "'a.txt' file [120 bytes] has been
             // transferred successfully from 'src' to 'dst'" for user u1.
             StringTokenizer eventMsgToken = new StringTokenizer(command,"#");
             ArrayList strList = new ArrayList();

             while(eventMsgToken.hasMoreTokens())
             {
                strList.add(eventMsgToken.nextToken());
             }
             // StringTokenizer skips empty fields, so "##" counts as a single separator and a line
             // with an empty field can shift the rest or fall below six tokens.
             if (strList.size() < 6) {
                 logger.log(Level.FINE,"Invalid token count : " + command);
                 return;
             }
                 String eventLogMsg = "'"+strList.get(1) + "' file [" +strList.get(2) + " bytes] has been transferred successfully" +
                         " from '" + strList.get(3)+ "' to '" + strList.get(4) + "'";
                 String userName = ""+strList.get(5)+"";

                 // Records the transfer in the event log under the user name and increments the
                 // FileTransferCount tracking value.
                 DCEventLogUtil.getInstance().addEvent(401, userName, null, eventLogMsg, null, false);
                 RDSUtil.incrementMETrackParamValues("FileTransferCount");

                 logger.log(Level.INFO, eventLogMsg);
                 logger.log(Level.INFO, userName);
             }
       else if (command.equals(CMD_UNKNOWN)) {

          // this viewer has no idea what we responded.  (Don't echo it back again!)

          count++;

          // Only counted and logged, so two ends that both reply UNKNOWN COMMAND never loop on
          // each other.
          logger.log(Level.FINEST,"V - " + key + " " + uniqueID + ": ( unknown ) cmd # " + count + " '" + command + "'");
      }
          else {

          // this is an unrecognized command -- the session agent may know it ...

          count++;

          // The viewer gets RSP_UNKNOWN whether or not an agent is present to take the forwarded
          // line.
          if (null != session.agent) session.agent.sendMessage(command);

          // Now write that response to the viewer ...

          socketUtility.send(RSP_UNKNOWN);
      }
  }


    /**
     * Synchronized because both I/O threads call it from their finally blocks; the linkedToSession
     * check makes the session removal and the leave message happen once.
     */
    protected synchronized void cleanup() {

        logger.log(Level.FINE,"V - " + key + " " + uniqueID + ": Cleaning up ViewerServicer ...");

        // invoke our ancestor's cleanup() method ...

        super.cleanup();



        // unlink ourself from our Session ...

        if (true == linkedToSession) {
            session.removeViewer(this);
            linkedToSession = false;
            String message = "FT_VIEWER_LEFT";
           // Hashtable rejects null values, so a null email would throw NullPointerException when
           // the details are built.
           Hashtable viewerDetails = new Hashtable();
           viewerDetails.put("VIEWER_ID", String.valueOf(uniqueID));
          viewerDetails.put("EMAIL",email);
           PersistenceHandler.sendCustomMessage(message, systemID, viewerDetails);
            logger.log(Level.FINE,"V - "+key+" " + uniqueID + ": ViewerServicer unlinked from Session!");
        }

    }


    // This thread reads commands sent by the viewer and processes them until it is stopped.

    private void incomingDataThread()
            throws IOException {

        // The run flag is checked only between lines, so stop() alone does not free a thread
        // blocked inside readLine().
        incomingDataThreadRunning = true;

        try {
            while (runIncomingDataThread) {
                // single-threaded connectivity to viewer, so read it all here ...
                processCommand(socketUtility.readLine());
            }

        }   finally {
            // Pairs with the increment made in start() before this thread was launched.
            threadCount.decrementAndGet();
            incomingDataThreadRunning = false;
            logger.log(Level.FINE,"V - "+key+" " + uniqueID + ": Incoming data thread quitting ...");
             cleanup();
        }
    }

    public void addData(String command) {
        // String entries are later written by sendData() as one line followed by a newline.
        dataQueue.add(command);
        notifyOutgoingDataThread();
    }

    /**
     * The caller passes the current head of dataQueue; each pass removes the head, sends obj, then
     * peeks again, so the queue is drained until empty, including items added during the call.
     */
    public void sendData(Object obj) throws Exception {

        do {

            // The head is removed before it is sent, so an item whose send throws is not retried;
            // objects that are neither FileEvent nor String are removed without being sent.
            dataQueue.poll();
            if (obj instanceof FileEvent) {
                FileEvent fileEvent = (FileEvent) obj;
                fileEvent.send();
                // Only file events refresh the activity time, so an ongoing transfer to the viewer
                // keeps the checker from sending ECHO.
                lastUpdateTime = System.currentTimeMillis();

            } else if (obj instanceof String) {

                String str = (String) obj;
                socketUtility.send(str + "\n");
                logger.log(Level.SEVERE,"Sending outgoing image string ..." + str);

            }

        } while ((obj = dataQueue.peek()) != null);

    }




    public void addByteData(byte[] dataBuffer, String command) {

        FileEvent fileEvent = new FileEvent(dataBuffer, command);
        // Above 3000 queued items the producing thread pauses once for two seconds before adding;
        // the size is not checked again afterwards.
        if(dataQueue.size()>3000)
        {
            try
            {
                logger.log(Level.SEVERE,"Thread Sleeping Called ..." + dataQueue.size());
                 Thread.sleep(2000);
            }
            catch(InterruptedException ie)
            {
                ie.printStackTrace();
            }
        }

        dataQueue.add(fileEvent);
        notifyOutgoingDataThread();
    }

    private void sendOutgoingMiscData()
            throws IOException {

        try {
            // Runs only while the outgoing thread holds the miscQueue lock, so producers cannot
            // add items during this iteration.
            Iterator i = miscQueue.iterator();

            while (i.hasNext()) {
                 Data data = (Data) i.next();
                 data.send();
                // Every Data.toString() shown ends in a newline, so removing the last character
                // logs the command without it.
                logger.log(Level.FINE,"V - "+key+" " + uniqueID + ": Outgoing Misc Data : " +
                      data.toString().substring(0, data.toString().length() - 1));
            }
        } finally {
            // Clearing in finally drops the whole batch, including unsent items, when one send
            // throws.
            miscQueue.clear();
        }
    }


    // This thread sends the initial session details and then any queued data to the viewer.

    private void outgoingDataThread()
            throws Exception {

        outgoingDataThreadRunning = true;

        try {
             // The handshake order is TOPIC, PRESENTER, SET_REQ_CTRL PROMPT, CHAT_URL and
             // VIEWER_ID, and all of it goes out before any queued data.
             String topic = "TOPIC " + meetingTopic + "\n";
    			 logger.log(Level.FINE,"V - " + key + " " + uniqueID + ": Sending: '" + topic + "'");
    			 socketUtility.send(topic);

            String presenterEmail = "PRESENTER " + PersistenceHandler.getPresenter(key) + "\n";
    			logger.log(Level.FINE,"V-" + key + ": Sending: '" + presenterEmail + "'");
    			socketUtility.send(presenterEmail);


            viewerType = "SET_REQ_CTRL PROMPT" + "\n";
    			logger.log(Level.FINE,"V-" + key + ": Sending: '" + viewerType + "'");
    			socketUtility.send(viewerType);

            chatURL = "CHAT_URL " +PersistenceHandler.getChatURL(key) + "\n";
    			logger.log(Level.FINE,"V-" + key + ": Sending: '" + chatURL + "'");
    			socketUtility.send(chatURL);

            String viewerID="VIEWER_ID "+uniqueID+"\n";
                    logger.log(Level.FINE,"V-"+key+": Sending: '"+viewerID+"'");
                    socketUtility.send(viewerID);

            // now send queued data to the viewer until this thread is stopped.

            for (; ; ) {
                // check to see if we should exit this thread ...

                if (true != runOutgoingDataThread) {
                    break;
                }

                // send any queued misc data ...

                synchronized (miscQueue) {
                    // Checked again after taking the lock because stop() may have run while this
                    // thread waited for it.
                    if (true != runOutgoingDataThread) {
                        break;
                    }

                    if (miscQueue.size() != 0) {
                        sendOutgoingMiscData();
                    }
                }

                Object obj;

                // Rechecked because stop() may have come in while misc data was being sent.
                if ((true == runOutgoingDataThread)
                        && (obj = dataQueue.peek()) != null) {
                    sendData(obj);
                }

                // see if we have no more data to send (wait if so) ...

                synchronized (miscQueue) {
                    // Misc items queued during the data send cause an immediate new pass instead
                    // of the 50 ms pause.
                    if (miscQueue.size() != 0) {
                        continue;
                    }
                }

                // pause briefly before polling the queues again

                if (true == runOutgoingDataThread) {
                    try {
                        // This loop polls both queues on a 50 ms sleep and never waits on
                        // outgoingDataNotifier, so queued items wait at most about one sleep.
                        Thread.sleep(50);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }

            }  // end of infinite for loop

        } finally {

            // Both breaks happen only when the flag is false, so a true flag here means the loop
            // was left through an exception.
            if (true == runOutgoingDataThread) {

                logger.log(Level.SEVERE,"V-" + key + "( " + uniqueID + " ) : Problem in client connection from '" + socket.getInetAddress() + "'");
            } else {

                logger.log(Level.SEVERE,"V-" + key + "( " + uniqueID + " ) : Client connection from '" + socket.getInetAddress() + "' closed");
            }

            threadCount.decrementAndGet();

            outgoingDataThreadRunning = false;

           logger.log(Level.FINE,"V-" + key + "( " + uniqueID + " ) : Outgoing data thread quitting ...");

            // Closing the socket here also makes the viewer's side of the connection end.
            cleanup();

        }
    }


    /**
     * Refuses a second start while either run flag is still set; stop() clears both, which allows
     * a later restart.
     */
    public void start() {

        // If we're still running, complain ...

        if ((true == runOutgoingDataThread) || (true == runIncomingDataThread)) {

            logger.log(Level.SEVERE,"V-" + key + ": WARNING: This Viewer Servicer is already running!");

            return;
        }

        // Deploy our outgoing data sending thread ...

        runOutgoingDataThread = true;

        String outgoingDataThreadName = "Viewer:O:" + session.getID();

        // After outgoingDataThread() returns or throws, stop() clears both run flags, so the
        // incoming loop and the activity checker also end at their next check.
        Thread outgoingDataThreadHandle = new Thread(new Runnable() {
            public void run() {
                try { ViewerServicer.this.outgoingDataThread(); }
                catch (Exception e) { logger.log(Level.SEVERE,e.toString() , e); }
                ViewerServicer.this.stop();
            }
        }, outgoingDataThreadName);

        // Incremented before start() so the thread's own decrement can never come first.
        threadCount.incrementAndGet();
        outgoingDataThreadHandle.start();

        logger.log(Level.SEVERE,"V-" + key + ": Viewer Servicer (outgoing data) thread created successfully. Thread count: " + threadCount);


        // Deploy our incoming data thread ...

        runIncomingDataThread = true;

        String incomingDataThreadName = "Viewer:I:" + session.getID();

        // Same shape as the outgoing thread: any exit from incomingDataThread() is logged and
        // followed by stop().
        Thread incomingDataThreadHandle = new Thread(new Runnable() {
            public void run() {
                try { ViewerServicer.this.incomingDataThread(); }
                catch (Exception e) { logger.log(Level.SEVERE,e.toString() , e); }
                ViewerServicer.this.stop();
            }
        }, incomingDataThreadName);

        threadCount.incrementAndGet();
        incomingDataThreadHandle.start();

        logger.log(Level.SEVERE,"V-" + key + ": Viewer Servicer (incoming data) thread created successfully. Thread count: " + threadCount);


        // Let's deploy a thread to check this viewer for inactivity.

        Thread checkActivity = new Thread(new Runnable() {
            public void run() {
                try {
                    // Tied to the incoming flag, so the checker ends within one 30-second sleep
                    // after stop().
                    while (runIncomingDataThread) {

                        // With checks every 30 seconds, a silent viewer gets its ECHO at the first
                        // check after two minutes and is stopped at the first check after four
                        // minutes if nothing arrives in between.
                        long inactivityTime = (System.currentTimeMillis() - lastUpdateTime);

                        if ((inactivityTime > (2 * 60 * 1000)) && (!echoSent)) {

                            // The viewer has been inactive for over two minutes.  Send an ECHO request ...

                           logger.log(Level.FINE,"V-" + key + "( " + uniqueID + " ): viewer is inactive - Sending: ECHO");

                            Servicer.EchoRequest echoRequest = new Servicer.EchoRequest();

                            synchronized (miscQueue) {
                                // Inserted at index 0 so the ECHO goes out before any misc items
                                // already waiting; no notify is needed because the outgoing loop
                                // polls.
                                miscQueue.add(0, echoRequest);
                            }
                            echoSent = true;

                        } else {

                            if (inactivityTime > (4 * 60 * 1000) && (echoSent)) {
                                // The viewer has been inactive (no echo packet returned) for > 4 min. Close the viewer.

                                logger.log(Level.SEVERE,"V-" + key + "( " + uniqueID + " ) viewer is inactive >> ECHO not received");

                                viewerInactive = true;

                                if (null != session.agent) {
                                }
                                // Stopping only clears the run flags; the socket is closed later
                                // by whichever I/O thread ends and runs cleanup().
                                stop();

                            }

                        }

                        try {

                            Thread.sleep(1000 * 30);  // check every 30 seconds
                        } catch (Exception e) {

                            logger.log(Level.SEVERE,e.toString() , e);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE,e.toString(),e);
                } finally {
                    logger.log(Level.FINE,"V -" + key + " " + uniqueID + ": checkActivity thread quitting ...");
                }
            }
        }, "lastUpdateTime");
        checkActivity.start();
    }   // end of start() method.



     public void sendMessage(String command) {
        // queue a single-string message (e.g. version) to be sent to the viewer

        Servicer.SendMessage viewerMessage = new Servicer.SendMessage(command);

        synchronized (miscQueue) {
            // Like the session status methods, the message waits for the outgoing loop's next poll
            // rather than waking it.
            miscQueue.add(viewerMessage);
        }
    }


    // send an Email alert when ECHO gets lost ...

    public void sendErrorMail() {

        // The subject carries meeting key, viewer id, client type and email so support can
        // identify the viewer.
        String subject =new String("GW - No ECHO ( " + meetingKey + " - " + uniqueID + " - " + clientType + " ) - " + email);

        String mailText;

        // The body differs only in the first line, which tells whether an agent is linked to the
        // session.
        if (null != session.agent) {
            mailText = new String("Agent is Running\n"
                    + "Meeting Server : " + Util.getHostName()
                    + "\nIP Address : " + ipAddress
                    + "\nMail Address : " + email
                    + "\nThe viewer count is : " + session.viewerList.size());
        } else {
            mailText = new String("Agent is not Running\n"
                    + "Meeting Server : " + Util.getHostName()
                    + "\nIP Address : " + ipAddress
                    + "\nMail Address : " + email
                    + "\nThe viewer count is : " + session.viewerList.size());
        }
        try {
            // Mail failures are printed and swallowed, so the caller never sees them.
            PersistenceHandler.sendMailToSupport(subject,mailText);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

}   // end of ViewerServicer class.
