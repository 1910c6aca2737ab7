package com.privitra.record.converter;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

/**
 * Renders ten numbered 200x200 images and writes them as a video to a fixed path, each image held
 * for one second.
 */
public class ConverterSample {

    private static final String DEST_FILE_PATH = "C:\\apps\\share\\20190305\\test_sample.mp4";

    private BufferedImage[] images = new BufferedImage[10];

    public ConverterSample() {
        // Create a list of images...
        for ( int i = 0; i < images.length; i++ )
        {
            // i+1 so the images are labelled 1 to 10 rather than 0 to 9.
            images[i] = createImageWithText ( i+1 );
        }
    }

    public void convert() throws IOException
    {
        // Create the encoder with the source using a file
        File dest = new File(DEST_FILE_PATH);
        SeekableByteChannel ch = NIOUtils.writableChannel(dest);
        //Rational 25 means it produce a video with 25 images <-> seconds
        Rational fps = Rational.R(25, 1);
        // Speed 0 means no acceleration, and convertType 0 creates the video sink. The 10000 ms
        // interval and the null folder only matter for snapshots.
        TimedSequenceEncoder encoder = new TimedSequenceEncoder(ch, fps, 10000L, 0, 0, null);

        // Encode the images. Using this encoder each image will last 1 second
        for ( int i = 0; i < images.length; i++ )
        {
            // Duration is in units of 1/fps.getNum() seconds, so 25 units at 25/1 is one second.
            // Ten images give a ten-second video.
            encoder.encode ( images[i] ,25 );
        }

        // Don't forget to write the file trailer
        encoder.finish();
    }

    private BufferedImage createImageWithText ( int i )
    {
        BufferedImage bufferedImage = new BufferedImage(
                200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = bufferedImage.getGraphics();
        g.drawString("Image " + i, 20, 20);
        g.drawString("This is the line "+i+".1", 20, 40);
        g.drawString("This is the line "+i+".2", 20, 60);
        g.drawString("This is the line "+i+".3", 20, 80);
        g.drawString("This is the line "+i+".4", 20, 100);
        return bufferedImage;
    }

    public static void main(String args[]) {
        ConverterSample sample = new ConverterSample();
        try {
            sample.convert();
            System.out.println("Done");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
