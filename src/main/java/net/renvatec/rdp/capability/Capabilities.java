/*
 * Builds the client's capability sets for the RDP exchange and reads the server's sets back into
 * the shared configuration. decode walks the server's list of type/length records, hands the sets
 * it knows to small parsers, and stores what they find in rdpCfg.serverCapability, sometimes
 * notifying a data processor or surface. encode writes 16 fixed sets plus up to eight optional
 * ones chosen by rdpCfg.bitmapCodecs, isRail and offscreenBitmap. getEncodedLength and
 * getEncodeCapsNumber apply the same three conditions, so they predict exactly what encode emits.
 * Several sent values (refresh rect, suppress output, request size, in-flight frame count) echo
 * the server's values, so decode should run before encode.
 */
package net.renvatec.rdp.capability;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.interfaces.Capability;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.surface.RemoteFX;
import net.renvatec.rdp.surface.SurfaceCommand;
import net.renvatec.utils.DataView;

public class Capabilities {
	/**
	 * Type codes for each capability set, each paired with the byte size the encoder writes for
	 * it, counting the 4-byte type/length header; getEncodedLength adds up these sizes, so each
	 * must equal what its send method actually writes.
	 */
	private static final int CAPSTYPE_GENERAL = 0x01;
	private static final int LEN_CAP_GENERAL = 24;

	private static final int CAPSTYPE_BITMAP = 0x02;
	private static final int LEN_CAP_BITMAP = 28;

	private static final int CAPSTYPE_ORDER = 0x03;
	private static final int LEN_CAP_ORDER = 88;

	private static final int CAPSTYPE_BITMAPCACHE = 0x04;
	private static final int LEN_CAP_BMPCACHE = 40;

	private static final int RDP_CAPSET_CONTROL = 0x05;
	private static final int LEN_CAP_CONTROL = 12;

	private static final int RDP_CAPSET_ACTIVATE = 0x07;
	private static final int LEN_CAP_ACTIVATE = 12;

	private static final int CAPSTYPE_POINTER = 0x08;
	private static final int LEN_CAP_POINTER = 10;

	private static final int RDP_CAPSET_SHARE = 0x09;
	private static final int LEN_CAP_SHARE = 8;

	private static final int LEN_CAP_BRUSH_CACHE = 8;

	private static final int RDP_CAPSET_COLCACHE = 0x0A;
	private static final int LEN_CAP_COLCACHE = 8;

	private static final int LEN_CAP_RAIL = 8;
	private static final int LEN_CAP_WINDOWS = 11;
	private static final int LEN_CAP_LARGE_POINTER = 6;
	private static final int LEN_CAP_MULTI_FRAGMENT = 8;
	private static final int LEN_CAP_SURFACE_CMD = 12;

	private static final int CAPSTYPE_SOUND = 0x0C;
	private static final int CAPSTYPE_INPUT = 0x0D;
	private static final int CAPSTYPE_FONT = 0x0E;
	private static final int CAPSTYPE_BRUSH_CACHE = 0x0F;
	private static final int CAPSTYPE_GLYPHCACHE = 0x10;
	private static final int CAPSTYPE_OFFSCREENCACHE = 0x11;

	private static final int CAPSETTYPE_RAIL = 0x0017;
	private static final int CAPSETTYPE_WINDOW = 0x0018;
	private static final int CAPSETTYPE_COMPDESK = 0x0019;
	private static final int CAPSETTYPE_MULTIFRAGMENTUPDATE = 0x001A;
	private static final int CAPSETTYPE_LARGE_POINTER = 0x001B;
	private static final int CAPSETTYPE_SURFACE_COMMANDS = 0x001C;
	private static final int CAPSETTYPE_BITMAP_CODECS = 0x001D;
	private static final int CAPSTYPE_FRAME_ACK = 0x001E;

	private static final int LEN_CAP_COMPDESK = 6;
	private static final int LEN_CAP_FRAME_ACK = 8;
	private static final int LEN_CAP_BITMAP_CODECS = 95;
	private static final int LEN_CAP_OFFSCREENCACHE = 12;

	private static final int CAPSTYPE_BITMAPCACHE_REV2 = 0x013;
	private static final int CAPSTYPE_VIRTUALCHANNEL = 0x014;
	private static final int LEN_CAP_VIRTUALCHANNEL = 12;
	private static final int LEN_CAP_BMPCACHE2 = 40;

	/**
	 * Bit 31 is set here, so the int is negative in Java; it is written as a raw 32-bit
	 * little-endian value and only its bit pattern matters.
	 */
	private static final int BMPCACHE2_FLAG_PERSIST = 1 << 31;

	private static final int INPUT_FLAG_SCANCODES = 0x0001;
	private static final int INPUT_FLAG_MOUSEX = 0x0004;
	private static final int INPUT_FLAG_FASTPATH_INPUT = 0x0008;
	private static final int INPUT_FLAG_UNICODE = 0x0010;
	private static final int INPUT_FLAG_FASTPATH_INPUT2 = 0x0020;

