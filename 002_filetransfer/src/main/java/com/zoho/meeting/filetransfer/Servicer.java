package com.zoho.meeting.filetransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for one socket connection: control messages queue in miscQueue, file data in dataQueue, and
 * the run flags below tell the worker threads when to stop.
 */
public abstract class Servicer {

    public static final String CMD_FILE_TRANSFER = "FILETRANSFER START";
    public static final String CMD_FILETRANSFER_END = "FILETRANSFER END";
    public static final String CMD_SEND_BYTES = "SENDBYTES";
    public static final String CMD_NEW_FILE = "NEW_FILE";
    public static final String CMD_END_FILE = "END_FILE";
    public static final String CMD_FILE_DATA = "FILE_DATA";
    public static final String CMD_GETFILE = "GETFILE";
    public static final String CMD_BROWSE = "BROWSE";
    public static final String CMD_PUTFILE = "PUTFILE";
    public static final String CMD_FILE_STOP = "FILETRANSFER STOP";
    public static final String CMD_BATCH_TIME = "BATCHTIME";
    /**
     * This is 9, the length of "BATCHTIME". CMD_GATEWAY_BATCH_TIME begins with CMD_BATCH_TIME, so
     * a startsWith check on CMD_BATCH_TIME matches both.
     */
    public static final int LEN_IMAGE_TIME = CMD_BATCH_TIME.length();
    public static final String CMD_GATEWAY_BATCH_TIME = "BATCHTIMEG";
    public static final String CMD_ECHO = "ECHO";
    public static final String CMD_BYE = "BYE";
    public static final String CMD_UNKNOWN = "UNKNOWN COMMAND";
    public static final String RSP_UNKNOWN = "UNKNOWN COMMAND\n";
    public static final String ROLE_AGENT = "AGENT";
    public static final String ROLE_VIEWER = "VIEWER";
    public static final String CMD_EVENT_MESSAGE = "EVENT MESSAGE";

    public static final int ECHO_TIMEOUT = 5000;  // 5 seconds.

    private static Random random = new Random();

    public static Logger logger = Logger.getLogger(com.zoho.meeting.filetransfer.FileTransfer.class.getName());

    // instance variables ...

    protected Socket socket;  // the socket we're servicing

    protected long id;  // session id

    protected String role;  // agent or viewer

    protected boolean runOutgoingDataThread;  // don't request data after this is false

    protected boolean runIncomingDataThread;  // don't request data after this is false

    protected boolean outgoingDataThreadRunning;  // outgoing data sending thread is running

    protected boolean incomingDataThreadRunning; // incoming data thread is running

    protected long count;  // incoming message count for this servicer

    protected boolean echoReceived;  // set when an ECHO response arrives, for isAlive keep-alive checks

    // our class-local objects ...

    protected SocketUtility socketUtility;  // socket I/O wrapper

    protected Object outgoingDataNotifier;  // notifier is used to instruct outgoing data thread

    /**
     * Plain ArrayList: every access must synchronize on miscQueue itself.
     */
    protected List miscQueue;

    public boolean linkedToSession;  // true if linked to a valid Session still running

    /**
     * Concurrent queue, so producers add without a lock. The outgoing thread is its only consumer.
     */
    protected ConcurrentLinkedQueue dataQueue;

    public Servicer(Socket socket, long id, String role)
            throws IOException {

        // save the socket

        this.socket = socket;
        this.id = id;
        this.role = role;

        // initialize local vars

        runIncomingDataThread = false;
        runOutgoingDataThread = false;
        linkedToSession = false;


        // wrap the socket for I/O ...
        socketUtility = new SocketUtility(socket, logger,false);

        // initialize our class-local objects ...

        outgoingDataNotifier = new Object();

        miscQueue = new ArrayList();  // place for (frequently-added) outgoing data objects


        dataQueue = new ConcurrentLinkedQueue();


    }

    /**
     * Only the outgoing thread is notified. The incoming thread sees its cleared flag only after
     * its current blocking read returns.
     */
    public void stop() {

        if (true == runOutgoingDataThread) {
            runOutgoingDataThread = false;

            notifyOutgoingDataThread();
        }
        if (true == runIncomingDataThread) {
            runIncomingDataThread = false;
        }


    }


