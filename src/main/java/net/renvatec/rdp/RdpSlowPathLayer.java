/*
 * Runs the slow-path half of an RDP client session on top of SecureLayer, from the logon flags
 * sent by connect through the packet loop in mainLoop. Each processRdp call asks receive for the
 * next share-control PDU, which may be one of several packed into one secure-layer buffer. It
 * answers a Demand Active with the Confirm Active and finalization PDUs, handles deactivation and
 * redirection, and hands data PDUs to processData. processData expands them with Mppc when flagged
 * and routes updates, pointers and session info to the CanvasInterface, unless a
 * DataProcessInterface takes the raw data instead. Outgoing PDUs are built by initData, which
 * reserves 18 header bytes, and then sendData, which returns to that mark and writes the headers.
 * The share ID, the connected flag, the receive cursor and the Mppc instance are kept as state
 * across these calls.
 */
package net.renvatec.rdp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.capability.Capabilities;
import net.renvatec.rdp.interfaces.CanvasInterface;
import net.renvatec.rdp.interfaces.DataProcessInterface;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.interfaces.SessionInfo;
import net.renvatec.rdp.orders.OrderException;
import net.renvatec.rdp.orders.Orders;
import net.renvatec.rdp.tools.Mppc;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * RdpSlowPathLayer implements the slow-path part of the Microsoft RDP Protocol.
 * Other classes, which take the role of the data presentation, extend this
 * class.
 * 
 */
public class RdpSlowPathLayer {

    /**
     * Performance bits that connect ORs into rdpCfg.performanceflags. Of these, this class sets
     * only WALLPAPER, FULLWINDOWDRAG and DESKTOP_COMPOSITION; the rest are there for other code to
     * use.
     */
    public static int PERF_DISABLE_WALLPAPER = 0x0001;
    public static int PERF_DISABLE_FULLWINDOWDRAG = 0x0002;
    public static int PERF_DISABLE_MENUANIMATIONS = 0x0004;
    public static int PERF_DISABLE_THEMING = 0x0008;
    public static int PERF_DISABLE_CURSOR_SHADOW = 0x0020;
    public static int PERF_DISABLE_CURSORSETTINGS = 0x0040; /* - reserved */
    public static int PERF_ENABLE_FONT_SMOOTHING = 0x0080;
    public static int PERF_ENABLE_DESKTOP_COMPOSITION = 0x0100;

    /** Defines what logging messages are shown */
    protected static Logger logger = Logger.getLogger(RdpSlowPathLayer.class.getName());

    // infoFalgs
    /** flag send if the mouse is used */
    public static final int INFO_MOUSE = 0x0001;
    /**
     * Logon flag bits. connect combines them into the int it hands to secure.connect, together
     * with any flags the caller passed in.
     */
    public static final int INFO_DISABLECTRLALTDEL = 0x0002;
    public static final int INFO_AUTOLOGON = 0x0008;
    public static final int INFO_UNICODE = 0x0010;
    public static final int INFO_MAXIMIZESHELL = 0x0020;
    public static final int INFO_LOGONNOTIFY = 0x0040;
    public static final int INFO_COMPRESSION = 0x0080;
    public static final int INFO_ENABLEWINDOWSKEY = 0x0100;
    public static final int INFO_COMPRESS_64K = 0x0200;
    public static final int INFO_COMPRESS_RDP6 = 0x0400;

    /**
     * Numerically equal to INFO_COMPRESS_RDP6 | INFO_COMPRESS_64K (0x400 | 0x200).
     */
    public static final int PACKET_COMPR_TYPE_RDP61 = 0x600;

    /**
     * Set by connect only when rdpCfg.playSound is 2.
     */
    public static final int INFO_REMOTECONSOLEAUDIO = 0x2000;

    /**
     * Set by connect when rdpCfg.isRail is true. Setting it also turns off full-window drag and
     * wallpaper.
     */
    public static final int INFO_RAIL = 0x8000;

    /**
     * "Give an explicit indication that the client sends errors to the server
     * in the Save Session Info PDU. This flag is currently ignored by the
     * server." --[MS-RDPBCGR] 2.2.1.11
     */
    public static final int INFO_LOGONERRORS = 0x10000;
    /**
     * "Inform the server that the client's physical mouse has a vertical scroll
     * wheel. The client MUST also include the INFO_MOUSE flag (0x00000001).
     * This flag applies to all types of server sessions." --[MS-RDPBCGR] 2.2.1.11
     */
    public static final int INFO_MOUSE_HAS_WHEEL = 0x20000;
    /**
     * "Indicates that the session MUST be reconnected using the Microsoft
     * Smart Card Plug and Play device redirection. Applicable to Remote
     * Desktop Services VDI scenarios [MS-RDPESC]. Please refer to the [MS-RDPESC]
     * document for more information.." --[MS-RDPBCGR] 2.2.1.11
     */
    public static final int INFO_PASSWORD_IS_SC_PIN = 0x40000;
    /**
     * Set by connect only when rdpCfg.playSound is 1.
     */
    public static final int INFO_NOAUDIOPLAYBACK = 0x00080000;
    /**
     * "Record the client-side audio output and send it to the server" 
     * 
     * Referring to RDP7, section 2.2.1.11.1.1 (Info Packet (TS_INFO_PACKET)). 
     */
    public static final int RNS_INFO_AUDIOCAPTURE = 0x00200000;

    /**
     * A compression type value kept at protected visibility so that subclasses can compare against
     * it.
     */
    protected static final int PACKET_COMPR_TYPE_64K = 1;

    // pduType
    /**
     * Server Demand Active PDU
     */
    private static final int PDUTYPE_DEMANDACTIVEPDU = 1;

    /**
     * Client Confirm Active PDU
     */
    private static final int PDUTYPE_CONFIRMACTIVEPDU = 3;

    /**
     * Redirection packet. Can be result of logon message
     */
    private static final int PDUTYPE_SERVER_REDIR_PKT = 10;

    /**
     * receive keeps only the low four bits of the pduType field, so every value in this group fits
     * in 0..15.
     */
    private static final int PDUTYPE_DEACTIVATEALLPDU = 6;

    /**
     * A Data PDU. processRdp skips shareId, pad and streamId before processData reads the rest of
     * the share data header.
     */
    private static final int PDUTYPE_DATAPDU = 7;

    // pduType2
    private static final int PDUTYPE2_UPDATE = 2;

    /**
     * pduType2 values. writeShareDataHeader writes them and processData compares them with the
     * byte it reads after uncompressedLength.
     */
    private static final int PDUTYPE2_CONTROL = 20;

    private static final int PDUTYPE2_POINTER = 27;

    private static final int PDUTYPE2_INPUT = 28;

    private static final int PDUTYPE2_SYNCHRONIZE = 31;

    private static final int PDUTYPE2_REFRESH_RECT = 33;

    private static final int PDUTYPE2_SHUTDOWN_REQUEST = 36;

    private static final int PDUTYPE2_PLAY_SOUND = 34;

    private static final int PDUTYPE2_SAVE_SESSION_INFO = 38;

    private static final int PDUTYPE2_FONTLIST = 39;

    private static final int PDUTYPE2_FONTMAP = 40;

    private static final int PDUTYPE2_SET_KEYBOARD_INDICATORS = 41;

    private static final int PDUTYPE2_SET_ERROR_INFO_PDU = 47;

    private static final int PDUTYPE2_STATUS_INFO_PDU = 54;

    private static final int PDUTYPE2_MONITOR_LAYOUT_PDU = 55;
    /**
     * "Frame Acknowledge Protocol Data Unit (PDU) is sent from client to server to acknowledge rendering of a frame." --[MS-RDPBCGR] 2.2.14.1
     */
    private static final int PDUTYPE2_FRAME_ACKNOWLEDGE = 56;

    /**
     * Control actions. processDemandActive sends COOPERATE first and then REQUEST_CONTROL.
     */
    private static final int CTRLACTION_REQUEST_CONTROL = 1;

    private static final int CTRLACTION_COOPERATE = 4;

    /**
     * Update type codes. processUpdate compares the 16-bit slow-path updateType against ORDERS,
     * BITMAP, PALETTE and SYNCHRONIZE (0 through 3).
     */
    protected static final int FASTPATH_UPDATETYPE_ORDERS = 0x0;

    protected static final int FASTPATH_UPDATETYPE_BITMAP = 0x1;

    protected static final int FASTPATH_UPDATETYPE_PALETTE = 0x2;

    protected static final int FASTPATH_UPDATETYPE_SYNCHRONIZE = 0x3;

    protected static final int FASTPATH_UPDATETYPE_SURFCMDS = 0x4;

    protected static final int FASTPATH_UPDATETYPE_PTR_NULL = 0x5;

    protected static final int FASTPATH_UPDATETYPE_PTR_DEFAULT = 0x6;