	private static final int FASTPATH_OUTPUT_SUPPORTED = 0x0001;
	private static final int LONG_CREDENTIALS_SUPPORTED = 0x0004;
	private static final int AUTORECONNECT_SUPPORTED = 0x0008;
	private static final int ENC_SALTED_CHECKSUM = 0x0010;
	private static final int NO_BITMAP_COMPRESSION_HDR = 0x0400;

	private static final int LEN_CAP_INPUT = 88;
	private static final int LEN_CAP_SOUND = 8;
	private static final int LEN_CAP_FONT = 8;
	private static final int LEN_CAP_GLYPHCACHE = 52;

	private static final int TS_WINDOW_LEVEL_SUPPORTED_EX = 0x00000002;

	private static final int TS_RAIL_LEVEL_SUPPORT = 0x00000001;
	private static final int TS_RAIL_LEVEL_DOCKED_LANGBAR_SUPPORTED = 0x00000002;

	private static final int NEGOTIATE_ORDER_SUPPORT = 0x0002;
	private static final int ZERO_BOUNDS_DELTA_SUPPORT = 0x0008;
	private static final int COLOR_INDEX_SUPPORT = 0x0020;

	private static final int ORDERFLAGS_EXTRA_FLAGS = 0x0080;

	private static final int ORDERFLAGS_EX_CACHE_BITMAP_REV3_SUPPORT = 0x0002;
	private static final int ORDERFLAGS_EX_ALTSEC_FRAME_MARKER_SUPPORT = 0x0004;

	private static final int VCCAPS_COMPR_SC = 0x00000001;

	private static final int PERSISTENT_KEYS_EXPECTED_FLAG = 0x0001;

	private static final int ALLOW_CACHE_WAITING_LIST_FLAG = 0x0002;

	private static final int GLYPH_SUPPORT_FULL = 0x0002;

	private static final int SURFCMDS_SETSURFACEBITS = 0x00000002;
	private static final int SURFCMDS_FRAMEMARKER = 0x00000010;
	private static final int SURFCMDS_STREAMSURFACEBITS = 0x00000040;

	/**
	 * Compared byte for byte with the codec GUIDs in the server's bitmap codec set, and also
	 * written as the codecGUID in the client's own set.
	 */
	private static final byte[] GUID_REMOTE_FX = { 0x12, 0x2f, 0x77, 0x76, 0x72, (byte) 0xbd, 0x63, 0x44,
			(byte) 0xaf, (byte) 0xb3, (byte) 0xb7, 0x3c, (byte) 0x9c, 0x6f, 0x78, (byte) 0x86 };

	private static final byte[] GUID_NS = { (byte) 0xb9, 0x1b, (byte) 0x8d, (byte) 0xca, 0x0f, 0x00, 0x4f, 0x15, 0x58,
			(byte) 0x9f, (byte) 0xae, 0x2d, 0x1a, (byte) 0x87, (byte) 0xe2, (byte) 0xd6 };

	private static final Logger logger = Logger.getLogger(Capabilities.class.getName());

	/**
	 * The shared configuration; decode writes server values into its serverCapability, and encode
	 * reads both the client settings and several of those stored server values.
	 */
	private RdpConfig rdpCfg;

	public Capabilities(RdpConfig cfg) {
		this.rdpCfg = cfg;
	}

	/**
	 * The base sum of the sixteen fixed sets is 446 bytes; codecs add 129 (8+6+12+95+8), RAIL adds
	 * 19, and offscreen caching adds 12, so a configuration with everything enabled gives 606.
	 */
	public int getEncodedLength() {
		int caplen = LEN_CAP_GENERAL + LEN_CAP_BITMAP + LEN_CAP_ORDER + LEN_CAP_BMPCACHE + LEN_CAP_CONTROL
				+ LEN_CAP_ACTIVATE + LEN_CAP_POINTER + LEN_CAP_SHARE + LEN_CAP_COLCACHE + LEN_CAP_BRUSH_CACHE
				+ LEN_CAP_INPUT + LEN_CAP_SOUND + LEN_CAP_FONT + LEN_CAP_GLYPHCACHE + LEN_CAP_VIRTUALCHANNEL
				+ LEN_CAP_BMPCACHE2;

		// These conditions must stay the same as the matching branches in encode, or the declared
		// length will not agree with the bytes written.
		if (rdpCfg.bitmapCodecs > 0) {
			caplen += LEN_CAP_MULTI_FRAGMENT + LEN_CAP_LARGE_POINTER + LEN_CAP_SURFACE_CMD + LEN_CAP_BITMAP_CODECS
					+ LEN_CAP_FRAME_ACK;
		}
		if (this.rdpCfg.isRail) {
			caplen += LEN_CAP_RAIL + LEN_CAP_WINDOWS;
		}
		if (rdpCfg.offscreenBitmap) {
			caplen += LEN_CAP_OFFSCREENCACHE;
		}
		return caplen;
	}

	public int getEncodeCapsNumber() {
		// There are 16 unconditional sets in encode: general through glyph cache, plus bitmap
		// cache rev2 and virtual channel.
		int capNumber = 16;
		if (rdpCfg.bitmapCodecs > 0) {
			capNumber += 5;
		}
		if (this.rdpCfg.isRail) {
			capNumber += 2;
		}
		if (rdpCfg.offscreenBitmap) {
			capNumber += 1;
		}
		return capNumber;
	}

