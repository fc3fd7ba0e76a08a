/*
 * Queues viewer input and control messages and writes them as newline-terminated text commands
 * through a SocketUtility. run sends an initialization block, starts a KeyMouseEventThread, and
 * then loops: it flushes both queues, waits on outputNotifier, and flushes again after waking. Key
 * and mouse events go to keyMouseQueue under keyMouseLock, which is the same object as
 * outputNotifier. Mouse moves are collapsed into one pending position, which the 200 ms ticker, or
 * a following key or scroll event, turns into a queued event. Other messages go to miscQueue, and
 * each sender method adds one and notifies. Key and mouse data are written only while
 * keyMouseControl is true. A send failure stops the servicer and makes the viewer reconnect.
 */
package com.zoho.meeting.viewer;

import com.zoho.meeting.filetransfer.SocketUtility;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Servicing events from the viewer and updating events to the gateway
 */
public class OutputServicer implements Runnable, ConstantsViewer {
	
	/**
	 * Ticker period in milliseconds, so a pending mouse move is flushed at most five times per
	 * second.
	 */
	private static final int EVENT_UPDATE_INTERVAL = 200;
	private final Logger logger;
	private SocketUtility socketUtility;
	private UI ui;
	public Viewer viewer;
	/**
	 * Cleared by stop(true), by Bye.send and by the failure paths in run; the send loop exits once
	 * it is false.
	 */
	private boolean run;
	private String key;
	public String viewerEmail;
	public String connectionType = "DIFFCONN";
	public boolean shiftKeyPressed = false;
	public boolean controlKeyPressed = false;
	public boolean altKeyPressed = false;
	
	private String localhostIpAddress;
	private Object outputNotifier;
	
	/**
	 * Holds Data objects and is guarded by keyMouseLock. miscQueue is guarded by its own monitor.
	 */
	private List keyMouseQueue;
	public List miscQueue;
	private Object keyMouseLock;
	
	/**
	 * Only the latest pending move is kept. validMove marks it as not yet queued, and each later
	 * move overwrites it.
	 */
	private int moveX;
	private int moveY;
	private long moveTime;
	private boolean validMove;
	private boolean drag;
	/**
	 * Start point, mask and time of the current drag, captured by the first dragged event and
	 * replayed on release.
	 */
	private int dragStartX;
	private int dragStartY;
	private int dragStartMask;
	private long dragStartTime;
	private KeyMouseEventThread keyMouseEventThread;
	/**
	 * Every EVENT_UPDATE_INTERVAL it queues the pending move, if any, and wakes the sender only
	 * when there is something queued.
	 */
	private class KeyMouseEventThread implements Runnable {
		
		public boolean continueRunning = true;
		
		private void sendKeyMouseEvents() {
			
			synchronized (keyMouseLock) {
				if (validMove) {			
					// Mask 0 and click count 0 mark a plain move.
					MouseEvent me = new MouseEvent(moveX, moveY, 0, moveTime, 0);
					keyMouseQueue.add(me);				
					validMove = false;				
					// Legal while holding keyMouseLock because that lock is outputNotifier; the
					// nested synchronized block re-enters the same monitor.
					notifyOutgoingDataThread();
				} else {
					if (keyMouseQueue.size() != 0) {
						// This is to avoid sending traffic if there is nothing to send
						notifyOutgoingDataThread();
					}
				}
			}
		}
		
		public void run() {
			
			logger.log(Level.INFO, "Keyboard/mouse event handler thread started ...");
			
			while (continueRunning) {
				try {
					Thread.sleep(EVENT_UPDATE_INTERVAL);
					sendKeyMouseEvents();
				} catch (InterruptedException ie) {
					logger.log(Level.WARNING, "Keyboard/mouse event handler interrupted! Quitting ...", ie);
					break;
				}
			}
			
			logger.log(Level.INFO, "Keyboard/mouse event handler thread stopped.");
			
		}
		
	}
	
	/**
	 * When false, key and mouse events are still queued and cleared but never written. viewerID is
	 * appended to each CTRL message.
	 */
	boolean keyMouseControl = false;
	String viewerID = "";
	
