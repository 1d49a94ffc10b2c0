/* Stand-in for JSR-184 (M3G), which no registry serves; the constants keep the spec's values. */
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    public Image2D(int format, Object image) {
    }
}
