/*
 * Checks how SocketUtility reads from a loopback socket pair whose peer writes raw bytes. The
 * cases are a header line, its payload and the next line arriving in one write; raw bytes read
 * with no logger; and a flash peer's trailing '\0' arriving at the start of a later read.
 */
package com.zoho.meeting.filetransfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class SocketUtilityTest {

	@Test
	void shortPayloadInTheSamePacketAsItsHeaderAndTheNextLine() throws Exception {
		// A backlog of one suffices for the single client, which connects before accept is called.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket peer = server.accept()) {
			OutputStream out = peer.getOutputStream();
			// All three parts are written before SocketUtility is created, so they can arrive
			// together. readImage must return exactly the two bytes after the header and leave
			// FINISHED for the next readLine.
			out.write("CLIP 2\nhiFINISHED\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			SocketUtility socketUtility = new SocketUtility(client, Logger.getAnonymousLogger(), false);
			assertEquals("CLIP 2", socketUtility.readLine());
			byte[] clip = new byte[2];
			socketUtility.readImage(clip);
			assertEquals("hi", new String(clip, StandardCharsets.US_ASCII));
			assertEquals("FINISHED", socketUtility.readLine());
		}
	}

	@Test
	void readBytesWithoutALogger() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket peer = server.accept()) {
			peer.getOutputStream().write("DATA".getBytes(StandardCharsets.US_ASCII));
			byte[] data = new byte[4];
			new SocketUtility(client, false).readBytes(data);
			assertEquals("DATA", new String(data, StandardCharsets.US_ASCII));
		}
	}

	@Test
	void flashZeroByteAtTheStartOfARead() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket peer = server.accept()) {
			OutputStream out = peer.getOutputStream();
			// true marks a flash peer. ECHO is read before its '\0' is sent, so that '\0' comes
			// first in the next read and must not become part of FINISHED.
			SocketUtility socketUtility = new SocketUtility(client, Logger.getAnonymousLogger(), true);
			out.write("ECHO\n".getBytes(StandardCharsets.US_ASCII));
			assertEquals("ECHO", socketUtility.readLine());
			// the '\0' that ends a flash peer's line comes in the next read
			out.write("\0FINISHED\n".getBytes(StandardCharsets.US_ASCII));
			assertEquals("FINISHED", socketUtility.readLine());
		}
	}
}
