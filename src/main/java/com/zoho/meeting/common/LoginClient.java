/*
 * A Swing sign-in window that posts the typed username and password to a login endpoint, keeps the
 * returned ticket, and then replaces the sign-in panel with a panel for starting or joining a
 * remote-assistance session. The constructor builds the widgets, loads settings through a Meeting
 * object and prefills any saved credentials. Pressing Sign In or Enter runs signAuthentication,
 * which calls accountAuthentication, saves or clears the remembered credentials and reveals the
 * second panel. Start sends the stored ticket to an XML API for a session id and passes it to
 * meeting.startMeeting as "VIEWER", while Join passes a numeric id the user typed as "AGENT". A
 * successful sign-in must come first, because Start depends on the ticketId it leaves behind, and
 * both session actions hide the window once a meeting has started.
 */
package com.zoho.meeting.common;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BorderFactory;

import org.w3c.dom.NodeList;
import biz.source_code.base64Coder.Base64Coder;

/**
 * All placement uses null layouts with absolute pixel bounds, so moving or resizing any widget
 * means editing its setBounds numbers by hand.
 */
public class LoginClient extends javax.swing.JFrame {
    /**
     * Prefilled from saved settings at construction and overwritten with the trimmed field text on
     * every sign-in attempt; startMeeting and storeLoginUsernamePassword both read the value left
     * here.
     */
    private String strUsername = "";
    private String strPassword = "";
    /**
     * Ticket from the latest sign-in attempt; it stays empty until a sign-in succeeds, and a
     * failed attempt sets it back to empty because signAuthentication assigns the return value
     * directly.
     */
    private String ticketId = "";
    private Meeting meeting;
    private Logger logger;
    
    public LoginClient() {
        // Widgets must exist before setUserNamePassword writes into them, and initComponents
        // already shows the frame, so settings load after the window is on screen.
        initComponents();
        meeting = new Meeting();
        meeting.loadSettings(true);
        strUsername = meeting.getLoginUsername();
        strPassword = meeting.getLoginPassword();
        logger = meeting.getLogger();

        meeting.readJavaConfXml();
        setUserNamePassword();
    }
    
    /**
     * Prefills only when both saved values are non-blank; a null value unticks Remember me, and a
     * blank value leaves the fields empty and the checkbox unticked, as built.
     */
    public void setUserNamePassword() {
        if(strUsername == null || strPassword == null) {
            remLogin.setSelected(false);
        } else {
            if(strUsername.trim().equals("") || strPassword.trim().equals("")) {
            } else {
                usernameTextField.setText(strUsername);
                jPasswordField1.setText(strPassword);
                remLogin.setSelected(true);
            }
        }
    }
    
