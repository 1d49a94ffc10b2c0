/* Stand-in for JSR-184 (M3G), which no registry serves; the constants keep the spec's values. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    public Image2D(int format, Object image) {
        if (format < 96 || format > 100) {
            throw new IllegalArgumentException("bad image format");
        }
        Image source = (Image) image;
        this.format = format;
        this.width = source.getWidth();
        this.height = source.getHeight();
    }
}
