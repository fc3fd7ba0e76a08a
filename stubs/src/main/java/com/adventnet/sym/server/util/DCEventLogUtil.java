/*
 * Stand-in for the hosting server's event log (com.adventnet.sym.server.util.DCEventLogUtil):
 * each event added is written to this class's java.util.logging log.
 */
package com.adventnet.sym.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil {
	public static final Logger LOGGER = Logger.getLogger(DCEventLogUtil.class.getName());
	private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

	public static DCEventLogUtil getInstance() {
		return INSTANCE;
	}

	public void addEvent(int eventCode, String userName, Object details, String remarks, boolean flag) {
		LOGGER.log(Level.INFO, "Event " + eventCode + " by " + userName + ": " + remarks
				+ (details == null ? "" : " " + details) + (flag ? " (flagged)" : ""));
	}
}
