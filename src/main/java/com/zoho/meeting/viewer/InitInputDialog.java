/*
 * Shows a modal Swing form that collects a 32-character viewer key, a gateway host and port,
 * optional remote-computer name and IP, an e-mail, and shared/SSL choices, and then reports them
 * through getters. The constructors build and pack the form, hide or show the agent rows, bind
 * Enter to Connect and Escape to cancel, and center the window. Connect only closes the dialog
 * when both the key and port checks pass, and only then sets userPressedOK. Closing the dialog in
 * any way calls notify() on the dialog object, so a thread blocked in wait() on it can resume and
 * read the results.
 */
package com.zoho.meeting.viewer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Dialog box to get key, gateway hostname and gateway port
 */
public class InitInputDialog extends javax.swing.JDialog {

	/**
	 * Set to true only by okButtonActionPerformed, after both verifyKey and verifyPort pass, and
	 * never reset. Cancel, Escape and the window close control leave it false.
	 */
	private boolean userPressedOK = false;
	
	/**
	 * Read only while initComponents builds the window title, so it must be assigned before
	 * initComponents runs; the three-argument constructor leaves it null.
	 */
	private String productName;

	/** Creates new form InitInputDialog */
	public InitInputDialog(java.awt.Frame parent, 
						   boolean modal, 
						   boolean getAgentDetails, String productName) { 
		super(parent, modal);
		// Assigned before initComponents because the title is composed there; assigning it
		// afterwards would leave the product suffix off the title.
		this.productName = productName;
		initComponents();
		// Visibility is applied after initComponents has already packed the dialog, so the agent
		// rows are hidden or shown without another pack().
		jLabel4.setVisible(getAgentDetails);
		jLabel5.setVisible(getAgentDetails);
		agentNameTextField.setVisible(getAgentDetails);
		agentIpTextField.setVisible(getAgentDetails);
		// Makes Enter in any field trigger Connect, which runs the same key and port checks as a
		// mouse click.
		getRootPane().setDefaultButton(okButton);
		// Must follow initComponents, because it adds its listener to cancelButton, which does not
		// exist before then.
		registerCancelAction();
		// Runs last because it reads the size that pack() set inside initComponents; before
		// packing, the size would be zero.
		centerOnScreen();
	}
	
	public InitInputDialog(java.awt.Frame parent, 
			   boolean modal, 
			   boolean getAgentDetails) {
		// productName is not set here, so it stays null and the title has no product suffix.
		super(parent, modal);
		initComponents();
		jLabel4.setVisible(getAgentDetails);
		jLabel5.setVisible(getAgentDetails);
		agentNameTextField.setVisible(getAgentDetails);
		agentIpTextField.setVisible(getAgentDetails);
		viewerEmailTextField.setVisible(true);
		getRootPane().setDefaultButton(okButton);
		registerCancelAction();
		centerOnScreen();
	}

