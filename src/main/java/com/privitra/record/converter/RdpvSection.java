/*
 * Wraps one recorded section and replays it into an RDP player. The constructor reads the section
 * header (data length, then time offset) and copies screen size and server version from the
 * config. setData then takes the payload and reads its leading message type, so it must run before
 * convert. convert stamps the player surface with the section's time offset and dispatches on the
 * type to a handler that reads the rest of the payload. That handler feeds it to the player,
 * updates the config or surface size, or moves the cursor.
 */
package com.privitra.record.converter;

import com.google.gson.Gson;
import com.privitra.record.common.LogUtils;
import com.privitra.record.common.MessageType;
import com.privitra.record.common.ScreenDataView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.RdpFastPathLayer;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.orders.OrderException;
import net.renvatec.secure.crypto.CryptoException;

public class RdpvSection {

    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";

    //Rdpv data length
    private int dataLen;

    //Rdpv time offset that is the relative time offset to the start of recording
    private long timeOffset;

    //The speed for converting the record file. 0 or 1, no acceleration; 2 to 10, acceleration 2 to 10 times (only for mp4 file).
    private int acceleration = 0;
    //The type for converting the record file. 0, mp4 file; 1, snapshots.
    private int convertType = 0;

    //Rdpv type
    private int type;

    /**
     * Left by setData just past the type field; handlers read from that position to the end.
     */
    private ScreenDataView data;

    private int width = 0;
    private int height = 0;
    private int version;

