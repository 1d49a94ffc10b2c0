/* Stand-in for JSR-184 (M3G), which no registry serves: the renderer draws nothing, so the data is not kept. */
package javax.microedition.m3g;

public class VertexArray {
    /** As in M3G, an array needs 1..65535 vertices of 2..4 components of 1 or 2 bytes. */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4 || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("bad vertex array");
        }
    }

    public void set(int firstVertex, int numVertices, short[] source) {
    }
}
