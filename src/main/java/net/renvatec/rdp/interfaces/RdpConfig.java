package net.renvatec.rdp.interfaces;

import net.renvatec.rdp.RdpFastPathLayer;
import net.renvatec.rdp.tools.Mppc;

/**
 * The settings of one RDP session, and the objects that take part in it. The defaults connect a
 * 1024x768, 16 bpp client with a US keyboard.
 */
public class RdpConfig {

	public int width = 1024;
	public int height = 768;
	public int server_bpp = 16;
	/** bytes per pixel of server_bpp */
	public int Bpp = 2;
	public int serverVersion;

	public boolean legacyMode;
	public boolean bitmap_caching = true;
	public boolean polygon_ellipse_orders = true;
	public boolean persistentBitmap;
	public boolean offscreenBitmap;
	public int bitmapCodecs;
	public boolean isRail;
	public boolean compression;

	public String server = "";
	public String username = "";
	public String password = "";
	public String domain = "";
	public String command = "";
	public String directory = "";
	public String hostname = "localhost";
	public String vmid;

	public int keylayout = 0x409;
	public int keyboard_type = 4;
	public int keyboard_subtype = 0;
	public int keyboard_functionkeys = 12;
	public int performanceflags;
	/** 0 plays sound on the client, 1 plays none, 2 leaves it on the server */
	public int playSound;
	public boolean audioRecord;
	public boolean passwordIsPin;

	public volatile boolean isConnected;

	public Capability serverCapability = new Capability();
	public SessionInfo session;

	public Mppc mppc;
	public RdpFastPathLayer rdp;
	public CanvasInterface surface;
	public DataProcessInterface dataProcessor;

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setBPP(int bpp) {
		server_bpp = bpp;
		Bpp = (bpp + 7) / 8;
	}
}
