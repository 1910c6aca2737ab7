/*
 * Checks that two persistImage calls put two distinct Desktop_snapshot_<digits>.png files into an
 * existing folder, keep pixel colours and create nothing beside the folder. It also checks that
 * clearFolder deletes those files but leaves a subfolder.
 */
package com.privitra.record.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilsTest {

	@Test
	void persistsIntoTheFolderAndClearsOnlyItsFiles(@TempDir Path dir) throws Exception {
		File folder = dir.resolve("snapshots").toFile();
		// The subfolder exists beforehand so the final check can show that clearFolder leaves
		// directories alone.
		assertTrue(new File(folder, "kept").mkdirs());
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 0, 0x123456);

		ImageUtils.persistImage(img, folder.getPath());
		ImageUtils.persistImage(img, folder.getPath());

		assertArrayEquals(new String[] { "snapshots" }, dir.toFile().list());
		File[] pngs = folder.listFiles(f -> f.getName().matches("Desktop_snapshot_\\d+\\.png"));
		assertEquals(2, pngs.length);
		// getRGB returns alpha in the top byte, so only the low 24 bits are compared.
		assertEquals(0x123456, ImageIO.read(pngs[0]).getRGB(1, 0) & 0xffffff);

		ImageUtils.clearFolder(folder);
		assertArrayEquals(new String[] { "kept" }, folder.list());
	}
}
