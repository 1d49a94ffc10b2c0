import javax.microedition.lcdui.Graphics;

/** A 2D sprite read from a resource (skeleton). */
public class MeshData {
    public short[] frameData;
    public int frameOffset;

    public MeshData(short[][] parts, boolean animated) {}
    public void setFrame(int frame) {}
    public int getFrameCount() { return 0; }
    public void setSequence(int sequence, int loops, boolean reverse) {}
    public void update(int delta) {}
    public void draw(Graphics g, int x, int y) {}
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public int getAnchorX() { return 0; }
    public int getAnchorY() { return 0; }
    public int getOffsetX() { return 0; }
    public int getOffsetY() { return 0; }
}
