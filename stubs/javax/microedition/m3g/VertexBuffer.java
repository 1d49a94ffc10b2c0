/* Stand-in for JSR-184 (M3G), which no registry serves: holds the arrays and the default colour. */
package javax.microedition.m3g;

public class VertexBuffer {
    private VertexArray positions;
    private final VertexArray[] texCoords = new VertexArray[2];
    private int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
