/* Stand-in for JSR-184 (M3G), which no registry serves: keeps a copy of the 16-bit components. */
package javax.microedition.m3g;

public class VertexArray {
    private final int componentCount;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numComponents < 2 || numComponents > 4 || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("bad vertex array");
        }
        componentCount = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] source) {
        System.arraycopy(source, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }
}
