/*
 * Stand-in for the browser's applet plug-in that loaded common.Meeting from a web page: creates the
 * applet, gives it the page's parameters (its name=value arguments) and a context whose
 * showDocument opens the page with BrowserLaunch and whose showStatus prints, puts it in a frame,
 * and calls init() and start().
 *
 * Arguments: name=value applet parameters, e.g. role=VIEWER meetingKey=123456789
 * gatewayHost=localhost gatewayPort=9000 webServerPort=8080 email=viewer@example.com
 * productName=Meeting [embed=true] [chat=0] [urlScheme=http] [enableSSL=true] [ipAddress=...].
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

import com.zoho.meeting.common.BrowserLaunch;
import com.zoho.meeting.common.Meeting;

public class AppletHost implements AppletStub, AppletContext {

	/** The page last given to showDocument, null before the first. */
	public static volatile URL lastShown;

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Meeting applet = new Meeting();
	private final JFrame frame = new JFrame("Meeting");
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();

	public static void main(String[] args) {
		start(args);
	}

	/** Loads the applet with the parameters and starts it; returns the applet. */
	public static Meeting start(String[] args) {
		AppletHost host = new AppletHost();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				host.parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}
		host.applet.setStub(host);
		host.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		host.frame.getContentPane().add(host.applet);
		host.frame.setSize(1000, 700);
		host.frame.setVisible(true);
		host.applet.init();
		host.applet.start();
		return host.applet;
	}

	// AppletStub

	public boolean isActive() {
		// Always true, unlike a browser, where an applet is active only from start until stop.
		return true;
	}

	public URL getDocumentBase() {
		// A browser gives the page's address; here it is the working directory, as getCodeBase.
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL("file:" + System.getProperty("user.dir") + "/");
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		frame.setSize(width, height);
	}

	// AppletContext

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		lastShown = url;
		System.out.println("showDocument " + url + " " + target);
		try {
			BrowserLaunch.openURL(url.toString());
		} catch (Exception e) {
			System.out.println("showDocument: no browser: " + e);
		}
	}

	public void showStatus(String status) {
		System.out.println("showStatus " + status);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return frame.getToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name.equals(applet.getName()) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet> singletonList(applet));
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
