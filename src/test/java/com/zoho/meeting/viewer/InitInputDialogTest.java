/*
 * Drives the init dialog on the event dispatch thread through three Connect presses: a
 * five-character key, then a 32-character key with port 65536, then port 8443. After each of the
 * first two presses it checks that the dialog is still shown and unconfirmed. After the last it
 * checks that the dialog is gone and that the getters return what was typed.
 */
package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class InitInputDialogTest {

	/**
	 * Depth-first in component order: each match is added before its own children are searched, so
	 * the fields come out in the order the form adds them, which the indexes below rely on.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) find((Container) child, type, found);
		}
		return found;
	}

	static void click(Container c, String text) {
		ViewerHarness.find(c, JButton.class, b -> text.equals(b.getText())).doClick();
	}

	@Test
	void connectStaysOpenUntilKeyAndPortAreValid() throws Exception {
		// The one-element array lets the lambda run on the event thread and hand the dialog back
		// to the test thread, which invokeAndWait keeps waiting until it is set.
		InitInputDialog[] dialog = new InitInputDialog[1];
		EventQueue.invokeAndWait(() -> {
			dialog[0] = new InitInputDialog(new JFrame(), false, true);
			dialog[0].setVisible(true);
		});
		InitInputDialog d = dialog[0];
		// key, gateway host, port, agent name, agent IP, e-mail: the order the form adds them
		List<JTextField> fields = find(d.getContentPane(), JTextField.class, new ArrayList<JTextField>());
		assertEquals(6, fields.size());
		String key = "0123456789abcdef0123456789abcdef";
		EventQueue.invokeAndWait(() -> {
			fields.get(0).setText("short");
			fields.get(1).setText("gw.local");
			fields.get(5).setText("viewer@example.com");
			click(d, "Connect");
		});
		assertFalse(d.userPressedOK());
		assertTrue(d.isDisplayable());
		EventQueue.invokeAndWait(() -> {
			fields.get(0).setText(key);
			// 65536 is one above the largest TCP port, so this press must be refused even though
			// the key no longer is.
			fields.get(2).setText("65536");
			click(d, "Connect");
		});
		assertFalse(d.userPressedOK());
		assertTrue(d.isDisplayable());
		EventQueue.invokeAndWait(() -> {
			fields.get(2).setText("8443");
			click(d, "Connect");
		});
		assertTrue(d.userPressedOK());
		assertFalse(d.isDisplayable());
		assertEquals(key, d.getKey());
		assertEquals("gw.local", d.getGatewayHostName());
		assertEquals(8443, d.getGatewayPort());
		assertEquals("viewer@example.com", d.getViewerEmail());
	}
}
