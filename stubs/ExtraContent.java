import javax.microedition.lcdui.Graphics;

/** Stand-in for the outside purchase/extra-content component (skeleton). */
public class ExtraContent implements Menu2 {
    public boolean isAvailable(int index) { return false; }
    public int getState(int index) { return 0; }
    public void paint(Graphics g) {}
    public void handleKey(int keys, int type) {}
    public void update() {}
    public void setLevel(int level) {}
    public String getTitle() { return null; }
    public int getCount() { return 0; }
}
