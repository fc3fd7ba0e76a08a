/*
 * Each call to answer opens a fresh exit dialog on the event thread, sets the first checkbox
 * found, clicks the button with the given label and checks that the dialog was disposed. The
 * escape test runs the root pane's Escape binding instead of clicking. The answer and the checkbox
 * value are then read through static getters on ExitDialog, so each call overwrites what the
 * previous one reported.
 */
package com.zoho.meeting.common;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

import com.zoho.meeting.viewer.ViewerHarness;

class ExitDialogTest {

	/**
	 * The dialog is built, clicked and checked inside one invokeAndWait, so every Swing call runs
	 * on the event thread and the caller resumes only after the dialog has closed.
	 */
	void answer(String button, boolean sendLogs) throws Exception {
		EventQueue.invokeAndWait(() -> {
			ExitDialog d = new ExitDialog(new JFrame(), false);
			d.setVisible(true);
			ViewerHarness.find(d.getContentPane(), Checkbox.class, c -> true).setState(sendLogs);
			ViewerHarness.find(d.getContentPane(), JButton.class, b -> button.equals(b.getText())).doClick();
			assertFalse(d.isDisplayable());
		});
	}

	@Test
	void yesNoAndSendLogsAreReported() throws Exception {
		answer("Yes", true);
		assertEquals(1, ExitDialog.getSelectedButton());
		assertTrue(ExitDialog.getCheckBoxValue());
		// The checkbox value is not asserted after "No"; the third call sets it to false and
		// checks that a following "Yes" reports false.
		answer("No", false);
		assertEquals(0, ExitDialog.getSelectedButton());
		answer("Yes", false);
		assertFalse(ExitDialog.getCheckBoxValue());
	}

	@Test
	void escapeAnswersNo() throws Exception {
		EventQueue.invokeAndWait(() -> {
			ExitDialog d = new ExitDialog(new JFrame(), false);
			d.setVisible(true);
			// Looks up the action bound to a pressed (not released) Escape key for the
			// focused-ancestor condition and runs it directly with a null event, so no real key
			// event or focus is needed.
			Object action = d.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false));
			d.getRootPane().getActionMap().get(action).actionPerformed(null);
			assertFalse(d.isDisplayable());
		});
		assertEquals(0, ExitDialog.getSelectedButton());
	}
}
