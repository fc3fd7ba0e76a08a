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

/*
 * Represents a Session . Session object contains Agent and Viewers .
 */
public class Session {

    public static final Logger LOGGER = Logger.getLogger(FileTransfer.class.getName());
    private static Logger dlogger = Logger.getLogger(FileTransfer.class.getName());
    /**
     * Evaluates to 6,291,456 bytes: 2 * 1024 * 1024 is 2 MiB, times 3.
     */
    public static final long MAX_CUMULATIVE_IMAGE_SIZE = 2 * 1024 * 1024 * 3; // 6MB
    public static final String CMD_REFRESH = "REFRESH";
    public static final String CMD_STOPAGENT = "STOPMEET";
    public static final String CMD_ROLE_CHANGE = "ROLE_CHANGE";
    /**
     * Keyed by Long session id. Every get, put and remove here holds this map's monitor.
     */
    public static final Map ID_TO_SESSION_MAP = new HashMap();
    private static final Map VIEWER_ID_TO_IMAGES_MAP = new HashMap();
    private Logger logger;
    private long id;
    private boolean sessionStartedFlag;
    public Agent agent; // The Agent servicing this session.	
    /**
     * Doubles as the lock for viewer membership and for the viewer loops; iteration and mutation
     * must hold its monitor.
     */
    public List viewerList; // The array of viewers viewing this session.	
    // Viewer count of Viewers connected with flash player viewers mode
    private int flashViewerCount;
    private int imageBatchID;
    private long imageBatchStartTime;
    /**
     * For "Meeting" sessions this is built from the id and a random id; otherwise it is the
     * session id from PersistenceHandler as a string.
     */
    public String encodedMeetingKey; // encoded meeting key
    private int currentBatch;
    public boolean isSharingStopped = false;

    /* Session constructor. Access is deliberately restricted to force class instantiation thru the static factory method getSession(...). */
    private Session(long id) {
        this.logger = LOGGER;
        this.id = id;
        this.viewerList = new ArrayList();
        this.flashViewerCount = 0;
        this.imageBatchID = -1;
        this.imageBatchStartTime = 0L;
        this.currentBatch = 1;
        this.sessionStartedFlag = false;
        LOGGER.log(Level.FINE, "Session object for ID: " + id + ", constructed.");
    }

    /* Destroys the session incase the session has ended and no agent or viewers are connected.*/
    private void cleanup() {
        LOGGER.log(Level.FINEST, "Session cleanup called: sessionStartedFlag is: " + this.sessionStartedFlag + ", agent is: " + this.agent + ", viewer list is: " + this.viewerList);
        // A session is only torn down once it is not started, has no agent and has no viewers; any
        // one of these keeps it mapped.
        if (!this.sessionStartedFlag) {
            synchronized (this.viewerList) {
                if (null == this.agent) {
                    // Notify that the agent has stopped
                    String message = "FT_AGENT_STOPPED";
                    // Sent whenever cleanup finds no agent, even if viewers remain and the session
                    // stays mapped, so repeated calls resend it.
                    PersistenceHandler.sendCustomMessage(message, new Long(this.id), null );
                    if (this.viewerList.size() == 0) {
                        // Lock order here is viewerList then ID_TO_SESSION_MAP; getSession takes
                        // only the map lock, so it cannot deadlock against this path.
                        synchronized (ID_TO_SESSION_MAP) {
                            ID_TO_SESSION_MAP.remove(new Long(this.id));
                        }
                        LOGGER.log(Level.FINE, "Session object for ID: " + this.id + ", freed up.");
                    }
                }
            }
        }
    }