    /**
     * A new formatter per call, because SimpleDateFormat is not thread-safe. The pattern gives
     * month abbreviation, day and 24-hour time, with no year.
     */
    public String getTimeString(long timeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("MMM dd, HH:mm");
        String date = sdf.format(new Date(timeInMillis));
        return (date);
    }
    /**
     * Skips an already closed socket. A failing close is logged at FINE and not rethrown, so
     * callers' cleanup continues.
     */
    protected void cleanup() {

        // close our connection ...

        if (!socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ioe) {
                logger.log(Level.FINE,"Problem while closing socket" , ioe);
            }
        }


    }


    /**
     * Every toString() must end with "\n". The misc-queue log strips the last character and fails
     * on an empty string.
     */
    protected abstract class Data {
        public abstract String toString();

        public void send()
                throws IOException {
            socketUtility.send(toString());

        }
    }


    public class EchoRequest extends Data {
        public String toString() {
            return (CMD_ECHO + "\n");
        }
    }
    public class SessionStatus extends Data {
        private boolean sessionStarted;

        public SessionStatus(boolean sessionStarted) {
            this.sessionStarted = sessionStarted;
        }

        public String toString() {

            if (sessionStarted) {
                return ("SESSION STARTED\n");
            } else {
                return ("SESSION ENDED\n");
            }
        }
    }
     public class FileEvent {
        public byte[] dataBuffer;
        String command;

        public FileEvent(byte[] data, String cmd) {
            dataBuffer = data;
            command = cmd;
        }

        /**
         * A FILE_DATA buffer already begins with its command line and newline, so only the buffer
         * is written. Other commands go out as a line, followed by the buffer when there is one.
         */
        public void send()
                throws IOException {
            if (!command.startsWith(CMD_FILE_DATA)) {
                socketUtility.send(command + "\n");
                if (dataBuffer == null)
                    return;
            }
            socketUtility.send(dataBuffer);
        }
    }


    public class ViewerEvent extends Data {
        private boolean viewerConnected;
        private long id;
        private String viewerType;
        private String ipAddress;
        private String email;

        public ViewerEvent(boolean viewerConnected, long id, String viewerType, String ipAddress, String email) {
            this.viewerConnected = viewerConnected;
            this.id = id;
            this.viewerType = viewerType;
            this.ipAddress = ipAddress;
            this.email = email;
        }

        public String toString() {

            if (viewerConnected) {
                return ("VIEWER CONNECTED " + id + " " + viewerType + " " + ipAddress + " " + email + "\n");
            } else {
                return ("VIEWER DISCONNECTED " + id + "\n");
            }
        }
    }

    
    /**
     * Wakes at most one thread waiting on outgoingDataNotifier. With no waiter, this has no
     * effect.
     */
    public void notifyOutgoingDataThread() {

        // getting the outgoingDataNotifier's lock will escape from a wait
        // (if we were in there, sending events)

        synchronized (outgoingDataNotifier) {
            outgoingDataNotifier.notify();
        }

    }
    
    // reads a payload of the given length in pieces, so the buffer grows only as the data arrives
    protected byte[] readPayload(int length) throws IOException {
        // Caps each allocation at 8192 bytes, so a large declared length does not reserve memory
        // before the data arrives. For example, 20000 reads as 8192, 8192 and 3616. A length of 0
        // reads nothing and returns an empty array.
        ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] piece = new byte[Math.min(length, 8192)];
        for (int remaining = length; remaining > 0; remaining -= piece.length) {
            if (remaining < piece.length) {
                piece = new byte[remaining];
            }
            socketUtility.readBytes(piece);
            payload.write(piece, 0, piece.length);
        }
        return payload.toByteArray();
    }

    /**
     * Returns true only if an ECHO reply sets echoReceived within ECHO_TIMEOUT (5000 ms). The
     * reply is handled in the incoming thread's processCommand, under the same lock on this.
     */
    public boolean isAlive() {
        echoReceived = false;

        // request the echo from the other side ...

        Servicer.EchoRequest echoRequest = new Servicer.EchoRequest();

        synchronized (miscQueue) {
            // Index 0 puts the echo ahead of any misc data already queued.
            miscQueue.add(0, echoRequest);
        }

        // now wakeup the outgoingDataThread which will process the queue ...

        notifyOutgoingDataThread();

        // wait for an ECHO response ...

        synchronized (this) {
            try {
                this.wait(Servicer.ECHO_TIMEOUT);  // now we will return after 'ECHO' is received (or ~5 seconds later)
            } catch (InterruptedException ie) {
                // Restores the interrupt flag. The method then reports whatever echoReceived
                // holds.
                Thread.currentThread().interrupt();
            }
        }

        // we're back because either:  (a) ECHO was received, or (b) timed-out

        return (echoReceived);
    }

    public void viewerConnected(long id, String type, String ipAddress, String email) {

        logger.log(Level.FINEST,"Viewer connected event notification received!");

        Servicer.ViewerEvent viewerEvent = new Servicer.ViewerEvent(true, id, type, ipAddress, email);

        synchronized (miscQueue) {
            miscQueue.add(viewerEvent);
        }

        notifyOutgoingDataThread();
    }


    public void viewerDisconnected(long id, String type, String ipAddress, String email) {

        logger.log(Level.FINEST,"Viewer disconnected event notification received!");

        // queue a 'viewer disconnected' event to be sent to the agent

        Servicer.ViewerEvent viewerEvent = new Servicer.ViewerEvent(false, id, type, ipAddress, email);

        synchronized (miscQueue) {
            miscQueue.add(viewerEvent);
        }
        // Pending file events for the agent are discarded once a viewer leaves.
        dataQueue.clear();
        notifyOutgoingDataThread();
    }

    public class SendMessage extends Data {
        private String command;

        public SendMessage(String command) {
            this.command = command;
        }

        public String toString() {
            return (command + "\n");
        }
    }



}
