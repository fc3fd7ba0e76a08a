/*
 * Relays traffic between one agent client socket and its Session, using three threads that start()
 * creates. The incoming thread reads newline-terminated commands. processCommand then reads any
 * raw payload that follows a command and passes the result to the session or its viewers. The
 * outgoing thread sends the inherited miscQueue first and then dataQueue, which addData,
 * addByteData and sendMessage fill. A third thread uses lastUpdateTime and echoSent to send ECHO
 * after two idle minutes and to mark the agent inactive after four. Each thread's exit path calls
 * cleanup, and a flag keeps the session unlink from repeating.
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
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentServicer extends Servicer implements Agent{

	private static Logger dlogger = Logger.getLogger(FileTransfer.class.getName());
	private static Logger gwactionslogger = Logger.getLogger(FileTransfer.class.getName());
	private static Logger logger = Logger.getLogger(FileTransfer.class.getName());

	/**
	 * Shared by all instances; counts the running incoming and outgoing threads, but not the
	 * activity checker.
	 */
	private static final AtomicInteger threadCount = new AtomicInteger(0);

	private Session session;

	private String key;
	private String meetingKey;
	private String ipAddress;
	private String displayName;
	private long systemID;
	private String email;
	private String batchTimeID;
	public long connectionID;
	public long startTime;
	private String agentType; 
	private String chatID;
	private String chatURL;
	private String meetingTopic;
	private String meetingAgenda;
	
	/**
	 * Set on each received command and after each file event is sent; the activity checker
	 * compares it with the current time.
	 */
	private Long lastUpdateTime;
	private boolean agentInactive;
	private boolean echoSent;

	/**
	 * Copies the handshake values and writes the client IP back into the caller's clientDetails.
	 * Timestamps start at construction, so the inactivity clock runs before start() is called.
	 */
	public AgentServicer(Socket socket, Session session, ClientVerifier.InitParams initParams, ClientDetails clientDetails) 
			throws IOException {
		super(socket, session.getID(), "AGENT");

		this.session = session;

		this.key = initParams.key;
		this.meetingKey = initParams.meetingKey;
		this.ipAddress = initParams.ipAddress;
		this.email = initParams.email;
		clientDetails.ipAddress = initParams.ipAddress;
		this.displayName = clientDetails.displayName;
		this.systemID = clientDetails.systemID;
		this.meetingTopic = null;
		this.meetingAgenda = null;

		this.startTime = System.currentTimeMillis();
		this.agentInactive = false;  
		this.echoSent = false;
		this.lastUpdateTime = System.currentTimeMillis();
	}

	public String toString() {
		return "[sid:" + systemID + ", ip:" + ipAddress + ", name:" + displayName + "]";
	}

	/* Start Implementing Agent Interface */
	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getDisplayName() {
        return displayName;
    }

	public String getStartTime() {
		return getTimeString(startTime);
	}

	public boolean isAgentInactive() {
		return agentInactive;
	}

	/* End Implementing Agent Interface */

	/********************************************Sending File Transfer Data************************************************/

	public void addData(String command) {
		// The outgoing thread is woken so the command goes out without waiting for its 50 ms
		// sleep.
		dataQueue.add(command);
		notifyOutgoingDataThread();
	}

	/**
	 * obj is the head that the caller peeked. poll removes that head, and the loop then peeks the
	 * next entry, so one call drains the whole queue before misc data is checked again.
	 */
	public void sendData(Object obj) throws Exception {

		do {
			dataQueue.poll();
			if(obj instanceof FileEvent) {
				FileEvent fileEvent =(FileEvent) obj;
				fileEvent.send();
				// Outgoing file traffic also counts as activity, which delays the ECHO probe while
				// the agent is only receiving.
				lastUpdateTime = System.currentTimeMillis() ;	
			} else if(obj instanceof String) {
				String str = (String) obj;
				socketUtility.send(str+"\n");
				logger.log(Level.SEVERE,"Sending outgoing image string ..."+str);
			}
		}while((obj = dataQueue.peek())!= null);
	}

	/**
	 * Throttles producers: if more than 3000 items are queued, the caller sleeps once for 2 s
	 * before adding, so a 3001-item queue delays the caller 2 s but does not block it until the
	 * queue drains.
	 */
	public void addByteData(byte[] dataBuffer, String command) {

		FileEvent fileEvent = new FileEvent(dataBuffer,command);

		if(dataQueue.size() > 3000) {
			try {
				logger.log(Level.SEVERE,"Thread Sleeping Called ..."+dataQueue.size());
				Thread.sleep(2000);
			}catch(InterruptedException ie) {
				ie.printStackTrace(); 
			}    
		}
		dataQueue.add(fileEvent);
		notifyOutgoingDataThread();
	}

	// This method handles a single command sent by the gateway server
	private void processCommand(String command) throws IOException {
		// Any command, including ECHO, resets the idle timer and clears echoSent, which re-arms
		// the checker's first stage.
		lastUpdateTime = System.currentTimeMillis() ;
		echoSent = false;

		if(command.startsWith("FILETRANSFER START")) { 
			count++;
			logger.log(Level.FINEST, "A-"+key+": cmd # "+count+" '"+command+"'");
		}
		else if(command.startsWith("NEW_FILE")) {
			count++;
			logger.log(Level.FINEST, "A-"+key+": cmd # "+count+" '"+command+"'");
			// NEW_FILE, END_FILE and FILETRANSFER END reach the session as commands with a null
			// byte buffer.
			session.addByteData(null, command);
		}
		else if(command.startsWith("FILE_DATA")) {
			count++; 
			logger.log(Level.FINEST, "A-"+key+": cmd # "+count+" FILE_DATA ");
			// The header line plus "\n" goes in front of the payload, so the receiving side sees
			// the same framing the agent sent.
			String cmdFileData = command + "\n";
			byte cmdBytes[] = cmdFileData.getBytes();
			StringTokenizer tokenizer = new StringTokenizer(command);
			// For example, "FILE_DATA 7 1024" gives fileID 7 and chunkSize 1024, and exactly 1024
			// raw bytes are then read from the stream. Lines with fewer than three tokens are
			// ignored, and a non-numeric token throws and ends the incoming thread.
			if(tokenizer.countTokens() < 3) {
				logger.log(Level.FINE,"Invalid token count : "+command);
				return;
			}
			tokenizer.nextToken();
			int fileID = Integer.parseInt(tokenizer.nextToken());
			int chunkSize = Integer.parseInt(tokenizer.nextToken());
			logger.log(Level.FINE,"uniqueID : "+fileID+" limit : "+chunkSize);
			// A negative size is dropped before readPayload. Zero gives a buffer that holds only
			// the header.
			if(chunkSize < 0) {
				logger.log(Level.FINE,"Invalid chunk size : "+command);
				return;
			}

			byte dataBuffer[] = readPayload(chunkSize);

			byte[] sendBuffer = new byte[cmdBytes.length + dataBuffer.length];
			System.arraycopy(cmdBytes,0,sendBuffer,0,cmdBytes.length);
			System.arraycopy(dataBuffer,0,sendBuffer,cmdBytes.length,dataBuffer.length);

			session.addByteData(sendBuffer, command);

		}
		else if(command.startsWith("END_FILE")) {
			count++; 
			logger.log(Level.FINEST, "A - "+key+" cmd # "+count+" '"+command+"'");
			session.addByteData(null, command);
		}
		else if(command.startsWith("FILETRANSFER END")) {
			count++; 
			logger.log(Level.FINEST, "A - "+key+" cmd # "+count+" '"+command+"'");
			session.addByteData(null, command);
		}
		else if(command.startsWith("SENDBYTES")) {
			count++;
			logger.log(Level.FINEST, "A-"+key+": cmd # "+count+" '"+command+"'");
			StringTokenizer tokenizer = new StringTokenizer(command);
			if(tokenizer.countTokens() < 2) {
				logger.log(Level.FINE,"Invalid token count : "+command);
				return;
			}
			tokenizer.nextToken();
			int len = Integer.parseInt(tokenizer.nextToken());
			logger.log(Level.FINE,"Length of SEND BYTES : "+len);
			if(len < 0) {
				logger.log(Level.FINE,"Invalid length : "+command);
				return;
			}
			byte dataBuffer[] = readPayload(len);
			session.addByteData(dataBuffer,command);
		}
		else if(command.equals("ECHO")) {
			count++; 
			logger.log(Level.FINEST, "A-"+key+": cmd # "+count+" '"+command+"'");

			// Wakes any thread waiting on this object's monitor for the echo reply. The lock is
			// needed for notify to be legal.
			synchronized(this) {
				echoReceived = true;
				this.notify();
			}	  
		}
		else if(command.startsWith("BATCHTIME")) {
			count++;
			logger.log(Level.FINEST, "A-"+key+": cmd # "+count+" '"+command+"'");
			// BATCHTIME is sent to the session's viewers rather than queued as file data.
			session.sendMessageToViewer(command);
		}
		else if(command.startsWith("EVENT MESSAGE")) {
			count++;
			
			// Fields are split on '#'. In "EVENT MESSAGE#a.txt#120#src#dst#user", field 1 is the
			// file name, 2 the byte count, 3 and 4 the endpoints and 5 the user name. Fewer than
			// six fields are ignored.
			StringTokenizer eventMsgToken = new StringTokenizer(command, "#");
			ArrayList strList = new ArrayList();
			while (eventMsgToken.hasMoreTokens())
			{
				strList.add(eventMsgToken.nextToken());
			}
			if(strList.size() < 6) {
				logger.log(Level.FINE,"Invalid token count : "+command);
				return;
			}
			String eventLogMsg = "'"+strList.get(1)+"' file [" + strList.get(2) + " bytes] has been transferred successfully from '" + strList.get(3) + "' to '"+strList.get(4);
			String userName = ""+strList.get(5)+"";
			DCEventLogUtil.getInstance().addEvent(401, userName, null, eventLogMsg, null, false);
			RDSUtil.incrementMETrackParamValues("FileTransferCount");
			logger.log(Level.INFO, eventLogMsg);
			logger.log(Level.INFO, userName);
		}
		else if(command.equals("UNKNOWN COMMAND")) {
			count++; 
			logger.log(Level.FINEST, "A-"+key+": cmd # "+count+" '"+command+"'");
		}
		else { 
			count++; 
			logger.log(Level.FINEST, "A-"+key+": (unknown) cmd # "+count+" '"+command+"'");
			// Commands not matched above are passed to the session as plain text. UNKNOWN COMMAND
			// is counted but not passed on.
			session.addData(command);
		}
	}

	/**
	 * Can be reached from either data thread's exit and from the activity checker. Clearing
	 * linkedToSession makes later calls skip unsetAgent.
	 */
	protected void cleanup() {
		logger.log(Level.FINE, "A-"+key+": Cleaning up AgentServicer ...");
		super.cleanup();

		if(linkedToSession) {
			session.unsetAgent(this);
			linkedToSession = false;
			logger.log(Level.FINE, "A-"+key+": AgentServicer unlinked from Session!");
		}
	}

	/**
	 * Commands are read one after another on the same stream because FILE_DATA and SENDBYTES read
	 * their raw bytes directly after the header line. A read or parse exception leaves the loop
	 * through finally, which lowers the count and cleans up.
	 */
	private void incomingDataThread() throws IOException {
		incomingDataThreadRunning = true;
		try {
			// While the thread is alive, read commands
			while(runIncomingDataThread == true) {
				// Warning: Read commands sequentially
				String command = socketUtility.readLine();

				// Execute the command
				processCommand(command);
			}    
		} finally {
			threadCount.decrementAndGet();
			incomingDataThreadRunning = false;
			logger.log(Level.FINE, "A-"+key+": Incoming data thread quitting ...");
			cleanup();
		}
	}

	private void outgoingDataThread() throws Exception {
		outgoingDataThreadRunning = true;
		// The session is started before anything is sent and ended in finally, so each successful
		// start is paired with endSession.
		session.startSession();  

		try {
			// Each pass sends the misc messages, then the data queue, and sleeps 50 ms only when
			// no misc message arrived meanwhile, so control messages are handled first.
			while(runOutgoingDataThread == true) {
				synchronized(miscQueue) {
					if((runOutgoingDataThread == true) && (miscQueue.size() != 0)) {
						sendOutgoingMiscData();
					}
				}

				Object obj;
				if((runOutgoingDataThread == true) && ((obj = dataQueue.peek()) != null)) {
					sendData(obj);
				}

				synchronized(miscQueue) {					
					if(miscQueue.size() != 0) {
						continue;
					}
				}
				if (runOutgoingDataThread == true) {
					try {						
						Thread.sleep(50);
					}catch(InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}
		} finally {
			// If the run flag is still set, the loop was left by an exception rather than by
			// stop(), and the exit is logged as a connection problem.
			if(runOutgoingDataThread == true) {
				logger.log(Level.SEVERE, "A-"+key+": Problem in client connection from '"+
						socket.getInetAddress()+"'");
			} else {
				logger.log(Level.SEVERE, "A-"+key+": Client connection from '"+socket.getInetAddress()+"' closed");
			}
			session.endSession();
			outgoingDataThreadRunning = false;
			threadCount.decrementAndGet();
			logger.log(Level.FINE, "A-"+key+": Outgoing data thread quitting ...");
			cleanup();
		}
	}

	/**
	 * The run flags guard against a second start. Each data thread calls stop() when its loop
	 * ends, so a failure on either side brings the other down too.
	 */
	public void start() {
		//Outgoing thread
		if((true == runOutgoingDataThread) || (true == runIncomingDataThread)) {
			logger.log(Level.SEVERE, "A-"+key+": WARNING: This Agent Servicer is already running!");
		} else {
			runOutgoingDataThread = true;
			String outgoingDataThreadName = "Agent:O:"+session.getID();
			Thread outgoingDataThreadHandle = new Thread(new Runnable() {
				public void run() {
					try {
						outgoingDataThread();
					} catch(Exception e) {
						logger.log(Level.SEVERE, e.toString(), e);
					}

					stop();
				} 
			}, outgoingDataThreadName);

			// The count is incremented before the thread starts, so the thread's finally cannot
			// decrement it first.
			threadCount.incrementAndGet();
			outgoingDataThreadHandle.start();
			logger.log(Level.SEVERE, "A-"+key+": Agent Servicer (outgoing data) thread created successfully. Thread count: "+threadCount);

			//Incoming thread
			runIncomingDataThread = true;
			String incomingDataThreadName = "Agent:I:"+session.getID();
			Thread incomingDataThreadHandle = new Thread(new Runnable() {
				public void run() { 
					try {
						incomingDataThread();
					} catch(IOException ioe) {
						logger.log(Level.SEVERE, ioe.toString(), ioe);
					}

					stop();
				} 
			}, incomingDataThreadName);

			threadCount.incrementAndGet();
			incomingDataThreadHandle.start();
			logger.log(Level.SEVERE, "A-"+key+": Agent Servicer (incoming data) thread created successfully. Thread count: "+threadCount);

			//Last update time for Agent Client.
			Thread checkActivity = new Thread(new Runnable() {
				public void run() {
					try {
						// Checks every 30 s. If the last activity was at 0 s, a check at about 150
						// s sees more than 120 s and sends ECHO. If nothing arrives, a check at
						// about 270 s sees more than 240 s, counted from the last activity and not
						// from the ECHO, and the agent is flagged inactive and stopped.
						while(runIncomingDataThread == true) {
							long inactivityTime = (System.currentTimeMillis() - lastUpdateTime);
							if((inactivityTime > 120000) && !echoSent) {
								logger.log(Level.SEVERE,"A-"+key+": agent is inactive >> send ECHO");
								String echo = "ECHO\n";
								logger.log(Level.FINE,"A-"+key+": Sending: '"+echo+"'");
								socketUtility.send(echo);
								echoSent = true;
							}else if((inactivityTime > 240000) && echoSent) {
								logger.log(Level.SEVERE,"A-"+key+": agent is inactive >> ECHO not received");
								agentInactive = true;
								cleanup();
								stop(); 
							}
							try {
								Thread.sleep(30000);
							}catch(Exception e) {  }
						}
					}catch(Exception e) {  
						// Any failure, such as a send error on ECHO, ends the checker silently.
						// Only the finally log marks its exit.
						return;
					}finally{
						logger.log(Level.FINE,"A-"+key+": checkActivity thread quitting ...");
					}
				}
			},"agentLastUpdateTime");
			checkActivity.start();
		}
	}

	/**
	 * Runs with the miscQueue lock held by the caller. The queue is cleared in finally, so
	 * messages left after a send failure are discarded rather than retried.
	 */
	private void sendOutgoingMiscData() throws IOException {
		try {
			Iterator i = miscQueue.iterator();
			// Send all misc data
			while(i.hasNext()) {
				Data data = (Data)i.next();
				data.send();
			}
		} finally {
			miscQueue.clear();
		}
	}

	public void sendMessage(String command) {
		SendMessage agentMessage = new SendMessage(command);
		// Locks the same monitor as the outgoing thread so the queue is not changed while it is
		// iterated and cleared.
		synchronized(miscQueue) {
			miscQueue.add(agentMessage);
		}
		notifyOutgoingDataThread();
	}

	/**
	 * Reports a missing echo, with the meeting key, host, client IP, email and current viewer
	 * count. A mail failure is only printed and never reaches the caller.
	 */
	public void sendErrorMail() {
		String subject = new String("GW - No ECHO ( "+meetingKey+" ) - "+email);
		String mailText = new String("Meeting Server : "+Util.getHostName()+"\n"+
				"IP Address : "+ipAddress+"\n"+
				"Mail Address : "+email+"\n"+
				"The viewer count is : "+session.viewerList.size() 
				);
		try {
			PersistenceHandler.sendMailToSupport(subject, mailText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
