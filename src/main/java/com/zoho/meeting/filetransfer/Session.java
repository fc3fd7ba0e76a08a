/*
 * Keeps one Session per numeric ID in the static ID_TO_SESSION_MAP, created on the first
 * getSession call, and links at most one Agent to a list of Viewers. Data and commands from the
 * agent side fan out to every viewer, while viewer arrivals and departures are reported to the
 * agent and to the other viewers. Changes to the viewer list and all fan-outs run under the
 * viewerList lock, and the map has its own lock. Once a session is not started and has no agent
 * and no viewers, cleanup() drops it from the map and records the stop through PersistenceHandler.
 */
package com.zoho.meeting.filetransfer;

import com.adventnet.mycomputer.common.EncodeDecodeKey;
import com.adventnet.mycomputer.persistence.PersistenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Session{

	/**Common logger*/
	public static final Logger LOGGER = Logger.getLogger(FileTransfer.class.getName());
	private static Logger dlogger=Logger.getLogger(FileTransfer.class.getName());
    
	public static final long MAX_CUMULATIVE_IMAGE_SIZE = 6 * 1024 * 1024;//6,291,456; 6MB
	
	public static final String CMD_REFRESH = "REFRESH";
	public static final String CMD_STOPAGENT = "STOPMEET";
	public static final String CMD_ROLE_CHANGE = "ROLE_CHANGE";
	// Map of all ID <-> Session Object
	public static final Map ID_TO_SESSION_MAP = new HashMap();

	private static final Map VIEWER_ID_TO_IMAGES_MAP = new HashMap();
	
	private Logger logger;
	private long id;
	
	private boolean sessionStartedFlag;
	public Agent agent;
	public List viewerList;
	private int flashViewerCount;

	private int imageBatchID;
	
	private long imageBatchStartTime;

	public String encodedMeetingKey;
	
	private int currentBatch;
	
	public boolean isSharingStopped = false;

	private Session(long id){
		logger = LOGGER;
		this.id = id;
		
		this.viewerList = new ArrayList();
		this.flashViewerCount = 0;
		this.imageBatchID = -1;
		this.imageBatchStartTime = 0;
		this.currentBatch = 1;
		
		this.sessionStartedFlag = false;
		
		LOGGER.log(Level.FINE,"Session object for ID: "+id+", constructed.");
	}

	private void cleanup(){
		LOGGER.log(Level.FINEST, "Session cleanup called: sessionStartedFlag is: "+sessionStartedFlag+", agent is: "+agent+", viewer list is: "+viewerList);
		// Does nothing while the session is started. With no agent it records STOP and sends
		// FT_AGENT_STOPPED on every call, including each viewer removal. It removes the session
		// from the map and clears its gateway name only once the viewer list is also empty. The
		// locks nest viewerList first, then ID_TO_SESSION_MAP.
		if(!sessionStartedFlag){
			synchronized(this.viewerList){
				if((null == this.agent)){
					PersistenceHandler.updateAgentStatus(new Long(id), "STOP");
					
					String message = "FT_AGENT_STOPPED";
					PersistenceHandler.sendCustomMessage(message, new Long(id), null);
					if(viewerList.size() == 0){
						synchronized(ID_TO_SESSION_MAP){
							ID_TO_SESSION_MAP.remove(new Long(id));
							PersistenceHandler.nullifyGatewayName(new Long(id));
						}
						LOGGER.log(Level.FINE,"Session object for ID: "+id+", freed up.");
					}
				}
			}
		}
	}

	/**
	 * Get-or-create under the map lock. A new session's encodedMeetingKey is built from the ID and
	 * its random ID when the stored session type is "Meeting"; otherwise it is the stored session
	 * ID as a string. These PersistenceHandler lookups run while the map lock is held, so other
	 * map users wait for them.
	 */
	public static Session getSession(long id){
		LOGGER.log(Level.SEVERE,"inside getSession: id is >> "+id);
	 	Session session = null;
		synchronized(ID_TO_SESSION_MAP){
			LOGGER.log(Level.SEVERE,"inside synchronized(ID_TO_SESSION_MAP)..");
			session = (Session)ID_TO_SESSION_MAP.get(new Long(id));
			if(null == session) {
				LOGGER.log(Level.FINE,"Adding Session object for ID: "+id);
				session = new Session(id);
				String sessionType = PersistenceHandler.getSessionType(Long.toString(id),true);
				
				if(sessionType.equals("Meeting"))
				{
					String RandomID = PersistenceHandler.getRandomID(id);
		
					session.encodedMeetingKey = EncodeDecodeKey.getEncodedMeetingKey(Long.toString(id),RandomID);
				}
				else
				{
					long sessionID = PersistenceHandler.getSessionID(id);
					
					LOGGER.log(Level.INFO,"sessionID : "+sessionID);
					session.encodedMeetingKey = String.valueOf(sessionID);
				}
				ID_TO_SESSION_MAP.put(new Long(id), session);
			}
		}
		return session;
	}
				
	public long getID(){
		return this.id;
	}

	/**
	 * A live existing agent wins, and the call returns false. A stale one is stopped and unlinked
	 * first, which may run cleanup(). The new agent is then told about every viewer already in the
	 * list, since those viewers joined before it existed. A null argument throws
	 * IllegalStateException, but only after any stale agent has been removed.
	 */
	public boolean setAgent(Agent agent){
		if(null != this.agent){
			if(this.agent.isAlive()){
				LOGGER.log(Level.SEVERE,"Agent already running at IP address: "+this.agent.getIpAddress()+", with display name: "+this.agent.getDisplayName());
				return false;
			}else{
				LOGGER.log(Level.SEVERE,"Stale Agent linked to IP address: "+this.agent.getIpAddress()+", with display name: "+this.agent.getDisplayName());					
				this.agent.stop();
				if(this.agent != null){
					LOGGER.log(Level.SEVERE,"calling unsetAgent from setAgent.........");
					unsetAgent(this.agent);
				}
			}
		}
		if(null != agent){
			this.agent = agent;
			synchronized(viewerList){
				LOGGER.log(Level.FINE, id+" viewerList.size is "+viewerList.size());
				if(viewerList.size() != 0){
					Iterator i = viewerList.iterator();
					while(i.hasNext()){
						Viewer viewer = (Viewer)i.next();
						agent.viewerConnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
					}
				}
			}
			return true;
		}else{
			throw new IllegalStateException("New Agent object is null");
		}
	}

	public boolean unsetAgent(Agent agent){
		// Compares by identity, so only the currently linked agent can unlink itself; a replaced
		// agent calling this gets false and leaves its successor in place.
		if((null != this.agent) && (agent == this.agent)){
			this.agent = null;
			cleanup();
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Does not lock viewerList itself; both callers hold that lock. On connect the exchange is
	 * two-way: with viewers A and B present and C joining, A and B each learn of C, and C learns
	 * of A and B. The ID check skips the viewer itself, which addViewer has already put in the
	 * list. On disconnect only the others are told.
	 */
	public void sendViewerDetails(Viewer viewer, boolean connected){
		Iterator i = viewerList.iterator();
		while(i.hasNext()){
			Viewer existingViewer = (Viewer)i.next();
			if(existingViewer.getID() != viewer.getID()){
				if(connected){
					existingViewer.viewerConnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
					viewer.viewerConnected(existingViewer.getID(), existingViewer.getType(), existingViewer.getIpAddress(), existingViewer.getEmail());
				}else{
					existingViewer.viewerDisconnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
				}
			}
		}
	}
	
	public boolean addViewer(Viewer viewer){
		LOGGER.log(Level.FINE, "Inside addViewer -----");
		if(null != viewer){
			LOGGER.log(Level.FINE, "Waiting on sync(viewerList) -----");
			synchronized(viewerList){
			viewerList.add(viewer);
			if(viewer.flashViewer()){
				flashViewerCount++;
			}
			sendViewerDetails(viewer, true);
			}
			// Runs after viewerList is released: the new viewer learns the session state, whether
			// an agent is present and whether sharing has stopped, while the agent hears of the
			// viewer only if one is linked.
			if(sessionStartedFlag){
				viewer.sessionStarted();
			}
			if(agent != null){
				agent.viewerConnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
			}
			else{
				viewer.sendMessage("AGENT NOT STARTED");
			}
			if(true == isSharingStopped){
				viewer.sendMessage("SHARE STOP");
			}
			return true;
		}
		LOGGER.log(Level.SEVERE, "Viewer is NULL");
		return false;
	}

	public void addDataToAgent(String command){
		if(agent != null){
			agent.addData(command);
		}
	}
	
	public boolean removeViewer(Viewer viewer){
		boolean status = false;
		if(null != viewer){
			synchronized(this.viewerList){
				// The other viewers, and the agent if one is linked, are told of the departure
				// even when the viewer was not in the list.
				status = this.viewerList.remove(viewer);
				sendViewerDetails(viewer, false);
			}
			if(null != agent){
				if(!status){
					LOGGER.log(Level.SEVERE,id+" Agent not NULL - Viewer ( "+viewer.getID()+" ) not removed from viewerList..still sending disconnect event to Agent");   
				}
				agent.viewerDisconnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
			}else{
				LOGGER.log(Level.SEVERE,id+" "+viewer.getID()+ " Agent is NULL - thus not sending disconnect event to Agent"); 
			}
			// Runs on every removal, so the last viewer leaving a session that has no agent and is
			// not started frees the session.
			cleanup();
		}
		return status;
	}

	public void addData(String command){
		
		synchronized(this.viewerList){
			int viewerCount = viewerList.size();
			if(viewerCount == 0){
				logger.log(Level.FINE, "No Viewer available to receive data!");
				return;
			}
			Iterator i = viewerList.iterator();
			while(i.hasNext()){
				logger.log(Level.FINE, "Byte Stream sent to Viewer "+command);
				// Every element is cast to ViewerServicer, so the list must hold only that type
				// here. The same command, and in addByteData the same byte array, goes to each
				// viewer.
				ViewerServicer viewer = (ViewerServicer)i.next();
				viewer.addData(command);
			}
		}
	}
	
	public void addByteData(byte [] dataBuffer, String command){
		
		synchronized(this.viewerList){
			int viewerCount = viewerList.size();
			if(viewerCount == 0){
				logger.log(Level.FINE, "No Viewer available to receive image data!");
				return;
			}
			Iterator i = viewerList.iterator();
			while(i.hasNext()){
				logger.log(Level.FINE, "Byte Stream sent to Viewer");
				ViewerServicer viewer = (ViewerServicer)i.next();
				viewer.addByteData(dataBuffer, command);
			}
		}
	}
	
	
	public void sendMessageToAgent(long sysId,String agentMessage){
		dlogger.log(Level.FINE, "Inside Session.sendMessageToAgent , message is ------ "+agentMessage);
		
		// With no agent, STOPMEET is recorded directly as STOP with a ZM_STOPPED message, and
		// other messages are dropped. In either case STOPMEET is then also sent to every viewer.
		if ( null != agent )
			agent.sendMessage(agentMessage);			
		
		else
		{		
			dlogger.log(Level.FINE, "Session.sendMessageToAgent - agent is null ---------- ");
			if(agentMessage.equals(CMD_STOPAGENT))
			{
				PersistenceHandler.updateAgentStatus(sysId, "STOP");
				
				String message = "ZM_STOPPED";
				PersistenceHandler.sendCustomMessage(message, sysId, null);
			}
		}

		if (agentMessage.equals(CMD_STOPAGENT))
		{
			logger.log(Level.FINE, id + " - sending STOPMEET to viewers");
			sendMessageToViewer(agentMessage);
		}

	}

	public void sendMessageToViewer(String viewerMessage){
		
		synchronized(this.viewerList){
			if(this.viewerList.size() == 0){
				dlogger.log(Level.FINE, id + " - Session.sendMessageToViewer - No Viewer available to receive messages!");
				return;
			}
			Iterator i = this.viewerList.iterator();
			while(i.hasNext()){
				Viewer viewer = (Viewer)i.next();				
				if(viewerMessage.equals(CMD_STOPAGENT))
				{
					LOGGER.log(Level.FINE, id + " - Session.sendMessageToViewer -- Viewer " + viewer.getID() + " is alive");
					viewer.sendMessage(viewerMessage);
				}
				else
				{
					viewer.sendMessage(viewerMessage);
				}
			}
		}
	}

	public static void agentMessages(long sysId,String agentMessage){
		try{
			LOGGER.log(Level.FINE, sysId+" - agentMessages " + agentMessage);
			Session session = null;
			synchronized(ID_TO_SESSION_MAP){
				// The long sysId is autoboxed to Long for the lookup. If no session exists for it,
				// the stop is recorded directly through PersistenceHandler. Exceptions are printed
				// and not passed to the caller.
				session = (Session)ID_TO_SESSION_MAP.get(sysId);
			}
			if(session != null){
				session.sendMessageToAgent(sysId,agentMessage);
			}
			else{
				LOGGER.log(Level.FINE, sysId+" - agentMessages updateAgentStatus STOP");
				
				PersistenceHandler.updateAgentStatus(sysId, "STOP");

				String message = "ZM_STOPPED";
				
				PersistenceHandler.sendCustomMessage(message,sysId, null);
				
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public void startSession(){
		// Set before the loop so that a viewer joining after this point gets sessionStarted from
		// addViewer instead.
		this.sessionStartedFlag = true;
		synchronized(viewerList){
			if(viewerList.size() != 0){
				Iterator i = viewerList.iterator();
				while(i.hasNext()){
					Viewer viewer = (Viewer)i.next();
					viewer.sessionStarted();
				}
			}
		}
		LOGGER.log(Level.SEVERE,"Session started ...");
	}

	public void endSession(){
		// Cleared before cleanup() is called because cleanup acts only when the flag is false.
		this.sessionStartedFlag = false;
		synchronized(viewerList){
			if(viewerList.size() != 0){
				Iterator i = viewerList.iterator();
				while(i.hasNext()){
					Viewer viewer = (Viewer)i.next();
					viewer.sessionEnded();
				}
			}
		}
		LOGGER.log(Level.SEVERE,"Session ended ...");
		cleanup();
	}
	
}
