/*
 * Stand-in for the hosting server's PersistenceHandler (com.adventnet.mycomputer.persistence):
 * the meetings the file-transfer relay serves, kept in memory and loaded from a plain data file
 * whose path the system property "meetings.file" names (format: see stubs/meetings.txt). Keys the
 * relay passes around are a meeting's system ID in decimal; clients send the encoded meeting key
 * (EncodeDecodeKey). Only meetings are kept, so no other kind of session has a session ID. Status
 * changes, messages and mails the relay sends go to this class's java.util.logging log.
 */
package com.adventnet.mycomputer.persistence;

import com.adventnet.mycomputer.common.ClientDetails;
import com.adventnet.mycomputer.common.EncodeDecodeKey;
import com.adventnet.mycomputer.common.MeetingDetails;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceHandler {
	public static final String DATA_FILE_PROPERTY = "meetings.file";
	public static final String SESSION_TYPE_MEETING = "Meeting";
	public static final Logger LOGGER = Logger.getLogger(PersistenceHandler.class.getName());

	private static Map<Long, Meeting> meetings;

	private static class Meeting {
		long systemID;
		String randomID;
		String presenterEmail;
		String presenterName;
		String chatURL;
		String gatewayName;
		MeetingDetails details = new MeetingDetails();
	}

	/**
	 * Loads the meetings of the data file, one a line:
	 * systemID|randomID|topic|agenda|presenterEmail|presenterName|chatURL|gatewayName
	 * (gatewayName may be empty; lines starting with '#' and blank lines are skipped).
	 * @return the number of meetings loaded
	 */
	public static synchronized int load(String path) throws IOException {
		Map<Long, Meeting> loaded = new HashMap<Long, Meeting>();
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\\|", -1);
				if (fields.length != 8) {
					throw new IOException("Expected 8 fields separated by '|': " + line);
				}
				Meeting meeting = new Meeting();
				meeting.systemID = Long.parseLong(fields[0].trim());
				meeting.randomID = fields[1].trim();
				meeting.details.topic = fields[2].trim();
				meeting.details.agenda = fields[3].trim();
				meeting.presenterEmail = fields[4].trim();
				meeting.presenterName = fields[5].trim();
				meeting.chatURL = fields[6].trim();
				meeting.gatewayName = fields[7].trim().length() == 0 ? null : fields[7].trim();
				loaded.put(meeting.systemID, meeting);
				LOGGER.log(Level.INFO, "Meeting " + meeting.systemID + " '" + meeting.details.topic + "' key "
						+ EncodeDecodeKey.getEncodedMeetingKey(fields[0].trim(), meeting.randomID));
			}
		} finally {
			reader.close();
		}
		meetings = loaded;
		return loaded.size();
	}

	private static synchronized Map<Long, Meeting> meetings() {
		if (meetings == null) {
			String path = System.getProperty(DATA_FILE_PROPERTY);
			if (path == null) {
				LOGGER.log(Level.WARNING, "System property " + DATA_FILE_PROPERTY + " not set: no meetings");
				meetings = new HashMap<Long, Meeting>();
			} else {
				try {
					load(path);
				} catch (IOException ioe) {
					throw new IllegalStateException("Meetings file " + path + " not read", ioe);
				}
			}
		}
		return meetings;
	}

	private static Meeting find(long systemID) {
		return meetings().get(systemID);
	}

	/**
	 * The meeting of a key (a system ID in decimal); IllegalArgumentException when there is none.
	 */
	private static Meeting get(String key) {
		Meeting meeting = null;
		try {
			meeting = find(Long.parseLong(key));
		} catch (NumberFormatException nfe) {
			// not a system ID: no such meeting
		}
		if (meeting == null) {
			throw new IllegalArgumentException("No meeting for key " + key);
		}
		return meeting;
	}

	/**
	 * "Meeting" when the key (a system ID if isSystemID, else an encoded meeting key) names a
	 * meeting, null otherwise.
	 */
	public static String getSessionType(String key, boolean isSystemID) {
		try {
			if (isSystemID) {
				return find(Long.parseLong(key)) == null ? null : SESSION_TYPE_MEETING;
			}
			Meeting meeting = find(Long.parseLong(EncodeDecodeKey.getDecodedShortMeetingKey(key)));
			if (meeting != null && EncodeDecodeKey.getEncodedMeetingKey(String.valueOf(meeting.systemID), meeting.randomID).equals(key)) {
				return SESSION_TYPE_MEETING;
			}
		} catch (RuntimeException re) {
			LOGGER.log(Level.FINE, "Not a meeting key: " + key, re);
		}
		return null;
	}

	public static String getDecodedShortMeetingKey(String encodedKey) {
		return EncodeDecodeKey.getDecodedShortMeetingKey(encodedKey);
	}

	/** Only meetings are kept: no session ID names a system. */
	public static long getSysID(long sessionID) {
		throw new IllegalArgumentException("No session with ID " + sessionID);
	}

	/** Only meetings are kept: no system has a session ID. */
	public static long getSessionID(long systemID) {
		throw new IllegalArgumentException("No session for system ID " + systemID);
	}

	public static String getRandomID(long systemID) {
		return get(String.valueOf(systemID)).randomID;
	}

	public static boolean checkIfKeyExists(String key) {
		try {
			get(key);
			return true;
		} catch (IllegalArgumentException iae) {
			return false;
		}
	}

	public static synchronized String getGatewayName(String key) {
		return get(key).gatewayName;
	}

	public static synchronized boolean updateGatewayName(String key, String gatewayName, boolean flag) {
		if (!checkIfKeyExists(key)) {
			return false;
		}
		get(key).gatewayName = gatewayName;
		LOGGER.log(Level.INFO, key + " - gateway name set to " + gatewayName + " (" + flag + ")");
		return true;
	}

	public static synchronized void nullifyGatewayName(long systemID) {
		Meeting meeting = find(systemID);
		if (meeting != null) {
			meeting.gatewayName = null;
		}
		LOGGER.log(Level.INFO, systemID + " - gateway name cleared");
	}

	/**
	 * Role AGENT for the agent, VIEWER otherwise; IllegalArgumentException for an unknown key.
	 */
	public static ClientDetails authenticate(String key, boolean isAgent, String email) {
		Meeting meeting = get(key);
		ClientDetails clientDetails = new ClientDetails();
		clientDetails.systemID = meeting.systemID;
		clientDetails.role = isAgent ? "AGENT" : "VIEWER";
		clientDetails.displayName = isAgent ? meeting.presenterName : email;
		clientDetails.email = email;
		return clientDetails;
	}

	public static MeetingDetails getMeetingDetails(long systemID) {
		return get(String.valueOf(systemID)).details;
	}

	public static String getPresenter(String key) {
		return get(key).presenterEmail;
	}

	public static String getChatURL(String key) {
		return get(key).chatURL;
	}

	public static void updateAgentStatus(long systemID, String status) {
		LOGGER.log(Level.INFO, systemID + " - agent status " + status);
	}

	public static void sendCustomMessage(String message, long systemID, Hashtable details) {
		LOGGER.log(Level.INFO, systemID + " - message " + message + (details == null ? "" : " " + details));
	}

	public static void sendMailToSupport(String subject, String text) {
		LOGGER.log(Level.INFO, "Mail to support: " + subject + "\n" + text);
	}
}
