import java.io.DataInputStream;

/** The program's framework between the MIDlet and the screens (skeleton). */
public class Engine {
    private static Engine instance = new Engine();

    public static Engine getInstance() { return instance; }
    public void setFrameTime(int time) {}
    public static void register(GameCanvasMidlet midlet) {}
    public static void initialize() {}
    public static void setVisible(boolean visible) {}
    public static void refresh() {}
    public static void notifyState(int state) {}
    public static void saveState() {}
    public static void stopSounds() {}
    public static void releaseSounds() {}
    public static int getWidth() { return 176; }
    public static int getHeight() { return 220; }
    public static int getKeyAction(int keyCode) { return keyCode; }
    public static int getKeySource(int keyCode) { return 0; }
    public static void resetInput() {}
    public static void releaseKeys(int mask) {}
    public static void setSoftkey(int slot, int id) {}
    public static int getSoftkey(int slot) { return -1; }
    public static int getSoftkeyBarHeight() { return 0; }
    public static String getString(int id) { return "" + id; }
    public static String format(String template, String[] args) { return template; }
    public static String[][] getLanguages() { return new String[][] {{"English", "en"}}; }
    public static int getDefaultLanguage() { return 0; }
    public static String getOption(int option) { return null; }
    public static void setOption(int option, String value) {}
    public static byte[] loadRecord(String name) { return null; }
    public static void saveRecord(String name, byte[] data, int slot) {}
    public static void writeRecord(String name, byte[] data) {}
    public static byte[] loadBytes(int id) { return null; }
    public static DataInputStream openResource(int id) { return null; }
    public static void playSound(int id, int loops) {}
    public static void playMusic(int id, int loops) {}
    public static void stopMusic() {}
    public static int getVolume() { return 0; }
    public static void setVolume(int volume) {}
    public static MainMenuScreen getMainMenuScreen() { return new MainMenuScreen(); }
    public static Menu2 getLevelLoader() { return new ExtraContent(); }
}
