package net.renvatec.secure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.privitra.record.converter.PlayerCanvas;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.RdpFastPathLayer;
import net.renvatec.rdp.RedirectException;
import net.renvatec.rdp.interfaces.Capability;
import net.renvatec.rdp.interfaces.DataProcessInterface;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.SessionKeys;
import net.renvatec.utils.DataView;

class SecureLayerTest {

	private static final HexFormat HEX = HexFormat.of();

	/**
	 * xrdp at crypt_level high draws its login dialog on the canvas, and a key typed goes into its
	 * user name box; disconnecting ends the main loop.
	 */
	@Test
	void liveSessionDrawsLoginDialogAndTypedKey() throws Exception {
		try (Xrdp xrdp = new Xrdp("high")) {
			RdpConfig cfg = config("127.0.0.1:" + xrdp.port);
			// with no user name the dialog puts the caret in its user name box
			cfg.username = "";
			PlayerCanvas canvas = new PlayerCanvas(cfg, null);
			cfg.surface = canvas;
			RdpFastPathLayer rdp = new RdpFastPathLayer(new ChannelFactory(), cfg);
			rdp.connect();
			Thread loop = run(rdp);
			waitFor(() -> userNameBox(canvas, true) > 2000, "login dialog");
			int caret = 0;
			for (int i = 0; i < 10; i++) {
				caret = Math.max(caret, userNameBox(canvas, false));
				Thread.sleep(100);
			}
			rdp.sendScancode(RdpFastPathLayer.RDP_KEYPRESS, 0x1e);
			rdp.sendScancode(RdpFastPathLayer.RDP_KEYRELEASE, 0x1e);
			int empty = caret;
			waitFor(() -> userNameBox(canvas, false) > empty, "typed key");
			rdp.disconnect();
			loop.join(5000);
			assertFalse(loop.isAlive());
		}
	}

	/**
	 * FreeRDP's shadow server checks the capability sets and, with codecs and compression on,
	 * paints its screen with RemoteFX; the pointer shapes come in RDP 6.0 compressed updates.
	 */
	@Test
	void shadowServerPaintsWithRemoteFxAndRdp60Compression() throws Exception {
		try (Shadow shadow = new Shadow("#3366cc")) {
			RdpConfig cfg = config("127.0.0.1:" + shadow.port);
			cfg.setBPP(32);
			cfg.bitmapCodecs = 3;
			cfg.compression = true;
			AtomicInteger pointers = new AtomicInteger();
			PlayerCanvas canvas = new PlayerCanvas(cfg, null) {
				@Override
				public void setCachedCursor(int cacheIdx) throws RdpException {
					super.setCachedCursor(cacheIdx);
					pointers.incrementAndGet();
				}
			};
			cfg.surface = canvas;
			RdpFastPathLayer rdp = new RdpFastPathLayer(new ChannelFactory(), cfg);
			rdp.connect();
			Thread loop = run(rdp);
			waitFor(() -> near(canvas.getImage().getRGB(1018, 5)) && near(canvas.getImage().getRGB(5, 762)),
					"shared screen");
			// the pointer over the xterm and back over the root window
			int before = pointers.get();
			for (int i = 0; i < 20 && pointers.get() < before + 2; i++) {
				rdp.sendInput(RdpFastPathLayer.RDP_INPUT_MOUSE, RdpFastPathLayer.PTRFLAGS_MOVE, i % 2 * 900 + 50, 100);
				Thread.sleep(250);
			}
			assertTrue(pointers.get() >= before + 2, "pointer shapes");
			rdp.disconnect();
			loop.join(5000);
			assertFalse(loop.isAlive());
		}
	}

