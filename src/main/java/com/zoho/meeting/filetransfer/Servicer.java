/*
 * Abstract base for one client connection: it holds the socket, a SocketUtility wrapper used for
 * writing, an id and a role, and defines the text commands and replies of a line-based protocol.
 * Messages are Data objects whose toString() is the wire text ending in a newline, and send()
 * writes that text. Event methods such as viewerConnected and isAlive queue Data on miscQueue
 * under its lock and then call notifyOutgoingDataThread to wake a thread waiting on
 * outgoingDataNotifier.
 */
package com.zoho.meeting.filetransfer;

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

public abstract class Servicer{
	public static final String CMD_FILE_TRANSFER = "FILETRANSFER START";
	public static final String CMD_FILE_PART = "FILE PART";
	public static final String CMD_FILE_END = "FILETRANSFER END";
	public static final String CMD_SEND_BYTES = "SENDBYTES";
	public static final String CMD_GETFILE = "GETFILE";
	public static final String CMD_BROWSE = "BROWSE";
	public static final String CMD_PUTFILE = "PUTFILE";
	public static final String CMD_FILE_STOP = "FILETRANSFER STOP";
	public static final String CMD_BATCH_TIME = "BATCHTIME";
	/**
	 * Length of "BATCHTIME", which is 9; that string is also the prefix of CMD_GATEWAY_BATCH_TIME,
	 * "BATCHTIMEG".
	 */
	public static final int LEN_IMAGE_TIME = CMD_BATCH_TIME.length();
	public static final String CMD_GATEWAY_BATCH_TIME = CMD_BATCH_TIME+'G';
	public static final String CMD_ECHO = "ECHO";
	public static final String CMD_BYE = "BYE";
	public static final String CMD_UNKNOWN = "UNKNOWN COMMAND";
	public static final String  RSP_UNKNOWN = CMD_UNKNOWN +"\n";
	public static final String ROLE_AGENT = "AGENT";
	public static final String ROLE_VIEWER = "VIEWER";
	protected Socket	 socket;
	private static Random random = new Random();
	protected long id;
	protected String role;

	public static final String CMD_EVENT_MESSAGE   = "EVENT MESSAGE";


	public static final int ECHO_TIMEOUT = 5 * 1000; //5,000 msec
	// Common logger

	/** the logger */
	public static Logger logger = Logger.getLogger(FileTransfer.class.getName());
	
	protected boolean	runOutgoingDataThread;
	protected boolean	runIncomingDataThread;	
	protected boolean	outgoingDataThreadRunning;
	protected boolean	incomingDataThreadRunning;
					
	protected long		count;
	
	protected boolean echoReceived;

	protected SocketUtility	socketUtility;
	
	protected Object outgoingDataNotifier;

	/**
	 * miscQueue is a plain ArrayList shared between threads, so every access here is inside
	 * synchronized(miscQueue); dataQueue is a concurrent queue and needs no such lock.
	 */
	protected List miscQueue;

	public boolean linkedToSession;
	
	protected ConcurrentLinkedQueue dataQueue;

	/**
	 * Only stores state and wraps the socket; no thread is started, and both run flags begin
	 * false.
	 */
	public Servicer(Socket socket, long id, String role) throws IOException
    {
		this.socket = socket;
		this.id = id;
		this.role = role;
		this.runIncomingDataThread = false;
		this.runOutgoingDataThread = false;
		this.linkedToSession = false;
		this.socketUtility = new SocketUtility(socket, logger, false);
		this.outgoingDataNotifier = new Object();
		this.miscQueue = new ArrayList();
		this.dataQueue = new ConcurrentLinkedQueue();		
    }

    /**
     * Signals the incoming and outgoing data threads to stop.
     */
    public void  stop(){
		// Clearing the flag alone would leave a waiting outgoing thread asleep, so that thread is
		// also notified; the incoming side has no notifier and only sees the cleared flag.
		if(true == this.runOutgoingDataThread){
			this.runOutgoingDataThread = false;
			notifyOutgoingDataThread();
		}

		if(true == this.runIncomingDataThread){
			this.runIncomingDataThread = false;
		}
	}

	public String getTimeString(long timeInMillis)
	{
		// Creates a new formatter on each call, using the default locale and time zone, and gives
		// the month abbreviation, day and 24-hour time with no year.
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("MMM dd, HH:mm");
		String date = sdf.format(new Date(timeInMillis));
		return date;
	}

	protected void cleanup(){
		if(!this.socket.isClosed()){
			try{
				this.socket.close();
			}catch(IOException ioe){
				logger.log(Level.FINE, "Problem while closing socket", ioe);
			}
		}
	}

    protected abstract class Data{
    	public abstract String toString();

		public void send()throws IOException{
			socketUtility.send(toString());
		}
    }
    