    /*
     * As a part of construction, a session object will place itself in the
     * HashMap, and will destroy itself when the session ends. The only way to
     * create a session object is thru this static factory method.
     */
    public static Session getSession(long id) {
        LOGGER.log(Level.SEVERE, "inside getSession: id is >> " + id);        
        Session session = null;
        // Lookup and creation are synchronized on the shared session map.
        synchronized (ID_TO_SESSION_MAP) {
            LOGGER.log(Level.SEVERE, "inside synchronized(ID_TO_SESSION_MAP)..");            
            session = (Session) ID_TO_SESSION_MAP.get(new Long(id));
            if (null == session) {
                LOGGER.log(Level.FINE, "Adding Session object for ID: " + id);
                session = new Session(id);
                // encoded meeting key: start
                String sessionType = PersistenceHandler.getSessionType(Long.toString(id), true);
                // A null session type throws NullPointerException here and the session is never
                // mapped.
                if ((sessionType).equals("Meeting")) {
                    String RandomID = EncodeDecodeKey.generateRandomID();
                    session.encodedMeetingKey = EncodeDecodeKey.getEncodedMeetingKey(Long.toString(id), RandomID);
                } else {
                    long sessionID = PersistenceHandler.getSessionID(id);
                    LOGGER.log(Level.INFO, "sessionID : " + sessionID);
                    session.encodedMeetingKey = String.valueOf(sessionID);
                }
                // encoded meeting key: end
                ID_TO_SESSION_MAP.put(new Long(id), session);
            }
        }
        return session;
    }

    public long getID() {
        return this.id;
    }

    /*
     * The session will not allow to have more than one agent running in
     * parallel. New agent will replace the older agent only in case the older
     * Agent is dead.
     */
    public synchronized boolean setAgent(Agent agent) {

        if (null != this.agent) {
            // A live agent wins: the newcomer is refused and the caller gets false.
            if (this.agent.isAlive()) {
                LOGGER.log(Level.SEVERE, "Agent already running at IP address: " + this.agent.getIpAddress() + ", with display name: " + this.agent.getDisplayName());
                return false;
            } else {
                LOGGER.log(Level.SEVERE, "Stale Agent linked to IP address: " + this.agent.getIpAddress() + ", with display name: " + this.agent.getDisplayName());
                this.agent.stop();
                if (this.agent != null){
                    LOGGER.log(Level.SEVERE, "calling unsetAgent from setAgent.........");
                     // Clears the stale agent through unsetAgent so cleanup runs; with no viewers
                     // and no started session, that removes this session from the map, and it is
                     // mapped again below once the new agent is set.
                     this.unsetAgent(this.agent);
                }
            }
        }
        if (null != agent) {
            // Assigned before the viewer replay, so a viewer added concurrently is announced
            // either by addViewer or by this loop, possibly by both.
            this.agent = agent;
            synchronized (ID_TO_SESSION_MAP) {
                ID_TO_SESSION_MAP.putIfAbsent(new Long(this.id), this);
            }
        	synchronized (this.viewerList) {
        		LOGGER.log(Level.FINE, this.id + " viewerList.size is " + this.viewerList.size());
        		if (this.viewerList.size() != 0) {
        			Iterator i = this.viewerList.iterator();
        			while (i.hasNext()) {
        				Viewer viewer = ((Viewer) i.next());
        				// Replays every viewer already present so the new agent starts with the
        				// full viewer set.
        				agent.viewerConnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
        			}
        		}
        	}
            return true;
        } else {
            // A null agent is refused only after any stale agent has already been stopped and
            // unset.
            throw new IllegalStateException("New Agent object is null");
        }
    }

