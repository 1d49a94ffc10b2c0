/* Stand-in for JSR-184 (M3G), which no registry serves: implicit strips; the renderer draws nothing. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }
}
