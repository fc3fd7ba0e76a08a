/*
 * Relays file-transfer traffic between one connected agent socket and its Session. start launches
 * an outgoing thread, an incoming thread and an activity checker. The outgoing thread drains
 * miscQueue and then dataQueue to the socket, pausing 50 ms between passes. The incoming thread
 * reads lines and dispatches them in processCommand, which forwards commands to the Session, reads
 * binary payloads and acknowledges file parts. The checker reads lastUpdateTime and echoSent,
 * which the incoming thread resets, to decide when to probe with ECHO and when to give up. Each
 * thread that ends calls cleanup, which unlinks the servicer from the Session.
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
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The AgentServicer class is used when an External Agent
 * connects to the Meeting Service to transfer files.
 */
public class AgentServicer extends Servicer implements Agent
{
	/**
	 * All three fields ask for the logger named after FileTransfer, so Logger.getLogger returns
	 * one shared instance and their messages go to the same place.
	 */
	private static Logger dlogger =Logger.getLogger(FileTransfer.class.getName());
	private static Logger gwactionslogger =Logger.getLogger(FileTransfer.class.getName());
	private static Logger logger =Logger.getLogger(FileTransfer.class.getName());
	
	/**
	 * Static, so it counts the I/O threads of every AgentServicer; start increments it once per
	 * I/O thread and each thread decrements it when it ends.
	 */
	private static final AtomicInteger threadCount = new AtomicInteger();
			
	/**
	 * The Session that links the Agent to the Viewer
	 */
	private Session session;
	
	/**
	 * The key of the gateway server in which the Agent is running
	 */
	private String key;

	private String meetingKey;
	
	/**
	 * The IP Address of the machine that hosts the Agent
	 */
	private String ipAddress;
	
	/**
	 * The DisplayName of the Meeting Host who is presenting the file (or files) to Attendee (or attendees).
	 */
	private String displayName;
	
	/**
	 * The SystemID of the Machine that hosts the Agent.
	 */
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
	 * Volatile because the incoming thread writes it on every command while the checker thread
	 * reads it.
	 */
	private volatile Long lastUpdateTime;

	/**
	 * Set to true by the checker when an ECHO goes unanswered, and reported through
	 * isAgentInactive.
	 */
	private boolean agentInactive;
	
	/**
	 * Set to true by the checker after it sends ECHO; any incoming command clears it, which
	 * returns the checker to its two-minute stage.
	 */
	private volatile boolean echoSent; 
	
	/**
	 * Constructor
	 */	
	public AgentServicer(Socket socket,Session session, ClientVerifier.InitParams initParams,ClientDetails clientDetails, MeetingDetails meetingDetails) throws IOException
	{
		// The session ID passed here also names the two I/O threads created in start.
		super(socket, session.getID(), "AGENT");
		
		this.session           = session;
		key                    = initParams.key;
		meetingKey             = initParams.meetingKey;
		ipAddress              = initParams.ipAddress;
		email                  = initParams.email;
		// Writes the agent IP into the caller's clientDetails object, so that object changes too.
		clientDetails.ipAddress = initParams.ipAddress;
		displayName			   = clientDetails.displayName;
		systemID			   = clientDetails.systemID;
		meetingTopic 		   = meetingDetails.topic;
		meetingAgenda 		   = meetingDetails.agenda;
		startTime			   = System.currentTimeMillis();
		agentInactive		   = false;
		echoSent 			   = false;
		// Starting the inactivity clock at construction gives a silent agent the full two minutes
		// before the first ECHO.
		lastUpdateTime		   = System.currentTimeMillis();
	}	
			
	/**
	 * Overridden method of java.lang.Object 
	 */	
	public String toString()
	{
		return "[sid:" + systemID + ", ip:" + ipAddress + ", name:" + displayName + "]";
	}
	
