package com.zoho.meeting.common;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The participants of the meeting as the gateway announces them. Each entry of viewerList is a
 * String array of id, client type, IP address and e-mail.
 */
public class ViewerPool {

	/**
	 * Static, so every ViewerPool instance shares one list. Vector locks single calls only, so
	 * loops over it hold the list's lock for the whole walk.
	 */
	public static Vector viewerList = new Vector();

	private Logger logger;

	public ViewerPool(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Empties the pool.
	 */
	public static void reset() {
		viewerList.clear();
	}

	public void addNewViewer(String id, String clientType, String ipAddress, String email) {
		viewerList.add(new String[] { id, clientType, ipAddress, email });
		logger.log(Level.FINEST, "Participant added: " + id + " " + clientType + " " + ipAddress + " " + email);
	}

	public void removeViewer(String id) {
		synchronized (viewerList) {
			// Walks backwards so a removal does not shift the next entry past the index. Every
			// entry with the id is removed, duplicates included.
			for (int i = viewerList.size() - 1; i >= 0; i--) {
				if (((String[]) viewerList.get(i))[0].equals(id)) {
					viewerList.remove(i);
				}
			}
		}
		logger.log(Level.FINEST, "Participant removed: " + id);
	}

	/**
	 * @return one line per participant, its e-mail and IP address; "" when there is none
	 */
	public static String getViewerList() {
		StringBuffer sb = new StringBuffer();
		synchronized (viewerList) {
			for (int i = 0; i < viewerList.size(); i++) {
				String[] participant = (String[]) viewerList.get(i);
				if (sb.length() > 0) {
					sb.append('\n');
				}
				// Each entry must carry a non-null e-mail, since it is trimmed here.
				sb.append(participant[3].trim()).append(" (").append(participant[2]).append(')');
			}
		}
		return sb.toString();
	}
}
