/*
 * Handles the fast-path variant of the protocol on top of the slow-path layer. process decrypts an
 * incoming buffer when flagged, then walks its updates: each is passed whole to dataProcessor when
 * one is set, or else decompressed through mppc, reassembled in frags when fragmented, and
 * dispatched by update code to order, bitmap, palette, surface-command and pointer handlers. For
 * input, sendInput and sendScancode build fast-path keyboard, mouse and sync PDUs for secure once
 * sendConfirmActive has recorded server fast-path support, and defer to the slow-path superclass
 * otherwise.
 */
package net.renvatec.rdp;

import java.io.IOException;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.orders.OrderException;
import net.renvatec.rdp.surface.SurfaceCommand;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RdpFastPathLayer extends RdpSlowPathLayer {

    // Fastpath input header flags
    public final static int FASTPATH_INPUT_EVENT_MOUSE = 1;
    private final static int FASTPATH_INPUT_ENCRYPTED = 2;
    private final static int FASTPATH_INPUT_EVENT_SYNC = 3;
    private final static int FASTPATH_INPUT_EVENT_UNICODE = 4;

    // Fastpath input event flags (TS_KEYBOARD_EVENT)
    private final static int FASTPATH_INPUT_KBDFLAGS_RELEASE = 1;
    private final static int FASTPATH_INPUT_KBDFLAGS_EXTENDED = 2;

    /**
     * numberEvents of 1 sits in bits 2..5 of the input header; 0x84 adds the 0x80 encryption bit.
     */
    private final static int SINGLE_EVENT = (1 << 2);
    private final static int SINGLE_EVENT_ENCYPTED = 0x84;

    private Fragments frags;
    private SurfaceCommand surfaceCmd;

    private boolean supportFastpath;
    private boolean supportUnicode;

    /**
     * Fixed-capacity reassembly buffer. addFragement copies bytes from the source view's current
     * position without moving it; clearFragements resets the counters and returns the same view
     * each time, so its contents are overwritten by the next fragmented update.
     */
    class Fragments {

        private byte[] fragments;
        private int total = 0;
        private int position = 0;
        private DataView buffer;

        public Fragments(int maxSize) {
            fragments = new byte[maxSize];
            buffer = new DataView(fragments);
        }

        public void addFragement(DataView data, int length) {

            System.arraycopy(data.getData(), data.getPosition(), fragments, position, length);
            position += length;
            total += length;
        }

        private boolean canAdd(DataView data, int length) {

            // Requires a non-negative length that fits the remaining space and is available in the
            // source array from its position.
            return length >= 0 && length <= fragments.length - position && data.getPosition() >= 0
                    && length <= data.getData().length - data.getPosition();
        }

        public DataView clearFragements() {

            buffer.setPosition(0);
            buffer.markEnd(total);
            total = 0;
            position = 0;
            return buffer;
        }
    }

    public RdpFastPathLayer(ChannelFactory channels, RdpConfig cfg) {
        super(channels, cfg);

        cfg.rdp = this;

        // Default capacity; sendConfirmActive may replace it with one sized to the server's
        // maxRequestSize.
        frags = new Fragments(76126);

        surfaceCmd = new SurfaceCommand();
        surfaceCmd.registOutputLayer(this);
    }

    public void process(DataView data, int protocolByte) throws RdpException, OrderException, CryptoException,
            IOException {

        int fpOutputUpdateCode;
        int fpOutputFlags;
        int fpOutputCompression;
        int fpOutputCompressionFlags;
        int fpOutputUpdateDataLength;
        int nextPkt;
        int updateStart;
        int encryption = (protocolByte & 0xc0) >> 6;

        DataView updateData;

        // When bit 7 of protocolByte is set (encryption value 2 or 3), the buffer is decrypted
        // through secure before any update is parsed.
        if ((encryption & 2) != 0) {
            secure.decryptBuffer(data);
        }

        // updateStart keeps the header offset so dataProcessor receives each update including its
        // header.
        while ((updateStart = data.getPosition()) < data.getEnd()) {

            // TS_FP_UPDATE_PDU FastPath Output Update PDU
            int updateHeader = data.getByte();

            // TS_FP_UPDATE: fpOutputUpdate
            fpOutputUpdateCode = (updateHeader & 0x0f);
            // Header layout is bits 0..3 update code, 4..5 fragmentation, 6..7 compression; e.g.
            // 0xA3 gives code 3, fragmentation 2, compression 2.
            fpOutputFlags = ((updateHeader >> 4) & 0x03);
            fpOutputCompression = ((updateHeader >> 6) & 0x03);
            fpOutputCompressionFlags = 0;

            // RDP_FASTPATH_COMPRESSION
            if (fpOutputCompression == FASTPATH_OUTPUT_COMPRESSION_USED) {
                fpOutputCompressionFlags = data.getByte();
            }

            fpOutputUpdateDataLength = data.getLittleEndian16();

            // nextPkt uses the on-wire length, so the outer buffer advances correctly even after
            // decompression replaces the length.
            nextPkt = data.getPosition() + fpOutputUpdateDataLength;

            if (dataProcessor != null) {

                dataProcessor.processFastPath(data, updateStart, nextPkt - updateStart);
                data.setPosition(nextPkt);
                continue;
            }

            // Decompression was requested (fastpathCompression) and packet was
            // compressed
            if ((fpOutputCompressionFlags & PACKET_COMPRESSED) != 0) {

                int result = mppc.expand(data.getData(), data.getPosition(), fpOutputUpdateDataLength,
                        fpOutputCompressionFlags);

                // expand reports failure with -1; on success updateData and its length come from
                // mppc's output instead of the wire buffer.
                if (result == -1) {
                    throw new RdpException("Error on decompressing data.");
                }

                updateData = mppc.getData();
                fpOutputUpdateDataLength = mppc.getDecompressedLength();

            } else {

                updateData = data;
            }

            // TS_FP_GLOBAL_PDU
            // fpOutputFlags, 2 bits
            if (fpOutputFlags != 0) {

                // Checked before appending so an oversized or truncated fragment raises an
                // RdpException instead of an array copy failure.
                if (!frags.canAdd(updateData, fpOutputUpdateDataLength)) {
                    throw new RdpException("Fragment exceeds reassembly buffer.");
                }

                switch (fpOutputFlags) {

                // last fragment
                case FASTPATH_FRAGMENT_LAST:

                    // The last piece completes the buffer; the update is then dispatched with the
                    // update code from this last header.
                    frags.addFragement(updateData, fpOutputUpdateDataLength);
                    updateData = frags.clearFragements();

                    break;

                // append
                case FASTPATH_FRAGMENT_FIRST:
                case FASTPATH_FRAGMENT_NEXT:

                    // Earlier pieces are only stored; nothing is dispatched until the last
                    // fragment arrives.
                    frags.addFragement(updateData, fpOutputUpdateDataLength);
                    data.setPosition(nextPkt);
                    continue;
                }
            }

            // TS_UPDATE_DATA, fpOutputUpdateCode
            switch (fpOutputUpdateCode) {

            case FASTPATH_UPDATETYPE_ORDERS:
                // Orders updates begin with a 16-bit little-endian order count.
                int numberOrders = updateData.getLittleEndian16();
                orders.processOrders(updateData, numberOrders);
                break;

            case FASTPATH_UPDATETYPE_BITMAP:

                // skip numberBitmapUpdate
                updateData.skipPosition(2);

                // process bitmap updates
                processBitmapUpdates(updateData);
                break;

            case FASTPATH_UPDATETYPE_PALETTE:

                // skip updateType
                updateData.skipPosition(2);

                processPalette(updateData);
                break;

            case FASTPATH_UPDATETYPE_SYNCHRONIZE:
            case FASTPATH_UPDATETYPE_PTR_DEFAULT:
                break;

            case FASTPATH_UPDATETYPE_SURFCMDS:
                surfaceCmd.processSurfaceCMDS(updateData);
                break;

            case FASTPATH_UPDATETYPE_PTR_NULL:
                processNullSystemPointer(updateData);
                break;

            case FASTPATH_UPDATETYPE_PTR_POSITION:
                // Java evaluates arguments left to right, so x is read before y.
                surface.movePointer(updateData.getLittleEndian16(), updateData.getLittleEndian16());
                break;

            case FASTPATH_UPDATETYPE_COLOR:
                processColourPointer(updateData);
                break;

            case FASTPATH_UPDATETYPE_CACHED:
                processCachedPointer(updateData);
                break;

            case FASTPATH_UPDATETYPE_POINTER:
                processNewPointer(updateData);
                break;

            // Unknown codes are logged and skipped via nextPkt.
            default:
                logger.warning("Unimplemented RDP5 opcode " + fpOutputUpdateCode);
            }

            // Resynchronises on the declared length, whatever the handler consumed.
            data.setPosition(nextPkt);
        }
    }

    /**
     * Sends seven events, a sync event then six key releases. len 15 is two header bytes, one sync
     * byte and six two-byte key events; with a security header, 8 signature bytes are added and
     * the header gets the 0x80 encryption bit.
     */
    private final void sendFastPathSync(int toggleFlags) throws RdpException, IOException, CryptoException {

        int numberEvents = 7;
        int len = 15;
        int secHeaderLen = secure.getIOSecrityHeaderLen();
        int header = numberEvents << 2;

        // add secureHeaderLen and dataSignature
        if (secHeaderLen > 0) {

            len += 8;
            header |= 0x80;

            if (secHeaderLen == 16) {
                len += 7;
            }
        }

        DataView buffer = new DataView(len);

        buffer.setByte(header);
        buffer.setByte(len);
        buffer.skipPosition(secHeaderLen);

        // fpInputEvent
        int flag = toggleFlags | (FASTPATH_INPUT_EVENT_SYNC << 5); // 0x60
        // Sync event header 0x60 OR'd with toggleFlags; the keyboard events after it use event
        // code 0, so 0x01 means release and 0x03 release plus extended.
        buffer.setByte(flag);

        // release shift, control and alt keys (right-hand keys carry the extended flag)
        buffer.setByte(0x01);
        buffer.setByte(0x2A);
        buffer.setByte(0x01);
        buffer.setByte(0x36);
        buffer.setByte(0x01);
        buffer.setByte(0x1D);
        buffer.setByte(0x03);
        buffer.setByte(0x1D);
        buffer.setByte(0x01);
        buffer.setByte(0x38);
        buffer.setByte(0x03);
        buffer.setByte(0x38);

        buffer.markEnd();

        secure.sendFastPathInput(buffer);
    }

    /**
     * Any nonzero deviceFlags marks a key release. An extended scancode has its SCANCODE_EXTENDED
     * bit moved into the event flags and stripped, so only the base code is written as the
     * scancode byte.
     */
    private final void sendFastPathKeyboardEvent(int deviceFlags, int scanCode) throws RdpException, IOException,
            CryptoException {

        int len = 4;
        int secHeaderLen = secure.getIOSecrityHeaderLen();

        // fpInputEvent | numberEvents(1)
        int header = SINGLE_EVENT;

        // add secureHeaderLen and dataSignature
        if (secHeaderLen > 0) {

            len += 8;
            header = SINGLE_EVENT_ENCYPTED;

            if (secHeaderLen == 16) {
                len += 7;
            }
        }

        DataView buffer = new DataView(len);

        buffer.setByte(header);
        buffer.setByte(len);
        buffer.skipPosition(secHeaderLen);

        // keyboard eventFlags
        int flag = (deviceFlags == 0) ? 0x00 : FASTPATH_INPUT_KBDFLAGS_RELEASE;

        // extended scancode
        if ((scanCode & SCANCODE_EXTENDED) != 0) {
            flag |= FASTPATH_INPUT_KBDFLAGS_EXTENDED;
            scanCode &= ~SCANCODE_EXTENDED;
        }
        buffer.setByte(flag);

        buffer.setByte(scanCode);
        buffer.markEnd();

        secure.sendFastPathInput(buffer);
    }

    private final void sendFastPathMouseEvent(int deviceFlags, int xPos, int yPos) throws RdpException, IOException,
            CryptoException {

        // Returns silently when no security layer exists yet.
        if (secure == null) {
            return;
        }

        int len = 9;
        int secHeaderLen = secure.getIOSecrityHeaderLen();

        // fpInputEvent | numberEvents(1)
        int header = SINGLE_EVENT;

        // add secureHeaderLen and dataSignature
        if (secHeaderLen > 0) {

            len += secHeaderLen;
            header = SINGLE_EVENT_ENCYPTED;

            if (secHeaderLen == 16) {
                len += 7;
            }
        }

        DataView buffer = new DataView(len);

        buffer.setByte(header);
        buffer.setByte(len);
        buffer.skipPosition(secHeaderLen);

        // TS_POINTER_EVENT

        // eventHeader (FASTPATH_INPUT_EVENT_MOUSE << 5), then pointerFlags
        buffer.setByte(FASTPATH_INPUT_EVENT_MOUSE << 5);
        // pointerFlags, x and y are each 16-bit little-endian, giving 9 bytes with the event byte
        // and two header bytes.
        buffer.setLittleEndian16(deviceFlags);

        // x, y
        buffer.setLittleEndian16(xPos);
        buffer.setLittleEndian16(yPos);
        buffer.markEnd();

        secure.sendFastPathInput(buffer);
    }

    /**
     * Throws unless the server advertised Unicode input, which sendConfirmActive records, so calls
     * before then always fail. The code unit goes out as a 16-bit little-endian value.
     */
    public final void sendFastPathUnicode(int unicode) throws RdpException, IOException, CryptoException {

        if (!supportUnicode) {
            throw new RdpException("Unicode is not supported");
        }

        int len = 5;
        int secHeaderLen = secure.getIOSecrityHeaderLen();
        int header = SINGLE_EVENT;

        // add secureHeaderLen and dataSignature
        if (secHeaderLen > 0) {

            len += 8;
            header = SINGLE_EVENT_ENCYPTED;

            if (secHeaderLen == 16) {
                len += 7;
            }
        }

        DataView buffer = new DataView(len);
        buffer.setByte(header);
        buffer.setByte(len);
        buffer.skipPosition(secHeaderLen);

        // TS_UNICODE_KEYBOARD_EVENT
        buffer.setByte(FASTPATH_INPUT_EVENT_UNICODE << 5);

        buffer.setLittleEndian16(unicode);
        buffer.markEnd();

        secure.sendFastPathInput(buffer);
    }

    @Override
    public final void sendInput(int messageType, int deviceFlags, int param1, int param2) {

        // Only scancode, mouse and sync messages go out on the fast path; other types are ignored
        // there. Failures go to surface.error when a surface exists and are otherwise dropped.
        if (supportFastpath) {

            try {

                switch (messageType) {

                // scancode
                case RDP_INPUT_SCANCODE:
                    sendFastPathKeyboardEvent(deviceFlags, param1);
                    break;

                // mouse
                case RDP_INPUT_MOUSE:
                    sendFastPathMouseEvent(deviceFlags, param1, param2);
                    break;

                // synchronize
                case RDP_INPUT_SYNCHRONIZE:
                    sendFastPathSync(param1);
                    break;
                }

            } catch (Exception e) {
                if (surface != null) {
                    surface.error(e, true);
                }
            }
        } else {
            super.sendInput(messageType, deviceFlags, param1, param2);
        }
    }

    @Override
    public void sendScancode(int flags, int scancode) {

        if (supportFastpath) {

            try {
                sendFastPathKeyboardEvent(flags, scancode);
            } catch (Exception e) {

                e.printStackTrace();

                if (surface != null) {
                    surface.error(e, true);
                }
            }
        } else {
            super.sendScancode(flags, scancode);
        }
    }

    @Override
    protected void sendConfirmActive() throws RdpException, IOException, CryptoException {

        super.sendConfirmActive();
        // Fast-path input and Unicode support are read from the server capabilities after the
        // slow-path confirm-active is sent.
        supportFastpath = rdpCfg.serverCapability.supportFastPathInput;
        supportUnicode = rdpCfg.serverCapability.supportUnicode;

        // When both sides report bitmap codecs, fragments are re-sized to the server's
        // maxRequestSize and a fresh surface-command handler is registered; any partly reassembled
        // data is discarded.
        if (rdpCfg.bitmapCodecs > 0 && rdpCfg.serverCapability.bitmapCodecs > 0) {
            frags = new Fragments(rdpCfg.serverCapability.maxRequestSize);

            surfaceCmd = new SurfaceCommand();
            surfaceCmd.registOutputLayer(this);
        }
    }

    /**
     * Replaces the surface-command handler with a new one bound to this layer.
     */
    public void setSurfaceCmd(){
        surfaceCmd = new SurfaceCommand();
        surfaceCmd.registOutputLayer(this);
    }
    
    /**
     * Discards any pending fragments and restores the default buffer capacity.
     */
    public void setFrags(){
        frags = new Fragments(76126);
    }
}