    /**
     * Posts the login form and returns the TICKET value from the reply, or an empty string on a
     * non-OK status or any exception (which is only logged); callers treat the empty string as a
     * failed sign-in.
     */
    public String accountAuthentication() {
        String ticketStr = "";
        HttpsURLConnection conn = null;
        try {
            // Fields are saved here, not in signAuthentication, so the values later remembered or
            // passed to startMeeting are exactly the ones that were sent.
            strUsername = usernameTextField.getText().trim();
            strPassword = jPasswordField1.getText().trim();
            // Encoding keeps characters such as & or = in a password from splitting the form, e.g.
            // "a&b" goes out as "a%26b".
            String data = "LOGIN_ID="+URLEncoder.encode(strUsername, "UTF-8")+"&PASSWORD="+URLEncoder.encode(strPassword, "UTF-8")+
                    "&FROM_AGENT=true&servicename=ZohoMeeting" ;
            URL url = new URL("https://"+meeting.getIamServerName().trim()+"/login");
            conn = (HttpsURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
            // getResponseMessage returns the reason phrase of the status line, so the check
            // compares the text "OK" rather than the numeric 200 code.
            String response = conn.getResponseMessage();
            if(response.trim().equals("OK")) {
                logger.log(Level.INFO, "Response_account_authentication->OK");
                DataInputStream in = new DataInputStream(conn.getInputStream());
                String line = "";
                // Read response lines up to the RESULT line, picking up the TICKET= value
                do{
                    line = in.readLine();
                    if(line.startsWith("TICKET")) {
                        ticketStr = line.substring("TICKET=".length());
                    }
                } while(!line.startsWith("RESULT"));
            } else {
                logger.log(Level.INFO, "Response_account_authentication->Internal server error found");
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Error-accountAuthentication"+e);
        } finally {
            // Runs on success, on a non-OK reply and after an exception alike, so the connection
            // is released on every path.
            if(conn != null) conn.disconnect();
        }
        return ticketStr;
    }
    
    /**
     * Returns the text of the first session-id element in the XML reply, or an empty string on a
     * non-OK status, no matching node or any exception, which is printed to standard output
     * instead of logged.
     */
    public String getSessionId(String ticketId) {
        String sessionIdStr="";
        try {
            String custEmail = startSessionTextField.getText().trim();
            // The grey placeholder "e-mail id <optional>" starts with "e-mail", so a field still
            // showing it sends an empty customer email.
            if(custEmail == null || custEmail.trim().equals("") || custEmail.trim().startsWith("e-mail")) {
                custEmail="";
            }
            String data = "apikey="+meeting.getApiKey().trim()+"&ticket="+ticketId+"&customeremail="+URLEncoder.encode(custEmail, "UTF-8");
            URL url = new URL("https://"+meeting.getMeetingServerName()+"/api/private/xml/meetings/createRemoteAssistance");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
            String response = conn.getResponseMessage();
            // Uses contains rather than the exact match in accountAuthentication, so any reason
            // phrase holding "OK" is accepted.
            if(response.contains("OK")) {
                logger.log(Level.INFO, "Response_session_id->OK");
                // For a reply such as
                // <result><meeting><remote-assistance><session-id>9876</session-id>... the path
                // selects that element, and its first child text node gives "9876".
                NodeList nodes = XMLParser.getNodeList(conn.getInputStream(), "//result/meeting/remote-assistance/session-id");
                logger.log(Level.INFO, "(SESSION_ID)NodeSize->"+nodes.getLength());
                if(nodes!= null && nodes.getLength()>0) {
                    sessionIdStr = nodes.item(0).getFirstChild().getNodeValue();
                }
            } else {
                logger.log(Level.INFO, "Response_session_id->Internal Server Error found");
            }
        } catch(Exception e) {
            System.out.println("Error"+e);
        }
        return sessionIdStr;
    }
    
    
    /**
     * Builds both panels inside a fixed 250x300 frame; the remote-assistance panel is added hidden
     * at x=280, outside the frame's width, until a successful sign-in moves it to (0,0).
     */
    private void initComponents() {
        signinPanel = new javax.swing.JPanel();
        usernameLabel = new javax.swing.JLabel();
        usernameLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        usernameTextField = new javax.swing.JTextField();
        usernameTextField.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        passwordLabel = new javax.swing.JLabel();
        passwordLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        jPasswordField1 = new javax.swing.JPasswordField();
        jPasswordField1.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        signinButton = new javax.swing.JButton();
        signinButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        remLogin = new javax.swing.JCheckBox();
        remLogin.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        loginStatus = new javax.swing.JLabel();
        remoteAsssistancePanel = new javax.swing.JPanel();
        startSessionPanel = new javax.swing.JPanel();
        startSessionLabel1 = new javax.swing.JLabel();
        startSessionLabel1.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        startSessionLabel2 = new javax.swing.JLabel();
        startSessionLabel2.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        startSessionTextField = new javax.swing.JTextField();
        startSessionTextField.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        startSessionButoon = new javax.swing.JButton();
        startSessionButoon.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        joinSessionPanel = new javax.swing.JPanel();
        joinSessionlabel = new javax.swing.JLabel();
        joinSessionlabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        joinSessionTextField = new javax.swing.JTextField();
        joinSessionTextField.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        joinSessionButoon = new javax.swing.JButton();
        joinSessionButoon.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));



        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Zoho Meeting");
        getContentPane().setLayout(null);

        setSize(250, 300);
        Rectangle rect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        // Centres the frame; on a 1920x1080 screen it lands at ((1920-250)/2, (1080-300)/2) =
        // (835, 390).
        setLocation((int)(rect.getWidth() - 250) / 2, (int)(rect.getHeight() - 300) / 2);
        setResizable(false);
        setExtendedState(javax.swing.JFrame.NORMAL);

        signinPanel.setBorder(BorderFactory.createTitledBorder("Sign In"));
        signinPanel.setLayout(null);

        usernameLabel.setText("Username");
        signinPanel.add(usernameLabel);
        usernameLabel.setBounds(20, 40, 100, 14);

        usernameTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                usernameTextFieldActionPerformed(evt);
            }
        });
        // Enter in either sign-in field triggers signAuthentication through keyPressed, and any
        // typed key clears the red error message from a previous failed attempt.
        usernameTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                enterKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                clearLoginStatusMessage(evt);
            }
        });
        
        signinPanel.add(usernameTextField);
        usernameTextField.setBounds(20, 60, 180, 20);

        passwordLabel.setText("Password");
        signinPanel.add(passwordLabel);
        passwordLabel.setBounds(20, 90, 100, 14);

        jPasswordField1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jPasswordField1ActionPerformed(evt);
            }
        });
        jPasswordField1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                enterKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                clearLoginStatusMessage(evt);
            }
        });
        signinPanel.add(jPasswordField1);
        jPasswordField1.setBounds(20, 110, 180, 20);

        signinButton.setText("Sign In");
        signinButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                signinButtonActionPerformed(evt);
            }
        });

        signinPanel.add(signinButton);
        signinButton.setBounds(100, 150, 100, 23);

        remLogin.setText("Remember me");
        remLogin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                remLoginActionPerformed(evt);
            }
        });

        signinPanel.add(remLogin);
        remLogin.setBounds(20, 200, 130, 23);

        loginStatus.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        // Red text, so the label only ever appears as the failure message that signAuthentication
        // sets.
        loginStatus.setForeground(new java.awt.Color(255, 0, 0));
        loginStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        signinPanel.add(loginStatus);
        loginStatus.setBounds(10, 20, 205, 14);

        getContentPane().add(signinPanel);
        signinPanel.setBounds(15, 15, 220, 240);

        // Stays hidden until signAuthentication succeeds.
        remoteAsssistancePanel.setVisible(false);
        remoteAsssistancePanel.setMinimumSize(new java.awt.Dimension(200, 200));
        remoteAsssistancePanel.setLayout(null);

        startSessionPanel.setBorder(BorderFactory.createTitledBorder("Start Session"));
        startSessionPanel.setLayout(null);

        startSessionLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        startSessionLabel1.setText("Give the email address of the");
        startSessionPanel.add(startSessionLabel1);
        startSessionLabel1.setBounds(5, 20, 210, 14);

        startSessionLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        startSessionLabel2.setText("Remote user and start the session");
        startSessionPanel.add(startSessionLabel2);
        startSessionLabel2.setBounds(0, 40, 220, 14);

        startSessionPanel.add(startSessionTextField);
        startSessionTextField.setBounds(20, 60, 180, 20);
        // Grey text marks the placeholder; the focus handlers clear it on entry and restore it
        // when the field is left blank.
        startSessionTextField.setForeground(new java.awt.Color(153, 153, 153));
        startSessionTextField.setText("e-mail id <optional>");
        startSessionTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                focusGainedHandlerStartSession(evt);
            }
            public void focusLost(FocusEvent evt) {
                focusLostHandlerStartSession(evt);
            }
        });

        startSessionButoon.setText("Start");
        startSessionButoon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startSessionButoonActionPerformed(evt);
            }
        });

        startSessionPanel.add(startSessionButoon);
        startSessionButoon.setBounds(70, 90, 80, 23);

        remoteAsssistancePanel.add(startSessionPanel);
        startSessionPanel.setBounds(15, 15, 220, 129);

        joinSessionPanel.setBorder(BorderFactory.createTitledBorder("Join Session"));
        joinSessionPanel.setLayout(null);

        joinSessionlabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        joinSessionlabel.setText("Enter session id and join the session");
        joinSessionPanel.add(joinSessionlabel);
        joinSessionlabel.setBounds(0, 20, 220, 14);

        joinSessionTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                joinSessionTextFieldActionPerformed(evt);
            }
        });
        joinSessionTextField.setForeground(new java.awt.Color(153, 153, 153));
        joinSessionTextField.setText("Session id / Meeting Key");
        joinSessionTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                focusGainedHandlerJoinSession(evt);
            }
            public void focusLost(FocusEvent evt) {
                focusLostHandlerJoinSession(evt);
            }
        });

        joinSessionPanel.add(joinSessionTextField);
        joinSessionTextField.setBounds(20, 40, 180, 20);

        joinSessionButoon.setText("Join");
        joinSessionButoon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                joinSessionButoonActionPerformed(evt);
            }
        });

        joinSessionPanel.add(joinSessionButoon);
        joinSessionButoon.setBounds(70, 70, 80, 23);

        remoteAsssistancePanel.add(joinSessionPanel);
        joinSessionPanel.setBounds(15, 145, 220, 110);

        getContentPane().add(remoteAsssistancePanel);
        remoteAsssistancePanel.setBounds(280, 10, 240, 260);

        // The frame becomes visible here, during construction, before main calls setVisible(true).
        show();
    }

    /**
     * Parsing the text as a long acts as the only check: numeric input such as "123456789" starts
     * a meeting as "AGENT" and hides the window, while text such as "12ab" or the placeholder
     * throws and resets the field.
     */
    private void joinSessionButoonActionPerformed(ActionEvent evt) {
        String sessionId = joinSessionTextField.getText().trim();
        if(sessionId == null && sessionId.trim().equals("") && sessionId.trim().startsWith("Session id")) {
            joinSessionTextField.setForeground(new java.awt.Color(153, 153, 153));
            joinSessionTextField.setText("Session id / Meeting Key");
        } else {
            try{
                // Throws for a non-numeric session id
                Long.valueOf(Long.parseLong(sessionId));
                // startMeeting receives the trimmed text, not the parsed number; an exception from
                // startMeeting also lands in the catch below and resets the field while leaving
                // the window up.
                meeting.startMeeting(false, strUsername, sessionId, "AGENT");
                hide();
            } catch(Exception e) {
                joinSessionTextField.setForeground(new java.awt.Color(153, 153, 153));
                joinSessionTextField.setText("Session id / Meeting Key");
            }
        }
    }

    /**
     * Uses the ticket kept from the last successful sign-in. An empty session id from a failed
     * request starts nothing and leaves this window up.
     */
    private void startSessionButoonActionPerformed(ActionEvent evt) {
        String sessionId = getSessionId(ticketId);
        logger.log(Level.INFO, "SESSION-ID::"+sessionId);
        if(sessionId.equals("")) return;
        meeting.startMeeting(false, strUsername, sessionId, "VIEWER");
        hide();
    }

    private void signinButtonActionPerformed(ActionEvent evt) {
        signAuthentication();
    }
    /**
     * A non-empty ticket counts as success; the sign-in panel is then removed for good, so signing
     * in again needs a new window.
     */
    private void signAuthentication() {
        ticketId = accountAuthentication();
        if(!ticketId.trim().equals("")) {
            // An unticked box writes empty strings, which also overwrites credentials remembered
            // by an earlier session.
            if(remLogin.isSelected()) {
                storeLoginUsernamePassword(strUsername, strPassword);
            }else{
                storeLoginUsernamePassword("", "");
            }
            remove(signinPanel);
            // Repaint clears the area the removed panel covered, since the null layout draws
            // nothing new there by itself.
            repaint();
            remoteAsssistancePanel.setLocation(0, 0);
            remoteAsssistancePanel.setVisible(true);
        } else {
            // On failure only the password is cleared, so the user keeps the username and retypes
            // just the password.
            jPasswordField1.setText("");
            loginStatus.setText("Username/Password do not match");
        }
    }
    
    /**
     * Sign-in on Enter comes from the key listeners' enterKeyPressed, not from these action
     * handlers.
     */
    private void joinSessionTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
    }
    private void jPasswordField1ActionPerformed(java.awt.event.ActionEvent evt) {
    }
    private void usernameTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
    }
    private void remLoginActionPerformed(java.awt.event.ActionEvent evt) {
    }
    /**
     * Bound to keyTyped on both sign-in fields, so the failure message disappears with the first
     * retyped character.
     */
    private void clearLoginStatusMessage(KeyEvent evt) {
        loginStatus.setText("");
    }
    private void enterKeyPressed(KeyEvent evt) {
        // Reacts to keyPressed, so each press of Enter starts a fresh authentication request.
        if( evt.VK_ENTER == evt.getKeyCode()) {
            signAuthentication();
        }
    }
    /**
     * Focus gain clears only the placeholder, so text typed earlier stays when the field is
     * re-entered.
     */
    private void focusGainedHandlerJoinSession(FocusEvent evt) {
        if(joinSessionTextField.getText().equals("Session id / Meeting Key")) joinSessionTextField.setText("");
        joinSessionTextField.setForeground(new java.awt.Color(0, 0, 0));
    }
    private void focusGainedHandlerStartSession(FocusEvent evt) {
        if(startSessionTextField.getText().equals("e-mail id <optional>")) startSessionTextField.setText("");
        startSessionTextField.setForeground(new java.awt.Color(0, 0, 0));
    }
    /**
     * Whitespace-only text counts as blank and brings back the grey placeholder; any other text is
     * kept as typed.
     */
    private void focusLostHandlerJoinSession(FocusEvent evt) {
        if(joinSessionTextField.getText().trim().equals("")) {
            joinSessionTextField.setForeground(new java.awt.Color(153, 153, 153));
            joinSessionTextField.setText("Session id / Meeting Key");
        }
    }
    private void focusLostHandlerStartSession(FocusEvent evt) {
        if(startSessionTextField.getText().trim().equals("")) {
            startSessionTextField.setForeground(new java.awt.Color(153, 153, 153));
            startSessionTextField.setText("e-mail id <optional>");
        }
    }
    
    /**
     * Reads connection.conf from the user's home directory, replaces only the two remember keys
     * and writes every property back, so other settings in the file survive. If the file does not
     * exist yet, a new one is written holding just these two keys; any other failure is logged and
     * nothing is saved.
     */
    public void storeLoginUsernamePassword(String username, String password){
        logger.log(Level.INFO, "Connection.conf called-START");
        Properties pConn= new Properties();
        File file = null;
        FileInputStream fisConn = null;
        FileOutputStream fout = null;
        String connFile = "";
        Encrypter encObj = new Encrypter();
        try{
            connFile = Meeting.getUserHomeDir()+System.getProperty("file.separator")+"connection.conf";
            fisConn =new FileInputStream(new File(connFile));
            pConn.load(fisConn);
            fisConn.close();
            // The username is stored as Base64, e.g. "alice" becomes "YWxpY2U=", while the
            // password goes through Encrypter before it is written.
            pConn.setProperty("RememberUsername", Base64Coder.encodeString(username));
            pConn.setProperty("RememberPassword", encObj.encrypt(password));
            fout = new FileOutputStream(new File(connFile));
            pConn.store(fout,null);
            fout.close();
        } catch(FileNotFoundException fnfe){
            logger.log(Level.INFO, "File not found to read connection.conf!", fnfe);
            try{
                pConn.setProperty("RememberUsername", Base64Coder.encodeString(username));
                pConn.setProperty("RememberPassword", encObj.encrypt(password));
                fout = new FileOutputStream(new File(connFile));
                pConn.store(fout,null);
                fout.close();
            } catch(Exception ece){
                logger.log(Level.INFO, "Problem while remmeber me|", ece);
            }
        } catch (Exception e){
            logger.log(Level.INFO, "Problem loading connection.conf properties!", e);
        }finally{
            if(null != fisConn){
                try{
                    fisConn.close();
                    fout.close();
                } catch (Exception e){
                    logger.log(Level.INFO, "Problem while closing connection.conf : ", e);
                }
            }
        }
        logger.log(Level.INFO, "Connection.conf called-END");
    }
    public static void main(String args[]) {
        // The frame is created on the event-dispatch thread, where Swing expects its components to
        // be built.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new LoginClient().setVisible(true);
            }
        });
    }
    /**
     * Widgets created in initComponents and read by the event handlers and the network methods
     * above.
     */
    private javax.swing.JPanel joinSessionPanel;
    private javax.swing.JButton joinSessionButoon;
    private javax.swing.JTextField joinSessionTextField;
    private javax.swing.JLabel joinSessionlabel;
    private javax.swing.JPasswordField jPasswordField1;
    private javax.swing.JButton signinButton;
    private javax.swing.JCheckBox remLogin;
    private javax.swing.JPanel signinPanel;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JLabel usernameLabel;
    private javax.swing.JTextField usernameTextField;
    private javax.swing.JPanel remoteAsssistancePanel;
    private javax.swing.JPanel startSessionPanel;
    private javax.swing.JButton startSessionButoon;
    private javax.swing.JLabel startSessionLabel1;
    private javax.swing.JLabel startSessionLabel2;
    private javax.swing.JTextField startSessionTextField;
    private javax.swing.JLabel loginStatus;
}
