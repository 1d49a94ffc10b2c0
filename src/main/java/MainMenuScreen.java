import javax.microedition.lcdui.Graphics;

/** Score tables per mode, screens 32/39 (skeleton). */
public class MainMenuScreen {
    public void recordStat(int table, int[] values, String extra) {}
    public int[] readValues(int table, int count) { return new int[count]; }
    public void reset() {}
    public void load() {}
    public int update(int delta) { return 0; }
    public void paint(Graphics g) {}
    public void keyEvent(int key, int type) {}
    public boolean isAvailable(int index) { return false; }
}
