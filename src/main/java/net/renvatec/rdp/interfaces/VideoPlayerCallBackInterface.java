/*
 * Declares two callbacks keyed by channel id: a playback acknowledgement with request id and
 * latency, and a client event with extra bytes.
 */
package net.renvatec.rdp.interfaces;

public interface VideoPlayerCallBackInterface {
    void onPlaybackAck(final int channelId, final int requestId, final long latency);
    void onClientEvent(final int channelId, final int eventId, final byte[] extraData);
}