	/**
	 * Reads the capability-set count and two pad bytes, then steps through each record. Before a
	 * record is read, the position is checked against start + length; once it has passed that
	 * limit, decoding stops quietly. Each record's declared length decides where the next one
	 * begins, so a parser that reads fewer bytes than its set holds, or none at all, does not
	 * throw later records out of step.
	 */
	public void decode(DataView data, int length) throws RdpException {
		boolean hasRail = false;
		int start = data.getPosition();
		int ncapsets = data.getLittleEndian16();
		data.skipPosition(2); /* pad */
		for (int n = 0; n < ncapsets; n++) {
			// With the check set before the header read, a loop whose ncapsets exceeds the records
			// actually present ends once the position passes the stated length and does not throw.
			if (data.getPosition() > start + length) {
				return;
			}
			int capset_type = data.getLittleEndian16();
			int capset_length = data.getLittleEndian16();
			// The position already lies past the 4-byte type/length header, so subtracting 4
			// points next at the end of this set; for example, a set at offset 100 with length 24
			// gives next = 24 + 104 - 4 = 124.
			int next = capset_length + data.getPosition() - 4;
			// A length under 4 cannot even hold its own header, and an end past start + length
			// would read beyond the block, so both are rejected before any field is parsed.
			if (capset_length < 4 || next > start + length) {
				throw new RdpException("Invalid capability set length: " + capset_length);
			}

			switch (capset_type) {
			case CAPSTYPE_GENERAL:
				processGeneralCaps(data);
				break;

			case CAPSETTYPE_WINDOW:
				// Window and RAIL sets both write hasRail, so whichever of the two arrives last
				// decides the check after the loop.
				int winSupportLevel = data.getLittleEndian32();
				hasRail = (winSupportLevel != 0);
				// These reads only advance past the icon-cache count byte and the 16-bit entry
				// count; the setPosition below would move past them anyway.
				data.getByte();
				data.getLittleEndian16();
				break;

			case CAPSETTYPE_RAIL:
				int railSupportLevel = data.getLittleEndian32();
				hasRail = (railSupportLevel != 0);
				break;

			case CAPSTYPE_BITMAP:
				processBitmapCaps(data);
				break;
			case CAPSTYPE_INPUT:
				processInput(data);
				break;
			case CAPSTYPE_VIRTUALCHANNEL:
				processVirtualChannelCaps(data);
				break;
			case CAPSETTYPE_MULTIFRAGMENTUPDATE:
				this.processMultiFragment(data);
				break;
			case CAPSETTYPE_BITMAP_CODECS:
				this.processBitmapCodecs(data);
				break;
			case CAPSTYPE_FRAME_ACK:
				// A frame-ack set that is present turns on support even when its value is zero;
				// sendFrameAckCaps then replaces a zero with 2 before sending it back.
				rdpCfg.serverCapability.supportFrameAck = true;
				rdpCfg.serverCapability.maxInflightACK = data.getLittleEndian32();
				break;
			default:
				break;
			}
			// Moves to the end of the set whatever the handler read, which also skips every set
			// type with no case above.
			data.setPosition(next);
		}

		// This runs only after every set has been seen, because the RAIL or window set may come
		// anywhere in the list.
		if (rdpCfg.isRail && !hasRail) {
			throw new RdpException("Server does not support remote programms.");
		}
	}

	/**
	 * Stores the server's raw input flags. Fast-path input counts as supported when either of its
	 * two flag bits is set: a value of 0x0020 alone gives true, and so does 0x0008 alone.
	 */
	private void processInput(DataView data) {
		int inputFlags = data.getLittleEndian16();
		Capability cap = rdpCfg.serverCapability;
		cap.inputFlags = inputFlags;
		cap.supportFastPathInput = (cap.inputFlags & INPUT_FLAG_FASTPATH_INPUT) != 0
				|| (cap.inputFlags & INPUT_FLAG_FASTPATH_INPUT2) != 0;
		cap.supportUnicode = (cap.inputFlags & INPUT_FLAG_UNICODE) != 0;
	}

	/**
	 * Collects the recognised codecs into a bit mask, 2 for the RemoteFX GUID and 1 for GUID_NS; a
	 * server listing both gives 3, one listing neither gives 0. The ID of an unrecognised codec is
	 * only logged. In every case the 16-bit properties length is read and skipped, which keeps the
	 * loop lined up on the next codec entry.
	 */
	private void processBitmapCodecs(DataView data) {
		int count = data.getByte();
		int codecs = 0;
		for (int i = 0; i < count; i++) {
			byte[] guid = data.getBytes(16);
			int codecID = data.getByte();// codec id
			if (Arrays.equals(guid, GUID_REMOTE_FX)) {
				codecs |= 2;
			} else if (Arrays.equals(guid, GUID_NS)) {
				codecs |= 1;
			} else {
				// The codec ID byte has already been read at this point, so an unknown entry is
				// still consumed in full before its properties are skipped.
				logger.info("Unknown bitmap codec:" + codecID);
			}

			int len = data.getLittleEndian16();// codec len
			data.skipPosition(len);
		}
		rdpCfg.serverCapability.bitmapCodecs = codecs;
	}