	public OutputServicer(SocketUtility socketUtility, Logger logger, String key, String viewerEmail, UI ui, Viewer viewer) {
		
		outputNotifier = new Object();
		
		keyMouseQueue = new ArrayList();
		miscQueue = new ArrayList();
		// one lock with the notifier: the sender takes this lock while holding the notifier, and
		// sendKeyMouseEvents notifies while holding this lock
		keyMouseLock = outputNotifier;
		
		this.socketUtility = socketUtility;
		this.logger = logger;
		this.key = key;
		this.viewerEmail = viewerEmail;
		this.viewer = viewer;
		this.ui = ui;
		run = true;
		validMove = false;
		drag = false;
		logger.log(Level.SEVERE, "Event update interval: " + EVENT_UPDATE_INTERVAL + " milliseconds");
	}
	
	public void setUI(UI ui){
		this.ui = ui;
	}

	/**
	 * Sends all lines in one send call, for example "START\nVERSION M5\nKEY k\nCLIENT_TYPE
	 * JAVA\nIP_ADDRESS a\nEMAIL e\n" for the default connection type.
	 */
	private void sendInitInfo() throws IOException {

		logger.log(Level.SEVERE, "Sending initialization info ...");
		
		StringBuffer sb = new StringBuffer();
		// Only the default "DIFFCONN" type gets the START line, so setConnectionType must be
		// called before run to leave it out.
		if(connectionType.equals("DIFFCONN")) {
			sb.append("START\n");
		}
		sb.append("VERSION").append(" ").append("M5").append('\n');
		sb.append("KEY").append(" ").append(key).append('\n');
		sb.append("CLIENT_TYPE").append(" ").append("JAVA").append('\n');
		sb.append("IP_ADDRESS").append(" ").append(localhostIpAddress).append('\n');
		sb.append("EMAIL").append(" ").append(viewerEmail).append('\n');
		
		logger.log(Level.SEVERE, "Sending: '" + sb + "'");
		
		socketUtility.send(sb.toString());
		
	}
	
	/**
	 * Each message's wire form is its toString. send writes it directly, with no keyMouseControl
	 * check.
	 */
	protected abstract class Data {
		
		/**
		 * Return the string representation of this data
		 */
		public abstract String toString();
		
		/**
		 * Send this data to the output stream
		 */
		public void send() throws IOException {
			String s = this.toString();
			socketUtility.send(s);
		}
		
	}
	
	public class KeyEvent extends Data {
		
		private int code;
		private boolean pressed;
		private long time;
		private int extraKeys = 0;
		private String strtime = null;
		
		public KeyEvent(int code, boolean pressed, long time, int extraKeys) {
			this.code = code;
			this.pressed = pressed;
			this.time = time;
			this.extraKeys = extraKeys;
			this.strtime = null;
		}
		
		public KeyEvent(int code, boolean pressed, String strtime, int extraKeys) {
			this.code = code;
			this.pressed = pressed;
			this.strtime = strtime;
			this.extraKeys = extraKeys;
		}
				
		public String toString() {
			if(null != strtime) {
				// For example, code 65, pressed, time 1000 and extraKeys 0 give "K 0x41 D 1000
				// 0\n", with the hex digits in lower case.
				return "K 0x" + Integer.toHexString(code) + " " + (pressed ? 'D' : 'U') + " " + strtime + " " +  extraKeys + "\n";
			} else {
				return "K 0x" + Integer.toHexString(code) + " " + (pressed ? 'D' : 'U') + " " + time + " " +  extraKeys + "\n";
			}
		}
		
	}
	
	public class MouseEvent extends Data {
		
		private int x;
		private int y;
		private int mask;
		private long time;
		private int clickCount;
		
		public MouseEvent(int x, int y, int mask, long time, int clickCount) {
			// Coordinates are scaled by 100 over the zoom factor when the event is created, so the
			// zoom in effect at queue time is used. For example, zoom 50 and x 200 give 400.
			this.x = (int)(x*100/ui.getZoomFactor());
			this.y = (int)(y*100/ui.getZoomFactor());
			this.mask = mask;
			this.time = time;
			this.clickCount = clickCount;
		}
		