	/**
	 * Returns the IP Address of the machine hosting the Agent.
	 * Implements Agent interface method.
	 */
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	/**
	 * Returns the DisplayName of the Meeting Host who is presenting the file (or files) to Attendee (or attendees).
	 * Implements Agent interface method.
	 */
	public String getDisplayName()
	{
		return displayName;
	}
	public String getStartTime()
        {
		return getTimeString(startTime);
        }
	
	public boolean isAgentInactive()
	{
		return agentInactive;
	}
	
	/**
	 * Implements Agent interface method
	 */
	public void addData(String command)
	{
		// The outgoing thread also polls every 50 ms, so the notify only shortens the wait.
		dataQueue.add(command);
		
		notifyOutgoingDataThread();		
	}
	/**
	 * The caller passes the head it has already peeked. Each pass polls that head, sends it and
	 * peeks the next, until the queue is empty. The continue in a do-while still jumps to the
	 * condition, so FileEvents keep the loop going. Strings are sent with a trailing newline, and
	 * any other type is polled and dropped without being sent.
	 */
	public void sendData(Object obj) throws Exception
        {
		do{
			dataQueue.poll();

			if(obj instanceof FileEvent)
			{
				FileEvent fileEvent = (FileEvent)obj;            

				fileEvent.send();
				continue;
			}

			else if(obj instanceof String)
			{
				String text = (String) obj;
				
				socketUtility.send(text + "\n");	
				logger.log(Level.SEVERE,"Sending outgoing image string ..."+text);
			}	
		}while((obj = dataQueue.peek()) != null);
	}
	/**
         * Implements Agent interface method
         */
        public void addByteData(byte[] dataBuffer,String command)
        {
		// Pairing the payload with its command header lets the outgoing thread send both together
		// later.
		FileEvent fileEvent = new FileEvent(dataBuffer,command);

                dataQueue.add(fileEvent);

                notifyOutgoingDataThread();

        }
	
