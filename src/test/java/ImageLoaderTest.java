/*
 * Checks that ImageLoader.convertPixels turns RGBA bytes, four per pixel in row order, into PNG
 * bytes that Image.createImage decodes to the same size and colours.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageLoaderTest {
    @Test
    public void convertPixelsGivesAPngThatImageReads() {
        Support.init();
        // 3 x 2 RGBA pixels as buildCloudFrames lays them out; pixel (2, 1) is opaque red-ish
        byte[] pixels = new byte[3 * 2 * 4];
        // Sets every fourth byte, starting at index 3, which is each pixel's alpha, so every pixel
        // is opaque.
        for (int i = 3; i < pixels.length; i += 4) {
            pixels[i] = (byte) 255;
        }
        // Row 1, column 2 of a 3-wide image: (1 * 3 + 2) * 4 = byte 20.
        int at = (1 * 3 + 2) * 4;
        pixels[at] = (byte) 200;
        pixels[at + 1] = 16;
        pixels[at + 2] = 8;
        byte[] png = ImageLoader.convertPixels(null, pixels, 3, 2, 255, 0, 0, 65536);
        Image image = Image.createImage(png, 0, png.length);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] rgb = new int[6];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        // getRGB gives ARGB, so pixel 5 (2, 1) reads alpha 255 with 200, 16 and 8, and pixel 0
        // reads opaque black.
        assertEquals(0xFFC81008, rgb[5]);
        assertEquals(0xFF000000, rgb[0]);
    }

    @Test
    public void storedBlocksSplitLargeImages() {
        Support.init();
        // 200 x 100 x 4 bytes + row filters need two 65535-byte stored blocks
        byte[] pixels = new byte[200 * 100 * 4];
        // Only the last pixel, read back at (199, 99), carries data: byte 1 and alpha 128. Its
        // alpha is past the first 65535-byte block, since 200 * 100 * 4 + 100 filter bytes =
        // 80100.
        pixels[pixels.length - 4] = 1;
        pixels[pixels.length - 1] = (byte) 128;
        byte[] png = ImageLoader.convertPixels(null, pixels, 200, 100, 255, 0, 0, 65536);
        Image image = Image.createImage(png, 0, png.length);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 199, 99, 1, 1);
        assertEquals(128, rgb[0] >>> 24);
        assertEquals(100, image.getHeight());
    }
}
