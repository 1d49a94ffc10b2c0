import javax.microedition.lcdui.Graphics;

/**
 * A 2D sprite read from resources. Each part (one resource) is one sequence; its short data is
 * the plain-text sprite file as numbers (ImageLoader.loadResources), separated by whitespace:
 *
 *   anchorX anchorY frameTime
 *   then frames to the end of the file, each:
 *     n   and n image parts of 5 numbers:  image x y w h
 *     m   and m shapes of 7 numbers:       type 0 0 x y w h
 *
 * All coordinates are relative to the sprite's top-left; draw(g, x, y) puts the anchor at (x, y).
 * A frame's width and height are the bounding box of its image parts (image is -1 for none: the
 * rectangle still gives the frame its size). Shapes are what SceneRenderer.drawSprite draws:
 * type 2 fillRect, 3 drawRect (w, h are the size), 4 drawLine (w, h are the end point); other types
 * draw nothing. frameTime is the ms per frame for update (0 = still). frameData is the current
 * part's data and frameOffset the current frame's start in it.
 */
public class MeshData {
    public short[] frameData;
    public int frameOffset;

    private short[][] parts;
    private int[][] frameOffsets;
    private int[] frames;
    private boolean animated;
    private int frame;
    private int loops;
    private boolean reverse;
    private int time;

    /** animated lets update advance the frames. */
    public MeshData(short[][] parts, boolean animated) {
        this.parts = parts;
        this.animated = animated;
        frameOffsets = new int[parts.length][];
        for (int part = 0; part < parts.length; part++) {
            short[] data = parts[part];
            int count = 0;
            for (int pos = 3; pos < data.length; pos += frameLength(data, pos)) {
                count++;
            }
            frameOffsets[part] = new int[count];
            count = 0;
            for (int pos = 3; pos < data.length; pos += frameLength(data, pos)) {
                frameOffsets[part][count++] = pos;
            }
        }
        setSequence(0, 0, false);
    }

    private static int frameLength(short[] data, int pos) {
        int shapesAt = pos + 1 + data[pos] * 5;
        return shapesAt + 1 + data[shapesAt] * 7 - pos;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        frameOffset = frames.length > 0 ? frames[frame] : 0;
    }

    public int getFrameCount() {
        return frames.length;
    }

    /**
     * Shows the part `sequence` from its first frame (its last when reverse); update plays it
     * `loops` times and then holds the end frame (loops 0 or less: endlessly).
     */
    public void setSequence(int sequence, int loops, boolean reverse) {
        frameData = parts[sequence];
        frames = frameOffsets[sequence];
        this.loops = loops > 0 ? loops : -1;
        this.reverse = reverse;
        time = 0;
        setFrame(reverse && frames.length > 0 ? frames.length - 1 : 0);
    }

    public void update(int delta) {
        if (!animated || frameData[2] <= 0 || loops == 0) {
            return;
        }
        time += delta;
        while (time >= frameData[2]) {
            time -= frameData[2];
            int next = frame + (reverse ? -1 : 1);
            if (next < 0 || next >= frames.length) {
                if (loops > 0 && --loops == 0) {
                    return;
                }
                next = reverse ? frames.length - 1 : 0;
            }
            setFrame(next);
        }
    }

    public void draw(Graphics g, int x, int y) {
        SceneRenderer.drawSprite(this, g, x, y, 256);
    }

    // edge 0 left, 1 top, 2 right, 3 bottom of the current frame's image parts
    private int bound(int edge) {
        if (frames.length == 0) {
            return 0;
        }
        int count = frameData[frameOffset];
        int result = 0;
        for (int part = 0; part < count; part++) {
            // x or y, plus w or h for the right and bottom edges
            int pos = frameOffset + 2 + part * 5 + (edge & 1);
            int value = edge < 2 ? frameData[pos] : frameData[pos] + frameData[pos + 2];
            if (part == 0 || (edge < 2 ? value < result : value > result)) {
                result = value;
            }
        }
        return result;
    }

    public int getWidth() {
        return bound(2) - bound(0);
    }

    public int getHeight() {
        return bound(3) - bound(1);
    }

    public int getAnchorX() {
        return frameData[0];
    }

    public int getAnchorY() {
        return frameData[1];
    }

    /** The anchor's distance from the frame's left edge: draw at left + getOffsetX(). */
    public int getOffsetX() {
        return getAnchorX() - bound(0);
    }

    public int getOffsetY() {
        return getAnchorY() - bound(1);
    }
}
