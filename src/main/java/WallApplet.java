import javax.microedition.lcdui.Graphics;

/** The MIDlet the emulator starts (skeleton). */
public class WallApplet extends GameCanvasMidlet {
    public void paint(Graphics graphics) {}
    public void update(int delta) {}
    public void onKey(int key, int action) {}
    public void onStateChange(int state) {}
    public String[][] getStringTable() { return Engine.getLanguages(); }
    public String getString(int table, int index, int variant) { return Engine.getString(index); }
    public int getStartState() { return 0; }
}
