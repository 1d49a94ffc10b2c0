import javax.microedition.lcdui.Graphics;

/** 2D drawing helpers (skeleton). */
public class DrawUtil {
    public static void drawBox(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor, int border) {}
}