    /*
     * When an Agent dies, the thread using that agent must use this method to
     * remove the agent.
     */
    public boolean unsetAgent(Agent agent) {
        // Identity comparison: only the exact agent instance currently installed can unset itself,
        // so a late call from a replaced agent does nothing.
        if ((null != this.agent) && (agent == this.agent)) {
            this.agent = null;
            this.cleanup();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callers hold the viewerList lock. On connect both sides learn of each other; on disconnect
     * only the others are told. Viewers are matched by id, not by reference.
     */
    public void sendViewerDetails(Viewer viewer, boolean connected) {
        Iterator i = this.viewerList.iterator();
        while (i.hasNext()) {
            Viewer v = (Viewer) i.next();
            if (v.getID() != viewer.getID()) {
                if (connected) {
                    v.viewerConnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
                    viewer.viewerConnected(v.getID(), v.getType(), v.getIpAddress(), v.getEmail());
                } else {
                    v.viewerDisconnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
                }
            }
        }
    }

    /*
     * Adds the specified viewer to the current session. Does NOT account for
     * the case in which the same viewer might want to add the current session
     * more than once.
     */
    public boolean addViewer(Viewer viewer) {
        LOGGER.log(Level.FINE, "Inside addViewer -----");	
        if (null != viewer) {
            LOGGER.log(Level.FINE, "Waiting on sync(viewerList) -----");
            synchronized (this.viewerList) {
                // No duplicate check: adding the same viewer twice gives two entries and double
                // notifications.
                this.viewerList.add(viewer);
                if (viewer.flashViewer()) {
                    this.flashViewerCount++; 
                }
                this.sendViewerDetails(viewer, true);
            }
            // The started flag, agent and isSharingStopped are read outside the lock, so a
            // concurrent state change can be missed for this viewer.
            if (this.sessionStartedFlag) {
                viewer.sessionStarted();
            }
            if (this.agent != null){
                this.agent.viewerConnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
            }
            else {
            	viewer.sendMessage("AGENT NOT STARTED");	
            }
            if (true == isSharingStopped){
            	viewer.sendMessage("SHARE STOP");
            }
            return true;
        } else {
            LOGGER.log(Level.SEVERE, "Viewer is NULL");
            return false;
        }
    }

    public void addDataToAgent(String command) {
    	if (this.agent != null) {
    		this.agent.addData(command);
    	}
    }
    /*
     * Remove the specified viewer from the current session.
     */
    public boolean removeViewer(Viewer viewer) {
        boolean status = false;
        if (null != viewer) {
            synchronized (this.viewerList) {
                // Notifications go out even when the viewer was not in the list, so peers may get
                // a disconnect for an unknown viewer.
                status = this.viewerList.remove(viewer);
                this.sendViewerDetails(viewer, false);
            }

            // Send Viewer disconnected event to the agent
            if (this.agent != null) {
                if (!status) {
                    LOGGER.log(Level.SEVERE, this.id + " Agent not NULL - Viewer ( " + viewer.getID() + " ) not removed from viewerList..still sending disconnect event to Agent");
                }
                agent.viewerDisconnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
            }
            else {
            	LOGGER.log(Level.SEVERE, this.id + " " +viewer.getID() + " Agent is NULL - thus not sending disconnect event to Agent");	
            }

            // May free the session once this was the last viewer and no agent is set.
            this.cleanup();
        }
        return status;
    }

    /*
     * Add specified data to each and every viewer added to this session.
     */
    public void addData(String command) {
        synchronized (this.viewerList) {
            int viewerCount = this.viewerList.size();
            if (viewerCount == 0) {
                logger.log(Level.FINE, "No Viewer available to receive data!");
                return;
            }

            Iterator i = this.viewerList.iterator();
            while (i.hasNext()) {
                logger.log(Level.FINE, "Byte Stream sent to Viewer " + command);
                ViewerServicer viewer = (ViewerServicer) i.next();
                viewer.addData(command);
            }
        }

    }
    
    public void addByteData(byte [] dataBuffer, String command) {
        synchronized (this.viewerList) {
            int viewerCount = this.viewerList.size();
            if (viewerCount == 0) {
                logger.log(Level.FINE, "No Viewer available to receive image data!");
                return;
            }

            Iterator i = this.viewerList.iterator();
            
            while (i.hasNext()) {
                logger.log(Level.FINE, "Byte Stream sent to Viewer");
                ViewerServicer viewer = (ViewerServicer) i.next();
                viewer.addByteData(dataBuffer, command);
            }            
        }
    }      

    /*
     * Send the given message to the agent. STOPMEET is also forwarded to
     * every viewer of this session.
     */
    public void sendMessageToAgent(long sysId, String agentMessage) {
        dlogger.log(Level.FINE, "Inside Session.sendMessageToAgent , message is ------ " + agentMessage);
        if (null != agent) {
            agent.sendMessage(agentMessage);
        } else {
        	dlogger.log(Level.FINE, "Session.sendMessageToAgent - agent is null ---------- ");
        	// Without an agent, STOPMEET is reported as ZM_STOPPED instead; viewers still get
        	// STOPMEET below.
        	if (agentMessage.equals("STOPMEET")) {
                String message = "ZM_STOPPED";			
				PersistenceHandler.sendCustomMessage(message, sysId, null);
			}
        }
        if (agentMessage.equals("STOPMEET")) {
        	logger.log(Level.FINE, this.id + " - sending STOPMEET to viewers");
        	sendMessageToViewer(agentMessage);
        }
    }

    /*
     * Send messages given to each and every viewer added to this session.
     */
    public void sendMessageToViewer(String viewerMessage) {
        synchronized (this.viewerList) {
            if (this.viewerList.size() == 0) {
                dlogger.log(Level.FINE, this.id + " - Session.sendMessageToViewer - No Viewer available to receive messages!");
                return;
            }
            Iterator i = this.viewerList.iterator();
            while (i.hasNext()) {
                Viewer viewer = (Viewer) i.next();

                if (viewerMessage.equals("STOPMEET")) {
                    LOGGER.log(Level.FINE, this.id + " - Session.sendMessageToViewer -- Viewer " + viewer.getID() + " is alive");
                    viewer.sendMessage(viewerMessage);
                } else {
                    viewer.sendMessage(viewerMessage);
                }
            }
        }
    }
    
    public static void agentMessages(long sysId, String agentMessage){
    	try {
    		LOGGER.log(Level.FINE, sysId + " - agentMessages " + agentMessage);
    		Session session = null;
    		// Autoboxes sysId to Long, matching the map keys. Reads under the map lock. Every
    		// exception is swallowed after printing.
    		synchronized (ID_TO_SESSION_MAP) {
    			session = (Session) ID_TO_SESSION_MAP.get(sysId);
    		}
    		if (session != null) {
    			session.sendMessageToAgent(sysId, agentMessage);
    		} else {
    			String message = "ZM_STOPPED";
    			PersistenceHandler.sendCustomMessage(message, sysId, null);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}				
    }

    /*
     * This method is invoked when the session has formally started. During this
     * time, all connected viewers must be considered as connected to the
     * session.
     */
    public void startSession() {
        // Set before notifying, so a viewer added meanwhile also calls sessionStarted on itself,
        // possibly alongside this loop.
        this.sessionStartedFlag = true;
        synchronized (this.viewerList) {
            if (this.viewerList.size() != 0) {
                Iterator i = this.viewerList.iterator();
                while (i.hasNext()) {
                    Viewer viewer = (Viewer) i.next();
                    viewer.sessionStarted();
                }
            }
        }
        LOGGER.log(Level.SEVERE, "Session started ...");
    }

    /*
     * This method is invoked when the session has formally ended.
     */
    public void endSession() {
        this.sessionStartedFlag = false;
        synchronized (this.viewerList) {
            if (this.viewerList.size() != 0) {
                Iterator i = this.viewerList.iterator();
                while (i.hasNext()) {
                    Viewer viewer = (Viewer) i.next();
                    viewer.sessionEnded();
                }
            }
        }
        LOGGER.log(Level.SEVERE, "Session ended ...");
        // Runs last so that, with no agent and no viewers, the session leaves the map.
        this.cleanup();
    }
}
