import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text through a MIDP Font in one colour, with an optional one-pixel shadow (down and right).
 * glyphs and metrics (a bitmap font) are not used: callers pass null and a Font; a null Font is the
 * device's default font. shadowColor -1 means no shadow.
 */
public class FontPainter {
    private final Font font;
    private final int color;
    private final int shadowColor;

    public FontPainter(Image glyphs, byte[] metrics, Font font, int color, int shadowColor) throws IOException {
        this.font = font != null ? font : Font.getDefaultFont();
        this.color = color;
        this.shadowColor = shadowColor;
    }

    public int getHeight() { return font.getHeight(); }

    public int stringWidth(String s) { return font.stringWidth(s); }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, color);
    }

    /** Draws in the given colour instead of the painter's own (Menu greys locked items). */
    public void drawString(Graphics g, String s, int x, int y, int anchor, int textColor) {
        g.setFont(font);
        if (shadowColor != -1) {
            g.setColor(shadowColor);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    public void draw(Graphics g, String s, int x, int y, int anchor) { drawString(g, s, x, y, anchor); }
}
