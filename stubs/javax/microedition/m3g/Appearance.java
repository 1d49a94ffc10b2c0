/* Stand-in for JSR-184 (M3G), which no registry serves: the renderer draws nothing, so the state is not kept. */
package javax.microedition.m3g;

public class Appearance {
    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