	/**
	 * Processes the command sent by the Agent. 
	 */
	private void processCommand(String command) throws IOException
	{
		// Every command, known or not, counts as activity.
		lastUpdateTime = System.currentTimeMillis();
		echoSent = false;
		if(command.startsWith("FILETRANSFER START"))
		{
			count++;
			
			logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
			
			session.addData(command);
		}
		else if(command.startsWith("FILE PART"))
		{
			count++;
                        logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
						
			// Expected form is "FILE PART <uniqueID> <pos> <limit>" followed by limit raw bytes.
			// For "FILE PART 7 0 4096" the first two tokens are skipped, 4096 bytes are read and
			// handed to the session, and "BATCHTIMEG 7" is sent back. A non-numeric field makes
			// parseInt throw NumberFormatException, which ends the incoming loop through its
			// finally block.
			StringTokenizer tokenizer = new StringTokenizer(command);
			if(tokenizer.countTokens() < 5)
			{
				logger.log(Level.FINE,"Invalid token count : "+command);
				return;
			}
			tokenizer.nextToken();
			tokenizer.nextToken();
			int uniqueID=Integer.parseInt(tokenizer.nextToken());
			int pos     =Integer.parseInt(tokenizer.nextToken());
			int limit   =Integer.parseInt(tokenizer.nextToken());
			
			logger.log(Level.FINE,"uniqueID : " + uniqueID + " pos : " + pos + " limit :  " + limit);
		 		
			// A negative limit drops the command without reading a payload or acknowledging it. A
			// limit of 0 yields an empty buffer that is still forwarded and acknowledged.
			if(limit < 0)
			{
				logger.log(Level.FINE,"Invalid length : "+command);
				return;
			}
			byte[] dataBuffer = readPayload(limit);
		
			session.addByteData(dataBuffer,command);	
			
			// The acknowledgement goes through miscQueue, which the outgoing thread drains before
			// dataQueue.
			sendMessage("BATCHTIMEG " + uniqueID);
		}	
		else if(command.startsWith("SENDBYTES"))
		{
			count++;
                        logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");

			// Expected form is "SENDBYTES <len>" followed by len raw bytes, for example "SENDBYTES
			// 10". Unlike FILE PART, no acknowledgement is sent.
			StringTokenizer tokenizer = new StringTokenizer(command);
                        if(tokenizer.countTokens() < 2)
                        {
                                logger.log(Level.FINE,"Invalid token count : "+command);
                                return;
                        }
			
			tokenizer.nextToken();	
			int len=Integer.parseInt(tokenizer.nextToken());
			
			logger.log(Level.FINE,"Length of SEND BYTES : "+len);
			
			if(len < 0)
			{
				logger.log(Level.FINE,"Invalid length : "+command);
				return;
			}
			byte []dataBuffer=readPayload(len);
			
			session.addByteData(dataBuffer,command);
		}	
		else if(command.startsWith("FILETRANSFER END"))
		{
			count++;
                        logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
			
			session.addData(command);		
		}
		
		else if(command.equals("ECHO"))
                {
                        count++;
                        logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
                        // The flag is set while holding this object's monitor, and notify wakes
                        // one thread waiting on that monitor.
                        synchronized (this)
			{
                                echoReceived = true;
                                notify();
                        }
		}
		
		else if(command.startsWith("BATCHTIME"))
        	{
                	count++;
                	logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");

			session.sendMessageToViewer(command);
        	}
		
		else if(command.startsWith("EVENT MESSAGE"))
        	{
                	count++;
                        // Splitting on '#' must yield at least six fields: fields 1 to 4 go into
                        // the log sentence as file name, byte count, source and target, and field
                        // 5 is the user name. For "EVENT MESSAGE#a.txt#120#Host#Guest#u1" the
                        // entry reads "'a.txt' file [120 bytes] has been transferred successfully
                        // from 'Host' to 'Guest". StringTokenizer skips empty fields, so "##"
                        // shifts the later fields left.
                        StringTokenizer eventMsgToken= new StringTokenizer(command,"#");
			
			ArrayList <String> strList = new ArrayList<String>();
			
			while (eventMsgToken.hasMoreTokens()) 
			{
				strList.add(eventMsgToken.nextToken());
			}
			if(strList.size() < 6)
			{
				logger.log(Level.FINE,"Invalid token count : "+command);
				return;
			}
			
			String eventLogMsg = "'"+strList.get(1)+"'"+" file "+"["+strList.get(2)+" bytes]"+" has been transferred successfully from "+"'"+strList.get(3)+"'"+" to "+"'"+strList.get(4);
			String userName = ""+strList.get(5)+"";
			
			// Adds the file transfer event (code 401) to the event log
			DCEventLogUtil.getInstance().addEvent(401,userName,null,eventLogMsg,false);
                        logger.log(Level.INFO,eventLogMsg);
			logger.log(Level.INFO,userName);
		}
		
		else if(command.equals("UNKNOWN COMMAND"))
                {
                        count++;
                        logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
                }
		
		else 
		{
			// Anything unmatched goes to the viewer as-is.
			count++;
			logger.log(Level.FINEST, "A-" + key + ": (unknown) cmd # " + count + " '" + command + "'");
			session.sendMessageToViewer(command);
		}			

	}
	