    protected static final int FASTPATH_UPDATETYPE_PTR_POSITION = 0x8;

    protected static final int FASTPATH_UPDATETYPE_COLOR = 0x9;

    protected static final int FASTPATH_UPDATETYPE_CACHED = 0xa;

    protected static final int FASTPATH_UPDATETYPE_POINTER = 0xb;

    /**
     * Fragmentation values kept at protected visibility for subclasses; this class does not read
     * them.
     */
    protected static final int FASTPATH_FRAGMENT_SINGLE = 0x0;

    protected static final int FASTPATH_FRAGMENT_LAST = 0x1;

    protected static final int FASTPATH_FRAGMENT_FIRST = 0x2;

    protected static final int FASTPATH_FRAGMENT_NEXT = 0x3;

    /**
     * A compression flag bit kept at protected visibility for subclasses.
     */
    protected static final int FASTPATH_OUTPUT_COMPRESSION_USED = 0x2;

    // message types
    private static final int TS_PTRMSGTYPE_SYSTEM = 1;

    /**
     * Pointer message types that processPointer reads from the first 16 bits of a pointer PDU.
     */
    private static final int TS_PTRMSGTYPE_POSITION = 3;

    private static final int TS_PTRMSGTYPE_COLOR = 6;

    private static final int TS_PTRMSGTYPE_CACHED = 7;

    private static final int TS_PTRMSGTYPE_POINTER = 8;

    // system pointer message types
    private static final int SYSPTR_NULL = 0x00000000;

    /**
     * processSystemPointer only logs this pointer type; SYSPTR_NULL is the one that changes the
     * cursor.
     */
    private static final int SYSPTR_DEFAULT = 0x00007F00;

    // i/o
    protected static final int RDP_INPUT_SYNCHRONIZE = 0;

    /**
     * messageType values for sendInput. sendKeyboardSynchronize uses SYNCHRONIZE and sendScancode
     * uses SCANCODE.
     */
    protected static final int RDP_INPUT_SCANCODE = 4;

    /**
     * 32769 is 0x8001.
     */
    public static final int RDP_INPUT_MOUSE = 32769;

    /**
     * ORed into the security flags of the Confirm Active. With encryption the result is 8 | 0x30 =
     * 0x38; without it the result is 0x30.
     */
    private static final int RDP5_FLAG = 0x0030;

    // Constant sequence in mstsc specific blocks
    private static final byte[] RDP_SOURCE = { 'M', 'S', 'T', 'S', 'C' };

    /**
     * Keyboard event flags. sendScancode adds KBD_FLAG_EXT whenever the scancode has its
     * SCANCODE_EXTENDED bit set.
     */
    protected static final int KBD_FLAG_RIGHT = 0x0001;

    public static final int KBD_FLAG_EXT = 0x0100;

    // keyboard
    protected static final int KBDFLAGS_DOWN = 0x4000;

    /**
     * Combined with KBDFLAGS_DOWN to build RDP_KEYRELEASE, whose value is 0x4000 | 0x8000 =
     * 0xC000.
     */
    protected static final int KBDFLAGS_RELEASE = 0x8000;

    public static final int RDP_KEYPRESS = 0;

    public static final int RDP_KEYRELEASE = KBDFLAGS_DOWN | KBDFLAGS_RELEASE;

    // Device flags
    public static final int PTRFLAGS_BUTTON1 = 0x1000;

    /**
     * Pointer flag bits that callers pass as deviceFlags to sendInput together with
     * RDP_INPUT_MOUSE.
     */
    public static final int PTRFLAGS_BUTTON2 = 0x2000;

    public static final int PTRFLAGS_BUTTON3 = 0x4000;

    /**
     * Extra-button flag values. They are multi-bit constants rather than single bits like the
     * PTRFLAGS buttons.
     */
    public static final int MOUSE_FLAG_BUTTON4 = 0x0280;

    public static final int MOUSE_FLAG_BUTTON5 = 0x0380;

    public static final int PTRFLAGS_DOWN = 0x8000;

    public static final int PTRFLAGS_MOVE = 0x0800;

    // Keyboard
    public static final int SCANCODE_EXTENDED = 0x80;

    /**
     * Lock-key bits that sendKeyboardSynchronize ORs together. For example, caps lock plus num
     * lock gives 0x04 | 0x02 = 0x06.
     */
    public static final short KEYBOARD_FLAG_SCROLL = 0x01;

    public static final short KEYBOARD_FLAG_NUMLOCK = 0x02;

    public static final short KEYBOARD_FLAG_CAPITAL = 0x04;

    // Compression
    public static final int RDP_MPPC_BIG = 0x01;

    /**
     * processData tests PACKET_COMPRESSED in the compressedType byte and passes the whole byte on
     * to Mppc.expand.
     */
    public static final int PACKET_COMPRESSED = 0x20;

    public static final int PACKET_AT_FRONT = 0x40;

    public static final int PACKET_FLUSHED = 0x80;

    /**
     * A dictionary size of 65536 bytes, exposed for code that sizes Mppc buffers.
     */
    public final static int RDP_MPPC_DICT_SIZE = 65536;

    // LogonInfoExtended
    /**
     * Save Session Info type carrying extended logon information.
     */
    private static final int INFOTYPE_LOGON_EXTENDED_INF = 0x0003;
    /**
     * Indicates the presence of auto-reconnection cookie information sent by
     * the server in a prior session. All the auto-reconnection fields contain
     * valid data if this flag is set. If this flag is not set, the
     * auto-reconnect cookie information MUST be ignored.
     */
    private static final int LOGON_EX_AUTORECONNECTCOOKIE = 0x0001;

    /**
     * Set to null by disconnect. disconnect also uses this null as its test for an earlier call.
     */
    protected SecureLayer secure = null;

    /**
     * Orders decoder for order updates. processDemandActive resets it and disconnect releases it
     * and sets it to null.
     */
    protected Orders orders = null;

    /**
     * Offset inside stream where the next share-control PDU begins. receive advances it by each
     * PDU's totalLength.
     */
    private int next_packet = 0;

    /**
     * Share ID taken from the last Demand Active. It is written into the Confirm Active and into
     * every share data header that sendData builds.
     */
    private int rdp_shareid = 0;

    /**
     * Becomes true once a Demand Active has been answered. sendInput, sendRefresh and
     * sendShutdownReq do nothing while it is false.
     */
    private boolean connected = false;

    /**
     * Secure-layer buffer that may hold several PDUs. Setting it to null makes the next receive
     * fetch a fresh buffer.
     */
    private DataView stream = null;

    /**
     * volatile, so a setKeepRunning(false) or disconnect issued from another thread is seen by the
     * mainLoop condition.
     */
    protected volatile boolean keepRunning = true;

    protected RdpConfig rdpCfg;

    protected CanvasInterface surface;

    protected DataProcessInterface dataProcessor;

    /**
     * Decompressor used by processData. The constructor, connect (when compression is on) and
     * setMpcc replace it.
     */
    protected Mppc mppc;

    /**
     * The pduSource value from the last share control header that had one. sendSynchronize echoes
     * it back.
     */
    private int pduSource;

    /**
     * The constructor changes the caller's config: at 8 bpp or in legacy mode it turns bitmap
     * caching off before anything else reads it.
     */
    public RdpSlowPathLayer(ChannelFactory channels, RdpConfig cfg) {
        if (cfg.server_bpp == 8 || cfg.legacyMode)
            cfg.bitmap_caching = false;

        rdpCfg = cfg;
        dataProcessor = cfg.dataProcessor;
        secure = new SecureLayer(channels, cfg);
        orders = new Orders(cfg);
        surface = cfg.surface;
        // A fresh Mppc is stored both in the config and in this layer, so both refer to the same
        // decompressor until setMpcc or connect replaces one of them.
        rdpCfg.mppc = new Mppc();
        mppc = rdpCfg.mppc;
    }

    public RdpConfig getConfig() {
        return rdpCfg;
    }

    /**
     * use the compression of the connection. Use only if one connection is
     * done, or if all connections compress in the same way
     * 
     * @param mppc used to compress
     */
    public void setMpcc(Mppc mppc) {
        // Replaces only this layer's field; rdpCfg.mppc keeps its old value. A later connect with
        // compression enabled replaces this one again.
        this.mppc = mppc;
    }

    public CanvasInterface getSurface() {
        return surface;
    }

    public void setDataProcessor(DataProcessInterface processor) {
        // While a processor is set, processData hands it each data PDU undecoded, and processRdp
        // signals it rather than the surface when the connection becomes ready.
        dataProcessor = processor;
    }

    /**
     * Process the server Capabilities
     * 
     * @param data The data
     * @param length The length of the data
     * @throws RdpException Any error when processing the data
     */

