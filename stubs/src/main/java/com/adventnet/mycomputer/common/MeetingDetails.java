/*
 * Stand-in for the hosting server's MeetingDetails (com.adventnet.mycomputer.common): the topic
 * and agenda of a meeting, as PersistenceHandler.getMeetingDetails gives them to the relay.
 */
package com.adventnet.mycomputer.common;

public class MeetingDetails {
	public String topic;
	public String agenda;
}
