/*
 * Shows a dialog that lists participants, given as a Vector of String arrays, one row per entry
 * showing its e-mail with the IP address in parentheses, and lets the user pick one to become
 * presenter. The constructor builds the components, hides "Make presenter" when read-only and
 * binds Escape and Close to dispose. showData fills the list model in the same order as the stored
 * vector, so a selected row index picks the entry whose element 0, the id, is passed to the UI's
 * output servicer.
 */
package com.zoho.meeting.common;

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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import com.zoho.meeting.viewer.UI;

/**
 * Dialog listing the participants of the meeting (entries of ViewerPool.viewerList). "Make
 * presenter" asks the gateway to hand the presenter role to the selected one.
 */
public class ParticipantList extends javax.swing.JDialog {

	/**
	 * Used only by the make-presenter action, through its output servicer.
	 */
	private UI ui;

	/** The entries shown, in the order of the list rows. */
	private Vector participants = new Vector();

	/**
	 * @param readOnly true hides "Make presenter"
	 */
	public ParticipantList(Frame parent, boolean modal, UI ui, boolean readOnly) {
		super(parent, modal);
		this.ui = ui;
		// Must run before the next two lines, because makePresenterButton and closeButton are only
		// created here; calling them earlier would throw a NullPointerException.
		initComponents();
		makePresenterButton.setVisible(!readOnly);
		registerCancelAction();
	}

	/**
	 * Clamps the size to the screen before centering, so the top-left corner never goes negative:
	 * on a 1920x1080 screen a 300x200 dialog lands at (810, 440), and a dialog wider than the
	 * screen lands at x 0.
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
		// The model is kept in a field so showData can clear and refill it; the JList shows its
		// changes directly.
		listModel = new DefaultListModel();
		participantJList = new JList(listModel);
		scrollPane = new JScrollPane(participantJList);
		buttonPanel = new JPanel();
		makePresenterButton = new JButton();
		closeButton = new JButton();

		getContentPane().setLayout(new GridBagLayout());
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Participants");
		setAlwaysOnTop(true);

		participantJList.setFont(new Font("Dialog", Font.PLAIN, 12));
		// The presenter action reads a single index, so only one row can be chosen.
		participantJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Gives pack a 300x150 list area, however many rows there are.
		scrollPane.setPreferredSize(new Dimension(300, 150));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(scrollPane, gridBagConstraints);

		makePresenterButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		makePresenterButton.setText("Make presenter");
		makePresenterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				makePresenterButtonActionPerformed(evt);
			}
		});
		buttonPanel.add(makePresenterButton);

		closeButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		closeButton.setText("Close");
		// No listener here; registerCancelAction attaches the same dispose action that Escape
		// uses.
		buttonPanel.add(closeButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		getContentPane().add(buttonPanel, gridBagConstraints);
	}

	private void registerCancelAction() {
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		JRootPane rootPane = getRootPane();
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Escape pressed while any component inside the dialog has focus is mapped to the cancel
		// action, which disposes the dialog.
		inputMap.put(escapeKey, ConstantsInstall.DIALOG_CANCEL_ACTION);
		AbstractAction cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		rootPane.getActionMap().put(ConstantsInstall.DIALOG_CANCEL_ACTION, cancelAction);
		closeButton.addActionListener(cancelAction);
	}

	/**
	 * Lists the participants (String arrays of id, client type, IP address, e-mail) and shows the
	 * dialog.
	 */
	public void showData(Vector participants) {
		// Kept by reference: the row index chosen later is looked up in this same vector, so the
		// caller must not reorder or shrink it while the dialog is open.
		this.participants = participants;
		listModel.clear();
		for (int i = 0; i < participants.size(); i++) {
			String[] participant = (String[]) participants.get(i);
			listModel.addElement(participant[3].trim() + " (" + participant[2] + ")");
		}
		// Packing comes before centering because centerOnScreen reads getSize.
		pack();
		centerOnScreen();
		setVisible(true);
	}

	/**
	 * Sends ROLE_CHANGE for the selected participant and closes the list; does nothing when none is
	 * selected.
	 */
	private void makePresenterButtonActionPerformed(ActionEvent evt) {
		// -1 when no row is selected, so nothing is sent and the dialog stays open.
		int index = participantJList.getSelectedIndex();
		if (index >= 0) {
			// Element 0 of the entry is the id sent with the request.
			ui.getOutputServicer().switchPresenter(((String[]) participants.get(index))[0]);
			dispose();
		}
	}

	private DefaultListModel listModel;
	private JList participantJList;
	private JScrollPane scrollPane;
	private JPanel buttonPanel;
	private JButton makePresenterButton;
	private JButton closeButton;
}
