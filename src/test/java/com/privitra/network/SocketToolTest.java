/*
 * Checks that SocketTool.createSocket reaches a local listening port and reports its port, and
 * that it throws IOException once that listener is gone.
 */
package com.privitra.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class SocketToolTest {

	@Test
	void connectsByHostNameAndFailsOnAClosedPort() throws IOException {
		int closedPort;
		try (ServerSocket server = new ServerSocket(0)) {
			try (Socket s = SocketTool.createSocket("localhost", server.getLocalPort(), 2000);
					Socket accepted = server.accept()) {
				assertTrue(s.isConnected());
				assertEquals(server.getLocalPort(), s.getPort());
			}
			// The port is read while the server is open. After the block closes the server,
			// nothing accepts there, so the later connect has to fail.
			closedPort = server.getLocalPort();
		}
		assertThrows(IOException.class, () -> SocketTool.createSocket("localhost", closedPort, 2000));
	}
}
