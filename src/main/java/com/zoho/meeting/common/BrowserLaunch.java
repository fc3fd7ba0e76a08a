package com.zoho.meeting.common;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens addresses in the system browser.
 */
public class BrowserLaunch {

	/**
	 * Opens the address with the desktop's browser where Java can browse, else with xdg-open.
	 *
	 * @throws Exception when no browser can be started
	 */
	public static void openURL(String url) throws Exception {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(new URI(url));
		} else {
			// Fallback when AWT cannot browse. The array form passes the address to xdg-open as
			// one argument, without splitting it at spaces.
			Runtime.getRuntime().exec(new String[] { "xdg-open", url });
		}
	}
}
