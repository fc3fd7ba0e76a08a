package com.zoho.meeting.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends feedback, and the logs the gateway asks for, to the feedback page.
 */
public class SendFeedBack {

	/** The page the Feedback button opens, without its query. */
	private static final String FEEDBACK_PAGE = "http://meeting.example/login/ZMFeedback.jsp";

	/**
	 * Posts the five values, form-encoded, to the feedback page. A failure is printed, not thrown.
	 */
	public static void sendFB(String from, String subject, String body, String meetingKey, String email) {
		try {
			// meetingKey and email pass through String.valueOf, so a null is sent as the text
			// "null". from, subject and body are encoded directly, so a null there fails and is
			// only printed.
			String data = "from=" + URLEncoder.encode(from, "UTF-8") + "&subject=" + URLEncoder.encode(subject, "UTF-8") + "&body="
					+ URLEncoder.encode(body, "UTF-8") + "&meetingKey=" + URLEncoder.encode(String.valueOf(meetingKey), "UTF-8") + "&email="
					+ URLEncoder.encode(String.valueOf(email), "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(FEEDBACK_PAGE).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			wr.write(data);
			wr.close();
			// Nothing is sent before this line. getResponseCode completes the request and reads
			// the reply, so the writer has to be closed first.
			System.out.println("Feedback sent: " + conn.getResponseCode() + " " + conn.getResponseMessage());
			conn.disconnect();
		} catch (Exception e) {
			System.out.println("Feedback could not be sent to " + FEEDBACK_PAGE + ": " + e);
		}
	}

	/**
	 * @return the text of the named log file in the folder Meeting logs into; "" when it is missing
	 */
	public static String getLogContent(String fileName) {
		File file = new File(Meeting.getUserHomeDir(), fileName);
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				// Reads the whole file into memory and decodes it with the platform default
				// charset.
				return new String(fis.readAllBytes());
			} finally {
				fis.close();
			}
		} catch (IOException ioe) {
			// Any read failure, not only a missing file, gives "" as well.
			return "";
		}
	}
}
