package com.privitra.record.common;

import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class ImageUtils {

    /**
     * Static and shared by all calls. It only advances after a successful write, so a failed save
     * reuses the number.
     */
    private static int imgIndex = 0;
    
    /**
     * Display the image inside a Frame, for debugging
     * 
     * @param img
     */
    public static void displayImage(BufferedImage img) {
        ImageIcon icon = new ImageIcon(img);
        JFrame frame = new JFrame();
        frame.setLayout(new FlowLayout());
        frame.setSize(img.getWidth(), img.getHeight());
        JLabel lbl = new JLabel();
        lbl.setIcon(icon);
        frame.add(lbl);
        frame.setVisible(true);
        // EXIT_ON_CLOSE ends the whole JVM when this window is closed.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    /**
     * Save the image into a file for debugging
     * 
     * @param img
     * @param folderPath
     */
    public static void persistImage(BufferedImage img, String folderPath) {
        try {
            // The folder and file name are joined as the platform does.
            File outputfile = new File(folderPath, "Desktop_snapshot_"
                    + (imgIndex) + ".png");
            ImageIO.write(img, "png", outputfile);
            imgIndex++;
        } catch (IOException e1) {
            System.out.println("Error: Failed to save image as a file.");
        }
    }

    /**
     * Clear all the files under this folder
     * 
     * @param directory
     */
    public static void clearFolder(File directory) {
        // Only plain files directly in the folder are deleted. Subfolders and their contents stay.
        for (File file : directory.listFiles()) {
            if (!file.isDirectory()) {
                if (!file.delete()) {
                    System.out.println("Warning: failed to delete " + file);
                }
            }
        }
    }
}