    public class EchoRequest extends Data{
    	public String toString(){
    		StringBuilder strBuilder = new StringBuilder();
    		strBuilder.append(CMD_ECHO).append("\n");
    		return strBuilder.toString();
    	}
    }
    public class SessionStatus extends Data{
    	private boolean sessionStarted;
    	public SessionStatus(boolean sessionStarted){
    		this.sessionStarted = sessionStarted;
    	}

    	public String toString(){
    		if(sessionStarted){
    			return Servicer.RSP_SESSION_STARTED;
    		}
    		else{
    			return Servicer.RSP_SESSION_ENDED;
    		}
    	}
    }
    
    /**
     * Not a Data subclass: it writes the command as a text line and then the raw bytes as a second
     * write, so the receiver reads the line first and the buffer after it.
     */
    public class FileEvent {
		public byte[] dataBuffer;
		String command;
		public FileEvent(byte[] dataBuffer, String command) {
			this.dataBuffer = dataBuffer;
			this.command = command;
		}
		public void send()throws IOException{
			socketUtility.send(command+"\n");
			socketUtility.send(dataBuffer);
		}
    }

    public class ViewerEvent extends Data{
    	private boolean viewerConnected;
		private long id;
		private String viewerType;
		private String ipAddress;
		private String email;
		public ViewerEvent(boolean viewerConnected, long id, String viewerType, String ipAddress, String email){
			this.viewerConnected = viewerConnected;
			this.id = id;
			this.viewerType = viewerType;
			this.ipAddress = ipAddress;
			this.email = email;
		}

    	/**
    	 * The connected form is "VIEWER CONNECTED <id> <type> <ip> <email>", while the
    	 * disconnected form carries only the id. Fields are joined with single spaces and not
    	 * escaped, and a null field is written as "null".
    	 */
    	public String toString(){
    		StringBuilder strBuilder = new StringBuilder();
   			if(viewerConnected){
    			strBuilder.append(Servicer.RSP_VIEWER_CONNECTED).append(" ").append(id).append(" ").append(viewerType).append(" ").append(ipAddress).append(" ").append(email).append("\n");
    		}else{
    			strBuilder.append(Servicer.RSP_VIEWER_DISCONNECTED).append(" ").append(id).append("\n");
    		}
    		return strBuilder.toString();
    	}
    }
    
	/**
	 * notify() wakes at most one thread waiting on outgoingDataNotifier; if none is waiting, the
	 * signal is lost.
	 */
	public void notifyOutgoingDataThread(){
		synchronized(outgoingDataNotifier){
			outgoingDataNotifier.notify();
		}
	}
    
    protected static final String RSP_SESSION_STARTED = "SESSION STARTED\n";
    protected static final String RSP_SESSION_ENDED = "SESSION ENDED\n";

    protected static final String RSP_VIEWER_CONNECTED = "VIEWER CONNECTED";
    protected static final String RSP_VIEWER_DISCONNECTED = "VIEWER DISCONNECTED";

    /**
     * Resets echoReceived and puts an echo request at the head of miscQueue so it goes out before
     * queued events. It then wakes the sender and waits on this object for up to ECHO_TIMEOUT,
     * 5,000 ms, so the caller can block that long. It returns echoReceived as it stands when the
     * wait ends, which is true only if the flag was set after the reset; an interrupt is swallowed
     * and ends the wait early.
     */
    public boolean isAlive(){
    	echoReceived = false;
    	EchoRequest echoRequest = new EchoRequest();
    	synchronized(miscQueue){
    		miscQueue.add(0, echoRequest);
    	}
    	notifyOutgoingDataThread();
    	
    	synchronized(this){
    		try{
    			wait(ECHO_TIMEOUT);
    		}catch(InterruptedException ie){
    		}
    	}
    	
    	return echoReceived;
    }    

    /**
     * Both viewer event methods only append the event to miscQueue and signal; nothing is written
     * to the socket in the calling thread.
     */
    public void viewerConnected(long id, String type, String ipAddress, String email){
    	logger.log(Level.FINEST,"Viewer connected event notification received!");
    	ViewerEvent viewerEvent = new ViewerEvent(true, id, type, ipAddress, email);
    	synchronized(miscQueue){
    		miscQueue.add(viewerEvent);
    	}
    	notifyOutgoingDataThread();
    }
    
     public void viewerDisconnected(long id, String type, String ipAddress, String email){
    	logger.log(Level.FINEST,"Viewer disconnected event notification received!");

    	// type, ipAddress and email are stored, but only the id reaches the disconnected message
    	// text.
    	ViewerEvent viewerEvent = new ViewerEvent(false, id, type, ipAddress, email);
    	synchronized(miscQueue){
    		miscQueue.add(viewerEvent);
    	}
    	notifyOutgoingDataThread();
    }

	public class SendMessage extends Data{
		private String command;
		public SendMessage(String command){
			this.command = command;
		}
		public String toString(){
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(command).append("\n");
			return strBuilder.toString();
		}
	}
}
