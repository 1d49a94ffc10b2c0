import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Text through a MIDP Font (skeleton). */
public class FontPainter {
    private final Font font;

    public FontPainter(Image glyphs, byte[] metrics, Font font, int color, int shadowColor) throws IOException {
        this.font = font;
    }

    public int getHeight() { return font.getHeight(); }
    public int stringWidth(String s) { return font.stringWidth(s); }
    public void drawString(Graphics g, String s, int x, int y, int anchor) { g.setFont(font); g.drawString(s, x, y, anchor); }
    public void draw(Graphics g, String s, int x, int y, int anchor) { drawString(g, s, x, y, anchor); }
}
