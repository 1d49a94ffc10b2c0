/* Stand-in for JSR-184 (M3G), which no registry serves; the constants keep the spec's values. */
package javax.microedition.m3g;

public class Texture2D {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_REPLACE = 228;

    private final Image2D image;
    private int blending = 227;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        this.image = image;
    }

    public void setBlending(int function) {
        if (function < FUNC_ADD || function > FUNC_REPLACE) {
            throw new IllegalArgumentException("bad blending function");
        }
        blending = function;
    }
}