    private final void processServerCaps(DataView data, int length)
            throws RdpException {

        // Capabilities is built on rdpCfg, so decoding the server's sets writes the results into
        // the shared config. sendConfirmActive later reads from that config.
        Capabilities caps = new Capabilities(rdpCfg);
        caps.decode(data, length);
    }

    private final int processDisconnectPdu(DataView data) {
        // Reads the 32-bit error code of a Set Error Info PDU. getErrorInfo can turn this value
        // into text.
        return data.getLittleEndian32();
    }

    /**
     * initializes the packet by taking the data to the reserved data area
     * 
     * @param size the size of the required data area
     * @return the data where to write the actual data
     * @throws RdpException for any error
     */
    public DataView initData(int size) throws RdpException {
        DataView buffer = null;
        // Passes security flag 8 when encryption is on and 0 otherwise, and asks for 18 extra
        // bytes for the share control header (6) and share data header (12). For example,
        // initData(4) requests 22 bytes.
        buffer = secure.init(secure.encryption ? 8 : 0,
                size + 18);
        // Marks where the headers start so that sendData can pop back there. The caller then
        // writes the payload from 18 bytes further on and must call markEnd before sendData.
        buffer.pushPosition();
        buffer.skipPosition(18);
        return buffer;
    }

    private final void writeShareControlHeader(DataView data, int type,
            int length) {

        // Writes totalLength, then the type with 0x10 ORed in (DATAPDU 7 goes out as 0x17), then
        // the user ID plus 1001 as pduSource.
        data.setLittleEndian16(length);
        data.setLittleEndian16((type | 0x10));
        data.setLittleEndian16(secure.getUserID() + 1001);
    }

    /**
     * Write the Share Data Header to the packet
     * 
     * @param data
     * @param dataPDUtype
     * @param length
     */
    private final void writeShareDataHeader(DataView data, int dataPDUtype,
            int length) {

        // length counts from the start of the share control header. For a 4-byte payload it is 22,
        // so uncompressedLength is written as 22 - 14 = 8.
        writeShareControlHeader(data, PDUTYPE_DATAPDU, length);
        data.setLittleEndian32(rdp_shareid);
        data.setByte(0); // pad
        data.setByte(1); // streamid
        data.setLittleEndian16(length - 14);
        data.setByte(dataPDUtype);
        data.setByte(0); // compressedType
        data.setLittleEndian16(0); // compressedLength
    }

    /**
     * Send a data packet in the RDP channel.
     * 
     * @param data The data to be sent, the header is already added
     * @param dataPDUtype The data PDU Type
     * @throws RdpException Provided by lower RDP stack
     */
    public final void sendData(DataView data, int dataPDUtype)
            throws RdpException, IOException, CryptoException {

        // Returns to the header start pushed by initData. getEnd minus that position is the header
        // and payload size, which is why the caller must call markEnd first.
        data.popPosition();
        int length = data.getEnd() - data.getPosition();
        writeShareDataHeader(data, dataPDUtype, length);

        // Uses the same security flags as initData so that the header room reserved there matches
        // what SecureLayer writes.
        secure.send(data,
                secure.encryption ? 8 : 0);
    }

    public final void sendFrameAck(int frameId) throws RdpException, IOException, CryptoException {
        // Frame acknowledgements are dropped silently unless the server's capabilities said it
        // supports them.
        if (!rdpCfg.serverCapability.supportFrameAck)
            return;

        DataView data = initData(4);
        data.setLittleEndian32(frameId);
        data.markEnd();
        sendData(data, PDUTYPE2_FRAME_ACKNOWLEDGE);
    }

    /**
     * Receiving Slow Path data
     * 
     * @return the next valid data view
     * @throws IOException pass through
     * @throws RdpException any RDP error
     */
    private final DataView receive(int[] type) throws IOException,
            RdpException, CryptoException, OrderException, InterruptedException {
        int length = 0;

        // A new secure-layer buffer is read only when there is none yet or every PDU in the
        // current one has been consumed. Otherwise the next PDU is taken from the same buffer.
        if (stream == null || next_packet >= stream.getEnd()) {
            stream = secure.receive();
            // A null from SecureLayer is passed up unchanged; processRdp logs it and returns 0.
            if (stream == null)
                return null;
            next_packet = stream.getPosition();
        } else {
            // Handlers may leave the position anywhere inside the previous PDU, so it is moved
            // back to the recorded start of the next one.
            if (stream.getPosition() != next_packet)
                stream.setPosition(next_packet);
        }

        length = stream.getLittleEndian16();
        // A length of 0x8000 is handled as an 8-byte unit with type 0. The stream is returned
        // positioned just after the length field, and processRdp does nothing further with it.
        if (length == 0x8000) {
            next_packet += 8;
            type[0] = 0;
            return stream;
        }

        // Only the low four bits of the pduType field are kept. The byte after it is skipped.
        type[0] = stream.getByte() & 0xf;

        stream.skipPosition(1);
        // pduSource is read only when bytes remain after the type field. Otherwise the previous
        // value is kept.
        if (stream.getPosition() != stream.getEnd())
            pduSource = stream.getLittleEndian16();
        // Worked example: a PDU starting at offset 10 with totalLength 26 sets next_packet to 36,
        // where the following PDU, if any, starts.
        next_packet += length;

        return stream;
    }

    /**
     * Connect using the setting of the cfg.
     * 
     * @throws UnknownHostException
     * @throws IOException
     * @throws RdpException
     * @throws OrderException
     * @throws CryptoException
     * @throws InvalidCredentialException
     */

    public void connect() throws UnknownHostException, IOException,
            RdpException, OrderException, CryptoException,
            InvalidCredentialException {
        // Takes the credentials, shell command and directory from the config and starts with no
        // extra flags.
        connect(rdpCfg.username, rdpCfg.server, 0, rdpCfg.domain,
                rdpCfg.password, rdpCfg.command, rdpCfg.directory);
    }

