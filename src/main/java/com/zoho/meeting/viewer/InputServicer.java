/*
 * Runs the receiving side of a viewer's gateway connection on its own thread. run() first reads a
 * fixed sequence of handshake lines, then showUI() reads one text command per line and passes each
 * to processCommand() until the run flag is cleared or reading fails. Commands update the UI
 * (image tiles, cursor, resolution, share and session state), the ViewerPool, the system clipboard
 * and the control flag outputServicer.keyMouseControl, and some replies go back through the
 * OutputServicer. Binary payloads follow their command line on the same stream and are read by
 * readPayload() with the length that the line announces. A failed read, a BYE, or a RECONNECT
 * LATER reply to the handshake tears down the listeners and the output side and asks the Viewer to
 * reconnect.
 */
package com.zoho.meeting.viewer;

import com.zoho.meeting.common.SendFeedBack;
import com.zoho.meeting.filetransfer.SocketUtility;
import com.zoho.meeting.common.ViewerPool;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Implements Runnable so that the handshake and the command loop run off the caller's thread. The
 * run flag is the only stop signal, and it is checked only between commands.
 */
public class InputServicer 
	implements Runnable, ConstantsViewer
{
	private ViewerPool viewerPool;
	private final Logger logger;
	private SocketUtility socketUtility;
	private OutputServicer outputServicer;
	private UI ui;
	/**
	 * Guard for showUI's loop. The constructor and a successful handshake set it true. stop(), any
	 * rejected handshake and showUI's finally block clear it.
	 */
	private boolean run;
	private long count; // number of commands received
	private Viewer viewer;
	/**
	 * Cursor images drawn for cursor kinds 1, 3 and 4 of a CUR command while this viewer does not
	 * hold control.
	 */
	private ImageIcon imgCur1;
	private ImageIcon imgCur3;
	private ImageIcon imgCur4;
	
	private long systemID;
	private long viewerID;
	private String topic;
	private String presenterEmail;
	private String setRequestControl;
	private String chatURL;
	
	/**
	 * Id from the latest IMAGETIME line. 0 means no batch timing is pending, so FINISHED skips the
	 * report.
	 */
	private int imageBatchID;
	/**
	 * Clock time in milliseconds when the IMAGETIME line arrived; FINISHED subtracts it from the
	 * current time.
	 */
	private long imageBatchStartTime;
	
	private String chatServer;
	private String wmsServer;
	
		
	public InputServicer(SocketUtility socketUtility, Logger logger,
			OutputServicer outputServicer, UI ui, Viewer viewer)
	{
		this.socketUtility = socketUtility;
		this.logger = logger;
		this.outputServicer = outputServicer;	
		this.ui = ui;
		this.viewer = viewer;
		InitCurImage();
		// Lets showUI's loop start; getInitInfo clears it again if the gateway rejects the
		// handshake.
		run = true;
		viewerPool = new ViewerPool(logger);
		ViewerPool.reset();
	}
	
	private void InitCurImage()
	{
		// These resources are looked up through the class loader, so the paths have no leading
		// slash, unlike the control-button icons that are loaded with getClass().getResource.
		URL cursurPath1 = getClass().getClassLoader().getResource("resources/images/viewer/cursor.png");		
		imgCur1 = new ImageIcon(cursurPath1);
		
		URL cursurPath3 = getClass().getClassLoader().getResource("resources/images/viewer/idc_hand.png");		
		imgCur3 = new ImageIcon(cursurPath3);
		
		URL cursurPath4 = getClass().getClassLoader().getResource("resources/images/viewer/idc_appstarting.png");		
		imgCur4 = new ImageIcon(cursurPath4);
	}
	
	/**
	 * This function reads the initialization info from the gateway server,
	 * and sets the various members with this information we read.
	 * <p>
	 * <b>Note:</b> This function should always be called first, before any other
	 * communication with the gateway server is started.
	 * <p>
	 * Sample initialization info:
	 * <pre>
	 * OK									- Gateway accepted connection
	 * SYSTEM ID: 1210						- system ID
	 * TOPIC: topic                     	- topic
	 * PRESENTER: presenter email       	- presenter
	 * </pre>
	 * @throws IOException on communication error
	 */
	private void getInitInfo() throws IOException
	{
		logger.log(Level.SEVERE,"Reading initialization info ...");
		// Handshake lines are read in a fixed order: status, system id, role, chat server, WMS
		// server, topic, presenter, request-control setting, chat URL, viewer id. Each value is
		// its line with a fixed-length prefix cut off, using the LEN_ constants from
		// ConstantsViewer.
		String str = socketUtility.readLine();
		logger.log(Level.SEVERE,"Response: '"+str+"'");
		if (str.equals("OK")) 
		{
			logger.log(Level.SEVERE,"Connection accepted!");
			str = socketUtility.readLine();
			systemID = Long.parseLong(str.substring(LEN_SYSTEM_ID));
			logger.log(Level.SEVERE,"System ID: "+systemID);
			
			str = socketUtility.readLine();
			// Any role other than VIEWER ends the handshake with run cleared, so the remaining
			// lines are not read and showUI's loop is never entered.
			if (!"VIEWER".equals(str.substring(LEN_ROLE)))
			{
				logger.log(Level.SEVERE,"Only VIEWER role is acceptable. Role received was: '"+ str.substring(LEN_ROLE)+"'");
				run = false;
				return ;
			}
			
			str = socketUtility.readLine();
			chatServer = str.substring(LEN_CHAT_SERVER);
			logger.log(Level.SEVERE,"Chat Server: " + chatServer);
			
			str = socketUtility.readLine();
			wmsServer = str.substring(LEN_WMS_SERVER);
			logger.log(Level.SEVERE,"WMS Server: " + wmsServer);
			
			str = socketUtility.readLine();
			topic = str.substring(LEN_TOPIC);
			logger.log(Level.SEVERE,"Topic: "+topic);
			
			str = socketUtility.readLine();
			presenterEmail = str.substring(LEN_PRESENTER);
			logger.log(Level.SEVERE,"Presenter: "+presenterEmail);
			
			// The presenter goes into the pool before this viewer, with a fixed id and type and
			// the presenter's email tagged "(Presenter)".
			viewerPool.addNewViewer("12345","AGENT","127.0.0.1",presenterEmail+"(Presenter)");
			
			str = socketUtility.readLine();
			setRequestControl = str.substring(LEN_SET_REQ_CTRL);
			logger.log(Level.SEVERE,"SET_REQ_CTRL: "+setRequestControl);
			
			str = socketUtility.readLine();
			chatURL = str.substring(LEN_CHAT_URL);
			logger.log(Level.SEVERE,"CHAT_URL : " +chatURL);	
			ui.chatURL = chatURL;
									
			str = socketUtility.readLine();
			viewerID = Long.parseLong(str.substring(LEN_VIEWER_ID));
			logger.log(Level.SEVERE,"Viewer ID: "+viewerID);
			
			// The id is also kept as the unparsed string, and CTRL commands compare against that
			// string. An id sent as "007" therefore matches only "007" and not "7", although both
			// parse to 7.
			outputServicer.viewerID = str.substring(LEN_VIEWER_ID);
			
			viewerPool.addNewViewer(outputServicer.viewerID,"JAVA",viewer.getIpAddress(),viewer.getEmailAddress());
			run = true;
		}
		else if ("INVALID VERSION".equals(str)) 
		{
			logger.log(Level.SEVERE,"Gateway Server rejected connection: '"+str+"'");
			run = false;
			JOptionPane.showMessageDialog(null,"Client version (M5) is not compatible with the gateway server! Please clear your browser cache and try again. If this problem persists, please contact the Administrator.", "Connection error", JOptionPane.ERROR_MESSAGE);
		}
		else if ("INVALID KEY".equals(str)) 
		{
			logger.log(Level.SEVERE,"Gateway Server rejected connection: '"+str+"'");
			run = false;
			JOptionPane.showMessageDialog(null,"Access key supplied is invalid! Please try again with the correct key, or contact the Administrator.", "Connection error", JOptionPane.ERROR_MESSAGE);
		}
		else if ("INVALID CLIENT_TYPE".equals(str)) 
		{
			logger.log(Level.SEVERE,"Gateway Server rejected connection: '"+str+"'");
			run = false;
			JOptionPane.showMessageDialog(null,"Client type (JAVA) is not supported by this gateway server. Please contact the Administrator.", "Connection error", JOptionPane.ERROR_MESSAGE);
		}
		else if ("RECONNECT LATER".equals(str)) 
		{
			// Unlike the other rejections, this runs the same teardown as a broken connection:
			// stop reading, drop control, reset the button, deregister listeners, stop the output
			// side, then reconnect. isReconnecting stays true until reconnect and agentActive
			// return.
			logger.log(Level.SEVERE,"Gateway Server rejected connection: '"+str+"'");
			run = false;
			ui.gatewayConnectionBroken();
			this.stop();
			outputServicer.keyMouseControl = false;//After reconnection control should be set to disable 
			ui.setDefaultReqCtrlButton();
			ui.deregisterListeners();
			outputServicer.stop();
			viewer.isReconnecting = true;
			viewer.setRunningUI(ui);
			viewer.reconnect();
			ui.agentActive();
			viewer.isReconnecting = false;					
		}
		else if ("DUPLICATE CLIENT".equals(str)) 
		{
			logger.log(Level.SEVERE,"Gateway Server rejected connection: '"+str+"'");
			run = false;
			JOptionPane.showMessageDialog(null,"Access key supplied is already in use! Please try again with the correct key, or contact the Administrator.", "Connection error", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			logger.log(Level.SEVERE,"Unknown response from Gateway Server: '"+str+"'");
			run = false;
		}
	}
	
	/**
	 * Inflates a GZIP byte array into a new array, using a work buffer sized to the compressed
	 * length. Read errors after the header are logged, and the bytes inflated up to that point are
	 * returned.
	 */
	private byte[] decompressImage(byte[] buff) throws IOException
	{
		logger.log(Level.INFO,"Decompressing image, size: "+buff.length);
		
		ByteArrayInputStream bais = new ByteArrayInputStream(buff);
		// The constructor reads the GZIP header, so input that is not GZIP data fails here with an
		// IOException, before the try block is entered.
		GZIPInputStream gis = new GZIPInputStream(bais);		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();	
		
		try 
		{			
			byte[] temp = new byte[buff.length];
			int count=0;
			int start=0;
			while ((count=gis.read(temp, start, temp.length))!=-1)
			{
				baos.write(temp, start, count);
			}			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Decompress Image error - ",e);			
		} 
		finally
		{
			bais.close();
			gis.close();
			baos.close();		
		}
		
		// toByteArray still works after close, because closing a ByteArrayOutputStream has no
		// effect.
		byte[] res = baos.toByteArray();
		logger.log(Level.INFO,"Decompressed image successfully, size: "+res.length);
		return res;
	}
	
	/**
	 * Checks whether the security manager, if there is one, allows access to the system clipboard.
	 * @return true if the system clipboard may be accessed
	 */
	private static boolean hasClipboard(){    
		SecurityManager sm = System.getSecurityManager();
		try{
			if (sm != null) { sm.checkPermission(new java.awt.AWTPermission("accessClipboard")); } 
				return true;
			}
		catch(SecurityException se){ 	        
			return false;
		}    	
	}
        
    /**
      * Puts the specified String data into the clipboard.
    *   @param str String to be placed in the System Clipboard
    */ 
    public static void setString(String str) {    	
    	if (hasClipboard()){ 	
    		StringSelection ss = new StringSelection(str); 
    		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    		// The selection is passed as its own clipboard owner.
    		clipboard.setContents(ss, ss); 
    	}
    }
	
	private void processCommand(String str) throws IOException, OutOfMemoryError
	{		
		// Counts every line read, including lines that are ignored or rejected below.
		count++;
		if (str.startsWith("IMAGEDATA LENGTH"))
		{  
			String strImgFormat = "JPEG";
			
			// Exactly six tokens must follow the prefix: payload length, x1, y1, x2, y2 and a
			// compression name. For example, "IMAGEDATA LENGTH 5120 0 0 100 80 c" reads 5120 bytes
			// for the rectangle from (0,0) to (100,80) and passes "c" through unchanged.
			StringTokenizer st = new StringTokenizer(str.substring("IMAGEDATA LENGTH".length()));
			if (st.countTokens() != 6)
			{
				logger.log(Level.FINE,"Invalid token count in image command: "+st.countTokens());
				return;
			}
			
			byte[] imageBuff;
        	int len= 0;
   			int x1= 0;
   			int x2= 0;
   			int y1= 0;
   			int y2= 0;
   			String strCompression = null;
			
   			len = Integer.parseInt(st.nextToken());
   			x1 = Integer.parseInt(st.nextToken());
   			y1 = Integer.parseInt(st.nextToken());
   			x2 = Integer.parseInt(st.nextToken());
   			y2 = Integer.parseInt(st.nextToken());
   			strCompression = st.nextToken();
   			
   			// The payload follows the command line on the same stream. It must be consumed before
   			// the next readLine, or its bytes would be read as commands.
   			imageBuff = readPayload(len);
			
			ui.newImage(imageBuff, x1, y1, x2, y2, strCompression);
		}
		else if (str.startsWith("CLIP"))
		{
			logger.log(Level.INFO,"CLIP data received...");
			StringTokenizer st = new StringTokenizer(str.substring("CLIP".length()));
			
			int length = 0;
			
			// A CLIP line carries one token, the byte length of the text that follows. A missing
			// token throws NoSuchElementException, which showUI handles as a broken connection.
			length = Integer.parseInt(st.nextToken());
    		
			logger.log(Level.INFO,"CLIP data length is ... "+length);
			
			byte[] clipData = readPayload(length);
						
			// The bytes are decoded with the Cp1252 charset. The text reaches the system clipboard
			// only if hasClipboard allows it; otherwise it is dropped.
			String clipStrData = new String(clipData,"Cp1252");
			logger.log(Level.INFO,"CLIP data str ... "+clipStrData);
			
			setString(clipStrData);			
		}
		// Multi Monitor commands are only logged
		else if (str.startsWith("NUMOFMONITORS")) 
		{
			logger.log(Level.FINE,"Multimonitor command received!");
			// Not doing anything
		}						

		else if (str.startsWith("SHARE_MONITOR")) 
		{
			logger.log(Level.FINE,"Multimonitor command received!");
			// Not doing anything
		}						
				
		else if (str.startsWith("CUR_MONITOR")) 
		{
			logger.log(Level.FINE,"Multimonitor command received!");
			// Not doing anything
		}

		else if (str.startsWith("CUR")) 
		{
			StringTokenizer st = new StringTokenizer(str.substring("CUR".length()));
			int x = 0;
			int y = 0;		
			int cursorKind = 0;
			// At least three tokens are needed: x, y and a cursor kind. Any extra tokens are
			// ignored.
			if (st.countTokens() < 3)
			{
				logger.log(Level.FINE,"Invalid token count in cursor command: "+st.countTokens());
				return;
			}
			x = Integer.parseInt(st.nextToken());
			y = Integer.parseInt(st.nextToken());
			cursorKind = Integer.parseInt(st.nextToken());
			
			if (!outputServicer.keyMouseControl)//if not control let the cursor draw in the UI. if in control all the cursor handled in the UI class
			{
				// Kinds other than 1, 3 and 4 leave only the default cursor, with no image drawn.
				ui.setDefaultCursor();
				if(cursorKind==1)
					ui.drawCursor(x, y, imgCur1);
				else if(cursorKind==3)
					ui.drawCursor(x, y, imgCur3);
				else if(cursorKind==4)
					ui.drawCursor(x, y, imgCur4);
			}
			else
			{				
				ui.passCursorVal(cursorKind);
			}
		}

		else if (str.equals("FINISHED"))
		{
			if (imageBatchID != 0)//for old gwy version, imgTime will not be sent and imgBatchID will be 0, in that case we should
				// not report this to gwy as it cud populate bad data in Admin page
			{
				// Example: IMAGETIME arrives at clock 1000 ms and FINISHED at 1250 ms, so 250 ms
				// is reported for the batch id.
				long imgBatchTime = System.currentTimeMillis() - imageBatchStartTime;
				outputServicer.sendImageBatchTime(imageBatchID, imgBatchTime);
				imageBatchID = 0; //reset after reporting
			}
			
			ui.imageBatchComplete();
		}
		else if (str.startsWith("IMAGETIME")) // IMAGETIME 0012345
		{
			try {
				imageBatchID = Integer.parseInt(str.substring(LEN_IMAGE_TIME+1)); // adding one here so that space is skipped
			}
			catch(NumberFormatException nfe) {
				nfe.printStackTrace();
				// just to be on the safe side, put some nonzero value so the batch still gets reported
				imageBatchID = 100;
			}
			// The start time is recorded even when the id could not be parsed.
			imageBatchStartTime = System.currentTimeMillis();
		}
		else if (str.startsWith("RES"))
		{
			// The whole line is tokenized, so the first token is the command name itself. "RES
			// 1280 800" skips "RES" and sets a 1280x800 resolution.
			StringTokenizer st = new StringTokenizer(str);
			if (st.countTokens() < 3)
			{
				logger.log(Level.SEVERE,"Invalid token count in resolution command: "+st.countTokens());
				return;
			}
			st.nextToken();
			int w = Integer.parseInt(st.nextToken());
			int h = Integer.parseInt(st.nextToken());	
			ui.newResolution(w, h);
		}
		else if (str.startsWith("CTRL"))
		{
			
			String ViewerID = "";
			StringTokenizer st = new StringTokenizer(str);
			// A control line must have exactly three tokens: the command name, the target viewer
			// id, and ACCEPT, REJECT or REVOKE. Any other action word is silently ignored.
			if (st.countTokens() == 3)
			{
				st.nextToken();
				ViewerID = st.nextToken();
				System.out.println("VIEWERID is >>>>>>>>>> "+ ViewerID);  		
				String ctrlString = st.nextToken();
				if (ctrlString.equals("ACCEPT")) 
				{
					try
					{
						logger.log(Level.SEVERE,"Inside ACCEPT");  
						System.out.println("OutputServicer VIEWERID is -------- " + outputServicer.viewerID);
						// Every viewer receives control replies; only the viewer whose id matches
						// acts on them.
						if (ViewerID.equals(outputServicer.viewerID)) 
						{															
							System.out.println("---------- My ViewerID");
							JOptionPane.showMessageDialog(null,"You can now control the remote desktop you are viewing", viewer.getProductName(), JOptionPane.INFORMATION_MESSAGE);
							outputServicer.keyMouseControl = true;
							/* Send the viewer's caps lock, num lock and scroll lock states to the presenter
							 * before keyboard input is passed through, so both sides stay consistent.
							 **/		
							try
							{
								int code = 0; 
								Toolkit tk = Toolkit.getDefaultToolkit();
								// Each lock key's mapped code is sent as a press and then a
								// release. The last argument is 1 when the key is on here and 0
								// when it is off. A key with no entry in WIN_KEY_MAP is skipped.
								boolean lockKeyOn = tk.getLockingKeyState(KeyEvent.VK_CAPS_LOCK);								
								String winKeyCodeStr = (String) EventHandler.WIN_KEY_MAP.get("" + KeyEvent.VK_CAPS_LOCK);
								if(winKeyCodeStr != null)
								{	
									// The first two characters of the mapped value are dropped and
									// the rest is parsed as hexadecimal, so a value "0x14" gives
									// code 20.
									code = Integer.parseInt(winKeyCodeStr.substring(2), 16); 
									if(true == lockKeyOn)									
									{										
										outputServicer.newKeyEvent(code, true, "00000", 1);
										outputServicer.newKeyEvent(code, false, "00000", 1);									
									}
									else
									{										
										outputServicer.newKeyEvent(code, true, "00000", 0);
										outputServicer.newKeyEvent(code, false, "00000", 0);										
									}									
								}
								lockKeyOn = tk.getLockingKeyState(KeyEvent.VK_NUM_LOCK);								
								winKeyCodeStr = (String) EventHandler.WIN_KEY_MAP.get("" + KeyEvent.VK_NUM_LOCK);
								if(winKeyCodeStr != null)
								{	
									code = Integer.parseInt(winKeyCodeStr.substring(2), 16);
									if(true == lockKeyOn)									
									{  
										outputServicer.newKeyEvent(code, true, "00000", 1);
										outputServicer.newKeyEvent(code, false, "00000", 1);
									}
									else
									{										
										outputServicer.newKeyEvent(code, true, "00000", 0);
										outputServicer.newKeyEvent(code, false, "00000", 0);
									}									
								}
								lockKeyOn = tk.getLockingKeyState(KeyEvent.VK_SCROLL_LOCK);								
								winKeyCodeStr = (String) EventHandler.WIN_KEY_MAP.get("" + KeyEvent.VK_SCROLL_LOCK);
								if(winKeyCodeStr != null)
								{	
									code = Integer.parseInt(winKeyCodeStr.substring(2), 16);
									if(true == lockKeyOn)									
									{  
										outputServicer.newKeyEvent(code, true, "00000", 1);
										outputServicer.newKeyEvent(code, false, "00000", 1);
									}
									else
									{										
										outputServicer.newKeyEvent(code, true, "00000", 0);
										outputServicer.newKeyEvent(code, false, "00000", 0);
									}									
								}
							}
							catch(Exception ex)
							{ 
								ex.printStackTrace();
							}
							// Only the viewer given control switches its button and hides the remote cursor.
							ui.requestcontrolButton.setToolTipText("Giveup Control");
							ui.requestcontrolButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/ControlInactive.png")));
							ui.requestcontrolButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/ControlInactive_C.png")));
							ui.drawCursor(-1, -1);//after getting control then not have cursor till new cursor commands comes. 
						}
					}
					catch(Exception ex)
					{
						logger.log(Level.SEVERE,"Exception occured while trying to get the locking key status!");
						ex.printStackTrace();
					}
				}
				else if (ctrlString.equals("REJECT")) 
				{
					// A rejection addressed to another viewer is ignored.
					if (ViewerID.equals(outputServicer.viewerID)) 
					{
						logger.log(Level.SEVERE,"Inside REJECT");
						JOptionPane.showMessageDialog(null,"Your request for controlling the remote desktop has been rejected by the presenter", viewer.getProductName(), JOptionPane.INFORMATION_MESSAGE);	
						ui.setDefaultReqCtrlButton();
					}
				}
				else if (ctrlString.equals("REVOKE")) 
				{
					logger.log(Level.SEVERE,"Inside REVOKE");  
					if (ViewerID.equals(outputServicer.viewerID)) 
					{
						JOptionPane.showMessageDialog(null,"Your control over the remote desktop has been revoked by the presenter", viewer.getProductName(), JOptionPane.INFORMATION_MESSAGE);
						// Clearing control means later CUR commands are drawn locally again.
						outputServicer.keyMouseControl = false;
						ui.setDefaultReqCtrlButton();		
										
					}
					

				}

			}
			else
			{
				logger.log(Level.FINE,"Invalid token count in Control command: "+st.countTokens());
			}
		}
		else if (str.startsWith("VIEWER CONNECTED"))
		{
		  newViewerConnected(str);
		  logger.log(Level.INFO,"Viewer Connected >> "+str);
		}
		else if (str.startsWith("VIEWER DISCONNECTED"))
		{
		  
		  // Expects "VIEWER DISCONNECTED <id>", with the id as the third space-separated token. A
		  // shorter line throws ArrayIndexOutOfBoundsException, which showUI treats as a broken
		  // connection.
		  String[] token = str.split(" ");
		  viewerPool.removeViewer(token[2]);
		  logger.log(Level.INFO,"Viewer Disconnected >> "+token[2]);
		  
		}
		else if (str.equals("ECHO"))
		{
			logger.log(Level.INFO,"Echo notification received!");
			outputServicer.sendEcho();
		}
		else if (str.equals("SHARE START"))
		{
			logger.log(Level.INFO,"Sharing enabled!");
			ui.startShare();
			// Starting or stopping a share both drop any granted control and reset the
			// request-control button.
			outputServicer.keyMouseControl = false;
			ui.setDefaultReqCtrlButton();			
		}
		else if (str.equals("SHARE STOP"))
		{
			logger.log(Level.INFO,"Sharing disabled!");
			ui.stopShare();
			outputServicer.keyMouseControl = false;
			ui.setDefaultReqCtrlButton();			
		}
		else if (str.equals("SESSION STARTED"))
		{
			logger.log(Level.INFO,"Agent active!");
			ui.agentActive();
		}
		else if (str.equals("SESSION ENDED"))
		{
			logger.log(Level.INFO,"Agent inactive!");
			ui.agentInactive();
			outputServicer.keyMouseControl = false;
			ui.setDefaultReqCtrlButton();
		}
		else if (str.equals("STOPMEET"))
		{
			logger.log(Level.INFO,"Agent inactive!");
			ui.agentInactive();
			outputServicer.keyMouseControl = false;
			ui.setDefaultReqCtrlButton();
			// Does what SESSION ENDED does, then shuts the whole viewer down.
			viewer.shutdownViewer();
		}
		else if (str.equals("BYE"))
		{
			// Throwing ends the loop. showUI's Exception handler then runs the reconnect sequence
			// if the output side is still running, and its finally block stops everything.
			throw new RuntimeException("Gateway said bye");
		}
		else if(str.startsWith("ROLE_CHANGE"))
		{
			// The local address of the gateway socket is passed to the agent installer.
			InetAddress ina = socketUtility.getLocalAddress();
			String localhostIpAddress = ina.getHostAddress();
			// On Windows, an applet installs the presenter agent, ends this viewer and closes the
			// browser. A non-applet viewer changes role in place, as on Mac and Linux.
			if(true == isWindows(logger))
			{
				// As an applet, the presenter agent is installed locally; otherwise the viewer changes role itself.
				if(viewer.isApplet())
				{					
					InstallAgent ia = new InstallAgent(viewer.getGatewayHost(),viewer.getWebServerPort(),viewer.getMeetingKey(),viewer.getGatewayPort(),viewer.isSSLEnabled(), localhostIpAddress, viewer.getEmailAddress());					
					ia.startInstall();
					viewer.shutdownViewer();// for stopmeeting										
					ui.convertToPresenter();//to avoid "Request Control"
					viewer.closeBrowser();		
				}
				else
				{					
					viewer.roleChange();									
				}
				
			}
			else if((true == isMac(logger)) ||(true == isLinux(logger)))
			{				
				viewer.roleChange();
			}
			else
				JOptionPane.showMessageDialog(null, "Currently Presenter support is not on this Operating System !", "Alert", JOptionPane.ERROR_MESSAGE);
			
		}
		else if (str.equals("UNKNOWN COMMAND"))
		{
			// This gateway reply is only logged, so it never reaches the final branch and is not
			// answered with another unknown-command response.
			logger.log(Level.SEVERE,"WARNING: Gateway could not understand the command sent previously!");
		}
		else if(str.startsWith("SEND_LOGS")){
			// The feedback body is the meeting details followed by the contents of logFile0.log
			// and then logFile1.log.
			SendFeedBack.sendFB(
					"VIEWER", 
					"Send Logs",
					"\n----- Meeting Details -----\n\n"+
						viewer.getMeetingDetails()+"\n"+
					"-------------------------\n"+
					SendFeedBack.getLogContent("logFile0.log")+
					SendFeedBack.getLogContent("logFile1.log"), 
					viewer.getMeetingKey(),
					viewer.getEmailAddress());
		}
		else
		{
			logger.log(Level.INFO,"WARNING: Unknown command!"+str);
			// Any other line is answered, so the gateway learns that it was not understood.
			outputServicer.sendUnknownCommandResponse();
		}
	}
	
	/**
	 * Reads a payload of the announced length from the gateway in chunks,
	 * so that memory grows only with the data actually received.
	 */
	private byte[] readPayload(int length) throws IOException
	{
		// A negative length throws IOException, which ends showUI's loop through its Exception
		// handler.
		if (length < 0)
		{
			throw new IOException("Invalid payload length: " + length);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The buffer holds at most 8192 bytes. A length of 0 gives an empty buffer and an empty
		// result, with no read at all.
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			// Only the last, shorter piece gets its own array of exact size, so each readImage
			// call is given exactly the bytes still wanted. For 20000 bytes this reads 8192, 8192
			// and then 3616.
			byte[] part = (n == chunk.length) ? chunk : new byte[n];
			socketUtility.readImage(part);
			baos.write(part, 0, n);
			remaining -= n;
		}
		return baos.toByteArray();
	}
	
	private void newViewerConnected(String cmdString) {
	  
      // Expects "VIEWER CONNECTED <id> <type> <ip> <email...>". Every token from the sixth on is
      // joined into the email, with a space before each, so the tokens "a b" give " a b" and no
      // tokens give "". A line with fewer than five tokens throws ArrayIndexOutOfBoundsException.
      String[] cmdToken = cmdString.split(" ");
      
      int len = cmdToken.length;
      String emailID = "";
      
      for(int i = 5;i<len;i++)
      {
        emailID = emailID + " " + cmdToken[i];  
      }
      
      logger.log(Level.FINEST, "G     :"+cmdString);
      
      viewerPool.addNewViewer(cmdToken[2], cmdToken[3], cmdToken[4], emailID);
      
    }

  /**
   * Only clears the flag. The loop sees it after the current readLine returns and that command has
   * been processed.
   */
  public void stop()
	{
		run = false;
	}
	
        private void showUI(){
            try
	        {
                    while (run)
                    {      
                        processCommand(socketUtility.readLine());
                    }
	        }
	    catch(OutOfMemoryError ome)
	        {
	        JOptionPane.showMessageDialog(null,"The Application runs out of memory. kindly close this application and restart", "Memory Error", JOptionPane.ERROR_MESSAGE);
			viewer.shutdownViewer();
                        return;
                        }
	        catch (Exception e)
	        {
				if (outputServicer.isRunning())//if it not, it means its already ui.gatewayConection will be showed up and there may be screen ghosting effect 
				{
					logger.log(Level.SEVERE,"Problem in input servicer",e);
					System.out.println("Inside showUI");
					// Same teardown and reconnect sequence as for RECONNECT LATER in getInitInfo.
					ui.gatewayConnectionBroken();
					this.stop();
					outputServicer.keyMouseControl = false;	//After reconnection control should be set to disable
					ui.setDefaultReqCtrlButton();							
					ui.deregisterListeners();
					outputServicer.stop();					
					viewer.isReconnecting = true;
					viewer.setRunningUI(ui);
					viewer.reconnect();					
					ui.agentActive();
					viewer.isReconnecting = false;					
				}
		}
		catch(Error e)
	    {               	
            System.out.println("ERROR :::::" + e.toString());
            viewer.shutdownViewer();                        
            return;            
	    }
	        finally
	        {
	        	// Runs on every exit, including after a reconnect, and leaves this servicer
	        	// stopped with its listeners removed.
	        	run = false;
				if (outputServicer.isRunning())
					outputServicer.stop();
				ui.deregisterListeners();
			}
	}
	 /**
	  * Case-insensitive substring test on the os.name property, logged at SEVERE on each call;
	  * "Windows 10" matches.
	  */
	 public static boolean isWindows(Logger logger)
     {
        String OS = java.lang.System.getProperty("os.name");
        if ( -1 == OS.toUpperCase().indexOf("WINDOWS") ){
            logger.log(Level.SEVERE,"This is not a Windows PC !" + OS);	
            return false;
        }
        logger.log(Level.SEVERE,"This is a Windows PC !" + OS);
        return true;
    }
    
     /**
      * Same test for "MAC", so "Mac OS X" matches.
      */
     public static boolean isMac(Logger logger)
     {
    	 String OS = java.lang.System.getProperty("os.name");
    	 if ( -1 == OS.toUpperCase().indexOf("MAC")){
    		 logger.log(Level.SEVERE,"This is not a Mac PC !" + OS);
    		 return false;
    	 }
    	 logger.log(Level.SEVERE,"This is a Mac PC !" + OS);
    	 return true;
     }
     /**
      * Same test for "LINUX".
      */
     public static boolean isLinux(Logger logger)
     {                 
    	 String OS = java.lang.System.getProperty("os.name");
    	 if ( -1 == OS.toUpperCase().indexOf("LINUX")){
    		 logger.log(Level.SEVERE,"This is not a Linux PC !" + OS);
    		 return false;
    	 }
    	 logger.log(Level.SEVERE,"This is a Linux PC !" + OS);
    	 return true;
     } 
	public void run()
	{
		try
		{
			// The handshake must come before the command loop. If it fails or is rejected, run is
			// false, so showUI skips its loop and only runs its cleanup.
			getInitInfo();
		}
		catch (IOException ioe)
		{
			logger.log(Level.SEVERE,"Problem while getting initialization info",ioe);
			run = false;		
			// Same reconnect sequence as in showUI, run only while the output side is still
			// running.
			if (outputServicer.isRunning())//if it not, it means its already ui.gatewayConection will be showed up and there may be screen ghosting effect 
			{
				System.out.println("InputServicer start called");
				ui.gatewayConnectionBroken();
				this.stop();
				outputServicer.keyMouseControl = false;							
				ui.setDefaultReqCtrlButton();							
				ui.deregisterListeners();
				outputServicer.stop();						
				viewer.isReconnecting = true;
				viewer.setRunningUI(ui);
				viewer.reconnect();					
				ui.agentActive();
				viewer.isReconnecting = false;					
			}
		}
		// Called even after a failed or rejected handshake.
		showUI();
	}
}
