/*
 * Builds and drives the viewer window for watching a shared remote desktop, either as its own
 * frame or by placing its panels inside an applet's content pane. Image data arrive through
 * newImage, which draws full frames or partial tiles into the display component and records each
 * changed rectangle; imageBatchComplete then scales and repaints once and empties that list. A
 * card layout switches the centre between the scrolled display area and an HTML info pane, which
 * the lifecycle callbacks fill with bundled pages, pairing them with status text and with
 * registering or removing input listeners. Toolbar buttons forward control, refresh and invitation
 * requests to the OutputServicer or open pages in a browser.
 */
package com.zoho.meeting.viewer;

import com.zoho.meeting.common.BrowserLaunch;
import com.zoho.meeting.common.ParticipantList;
import com.zoho.meeting.filetransfer.SocketUtility;
import com.zoho.meeting.common.ViewerPool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 *
 * @purpose Initializes and maintains the GUI of viewer
 * Client
 */
public class UI extends javax.swing.JFrame {

  /**
   * Logger that receives the viewer's records; setLogLevelOnHandlers changes the level of each
   * handler attached directly to it.
   */
  public Logger logger;

  /** Handle to the Applet */
  public JApplet applet;

  /** SocketUtility object */
  private SocketUtility socketUtility;

  /** Reference to OutputServicer object that sends control information to remote agent */
  private OutputServicer outputServicer;

  /** OutputServicer thread */
  private Thread outputServicerThread;

  /** Name of the agent */
  private String agentName;

  /** IP address of the agent */
  private String agentIP;

  /** HTML page shown when agent is not active */
  private URL agentNotConnectedPage;

  /** Real path of the cursor default icon*/
  private URL cursorPath;

  /** HTML page shown to give talkback info */
  private URL talkbackPage;

  /** Screen width */
  private double screenWidth;

  /** Screen height */
  private double screenHeight;

  /** GUI Class that draws the image */
  private DisplayComponent displayComponent;

  /** List of rectangles that have changed */
  private ArrayList changedRectangles;

  /** Set whether to draw the debugging info */
  private boolean enableDebugging;

  /** Handle to the local viewer connected to this agent */
  public Viewer viewer;

  /** Handle to the EventHandler class that knows how to handle all mouse and keyboard events */
  private EventHandler eventHandler;

  /**
   * Base address of the chat page; chatButtonActionPerformed appends "&myname=" and the servicer's
   * viewer email to it, and while it is null the chat string stays empty.
   */
  public String chatURL;

  /**
   * Public, and replaced by a new ParticipantList on each call of
   * showParticipantListWithMakePresenter.
   */
  public ParticipantList participantListMakePresenter;

  private GraphicsDevice device;

  /**
   * Set only by the second constructor, from the device's isFullScreenSupported; the first
   * constructor leaves it false.
   */
  private boolean fullScreenSupported=false;

  /* Variables bindings of GUI Components */
  private JButton actualSizeButton;
  /**
   * The buttons below are created and configured in initComponents; which of them end up in the
   * top strip depends on the viewer's embed, product and chat settings.
   */
  private JButton maxButton;
  private JButton meetingDetailsButton;
  private JButton participantListButton;
  private JButton viewPPT;
  private JButton chatButton;
  private JPanel desktopControlsPanel;
  private JPanel desktopSharingPanel;
  /**
   * Uses a CardLayout with two cards, "infoPanelCard" for the HTML info pane and "displayAreaCard"
   * for the scrolled display component; the lifecycle methods switch between them by these exact
   * names.
   */
  private JPanel displayPanel;
  private JButton fitButton;
  /**
   * Static, so every UI instance shares one pane and each initComponents call replaces it with a
   * new one.
   */
  public static JEditorPane infoArea;
  private JPanel infoPanel;
  /**
   * Created disabled, holding four view-mode entries.
   */
  private JComboBox jComboBox3;
  private JLabel jLabel2;
  private JScrollPane jScrollPane1;
  private JButton refreshButton;
  /**
   * Public; its tooltip text doubles as the toggle state that requestcontrolButtonActionPerformed
   * reads and setDefaultReqCtrlButton restores.
   */
  public JButton requestcontrolButton;
  private JButton settingsButton;
  /**
   * Its text is changed through setStatus.
   */
  private JLabel statusLabel;
  private JButton talkbackButton;
  private JPanel topPanel;
  private JLabel welcomeLabel;

  /**
 * @return Returns the outputServicer.
 */
  public OutputServicer getOutputServicer() {
    // Holds the servicer given to the second constructor or to setVar; after the first constructor
    // it stays null until setVar runs.
    return outputServicer;
  }

