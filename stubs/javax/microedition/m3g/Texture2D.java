/* Stand-in for JSR-184 (M3G), which no registry serves; the constants keep the spec's values. */
package javax.microedition.m3g;

public class Texture2D {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_REPLACE = 228;

    public Texture2D(Image2D image) {
    }

    public void setBlending(int function) {
    }
}
