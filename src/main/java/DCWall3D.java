/*
 * Makes three proportional device fonts (medium plain, large bold, small plain) and hands them,
 * with itself as host, to a new WallScreen; language choices are passed straight to Engine.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;

/** The host that makes the fonts and the WallScreen listener. */
public class DCWall3D implements GameHost {
    public WallApplet applet;
    public WallScreen screen;

    public DCWall3D(WallApplet applet) {
        this.applet = applet;
        FontPainter normalFont = null, bigFont = null, smallFont = null;
        // If a FontPainter constructor throws IOException, every font not yet made stays null and
        // WallScreen is still built with those nulls.
        try {
            normalFont = new FontPainter(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
            bigFont = new FontPainter(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0, -1);
            smallFont = new FontPainter(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
        screen = new WallScreen(this, normalFont, bigFont, smallFont);
    }

    public void setLanguage(int slot) {
        Engine.setLanguage(slot);
    }
}