		public String toString() {
			return "M " + x + " " + y + " " + mask + " " + time + " " + clickCount + "\n";
		}
		
	}
	
	public class MouseScrollEvent extends Data {
		
		private int rotationCount;
		private long time;
		
		public MouseScrollEvent(int rotationCount, long time) {
			this.rotationCount = rotationCount;
			this.time = time;
		}
		
		public String toString() {
			return "MS " + rotationCount + " " + time + "\n";
		}
		
	}
	
	public class Echo extends Data {
		
		public Echo() {
		}
		
		public String toString() {
			return "ECHO\n";
		}
		
	}
	
	public class RefreshRequest extends Data {
		
		public RefreshRequest() {
		}
		
		public String toString() {
			return "REFRESH\n";
		}
		
	}
	
	public class ControlRequest extends Data {
		
		private String command;
		
		public ControlRequest(String command) {
			this.command = command;
		}
		
		public String toString() {
			// viewerID defaults to "", which leaves a trailing space before the newline.
			return "CTRL " + command + " " + viewerID + "\n";
		}
		
	}
	
	public class UnknownCommand extends Data {
		
		public UnknownCommand() {
		}
		
		public String toString() {
			return "UNKNOWN COMMAND\n";
		}
		
	}
	
	public class Bye extends Data {
		
		public Bye() {
		}
		
		public String toString() {
			return "BYE\n";
		}
		
		/**
		 * run is cleared before writing, so the loop does not flush again after this. If this
		 * write throws, run's catch block sees run as false and does not start a reconnect.
		 */
		public void send() throws IOException {
			
			/* This is to make the run flag false even before sending
			 * the bye command.
			 */
			OutputServicer.this.run = false;
			OutputServicer.this.logger.log(Level.FINEST, "Run is set");
			super.send();
		}
		
	}
	
	public class ImageBatchTime extends Data {
		
		private int imageBatchID;
		private long time;
		
		public ImageBatchTime(int imageBatchID, long time) {
			this.imageBatchID = imageBatchID;
			this.time = time;
		}
		
		public String toString() {
			return "IMAGETIME " + imageBatchID + " " + time + "\n";
		}
		
	}
	
	public class RoleChange extends Data {
		
		private String id;
		
		public RoleChange(String id) {
			this.id = id;
		}
		
		public String toString() {
			OutputServicer.this.logger.log(Level.FINEST, "ROLE_CHAGE " + id + "\n");
			return "ROLE_CHANGE " + id + "\n";
		}
		
	}
	
	/**
	 * A single queued event is sent as-is. Two or more are joined into one send after a "BULK KM
	 * n" header; three events give "BULK KM 3\n" followed by three lines. The queue is cleared in
	 * finally, so events are dropped rather than retried when a send throws. Misc messages are
	 * then sent one per call.
	 */
	private void sendOutgoingData() throws IOException {
		
		Data data;
		logger.log(Level.FINE, "Sending outgoing data ...");
		
		int queueSize = 0;
		synchronized (keyMouseLock) {
			queueSize = keyMouseQueue.size();
			if (1 == queueSize) {
				try {
					data = (Data)keyMouseQueue.get(0);
					String s = data.toString();
					if(keyMouseControl) {
						socketUtility.send(s);
					}
				} finally {
					keyMouseQueue.clear();
				}
			} else if (queueSize > 1) {
				StringBuffer bulkBuf = null;
				try {
					bulkBuf = new StringBuffer();
					bulkBuf.append("BULK KM ").append(queueSize).append("\n");
					for (Iterator i = keyMouseQueue.iterator(); i.hasNext(); ) {
						data = (Data)i.next();
						bulkBuf.append(data.toString());
					}
					if(keyMouseControl) {
						socketUtility.send(bulkBuf.toString());
					}
				} finally {
					keyMouseQueue.clear();
				}
			}
		}
		// Senders adding to miscQueue block until every queued message has been written.
		synchronized (miscQueue) {
			try {
				for (Iterator i = miscQueue.iterator(); i.hasNext(); ) {
					data = (Data)i.next();
					data.send();
				}
			} finally {
				miscQueue.clear();
			}
		}
		
	}
	