	/**
	 * Reads the given number of bytes from the Agent, growing the
	 * buffer only as the data arrives.
	 */
	private byte[] readPayload(int length) throws IOException
	{
		// Capping the first allocation at 8192 bytes keeps a large announced length from reserving
		// memory before any data arrives. A length of 20000 reads chunks of 8192, 8192 and 3616,
		// with the last one getting a fresh exact-size array. A length of 0 skips the loop and
		// returns an empty array. Each readBytes call is expected to fill the whole array it is
		// given.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while(remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			byte[] part = (n == chunk.length) ? chunk : new byte[n];
			socketUtility.readBytes(part);
			out.write(part, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Cleans up the AgentServicer object and unlinks it
	 * from the Session object.
	 */
	protected  void cleanup()
	{
		logger.log(Level.FINE, "A-" + key + ": Cleaning up AgentServicer ...");

		// The flag is cleared after unlinking, so later cleanup calls from the other threads skip
		// unsetAgent.
		super.cleanup();

		if(linkedToSession)
		{
			session.unsetAgent(this);
			linkedToSession = false;
			
			logger.log(Level.FINE, "A-" + key + ": AgentServicer unlinked from Session!");
					
		}
	}
	
	/**
	 * Executed by the "Agent:I:sessionID" thread spawned by
	 * the <code>start()</code> method to handle input data
	 * from the Agent.
	 */
	private void incomingDataThread() throws IOException
	{
		incomingDataThreadRunning = true;					
		try
		{	
			// readLine blocks, so the run flag is only rechecked between lines; an IOException
			// from the read ends the loop instead.
			while(runIncomingDataThread)
		 	{	
		     		processCommand(socketUtility.readLine());
		     	}
		}
		finally
		{		
			threadCount.decrementAndGet();
		 	incomingDataThreadRunning = false;
			logger.log(Level.FINE, "A-" + key + ": Incoming data thread quitting ...");
		
			cleanup();
		}
	}

	/**
	 * Executed by the "Agent:O:sessionID" thread spawned by
	 * the <code>start()</code> method to handle output data
	 * to the Agent.
	 */
	private void outgoingDataThread() throws Exception
	{	
		outgoingDataThreadRunning = true;
			
		// startSession runs on this thread before the loop, and endSession in the finally block
		// pairs with it however the loop ends.
		session.startSession();
		try
		{
			while(runOutgoingDataThread)
			{
				// sendMessage takes the same lock, so no message can be added between sending the
				// queue and clearing it.
				synchronized(miscQueue)
				{
					if((runOutgoingDataThread) && (miscQueue.size() != 0))
					{
						sendOutgoingMiscData();
					} 
				}
				Object obj;
				if((runOutgoingDataThread) && ((obj = dataQueue.peek()) != null))
				{
					sendData(obj);	
				}
				
				// If acknowledgements arrived while data was being sent, loop again at once
				// instead of sleeping.
				synchronized(miscQueue)
				{
					if((miscQueue.size() != 0))
					{
						continue;
					}
				}
				
				if(runOutgoingDataThread)
				{
					try
        				{
                				Thread.sleep(50);	
        				}
        				catch(InterruptedException ie)
        				{
					ie.printStackTrace();
        				}
				}
			}			
					
		}
		finally
		{			
			// The flag is still set only when the loop was left by an exception; a cleared flag
			// means a normal stop.
			if(runOutgoingDataThread)
			{
				logger.log(Level.SEVERE,"A-" + key + ": Problem in client connection from '" + socket.getInetAddress() + "'");
			}
			else
			{
				logger.log(Level.SEVERE,"A-" + key + ": Client connection from '" + socket.getInetAddress() + "' closed");
			}

			session.endSession();

			outgoingDataThreadRunning = false;

			threadCount.decrementAndGet();
			logger.log(Level.FINE, "A-" + key + ": Outgoing data thread quitting ...");

			cleanup();
		}	

	}
	
	/**
	 * Spawns two threads for sending (output) data to and
	 * receiving (input) data from the External Agent, plus a
	 * thread that checks the Agent for inactivity.
	 */
	public void start()
	{		
		// Guards against a second call starting duplicate threads.
		if(true == runOutgoingDataThread || true== runIncomingDataThread)
		{
			logger.log(Level.SEVERE,"A-" + key + ": WARNING: This Agent Servicer is already running!");

			return;
		}

		runOutgoingDataThread = true;
		final String outgoingDataThreadName = "Agent:O:" + session.getID();
		
		Thread outgoingDataThreadHandle = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					outgoingDataThread();
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE,e.toString(),e);
				}
				
				// Whichever I/O thread ends first calls stop, so the other side shuts down too.
				stop();
			}
		}, outgoingDataThreadName);
		
		// Incremented before the thread starts so the decrement in its finally block always has a
		// matching increment.
		threadCount.incrementAndGet();	
		outgoingDataThreadHandle.start();
		

		logger.log(Level.SEVERE,"A-" + key + ": Agent Servicer (outgoing data) thread created successfully. Thread count: "+threadCount);

		runIncomingDataThread = true;
		final String incomingDataThreadName = "Agent:I:" + session.getID();
				
		Thread incomingDataThreadHandle = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					incomingDataThread();
				}
				catch(IOException ioe)
				{
					logger.log(Level.SEVERE, ioe.toString(), ioe);
				}

				stop();
			}
		}, incomingDataThreadName);
			
		threadCount.incrementAndGet();
		incomingDataThreadHandle.start();

		logger.log(Level.SEVERE,"A-" + key + ": Agent Servicer (incoming data) thread created successfully. Thread count: "+threadCount);
		
		// Checks every 30 seconds until the incoming flag is cleared. After more than 2 minutes of
		// silence it writes ECHO straight to the socket, bypassing the queues. If silence passes 4
		// minutes with echoSent still true, it marks the agent inactive, cleans up and stops.
		// Because of the 30-second sleep, each threshold may be acted on up to 30 seconds late.
		// Exceptions are swallowed, and this thread is not counted in threadCount.
		Thread checkActivity = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					while(runIncomingDataThread)
			 		{
						long inactivityTime = System.currentTimeMillis() - lastUpdateTime;
						if((inactivityTime >  2*60*1000) && (echoSent == false))
						{
							logger.log(Level.SEVERE, "A-" + key + ": agent is inactive >> send ECHO");
							String echo = "ECHO" + "\n";
	
							logger.log(Level.FINE, "A-" + key + ": Sending: '" + echo + "'");
							socketUtility.send(echo);
							echoSent = true;	
						}
						
						else if((inactivityTime > 4*60*1000) && (echoSent == true))
						{
							logger.log(Level.SEVERE, "A-" + key + ": agent is inactive >> ECHO not received");
							
							agentInactive = true;
							cleanup();
							stop();
						}
											
						try
						{
							Thread.sleep(30000L);
						}
						catch(Exception io)
						{
							
						}
					}
				}
				catch(Exception io)
				{
					
				}
				finally
				{
					logger.log(Level.FINE, "A-" + key + ": checkActivity thread quitting ...");
				}
			}
		}, "agentLastUpdateTime");
				
		checkActivity.start();
	}
	
	/**
	 * Sends the "miscQueue" to the Client and clears the "miscQueue".
	 */
	private void sendOutgoingMiscData() throws IOException
	{
		// The caller holds the miscQueue lock. Clearing in finally empties the queue even when a
		// send fails, and the exception then ends the outgoing thread.
		try
		{
			Iterator iterator = miscQueue.iterator();
			while(iterator.hasNext())
			{
				Data data = (Data)iterator.next();
				data.send();
			}

		}
		finally
		{			
			miscQueue.clear();				
		}
	}

	/**
	 * Implements Agent interface method
	 */	
	public void sendMessage(String command)
	{	
		// Queued on miscQueue rather than dataQueue, so it goes out ahead of pending file data.
		Data agentMessage = new SendMessage(command);
		
		synchronized(miscQueue)
		{
			miscQueue.add(agentMessage);
		}
		
		notifyOutgoingDataThread();
	}
	
	public void sendErrorMail()
	{
		// The mail carries the meeting key, the gateway name, the agent IP, the email and the
		// current viewer count. Send failures are printed and not rethrown.
		String subject = new String("GW - No ECHO ( "+meetingKey+" ) - "+email);
		String mailText = new String("Meeting Server : "+PersistenceHandler.getGatewayName(key)+"\n"+"IP Address : "+ipAddress+"\nMail Address : "+email+"\nThe viewer count is : "+session.viewerList.size());
		try
		{	
			PersistenceHandler.sendMailToSupport(subject,mailText);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