	private final void processMultiFragment(DataView data) {
		// The stored value is sent back unchanged by sendMultifragmentCaps.
		rdpCfg.serverCapability.maxRequestSize = data.getLittleEndian32();
	}

	/**
	 * The layout read here matches sendGeneralCaps: ten bytes of OS types, version, pad and
	 * compression types come before the extra flags, then six bytes of update, unshare and
	 * compression level come before the two trailing support bytes.
	 */
	private final void processGeneralCaps(DataView data) {
		data.skipPosition(10); // Skip unnecessary fields
		int extraFlags = data.getLittleEndian16();
		Capability cap = rdpCfg.serverCapability;
		cap.fastPathOutputSupported = (extraFlags & FASTPATH_OUTPUT_SUPPORTED) != 0;
		cap.noBitmapCompressionHeader = (extraFlags & NO_BITMAP_COMPRESSION_HDR) != 0;
		cap.longCredentialSupported = (extraFlags & LONG_CREDENTIALS_SUPPORTED) != 0;
		cap.autoReconnectSupported = (extraFlags & AUTORECONNECT_SUPPORTED) != 0;
		cap.encSaltedCheckSum = (extraFlags & ENC_SALTED_CHECKSUM) != 0;

		data.skipPosition(6);// Skip unnecessary fields
		// Both bytes are kept so that sendGeneralCaps can send them back as the client's own
		// values.
		rdpCfg.serverCapability.refreshRect = data.getByte();
		rdpCfg.serverCapability.suppressOutput = data.getByte();
	}

	/**
	 * Advances past eight bytes without storing anything; decode moves to the set's end afterwards
	 * in any case.
	 */
	private final void processVirtualChannelCaps(DataView data) {
		data.skipPosition(8);
	}

	/**
	 * Reads colour depth, desktop size and the resize flag, and updates rdpCfg when they differ
	 * from what the client asked for. The mask changed uses bit 1 for a new size and bit 2 for a
	 * new depth: a server answering 16 bpp to a 32 bpp request at the same size gives 2, and one
	 * that also changes the size gives 3.
	 */
	private final void processBitmapCaps(DataView data) {
		int bpp = data.getLittleEndian16();
		data.skipPosition(6); /* receive1, receive4, receive8 bits per pixel */
		int width = data.getLittleEndian16();
		int height = data.getLittleEndian16();
		data.skipPosition(2); /* pad */
		// 0 means fixed(not allow desktop resizing),
		// 1 means dynamic(allow this client to resize dynamically)
		rdpCfg.serverCapability.desktopResize = data.getLittleEndian16();

		int changed = 0;

		// setBPP is called before serverCapability.colorDepth is set, so the change is visible in
		// rdpCfg before any listener hears of it.
		if (rdpCfg.server_bpp != bpp) {
			logger.fine("colour depth changed from " + rdpCfg.server_bpp + " to " + bpp);
			rdpCfg.setBPP(bpp);
			changed |= 2; // colour depth changed
			rdpCfg.serverCapability.colorDepth = bpp;
		}

		if (rdpCfg.width != width || rdpCfg.height != height) {
			logger.fine("screen size changed from " + rdpCfg.width + "x" + rdpCfg.height + " to " + width + "x"
					+ height);
			rdpCfg.width = width;
			rdpCfg.height = height;
			changed |= 1; // desktop size changed
			rdpCfg.serverCapability.width = width;
			rdpCfg.serverCapability.height = height;
		}

		// Listeners are called only when something actually changed.
		if (changed == 0) {
			return;
		}
		// A data processor, when present, takes precedence, and the surface is not told; an
		// IOException from it is logged and decoding goes on.
		if (rdpCfg.dataProcessor != null) {
			try {
				rdpCfg.dataProcessor.onCapabilityChange(changed, rdpCfg.serverCapability);
			} catch (IOException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		} else if (rdpCfg.surface != null) {
			rdpCfg.surface.onCapabilityChange(changed, rdpCfg.serverCapability);
		}
	}

	/**
	 * The write order here is the order the server receives the sets in. Any set added or made
	 * conditional must also be reflected in getEncodedLength and getEncodeCapsNumber.
	 */
	public void encode(DataView data) {
		sendGeneralCaps(data);
		sendBitmapCaps(data);
		sendOrderCaps(data);
		sendBitmapcacheCaps(data);
		sendBitmapcache2Caps(data);
		sendColorcacheCaps(data);
		sendActivateCaps(data);
		sendControlCaps(data);
		sendPointerCaps(data);
		sendShareCaps(data);

		sendBrushCache(data);
		sendInputCaps(data);
		sendSoundCaps(data);
		sendFontCaps(data);
		sendGlyphCacheCaps(data);

		// Only here is the offscreen set emitted, so inside sendOffscreenBitmapCacheCaps the
		// support level is always 1.
		if (this.rdpCfg.offscreenBitmap) {
			sendOffscreenBitmapCacheCaps(data);
		}
		sendVirtualChannelCaps(data);
		if (rdpCfg.isRail) {
			sendRemoteProgramCaps(data);
			sendWinListCaps(data);
		}
		if (rdpCfg.bitmapCodecs > 0) {
			sendMultifragmentCaps(data);
			sendLargePointerCaps(data);
			sendSurfaceCmdCaps(data);
			sendBitmapCodecsCaps(data);
			sendFrameAckCaps(data);
		}
	}

	/**
	 * Writes 24 bytes. Outside legacy mode the extra flags come to 0x040D; legacy mode drops
	 * fast-path output and long credentials, leaving 0x0408.
	 */
	private final void sendGeneralCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_GENERAL);
		data.setLittleEndian16(LEN_CAP_GENERAL);

