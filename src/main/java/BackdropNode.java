/**
 * The board floor: one flat quad over the 20 x 17 board. SceneRenderer configures it each frame
 * (drawTrack in the intro, setBackdrop in the game) and drawGrid renders it.
 */
public class BackdropNode extends ModelNode {
    /** The four top colours and the bottom colour of the last setGradient. */
    private int[] colors = new int[5];
    private boolean enabled;

    public void setup() {
        buildQuads(new int[][] {{0, 0, (int) SceneRenderer.worldX(20), (int) SceneRenderer.worldY(17)}});
    }

    /**
     * The M3G stand-in has no per-vertex colours, so only the first top colour is shown, as the
     * default colour; all five are kept.
     */
    public void setGradient(int c0, int c1, int c2, int c3, int bottom) {
        colors[0] = c0;
        colors[1] = c1;
        colors[2] = c2;
        colors[3] = c3;
        colors[4] = bottom;
        setColor(c0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Draws nothing while disabled. */
    public void render2() {
        if (enabled) {
            super.render2();
        }
    }
}
