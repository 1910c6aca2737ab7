/*
 * Builds an xrdp.ini in a new temporary folder by copying /etc/xrdp/xrdp.ini line by line. It
 * rewrites the port, fork, security_layer and crypt_level keys of [Globals] and LogFile of
 * [Logging]. It then starts xrdp in the foreground with that file. The constructor returns once
 * the log says "listening to port". close stops the process and deletes the folder.
 */
package net.renvatec.secure;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * xrdp on a free port of 127.0.0.1 with Standard RDP Security at the given crypt_level. Its
 * xrdp.ini is /etc/xrdp/xrdp.ini with those settings, written to a temporary folder; rsakeys.ini,
 * the keymaps and the login window's pictures are read from where xrdp keeps them.
 */
class Xrdp implements AutoCloseable {

	final int port;
	private final Path dir;
	private final Process process;

	Xrdp(String cryptLevel) throws IOException, InterruptedException {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		dir = Files.createTempDirectory("xrdp");
		Path log = dir.resolve("xrdp.log");
		List<String> ini = new ArrayList<>();
		String section = "";
		for (String line : Files.readAllLines(Path.of("/etc/xrdp/xrdp.ini"))) {
			// section holds the last header line seen, so each key is rewritten only inside its
			// own section.
			if (line.startsWith("[")) {
				section = line;
			}
			// The key is the text before the first '='. A line with no '=' yields the whole line,
			// which matches no case and is kept as it is.
			String key = line.split("=", 2)[0];
			if (section.equals("[Globals]")) {
				line = switch (key) {
				case "port" -> "port=tcp://127.0.0.1:" + port;
				case "fork" -> "fork=false";
				case "security_layer" -> "security_layer=rdp";
				case "crypt_level" -> "crypt_level=" + cryptLevel;
				default -> line;
				};
			} else if (section.equals("[Logging]") && key.equals("LogFile")) {
				// The log goes into the temporary folder so the constructor can poll it for the
				// listening message.
				line = "LogFile=" + log;
			}
			ini.add(line);
		}
		Path config = Files.write(dir.resolve("xrdp.ini"), ini);
		process = new ProcessBuilder("xrdp", "--nodaemon", "--config", config.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// Polls up to 100 times 100 ms. On timeout, close stops xrdp and removes the folder before
		// the exception.
		for (int i = 0; i < 100; i++) {
			if (Files.exists(log) && Files.readString(log).contains("listening to port")) {
				return;
			}
			Thread.sleep(100);
		}
		close();
		throw new IOException("xrdp did not start listening on port " + port);
	}

	@Override
	public void close() throws IOException, InterruptedException {
		process.destroy();
		if (!process.waitFor(5, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order puts each file before its parent folder, so every folder is empty when
			// deleted.
			for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(p);
			}
		}
	}
}
