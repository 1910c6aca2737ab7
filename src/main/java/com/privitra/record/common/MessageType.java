/*
 * Integer message-type codes written in mixed bases: 28, 29, 63, 64 and 65 are decimal, the rest
 * hex, e.g. 0x30 is 48 and 0x92 is 146, so no two codes collide.
 */
package com.privitra.record.common;

public class MessageType {

    public final static int MSG_TYPE_GATEWAY_CHANNEL = 28;
    public final static int MSG_TYPE_HISTORY = 29;
    public final static int MSG_TYPE_SLOW_PATH = 0x30;
    public final static int MSG_TYPE_FAST_PATH = 0x31;
    public final static int MSG_TYPE_AUDIO_B = 0x37;
    public final static int MSG_TYPE_SESSION = 0x38;
    public final static int MSG_TYPE_CLIENT_INPUT = 0x3c;
    public final static int MSG_TYPE_SYSTEM_COMMAND = 0x3E;
    public final static int MSG_TYPE_CHANNEL = 63;
    public final static int MSG_TYPE_DYNAMIC_CHANNEL = 64;
    public final static int MSG_TYPE_MESSAGE_CHANNEL = 65;
    public final static int MSG_TYPE_CLIENT_CONTROL = 0x92;

}