		data.setLittleEndian16(1); /* OS major type */
		data.setLittleEndian16(3); /* OS minor type */
		data.setLittleEndian16(0x0200); /* Protocol version */
		data.setLittleEndian16(0); /* pad */
		data.setLittleEndian16(0); /* Compression types */
		data.setLittleEndian16(NO_BITMAP_COMPRESSION_HDR | AUTORECONNECT_SUPPORTED
				| (rdpCfg.legacyMode ? 0 : FASTPATH_OUTPUT_SUPPORTED | LONG_CREDENTIALS_SUPPORTED)); /* Extra flags */
		data.setLittleEndian16(0); /* Update capability */
		data.setLittleEndian16(0); /* Remote unshare capability */
		data.setLittleEndian16(0); /* Compression level */
		// These are the values decode stored from the server's general set; if the server's set
		// has not been read yet, whatever serverCapability holds at that moment is sent.
		data.setByte(rdpCfg.serverCapability.refreshRect); /* Refresh rect support */
		data.setByte(rdpCfg.serverCapability.suppressOutput); /* Suppress output support */
	}

	private final void sendBrushCache(DataView data) {
		data.setLittleEndian16(CAPSTYPE_BRUSH_CACHE);
		data.setLittleEndian16(LEN_CAP_BRUSH_CACHE);
		data.setLittleEndian32(0); /* cache type */
	}

	private final void sendFontCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_FONT);
		data.setLittleEndian16(LEN_CAP_FONT);
		data.setLittleEndian16(1); /* font support flags */
		// Pad fields here and elsewhere are skipped, not written, so they carry whatever bytes the
		// buffer already holds at those positions.
		data.skipPosition(2);/* pad2octets */
	}

	private final void sendSoundCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_SOUND);
		data.setLittleEndian16(LEN_CAP_SOUND);
		data.setLittleEndian16(1); /* 0x0001 = SOUND_BEEPS_FLAG */
		data.skipPosition(2);/* pad2octets */
	}

	private final void sendInputCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_INPUT);
		data.setLittleEndian16(LEN_CAP_INPUT);
		data.setLittleEndian16(INPUT_FLAG_SCANCODES | INPUT_FLAG_MOUSEX | INPUT_FLAG_UNICODE
				| INPUT_FLAG_FASTPATH_INPUT2);
		data.skipPosition(2);/* pad2octets */
		data.setLittleEndian32(rdpCfg.keylayout);
		data.setLittleEndian32(rdpCfg.keyboard_type);
		data.setLittleEndian32(rdpCfg.keyboard_subtype);
		data.setLittleEndian32(rdpCfg.keyboard_functionkeys);
		data.skipPosition(64);// pad (IME File Name)
	}

	/**
	 * Writes 28 bytes: nine 16-bit fields, two flag bytes, then two more 16-bit fields. Legacy
	 * mode always declares 8 bpp, whatever server_bpp holds.
	 */
	private final void sendBitmapCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_BITMAP);
		data.setLittleEndian16(LEN_CAP_BITMAP);
		data.setLittleEndian16(rdpCfg.legacyMode ? 8 : rdpCfg.server_bpp); /* server bpp */
		data.setLittleEndian16(1); /* receive1BitPerPixel */
		data.setLittleEndian16(1); /* receive4BitsPerPixel */
		data.setLittleEndian16(1); /* receive8BitsPerPixel */
		data.setLittleEndian16(rdpCfg.width); /* desktop_width */
		data.setLittleEndian16(rdpCfg.height); /* desktop_height */
		data.setLittleEndian16(0); /* pad */
		data.setLittleEndian16(1); /* Allow resize */
		data.setLittleEndian16(1); /* bitmap compression */
		data.setByte(0);/* high color flags */

		data.setByte(0x08);/* drawing flags */
		data.setLittleEndian16(1); /* multiple rectangle support */
		data.setLittleEndian16(0); /* pad */
	}

	/**
	 * Writes 88 bytes: a 4-byte header, 20 skipped bytes, six 16-bit fields, the 32-byte order
	 * table, two 16-bit flag fields, 4 pad bytes, the 32-bit desktop save size and 8 pad bytes.
	 */
	private final void sendOrderCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_ORDER);
		data.setLittleEndian16(LEN_CAP_ORDER);
		data.skipPosition(20); /* Terminal desctiptor, reserved */

		data.setLittleEndian16(1); /* Cache X granularity */
		data.setLittleEndian16(20); /* Cache Y granularity */
		data.setLittleEndian16(0); /* pad */
		data.setLittleEndian16(1); /* Max order level */
		/*
		 * number of fonts - No longer used as no font caching is used in RD
		 */
		data.setLittleEndian16(0);
		/* capability flags */
		data.setLittleEndian16(
				NEGOTIATE_ORDER_SUPPORT | ZERO_BOUNDS_DELTA_SUPPORT | COLOR_INDEX_SUPPORT | ORDERFLAGS_EXTRA_FLAGS);
		/* Orders supported */
		byte[] order_caps = new byte[32];
		order_caps[0] = 1; // DstBlt
		order_caps[1] = 1; // PatBlt
		order_caps[2] = 1; // ScrBlt
		// MemBlt is offered only when bitmap caching is enabled, and the four entries tied to
		// polygon_ellipse_orders follow that flag; every other listed index is fixed.
		order_caps[3] = (byte) (rdpCfg.bitmap_caching ? 1 : 0); // MemBlt
		order_caps[8] = 1;
		order_caps[9] = 1;
		order_caps[10] = 1;
		order_caps[11] = 1;
		order_caps[13] = 1;
		order_caps[14] = 0;
		order_caps[20] = (byte) (rdpCfg.polygon_ellipse_orders ? 1 : 0);
		order_caps[21] = (byte) (rdpCfg.polygon_ellipse_orders ? 1 : 0);
		order_caps[22] = 1;
		order_caps[25] = (byte) (rdpCfg.polygon_ellipse_orders ? 1 : 0); /* 0x19 */
		order_caps[26] = (byte) (rdpCfg.polygon_ellipse_orders ? 1 : 0);
		order_caps[27] = 1; /* GlyphIndex (MS name) */
		// The array is copied in at the current position, and the skip that follows moves past it;
		// without the skip, the text flags would overwrite the table.
		data.copyFromByteArray(order_caps, 0, data.getPosition(), 32);
		data.skipPosition(32);

		data.setLittleEndian16(0); /* Text capability flags (MS name is 'CACHE_ENTRY') */
		data.setLittleEndian16(ORDERFLAGS_EX_CACHE_BITMAP_REV3_SUPPORT);/* extended order support flags */

		data.skipPosition(4); /* pad 4 octets */
		data.setLittleEndian32(230400); /* desktop_save_size */
		data.skipPosition(8); /* pad 8 octets */
	}

	/**
	 * Writes 40 bytes: header, 24 skipped bytes, then three size/count pairs of 16-bit values.
	 */
	private final void sendBitmapcacheCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_BITMAPCACHE);
		data.setLittleEndian16(LEN_CAP_BMPCACHE);
		data.skipPosition(24);/* pad */

		data.setLittleEndian16(0x00c8); /* 0x00C8 200 cell_size */
		data.setLittleEndian16(0x0100); /* 0x0100 256 cell_cell_count */

		data.setLittleEndian16(0x012c); /* 0x1 2c 300 cell_size */
		data.setLittleEndian16(0x0400); /* 0x400 1024 cell_cell_count */

		data.setLittleEndian16(0x106); /* 0x106 262 cell_size */
		data.setLittleEndian16(0x1000); /* 0x1000 4096: 64x64 cell_cell_count */

	}

	/**
	 * Writes 40 bytes. With persistentBitmap set, the flags word asks for persistent keys and
	 * cache 2 carries bit 31, giving 0x80000258 in place of plain 600.
	 */
	private final void sendBitmapcache2Caps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_BITMAPCACHE_REV2);
		data.setLittleEndian16(LEN_CAP_BMPCACHE2);

		int flags = 0;
		if (rdpCfg.persistentBitmap) {
			flags |= PERSISTENT_KEYS_EXPECTED_FLAG;
		}

		data.setLittleEndian16(flags);
		data.setByte(0);/* pad */
		// This count of 3 matches the three 32-bit cache entries written below.
		data.setByte(3);/* Number of cache in this set */

		data.setLittleEndian32(600); /* Bitmap cache 0 size */
		data.setLittleEndian32(600); /* Bitmap cache 1 size */
		if (rdpCfg.persistentBitmap) {
			data.setLittleEndian32(BMPCACHE2_FLAG_PERSIST | 600); /*
																													 * Bitmap cache 2 size
																													 */
		} else {
			data.setLittleEndian32(600); /* Bitmap cache 2 size */
		}
		data.skipPosition(20); /* Useless 20 bytes */
	}

	private final void sendColorcacheCaps(DataView data) {
		data.setLittleEndian16(RDP_CAPSET_COLCACHE);
		data.setLittleEndian16(LEN_CAP_COLCACHE);
		data.setLittleEndian16(6);/* cache size */
		data.setLittleEndian16(0);/* pad */
	}

	private final void sendActivateCaps(DataView data) {
		data.setLittleEndian16(RDP_CAPSET_ACTIVATE);
		data.setLittleEndian16(LEN_CAP_ACTIVATE);

		data.setLittleEndian16(0); // helpkey
		data.setLittleEndian16(0); // helpindex
		data.setLittleEndian16(0); // extendedhelp
		data.setLittleEndian16(0); // activecomponent
	}

	private final void sendControlCaps(DataView data) {
		data.setLittleEndian16(RDP_CAPSET_CONTROL);
		data.setLittleEndian16(LEN_CAP_CONTROL);
		data.setLittleEndian16(0);// controlflags
		data.setLittleEndian16(0);// remotedetach
		data.setLittleEndian16(2);// reconnect
		data.setLittleEndian16(2);// gracefulreconnect
	}

	private final void sendPointerCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_POINTER);
		data.setLittleEndian16(LEN_CAP_POINTER);

		data.setLittleEndian16(1); /* Colour pointer */
		data.setLittleEndian16(20); /* Cache size */
		data.setLittleEndian16(20); /* Cache size for new pointer */
	}

	private final void sendShareCaps(DataView data) {
		data.setLittleEndian16(RDP_CAPSET_SHARE);
		data.setLittleEndian16(LEN_CAP_SHARE);

		data.setLittleEndian16(0); /* userid */
		data.setLittleEndian16(0); /* pad */
	}

	/**
	 * Writes 52 bytes: the 4-byte header, the 40-byte table of ten entry/cell-size pairs in
	 * little-endian order, then four 16-bit fields.
	 */
	private final void sendGlyphCacheCaps(DataView data) {

		data.setLittleEndian16(CAPSTYPE_GLYPHCACHE);
		data.setLittleEndian16(LEN_CAP_GLYPHCACHE);

		byte[] glyphCache = { (byte) 0xfe, 0x00, /* cache_entries */
				0x04, 0x00, /* cache_max_cell_size */

				(byte) 0xfe, 0x00, /* cache_entries */
				0x04, 0x00, /* cache_max_cell_size */

				(byte) 0xfe, 0x00, /* cache_entries */
				0x08, 0x00, /* cache_max_cell_size */

				(byte) 0xfe, 0x00, /* cache_entries */
				0x08, 0x00, /* cache_max_cell_size */

				(byte) 0xfe, 0x00, /* cache_entries */
				0x10, 0x00, /* cache_max_cell_size */

				(byte) 0xfe, 0x00, /* cache_entries */
				0x20, 0x00, /* cache_max_cell_size */

				(byte) 0xfe, 0x00, /* cache_entries */
				0x40, 0x00, /* cache_max_cell_size */

				(byte) 0xfe, 0x00, /* cache_entries */
				(byte) 0x80, 0x00, /* cache_max_cell_size */

				(byte) 0xfe, 0x00, /* cache_entries */
				0x00, 0x01, /* cache_max_cell_size */

				0x40, 0x00, /* cache_entries */
				0x00, 0x01 }; /* cache_max_cell_size */

		data.setBytes(glyphCache);
		data.setLittleEndian16(0x100); /* FrageCacheSize entries */
		data.setLittleEndian16(0x100); /* FragCacheSize */
		data.setLittleEndian16(GLYPH_SUPPORT_FULL);/* Glyph Support Level */
		data.skipPosition(2);/* pad2octets */
	}

	/**
	 * Writes 12 bytes: the 4-byte header, a 32-bit support level, then 16-bit cache size and entry
	 * count.
	 */
	private final void sendOffscreenBitmapCacheCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_OFFSCREENCACHE);
		data.setLittleEndian16(LEN_CAP_OFFSCREENCACHE);

		data.setLittleEndian32(rdpCfg.offscreenBitmap ? 1 : 0);// support level
		data.setLittleEndian16(7680);// cache size
		data.setLittleEndian16(100);// max entries
	}

	private final void sendVirtualChannelCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_VIRTUALCHANNEL);
		data.setLittleEndian16(LEN_CAP_VIRTUALCHANNEL);

		data.setLittleEndian32(0);// flags
		data.setLittleEndian32(1600);// VCChunkSize
	}

	/**
	 * The support level combines both RAIL bits, giving 0x00000003.
	 */
	private final void sendRemoteProgramCaps(DataView data) {
		data.setLittleEndian16(CAPSETTYPE_RAIL);
		data.setLittleEndian16(LEN_CAP_RAIL);

		data.setLittleEndian32(TS_RAIL_LEVEL_SUPPORT | TS_RAIL_LEVEL_DOCKED_LANGBAR_SUPPORTED);// RailSupportLevel
	}

	/**
	 * Writes 11 bytes: the 4-byte header, a 32-bit level, one byte and one 16-bit value. This odd
	 * size is why LEN_CAP_WINDOWS is 11.
	 */
	private final void sendWinListCaps(DataView data) {
		data.setLittleEndian16(CAPSETTYPE_WINDOW);
		data.setLittleEndian16(LEN_CAP_WINDOWS);

		data.setLittleEndian32(TS_WINDOW_LEVEL_SUPPORTED_EX);// wndSupportLevel
		data.setByte(3);// numIconCaches
		data.setLittleEndian16(12);// numIconCacheEntries
	}

	/**
	 * Echoes the server's maxRequestSize, so it sends whatever serverCapability holds when no
	 * multifragment set has been decoded.
	 */
	private final void sendMultifragmentCaps(DataView data) {
		data.setLittleEndian16(CAPSETTYPE_MULTIFRAGMENTUPDATE);
		data.setLittleEndian16(LEN_CAP_MULTI_FRAGMENT);

		data.setLittleEndian32(rdpCfg.serverCapability.maxRequestSize);
	}

	private final void sendLargePointerCaps(DataView data) {
		data.setLittleEndian16(CAPSETTYPE_LARGE_POINTER);
		data.setLittleEndian16(LEN_CAP_LARGE_POINTER);
		data.setLittleEndian16(1);// large_pointer_support_flags
	}

	/**
	 * Writes 12 bytes; the command flags combine to 0x00000052.
	 */
	private final void sendSurfaceCmdCaps(DataView data) {
		data.setLittleEndian16(CAPSETTYPE_SURFACE_COMMANDS);
		data.setLittleEndian16(LEN_CAP_SURFACE_CMD);

		data.setLittleEndian32(SURFCMDS_FRAMEMARKER | SURFCMDS_SETSURFACEBITS | SURFCMDS_STREAMSURFACEBITS);
		data.skipPosition(4);// reserved
	}

	/**
	 * Block and capset type codes and field values used inside the RemoteFX properties written by
	 * sendBitmapCodecsCaps.
	 */
	private static final int CBY_CAPS = 0xCBC0;
	private static final int CBY_CAPSET = 0xCBC1;
	private static final int CLY_CAPSET = 0xCFC0;

	private static final int CLW_VERSION_1_0 = 256;

	private static final int CT_TILE_64x64 = 64; // cell_height,tile size

	private static final int CLW_COL_CONV_ICT = 1;
	private static final int CLW_XFORM_DWT_53_A = 1;

	/**
	 * Writes 95 bytes: header 4, count 1, then for RemoteFX GUID 16, ID 1, length 2 and properties
	 * 49, and for NSCodec GUID 16, ID 1, length 2 and properties 3. Every nested length below is
	 * fixed, so changing any field means changing each enclosing length.
	 */
	private final void sendBitmapCodecsCaps(DataView data) {
		data.setLittleEndian16(CAPSETTYPE_BITMAP_CODECS);
		data.setLittleEndian16(LEN_CAP_BITMAP_CODECS);
		data.setByte(2); // bitmapCodecCount
		// RemoteFX codec
		data.setBytes(GUID_REMOTE_FX);// codecGUID
		data.setByte(SurfaceCommand.CODEC_ID_REMOTEFX); // codecID
		// The 49 bytes are the 12-byte header (length, flags and capsLength, each 4 bytes) plus
		// the 37 bytes of caps.
		data.setLittleEndian16(49);// propertiesLength:
		{
			data.setLittleEndian32(49);// length
			data.setLittleEndian32(VCCAPS_COMPR_SC);// CAPS_DATA VCCAPS_COMPR_SC
			// 37 is the 8-byte caps block plus the 29-byte capset block.
			data.setLittleEndian32(37);// capsLength

			data.setLittleEndian16(CBY_CAPS);// blockType, for RFX_CAPS
			data.setLittleEndian32(8);// blockLen
			data.setLittleEndian16(1);// numCapsets
			data.setLittleEndian16(CBY_CAPSET);// blockType,for TS_RFX_CAPSET;
			// 29 is the 13 bytes of capset header fields plus two icaps of 8 bytes each.
			data.setLittleEndian32(29);// blockLen
			data.setByte(1);// codecId
			data.setLittleEndian16(CLY_CAPSET);// capsetType
			data.setLittleEndian16(2);// numIcaps
			// Each icap is 8 bytes: two 16-bit fields and four single bytes. The two written below
			// differ only in their entropy setting.
			data.setLittleEndian16(8);// icapLen
			{
				data.setLittleEndian16(CLW_VERSION_1_0);// version:
				data.setLittleEndian16(CT_TILE_64x64);// cell_height,tile size
				data.setByte(0);// flags
				data.setByte(CLW_COL_CONV_ICT);// colorConvertBits
				data.setByte(CLW_XFORM_DWT_53_A);// transformBits
				data.setByte(RemoteFX.CLW_ENTROPY_RLGR1);// entropyBits
				data.setLittleEndian16(CLW_VERSION_1_0);// version:
				data.setLittleEndian16(CT_TILE_64x64);// cell_height,tile size
				data.setByte(0);// flags
				data.setByte(CLW_COL_CONV_ICT);// colorConvertBits
				data.setByte(CLW_XFORM_DWT_53_A);// transformBits
				data.setByte(RemoteFX.CLW_ENTROPY_RLGR3);// entropyBits
			}
		}
		// NSCodec
		data.setBytes(GUID_NS);
		data.setByte(SurfaceCommand.CODEC_ID_NSCODEC); // codecID
		data.setLittleEndian16(3); // propertiesLength
		data.setByte(1); // fAllowDynamicFidelity
		data.setByte(1); // fAllowSubsampling
		data.setByte(3); // colorLossLevel
	}

	/**
	 * Sends the server's in-flight frame count back unchanged; a zero, which also covers a server
	 * that sent no frame-ack set if the field starts at zero, is replaced by 2.
	 */
	private final void sendFrameAckCaps(DataView data) {
		data.setLittleEndian16(CAPSTYPE_FRAME_ACK);
		data.setLittleEndian16(LEN_CAP_FRAME_ACK);
		int maxInflightACK = rdpCfg.serverCapability.maxInflightACK;
		if(maxInflightACK == 0) {
			maxInflightACK = 2;
		}
		data.setLittleEndian32(maxInflightACK);
	}
}
