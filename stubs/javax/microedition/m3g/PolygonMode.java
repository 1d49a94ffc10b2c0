/* Stand-in for JSR-184 (M3G), which no registry serves; the constants keep the spec's values. */
package javax.microedition.m3g;

public class PolygonMode {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;

    public void setCulling(int mode) {
    }
}
