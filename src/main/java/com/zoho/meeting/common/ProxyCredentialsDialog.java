/*
 * Collects a proxy user name and password, and optionally the proxy host and port, in a dialog
 * whose closing a waiting thread can observe. The constructor builds a grid of label and field
 * rows, hides the host and port rows when askHost is false, packs, makes OK the default button,
 * binds Escape and Cancel to dispose, and centers. OK sets userPressedOK and then disposes; every
 * route ends in dispose, whose windowClosed event calls notify on the dialog. A caller waiting on
 * the dialog's monitor therefore wakes, checks userPressedOK, and reads the fields through the
 * getters or through getEncodedUserPass.
 */
package com.zoho.meeting.common;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import biz.source_code.base64Coder.Base64Coder;

/**
 * Dialog box to get the proxy host and port (when asked for) and the proxy user name and password.
 * Closing it by any route notifies a thread waiting on the dialog.
 */
public class ProxyCredentialsDialog extends javax.swing.JDialog {

	/**
	 * Set only by OK and never reset, so once a dialog has been confirmed it keeps reporting it.
	 */
	private boolean userPressedOK = false;

	private String productName;

	public ProxyCredentialsDialog(Frame parent, boolean modal, boolean askHost, String productName) {
		super(parent, modal);
		// Assigned before initComponents because setTitle reads it; set later, the title would end
		// in "null".
		this.productName = productName;
		initComponents();
		proxyHostLabel.setVisible(askHost);
		proxyHostTextField.setVisible(askHost);
		proxyPortLabel.setVisible(askHost);
		proxyPortTextField.setVisible(askHost);
		// Packing after the visibility changes leaves hidden host and port rows out of the size;
		// centerOnScreen comes after it because it reads that size.
		pack();
		// Enter pressed in any field presses OK.
		getRootPane().setDefaultButton(okButton);
		registerCancelAction();
		centerOnScreen();
	}

	/**
	 * Clamps the size to the screen before centering: on a 1024x768 screen a 1100x300 dialog is
	 * treated as 1024 wide and placed at (0, 234).
	 */
	private void centerOnScreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = getSize();
		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}
		setLocation(screenSize.width / 2 - dialogSize.width / 2, screenSize.height / 2 - dialogSize.height / 2);
	}

	private void initComponents() {
		welcomeLabel = new JLabel();
		proxyHostLabel = new JLabel();
		proxyHostTextField = new JTextField();
		proxyPortLabel = new JLabel();
		proxyPortTextField = new JTextField();
		userNameLabel = new JLabel();
		userNameTextField = new JTextField();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		getContentPane().setLayout(new GridBagLayout());

		// Dispose, rather than hide, makes the title-bar close fire windowClosed, which is what
		// wakes the waiter.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Proxy settings - " + productName);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		setFont(new Font("Dialog", Font.PLAIN, 10));
		setResizable(false);
		// windowClosed fires after dispose, so it covers OK, Cancel, Escape and the title-bar
		// close alike.
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent evt) {
				formWindowClosed(evt);
			}
		});

		welcomeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		welcomeLabel.setText("Enter the proxy details to connect to the meeting");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// Spans both columns, the label column and the field column.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		getContentPane().add(welcomeLabel, gridBagConstraints);

		// Rows 1 to 4 hold the fields, and the button panel goes in row 5.
		addRow(proxyHostLabel, "Proxy host", proxyHostTextField, 1);
		addRow(proxyPortLabel, "Proxy port", proxyPortTextField, 2);
		addRow(userNameLabel, "User name", userNameTextField, 3);
		addRow(passwordLabel, "Password", passwordField, 4);

		okButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		buttonPanel.add(okButton);

		cancelButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		cancelButton.setText("Cancel");
		// Its listener is added in registerCancelAction, so Cancel and Escape share the same
		// dispose action.
		buttonPanel.add(cancelButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		getContentPane().add(buttonPanel, gridBagConstraints);
	}

	/**
	 * Puts the label in column 0 and the field in column 1, both anchored left, with the field 20
	 * columns wide; a JPasswordField is a JTextField, so the password row uses this method too.
	 */
	private void addRow(JLabel label, String text, JTextField field, int row) {
		label.setFont(new Font("Dialog", Font.PLAIN, 12));
		label.setText(text);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = row;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 10, 5, 0);
		getContentPane().add(label, gridBagConstraints);

		field.setColumns(20);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = row;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 0, 10);
		getContentPane().add(field, gridBagConstraints);
	}

	private void formWindowClosed(WindowEvent evt) {
		// notify must be called while holding the dialog's monitor, or it throws
		// IllegalMonitorStateException; it wakes a single waiting thread.
		synchronized (this) {
			notify();
		}
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		// Set before dispose, so a thread woken by the resulting windowClosed already sees true.
		userPressedOK = true;
		dispose();
	}

	private void registerCancelAction() {
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		JRootPane rootPane = getRootPane();
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(escapeKey, ConstantsInstall.DIALOG_CANCEL_ACTION);
		AbstractAction cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		rootPane.getActionMap().put(ConstantsInstall.DIALOG_CANCEL_ACTION, cancelAction);
		cancelButton.addActionListener(cancelAction);
	}

	/**
	 * True only after OK was pressed; Cancel, Escape or closing the window leave it false.
	 */
	public boolean userPressedOK() {
		return userPressedOK;
	}

	public String getProxyHostName() {
		// Returns the text even when the row is hidden: "" unless a value was set.
		return proxyHostTextField.getText();
	}

	public void setProxyHostName(String proxyHostName) {
		proxyHostTextField.setText(proxyHostName);
	}

	public String getProxyPort() {
		return proxyPortTextField.getText();
	}

	public void setProxyPort(int proxyPort) {
		// Stored as text; getProxyPort gives it back as a String, which the caller must parse.
		proxyPortTextField.setText(String.valueOf(proxyPort));
	}

	public String getUserName() {
		return userNameTextField.getText();
	}

	public void setUserName(String userName) {
		userNameTextField.setText(userName);
	}

	public char[] getPassword() {
		// Each call returns a new char array, which the caller may clear after use.
		return passwordField.getPassword();
	}

	public void setPassword(char[] password) {
		passwordField.setText(new String(password));
	}

	/**
	 * @return Base64 of user:password, for the Proxy-Authorization header
	 */
	public String getEncodedUserPass() {
		// User "u" with password "p" gives the Base64 of "u:p", which is "dTpw".
		return Base64Coder.encodeString(getUserName() + ":" + new String(getPassword()));
	}

	private JLabel welcomeLabel;
	private JLabel proxyHostLabel;
	private JTextField proxyHostTextField;
	private JLabel proxyPortLabel;
	private JTextField proxyPortTextField;
	private JLabel userNameLabel;
	private JTextField userNameTextField;
	private JLabel passwordLabel;
	private JPasswordField passwordField;
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
}