	/**
	 * notify wakes one waiter, and in the shown code only the run loop waits on outputNotifier.
	 */
	public void notifyOutgoingDataThread() {
		synchronized (outputNotifier) {
			outputNotifier.notify();
		}
	}
	
	public void sendEcho() {
		
		Echo echo = new Echo();
		synchronized (miscQueue) {
			miscQueue.add(echo);
		}
		notifyOutgoingDataThread();
		
	}
	
	public void sendUnknownCommandResponse() {
		
		UnknownCommand uc = new UnknownCommand();
		synchronized (miscQueue) {
			miscQueue.add(uc);
		}
		notifyOutgoingDataThread();
		
	}
	
	public void sendBye() {
		
		Bye bye = new Bye();
		synchronized (miscQueue) {
			miscQueue.add(bye);
		}
		notifyOutgoingDataThread();
		
	}
	
	public void switchPresenter(String id) {
		RoleChange roleChange = new RoleChange(id);
		synchronized (miscQueue) {
			miscQueue.add(roleChange);
		}
		notifyOutgoingDataThread();
	}
	
	public void sendImageBatchTime(int imageBatchID, long timeTaken) {
		
		ImageBatchTime ibt = new ImageBatchTime(imageBatchID, timeTaken);
		synchronized (miscQueue) {
			miscQueue.add(ibt);
		}
		notifyOutgoingDataThread();
		
	}
	
	public void requestRefresh() {
		
		RefreshRequest rr = new RefreshRequest();
		synchronized (miscQueue) {
			miscQueue.add(rr);
		}
		notifyOutgoingDataThread();
		
	}
	
	public void requestControl(String command) {
		
		ControlRequest cr = new ControlRequest(command);
		synchronized (miscQueue) {
			miscQueue.add(cr);
		}
		notifyOutgoingDataThread();
		
	}

	/**
	 * On a lost connection no BYE is attempted; run is cleared and the waiting loop is woken so it
	 * can exit. Otherwise a Bye is queued and clears run when it is sent.
	 */
	public void stop(boolean connectionLost) {
		if (connectionLost) {
			run = false;
			notifyOutgoingDataThread();
		} else {
			sendBye();
		}
	}
	
	public void stop() {
		stop(false);
	}
	
	public boolean isRunning() {
		return run;
	}
	
	public void newMouseMovedEvent(int x, int y, long time) {
		synchronized (keyMouseLock) {
			validMove = true;
			moveX = x;
			moveY = y;
			moveTime = time;
		}
	}
	
	/**
	 * Only the drag start is recorded, and intermediate positions are not queued. A pending move
	 * is discarded.
	 */
	public void newMouseDraggedEvent(int x, int y, int mask, long time) {
		synchronized (keyMouseLock) {
			validMove = false;
			if (!drag) {
				dragStartX = x;
				dragStartY = y;
				dragStartMask = mask;
				dragStartTime = time;
				drag = true;
			}
		}
	}
	
	/**
	 * Click count 1 marks a press, 2 a double click, and 0 a release or move.
	 */
	public void newMousePressedEvent(int x, int y, int mask, long time) {
		synchronized (keyMouseLock) {
			validMove = false;
			
		
			MouseEvent me = new MouseEvent(x, y, mask, time, 1);
			keyMouseQueue.add(me);
			
		}
	}
	
	/**
	 * After a drag, three events are queued: the start point with the start mask, a move to the
	 * release point with the start mask, and then the release itself. Dragging from (10,10) to
	 * (50,60) therefore sends two events at (50,60) after the one at (10,10).
	 */
	public void newMouseReleasedEvent(int x, int y, int mask, long time) {
		synchronized (keyMouseLock) {
			if (drag) {
				MouseEvent dragStartEvent = new MouseEvent(dragStartX, dragStartY, dragStartMask, dragStartTime, 0);
				keyMouseQueue.add(dragStartEvent);
				MouseEvent moveEvent = new MouseEvent(x, y, dragStartMask, time, 0);
				keyMouseQueue.add(moveEvent);
				drag = false;
			}
			MouseEvent me = new MouseEvent(x, y, mask, time, 0);
			keyMouseQueue.add(me);
		}
	}
	
