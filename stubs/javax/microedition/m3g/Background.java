/* Stand-in for JSR-184 (M3G), which no registry serves: the renderer draws nothing, so the state is not kept. */
package javax.microedition.m3g;

public class Background {
    public void setColorClearEnable(boolean enable) {
    }

    public void setDepthClearEnable(boolean enable) {
    }
}
