package com.zoho.meeting.viewer;

import static com.zoho.meeting.viewer.ViewerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.zoho.meeting.common.Meeting;

/**
 * The viewer as the application, in a child JVM (it ends with System.exit), against the gateway
 * stand-in in this one.
 */
@Timeout(60)
class ViewerAppTest {

	/**
	 * The child: starts the viewer as the application does, from settings.conf in user.home, then
	 * presses the buttons whose tool tips are given.
	 */
	public static void main(String[] toolTips) throws Exception {
		// Runs in the child JVM, where the viewer may end the process with System.exit.
		Meeting meeting = new Meeting();
		meeting.loadSettings(true);
		meeting.startMeeting(false, ViewerHarness.EMAIL, ViewerHarness.KEY, "VIEWER");
		if (toolTips.length > 0) {
			UI ui = ui();
			// Buttons are pressed only after the chat address has arrived from the gateway.
			await(() -> ui.chatURL != null, "the chat address");
			for (String toolTip : toolTips) {
				click(toolTip);
			}
		}
	}

	/** Starts the gateway and the child viewer; an xdg-open in the child's PATH notes what it opens. */
	private static Process child(ViewerHarness h, String... toolTips) throws Exception {
		int port = h.gateway.startGateway(0);
		h.writeSettings("localhost", port);
		File xdgOpen = new File(h.home, "xdg-open");
		// This script appends each address it is given to opened.txt, one line per opening.
		Files.writeString(xdgOpen.toPath(), "#!/bin/sh\necho \"$1\" >> " + new File(h.home, "opened.txt") + "\n");
		xdgOpen.setExecutable(true);
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + h.home, ViewerAppTest.class.getName()));
		command.addAll(Arrays.asList(toolTips));
		// Output goes to a file, so the child can never block on a full pipe.
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(h.home, "child.log"));
		// The temporary home comes first in PATH, so this script is found before any xdg-open
		// installed on the system.
		pb.environment().put("PATH", h.home + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		// Returns only after the child has sent its EMAIL line to the gateway.
		h.expect("EMAIL");
		return p;
	}

	@Test
	void stopMeetClosesTheViewer() throws Exception {
		ViewerHarness h = new ViewerHarness();
		Process p = child(h);
		try {
			h.gateway.present("STOPMEET");
			assertTrue(p.waitFor(15, TimeUnit.SECONDS), "the viewer did not close");
			// The viewer ends with exit code 1 after STOPMEET.
			assertEquals(1, p.exitValue());
		} finally {
			p.destroyForcibly();
			h.gateway.stop();
		}
	}

	@Test
	void chatAndFeedbackButtonsOpenTheirPages() throws Exception {
		ViewerHarness h = new ViewerHarness();
		Process p = child(h, "Chat", "Feedback");
		try {
			File opened = new File(h.home, "opened.txt");
			// Both pages must be opened, in the order their buttons were pressed.
			await(() -> opened.exists() && lines(opened).size() == 2, "two pages opened");
			assertEquals(List.of("http://meeting.example/chat.jsp?meetingKey=" + ViewerHarness.KEY + "&myname=" + ViewerHarness.EMAIL,
					"http://meeting.example/login/ZMFeedback.jsp?&livesupport=true"), lines(opened));
		} finally {
			p.destroyForcibly();
			h.gateway.stop();
		}
	}

	private static List<String> lines(File f) {
		try {
			return Files.readAllLines(f.toPath());
		} catch (Exception e) {
			return List.of();
		}
	}
}
