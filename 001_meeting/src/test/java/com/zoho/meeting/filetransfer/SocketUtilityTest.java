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
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket peer = server.accept()) {
			OutputStream out = peer.getOutputStream();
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
}
