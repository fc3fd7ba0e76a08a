/*
 * Stand-in for the hosting server's ClientDetails (com.adventnet.mycomputer.common): what
 * PersistenceHandler.authenticate tells the file-transfer relay about a client that joined.
 */
package com.adventnet.mycomputer.common;

public class ClientDetails {
	/** System ID of the meeting the client joined */
	public long systemID;
	/** "AGENT" for the presenter's agent, "VIEWER" otherwise */
	public String role;
	public String displayName;
	public String email;
	public String ipAddress;
}
