package com.privitra.record.converter;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.PixelStoreImpl;
import org.jcodec.api.transcode.Sink;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.AWTUtil;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

/**
 * Writes H.264 frames into a MOV container. Pts and durations are in units of 1/fps.getNum()
 * seconds. It also tracks timing for snapshot capture.
 */
public class TimedSequenceEncoder {

    private Transform transform;
    private int frameNo;
    private int timestamp;
    private Rational fps;
    private Sink sink;
    private PixelStore pixelStore;

    private long lastVideoTimeOffset = 0;
    // The part of a millisecond, in 1/fps ms, that the last frame's end lies past lastVideoTimeOffset.
    private long lastVideoTimeRest = 0;
    private long lastImageTimeOffset = 0;

    //The speed for converting the record file. 0 or 1, no acceleration; 2 to 10, acceleration 2 to 10 times (only for mp4 file).
    private int acceleration = 0;
    //when converting to snapshot images, after every specific interval will cut a snapshot image from input stream
    private long imgIntervalMS = 0;
    //The type for converting the record file. 0, mp4 file; 1, snapshots.
    private int convertType = 0;
    private String imgFolderPath;

    public TimedSequenceEncoder(SeekableByteChannel out, Rational fps, long imgInterval, int speed, int convertType,
                                String imgPath) throws IOException {
        Format outputFormat = Format.MOV;
        Codec outputVideoCodec = Codec.H264;
        // No audio track is created.
        Codec outputAudioCodec = null;

        this.fps = fps;
        acceleration = speed;
        imgIntervalMS = imgInterval;
        this.convertType = convertType;
        imgFolderPath = imgPath;

        // In snapshot mode (1) no sink or transform exists, so encodeNativeFrame and finish must
        // not be called in that mode.
        if(convertType != 1) {
            // Muxer that will store the encoded frames
            sink = SinkImpl.createWithStream(out, outputFormat, outputVideoCodec, outputAudioCodec);

            // Initialize the tracks
            sink.init();

            // A transform is created only when the sink wants a colour space to convert into.
            if (sink.getInputColor() != null) {
                transform = ColorUtil.getTransform(ColorSpace.RGB, sink.getInputColor());
            }
        }

        pixelStore = new PixelStoreImpl();
    }

    public void resetTimeOffset(){
        lastVideoTimeOffset = 0;
        lastVideoTimeRest = 0;
        lastImageTimeOffset = 0;
    }

    public void setLastVideoTimeOffset(long t) {
        lastVideoTimeOffset = t;
    }

    public void setLastImageTimeOffset(long t) {
        lastImageTimeOffset = t;
    }

    public void setAcceleration(int speed) {
        acceleration = speed;
    }

    public int getConvertType() {
        return  convertType;
    }

    public String getImgFolderPath() {
        return  imgFolderPath;
    }

    public void encode(BufferedImage bi) throws IOException {
        // The default duration fps.getDen() is one frame period, e.g. 1 unit (1/25 s) at 25/1.
        encodeNativeFrame(AWTUtil.fromBufferedImageRGB(bi), fps.getDen() );
    }

    public void encode(BufferedImage bi, int duration) throws IOException {
        encodeNativeFrame(AWTUtil.fromBufferedImageRGB(bi), duration);
    }

    /**
     * imgIntervalMS must be positive. Counts the whole intervals elapsed and advances by exactly
     * that many, keeping the remainder. E.g. interval 1000, last 0, offset 2500 gives 2, and last
     * becomes 2000.
     */
    public int calculateSnapshotNumber(long timeOffset) {
        int snapshotNum = 0;
        if(timeOffset - lastImageTimeOffset >= imgIntervalMS) {
            snapshotNum = (int)((timeOffset - lastImageTimeOffset) / imgIntervalMS);
            lastImageTimeOffset += snapshotNum * imgIntervalMS;
        }
        return snapshotNum;
    }

    /**
     * Turns the milliseconds since the last frame into time units. lastVideoTimeOffset advances
     * only by the time the whole units cover, to the exact fraction of a millisecond kept in
     * lastVideoTimeRest, so the rest of a gap carries into the next call.
     */
    public int calculateVideoFrameDuration(long timeOffset) {

        long durationInMS = timeOffset - lastVideoTimeOffset;
        //convert from millisecond to time unit
        int unitNum = 0;
        int speed = 1;

        if(acceleration > 0 && acceleration <= 10) {
            speed = acceleration;
            // Multiplying before dividing keeps sub-second gaps. E.g. 25 fps, 2000 ms at
            // acceleration 2 gives 25 units; 30 ms gives 0.
            unitNum = (int) ((durationInMS * fps.getNum() - lastVideoTimeRest) / 1000 / acceleration);
        } else {
            unitNum = (int) ((durationInMS * fps.getNum() - lastVideoTimeRest) / 1000);
        }

        if(unitNum > 0) {
            long advance = unitNum * 1000L * speed + lastVideoTimeRest;
            lastVideoTimeOffset += advance / fps.getNum();
            lastVideoTimeRest = advance % fps.getNum();
        }
        return unitNum;
    }

    public void encodeNativeFrame(Picture pic, int duration) throws IOException {
        // Only RGB pictures are accepted.
        if (pic.getColor() != ColorSpace.RGB)
            throw new IllegalArgumentException("The input images is expected in RGB color.");
        ColorSpace sinkColor = sink.getInputColor();
        PixelStore.LoanerPicture toEncode;
        if (sinkColor != null) {
            toEncode = pixelStore.getPicture(pic.getWidth(), pic.getHeight(), sinkColor);
            transform.transform(pic, toEncode.getPicture());
        } else {
            toEncode = new PixelStore.LoanerPicture(pic, 0);
        }
        //pts (presentation time stamp) and duration measure in time unit.
        Packet pkt = Packet.createPacket(null, timestamp, fps.getNum(), duration, frameNo, Packet.FrameType.KEY, null);
        sink.outputVideoFrame(new VideoFrameWithPacket(pkt, toEncode));
        if (sinkColor != null) {
            // Only pictures loaned from the store are returned to it; the wrapped input picture is
            // not.
            pixelStore.putBack(toEncode);
        }
        // The next frame starts where this one ends.
        timestamp += duration;
        frameNo++;
    }


    /**
     * Call once after the last frame so the container trailer is written.
     */
    public void finish() throws IOException {
        sink.finish();
    }
}