    /**
     * Size and version are copied once here, so later config changes made by processSystemCmd do
     * not reach these fields.
     */
    public RdpvSection(ScreenDataView buffer, RdpConfig rdpCfg, int acceleration, int convertType) {
        this.acceleration = acceleration;
        this.convertType = convertType;
        deserialize(buffer);
        width = rdpCfg.width;
        height = rdpCfg.height;
        version = rdpCfg.serverVersion;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public int getDataLen() {
        return dataLen;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public int getAcceleration() {
        return acceleration;
    }

    public int getConvertType() {
        return convertType;
    }

    public int getType() {
        return type;
    }

    public ScreenDataView getData() {
        return data;
    }

    /**
     * Reads two big-endian 32-bit values in this order, leaving the header buffer positioned after
     * them.
     */
    private void deserialize(ScreenDataView buffer) {
        dataLen = buffer.getBigEndian32();
        timeOffset = buffer.getBigEndian32();
    }

    public void setData(ScreenDataView data) {
        // Consumes the first little-endian 16 bits of the payload, so every handler starts at the
        // byte after the type.
        type = data.getLittleEndian16();
        this.data = data;
    }

    public void convert(RdpFastPathLayer rdpPlayer, File destFile, TimedSequenceEncoder encoder) throws RdpException, OrderException, IOException, CryptoException {

        // Set before dispatch so whatever the handler draws is placed at this section's time.
        rdpPlayer.getSurface().setTimeOffset(timeOffset);

        switch (type) {
            case MessageType.MSG_TYPE_GATEWAY_CHANNEL://gateway channel
                processGatewayChannel(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_HISTORY://0x001D, history
                processHistory(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_SLOW_PATH://0x0030, slow path
                processSlowPath(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_FAST_PATH://0x0031, fast path
                processFastPath(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_AUDIO_B://0x0037, audio
                processAudioB(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_SESSION://0x0038, session info
                processSession(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_CLIENT_INPUT://0x003C, client input
                processClientInput(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_SYSTEM_COMMAND://system command
                processSystemCmd(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_CHANNEL://0x003F, channel
                processChannel(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_DYNAMIC_CHANNEL://dynamic channel
                processDynamicChannel(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_MESSAGE_CHANNEL://message channel
                processMessageChannel(rdpPlayer, destFile);
                break;
            case MessageType.MSG_TYPE_CLIENT_CONTROL://client control
                processClientControl(rdpPlayer, destFile);
                break;
            // Unknown types are only logged and no exception is thrown, so replay continues with
            // the next section.
            default:
                System.out.println(String.format("Unknown message type \"%s\", ignored.", type));
                break;
        }
    }

    /**
     * These three types are only logged; the channel, audio, history and gateway-channel sections
     * below do nothing.
     */
    private void processClientControl(RdpFastPathLayer rdpPlayer, File destFile) {
        System.out.println("==== processClientControl() ...");
    }

    private void processMessageChannel(RdpFastPathLayer rdpPlayer, File destFile) {
        System.out.println("==== processMessageChannel() ...");
    }

    private void processDynamicChannel(RdpFastPathLayer rdpPlayer, File destFile) {
        System.out.println("==== processDynamicChannel() ...");
    }

    private void processChannel(RdpFastPathLayer rdpPlayer, File destFile) {

    }

    private void processSystemCmd(RdpFastPathLayer rdpPlayer, File destFile) {
        // Decodes everything from the current position to the end as a Unicode string.
        String s = data.getUnicodeString(data.getEnd() - data.getPosition());
        // Only strings starting with "7{" are handled. Dropping the first character leaves the
        // JSON, e.g. 7{"width":1280} becomes {"width":1280} and sets cfg.width to 1280.
        if(s.startsWith("7{")) {
            s = s.substring(1);
            Gson g = new Gson();
            CapabilityChange cap = g.fromJson(s, CapabilityChange.class);
            RdpConfig cfg = rdpPlayer.getConfig();
            // Keys absent from the JSON stay null in CapabilityChange and leave the config value
            // unchanged.
            if(cap.color != null) {
                cfg.server_bpp = cap.color;
                // Bytes per pixel, rounded up: 15 bits gives (15+7)/8 = 2, 24 gives 3, 32 gives 4.
                cfg.Bpp = (cfg.server_bpp + 7) / 8;
            }
            if(cap.width != null) {
                cfg.width = cap.width;
            }
            if(cap.height != null) {
                cfg.height = cap.height;
            }
        }
    }

    private void processClientInput(RdpFastPathLayer rdpPlayer, File destFile) {
        RdpvMouseInput mouseInput = new RdpvMouseInput(data);
        // Only x and y are used; the parsed eventType and flags are not applied.
        rdpPlayer.getConfig().surface.moveCursor(mouseInput.getX(), mouseInput.getY());
    }

    private void processSession(RdpFastPathLayer rdpPlayer, File destFile) {

        // The whole remaining payload is JSON text in UTF-16LE.
        String jsonStr = new String(data.getAvailableData(), StandardCharsets.UTF_16LE);
        Gson g = new Gson();
        // Gson maps JSON numbers in an untyped map to Double, hence the Double casts below: 1280.0
        // becomes 1280.
        HashMap<String, Object> sessionInfo = g.fromJson(jsonStr, HashMap.class);
        LogUtils.printSessionInfo(sessionInfo);

        // Without both keys the session info is only logged.
        if(sessionInfo.get(KEY_WIDTH) == null || sessionInfo.get(KEY_HEIGHT) == null) return;
        int sessionWidth = ((Double) sessionInfo.get(KEY_WIDTH)).intValue();
        int sessionHeight = ((Double) sessionInfo.get(KEY_HEIGHT)).intValue();
        // The surface is resized only on a real change, and only if the player already has one.
        if(sessionWidth != width || sessionHeight != height) {
            width = sessionWidth;
            height = sessionHeight;
            if(rdpPlayer.getSurface() != null) {
                rdpPlayer.getSurface().setSize(width, height);
            }
        }
    }

    private void processAudioB(RdpFastPathLayer rdpPlayer, File destFile) {

    }

    private void processFastPath(RdpFastPathLayer rdpPlayer, File destFile) throws RdpException, OrderException, CryptoException, IOException {
        // Uses the server version captured at construction, not the current config value.
        rdpPlayer.process(data, version);
    }

    private void processSlowPath(RdpFastPathLayer rdpPlayer, File destFile) throws RdpException, OrderException, IOException {
        // One-element array used as an out parameter; its value is not checked after the call.
        boolean[] disconnReq = new boolean[1];
        rdpPlayer.processData(data, disconnReq);
    }

    private void processHistory(RdpFastPathLayer rdpPlayer, File destFile) {

    }

    private void processGatewayChannel(RdpFastPathLayer rdpPlayer, File destFile) {

    }

    @Override
    public String toString() {
        // type prints as four hex digits, e.g. 49 as 0x0031.
        return String.format("dataLen=%s, timeOffset=%s, acceleration=%s, convertType=%s, " +
                             "type=0x%04X, width=%s, height=%s",
                             dataLen, timeOffset, acceleration, convertType,
                             type, width, height);
    }

    /**
     * Gson target for the system-command JSON. Integer fields tell missing keys (null) apart from
     * zero, and version is parsed but not used by processSystemCmd.
     */
    class CapabilityChange {
        Integer width;
        Integer height;
        Integer color;
        Integer version;
    }

}