	public void newMouseDoubleClickEvent(int x, int y, int mask, long time) {
		synchronized (keyMouseLock) {
			validMove = false;
			MouseEvent me = new MouseEvent(x, y, mask, time, 2);
			keyMouseQueue.add(me);
		}
	}
	
	public void newMouseScrollEvent(int rotationCount, long time) {
		
		synchronized (keyMouseLock) {
			// A pending move is queued first so the scroll is applied at the pointer's latest
			// position.
			if (validMove) {
				// Send the last move
				MouseEvent me = new MouseEvent(moveX, moveY, 0, moveTime, 0);
				keyMouseQueue.add(me);
				validMove = false;
			}
			MouseScrollEvent me = new MouseScrollEvent(rotationCount, time);
			keyMouseQueue.add(me);
		}
		
	}
	
	public void newKeyEvent(int code, boolean pressed, long time, int extrakeys) {
		synchronized (keyMouseLock) {
			// The pending move is queued ahead of the key so the receiver sees them in input
			// order.
			if (validMove) {
				// Send the last move
				MouseEvent me = new MouseEvent(moveX, moveY, 0, moveTime, 0);
				keyMouseQueue.add(me);
				validMove = false;
			}
			KeyEvent ke = new KeyEvent(code, pressed, time, extrakeys);
			keyMouseQueue.add(ke);
		}
	}
	
	public void newKeyEvent(int code, boolean pressed, String time, int extrakeys) {
		synchronized (keyMouseLock) {
			if (validMove) {
				// Send the last move
				MouseEvent me = new MouseEvent(moveX, moveY, 0, moveTime, 0);
				keyMouseQueue.add(me);
				validMove = false;
			}
			KeyEvent ke = new KeyEvent(code, pressed, time, extrakeys);
			keyMouseQueue.add(ke);
		}
	}
	
	/**
	 * If initialization fails, run is cleared and the reconnect path runs, so the send loop is
	 * skipped.
	 */
	public void run() {
		try {
			InetAddress ia = socketUtility.getLocalAddress();
			localhostIpAddress = ia.getHostAddress();			
			sendInitInfo();
			
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "Problem while sending initialization info", ioe);
			run = false;
			System.out.println("OutputServicer run method called");
						
			// stop() here only queues a Bye, since no send loop is running. isReconnecting is true
			// only for the duration of viewer.reconnect().
			ui.gatewayConnectionBroken();
			stop();
			keyMouseControl = false;
			ui.setDefaultReqCtrlButton();
			viewer.isReconnecting = true;
			viewer.setRunningUI(this.ui);
			viewer.reconnect();
			viewer.isReconnecting = false;
		}
		if(run) {
			
			KeyMouseEventThread keyMouseEventThread = new KeyMouseEventThread();
			try {
				new Thread(keyMouseEventThread, "KeyMouseEventThread").start();
				
				while (run) {
					synchronized (outputNotifier) {
						// what was queued while this thread was not waiting got no notification
						sendOutgoingData();
						logger.log(Level.FINE, "Waiting for output data notification ...");
						// wait releases the monitor, so producers holding keyMouseLock (the same
						// object) can enqueue and notify. A spurious wakeup only causes an extra
						// flush.
						outputNotifier.wait();
						logger.log(Level.FINE, "Output data notification received ...");
						// After stop(true) wakes the loop, nothing more is sent.
						if (run) {
							sendOutgoingData();
						}
					}
				}
				logger.log(Level.SEVERE, "Output servicer is closed");
			} catch (Exception e) {
				// run is already false after a Bye or stop(true), so a failure during shutdown
				// does not trigger a reconnect.
				if (run) {
					logger.log(Level.SEVERE, "Problem in output servicer", e);
					run = false;
					ui.gatewayConnectionBroken();
					stop();	
					keyMouseControl = false;
					ui.setDefaultReqCtrlButton();
					viewer.isReconnecting = true;
					viewer.setRunningUI(this.ui);
					viewer.reconnect();
					viewer.isReconnecting = false;
				}
			} finally {
				// The ticker exits after its current sleep.
				keyMouseEventThread.continueRunning = false;
			}
		}
	}
	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}
}
