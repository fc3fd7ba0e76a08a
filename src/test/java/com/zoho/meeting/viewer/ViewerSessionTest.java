package com.zoho.meeting.viewer;

import static com.zoho.meeting.viewer.ViewerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JViewport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The presenter's screen and the session lines, through one viewer and the gateway stand-in. */
@Timeout(60)
class ViewerSessionTest {

	static ViewerHarness h;
	static DisplayComponent display;

	@BeforeAll
	static void start() throws Exception {
		// SEND_LOGS posts to the feedback page's own host; the stand-in takes it as a proxy
		System.setProperty("http.nonProxyHosts", "localhost|127.*|www.localhost");
		// The harness must exist before the proxy port is set, because that port is the one its
		// feedback page bound (0 takes a free port).
		h = new ViewerHarness();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(h.gateway.startFeedback(0)));
		h.start(ViewerHarness.KEY).expect("EMAIL");
		h.gateway.present("SESSION STARTED");
		// The predicate accepts any candidate, so whichever DisplayComponent find returns is kept
		// for all tests.
		display = find(ui().getContentPane(), DisplayComponent.class, x -> true);
	}

	@AfterAll
	static void stop() {
		h.gateway.stop();
	}

	/** What the display shows at (x, y) of the presenter's screen. */
	private static Color shown(int x, int y) throws Exception {
		BufferedImage shot = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting runs on the event thread into an off-screen image of the display's current
		// size.
		edt(() -> {
			Graphics2D g = shot.createGraphics();
			display.paint(g);
			g.dispose();
		});
		// The zoom factor is a percentage: at 50, presenter point (1900, 1400) reads pixel (950,
		// 700), with x then moved left by the mouse offset.
		float zoom = display.getZoomfactor() / 100;
		return new Color(shot.getRGB((int) (x * zoom) - DisplayComponent.getMouseOffset(), (int) (y * zoom)));
	}

	@Test
	void fullImageThenPartialImageAreDrawn() throws Exception {
		// The full frame is a 200x120 red image; the blue 50x40 patch at (20, 30) covers x 20..69
		// and y 30..69, so (69, 69) is blue and (70, 70) is red.
		h.gateway.present("RES 200 120");
		h.gateway.present("IMAGE " + h.png("full.png", 200, 120, Color.RED));
		h.gateway.present("IMAGETIME 5");
		h.gateway.present("IMAGE " + h.png("part.png", 50, 40, Color.BLUE) + " 20 30");
		// The IMAGETIME answer follows FINISHED, so both images have been drawn before pixels are
		// read.
		h.expect("IMAGETIME 5 ");
		assertEquals(Color.BLUE, shown(20, 30));
		assertEquals(Color.RED, shown(10, 10));
		assertEquals(Color.RED, shown(150, 100));
		assertEquals(Color.BLUE, shown(69, 69));
		assertEquals(Color.RED, shown(70, 70));
	}

	@Test
	void resGivesTheScreenItsSize() throws Exception {
		h.gateway.present("RES 320 240");
		await(() -> display.bufferedImage != null && display.bufferedImage.getWidth() == 320
				&& display.bufferedImage.getHeight() == 240, "a 320x240 screen");
		assertEquals(new Dimension(320, 240), display.getPreferredSize());
	}

	@Test
	void finishedAfterImageTimeIsAnsweredWithTheTime() throws Exception {
		h.gateway.present("IMAGETIME 42");
		h.gateway.present("FINISHED");
		// The answer repeats the time the presenter sent, then adds a number of the viewer's own.
		assertTrue(h.expect("IMAGETIME").matches("IMAGETIME 42 \\d+"));
	}

	@Test
	void curMovesThePresentersCursor() throws Exception {
		h.gateway.present("CUR 40 30 1");
		// Lines are handled in order, so the ECHO answer proves the CUR line has already been
		// applied.
		h.gateway.present("ECHO");
		h.expect("ECHO");
		// the cursor images are blank placeholders: read where it is drawn
		Field x = DisplayComponent.class.getDeclaredField("cursorX");
		Field y = DisplayComponent.class.getDeclaredField("cursorY");
		x.setAccessible(true);
		y.setAccessible(true);
		assertEquals(40, x.getInt(display));
		assertEquals(30, y.getInt(display));
	}

	@Test
	void bestFitAndActualSizeButtons() throws Exception {
		// The image is a green 2000x1500 screen with a red 200x200 square at (1800, 1300), so
		// (1900, 1400) falls inside the square.
		File f = h.png("big.png", 2000, 1500, Color.GREEN);
		BufferedImage big = ImageIO.read(f);
		Graphics2D g = big.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(1800, 1300, 200, 200);
		g.dispose();
		ImageIO.write(big, "png", f);
		h.gateway.present("RES 2000 1500");
		h.gateway.present("IMAGETIME 7");
		h.gateway.present("IMAGE " + f);
		h.expect("IMAGETIME 7 ");
		await(() -> display.getWidth() == 2000 && display.getHeight() == 1500, "the screen at its actual size");
		JViewport viewport = (JViewport) display.getParent();

		click("Best Fit");
		// Best Fit scales the display to the viewport's visible size; shown() turns presenter
		// points into the zoomed pixels.
		await(() -> display.getSize().equals(viewport.getExtentSize()), "the screen fitted to the window");
		assertEquals(Color.GREEN, shown(100, 100));
		assertEquals(Color.RED, shown(1900, 1400));

		click("Actual Size");
		await(() -> display.getWidth() == 2000 && display.getHeight() == 1500, "the screen back at its actual size");
		assertEquals(Color.RED, shown(1900, 1400));
		assertEquals(100f, display.getZoomfactor());
	}

	@Test
	void fullFramesInBestFitKeepTheirBuffer() throws Exception {
		click("Best Fit");
		h.gateway.present("RES 200 120");
		h.gateway.present("IMAGETIME 8");
		h.gateway.present("IMAGE " + h.png("fit.png", 200, 120, Color.RED));
		h.expect("IMAGETIME 8 ");
		// The buffer is held by reference, so the check below passes only if the second full frame
		// and the return to Actual Size reuse the same image object.
		BufferedImage buffer = display.bufferedImage;
		h.gateway.present("IMAGETIME 9");
		h.gateway.present("IMAGE " + h.png("fit2.png", 200, 120, Color.BLUE));
		h.expect("IMAGETIME 9 ");
		click("Actual Size");
		assertSame(buffer, display.bufferedImage);
	}

	@Test
	void refreshButtonSendsRefresh() throws Exception {
		click("Refresh");
		assertEquals("REFRESH", h.expect("REFRESH"));
	}

	@Test
	void clipFillsTheSystemClipboard() throws Exception {
		h.gateway.present("CLIP copied on the presenter's side \u00e9");
		// the answer to ECHO comes after the CLIP line is handled (reading the clipboard while the
		// viewer first sets it can deadlock the JDK's X11 clipboard set-up)
		h.gateway.present("ECHO");
		h.expect("ECHO");
		assertEquals("copied on the presenter's side \u00e9",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void unknownLineIsAnsweredWithUnknownCommand() throws Exception {
		h.gateway.present("NO SUCH COMMAND");
		assertEquals("UNKNOWN COMMAND", h.expect("UNKNOWN"));
	}

	private static boolean pageShown(String page) {
		// String.valueOf turns a null page into "null", which matches no page name.
		return String.valueOf(UI.infoArea.getPage()).endsWith("/" + page) && UI.infoArea.getParent().isShowing();
	}

	@Test
	void shareStopShowsItsPageAndShareStartTheScreen() throws Exception {
		h.gateway.present("SHARE STOP");
		await(() -> pageShown("sharing_disabled.html") && !display.isShowing(), "the sharing disabled page");
		h.gateway.present("SHARE START");
		await(() -> display.isShowing() && !UI.infoArea.isShowing(), "the screen");
	}

	@Test
	void sessionEndedShowsItsPageAndSessionStartedTheScreen() throws Exception {
		h.gateway.present("SESSION ENDED");
		await(() -> pageShown("meeting_stopped.html") && !display.isShowing(), "the meeting stopped page");
		h.gateway.present("SESSION STARTED");
		await(() -> display.isShowing() && !UI.infoArea.isShowing(), "the screen");
	}

	@Test
	void sendLogsPostsTheLogToTheFeedbackPage() throws Exception {
		h.gateway.present("SEND_LOGS");
		// poll waits up to 15 seconds and gives null when no post came.
		Map<String, String> post = h.gateway.feedbackPosts().poll(15, TimeUnit.SECONDS);
		assertNotNull(post, "no feedback post");
		assertEquals("VIEWER", post.get("from"));
		assertEquals("Send Logs", post.get("subject"));
		assertEquals(ViewerHarness.KEY, post.get("meetingKey"));
		assertEquals(ViewerHarness.EMAIL, post.get("email"));
		assertTrue(post.get("body").contains("meetingKey:" + ViewerHarness.KEY));
		assertTrue(post.get("body").contains("Reading initialization info"), "the log text");
	}
}
