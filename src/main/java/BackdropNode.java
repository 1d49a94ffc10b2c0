/**
 * The board floor: one flat quad over the 20 x 17 board. SceneRenderer configures it each frame
 * (drawTrack in the intro, setBackdrop in the game) and drawGrid renders it.
 */
public class BackdropNode extends ModelNode {
    private boolean enabled;

    public void setup() {
        buildQuads(new int[][] {{0, 0, (int) SceneRenderer.worldX(20), (int) SceneRenderer.worldY(17)}});
    }

    /**
     * The four top colours and the bottom colour. The M3G stand-in has no per-vertex colours, so
     * the first top colour is shown, as the default colour.
     */
    public void setGradient(int c0, int c1, int c2, int c3, int bottom) {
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
