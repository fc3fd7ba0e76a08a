/*
 * Starts one viewer that all tests share, announces a session and reads the viewer id. It then
 * sends a 400 by 300 white screen, which the viewer acknowledges with IMAGETIME, so the display
 * has an area to point at. Each test presses the control buttons by tool tip and checks the CTRL
 * lines the viewer sends and the messages it shows for ACCEPT, REJECT and REVOKE. Each test ends
 * with control given up or revoked, because the viewer's state carries over to the next test.
 */
package com.zoho.meeting.viewer;

import static com.zoho.meeting.viewer.ViewerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Asking for, getting and giving up control of the presenter's desktop. */
@Timeout(60)
class ViewerControlTest {

	static ViewerHarness h;
	static UI ui;
	static DisplayComponent display;
	static String id;

	@BeforeAll
	static void start() throws Exception {
		h = new ViewerHarness();
		h.start(ViewerHarness.KEY).expect("EMAIL");
		h.gateway.present("SESSION STARTED");
		ui = ui();
		display = find(ui.getContentPane(), DisplayComponent.class, x -> true);
		// The id stays empty until the viewer has learned it, and every CTRL line the tests build
		// carries it.
		await(() -> !ui.getOutputServicer().viewerID.isEmpty(), "the viewer id");
		id = ui.getOutputServicer().viewerID;
		// a screen to point at
		h.gateway.present("RES 400 300");
		h.gateway.present("IMAGETIME 1");
		h.gateway.present("IMAGE " + h.png("screen.png", 400, 300, Color.WHITE));
		// The trailing space stops the prefix from matching a line such as IMAGETIME 10.
		h.expect("IMAGETIME 1 ");
	}

	@AfterAll
	static void stop() {
		h.gateway.stop();
	}

	/** Asks for control and gets it as the presenter grants it, closing the message. */
	private static void accept() throws Exception {
		click("Request control");
		assertEquals("CTRL ASK " + id, h.expect("CTRL"));
		h.gateway.present("CTRL " + id + " ACCEPT");
		assertEquals("You can now control the remote desktop you are viewing", closeMessage());
		await(() -> ui.getOutputServicer().keyMouseControl, "control");
	}

	@Test
	void requestControlSendsAskAndGiveUpSendsGiveUp() throws Exception {
		click("Request control");
		assertEquals("CTRL ASK " + id, h.expect("CTRL"));
		click("Giveup Control");
		assertEquals("CTRL GIVEUP " + id, h.expect("CTRL"));
		assertEquals("Request control", ui.requestcontrolButton.getToolTipText());
	}

	@Test
	void acceptSendsKeysAndMouseMovesThroughTheKeyMap() throws Exception {
		accept();
		// a click on the screen focuses the window (there is no window manager to do it)
		Point p = display.getLocationOnScreen();
		Robot robot = new Robot();
		// The point 300,200 lies inside the 400 by 300 image, so the press lands on the display.
		robot.mouseMove(p.x + 300, p.y + 200);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		await(ui::isFocused, "the viewer window focused");
		// One base time, stepped by 1 for each event, lets every expected line name the exact time
		// the viewer forwards.
		long when = System.currentTimeMillis();
		edt(() -> {
			// VK_SEMICOLON (59) is 0xBA on the presenter's side
			display.dispatchEvent(new KeyEvent(display, KeyEvent.KEY_PRESSED, when, 0, KeyEvent.VK_SEMICOLON, ';'));
			display.dispatchEvent(new KeyEvent(display, KeyEvent.KEY_RELEASED, when + 1, 0, KeyEvent.VK_SEMICOLON, ';'));
		});
		assertEquals("K 0xba D " + when + " 0", h.expect("K 0xba D"));
		assertEquals("K 0xba U " + (when + 1) + " 0", h.expect("K 0xba U"));
		// X is reduced by the display's mouse offset, and the line must still read 120, so the
		// viewer adds the offset back before sending.
		edt(() -> display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_MOVED, when + 2, 0,
				120 - DisplayComponent.getMouseOffset(), 80, 0, false)));
		assertEquals("M 120 80 0 " + (when + 2) + " 0", h.expect("M 120 80 "));
		// with control the presenter's cursor kind becomes the mouse pointer
		h.gateway.present("CUR 5 5 3");
		// Kind 3, the last field, must show the display's hand cursor; the test polls because the
		// change follows the line's handling.
		await(() -> display.getCursor() == display.handCursor, "the hand pointer");
		// META held is no CTRL or SHIFT
		edt(() -> display.dispatchEvent(new KeyEvent(display, KeyEvent.KEY_PRESSED, when + 3, InputEvent.META_MASK, KeyEvent.VK_SEMICOLON, ';')));
		assertEquals("K 0xba D " + (when + 3) + " 0", h.expect("K 0xba D"));
		assertFalse(ui.getOutputServicer().controlKeyPressed);
		click("Giveup Control");
		h.expect("CTRL GIVEUP");
	}

	@Test
	void rejectAndRevokeShowTheirMessages() throws Exception {
		click("Request control");
		h.expect("CTRL ASK");
		h.gateway.present("CTRL " + id + " REJECT");
		assertEquals("Your request for controlling the remote desktop has been rejected by the presenter", closeMessage());
		// the request is over: the button asks again
		await(() -> "Request control".equals(ui.requestcontrolButton.getToolTipText()), "the button to ask again");
		accept();
		// REVOKE must both show its message and turn the button back to asking, so the next test
		// starts without control.
		h.gateway.present("CTRL " + id + " REVOKE");
		assertEquals("Your control over the remote desktop has been revoked by the presenter", closeMessage());
		await(() -> !ui.getOutputServicer().keyMouseControl, "control taken away");
		assertEquals("Request control", ui.requestcontrolButton.getToolTipText());
	}
}
