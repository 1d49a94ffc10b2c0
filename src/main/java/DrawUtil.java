import javax.microedition.lcdui.Graphics;

/** 2D drawing helpers. */
public class DrawUtil {
    /**
     * Fills the box with a vertical gradient, one row at a time from topColor to bottomColor, then
     * outlines it in white, border pixels thick (0 for none).
     */
    public static void drawBox(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor, int border) {
        for (int row = 0; row < height; row++) {
            g.setColor(SceneRenderer.blendRgb(topColor, bottomColor, height > 1 ? row * 255 / (height - 1) : 0));
            g.fillRect(x, y + row, width, 1);
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < border; i++) {
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
    }
}
