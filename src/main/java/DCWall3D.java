/** The host that makes the fonts and the WallScreen listener (skeleton). */
public class DCWall3D implements GameHost {
    public WallApplet applet;

    public void setLanguage(int slot) {}
}