	/** within a few levels of 3366cc, as RemoteFX's quantization leaves it */
	private static boolean near(int rgb) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((rgb >> shift & 0xff) - (0x3366cc >> shift & 0xff)) > 4) {
				return false;
			}
		}
		return true;
	}

	/**
	 * White or dark pixels in the user name box of the dialog, which xrdp.ini's ls_ settings put
	 * at 449,417 to 655,433 on a 1024x768 desktop.
	 */
	private static int userNameBox(PlayerCanvas canvas, boolean white) {
		int count = 0;
		for (int y = 417; y <= 433; y++) {
			for (int x = 449; x <= 655; x++) {
				int rgb = canvas.getImage().getRGB(x, y) & 0xffffff;
				if (white ? rgb == 0xffffff : (rgb & 0x808080) == 0) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Client random 00..1f, server random 80..9f and the data "Standard RDP Security": the MAC, the
	 * first packet encrypted, the first packet after 4096 (with the updated key) and the first
	 * decrypted, per 40-, 56- and 128-bit keys, as MS-RDPBCGR 5.3.5.1, 5.3.6.1 and 5.3.7.1 compute them.
	 */
	@Test
	void sessionKeysMacAndKeyUpdate() throws Exception {
		String[][] vectors = {
				{ "1", "cbe38059ba909044", "14b24ab64b47693978b8ed3c93250020d2bdb0bfbd",
						"358925b12ff4a45403044d3304e87975e81c996262", "78382f61392d0c7ffe31b6521be64e185ac55eaa7e" },
				{ "8", "0ed2dccc4342ef3a", "f86d77850c9fa877df4755e745f9a2b0b06827382a",
						"9e61bd7cac7b2bc4b4b2bd734c0f095a5af59c731d", "0d624cc517da3ac60a623a73900dc584f54088f711" },
				{ "2", "4b61e6b4b2e9d710", "ec2fa0eb26a72ba745d49a15e77805eb7f4b21c3cf",
						"fb6401772a21d631a7fdf66e765ac267552e629f4c", "fd1ddcb2ea79cadcd474802c095f044629b6d60d38" } };
		byte[] clientRandom = new byte[32];
		byte[] serverRandom = new byte[32];
		for (int i = 0; i < 32; i++) {
			clientRandom[i] = (byte) i;
			serverRandom[i] = (byte) (0x80 + i);
		}
		byte[] plain = "Standard RDP Security".getBytes(StandardCharsets.US_ASCII);
		for (String[] v : vectors) {
			SessionKeys keys = new SessionKeys(clientRandom, serverRandom, Integer.parseInt(v[0]));
			assertEquals(v[1], HEX.formatHex(keys.sign(plain, 0, plain.length)), v[0]);
			byte[] packet = plain.clone();
			keys.encrypt(packet, 0, packet.length);
			assertEquals(v[2], HEX.formatHex(packet), v[0]);
			for (int i = 1; i < 4096; i++) {
				keys.encrypt(packet.clone(), 0, packet.length);
			}
			packet = plain.clone();
			keys.encrypt(packet, 0, packet.length);
			assertEquals(v[3], HEX.formatHex(packet), v[0]);
			packet = plain.clone();
			keys.decrypt(packet, 0, packet.length);
			assertEquals(v[4], HEX.formatHex(packet), v[0]);
		}
	}

	/**
	 * crypt_level none sends no security header after the Client Info PDU, low encrypts only what
	 * the client sends: the session gets to its updates, and a key typed brings more.
	 */
	@Test
	void encryptionLevelsNoneAndLow() throws Exception {
		for (String level : new String[] { "none", "low" }) {
			try (Xrdp xrdp = new Xrdp(level)) {
				RdpConfig cfg = config("127.0.0.1:" + xrdp.port);
				AtomicInteger updates = new AtomicInteger();
				cfg.dataProcessor = new Counter(updates);
				RdpFastPathLayer rdp = new RdpFastPathLayer(new ChannelFactory(), cfg);
				rdp.connect();
				Thread loop = run(rdp);
				waitFor(() -> updates.get() > 4, level);
				int before;
				do {
					before = updates.get();
					Thread.sleep(500);
				} while (updates.get() != before);
				int drawn = before;
				rdp.sendScancode(0, 0x1e);
				rdp.sendScancode(0xc000, 0x1e);
				waitFor(() -> updates.get() > drawn, level);
				rdp.disconnect();
				loop.join(5000);
				assertFalse(loop.isAlive(), level);
			}
		}
	}

	/**
	 * A refused connection, and what xrdp never sends: licensing that ends otherwise than with
	 * STATUS_VALID_CLIENT.
	 */
	@Test
	void connectFailures() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		RdpFastPathLayer refused = new RdpFastPathLayer(new ChannelFactory(), config("127.0.0.1:" + port));
		assertThrows(IOException.class, refused::connect);

		// PLATFORM_CHALLENGE, and ERROR_ALERT with ERR_INVALID_CLIENT
		String[] licensing = { "80000000 0203 0c00 00000000 0000 0000", "80000000 ff03 1000 08000000 01000000 00000000" };
		String[] names = { "PLATFORM_CHALLENGE", "ERROR_ALERT" };
		for (int i = 0; i < 2; i++) {
			RdpFastPathLayer rdp = new RdpFastPathLayer(new ChannelFactory(),
					config("127.0.0.1:" + script(hex(licensing[i]))));
			RdpException e = assertThrows(RdpException.class, rdp::connect);
			assertTrue(e.getMessage().contains(names[i]), e.getMessage());
		}
	}

	/** A Server Redirection PDU sets the target address, user and domain and closes the old connection, unless it says LB_NOREDIRECT. */
	@Test
	void redirection() throws Exception {
		byte[] valid = hex("80000000 ff03 1000 07000000 02000000 00000000");
		for (int redirFlags : new int[] { 0x0f, 0x8f }) {
			DataView pdu = new DataView(200);
			pdu.skipPosition(2);
			pdu.setLittleEndian16(0x1a);
			pdu.setLittleEndian16(1002);
			pdu.skipPosition(2);
			pdu.setLittleEndian16(0x0400);
			pdu.skipPosition(6);
			pdu.setLittleEndian32(redirFlags);
			setString(pdu, "10.0.0.7");
			pdu.setLittleEndian32(3);
			pdu.skipPosition(3);
			setString(pdu, "alice");
			setString(pdu, "LAB");
			int length = pdu.getPosition();
			pdu.setPosition(0);
			pdu.setLittleEndian16(length);

			RdpConfig cfg = config("127.0.0.1:" + script(valid, Arrays.copyOf(pdu.getData(), length)));
			RdpFastPathLayer rdp = new RdpFastPathLayer(new ChannelFactory(), cfg);
			rdp.connect();
			if (redirFlags == 0x0f) {
				assertThrows(RedirectException.class, () -> rdp.processRdp(new boolean[1]));
				// the old connection is closed
				assertFalse(rdp.isKeepRunning());
				assertEquals("10.0.0.7", cfg.server);
				assertEquals("alice", cfg.username);
				assertEquals("LAB", cfg.domain);
			} else {
				assertEquals(0, rdp.processRdp(new boolean[1]));
			}
		}
	}

	/** A Set Error Info PDU with no reason goes on; the next, with reason 0x0c, ends the main loop. */
	@Test
	void setErrorInfoEndsMainLoop() throws Exception {
		byte[] valid = hex("80000000 ff03 1000 07000000 02000000 00000000");
		String errorInfo = "1600 1700 ea03 00000000 0000 0400 2f00 0000 ";
		RdpFastPathLayer rdp = new RdpFastPathLayer(new ChannelFactory(), config("127.0.0.1:"
				+ script(valid, hex(errorInfo + "00000000"), hex(errorInfo + "0c000000"))));
		rdp.connect();
		assertEquals(0x0c, rdp.mainLoop(new boolean[1]));
	}

	private static void setString(DataView data, String s) {
		data.setLittleEndian32(s.length() * 2 + 2);
		data.setUnicodeString(s);
		data.skipPosition(2);
	}

	private static RdpConfig config(String server) {
		RdpConfig cfg = new RdpConfig();
		cfg.server = server;
		cfg.username = "tester";
		return cfg;
	}

	private static Thread run(RdpFastPathLayer rdp) {
		Thread loop = new Thread(() -> {
			try {
				rdp.mainLoop(new boolean[1]);
			} catch (Exception e) {
				// the session ended
			}
		});
		loop.start();
		return loop;
	}

	private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	/** counts the updates the server sends */
	private static class Counter implements DataProcessInterface {
		private final AtomicInteger count;

		Counter(AtomicInteger count) {
			this.count = count;
		}

		public void processFastPath(DataView data, int offset, int length) {
			count.incrementAndGet();
		}

		public void processSlowPath(DataView data) {
			count.incrementAndGet();
		}

		public boolean isReadyToSend() {
			return true;
		}

		public void onCapabilityChange(int changed, Capability cap) {
		}
	}

	private static byte[] hex(String s) {
		return HEX.parseHex(s.replace(" ", ""));
	}

	/**
	 * A server for one connection: it confirms the connection, the MCS domain and channels with no
	 * encryption, and after the Client Info PDU sends the given PDUs on the I/O channel 1003.
	 */
	private static int script(byte[]... ioPdus) throws IOException {
		ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try (server; Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				read(in, 1);
				out.write(hex("0300000b 06d00000123400"));
				read(in, 1);
				byte[] gcc = hex("4d63446e 14 020c0c00 00000000 00000000 030c0800 eb030000");
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				response.write(hex("0a0100 020100 3000 04"));
				response.write(gcc.length);
				response.write(gcc);
				out.write(tpkt(hex("7f66" + String.format("%02x", response.size())), response.toByteArray()));
				read(in, 2);
				out.write(tpkt(hex("2e000006")));
				read(in, 1);
				out.write(tpkt(hex("3e000006 03ef03ef")));
				read(in, 1);
				out.write(tpkt(hex("3e000006 03eb03eb")));
				read(in, 1);
				for (byte[] pdu : ioPdus) {
					out.write(tpkt(hex("68000103eb70" + String.format("%02x", pdu.length)), pdu));
				}
				out.flush();
				Thread.sleep(500);
			} catch (Exception e) {
				// the client went away
			}
		});
		t.start();
		return server.getLocalPort();
	}

	private static void read(DataInputStream in, int tpkts) throws IOException {
		for (int i = 0; i < tpkts; i++) {
			in.skipNBytes((in.readInt() & 0xffff) - 4);
		}
	}

	private static byte[] tpkt(byte[]... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.write(p);
		}
		byte[] body = b.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 3, 0, (byte) ((body.length + 7) >> 8), (byte) (body.length + 7), 2, (byte) 0xf0,
				(byte) 0x80 });
		out.write(body);
		return out.toByteArray();
	}
}
