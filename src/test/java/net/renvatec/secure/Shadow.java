/*
 * Starts an Xvfb display, colours its root window, opens an xterm and runs freerdp-shadow-cli on
 * that display, then returns once the chosen port accepts a TCP connection. The processes array
 * keeps them in start order, and close stops them in reverse.
 */
package net.renvatec.secure;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * FreeRDP's shadow server on a free port of 127.0.0.1 with Standard RDP Security, sharing a new
 * 1024x768 Xvfb display whose root window is the given colour, with an xterm at 0,0 (its text
 * pointer differs from the root window's).
 */
class Shadow implements AutoCloseable {

	final int port;
	private final Process[] processes = new Process[3];

	Shadow(String color) throws IOException, InterruptedException {
		// Binding port 0 lets the system pick a free port, which is released here so the shadow
		// server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Counts up from 90 past every display whose socket exists, so if X90 and X91 exist the
		// display is ":92".
		int n = 90;
		while (Files.exists(Path.of("/tmp/.X11-unix/X" + n))) {
			n++;
		}
		String display = ":" + n;
		processes[0] = new ProcessBuilder("Xvfb", display, "-screen", "0", "1024x768x24", "-noreset").start();
		// Waits up to 100 times 100 ms for Xvfb's socket before any client connects to the
		// display.
		for (int i = 0; i < 100 && !Files.exists(Path.of("/tmp/.X11-unix/X" + n)); i++) {
			Thread.sleep(100);
		}
		// The waitFor lets the colour be set before the shadow server starts capturing the screen.
		start(display, "xsetroot", "-solid", color).waitFor();
		processes[1] = start(display, "xterm", "-geometry", "80x24+0+0");
		processes[2] = start(display, "freerdp-shadow-cli", "/port:" + port, "/bind-address:127.0.0.1", "/sec:rdp",
				"-auth");
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// Stops whatever was started so far; entries never started are null and skipped.
		close();
		throw new IOException("the shadow server did not start listening on port " + port);
	}

	private static Process start(String display, String... command) throws IOException {
		ProcessBuilder b = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		b.environment().put("DISPLAY", display);
		return b.start();
	}

	@Override
	public void close() throws InterruptedException {
		// Each process gets destroy, then destroyForcibly if it has not exited within 5 seconds.
		for (int i = processes.length - 1; i >= 0; i--) {
			if (processes[i] != null) {
				processes[i].destroy();
				if (!processes[i].waitFor(5, TimeUnit.SECONDS)) {
					processes[i].destroyForcibly();
				}
			}
		}
	}
}
