/* Stand-in for JSR-184 (M3G), which no registry serves: the clear flags Graphics3D.clear reads. */
package javax.microedition.m3g;

public class Background {
    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}
