/** The briefing character (skeleton). */
public class SceneModel extends ModelNode {
    public void init() {}
    public void load() {}
    public void showText(String text) {}
    public void setMode(int mode) {}
    public void animate(int delta) {}
    public void finish() {}
    public boolean isWarping() { return false; }
    public int getWarpTime() { return 0; }
}
