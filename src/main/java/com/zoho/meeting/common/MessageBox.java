/*
 * A small borderless, non-resizable dialog that shows one line of text above a Close button and
 * sits near the bottom-right corner of the screen. Escape, Enter (through the default button) and
 * Close all run the same action, which disposes the dialog, and the window-closed event then calls
 * notify on the dialog's own monitor. The static message helpers create a non-modal box on a new
 * thread, show it, sleep for a delay and dispose it, so the caller never waits for the box.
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
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class MessageBox extends JDialog {
    private String productName;
    private JButton		closeButton;
    private JLabel		msgText;
    /**
     * Order matters: initComponents creates closeButton and packs, and only after that can it
     * become the default button, get the cancel action and be sized for placement.
     */
    public MessageBox(Frame parent, boolean modal,String productName, String msg) {
        super(parent, modal);
        this.productName = productName;
        initComponents(msg);
        getRootPane().setDefaultButton(closeButton);
        registerCancelAction();
        centerOnScreen();
    }
    /**
     * Places the dialog flush with the right screen edge and 80 pixels above the bottom; e.g. a
     * 300x60 dialog on a 1920x1080 screen goes to (1620, 940), and the size clamping keeps x from
     * going negative.
     */
    private void centerOnScreen() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialog = getSize();
        if (dialog.height > screen.height) {
            dialog.height = screen.height;
        }
        if (dialog.width > screen.width) {
            dialog.width = screen.width;
        }
        int x = (screen.width - dialog.width);
        int y = (screen.height - dialog.height)-80;
        setLocation(x, y);
    }
    private void initComponents(String msg) {
        msgText = new JLabel();
        jPanel1 = new JPanel();
        closeButton = new JButton();
        getContentPane().setLayout(new GridBagLayout());
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Staus update");
        setTitle(getTitle() + " - " + productName);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setFont(new Font("Dialog", Font.PLAIN, 10));
        setResizable(false);
        // windowClosed fires after dispose, so closing by any route reaches formWindowClosed.
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });
        msgText.setFont(new Font("Dialog", Font.PLAIN, 12));
        msgText.setText(msg);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        getContentPane().add(msgText, gridBagConstraints);
        closeButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        closeButton.setText("Close");
        jPanel1.add(closeButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 5 only puts the button panel below the label in row 0; rows with no components take
        // no space.
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        getContentPane().add(jPanel1, gridBagConstraints);
        // Decoration must be removed before pack makes the dialog displayable, since Swing refuses
        // the change after that.
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        pack();
    }
    private void formWindowClosed(WindowEvent evt) {
        synchronized(this){
            notify();
        }
    }
    /**
     * Binds Escape while focus is anywhere in the dialog and attaches the same action to Close, so
     * both close the dialog identically.
     */
    private void registerCancelAction() {
        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0, false);
        JRootPane rootPane = getRootPane();
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(escapeKey,"DIALOG_CANCEL_ACTION");
        AbstractAction cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                MessageBox.this.dispose();
                // Inside the anonymous action, this is the action object, not the dialog, so this
                // notify uses the action's monitor.
                synchronized(this){
                    notify();
                }
            }
        };
        rootPane.getActionMap().put("DIALOG_CANCEL_ACTION",cancelAction);
        closeButton.addActionListener(cancelAction);
    }
    private JPanel jPanel1;
    /**
     * The delay comes from ConstantsInstall.ALERT_DELAY in milliseconds; an exception while
     * showing or sleeping disposes the box at once.
     */
    public static void message(final JFrame jframe,final String msg) {
        Thread t = new Thread(new Runnable(){
            public void run() {
                MessageBox p = new MessageBox(jframe,false,"Status update",msg);
                try {
                    p.setVisible(true);
                    Thread.sleep(ConstantsInstall.ALERT_DELAY);
                    p.dispose();
                }catch (Exception e) {
                    p.dispose();
                    System.out.println(e);
                }
            }
        });
        t.start();
    }
    /**
     * Same as the other helper but with a caller-given duration in milliseconds; a negative sTime
     * makes Thread.sleep throw IllegalArgumentException, which disposes the box immediately.
     */
    public static void message(final JFrame jframe,final String msg, final int sTime) {
        Thread t = new Thread(new Runnable(){
            public void run() {
                MessageBox p = new MessageBox(jframe,false,"Status update",msg);
                try {
                    p.setVisible(true);
                    Thread.sleep(sTime);
                    p.dispose();
                    p = null;
                }catch (Exception e) {
                    p.dispose();
                    System.out.println(e);
                }
            }
        });
        t.start();
    }
}