    /**
     * RDP Connection to a server
     * 
     * @param username the user to log on
     * @param server the server to connect to
     * @param flags set connection definition flags
     * @param domain Windows domain used to log the connection
     * @param password the password needed to connect
     * @param command application or programs which is execute on startup
     * @param directory The program execution directory
     * @throws IOException Socket I/O Problem
     * @throws RdpException a known RDP Problem
     */
    public void connect(String username, String server, int flags,
            String domain, String password, String command, String directory)
            throws IOException, RdpException, OrderException, CryptoException,
            InvalidCredentialException {

        // A missing or empty hostname is replaced in the shared config with "localhost".
        if (rdpCfg.hostname == null || rdpCfg.hostname.length() == 0)
            rdpCfg.hostname = "localhost";

        // These logon flags are set on every connection, whatever the caller passed.
        flags |= INFO_MOUSE | INFO_MOUSE_HAS_WHEEL | INFO_DISABLECTRLALTDEL
                | INFO_UNICODE | INFO_ENABLEWINDOWSKEY | INFO_LOGONNOTIFY
                | INFO_LOGONERRORS | INFO_MAXIMIZESHELL;

        // playSound 2 asks for remote console audio and 1 asks for no playback. Any other value
        // adds neither flag.
        if (rdpCfg.playSound == 2)
            flags |= INFO_REMOTECONSOLEAUDIO;
        else if (rdpCfg.playSound == 1)
            flags |= INFO_NOAUDIOPLAYBACK;

        // password must not be null here. An empty password leaves INFO_AUTOLOGON off.
        if (password.length() > 0)
            flags |= INFO_AUTOLOGON;

        flags |= INFO_ENABLEWINDOWSKEY;
        if (rdpCfg.audioRecord)
            flags |= RNS_INFO_AUDIOCAPTURE;

        // The RAIL and command-line cases OR bits into rdpCfg.performanceflags. These stay in the
        // config, and because they are ORed in, connecting again sets the same bits again without
        // changing them further.
        if (rdpCfg.isRail) {
            flags |= INFO_RAIL;
            rdpCfg.performanceflags |= PERF_DISABLE_FULLWINDOWDRAG
                    | PERF_DISABLE_WALLPAPER;
        }
        if (rdpCfg.bitmapCodecs > 0) {
            rdpCfg.performanceflags |= PERF_ENABLE_DESKTOP_COMPOSITION;
        }

        // Tests rdpCfg.command rather than the command parameter, so an explicit command passed to
        // this overload does not affect the performance flags.
        if (rdpCfg.command != null && rdpCfg.command.length() > 0) {
            rdpCfg.performanceflags |= PERF_DISABLE_FULLWINDOWDRAG
                    | PERF_DISABLE_WALLPAPER;
        }
        // With compression on, a new Mppc replaces both the config's instance and this layer's,
        // including any instance given earlier through setMpcc.
        if (rdpCfg.compression) {
            flags |= INFO_COMPRESSION | INFO_COMPRESS_RDP6;
            rdpCfg.mppc = new Mppc();
            mppc = rdpCfg.mppc;
        }

        if (rdpCfg.passwordIsPin) {
            flags |= INFO_PASSWORD_IS_SC_PIN;
        }

        // The combined flags and the credentials are handed to SecureLayer, which sends the logon
        // information.
        secure.connect(server, flags, domain, username, password, command,
                directory);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Connected to:" + server + " user:" + username
                    + " domain:" + domain + " keyboard:" + rdpCfg.keylayout
                    + " vmid:" + rdpCfg.vmid);
        }
    }

    /**
     * RDP Disconnect
     */
    public void disconnect() {
        // A second call does nothing, because the first one set secure to null.
        if (secure == null)
            return;
        // The flags are cleared before closing so that mainLoop stops after its current packet and
        // the send methods return early.
        keepRunning = false;
        connected = false;
        rdpCfg.isConnected = false;
        // Any Throwable is swallowed. If secure.disconnect throws, orders, secure and stream keep
        // their references.
        try {
            secure.disconnect();
            orders.release();
            secure = null;
            orders = null;
            stream = null;
        } catch (Throwable ex) {
        }

    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * A one-element array that receive fills with the PDU type. It is a field, so every processRdp
     * call reuses the same array.
     */
    int pduType[] = new int[1];

    /**
     * Set and cleared by processSaveSessionInfo.
     */
    private boolean loggedin;

    /**
     * Process an RDP packet
     * 
     * @param disconnReq indicate if a disconnect is requested.
     * @return the exit reason, 0 if none
     * @throws RdpException any error
     * @throws InterruptedException if the thread is intrupped
     */
    public final int processRdp(boolean[] disconnReq) throws RdpException,
            OrderException, IOException, CryptoException, InterruptedException {
        DataView data = receive(pduType);

        // A null buffer returns 0, so mainLoop keeps calling while keepRunning is true.
        if (data == null) {
            logger.warning("RDP: warning, receiving zero bytes form server!");
            return 0;
        }
        switch (pduType[0]) {
        // Type 0 comes from the 0x8000 length case in receive and needs no handling.
        case 0: // Data updates
            break;
        case PDUTYPE_DEMANDACTIVEPDU:
            processDemandActive(data);
            // connected is set only after the whole finalization sequence has been sent, so input
            // and refresh requests cannot go out in the middle of it.
            connected = true;
            rdpCfg.isConnected = true;
            // Exactly one party is told the session is ready: the data processor if one is set,
            // otherwise the surface if there is one.
            if (dataProcessor != null) {
                dataProcessor.isReadyToSend();
            } else if (surface != null) {
                surface.triggerReadyToSend();
            }
            disconnReq[0] = false;
            break;
        case PDUTYPE_DEACTIVATEALLPDU:
            // Discarding stream drops any PDUs left in the current buffer. The loop goes on with a
            // fresh read and returns 0.
            disconnReq[0] = true;
            stream = null;
            break;
        case PDUTYPE_DATAPDU:
            // Skips shareId (4 bytes), pad (1) and streamId (1), leaving the position at
            // uncompressedLength, which processData reads first.
            data.skipPosition(6);
            return processData(data, disconnReq);
        case PDUTYPE_SERVER_REDIR_PKT:
            // When the server's redirection info is accepted, the layer has already disconnected
            // and the exception tells the caller to reconnect elsewhere.
            if (processRedirection(data))
                throw new RedirectException();
            break;
        default:
            // Any PDU type not listed above ends processing with an RdpException.
            throw new RdpException("Unimplemented type in main loop :"
                    + pduType[0]);
        }
        return 0;
    }

    /**
     * Handle a redirect/relocate request from the server
     * 
     * @param data the data block representing the redirection
     * @return true if a redirect is initiated
     * @throws RdpException for any error
     */
    private final boolean processRedirection(DataView data) throws RdpException {
        // The connection is marked down whether or not the redirection is taken.
        connected = false;
        data.skipPosition(2); // length
        boolean redirected = SecureLayer
                .processRedirectionPDU(data, rdpCfg);
        if (!redirected)
            return false;
        // disconnect runs only for an accepted redirection; otherwise the layer stays open and
        // processRdp goes on.
        disconnect();
        return true;
    }

    /**
     * Processing the packets RDP protocol view
     * 
     * @param deactivated
     * @return 0 for no problems, and != 0 the disconnect reason of a Set Error Info PDU
     */
    public int mainLoop(boolean[] deactivated) throws IOException,
            RdpException, OrderException, CryptoException, InterruptedException {
        int exitReason = 0;
        // The loop ends when keepRunning turns false or processRdp returns a nonzero Set Error
        // Info code. For example, a returned 3 ends it, and getErrorInfo(3) describes the idle
        // timer. A deactivation only sets the flag in deactivated and the loop goes on.
        while (keepRunning && exitReason == 0)
            exitReason = processRdp(deactivated);

        return exitReason;
    }

    /**
     * Process a Demand Active PDU, sent at the end of the anonymous connection
     * sequence (after Erect Domain Request and Attach User Confirm, and before
     * Finalize Synchronization). Some potentially important numbers are
     * encoded in the Demand Active PDU: share ID, the length in bytes of the
     * source descriptor and the length of the combined capabilities. It is
     * answered with a Confirm Active PDU followed by the finalization PDUs.
     * 
     * @param data
     * @throws IOException
     * @throws RdpException
     * @throws CryptoException
     * @throws OrderException
     * @throws InterruptedException
     */
    private final void processDemandActive(DataView data) throws RdpException,
            IOException, CryptoException, OrderException, InterruptedException {

        // The share ID is stored first because the Confirm Active and every following data PDU
        // echo it.
        rdp_shareid = data.getLittleEndian32();
        int srcDesLen = data.getLittleEndian16();
        int combinedCapsLen = data.getLittleEndian16();
        // The source descriptor is skipped by its declared length, leaving the position at the
        // combined capability sets.
        data.skipPosition(srcDesLen); // sourceDescriptor
        processServerCaps(data, combinedCapsLen);
        // The server sees this send order: Confirm Active, Synchronize, Control Cooperate, Control
        // Request, Font List.
        sendConfirmActive();
        sendSynchronize();
        sendControl(CTRLACTION_COOPERATE);
        sendControl(CTRLACTION_REQUEST_CONTROL);
        sendFontList();
        // Order state is reset after the handshake, so orders of the new activation do not reuse
        // state from an earlier one.
        orders.resetOrderState();
    }

    /**
     * Processes the On-Screen data
     * 
     * @param buffer The on screen packet received from the server
     * @throws RdpException in case of problems
     * @throws OrderException for any order errors
     */
    public final int processData(DataView buffer, boolean[] disconnReq) throws RdpException,
            OrderException, IOException {

        // With a processor set, it receives the buffer positioned at uncompressedLength. The
        // method then returns 0, so this path never reports an exit reason.
        if (dataProcessor != null) {
            dataProcessor.processSlowPath(buffer);
            return 0;
        }

        DataView data = null;
        int clen;
        buffer.getLittleEndian16(); // shareDataHeader.uncompressedLength
        int data_type = buffer.getByte();
        int ctype = buffer.getByte();
        // compressedLength includes the 18 header bytes. For example, a field of 118 gives 100
        // compressed bytes to expand.
        clen = buffer.getLittleEndian16(); // initial is the size without
                                              // Share control header
        if ((ctype & PACKET_COMPRESSED) != 0) {
            clen -= 18;

            // Decompresses straight from the backing array at the current position. A result of -1
            // is the failure case.
            int result = mppc.expand(buffer.getData(),
                    buffer.getPosition(), clen, ctype);
            if (result == -1)
                throw new RdpException("Error on decompressing data.");
            // The compressed bytes are skipped in the original buffer, and the handlers below read
            // from Mppc's output view instead.
            buffer.skipPosition(clen);

            data = mppc.getData();
        } else {
            data = buffer;
        }

        switch (data_type) {
        case PDUTYPE2_UPDATE:
            processUpdate(data);
            break;
        case PDUTYPE2_CONTROL: // Consumed
            break;
        case PDUTYPE2_POINTER:
            processPointer(data);
            break;
        case PDUTYPE2_PLAY_SOUND:
            if (surface != null)
                surface.beep();
            break;
        case PDUTYPE2_SYNCHRONIZE: // Consumed
            break;
        case PDUTYPE2_SAVE_SESSION_INFO:
            processSaveSessionInfo(data);
            break;
        case PDUTYPE2_FONTMAP: // Consumed
            // Each Font Map triggers a keyboard synchronize with scroll, num and caps lock all
            // reported off.
            sendKeyboardSynchronize(false, false, false);
            break;
        case PDUTYPE2_SET_KEYBOARD_INDICATORS:
            break;
        case PDUTYPE2_SET_ERROR_INFO_PDU: // Consumed
            // The error code is passed back to mainLoop as the exit reason. A code of 0 returns 0,
            // so the loop keeps running even though disconnReq has been set.
            int  exitReason = processDisconnectPdu(data);
            disconnReq[0] = true;
            logger.warning("Received disconnect rquirement, reason=" + exitReason);
            return exitReason;
        case PDUTYPE2_STATUS_INFO_PDU:
            processServerStatus(data);
            break;
        case PDUTYPE2_MONITOR_LAYOUT_PDU:
            break;
        default:
            // Unknown data PDU types are logged and skipped without ending the session.
            logger.warning("Unimplemented Data PDU type " + data_type);
        }
        return 0;
    }

    /**
     * Login successful
     * @return true if the logon succeeded
     */
    public boolean isLoggedin() {
        return loggedin;
    }

    private final void processSaveSessionInfo(DataView data)
            throws RdpException {
        // infoType values below 3 count as a successful logon at once. Values other than 3 after
        // that are ignored and leave loggedin unchanged.
        int infoType = data.getLittleEndian32();
        // logon successful.
        if (infoType < 3) {
            loggedin = true;
            return;
        }
        // we only want the one with the cookie.
        if (infoType != INFOTYPE_LOGON_EXTENDED_INF)
            return;

        // loggedin stays false on every early return below. An extended-info PDU without a cookie
        // therefore clears the logon state.
        loggedin = false;
        // Skips the 16-bit length and reads the fieldsPresent bit mask.
        data.skipPosition(2);
        int fieldsPresent = data.getLittleEndian32();

        // i suppose if we didn't get the formed data we have nothing to do.
        if ((fieldsPresent & LOGON_EX_AUTORECONNECTCOOKIE) == 0)
            return;

        // Skips the 32-bit field length without checking it.
        data.getLittleEndian32(); // field length is assumed to be ok.

        // The cookie must report exactly 28 bytes. That length field (4 bytes), the skipped 4
        // bytes, logId (4) and random (16) add up to those 28.
        int len = data.getLittleEndian32();
        // the auto-reconnect cookie must have a length of exactly 28
        if (len != 28)
            throw new RdpException(
                    "Invalid length of SaveSessoinInfo PDU");

        data.skipPosition(4);

        // we finally got the cookie. Prepare it to be used in the next
        // connection

        loggedin = true;
        // The new SessionInfo, stamped with the local time in milliseconds, replaces any session
        // stored in the config.
        SessionInfo si = new SessionInfo();
        si.logId = data.getLittleEndian32();
        si.random = data.getBytes(16);
        si.time = System.currentTimeMillis();
        rdpCfg.session = si;
    }

    private final void processServerStatus(DataView buffer) {
        // Reads and drops the 32-bit status code so the position moves past it.
        buffer.getLittleEndian32();
    }

    /**
     * Process an update PDU: orders, bitmaps, palette or synchronize.
     * 
     * @param data the data
     * @throws OrderException for any specific orders
     * @throws RdpException any other problems
     */
    private final void processUpdate(DataView data) throws OrderException,
            RdpException {
        int update_type = 0;

        // The updateType is read as 16 bits, and its value selects the decoder for the rest of the
        // update.
        update_type = data.getLittleEndian16();
        switch (update_type) {
        case FASTPATH_UPDATETYPE_ORDERS:
            // An orders update has pad, order count and pad before the orders themselves, which
            // Orders decodes.
            data.skipPosition(2); /* pad */
            int n_orders = data.getLittleEndian16();
            data.skipPosition(2); /* pad */
            orders.processOrders(data, n_orders);
            break;
        case FASTPATH_UPDATETYPE_BITMAP: // 0x0001
            processBitmapUpdates(data);
            break;
        case FASTPATH_UPDATETYPE_PALETTE:
            processPalette(data);
            break;
        // A synchronize update carries nothing this client needs.
        case FASTPATH_UPDATETYPE_SYNCHRONIZE:

            break;
        default:
            // Unknown update types are only logged.
            logger.warning("Unimplemented Update type " + update_type);
        }
    }

    /**
     * Send a Confirm Active PDU. When processing the logon sequence, this is
     * sent in response to a Demand Active PDU.
     */
    protected void sendConfirmActive() throws RdpException, IOException,
            CryptoException {

        // Capabilities encodes from rdpCfg, which includes whatever processServerCaps decoded from
        // the server.
        Capabilities caps = new Capabilities(rdpCfg);

        int caplen = caps.getEncodedLength();
        int capNumber = caps.getEncodeCapsNumber();
        int sec_flags = (secure.encryption ? (8 | RDP5_FLAG)
                : RDP5_FLAG);

        // 20 fixed bytes: the share control header (6), shareId (4), originatorId (2), two length
        // fields (4), numberCapabilities (2) and pad (2). For example, caplen 300 gives 325 with
        // the 5-byte source.
        int length = 20 + caplen + RDP_SOURCE.length;

        // Calls secure.init directly instead of initData because this PDU has no share data
        // header.
        DataView data = secure.init(sec_flags, length);

        writeShareControlHeader(data, PDUTYPE_CONFIRMACTIVEPDU, length);
        data.setLittleEndian32(rdp_shareid);
        data.setLittleEndian16(1002); // originatorId
        data.setLittleEndian16(RDP_SOURCE.length);
        // The combined length covers the capability sets plus numberCapabilities and its pad. For
        // example, caplen 300 is written as 304.
        data.setLittleEndian16(caplen + 4); /* lengthCombinedCapabilities */
        // copyFromByteArray writes at an explicit offset and does not move the position, hence the
        // skip after it.
        data.copyFromByteArray(RDP_SOURCE, 0, data.getPosition(),
                RDP_SOURCE.length);
        data.skipPosition(RDP_SOURCE.length);
        data.setLittleEndian16(capNumber);
        data.skipPosition(2);

        /* Capability Sets */
        caps.encode(data);

        // markEnd fixes the length that secure.send transmits.
        data.markEnd();
        secure.send(data, sec_flags);
    }

    public final void sendRefresh() {
        // The rectangle is inclusive, so a 1024x768 screen is requested as 0,0 to 1023,767.
        sendRefresh(0, 0, rdpCfg.width - 1, rdpCfg.height - 1);
    }

    /**
     * Request the server to resend the specified screen area
     * 
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public final void sendRefresh(int left, int top, int right, int bottom) {
        // Nothing is sent before the Demand Active handshake or after disconnect.
        if (!connected)
            return;
        DataView data = null;

        try {
            // 12 bytes: a rectangle count of 1, 3 pad bytes and four 16-bit coordinates.
            data = initData(12);
        } catch (RdpException ex) {
            if (surface != null) {
                surface.error(ex, false);
            }
            return;
        }
        data.setByte(0x1); // INCLUSIVE_RECT
        data.skipPosition(3);
        data.setLittleEndian16(left);
        data.setLittleEndian16(top);
        data.setLittleEndian16(right);
        data.setLittleEndian16(bottom);
        data.markEnd();

        try {
            sendData(data, PDUTYPE2_REFRESH_RECT);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (surface != null) {
                surface.error(ex, true);
            }
        }
    }

    /**
     * send a notification to the server that this client is closed.
     * 
     * The Shutdown Request PDU is sent from client to server as a way to
     * acknowledge a Server-Initiated Disconnect PDU.
     * <p>
     * From [MS-RDPBCGR 1.3.1.4]
     * </p>
     */
    private final void sendShutdownReq() {
        // Only sent while connected. The payload is empty, so only the 18 header bytes and the
        // security layer go out.
        if (!connected)
            return;
        DataView data = null;

        try {
            data = initData(0);
        } catch (RdpException ex) {
            if (surface != null) {
                surface.error(ex, false);
            }
            return;
        }
        data.markEnd();

        try {
            sendData(data, PDUTYPE2_SHUTDOWN_REQUEST);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (surface != null) {
                surface.error(ex, true);
            }
        }
    }

    private final void sendSynchronize() throws RdpException, IOException,
            CryptoException {

        DataView data = initData(4);

        // messageType 1, followed by the pduSource from the last received share control header as
        // the target.
        data.setLittleEndian16(1); /* type */
        data.setLittleEndian16(pduSource);

        data.markEnd();
        sendData(data, PDUTYPE2_SYNCHRONIZE);
    }

    private final void sendControl(int action) throws RdpException,
            IOException, CryptoException {

        DataView data = initData(8);
        // The action is followed by two zero fields, one of 16 bits and one of 32.
        data.setLittleEndian16(action);
        data.setLittleEndian16(0);
        data.setLittleEndian32(0);

        data.markEnd();
        sendData(data, PDUTYPE2_CONTROL);
    }

    private final void sendFontList() throws RdpException, IOException,
            CryptoException {
        DataView data = initData(8);

        // Four 16-bit fields, written in order: 0, 62, 3 and 50.
        data.setLittleEndian16(0); /* number of fonts */
        data.setLittleEndian16(62);
        data
                .setLittleEndian16(0x0003); /* list flags */
        data.setLittleEndian16(50);

        data.markEnd();
        sendData(data, PDUTYPE2_FONTLIST);
    }

    private final void processPointer(DataView data) throws RdpException {

        int message_type = 0;
        int x = 0;
        int y = 0;

        // The message type is followed by 2 pad bytes. Types not listed below are dropped
        // silently.
        message_type = data.getLittleEndian16();
        data.skipPosition(2); // pad

        switch (message_type) {
        case TS_PTRMSGTYPE_SYSTEM:
            processSystemPointer(data);
            break;
        case TS_PTRMSGTYPE_POSITION:
            x = data.getLittleEndian16();
            y = data.getLittleEndian16();
            // surface must be non-null for pointer PDUs; this call and the other pointer handlers
            // use it without a check.
            surface.movePointer(x, y);
            break;
        case TS_PTRMSGTYPE_COLOR:
            processColourPointer(data);
            break;
        case TS_PTRMSGTYPE_CACHED:
            processCachedPointer(data);
            break;
        case TS_PTRMSGTYPE_POINTER:
            processNewPointer(data);
            break;
        default:
            break;
        }
    }

    protected void processNewPointer(DataView data) throws RdpException {
        // This message carries its own colour depth ahead of the shared colour-pointer layout.
        // Colour pointers use a fixed 24.
        int xorBpp = data.getLittleEndian16();
        processColourPointerCommon(data, xorBpp);
    }

    private final void processSystemPointer(DataView data) {
        int system_pointer_type = 0;

        // Only SYSPTR_NULL changes the cursor, by hiding it. The default pointer is only logged.
        system_pointer_type = data.getLittleEndian16();
        switch (system_pointer_type) {
        case SYSPTR_NULL:
            surface.setNullPointer();
            break;
        case SYSPTR_DEFAULT:
            logger.warning("Default pointer");
            break;
        default:
            break;
        }
    }

    /**
     * Process a Bitmap Update PDU Process incomming bitmap updates
     * 
     * @param data
     * @exception RdpException
     */
    protected final void processBitmapUpdates(DataView data)
            throws RdpException {
        int n_updates = 0;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int width = 0;
        int height = 0;
        int cx = 0;
        int cy = 0;
        int bitsperpixel = 0;
        int compression = 0;
        int buffersize = 0;
        int size = 0;
        int maxY = 0;
        int maxX = 0;
        int minX = rdpCfg.width;
        int minY = rdpCfg.height;

        // Each rectangle starts with nine 16-bit fields (18 bytes): destination bounds, width,
        // height, bits per pixel, compression flags and length.
        n_updates = data.getLittleEndian16();

        for (int i = 0; i < n_updates; i++) {
            left = data.getLittleEndian16(); // destLeft
            top = data.getLittleEndian16(); // destTop
            right = data.getLittleEndian16(); // destRight
            bottom = data.getLittleEndian16(); // destBottom
            width = data.getLittleEndian16();
            height = data.getLittleEndian16();
            bitsperpixel = data.getLittleEndian16();
            // Rounds bits per pixel up to whole bytes: 15 gives 2, 24 gives 3 and 32 gives 4.
            int Bpp = (bitsperpixel + 7) / 8;
            compression = data.getLittleEndian16();
            buffersize = data.getLittleEndian16();
            // The destination bounds are inclusive, so left 0 and right 63 give cx 64.
            cx = right - left + 1;
            cy = bottom - top + 1;

            if (minX > left)
                minX = left;
            if (minY > top)
                minY = top;
            if (maxX < right)
                maxX = right;
            if (maxY < bottom)
                maxY = bottom;

            // If a rectangle's depth differs from the configured one, the config's depth is
            // changed to match.
            if (rdpCfg.server_bpp != bitsperpixel) {
                logger.warning("Server limited colour depth to " + bitsperpixel
                        + " bits");

                rdpCfg.setBPP(bitsperpixel);
            }

            if (compression == 0) {
                // The check uses long arithmetic so that a large height times width times Bpp
                // cannot wrap around before it is compared.
                checkAvailable(data, (long) height * width * Bpp);
                int xlen = width * Bpp;
                int len = height * xlen;
                byte[] bmpdata = new byte[len];
                int srcPos = data.getPosition();

                /*
                 * RDP considers bitmap updates as of the bottom up fashion Thus
                 * reverse the contents
                 */
                for (int y = 0; y < height; y++) {
                    System.arraycopy(data.getData(), srcPos, bmpdata, (height
                            - y - 1)
                            * xlen, xlen);
                    srcPos += xlen;
                }
                data.skipPosition(len);
                // The surface gets the full bitmap size plus the cx by cy area to draw at left,
                // top.
                surface.displayImage(bmpdata, len, 0, width, height, left, top,
                        cx, cy, Bpp);
            } else {
                // When bit 0x400 of the flags is set, there is no compressed-data header and the
                // rectangle's length field is the data size. Otherwise an 8-byte header follows,
                // with the size in its second 16-bit field.
                if ((compression & 0x400) != 0)
                    size = buffersize;
                else {
                    data.skipPosition(2); /* pad */
                    size = data.getLittleEndian16(); /* compressed size */
                    data.skipPosition(4);
                }
                checkAvailable(data, size);

                // The surface decompresses straight from the backing array at the current
                // position. The skip afterwards moves past the compressed bytes.
                surface.displayCompressedImage(data.getData(), size, data
                        .getPosition(), width, height, left, top, cx, cy, Bpp);
                data.skipPosition(size);
            }
        }
        // One commit after all rectangles, so a multi-rectangle update is painted as a whole.
        surface.commitPaint();
    }

    private static void checkAvailable(DataView data, long length)
            throws RdpException {
        // Compares against the backing array's length minus the position, and rejects negative
        // lengths. For example, an array of 1000 bytes at position 900 allows at most 100.
        if (length < 0
                || length > (long) data.getData().length - data.getPosition())
            throw new RdpException("PDU data exceeds the received length");
    }

    /**
     * Process a palette update
     * 
     * @param data
     */
    protected final void processPalette(DataView data) {
        int n_colors = 0;
        byte palette[] = null;
        byte[] red = null;
        byte[] green = null;
        byte[] blue = null;
        int j = 0;

        // The layout is pad, 16-bit colour count, pad, then 3 bytes per colour.
        data.skipPosition(2); /* pad */
        n_colors = data.getLittleEndian16();
        data.skipPosition(2); /* pad */

        palette = new byte[n_colors * 3];
        red = new byte[n_colors];
        green = new byte[n_colors];
        blue = new byte[n_colors];

        data.copyToByteArray(palette, 0, data.getPosition(), palette.length);
        data.skipPosition(palette.length);

        // Splits the interleaved triplets. For 2 colours, r0 g0 b0 r1 g1 b1 becomes red {r0,r1},
        // green {g0,g1} and blue {b0,b1}.
        for (int i = 0; i < n_colors; i++) {
            red[i] = palette[j];
            green[i] = palette[j + 1];
            blue[i] = palette[j + 2];
            j += 3;
        }
        // The palette is always registered as 8 bits per pixel.
        surface.registerPalette(8, n_colors, red, green, blue);
    }

    /*******************************************************************************
     * Pointer functions
     ******************************************************************************/
    protected final void processNullSystemPointer(DataView data) {
        // The data argument is not read; the cursor is simply hidden.
        surface.setNullPointer();
    }

    protected final void processColourPointer(DataView data)
            throws RdpException {
        processColourPointerCommon(data, 24);
    }

    private final void processColourPointerCommon(DataView data, int bpp)
            throws RdpException {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        int cache_idx = 0;
        int masklen = 0;
        int datalen = 0;
        byte[] mask = null;
        byte[] pixel = null;

        // The field order is cache index, hotspot x and y, size, mask length and pixel data
        // length.
        cache_idx = data.getLittleEndian16();
        x = data.getLittleEndian16();
        y = data.getLittleEndian16();
        width = data.getLittleEndian16();
        height = data.getLittleEndian16();
        masklen = data.getLittleEndian16();
        datalen = data.getLittleEndian16();

        // The combined lengths are checked in long arithmetic before either array is allocated.
        checkAvailable(data, (long) masklen + datalen);
        mask = new byte[masklen];
        pixel = new byte[datalen];

        // The pixel data comes first on the wire, then the mask, although the mask length is read
        // first.
        data.copyToByteArray(pixel, 0, data.getPosition(), datalen);
        data.skipPosition(datalen);
        data.copyToByteArray(mask, 0, data.getPosition(), masklen);
        data.skipPosition(masklen);

        // The hotspot is clamped into the cursor: for width 32, an x of 40 becomes 31. A y at or
        // beyond height becomes height-1.
        if (x < 0)
            x = 0;
        else if (x >= (width - 1))
            x = width - 1;

        if (y < 0)
            y = 0;
        else if (y >= height)
            y = height - 1;

        // The cursor is cached under its index and then chosen at once, so later cached-pointer
        // PDUs can select it again.
        surface.cacheCursor(x, y, width, height, mask, pixel, bpp, cache_idx);
        surface.setCachedCursor(cache_idx);
    }

    protected final void processCachedPointer(DataView data)
            throws RdpException {
        // Selects a cursor stored earlier by processColourPointerCommon under this index.
        int cache_idx = data.getLittleEndian16();
        surface.setCachedCursor(cache_idx);
    }

    public final boolean isKeepRunning() {
        return keepRunning;
    }

    public final void setKeepRunning(boolean keepRunning) {
        // Setting false ends mainLoop once the current processRdp call returns.
        this.keepRunning = keepRunning;
    }

    /** Returns a description of the given Set Error Info PDU error code. */
    public static final String getErrorInfo(int errorCode) {
        // Any code not listed, including 0, returns the fixed fallback text.
        switch (errorCode) {

        // Specific error codes
        case 0x00000001:
            return "The disconnection was initiated by an administrative tool on the server in another session.";
        case 0x00000002:
            return "The disconnection was due to a forced logoff initiated by an administrative tool on the server in another session.";
        case 0x00000003:
            return "The idle session limit timer on the server has elapsed.";
        case 0x00000004:
            return "The active session limit timer on the server has elapsed.";
        case 0x00000005:
            return "Another user connected to the server, forcing the disconnection of the current connection.";
        case 0x00000006:
            return "The server ran out of available memory resources.";
        case 0x00000007:
            return "The server denied the connection.";
        case 0x00000009:
            return "The user cannot connect to the server due to insufficient access privileges.";
        case 0x0000000A:
            return "The server does not accept saved user credentials and requires that the user enter their credentials for each connection.";
        case 0x0000000B:
            return "The disconnection was initiated by an administrative tool on the server running in the user's session.";
        case 0x0000000C:
            return "The disconnection was initiated by the user logging off his or her session on the server.";

        // Licensing connection errors
        case 0x00000100:
            return "An internal error has occurred in the Terminal Services licensing component.";
        case 0x00000101:
            return "A Terminal Server License Server ([MS-RDPELE] section 1.1) could not be found to provide a license.";
        case 0x00000102:
            return "There are no Client Access Licenses ([MS-RDPELE] section 1.1) available for the target remote computer.";
        case 0x00000103:
            return "The remote computer received an invalid licensing message from the client.";
        case 0x00000104:
            return "The Client Access License ([MS-RDPELE] section 1.1) stored by the client has been modified.";
        case 0x00000105:
            return "The Client Access License ([MS-RDPELE] section 1.1) stored by the client is in an invalid format";
        case 0x00000106:
            return "Network problems have caused the licensing protocol ([MS-RDPELE] section 1.3.3) to be terminated.";
        case 0x00000107:
            return "The client prematurely ended the licensing protocol ([MS-RDPELE] section 1.3.3).";
        case 0x00000108:
            return "A licensing message ([MS-RDPELE] sections 2.2 and 5.1) was incorrectly encrypted.";
        case 0x00000109:
            return "The Client Access License ([MS-RDPELE] section 1.1) stored by the client could not be upgraded or renewed.";
        case 0x0000010A:
            return "The remote computer is not licensed to accept remote connections";

        // RDP specific errors
        case 0x000010C9:
            return "Unknown pduType2 field in a received Share Data Header (section 2.2.8.1.1.1.2).";
        case 0x000010CA:
            return "Unknown pduType field in a received Share Control Header (section 2.2.8.1.1.1.1).";
        case 0x000010CB:
            return "An out-of-sequence Slow-Path Data PDU (section 2.2.8.1.1.1.1) has been received.";
        case 0x000010CD:
            return "An out-of-sequence Slow-Path Non-Data PDU (section 2.2.8.1.1.1.1) has been received.";
        case 0x000010CE:
            return "A Control PDU (sections 2.2.1.15 and 2.2.1.16) has been received with an invalid action field.";
        case 0x000010CF:
            return "(a) A Slow-Path Input Event (section 2.2.8.1.1.3.1.1) has been received with an invalid messageType field.\n" +
                    "(b) A Fast-Path Input Event (section 2.2.8.1.2.2) has been received with an invalid eventCode field.";
        case 0x000010D0:
            return "(a) A Slow-Path Mouse Event (section 2.2.8.1.1.3.1.1.3) or Extended Mouse Event (section 2.2.8.1.1.3.1.1.4) has been received with an invalid pointerFlags field.\n" +
                    "(b) A Fast-Path Mouse Event (section 2.2.8.1.2.2.3) or Fast-Path Extended Mouse Event (section 2.2.8.1.2.2.4) has been received with an invalid pointerFlags field.";
        case 0x000010D1:
            return "An invalid Refresh Rect PDU (section 2.2.11.2) has been received.";
        case 0x000010D2:
            return "The server failed to construct the GCC Conference Create Response user data (section 2.2.1.4).";
        case 0x000010D3:
            return "Processing during the Channel Connection phase of the RDP Connection Sequence (section 1.3.1.1) has failed.";
        case 0x000010D4:
            return "A Confirm Active PDU (section 2.2.1.13.2) was received from the client with an invalid shareId field.";
        case 0x000010D5:
            return "A Confirm Active PDU (section 2.2.1.13.2) was received from the client with an invalid originatorId field.";
        case 0x000010DA:
            return "There is not enough data to process a Persistent Key List PDU (section 2.2.1.17).";
        case 0x000010DB:
            return "A Persistent Key List PDU (section 2.2.1.17) marked as PERSIST_PDU_FIRST (0x01) was received after the reception of a prior Persistent Key List PDU also marked as PERSIST_PDU_FIRST.";
        case 0x000010DC:
            return "A Persistent Key List PDU (section 2.2.1.17) was received which specified a total number of bitmap cache entries larger than 262144.";
        case 0x000010DD:
            return "A Persistent Key List PDU (section 2.2.1.17) was received which specified an invalid total number of keys for a bitmap cache (the number of entries that can be stored within each bitmap cache is specified in the Revision 1 or 2 Bitmap Cache Capability Set (section 2.2.7.1.4) that is sent from client to server).";
        case 0x000010DE:
            return "There is not enough data to process Input Event PDU Data (section 2.2.8.1.1.3.1) or a Fast-Path Input Event PDU (section 2.2.8.1.2).";
        case 0x000010DF:
            return "There is not enough data to process the shareDataHeader, NumInfoBlocks, Pad1, and Pad2 fields of the Bitmap Cache Error PDU Data ([MS-RDPEGDI] section 2.2.2.3.1.1).";
        case 0x000010E0:
            return "(a) The dataSignature field of the Fast-Path Input Event PDU (section 2.2.8.1.2) does not contain enough data.\n" +
                    "(b) The fipsInformation and dataSignature fields of the Fast-Path Input Event PDU (section 2.2.8.1.2) do not contain enough data.";
        case 0x000010E1:
            return "(a) There is not enough data in the Client Network Data (section 2.2.1.3.4) to read the virtual channel configuration data.\n" +
                    "(b) There is not enough data to read a complete Channel PDU Header (section 2.2.6.1.1).";
        case 0x000010E2:
            return "(a) There is not enough data to process Control PDU Data (section 2.2.1.15.1).\n" +
                    "(b) There is not enough data to read a complete Share Control Header (section 2.2.8.1.1.1.1).\n" +
                    "(c) There is not enough data to read a complete Share Data Header (section 2.2.8.1.1.1.2) of a Slow-Path Data PDU (section 2.2.8.1.1.1.1).\n" +
                    "(d) There is not enough data to process Font List PDU Data (section 2.2.1.18.1).";
        case 0x000010E3:
            return "(a) There is not enough data to process Suppress Output PDU Data (section 2.2.11.3.1).\n" +
                    "(b) The allowDisplayUpdates field of the Suppress Output PDU Data (section 2.2.11.3.1) is invalid.";
        case 0x000010E5:
            return "(a) There is not enough data to read the shareControlHeader, shareId, originatorId, lengthSourceDescriptor, and lengthCombinedCapabilities fields of the Confirm Active PDU Data (section 2.2.1.13.2.1).\n" +
                    "(b) There is not enough data to read the sourceDescriptor, numberCapabilities, pad2Octets, and capabilitySets fields of the Confirm Active PDU Data (section 2.2.1.13.2.1).";
        case 0x000010E7:
            return "There is not enough data to read the capabilitySetType and the lengthCapability fields in a received Capability Set (section 2.2.1.13.1.1.1).";
        case 0x000010E8:
            return "A Capability Set (section 2.2.1.13.1.1.1) has been received with a lengthCapability field that contains a value greater than the total length of the data received.";
        case 0x000010E9:
            return "(a) Both the colorPointerCacheSize and pointerCacheSize fields in the Pointer Capability Set (section 2.2.7.1.5) are set to zero.\n" +
                    "(b) The pointerCacheSize field in the Pointer Capability Set (section 2.2.7.1.5) is not present, and the colorPointerCacheSize field is set to zero.";
        case 0x000010EA:
            return "The capabilities received from the client in the Confirm Active PDU (section 2.2.1.13.2) were not accepted by the server.";
        case 0x000010EC:
            return "An error occurred while using the bulk compressor (section 3.1.8 and [MS-RDPEGDI] section 3.1.8) to decompress a Virtual Channel PDU (section 2.2.6.1)";
        case 0x000010ED:
            return "An invalid bulk compression package was specified in the flags field of the Channel PDU Header (section 2.2.6.1.1).";
        case 0x000010EF:
            return "An invalid MCS channel ID was specified in the mcsPdu field of the Virtual Channel PDU (section 2.2.6.1).";
        case 0x000010F0:
            return "The client requested more than the maximum allowed 31 static virtual channels in the Client Network Data (section 2.2.1.3.4).";
        case 0x000010F3:
            return "The INFO_RAIL flag (0x00008000) MUST be set in the flags field of the Info Packet (section 2.2.1.11.1.1) as the target remote session has been created to host remote applications.";
        case 0x000010F4:
            return "The client sent a Persistent Key List PDU (section 2.2.1.17) without including the prerequisite Revision 2 Bitmap Cache Capability Set (section 2.2.7.1.4.2) in the Confirm Active PDU (section 2.2.1.13.2).";
        case 0x000010F5:
            return "The NumInfoBlocks field in the Bitmap Cache Error PDU Data is inconsistent with the amount of data in the Info field ([MS-RDPEGDI] section 2.2.2.3.1.1).";
        case 0x000010F6:
            return "There is not enough data to process an Offscreen Bitmap Cache Error PDU ([MS-RDPEGDI] section 2.2.2.3.2).";
        case 0x000010F7:
            return "There is not enough data to process a DrawNineGrid Cache Error PDU ([MS-RDPEGDI] section 2.2.2.3.3).";
        case 0x000010F8:
            return "There is not enough data to process a GDI+ Error PDU ([MS-RDPEGDI] section 2.2.2.3.4).";
        case 0x00001111:
            return "There is not enough data to read a Basic Security Header (section 2.2.8.1.1.2.1).";
        case 0x00001112:
            return "There is not enough data to read a Non-FIPS Security Header (section 2.2.8.1.1.2.2) or FIPS Security Header (section 2.2.8.1.1.2.3).";
        case 0x00001113:
            return "There is not enough data to read the basicSecurityHeader and length fields of the Security Exchange PDU Data (section 2.2.1.10.1).";
        case 0x00001114:
            return "There is not enough data to read the CodePage, flags, cbDomain, cbUserName, cbPassword, cbAlternateShell, cbWorkingDir, Domain, UserName, Password, AlternateShell, and WorkingDir fields in the Info Packet (section 2.2.1.11.1.1).";
        case 0x00001115:
            return "There is not enough data to read the CodePage, flags, cbDomain, cbUserName, cbPassword, cbAlternateShell, and cbWorkingDir fields in the Info Packet (section 2.2.1.11.1.1).";
        case 0x00001116:
            return "There is not enough data to read the clientAddressFamily and cbClientAddress fields in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x00001117:
            return "There is not enough data to read the clientAddress field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x00001118:
            return "There is not enough data to read the cbClientDir field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x00001119:
            return "There is not enough data to read the clientDir field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x0000111A:
            return "There is not enough data to read the clientTimeZone field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x0000111B:
            return "There is not enough data to read the clientSessionId field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x0000111C:
            return "There is not enough data to read the performanceFlags field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x0000111D:
            return "There is not enough data to read the cbAutoReconnectLen field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x0000111E:
            return "There is not enough data to read the autoReconnectCookie field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x0000111F:
            return "The cbAutoReconnectLen field in the Extended Info Packet (section 2.2.1.11.1.1.1) contains a value which is larger than the maximum allowed length of 128 bytes.";
        case 0x00001120:
            return "There is not enough data to read the clientAddressFamily and cbClientAddress fields in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x00001121:
            return "There is not enough data to read the clientAddress field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x00001122:
            return "There is not enough data to read the cbClientDir field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x00001123:
            return "There is not enough data to read the clientDir field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x00001124:
            return "There is not enough data to read the clientTimeZone field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x00001125:
            return "There is not enough data to read the clientSessionId field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
        case 0x00001126:
            return "There is not enough data to read the Client Info PDU Data (section 2.2.1.11.1).";
        case 0x00001129:
            return "The monitorCount field in the Client Monitor Data (section 2.2.1.3.6) is invalid.";
        case 0x00001191:
            return "An attempt to update the session keys while using Standard RDP Security mechanisms (section 5.3.7) failed.";
        case 0x00001192:
            return "(a) Decryption using Standard RDP Security mechanisms (section 5.3.6) failed.\n" +
                    "(b) Session key creation using Standard RDP Security mechanisms (section 5.3.5) failed.";
        case 0x00001193:
            return "Encryption using Standard RDP Security mechanisms (section 5.3.6) failed.";
        case 0x00001194:
            return "Failed to find a usable Encryption Method (section 5.3.2) in the encryptionMethods field of the Client Security Data (section 2.2.1.4.3).";
        case 0x00001195:
            return "Unencrypted data was encountered in a protocol stream which is meant to be encrypted with Standard RDP Security mechanisms (section 5.3.6).";

        default:
            return "Unknow error";
        }
    }

    /*******************************************************************************
     * Client-driven event functions
     ******************************************************************************/
    public final void sendKeyboardSynchronize(boolean scroll, boolean numlock,
            boolean capital) {
        // The lock states become flag bits. Caps plus num lock gives 0x06; all three give 0x07.
        int flags = 0;
        if (capital)
            flags |= KEYBOARD_FLAG_CAPITAL;
        if (numlock)
            flags |= KEYBOARD_FLAG_NUMLOCK;
        if (scroll)
            flags |= KEYBOARD_FLAG_SCROLL;
        sendKeyboardSynchronize(flags);
    }

    public final void sendKeyboardSynchronize(int flags) {
        // The lock flags travel in param1, and deviceFlags is 0.
        sendInput(RDP_INPUT_SYNCHRONIZE, 0, flags, 0);
    }

    /**
     * Send scancode. Takes scancode/flags, translates it if needed, and sends
     * it to the server.
     * 
     * @param flags of Scancode
     * @param scancode to be sent
     */
    public void sendScancode(int flags, int scancode) {
        // Does nothing until the Demand Active handshake has completed.
        if (!isConnected())
            return;

        // an extended scancode is sent with the extended flag and without the
        // extended bit
        if ((scancode & SCANCODE_EXTENDED) != 0)
            sendInput(RDP_INPUT_SCANCODE, flags | KBD_FLAG_EXT, scancode
                    & ~SCANCODE_EXTENDED, 0);
        else
            sendInput(RDP_INPUT_SCANCODE, flags, scancode, 0);
    }

    /**
     * Send a single input event
     * 
     * @param messageType
     * @param deviceFlags
     * @param param1
     * @param param2
     */
    public void sendInput(int messageType, int deviceFlags, int param1,
            int param2) {
        // Events are dropped while not connected.
        if (!connected)
            return;

        DataView data = null;

        try {
            // 16 bytes: event count 1, 2 pad bytes, a 4-byte time, then messageType, deviceFlags,
            // param1 and param2 at 2 bytes each.
            data = initData(16);
        } catch (RdpException ex) {
            // This path and the two exception handlers below call surface without a null check.
            // Only the IOException path checks it.
            surface.error(ex, false);
            return;
        }
        data.setLittleEndian16(1); /* number of events */
        data.setLittleEndian16(0); /* pad2octets */
        data.setLittleEndian32(0); /* event time - pad4octetsB */
        data.setLittleEndian16(messageType);
        data.setLittleEndian16(deviceFlags);
        data.setLittleEndian16(param1);
        data.setLittleEndian16(param2);

        data.markEnd();
        try {
            // RDP and crypto failures are reported only while still connected, and they always
            // make the surface exit. An IOException is reported only while connected and does not
            // exit.
            sendData(data, PDUTYPE2_INPUT);
        } catch (RdpException r) {
            if (isConnected()) {
                surface.error(r, true);
            }
            surface.exit();
        } catch (CryptoException c) {
            if (isConnected()) {
                surface.error(c, true);
            }
            surface.exit();
        } catch (IOException i) {
            if (this.isConnected()) // than it was a problem
                if (surface != null)
                    surface.error(i, true);
        }
    }
}