  /** Creates new UI
   * Constructs UI object and initializes Gui components.
   * @param agentName Name of the agent machine
   * @param agentIP IP address of the agent machine
   * @param agentNotConnectedPage HTML page that is shown when agent machine goes offline
   * @param talkbackPage HTML page that is shown to accept user feedback
   * @param cursorPath Real path of the cursor default icon
   * @param viewer Handle to the viewer object from which this viewer was started
   * @param logger Instance of java logger which logs viewer information
   * @param applet Handle to the applet if viewer called from applet
   */
  public UI(JApplet applet,String agentName,String agentIP,URL agentNotConnectedPage,
            URL talkbackPage,URL cursorPath,Logger logger,GraphicsDevice device,Viewer viewer) {
    // Builds the frame without a connection: socketUtility, outputServicer and its thread stay
    // null until setVar supplies them, so the EventHandler built below receives a null servicer.
    // The viewer argument must be non-null, since initComponents calls it.
    System.out.println("inside contructor UI..");
    this.applet=applet;
    this.agentName = agentName;

    this.agentIP = agentIP;
    this.talkbackPage = talkbackPage;
    this.cursorPath = cursorPath;


    this.logger=logger;
    this.viewer=viewer;


    // The display component must exist before initComponents, which places it in the scroll pane's
    // viewport; created later, the display card would hold no component.
    displayComponent=new DisplayComponent(logger,cursorPath);

    displayComponent.setHorizontalAlignment(SwingConstants.LEFT);
    displayComponent.setVerticalAlignment(SwingConstants.TOP);
    displayComponent.setAlignmentX((float) 0.5);
    displayComponent.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0)));
    displayComponent.setHorizontalTextPosition(SwingConstants.CENTER);
    displayComponent.setPreferredSize(new Dimension(500, 600));

    // This constructor decodes a hex colour for the background where the second one uses black; it
    // shows wherever no image covers the component.
    displayComponent.setBackground(Color.decode("#005899"));
    displayComponent.setOpaque(true);


    // Initial capacity 10; newImage fills it and imageBatchComplete empties it, both holding the
    // list's own monitor.
    changedRectangles=new ArrayList(10);

    enableDebugging=true;

    // The handler gets this frame, the display and the servicer, but its listeners are registered
    // later, in agentActive or setVar.
    eventHandler=new EventHandler(this,displayComponent,outputServicer,logger,viewer);


    /* Initializing components of GUI*/
    System.out.println("before calling initComponents");
    // Must run before the steps below, because talkbackButton, welcomeLabel and infoArea are
    // created there; used earlier they would be null and throw NullPointerException.
    initComponents();
    System.out.println("after calling initComponents");


    // With no applet the feedback button is hidden and screenWidth and screenHeight stay 0.0. With
    // an applet, a frame-mode viewer takes the full screen size and an applet-mode viewer records
    // the applet's size.
    if(null==applet) {
      talkbackButton.setVisible(false);
    }
    else {
      if(!viewer.isApplet()) {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
        setSize(d);
      }
      else {
        /* Getting the size of applet panel for other purposes */
        screenWidth=applet.getWidth();
        screenHeight=applet.getHeight();
      }

    }


    /* Setting welcome text */
    String welcomeText=welcomeLabel.getText() + ((agentName!=null)?agentName:"not connected");
    // The label becomes its previous text followed by the agent name, or "not connected" when the
    // name is null.
    welcomeLabel.setText(welcomeText);



    // Any exception from loading the page, including one for a missing URL, is logged and the
    // constructor carries on, leaving the pane without that page.
    try {
      /* Getting Agent not connected pointer*/


      infoArea.setPage(agentNotConnectedPage);
      infoArea.setEditable(false);
    }
    catch(Exception ioe) {
      logger.log(Level.SEVERE, "Agent not connected page could not be loaded!", ioe);
    }



  }

  /** Creates new UI
   * Constructs UI object and initializes Gui components.
   * @param agentName Name of the agent machine
   * @param agentIP IP address of the agent machine
   * @param agentNotConnectedPage HTML page that is shown when agent machine goes offline
   * @param talkbackPage HTML page that is shown to accept user feedback
   * @param cursorPath Real path of the cursor default icon
   * @param viewer Handle to the viewer object from which this viewer was started
   * @param logger Instance of java logger which logs viewer information
   * @param applet Handle to the applet if viewer called from applet
   */
  public UI(JApplet applet,SocketUtility socketUtility,OutputServicer outputServicer,Thread outputServicerThread,
            String agentName,String agentIP,URL agentNotConnectedPage,
            URL talkbackPage,URL cursorPath,Logger logger,GraphicsDevice device,Viewer viewer) {

    // Builds the frame for a live connection; the socket helper, servicer and its thread are
    // stored first so that the EventHandler created below receives the real servicer.
    this.applet=applet;
    this.socketUtility=socketUtility;
    this.outputServicer=outputServicer;
    this.outputServicerThread=outputServicerThread;

    this.agentName = agentName;

    this.agentIP = agentIP;
    this.talkbackPage = talkbackPage;
    this.cursorPath = cursorPath;


    this.logger=logger;
    this.viewer=viewer;

    // In frame mode the window is maximized within GraphicsEnvironment's maximum window bounds and
    // set to exit on close; initComponents later sets DISPOSE_ON_CLOSE for the same case, and that
    // later setting is the one that stays.
    if(!viewer.isApplet()) {

      this.setExtendedState(MAXIMIZED_BOTH);

      GraphicsEnvironment  env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      this.setMaximizedBounds(env.getMaximumWindowBounds());
      this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    }

     /* Checking full screen support */
     fullScreenSupported=device.isFullScreenSupported();
     // Only the flag is recorded here; device must be non-null or the call above throws.
     if(fullScreenSupported){
       System.out.println("setting FullScreen*******");
     }





    displayComponent=new DisplayComponent(logger,cursorPath);

    displayComponent.setHorizontalAlignment(SwingConstants.LEFT);
    displayComponent.setVerticalAlignment(SwingConstants.TOP);
    displayComponent.setAlignmentX((float) 0.5);
    displayComponent.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0)));
    displayComponent.setHorizontalTextPosition(SwingConstants.CENTER);
    displayComponent.setPreferredSize(new Dimension(500, 600));

    // Black background, where the first constructor uses a decoded colour.
    displayComponent.setBackground(Color.BLACK);
    displayComponent.setOpaque(true);



    changedRectangles=new ArrayList(10);

    enableDebugging=true;

    // Listeners are not registered yet; agentActive does that once the agent goes live.
    eventHandler=new EventHandler(this,displayComponent,outputServicer,logger,viewer);


    /* Initializing components of GUI*/
    initComponents();

    // The same sizing rules as the first constructor: feedback hidden without an applet, otherwise
    // screen size in frame mode or applet size in applet mode.
    if(null==applet) {
      talkbackButton.setVisible(false);
    }
    else {
      if(!viewer.isApplet()) {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
        setSize(d);
      }
      else {
        /* Getting the size of applet panel for other purposes */
        screenWidth=applet.getWidth();
        screenHeight=applet.getHeight();
      }
    }

    /* Setting welcome text */
    String welcomeText=welcomeLabel.getText() + ((agentName!=null)?agentName:"not connected");
    // Previous label text followed by the agent name, or "not connected" when it is null.
    welcomeLabel.setText(welcomeText);

    // A failed page load is logged and construction continues.
    try {
      /* Getting Agent not connected pointer*/


      infoArea.setPage(agentNotConnectedPage);
      infoArea.setEditable(false);
    }
    catch(Exception ioe) {
      logger.log(Level.SEVERE, "Agent not connected page could not be loaded!", ioe);
    }



  }

  /**
   * Replaces the connection objects and identity fields after construction, for example on a UI
   * built by the first constructor. Unlike the constructors, it registers the new EventHandler's
   * listeners at once. The applet, the display component and the existing panels are kept; the
   * page and device arguments are not stored.
   */
  public void setVar(SocketUtility socketUtility,OutputServicer outputServicer,Thread outputServicerThread,
            String agentName,String agentIP,URL agentNotConnectedPage,
            URL talkbackPage,URL cursorPath,Logger logger,GraphicsDevice gd,Viewer viewer) {
    this.socketUtility=socketUtility;
    this.outputServicer=outputServicer;
    this.outputServicerThread=outputServicerThread;
    this.agentName = agentName;

    this.agentIP = agentIP;
    this.talkbackPage = talkbackPage;
    this.cursorPath = cursorPath;


    this.logger=logger;
    this.viewer=viewer;

    // The new handler wraps the existing display component, so images already drawn stay in place.
    this.eventHandler=new EventHandler(UI.this,displayComponent,outputServicer,logger,viewer);
    this.eventHandler.registerListeners();
  }



  /**
   * The zoom and screen-size getters read the display component, not the screenWidth and
   * screenHeight fields of this frame.
   */
  float getZoomFactor() {
     return displayComponent.getZoomfactor();
  }
  double getScreenWidth() {
     return displayComponent.getScreenWidth();
  }
  double getScreenHeight() {
     return displayComponent.getScreenHeight();
  }

  /** Deregisters handlers */

  public void deregisterListeners() {
    // Acts on the current handler, which after setVar is the one setVar created.
    eventHandler.deregisterListeners();
  }

  /**
   * Method to set default cursor
   */
  public void setDefaultCursor()
  {
    // Delegates directly to the display component.
    displayComponent.setDefaultCursor();
  }
  /**
   * Method to draw new cursor
   * @param x int value repesents x coordinate
   * @param y int value represents y coordinate
   */
  public void drawCursor(int x,int y)
  {
    logger.log(Level.FINE, "Image: cursor update");
    // Passes the position to the display component, which keeps its current cursor image; the log
    // entry is at FINE level only.
    displayComponent.setCursorPos(x,y);
  }
  /**
   * Method to draw new cursor with the given cursor image
   * @param x int value repesents x coordinate
   * @param y int value represents y coordinate
   * @param imgCur cursor image
   */
  public void drawCursor(int x,int y ,ImageIcon imgCur)
  {
    logger.log(Level.FINE, "Image: cursor update");
    // Same as the two-argument form, but also replaces the cursor image.
    displayComponent.setCursorPos(x,y,imgCur);
  }
  /**
   * Method to pass the cursor value to the display component
   * @param cursorVal cursor value
   */
  public void passCursorVal(int cursorVal){
    // Forwards an integer cursor code unchanged to the display component's drawCursor.
    displayComponent.drawCursor(cursorVal);
  }


  /** Called when a new image arrives */
  public void newImage(byte[] imageBuffer,int x1,int y1,int x2,int y2,String imageType) {



    // The buffer holds encoded image bytes that ImageIcon decodes through the AWT toolkit. Type
    // "FS" replaces the whole icon and refreshes the scroll pane's UI; every other type,
    // "CURSORNEW" included, is drawn as a tile at (x1,y1) sized x2-x1 by y2-y1. For example,
    // (10,20) to (110,70) gives a 100 by 50 tile.
    ImageIcon imageIcon=new ImageIcon(imageBuffer);
    if("FS".equals(imageType)){
       displayComponent.setIcon(imageIcon);
       jScrollPane1.updateUI();
    }else if("CURSORNEW".equals(imageType)){
       displayComponent.partialImage(imageIcon,x1,y1,x2-x1,y2-y1);
    }else{
       displayComponent.partialImage(imageIcon,x1,y1,x2-x1,y2-y1);
    }

    // Recorded for every image type, full frames included; the corners above give
    // Rectangle(10,20,100,50).
    Rectangle r=new Rectangle(x1,y1,x2-x1,y2-y1);

    // Same monitor as imageBatchComplete, so adding never overlaps iteration or clearing of the
    // list.
    synchronized(changedRectangles) {
      changedRectangles.add(r);
    }

  }

  /** Called when an image batch is complete. Deltas/Full are drawn to the screen */
  public void imageBatchComplete() {

    // Holds the list lock through scaling, repaint and clear, so a newImage call from another
    // thread waits; a rectangle added between the repaint and the clear would otherwise be
    // dropped. Scaling runs once per batch rather than once per tile.
    synchronized(changedRectangles) {
      Iterator i=changedRectangles.iterator();

      while(i.hasNext()) {
        Rectangle changedRectangle=(Rectangle) i.next();
      }
      displayComponent.scaleImage();
      displayComponent.repaint();
      changedRectangles.clear();
    }
  }

  /** Called when agent starts sharing */
  public void startShare() {
    // Card names must match those given to displayPanel.add in initComponents, or CardLayout shows
    // nothing new.
    CardLayout cardLayout=(CardLayout) displayPanel.getLayout();
    cardLayout.show(displayPanel, "displayAreaCard");
    setStatus("Session in progress");
  }

  /** Called when agent stops sharing */
  public void stopShare() {
    CardLayout cardLayout=(CardLayout) displayPanel.getLayout();
    // getResource returns null if the page is absent; setPage then throws and the failure is
    // logged, but the card still switches and shows whatever page the pane held before.
    URL shareDisable=getClass().getClassLoader().getResource("resources/html/sharing_disabled.html");
    try {
      infoArea.setPage(shareDisable);
      infoArea.setEditable(false);


    }
    catch(Exception ioe) {
      logger.log(Level.SEVERE, "shareDisable page could not be loaded!", ioe);

    }
    cardLayout.show(displayPanel, "infoPanelCard");
    setStatus("Sharing disabled");
  }

  /**
   * Loads the presenter conversion page and shows the info card; unlike stopShare, it leaves the
   * status text unchanged.
   */
  public void convertToPresenter() {
    CardLayout cardLayout=(CardLayout) displayPanel.getLayout();
    URL presenterConversionPage=getClass().getClassLoader().getResource("resources/html/presenter_conversion.html");
    try {
      infoArea.setPage(presenterConversionPage);
      infoArea.setEditable(false);


    }
    catch(Exception ioe) {
      logger.log(Level.SEVERE, "shareDisable page could not be loaded!", ioe);

    }
    cardLayout.show(displayPanel, "infoPanelCard");
  }

  /** Called when agent goes live */
  public void agentActive() {



    // Clears the previous image before showing the display card so that no old frame appears, then
    // registers the handler's input listeners.
    displayComponent.setIcon(null);
    CardLayout cardLayout=(CardLayout) displayPanel.getLayout();
    cardLayout.show(displayPanel, "displayAreaCard");
    setStatus("Session in progress");
    /* Registers all handlers */
    eventHandler.registerListeners();
  }

  /** Called when agent becomes inactive. Shows the meeting stopped page */
  public void agentInactive() {

    // Shows the meeting-stopped page, sets the status, and removes the input listeners so local
    // input is no longer captured for the session.
    CardLayout cardLayout=(CardLayout) displayPanel.getLayout();
     try {
      /* Getting notConnected pointer*/
      URL notConnectedPage=getClass().getClassLoader().getResource("resources/html/meeting_stopped.html");

      infoArea.setPage(notConnectedPage);
      infoArea.setEditable(false);
    }
    catch(Exception ioe) {
      logger.log(Level.SEVERE, "notConnected page could not be loaded!", ioe);

    }

    cardLayout.show(displayPanel, "infoPanelCard");
    setStatus("Session ended");

    /* Deregister all handlers */
    eventHandler.deregisterListeners();
  }

  /** Called when connection to gateway is broken. Shows the gatewayConnectionBroken page */
  public void gatewayConnectionBroken(){


    // Shows the gateway page and status like agentInactive, but leaves the input listeners
    // registered.
    CardLayout cardLayout=(CardLayout) displayPanel.getLayout();

    URL gatewayConnectionPage=getClass().getClassLoader().getResource("resources/html/gateway_connection.html");
    try {
      infoArea.setPage(gatewayConnectionPage);
      infoArea.setEditable(false);


    }
    catch(Exception ioe) {
      logger.log(Level.SEVERE, "gateway_connection page could not be loaded!", ioe);

    }
    cardLayout.show(displayPanel, "infoPanelCard");
    setStatus("Connection to Gateway server broken");

  }

  /** Called when there is a video mode change */
  public void newResolution(int width, int height) {
    // Resizes the display component's buffer to the new remote dimensions, into which later tiles
    // are drawn.
    displayComponent.resizeBufferedImage(width, height);
  }

  /** Sets messages to be displayed on the status bar */
  public void setStatus(String message) {
    // Called by each lifecycle method above with its status message.
    statusLabel.setText(message);
  }


  /** This method is called from within the constructor to
   * initialize the form.
   */

  private void initComponents() {
    // Paints the background strip stretched to the panel's current size, then a logo whose choice
    // depends on embed mode or two product-name values, before the normal painting of the panel.
    topPanel=new javax.swing.JPanel() {
      public void paintComponent(Graphics g) {
        URL fileName = getClass().getResource("/resources/images/viewer/TopStrip_nologo.png");
        ImageIcon img = new ImageIcon(fileName);
        g.drawImage(img.getImage(),0,0,topPanel.getSize().width,topPanel.getSize().height,null);


        if(viewer.isEmbedMeeting()){
          fileName = getClass().getResource("/resources/images/viewer/meeting-logo.png");
          img = new ImageIcon(fileName);
          g.drawImage(img.getImage(),2,0,40,35,null);
        }else if(viewer.getProductName().equals("ZohoMeeting") || viewer.getProductName().equals("ZM")){
          fileName = getClass().getResource("/resources/images/viewer/meeting-logo2.png");
          img = new ImageIcon(fileName);
          g.drawImage(img.getImage(),2,0,120,35,null);
        }


        // Because the panel is non-opaque, the superclass does not fill the background, so the
        // images drawn above remain visible behind the buttons.
        super.paintComponent(g);
      }
    };
    // Non-opaque so that the default painting does not cover the strip drawn in paintComponent.
    topPanel.setOpaque(false);

    welcomeLabel=new javax.swing.JLabel();
    talkbackButton=new javax.swing.JButton();
    refreshButton=new javax.swing.JButton();
    participantListButton=new javax.swing.JButton();
    meetingDetailsButton=new javax.swing.JButton();
    chatButton=new javax.swing.JButton();
    requestcontrolButton=new javax.swing.JButton();
    viewPPT=new javax.swing.JButton();
    settingsButton=new javax.swing.JButton();
    fitButton=new javax.swing.JButton();
    actualSizeButton=new javax.swing.JButton();
    maxButton=new javax.swing.JButton();
    desktopSharingPanel=new javax.swing.JPanel();
    desktopControlsPanel=new javax.swing.JPanel();
    jLabel2=new javax.swing.JLabel();
    jComboBox3=new javax.swing.JComboBox();
    statusLabel=new javax.swing.JLabel();
    displayPanel=new javax.swing.JPanel();
    infoPanel=new javax.swing.JPanel();
    infoArea=new javax.swing.JEditorPane() {
      // The viewer's threads switch pages while the event thread paints this pane; a page set
      // outside the event thread can leave its views in a layout that never ends.
      public void setPage(final URL page) throws IOException {
        // On the event thread the page is set directly; from any other thread the call blocks
        // until the event thread has set it.
        if(EventQueue.isDispatchThread()) {
          super.setPage(page);
          return;
        }
        // A one-element array carries an IOException out of the Runnable, whose run method cannot
        // throw checked exceptions; it is rethrown to the caller once invokeAndWait returns.
        final IOException[] failure=new IOException[1];
        try {
          EventQueue.invokeAndWait(new Runnable() {
            public void run() {
              try {
                // This call runs on the event thread, so it takes the direct branch above and does
                // not dispatch again.
                setPage(page);
              }
              catch(IOException ioe) {
                failure[0]=ioe;
              }
            }
          });
        }
        catch(Exception e) {
          // Interruption or a runtime exception from inside setPage arrives here and is wrapped as
          // an IOException, so callers' existing catch blocks still handle it.
          throw new IOException(e);
        }
        if(failure[0]!=null) {
          throw failure[0];
        }
      }
    };
    jScrollPane1=new javax.swing.JScrollPane();

    if(!viewer.isApplet()) {
      // This DISPOSE_ON_CLOSE replaces the EXIT_ON_CLOSE set earlier by the second constructor.
      // The title becomes "Viewer - " plus the product name and a trailing space.
      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setTitle("Viewer");
      setTitle(getTitle() + " - " + viewer.getProductName() + " " + 
               "");
      setName("mainFrame");
    }
    else {
      // In applet mode the applet carries the name, because the frame's own content pane is not
      // used.
      applet.setName("mainFrame");
    }

    if(!viewer.isApplet()) {
      // Only added in frame mode: closing routes to formWindowClosing and the viewer shutdown,
      // opening re-maximizes the frame.
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent evt) {
          formWindowClosing(evt);
        }

        public void windowOpened(WindowEvent evt) {
          formWindowOpened(evt);
        }
      });
    }

    // Each button is added with fresh constraints anchored SOUTH and the default relative gridx,
    // so the buttons form one row in the order they are added.
    topPanel.setLayout(new GridBagLayout());

    topPanel.setBackground(new Color(236, 237, 237));
    topPanel.setMinimumSize(new Dimension(457, 35));
    topPanel.setPreferredSize(new Dimension(31, 35));
    GridBagConstraints gridBagConstraints=new GridBagConstraints();



    gridBagConstraints.anchor=GridBagConstraints.WEST;
    gridBagConstraints.insets=new Insets(4, 2, 4, 2);

    talkbackButton.setFont(new Font("Dialog", Font.PLAIN, 12));
    // Each icon must exist on the classpath: getResource returns null for a missing file,
    // ImageIcon then throws, and initComponents stops part way.
    talkbackButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/FeedBack.png")));
    talkbackButton.setToolTipText("Feedback");
    talkbackButton.setBorderPainted(false);
    talkbackButton.setContentAreaFilled(false);
    talkbackButton.setDisabledIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/FeedBack_D.png")));
    talkbackButton.setMargin(new Insets(0, 0, 0, 0));
    talkbackButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/FeedBack_C.png")));
    talkbackButton.setRequestFocusEnabled(false);
    talkbackButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        talkbackButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;
    topPanel.add(talkbackButton,gridBagConstraints);



    refreshButton.setFont(new Font("Dialog", Font.PLAIN, 12));
    refreshButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Refresh.png")));
    refreshButton.setToolTipText("Refresh");
    refreshButton.setBorderPainted(false);
    refreshButton.setContentAreaFilled(false);
    refreshButton.setMargin(new Insets(0, 0, 0, 0));
    refreshButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Refresh_C.png")));
    refreshButton.setRequestFocusEnabled(false);
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        refreshButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;
    topPanel.add(refreshButton,gridBagConstraints);



    participantListButton.setFont(new Font("Dialog", Font.PLAIN, 12));
    participantListButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Participants.png")));
    participantListButton.setToolTipText("Participants List");
    participantListButton.setBorderPainted(false);
    participantListButton.setContentAreaFilled(false);
    participantListButton.setDisabledIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Participants_D.png")));
      participantListButton.setEnabled(true);

    participantListButton.setMargin(new Insets(0, 0, 0, 0));
    participantListButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Participants_C.png")));
    participantListButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        participantListButtonActionPerformed(evt);
      }
    });

     gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;
    topPanel.add(participantListButton,gridBagConstraints);
    // Left in the strip but disabled for embedded meetings.
    if(viewer.isEmbedMeeting()){
      participantListButton.setEnabled(false);
    }

    meetingDetailsButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/MeetingDetails.png")));
    meetingDetailsButton.setToolTipText("Meeting Details");
    meetingDetailsButton.setBorderPainted(false);
    meetingDetailsButton.setContentAreaFilled(false);
    meetingDetailsButton.setDisabledIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/MeetingDetails_D.png")));
    meetingDetailsButton.setDoubleBuffered(true);
    // Added to the strip, disabled from the start.
    meetingDetailsButton.setEnabled(false);
    meetingDetailsButton.setMargin(new Insets(0, 0, 0, 0));
    meetingDetailsButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/MeetingDetails_C.png")));
    meetingDetailsButton.setRequestFocusEnabled(false);
    meetingDetailsButton.setRolloverEnabled(false);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;
    topPanel.add(meetingDetailsButton,gridBagConstraints);

    meetingDetailsButton.getAccessibleContext().setAccessibleName("MeetingDetails");

    chatButton.setFont(new Font("Dialog", Font.PLAIN, 12));
    chatButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Chat.png")));
    chatButton.setToolTipText("Chat");
    chatButton.setBorderPainted(false);
    chatButton.setContentAreaFilled(false);
    chatButton.setDefaultCapable(false);
    chatButton.setMargin(new Insets(0, 0, 0, 0));
    chatButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Chat_C.png")));
    chatButton.setDisabledIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Chat_D.png")));

    /* Chat button is hidden for OPMSP or when chat is disabled */
    if(viewer.getProductName()!=null && viewer.getChat()!=null)
    {
      // With both values non-null, the chat button is kept out of the strip for one specific
      // product name or when chat is "0"; if either value is null, the button is added. Its
      // listener is attached below in every case.
      if(viewer.getProductName().equals("OPMSP")||viewer.getChat().equals("0")){

      System.out.println("OPMSP");
      }
      else{
        // Added with default constraints, so it is centred in its cell rather than anchored SOUTH
        // like its neighbours.
        topPanel.add(chatButton,new GridBagConstraints());
      }
    }
    else{
      topPanel.add(chatButton,new GridBagConstraints());
    }

    chatButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        chatButtonActionPerformed(evt);
      }
    });

    // Disabled, like the participant and request-control buttons, for embedded meetings.
    if(viewer.isEmbedMeeting()){
      chatButton.setEnabled(false);
    }

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;



    requestcontrolButton.setFont(new Font("Dialog", Font.PLAIN, 12));
    requestcontrolButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/ReqCtrl.png")));
    requestcontrolButton.setDisabledIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/ReqCtrl_D.png")));
    requestcontrolButton.setToolTipText("Request control");
    requestcontrolButton.setBorderPainted(false);
    requestcontrolButton.setContentAreaFilled(false);
    requestcontrolButton.setMargin(new Insets(0, 0, 0, 0));
    requestcontrolButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/ReqCtrl_C.png")));
    requestcontrolButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        requestcontrolButtonActionPerformed(evt);
      }
    });
    // Embedded meetings cannot request control.
    if(viewer.isEmbedMeeting()){
      requestcontrolButton.setEnabled(false);
    }
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;
    topPanel.add(requestcontrolButton,gridBagConstraints);

    viewPPT.setFont(new Font("Dialog", Font.PLAIN, 12));
    viewPPT.setText("PPT");
    viewPPT.setBorderPainted(false);
    viewPPT.setMargin(new Insets(0, 0, 0, 0));
    viewPPT.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        viewPPTActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;



    settingsButton.setFont(new Font("Dialog", Font.PLAIN, 12));
    settingsButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/settings.png")));
    settingsButton.setToolTipText("Settings");
    settingsButton.setBorderPainted(false);
    settingsButton.setContentAreaFilled(false);
    settingsButton.setMargin(new Insets(0, 0, 0, 0));
    settingsButton.setMaximumSize(new Dimension(31, 27));
    settingsButton.setMinimumSize(new Dimension(31, 27));
    settingsButton.setPreferredSize(new Dimension(31, 27));
    settingsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {



      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;

    fitButton.setFont(new Font("Dialog", Font.PLAIN, 12));
    fitButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/BestFit.png")));
    fitButton.setToolTipText("Best Fit");
    fitButton.setBorderPainted(false);
    fitButton.setContentAreaFilled(false);
    fitButton.setMargin(new Insets(0, 0, 0, 0));
    fitButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/BestFit_C.png")));
    fitButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
      fitButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;
    topPanel.add(fitButton,gridBagConstraints);

    actualSizeButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/NormalFit.png")));
    actualSizeButton.setToolTipText("Actual Size");
    actualSizeButton.setBorderPainted(false);
    actualSizeButton.setContentAreaFilled(false);
    actualSizeButton.setMargin(new Insets(0, 0, 0, 0));
    actualSizeButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/NormalFit_C.png")));
    actualSizeButton.setRequestFocusEnabled(false);
    actualSizeButton.setRolloverEnabled(false);
    actualSizeButton.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent evt) {
       actualSizeButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;
    topPanel.add(actualSizeButton,gridBagConstraints);
    actualSizeButton.getAccessibleContext().setAccessibleName("Actual Size");

    maxButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Max.png")));
    maxButton.setToolTipText("Maximize Window");
    maxButton.setBorderPainted(false);
    maxButton.setContentAreaFilled(false);
    maxButton.setDisabledIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Max_D.png")));
    maxButton.setEnabled(false);
    maxButton.setMargin(new Insets(0, 0, 0, 0));
    maxButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/Max_C.png")));

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;

    maxButton.getAccessibleContext().setAccessibleDescription("Max");

    // The strip goes at the top of whichever content pane hosts the viewer.
    if(!viewer.isApplet()){
      getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);
    }
    else{
      applet.getContentPane().add(topPanel,java.awt.BorderLayout.NORTH);
    }

    desktopSharingPanel.setLayout(new java.awt.BorderLayout());


    // Places the status label in column 0, "View:" in column 2 and the combo in column 3; the
    // label's weightx of 0.1 takes the extra horizontal space, keeping both controls to the right.
    desktopControlsPanel.setLayout(new GridBagLayout());

    jLabel2.setFont(new Font("Dialog", Font.PLAIN, 12));
    jLabel2.setText("View:");
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=2;
    gridBagConstraints.gridy=0;
    gridBagConstraints.anchor=GridBagConstraints.EAST;
    gridBagConstraints.weightx=0.1;
    gridBagConstraints.insets=new Insets(4, 0, 4, 0);
    desktopControlsPanel.add(jLabel2,gridBagConstraints);


    jComboBox3.setFont(new Font("Dialog", Font.PLAIN, 12));
    jComboBox3.setModel(new DefaultComboBoxModel(new String[]{"Actual size","Fit to screen","Maximize - actual", "Maximize - fit to screen"}));
    jComboBox3.setEnabled(false);
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=3;
    gridBagConstraints.gridy=0;
    gridBagConstraints.anchor=GridBagConstraints.EAST;
    gridBagConstraints.insets=new Insets(4, 4, 4, 4);
    desktopControlsPanel.add(jComboBox3,gridBagConstraints);


    statusLabel.setFont(new Font("SansSerif", Font.ITALIC, 12));
    statusLabel.setText("Session status");
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=0;
    gridBagConstraints.gridy=0;
    gridBagConstraints.anchor=GridBagConstraints.EAST;
    gridBagConstraints.insets=new Insets(4, 5, 4, 0);
    desktopControlsPanel.add(statusLabel,gridBagConstraints);



    // CardLayout first shows the card that was added first, so the info pane is visible until
    // startShare or agentActive switches to the display.
    displayPanel.setLayout(new CardLayout());

    infoPanel.setLayout(new BorderLayout());

    infoPanel.setBackground(new Color(204, 204, 255));
    infoArea.setBackground(new Color(204, 204, 255));
    // A lowered light-grey bevel outside, with 10 pixels of padding inside, around the page text.
    infoArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.lightGray, null, null), BorderFactory.createEmptyBorder(10,10,10,10)));
    infoArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
    // Read-only before the first page: turned off later, the change rebuilds the views while that
    // page is still loading on another thread, and their layout can loop for ever.
    infoArea.setEditable(false);
    infoPanel.add(infoArea,BorderLayout.CENTER);


    displayPanel.add(infoPanel,"infoPanelCard");

    // The scroll pane wraps the display component, so an actual-size image larger than the window
    // can be scrolled.
    jScrollPane1.setViewportView(displayComponent);

    displayPanel.add(jScrollPane1 ,"displayAreaCard");

    desktopSharingPanel.add(displayPanel,BorderLayout.CENTER);




    if(!viewer.isApplet()){
      getContentPane().add(desktopSharingPanel, java.awt.BorderLayout.CENTER);
      // The frame is made visible, then packed to its preferred sizes; a constructor that calls
      // setSize afterwards replaces the packed size.
      this.show();
      this.pack();
    }
    else{
      applet.getContentPane().add(desktopSharingPanel,java.awt.BorderLayout.CENTER);
    }
  }

  private void actualSizeButtonActionPerformed(ActionEvent evt) {
    displayComponent.fitToScreen=false;
    // Needs bufferedImage to be non-null, so this only works once an image size is known. The
    // preferred size is set to the image size before revalidating, as scaleImage does.
    displayComponent.setPreferredSize(new Dimension(displayComponent.bufferedImage.getWidth(),displayComponent.bufferedImage.getHeight()));
    // Revalidating makes the scroll pane re-read the new preferred size and add scroll bars when
    // the image is larger than the viewport.
    displayComponent.revalidate();
    displayComponent.repaint();

  }

  private void fitButtonActionPerformed(ActionEvent evt) {
    // Setting the fit flag before resizing lets the repaint below draw in fit mode.
    displayComponent.fitToScreen=true;
    // A small preferred size lets the scroll pane shrink the component to the window, as
    // scaleImage does in fit mode.
    displayComponent.setPreferredSize(new Dimension(300,300));
    displayComponent.revalidate();
    displayComponent.repaint();
  }
   private void requestcontrolButtonActionPerformed(java.awt.event.ActionEvent evt) {

    /* Toggles between asking for control and giving it up */
    if(requestcontrolButton.getToolTipText().equals("Request control")){
      // Tooltip "Request control" means control is not held: the tooltip changes and "ASK" is
      // sent. Any other tooltip sends "GIVEUP". Both paths need a non-null servicer, which exists
      // only after the second constructor or setVar.
      requestcontrolButton.setToolTipText("Giveup Control");



        System.out.println("Requesting mouse/keyboard controls ...");
        outputServicer.requestControl("ASK");

    }else{
      requestcontrolButton.setToolTipText("Request control");
      setDefaultReqCtrlButton();

      System.out.println("Requesting mouse/keyboard controls ...");
      outputServicer.requestControl("GIVEUP");
      // After giving up, the flag on the servicer is cleared locally at once, without waiting for
      // a reply.
      outputServicer.keyMouseControl = false;
    }
  }
  private void participantListButtonActionPerformed(java.awt.event.ActionEvent evt) {
     // A trimmed meeting key of exactly 9 characters, such as " 123456789 ", opens the list with
     // presenter options; any other length opens the plain text dialog.
     if(viewer.getMeeting().getMeetingKey().trim().length() == 9){
      showParticipantListWithMakePresenter();
     }else{
      showParticipantList();
     }

  }

  public void showParticipantListWithMakePresenter(){
    logger.log(Level.FINEST, "BUTTON: Participants list displayed");
    // The returned string is not kept here; the list shown below is read from
    // ViewerPool.viewerList.
    ViewerPool.getViewerList();
    participantListMakePresenter = new ParticipantList(UI.this,false,UI.this,false);
    EventQueue.invokeLater(new Runnable() {
          public void run() {
            // On the event thread, showData receives a shallow copy of the pool's Vector, so later
            // additions or removals in the pool do not change the vector being shown.
            participantListMakePresenter.showData((Vector)ViewerPool.viewerList.clone());
          }
    });
  }


  public void showParticipantList(){
    logger.log(Level.FINEST, "BUTTON: Participants list displayed");
    String pList = ViewerPool.getViewerList();
    // An empty list is replaced by a fixed message, so the dialog never appears blank.
    if(pList.length()==0){pList="No viewer is connected";}
    URL pathPrt = getClass().getClassLoader().getResource("resources/images/agent/Participants.png");
    final ImageIcon icon = new ImageIcon(pathPrt);
    JOptionPane msg = new JOptionPane(pList, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, icon);
    JDialog jdlg = msg.createDialog(this.getParent(), "Participants");
    // The modal dialog is kept above other windows, and show() blocks until it is dismissed.
    jdlg.setAlwaysOnTop(true);
    jdlg.show();
  }

  /**
   * Asks for an address; a cancelled (null) or empty entry queues nothing. Otherwise one line,
   * "INVITE " plus the address plus a newline, is appended to the servicer's miscQueue under that
   * queue's lock, and a confirmation dialog follows. The confirmation reports that the request was
   * queued, not that it was delivered. Any exception, including one from a null servicer, is
   * logged at FINEST and swallowed.
   */
  public void inviteParticipants(){

    try{

      String msgText = "Enter email ID";

      URL pathInvite = getClass().getClassLoader().getResource("resources/images/agent/invite.PNG");
      ImageIcon icon = new ImageIcon(pathInvite);
      new JOptionPane(msgText, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, icon);

      String vEmail = null;
      vEmail = JOptionPane.showInputDialog(this.getParent(),msgText, "Invite Participant", JOptionPane.INFORMATION_MESSAGE);
      if(vEmail!=null && vEmail.length()!=0){
        logger.log(Level.FINEST, "BUTTON: Invitation sent to "+vEmail);
        synchronized(outputServicer.miscQueue){
          outputServicer.miscQueue.add("INVITE "+vEmail+"\n");
        }
        URL pathMail = getClass().getClassLoader().getResource("resources/images/agent/mail.png");
        ImageIcon iconMail = new ImageIcon(pathMail);
        JOptionPane msgMail = new JOptionPane("Mail Sent", JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, iconMail);
        JDialog jdlgMail = msgMail.createDialog(this.getParent(), "Invite Viewer");
        jdlgMail.setAlwaysOnTop(true);
        jdlgMail.show();
      }
    }catch(Exception eee){
      logger.log(Level.FINEST, "Exception while Inviteing viewer::", eee);
    }
  }

  private void viewPPTActionPerformed(java.awt.event.ActionEvent evt) {
    // Only an applet can open the page, through its applet context, in a new browser window;
    // without an applet the click does nothing.
    if(applet!=null)
    {
      logger.log(Level.SEVERE, "Showing PPT page: ");
      String pptURL = "http://show.example/sharing/view.sas?sd=zx670m0x67020x67021&sc=G00x7c0x67020x67021";
      logger.log(Level.SEVERE, "pptURL is " + pptURL);
      try {
        URL ppt=new URL(pptURL);
        applet.getAppletContext().showDocument(ppt,"_blank");
      }
      catch(MalformedURLException murle) {
        logger.log(Level.SEVERE, "Unable to show PPT page!", murle);
        // A malformed address disables the button so that later clicks cannot fail in the same
        // way.
        viewPPT.setEnabled(false);
      }
    }
  }

  private void chatButtonActionPerformed(java.awt.event.ActionEvent evt) {
    String chatString = "";
    // Without an applet the click does nothing. With one, the chat address plus the viewer's name
    // is opened in the system browser.
    if(applet!=null)
    {
      logger.log(Level.SEVERE, "Showing chat page: ");

      logger.log(Level.SEVERE, "chatURL is " + chatURL);
      if( chatURL != null ){
          chatString = chatURL + "&myname="+outputServicer.viewerEmail;
      }
      // Removes every "%27" sequence: "a%27b" becomes "ab". The pattern has no regex
      // metacharacters, so it matches literally.
      chatString = chatString.replaceAll("%27", "");
      logger.log(Level.SEVERE, "chatString after replace is " + chatString);
      try {
        logger.log(Level.FINEST, "BUTTON: Chat window has been created");
        BrowserLaunch.openURL(chatString);
      }
      catch(Exception e) {
        logger.log(Level.SEVERE, "Unable to show chat page!", e);
        // Any failure to launch the browser disables the chat button.
        chatButton.setEnabled(false);
      }
    }

  }

  private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt) {


    System.out.println("Requesting image refresh ...");
    // Asks the agent, through the servicer, for fresh images; it needs a non-null servicer.
    outputServicer.requestRefresh();

  }

  private void setLogLevelOnHandlers(Level level) {
    /* Sets the given log level on all handlers of the logger */


    Handler[] handlers=logger.getHandlers();
    // Only handlers attached directly to this logger are changed; parent handlers and the logger's
    // own level stay as they are.
    for(int i=0;i<handlers.length;i++) {
      System.out.println("Handler b4: " + handlers[i].getLevel());
      handlers[i].setLevel(level);

      System.out.println("Handler after: " + handlers[i].getLevel());
    }
  }

  private void formWindowOpened(WindowEvent evt) {
    if(!viewer.isApplet()){
      // The listener is registered only in frame mode, so this check always passes; the frame is
      // maximized again when it first opens.
      this.setExtendedState(MAXIMIZED_BOTH);
    }
    System.out.println("formWindowOpened");

  }

  private void talkbackButtonActionPerformed(java.awt.event.ActionEvent evt) {
    String feedbackUrl = "http://meeting.example/login/ZMFeedback.jsp?&livesupport=true";
    try{
      // Removes literal "%27" sequences, as the chat button does, before handing the fixed
      // feedback address to the browser.
      feedbackUrl = feedbackUrl.replaceAll("%27", "");
      logger.log(Level.FINEST, "BUTTON: Feedback page opened");
      BrowserLaunch.openURL(feedbackUrl);
    }
    catch(Exception e) {
      logger.log(Level.SEVERE, "Unable to show feedback page!", e);
      // A launch failure disables the feedback button.
      talkbackButton.setEnabled(false);
    }
  }

  private void handleAltKeyLocking(Component source) {
     // Delegates to the current event handler, which after setVar is the one setVar created.
     eventHandler.handleAltKeyLocking(source);
  }

  public void setDefaultReqCtrlButton(){
    // Resetting the tooltip also resets the toggle state, so the next click on the button sends
    // "ASK" again; the icons return to their defaults.
    requestcontrolButton.setToolTipText("Request control");
    requestcontrolButton.setIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/ReqCtrl.png")));
    requestcontrolButton.setPressedIcon(new ImageIcon(getClass().getResource("/resources/images/viewer/ReqCtrl_C.png")));
  }

  private void formWindowClosing(java.awt.event.WindowEvent evt) {
    logger.log(Level.INFO, "shutding down UI block");
    // Window listeners run before the default close operation, so the viewer shuts down first and
    // the frame is then disposed under DISPOSE_ON_CLOSE.
    viewer.shutdownViewer();
  } 
}
