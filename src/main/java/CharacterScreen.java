import javax.microedition.lcdui.Graphics;

/** Screen 27 (skeleton). */
public class CharacterScreen {
    public static void init() {}
    public static int update(int delta) { return 0; }
    public static void paint(Graphics g) {}
    public static void keyEvent(int key, int type) {}
}
