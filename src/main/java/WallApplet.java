import javax.microedition.lcdui.Graphics;

/** The MIDlet the emulator starts: hands frames, paints and keys to Engine, which drives WallScreen. */
public class WallApplet extends GameCanvasMidlet {
    private DCWall3D host;
    private int startState;

    public void paint(Graphics graphics) {
        Engine.paint(graphics);
    }

    public void update(int delta) {
        Engine.update(delta);
    }

    public void onKey(int key, int action) {
        Engine.keyEvent(key, action);
    }

    /** 0 paused, 1 resumed, 2 the first frame, 3 ending. */
    public void onStateChange(int state) {
        switch (state) {
            case 0:
                startState = -1;
                break;
            case 2:
                if (host == null) {
                    host = new DCWall3D(this);
                    Engine.start(host.screen);
                }
                break;
            case 3:
                Engine.stop();
                break;
        }
    }

    public String[][] getStringTable() { return Engine.getLanguages(); }

    public String getString(int table, int index, int variant) { return Engine.getString(index); }

    /** -1 once the app has been paused: WallScreen.onShow then knows it came back from a pause. */
    public int getStartState() {
        return startState;
    }
}
