/*
 * Stand-in for the hosting server's EncodeDecodeKey (com.adventnet.mycomputer.common): turns a
 * meeting's system ID and random ID into the meeting key clients send, and back. The encoded key
 * is the system ID, the random ID, then the system ID's length in two digits; a key too short or
 * with a length that does not fit gives StringIndexOutOfBoundsException.
 */
package com.adventnet.mycomputer.common;

public class EncodeDecodeKey {
	public static String getEncodedMeetingKey(String systemID, String randomID) {
		return systemID + randomID + String.format("%02d", systemID.length());
	}

	/**
	 * Returns the system ID held in an encoded meeting key.
	 */
	public static String getDecodedShortMeetingKey(String encodedKey) {
		int end = encodedKey.length();
		int length = (encodedKey.charAt(end - 2) - '0') * 10 + (encodedKey.charAt(end - 1) - '0');
		return encodedKey.substring(0, length);
	}
}
