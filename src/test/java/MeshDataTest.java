/*
 * Checks MeshData against the short-array sprite format. The first test reads frame 1's fields and
 * paints its fill rect into an image; the second plays a sequence over two clips and follows
 * frameOffset through updates.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MeshDataTest {
    // anchor (2, 1), 100 ms frames; frame 0: one image part, no shapes; frame 1: one part, one fill rect
    private static final short[] SPRITE = {2, 1, 100,
            1, -1, 0, 0, 8, 12, 0,
            1, -1, 1, 2, 6, 5, 1, 2, 0, 0, 3, 4, 2, 2};

    @Test
    public void frameIsReadAsDrawSpriteReadsIt() {
        Support.init();
        MeshData sprite = new MeshData(new short[][] {SPRITE}, true);
        assertEquals(2, sprite.getFrameCount());
        sprite.setFrame(1);
        short[] data = sprite.frameData;
        assertEquals(2, data[0]);
        assertEquals(1, data[1]);
        assertEquals(1, data[sprite.frameOffset]);
        // Parts take five shorts each, so skipping the part count and its parts reaches the shape
        // count, 1 here.
        assertEquals(1, data[sprite.frameOffset + data[sprite.frameOffset] * 5 + 1]);
        assertEquals(6, sprite.getWidth());
        assertEquals(5, sprite.getHeight());
        assertEquals(1, sprite.getOffsetX());
        assertEquals(-1, sprite.getOffsetY());

        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 20, 20);
        g.setColor(0x0000FF);
        sprite.draw(g, 10, 10);
        int[] rgb = new int[2];
        // the fill rect 3, 4, 2 x 2 from the origin 10 - 2, 10 - 1
        image.getRGB(rgb, 0, 2, 11, 13, 2, 1);
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[1] & 0xFFFFFF);
        // (13, 13) is one pixel past the rect's right edge, so it must keep the white background;
        // the masks drop alpha.
        image.getRGB(rgb, 0, 1, 13, 13, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void sequencePlaysItsLoopsThenHoldsTheEnd() {
        short[] second = {0, 0, 0, 1, -1, 0, 0, 4, 4, 0};
        MeshData sprite = new MeshData(new short[][] {SPRITE, second}, true);
        sprite.setSequence(1, 1, false);
        assertEquals(4, sprite.getWidth());
        sprite.setSequence(0, 1, false);
        sprite.update(100);
        // At 100 ms a frame, update(100) moves to frame 1, which starts at index 10: three header
        // shorts plus frame 0's seven.
        assertEquals(10, sprite.frameOffset);
        sprite.update(250);
        assertEquals(10, sprite.frameOffset);
        sprite.setSequence(0, 0, true);
        assertEquals(10, sprite.frameOffset);
        sprite.update(200);
        assertEquals(10, sprite.frameOffset);
        sprite.update(100);
        // 200 ms after the reset still shows frame 1; the next 100 ms returns to frame 0 at index
        // 3, just past the header.
        assertEquals(3, sprite.frameOffset);
    }
}
