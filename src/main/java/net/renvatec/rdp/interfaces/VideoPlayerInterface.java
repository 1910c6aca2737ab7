package net.renvatec.rdp.interfaces;

public interface VideoPlayerInterface {
    public void setup(byte[] windowId, int subId);

    public boolean isFormatSupported(TsAmMediaType media, int streamId);

    public void addStream(byte[] clientId, int streamId, TsAmMediaType media);

    public boolean isReady(byte[] clientId);
    
    /**
     * playbackTime equals SEEK_POSITION
     */
    public void start(byte[] clientId, long playbackTime, int endOfStream);

    public void removeStream(byte[] clientId, int streamId);

    public void shutDown(byte[] clientId);

    public void pause(byte[] clientId);
    public void stop(byte[] clientId);
    public void restart(byte[] clientId);
    public void changeRate(byte[] clientId, int newRate);

    public void setBuffer(byte[] clientId, int streamId, int buffersize, int lowWater, int highWater);
    public void startQueuing(byte[] clientId, int streamId);
    
    public void onSample(byte[] clientId, int streamId, TsMmDataSample sample);

    /** The client MUST flush all pending sample data immediately. */
    public void flush(byte[] clientId, int streamId);
    
    public void onEndOfStream(byte[] clientId, int streamId);

    public void setVideoWindow(byte[] clientId, long windowX, long windowY);
    public void updateGometryInfo(byte[] windowId, GeometryInfo geometryInfo, TsRect[] visibleRects);
    
    // muted is TRUE if muted, FALSE otherwise.
    public void seVolume(byte[] clientId, int newVolume, boolean muted);
    
    public void changeVolume(byte[] clientId, int newVolume, int side);
    
    public void setPlayerCallaback(final VideoPlayerCallBackInterface callback);
    
    /**
     * The client is responsible for waiting for the SET_CHANNEL_PARAMS_RSP PDU and
     * a COMMAND_ACK PDU with a RequestID equal to 0xFFFFFFFF. After receiving both, the
     * server can start sending media data
     */
    public void setChannelParams(byte[] clientId, int requestId);
    
}
