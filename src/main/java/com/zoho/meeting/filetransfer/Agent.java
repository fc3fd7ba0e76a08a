package com.zoho.meeting.filetransfer;

/**
 * When an External Agent connects to the Meeting Service to transfer
 * files, it uses an AgentServicer object to interact with the agent.
 * This class represents the functionalities of such an Agent that are
 * accessible to the Session object that links the Agent to the
 * corresponding Viewer.
 */
public interface Agent
{	
	/**
	 * Returns the IP Address of the machine hosting the Agent.
	 */
	String getIpAddress();
	
	/**
	 * Returns the DisplayName of the Meeting Host who is presenting the
	 * file (or files) to Attendee (or attendees).
	 */
	String getDisplayName();
	
	/**
	 * Returns the start time of the Agent as a String.
	 */
	String getStartTime();

	/**
	 * Returned value is true if the Agent is no more responsive.
	 */
	boolean isAgentInactive();
	
	/**
	 * Should be used by the Session to send the Agent string data.
	 */
	void addData(String data);

	/**
	 * Should be used by the Session to send the Agent byte data.
	 */
	void addByteData(byte[] data,String command);
	
	/**
	 * Call this method when a Viewer has connected to the Session.
	 */
	void viewerConnected(long viewerID, String type, String ipAddress, String email);
	
	/**
	 * Call this method when a Viewer has disconnected from the Session.
	 */
	void viewerDisconnected(long viewerID, String type, String ipAddress, String email);
	
	/**
	 * Queues a one-line command for the Agent. AgentServicer sends these ahead of any data already
	 * queued.
	 */
	public void sendMessage(String msg);
		
	/**
	 * Checks if the Agent is still alive.
	 */
	boolean isAlive();
	
	/**
	 * Shuts down the Agent Servicer.
	 */
	void stop();
}
