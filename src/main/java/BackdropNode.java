/** The board floor (skeleton). */
public class BackdropNode extends ModelNode {
    public void setup() {}
    public void setGradient(int c0, int c1, int c2, int c3, int bottom) {}
    public void setEnabled(boolean enabled) {}
}
