/*
 * Shows a modal Yes/No prompt about leaving the meeting, with a "Send Logs" checkbox. showDialog
 * resets the static result to 5 and then shows the dialog, which blocks until the dialog is
 * disposed. Yes, whether from the button or Enter, stores 1 and the checkbox state. No or Escape
 * stores 0. Closing the window leaves 5. The answer lives in static fields read through
 * getSelectedButton and getCheckBoxValue, so every instance shares one result.
 */
package com.zoho.meeting.common;

import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class ExitDialog extends javax.swing.JDialog {
	
	/**
	 * Holds 5 while no button has been chosen, which is still its value when the window is closed
	 * from its title bar.
	 */
	private static int selval = 5;
    /**
     * Only the Yes action writes this. showDialog does not reset it, so after No or a window close
     * it keeps the value from an earlier Yes.
     */
    private static boolean chkbox = false;
    private JButton noButton;
    private JButton yesButton;
    private Checkbox logs;
    private JLabel msgText;
    private JPanel jPanel1;
    /** Creates new form ExitDialog */
    public ExitDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // Must run first, because the later calls use the buttons it creates and centerOnScreen
        // needs the size set by pack.
        initComponents();
        getRootPane().setDefaultButton(yesButton);
        registerCancelAction();
        registerYesAction();
        centerOnScreen();
    }
    /**
     * Clamps the dialog size to the screen so the offsets cannot go negative. For example, a
     * 1920x1080 screen and a 300x120 dialog give a position of (810, 480).
     */
    private void centerOnScreen(){
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialog = getSize();
        if( dialog.height > screen.height ) {
            dialog.height = screen.height;
        }
        if( dialog.width > screen.width ) {
            dialog.width = screen.width;
        }
        int x = ( screen.width/2 ) - ( dialog.width/2 );
        int y = ( screen.height/2 ) - ( dialog.height/2 );
        setLocation( x, y );
    }
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        msgText = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        noButton = new javax.swing.JButton();
        yesButton = new javax.swing.JButton();
        logs = new Checkbox("Send Logs");

        getContentPane().setLayout(new GridBagLayout());

        // Disposing on close fires windowClosed without any action running, so selval stays 5.
        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        setTitle("Zoho Meeting");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        msgText.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        msgText.setText("Are you sure you want to leave the Meeting?");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(msgText, gridBagConstraints);
        logs.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(logs, gridBagConstraints);

        yesButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        yesButton.setText("Yes");

        jPanel1.add(yesButton);

        noButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        noButton.setText("No");

        jPanel1.add(noButton);


        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The empty rows between row 1 and row 5 take no space, so the button panel sits directly
        // under the checkbox.
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        getContentPane().add(jPanel1, gridBagConstraints);

        pack();
    }
    /**
     * Wakes any thread waiting on the dialog's own monitor once the dialog is disposed.
     */
    private void formWindowClosed(WindowEvent evt) {
        synchronized( this ){
            notify();
        }
    }
    private void registerCancelAction(){
        KeyStroke escapeKey = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0, false );
        JRootPane rootPane = getRootPane();
        // This map applies while focus is anywhere inside the dialog, so Escape works whichever
        // button has focus.
        InputMap inputMap = rootPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        inputMap.put( escapeKey, "DIALOG_NO_ACTION" );
        AbstractAction cancelAction = new AbstractAction(){
            public void actionPerformed( ActionEvent e ){
                synchronized( this ){
                    dispose();
                    selval = 0;
                    notify();
                }
            }
        };
        rootPane.getActionMap().put( "DIALOG_NO_ACTION", cancelAction );
        noButton.addActionListener( cancelAction );
    }
    private void registerYesAction(){
        // Binds Enter; Escape keeps the No binding made in registerCancelAction
        KeyStroke enterKey = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, false );
        JRootPane rootPane = getRootPane();
        InputMap inputMap = rootPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        inputMap.put( enterKey, "DIALOG_YES_ACTION" );
        AbstractAction yesAction = new AbstractAction(){
            public void actionPerformed( ActionEvent e ){
                synchronized( this ){
                    selval = 1;
                    // The checkbox state is read before dispose, while the component still exists.
                    chkbox = logs.getState();
                    dispose();
                    notify();
                }
            }
        };
        rootPane.getActionMap().put( "DIALOG_YES_ACTION", yesAction );
        yesButton.addActionListener( yesAction );
    }
    
    public static void showDialog() {
        selval = 5;
        // The dialog has a null owner, and because it is modal, setVisible blocks here until one
        // of the actions or the window close disposes it.
        new ExitDialog( null, true ).setVisible(true);
        System.out.println("Selected value is  "+selval+"  logs: "+chkbox);
    }
    /**
     * Returns 1 for Yes, 0 for No and 5 for a close without a choice. The value is only meaningful
     * after showDialog returns.
     */
    public static int getSelectedButton(){
        return selval;
    }
    public static boolean getCheckBoxValue(){
        return chkbox;
    }

}
