import java.io.File;

import javax.imageio.ImageIO;

import com.privitra.record.converter.PlayerCanvas;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.RdpFastPathLayer;
import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * Connects to an RDP server (host or host:port), types a user name into its login dialog and
 * writes the screen to a PNG.
 *
 * java -cp target/rdp-record-converter-1.0-jar-with-dependencies.jar examples/LiveSession.java 127.0.0.1:3389 out.png
 */
public class LiveSession {

	public static void main(String[] args) throws Exception {
		RdpConfig cfg = new RdpConfig();
		cfg.server = args[0];
		PlayerCanvas canvas = new PlayerCanvas(cfg, null);
		cfg.surface = canvas;

		RdpFastPathLayer rdp = new RdpFastPathLayer(new ChannelFactory(), cfg);
		rdp.connect();
		Thread loop = new Thread(() -> {
			try {
				rdp.mainLoop(new boolean[1]);
			} catch (Exception e) {
				// disconnect() ends the loop
			}
		});
		loop.start();

		// let the server draw its login dialog, then type "alice"
		Thread.sleep(2000);
		for (int scancode : new int[] { 0x1e, 0x26, 0x17, 0x2e, 0x12 }) {
			rdp.sendScancode(RdpFastPathLayer.RDP_KEYPRESS, scancode);
			rdp.sendScancode(RdpFastPathLayer.RDP_KEYRELEASE, scancode);
		}
		Thread.sleep(1000);

		rdp.disconnect();
		loop.join();
		ImageIO.write(canvas.getImage(), "png", new File(args[1]));
	}
}
