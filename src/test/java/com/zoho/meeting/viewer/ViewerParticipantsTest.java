/*
 * Shares one connected viewer across tests. The gateway announces viewers with VIEWER CONNECTED
 * and DISCONNECTED lines, and the test waits for the pool to change. It then opens the
 * participants dialog by its button and reads the rows on the event thread. Each row holds an
 * e-mail, a role for the presenter, and an address in parentheses. The second test selects a row,
 * presses Make presenter, and checks the ROLE_CHANGE line and that the dialog closes.
 */
package com.zoho.meeting.viewer;

import static com.zoho.meeting.viewer.ViewerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.zoho.meeting.common.ParticipantList;
import com.zoho.meeting.common.ViewerPool;

/** The participants button and its list, as the gateway announces viewers. */
@Timeout(60)
class ViewerParticipantsTest {

	static ViewerHarness h;

	@BeforeAll
	static void start() throws Exception {
		h = new ViewerHarness();
		h.start(ViewerHarness.KEY).expect("EMAIL");
	}

	@AfterAll
	static void stop() {
		h.gateway.stop();
	}

	/** Presses the participants button; returns the list it shows (left open) and its rows. */
	private static JList<?> showList(List<String> rows) throws Exception {
		click("Participants List");
		ParticipantList dialog = window(ParticipantList.class);
		// The dialog is found as the first showing ParticipantList window, so closeList must
		// dispose of it before the next showList.
		JList<?> list = find(dialog.getContentPane(), JList.class, x -> true);
		edt(() -> {
			ListModel<?> model = list.getModel();
			for (int i = 0; i < model.getSize(); i++) {
				rows.add(String.valueOf(model.getElementAt(i)));
			}
		});
		return list;
	}

	private static void closeList() throws Exception {
		ParticipantList dialog = window(ParticipantList.class);
		edt(dialog::dispose);
	}

	@Test
	void viewerConnectedAndDisconnectedChangeTheParticipantsList() throws Exception {
		h.gateway.present("VIEWER CONNECTED 7 JAVA 10.0.0.7 bob@example.com");
		// Waiting on the pool first means the list is built only after the announcement has been
		// handled.
		await(() -> ViewerPool.getViewerList().contains("bob@example.com"), "bob in the pool");
		List<String> rows = new ArrayList<String>();
		showList(rows);
		closeList();
		assertTrue(rows.containsAll(List.of("presenter@example.com(Presenter) (127.0.0.1)", ViewerHarness.EMAIL + " (127.0.0.1)",
				"bob@example.com (10.0.0.7)")), rows.toString());

		h.gateway.present("VIEWER DISCONNECTED 7");
		await(() -> !ViewerPool.getViewerList().contains("bob@example.com"), "bob gone from the pool");
		rows.clear();
		showList(rows);
		closeList();
		assertFalse(rows.contains("bob@example.com (10.0.0.7)"), rows.toString());
	}

	@Test
	void makePresenterSendsRoleChange() throws Exception {
		h.gateway.present("VIEWER CONNECTED 8 JAVA 10.0.0.8 carol@example.com");
		await(() -> ViewerPool.getViewerList().contains("carol@example.com"), "carol in the pool");
		List<String> rows = new ArrayList<String>();
		JList<?> list = showList(rows);
		ParticipantList dialog = window(ParticipantList.class);
		JButton make = find(dialog.getContentPane(), JButton.class, x -> "Make presenter".equals(x.getText()));
		edt(() -> {
			// Selecting and clicking in one event-thread task means the button acts on the chosen
			// row.
			list.setSelectedIndex(rows.indexOf("carol@example.com (10.0.0.8)"));
			make.doClick();
		});
		assertEquals("ROLE_CHANGE 8", h.expect("ROLE_CHANGE"));
		// showList leaves the dialog open, so a dialog no longer showing here means the button
		// closed it.
		assertFalse(dialog.isShowing());
	}
}
