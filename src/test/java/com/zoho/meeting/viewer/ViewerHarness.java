package com.zoho.meeting.viewer;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.zoho.meeting.common.Meeting;
import com.zoho.meeting.common.ProxyCredentialsDialog;

import standin.GatewayStandIn;

/**
 * Starts the gateway stand-in and a viewer the way the application does: settings.conf in a fresh
 * user home naming the stand-in, then Meeting.startMeeting as VIEWER. Best one per test JVM: the
 * viewer keeps static state (UI.infoArea, the participants list) that a later one there shares.
 */
public class ViewerHarness {
	/**
	 * Must match the meeting line in gateway-data.txt; ViewerConnectTest swaps in a file without
	 * it to get INVALID KEY.
	 */
	public static final String KEY = "123456789";
	public static final String EMAIL = "viewer@example.com";

	public final File home;
	public final GatewayStandIn gateway;
	public final Meeting meeting = new Meeting();
	/** Set before start: the gateway and the viewer speak SSL. */
	public boolean ssl;

	/** A stand-in gateway on a free port with one meeting KEY; not started yet. */
	public ViewerHarness() throws Exception {
		home = Files.createTempDirectory("viewer-home").toFile();
		// user.home is process-wide: the viewer's settings.conf and connection.conf are written
		// here, and a second harness in the same JVM moves it elsewhere.
		System.setProperty("user.home", home.getPath());
		File data = new File(home, "gateway-data.txt");
		Files.writeString(data.toPath(), "meeting " + KEY + " presenter@example.com Weekly review\n"
				+ "setreqctrl PROMPT\nchaturl http://meeting.example/chat.jsp?meetingKey=\n");
		gateway = new GatewayStandIn("localhost", data);
	}

	/** Starts the gateway and the viewer. */
	public ViewerHarness start(String key) throws Exception {
		// ssl may be set between construction and start, so it is passed on only now;
		// writeSettings writes UseSSL from the same field.
		gateway.setSsl(ssl);
		// Port 0 lets the gateway take a free port, and the port it returns goes into
		// settings.conf.
		writeSettings("localhost", gateway.startGateway(0));
		return startViewer(key);
	}

	/** Writes settings.conf naming the gateway. */
	public void writeSettings(String gatewayHost, int gatewayPort) throws Exception {
		Files.writeString(new File(home, "settings.conf").toPath(), "GatewayHost=" + gatewayHost + "\nGatewayPort=" + gatewayPort
				+ "\nWebServerPort=8080\nProductName=Meeting\nUseSSL=" + ssl + "\n");
	}

	/** Starts the viewer as the application does: settings loaded, then the meeting as VIEWER. */
	public ViewerHarness startViewer(String key) {
		meeting.loadSettings(true);
		meeting.startMeeting(false, EMAIL, key, "VIEWER");
		return this;
	}

	/** The next line the viewer sent that starts with prefix. */
	public String expect(String prefix) throws InterruptedException {
		// 15 s for each line; a null result fails the test in the next line.
		String line = gateway.awaitLine(prefix, 15000);
		assertNotNull(line, "viewer sent no " + prefix);
		return line;
	}

	/** Writes a PNG file of one colour into the home folder, for IMAGE lines. */
	public File png(String name, int width, int height, Color color) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		File f = new File(home, name);
		ImageIO.write(image, "png", f);
		return f;
	}

	/** Waits up to 15 s for the condition. */
	public static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// Polls every 50 ms on the calling thread, not on the event dispatch thread.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Runs the task on the event dispatch thread and waits for it. */
	public static void edt(Runnable task) throws Exception {
		EventQueue.invokeAndWait(task);
	}

	/** The first component of the type under root that meets the condition, or null. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> condition) {
		// Depth-first, so the first match in component order wins.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && condition.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, condition);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first showing window of the type, waiting for one. */
	public static <T extends Window> T window(Class<T> type) throws InterruptedException {
		AtomicReference<T> found = new AtomicReference<T>();
		await(() -> {
			for (Window w : Window.getWindows()) {
				// Window.getWindows can still list hidden or disposed windows, hence the isShowing
				// check.
				if (type.isInstance(w) && w.isShowing()) {
					found.set(type.cast(w));
					return true;
				}
			}
			return false;
		}, type.getSimpleName() + " window");
		return found.get();
	}

	/** The viewer's window. */
	public static UI ui() throws InterruptedException {
		return window(UI.class);
	}

	/** Clicks the viewer's button that has this tool tip. */
	public static void click(String toolTip) throws Exception {
		JButton b = find(ui().getContentPane(), JButton.class, x -> toolTip.equals(x.getToolTipText()));
		assertNotNull(b, "no button " + toolTip);
		edt(b::doClick);
	}

	/** Waits for a message dialog, closes it with OK, and returns its message. */
	public static String closeMessage() throws Exception {
		AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
		await(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// Showing dialogs that hold no JOptionPane are passed over.
					pane.set(find((JDialog) w, JOptionPane.class, x -> true));
					if (pane.get() != null) {
						return true;
					}
				}
			}
			return false;
		}, "a message dialog");
		// Setting the value closes a dialog made by JOptionPane's show methods; this is done on
		// the event dispatch thread.
		edt(() -> pane.get().setValue(JOptionPane.OK_OPTION));
		// String.valueOf also copes with a message that is not a String.
		return String.valueOf(pane.get().getMessage());
	}

	/** Waits for the proxy credentials dialog, enters the user and password, and presses OK. */
	public static ProxyCredentialsDialog answerProxyDialog(String user, String password) throws Exception {
		ProxyCredentialsDialog dialog = window(ProxyCredentialsDialog.class);
		edt(() -> {
			dialog.setUserName(user);
			dialog.setPassword(password.toCharArray());
			// All on the event dispatch thread, so the OK press sees the values just set.
			find(dialog, JButton.class, b -> "OK".equals(b.getText())).doClick();
		});
		return dialog;
	}
}