	/**
	 * Computes the top-left corner that centers the packed dialog on the primary screen. Example:
	 * on a 1920x1080 screen a 400x300 dialog gets x = 960 - 200 = 760 and y = 540 - 150 = 390.
	 */
	private void centerOnScreen () {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		Dimension dialogSize = this.getSize();
		// Clamping the dialog size to the screen keeps x and y at 0 or above. For example, a
		// 2000-pixel-wide dialog on a 1920-pixel screen is treated as 1920 wide, which gives x =
		// 0.
		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}
		int x = screenSize.width / 2 - dialogSize.width / 2;
		int y = screenSize.height / 2 - dialogSize.height / 2;
		this.setLocation(x, y);
	}
	
	/**
	 * Accepts any text of exactly 32 characters. Content is not checked, so 32 spaces pass while
	 * 31 or 33 characters fail.
	 */
	private boolean verifyKey (JTextField textField) {
		String s = textField.getText();
		if (s != null) {
			if (s.length() == 32) return true;
		}
		// Selecting the rejected text lets the user's next keystrokes replace it.
		textField.selectAll();
		return false;
	}
	
	/**
	 * Accepts only decimal integers from 1 to 65535. "443" passes, while "0", "65536", an empty
	 * field and "abc" fail, the last two through NumberFormatException.
	 */
	private boolean verifyPort (JTextField textField) {
		String s = textField.getText();
		boolean passed = false;
		if (s != null) {
			try {
				int port = Integer.parseInt(s);
				if ((port > 0) && (port < 65536)) {
					passed = true;
				}
			}
			catch (NumberFormatException nfe) {}
		}
		// The failure path mirrors verifyKey: it selects the whole field so a retyped port
		// replaces the bad one.
		if (!passed) {
			textField.selectAll();
			return false;
		}
		return true;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    private void initComponents () {//GEN-BEGIN:initComponents
        // Builds every component and places it on a two-column GridBagLayout: row 0 is the welcome
        // text, rows 1 to 3 are the key, host and port, rows 4 and 5 the remote computer, row 6
        // the e-mail, row 7 the check boxes and row 8 the buttons. Column 0 holds the labels and
        // column 1 the inputs.
        jLabel1 = new JLabel();
        keyTextField = new JTextField();
        jLabel2 = new JLabel();
        gwHostNameTextField = new JTextField();
        gwPortTextField = new JTextField();
        jLabel3 = new JLabel();
        welcomeLabel = new JLabel();
        jPanel1 = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        jPanel2 = new JPanel();
        isSharedCheckBox = new JCheckBox();
        enableSslCheckBox = new JCheckBox();
        jLabel4 = new JLabel();
        agentNameTextField = new JTextField();
        jLabel5 = new JLabel();
        agentIpTextField = new JTextField();
        jLabel6 = new JLabel();
        viewerEmailTextField = new JTextField();

        getContentPane().setLayout(new GridBagLayout());

        // DISPOSE_ON_CLOSE makes the window's close control dispose the dialog, which fires
        // windowClosed and so reaches formWindowClosed's notify().
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Input required");
        // Appends the product name, if any, to the title. For example, a product name of "Viewer"
        // yields "Input required - Viewer " with a trailing space, and null yields "Input required
        // ".
        setTitle(getTitle() + (productName == null ? "" : " - " + productName) + " " + "");
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setFont(new Font("Dialog", Font.PLAIN, 10));
        setResizable(false);
        // This listener is the one path that notifies waiters when the dialog is closed without
        // Connect.
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        jLabel1.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel1.setText("Viewer key");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        getContentPane().add(jLabel1, gridBagConstraints);

        keyTextField.setColumns(32);
        keyTextField.setToolTipText("Key should be 32 characters wide");
        // Swing calls the verifier before focus leaves the key field; a false result keeps focus
        // in the field until the key has 32 characters.
        class KeyInputVerifier extends InputVerifier {
            public boolean verify (JComponent comp) {
                JTextField textField = (JTextField) comp;
                return verifyKey(textField);
            }
        }
        keyTextField.setInputVerifier(new KeyInputVerifier());
        // Selecting all text on focus lets typing overwrite the whole value. Clearing the
        // selection on focus loss stops a field from keeping a highlighted range.
        keyTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                keyTextFieldFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                keyTextFieldFocusLost(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        getContentPane().add(keyTextField, gridBagConstraints);

        jLabel2.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel2.setText("Gateway server name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        getContentPane().add(jLabel2, gridBagConstraints);

        gwHostNameTextField.setColumns(20);
        gwHostNameTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                gwHostNameTextFieldFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                gwHostNameTextFieldFocusLost(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        getContentPane().add(gwHostNameTextField, gridBagConstraints);

        gwPortTextField.setColumns(6);
        // The default value 443 already passes verifyPort, so the port field is valid before the
        // user touches it.
        gwPortTextField.setText("443");
        class PortInputVerifier extends InputVerifier {
            public boolean verify (JComponent comp) {
                JTextField textField = (JTextField) comp;
                return verifyPort(textField);
            }
        }
        // As with the key field, focus cannot leave the port field while its text is outside 1 to
        // 65535.
        gwPortTextField.setInputVerifier(new PortInputVerifier());
        gwPortTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                gwPortTextFieldFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                gwPortTextFieldFocusLost(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        getContentPane().add(gwPortTextField, gridBagConstraints);

        jLabel3.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel3.setText("Gateway server port");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        getContentPane().add(jLabel3, gridBagConstraints);

        welcomeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        welcomeLabel.setText("Enter the following to view the remote desktop");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // gridwidth 2 lets the welcome text span both columns above the label/field pairs.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        getContentPane().add(welcomeLabel, gridBagConstraints);

        okButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        okButton.setText("Connect");
        // Connect is wired here. Cancel gets no listener in this method and is wired later by
        // registerCancelAction.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        jPanel1.add(okButton);

        cancelButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        cancelButton.setText("Cancel");
        jPanel1.add(cancelButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The button row sits at row 8, below the checkbox row at 7. Rows 4 and 5 hold the agent
        // fields and row 6 the e-mail, so hiding the agent rows does not move the buttons into them.
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        getContentPane().add(jPanel1, gridBagConstraints);

        // The check boxes sit side by side, centered with a 15-pixel horizontal gap, in a panel
        // that fills row 7 across both columns.
        jPanel2.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 5));

        isSharedCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12));
        isSharedCheckBox.setText(" Shared Viewer");
        isSharedCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        isSharedCheckBox.setMargin(new Insets(0, 0, 0, 0));
        jPanel2.add(isSharedCheckBox);

        enableSslCheckBox.setFont(new Font("Dialog", Font.PLAIN, 12));
        enableSslCheckBox.setText(" Enable SSL");
        enableSslCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        enableSslCheckBox.setMargin(new Insets(0, 0, 0, 0));
        jPanel2.add(enableSslCheckBox);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(jPanel2, gridBagConstraints);

        jLabel4.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel4.setText("Remote computer name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        getContentPane().add(jLabel4, gridBagConstraints);

        agentNameTextField.setColumns(20);
        // "unknown" is the value getAgentName returns when the row is hidden or left unchanged;
        // the same holds for the IP field below.
        agentNameTextField.setText("unknown");
        agentNameTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                agentNameTextFieldFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                agentNameTextFieldFocusLost(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        getContentPane().add(agentNameTextField, gridBagConstraints);

        jLabel5.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel5.setText("Remote computer IP");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        getContentPane().add(jLabel5, gridBagConstraints);

        agentIpTextField.setColumns(20);
        agentIpTextField.setText("unknown");
        agentIpTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                agentIpTextFieldFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                agentIpTextFieldFocusLost(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        getContentPane().add(agentIpTextField, gridBagConstraints);

        jLabel6.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel6.setText("Your e-mail");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        getContentPane().add(jLabel6, gridBagConstraints);

        // The e-mail field has no verifier and no select-on-focus listener, so its text is
        // returned exactly as typed, including when empty.
        viewerEmailTextField.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        getContentPane().add(viewerEmailTextField, gridBagConstraints);

        // pack() sizes the dialog to the preferred sizes of all rows, including the agent rows,
        // which are still visible at this point; centerOnScreen relies on this size.
        pack();
        
    }//GEN-END:initComponents

    /**
     * Called from every focus-gained handler so the next keystroke replaces the whole value.
     */
    private void selectText (JTextField textField) {
    	textField.selectAll();
    }
    
    /**
     * select(0, 0) collapses the selection and puts the caret at the start of the text.
     */
    private void deselectText (JTextField textField) {
    	textField.select(0, 0);
    }
    
    /**
     * Each focus handler casts the event source to JTextField. This only holds because each
     * handler is registered on a text field.
     */
    private void agentIpTextFieldFocusLost(FocusEvent evt) {
    	deselectText((JTextField) evt.getComponent());
    }
    
    
    
    private void agentNameTextFieldFocusLost (FocusEvent evt) {//GEN-FIRST:event_agentNameTextFieldFocusLost
        deselectText((JTextField) evt.getComponent());
    }//GEN-LAST:event_agentNameTextFieldFocusLost

    private void agentIpTextFieldFocusGained (FocusEvent evt) {//GEN-FIRST:event_agentIpTextFieldFocusGained
        selectText((JTextField) evt.getComponent());
    }//GEN-LAST:event_agentIpTextFieldFocusGained

    private void agentNameTextFieldFocusGained (FocusEvent evt) {//GEN-FIRST:event_agentNameTextFieldFocusGained
        selectText((JTextField) evt.getComponent());
    }//GEN-LAST:event_agentNameTextFieldFocusGained

    private void gwPortTextFieldFocusLost (FocusEvent evt) {//GEN-FIRST:event_gwPortTextFieldFocusLost
        deselectText((JTextField) evt.getComponent());
    }//GEN-LAST:event_gwPortTextFieldFocusLost

    private void gwHostNameTextFieldFocusLost (FocusEvent evt) {//GEN-FIRST:event_gwHostNameTextFieldFocusLost
        deselectText((JTextField) evt.getComponent());
    }//GEN-LAST:event_gwHostNameTextFieldFocusLost

    private void keyTextFieldFocusLost (FocusEvent evt) {//GEN-FIRST:event_keyTextFieldFocusLost
        deselectText((JTextField) evt.getComponent());
    }//GEN-LAST:event_keyTextFieldFocusLost

    private void gwPortTextFieldFocusGained (FocusEvent evt) {//GEN-FIRST:event_gwPortTextFieldFocusGained
        selectText((JTextField) evt.getComponent());
    }//GEN-LAST:event_gwPortTextFieldFocusGained

    private void gwHostNameTextFieldFocusGained (FocusEvent evt) {//GEN-FIRST:event_gwHostNameTextFieldFocusGained
        selectText((JTextField) evt.getComponent());
    }//GEN-LAST:event_gwHostNameTextFieldFocusGained

    private void keyTextFieldFocusGained (FocusEvent evt) {//GEN-FIRST:event_keyTextFieldFocusGained
        selectText((JTextField) evt.getComponent());
    }//GEN-LAST:event_keyTextFieldFocusGained

    /**
     * Reached whenever the dialog is disposed, whether by the close control, Connect or cancel. It
     * wakes one thread, if any, waiting on this dialog's monitor.
     */
    private void formWindowClosed (WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
    	synchronized (this) {
    		notify();
    	}
    }//GEN-LAST:event_formWindowClosed

    private void okButtonActionPerformed (ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // The checks are evaluated in order: a bad key short-circuits the port check, so only the
        // key field gets selected.
        if (verifyKey(keyTextField) && verifyPort(gwPortTextField)) {
        	userPressedOK = true;
        	// userPressedOK is set before dispose(), so a thread woken by either the windowClosed
        	// notify or the direct one below sees true.
        	dispose();
        	synchronized (this) {
        		notify();
        	}
        }
    }//GEN-LAST:event_okButtonActionPerformed
    
    /*
     * keystroke for hiding the dialog
     */
    private void registerCancelAction () {
    	// The key stroke is the Escape press, not its release.
    	KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
    	JRootPane rootPane = this.getRootPane();
    	// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work whichever field or button inside
    	// the dialog has focus.
    	InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    	inputMap.put(escapeKey, "DIALOG CANCEL ACTION");
    	// This single action serves both Escape and the Cancel button. It disposes the dialog
    	// without setting userPressedOK, and disposing the dialog also fires windowClosed.
    	AbstractAction cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	dispose();
            	synchronized (this) {
            		notify();
            	}
            }
        };
        // The action-map key must match the input-map entry above exactly, or Escape would find no
        // action.
        rootPane.getActionMap().put("DIALOG CANCEL ACTION", cancelAction);
        cancelButton.addActionListener(cancelAction);
    }
    
    /**
     * Meaningful only after the dialog has closed: true means the key and port values passed
     * validation.
     */
    public boolean userPressedOK () {
		return userPressedOK;
	}
	
	/**
	 * Returns the live field text. After a cancel this text may not be 32 characters long, so
	 * callers should check userPressedOK first.
	 */
	public String getKey () {
		return keyTextField.getText();
	}
	
	public String getGatewayHostName () {
		return gwHostNameTextField.getText();
	}
	
	/**
	 * Parses the field text on every call. The parse succeeds after Connect, because verifyPort
	 * has accepted the text, but it can throw NumberFormatException after a cancel.
	 */
	public int getGatewayPort () {
		return Integer.parseInt(gwPortTextField.getText());
	}
	
	/**
	 * Returns "unknown" unless the user edited the field, including when the row is hidden.
	 */
	public String getAgentName () {
		return agentNameTextField.getText();
	}

	public String getAgentIP () {
		return agentIpTextField.getText();
	}
	
	public String getViewerEmail () {
		return viewerEmailTextField.getText();
	}
	
	
	/**
	 * Each check box starts unselected, so both this getter and isSslEnabled return false unless
	 * the user ticked the box.
	 */
	public boolean isShared () {
		return isSharedCheckBox.isSelected();
	}

	public boolean isSslEnabled () {
		return enableSslCheckBox.isSelected();
	}
	
    /**
     * @param args the command line arguments
     */
    public static void main (String args[]) {
        // Creates the dialog on the event dispatch thread with agent rows shown and an unshown
        // JFrame as owner; being modal, setVisible blocks until the dialog closes.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new InitInputDialog(new JFrame(), true, true).setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField agentIpTextField;
    private javax.swing.JTextField agentNameTextField;
    private javax.swing.JTextField viewerEmailTextField;
    private javax.swing.JButton cancelButton;
    private javax.swing.JCheckBox enableSslCheckBox;
    private javax.swing.JTextField gwHostNameTextField;
    private javax.swing.JTextField gwPortTextField;
    private javax.swing.JCheckBox isSharedCheckBox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    /**
     * Shared by verifyKey through its verifier, by okButtonActionPerformed and by getKey; any
     * change to the key rules has to keep these consistent.
     */
    private javax.swing.JTextField keyTextField;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel welcomeLabel;
    // End of variables declaration//GEN-END:variables
    
}
