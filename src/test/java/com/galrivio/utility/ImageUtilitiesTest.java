/*
 * Checks ImageUtilities conversions between BufferedImage and JPEG or BMP bytes and files, using
 * seeded random-noise images so results repeat from run to run.
 */
package com.galrivio.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUtilitiesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ImageUtilities imgUtil = new ImageUtilities();

	private static BufferedImage noise(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// A fixed seed gives the same pixels every run. Noise also compresses poorly, so different
		// JPEG qualities give clearly different sizes.
		Random random = new Random(1);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, random.nextInt(0xffffff));
			}
		}
		return image;
	}

	@Test
	public void jpegWriterWritesBytesAndFilesOfItsQuality() throws Exception {
		BufferedImage image = noise(64, 32);
		byte[] high = imgUtil.convertBufferedImageToJpegBytes(image, imgUtil.getJpegWriter(1.0f));
		byte[] low = imgUtil.convertBufferedImageToJpegBytes(image, imgUtil.getJpegWriter(0.1f));
		// Quality 0.1 must give fewer bytes than quality 1.0 for the same image, while still
		// decoding to the original 64-pixel width.
		assertTrue(low.length < high.length);
		assertEquals(64, ImageIO.read(new ByteArrayInputStream(low)).getWidth());

		String jpgFile = new File(folder.getRoot(), "image.jpg").getPath();
		// convertBufferedImageToJpegFile is expected to return 0 when it succeeds.
		assertEquals(0, imgUtil.convertBufferedImageToJpegFile(image, imgUtil.getJpegWriter(0.5f), jpgFile));
		BufferedImage read = imgUtil.convertJpgFileToBufferedImage(jpgFile, imgUtil.getJpegReader());
		assertEquals(64, read.getWidth());
		assertEquals(32, read.getHeight());
	}

	@Test
	public void bitmapBytesRoundTripThroughAFile() throws Exception {
		byte[] bmp = imgUtil.convertBufferedImageToBitmapBytes(noise(30, 20));
		String bmpFile = new File(folder.getRoot(), "image.bmp").getPath();
		imgUtil.writeBytesToFile(bmp, bmpFile);

		byte[] read = imgUtil.convertBmpFileToBmpBytes(bmpFile);
		// Reading the bmp file back must give exactly the bytes that were written.
		assertArrayEquals(bmp, read);
		BufferedImage image = imgUtil.convertBmpBytesToBufferedImage(read);
		assertEquals(30, image.getWidth());
		assertEquals(20, image.getHeight());
		assertEquals(0, imgUtil.showBitmapInfo(read));
		// Valid bitmap bytes give 0, while an array of 53 zero bytes gives -1.
		assertEquals(-1, imgUtil.showBitmapInfo(new byte[53]));
	}
}
