/*
 * Connects the MIDlet to the screens through static state. A full-screen canvas queues raw key
 * events, and each update, under one lock shared with paint, drains the queue and then either runs
 * the next load phase of the current screen or runs its frame and turns the result into a route.
 * Routes, soft keys, menus and load phases come from /flow.txt, which initialize parses into
 * arrays indexed by screen id. register must come first, because options and languages read app
 * properties through the MIDlet, and setVisible must run before anything asks the canvas for its
 * size.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The program's framework between the MIDlet and the screens: the canvas and frame hooks, keys and
 * soft keys, strings, options, records, resources, sound, and the screen flow that drives the
 * ScreenListener (WallScreen) from the data in /flow.txt (its format is described at its top).
 */
public class Engine implements PlayerListener {
    /**
     * Static initialisation creates this single instance, which serves as the listener for every
     * player and as the class used to look up resources.
     */
    private static Engine instance = new Engine();

    private static GameCanvasMidlet midlet;
    private static Canvas canvas;
    private int frameTime;

    public static Engine getInstance() { return instance; }

    public void setFrameTime(int time) { frameTime = time; }

    // ---- the canvas and the hooks GameCanvasMidlet calls ----

    private static class Screen extends Canvas {
        Screen() {
            // Full-screen mode gives the whole display to the program, so paintSoftkeys draws its
            // own bar along the bottom edge.
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            // Needs register to have run, since midlet is null until then.
            midlet.paint(g);
        }

        /**
         * The callbacks only queue events; pollKeys replays them in order at the start of the next
         * step, so screens receive keys on the update path and not inside these callbacks.
         */
        protected void keyPressed(int keyCode) { queueKey(keyCode, 0); }

        protected void keyReleased(int keyCode) { queueKey(keyCode, 1); }

        protected void keyRepeated(int keyCode) { queueKey(keyCode, 2); }
    }

    /**
     * Must run before initialize, because loading options and languages reads app properties
     * through this MIDlet.
     */
    public static void register(GameCanvasMidlet m) {
        midlet = m;
    }

    public static void initialize() {
        // Options load first because setLanguage(-1) picks the default language from option 0.
        loadOptions();
        setLanguage(-1);
        loadFlow();
    }

    public static void setVisible(boolean visible) {
        if (visible) {
            // The canvas is created once and reused every later time it is shown; getWidth,
            // getHeight and getKeyAction need it to exist.
            if (canvas == null) canvas = new Screen();
            GameCanvasMidlet.setCurrent(canvas);
        }
    }

    public static void refresh() {
        // serviceRepaints blocks until the pending paint has finished, so the frame is drawn
        // before refresh returns.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** 0 paused, 1 resumed, 2 a frame was run. */
    public static void notifyState(int state) {
        // State 2, and any value other than 0 or 1, has no effect here.
        if (listener == null) return;
        if (state == 0) {
            listener.onFocusChanged(screen, true);
        } else if (state == 1) {
            // On resume, keys queued or held during the pause are dropped, so a release that
            // arrives later is not passed on; the listener hooks then run in this order.
            resetInput();
            listener.onFocusChanged(screen, false);
            listener.onShow();
            listener.markKeyIgnored();
        }
    }

    public static void saveState() {
        // Only the options are written here.
        saveOptions();
    }

    public static int getWidth() { return canvas.getWidth(); }

    public static int getHeight() { return canvas.getHeight(); }

    // ---- keys ----

    private static final Vector keyQueue = new Vector();
    /**
     * Keys that are currently down, stored with the same Integer as both key and value; a repeat
     * or release of a key missing from this table is discarded.
     */
    private static final Hashtable held = new Hashtable();

    private static void queueKey(int keyCode, int type) {
        keyQueue.addElement(new int[] {keyCode, type});
    }

    /** Arrows and fire become the digit-key codes (UP 50, LEFT 52, RIGHT 54, DOWN 56, FIRE 53). */
    public static int getKeyAction(int keyCode) {
        // Non-negative codes (digits and characters) and the two raw soft key codes pass through
        // unchanged, so only negative device codes are mapped.
        if (keyCode >= 0 || keyCode == -6 || keyCode == -7) return keyCode;
        int action = 0;
        try {
            // getGameAction may throw for a code the device does not know; action then stays 0 and
            // the raw code is returned unchanged.
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP: return Canvas.KEY_NUM2;
            case Canvas.LEFT: return Canvas.KEY_NUM4;
            case Canvas.RIGHT: return Canvas.KEY_NUM6;
            case Canvas.DOWN: return Canvas.KEY_NUM8;
            case Canvas.FIRE: return Canvas.KEY_NUM5;
        }
        return keyCode;
    }

    /** 0 for a soft key (a raw soft key code or an id held in a soft key slot), 1 for the keypad. */
    public static int getKeySource(int keyCode) {
        // A keypad code equal to an id stored in any of the four slots also counts as a soft key;
        // -1 marks an empty slot and is excluded, so it never matches.
        if (keyCode == -6 || keyCode == -7) return 0;
        for (int i = 0; i < softkeys.length; i++) {
            if (softkeys[i] == keyCode && keyCode != -1) return 0;
        }
        return 1;
    }

    public static void resetInput() {
        // Mask 3 sets both bits, so queued events and held keys are both cleared.
        releaseKeys(3);
    }

    /** mask 1 drops the queued key events, mask 2 forgets the held keys (their repeats and releases are not passed on). */
    public static void releaseKeys(int mask) {
        if ((mask & 1) != 0) keyQueue.removeAllElements();
        if ((mask & 2) != 0) held.clear();
    }

    private static void pollKeys() {
        while (!keyQueue.isEmpty()) {
            int[] e = (int[]) keyQueue.elementAt(0);
            keyQueue.removeElementAt(0);
            int code = e[0], type = e[1];
            Integer k = new Integer(code);
            // A press marks the key as held; a release or repeat is passed on only if its press
            // was seen, and a release unmarks it. For example, when resetInput runs while a key is
            // down, its later release finds nothing in held and is skipped.
            if (type == 0) {
                held.put(k, k);
            } else if (held.get(k) == null) {
                continue;
            } else if (type == 1) {
                held.remove(k);
            }
            // Raw soft keys become the id in slot 0 (for -6) or slot 1 (for -7); only the press is
            // sent, as type 3, and nothing is sent for an empty slot.
            if (code == -6 || code == -7) {
                int id = softkeys[code == -6 ? 0 : 1];
                if (type == 0 && id != -1) midlet.onKey(id, 3);
            } else {
                // Every other event reaches the MIDlet with its own code and type.
                midlet.onKey(code, type);
            }
        }
    }

    // ---- soft keys ----

    private static final int[] softkeys = {-1, -1, -1, -1};
    private static Font barFont;

    /**
     * Only slots 0 and 1 are drawn and bound to the raw soft keys; slots 2 and 3 matter only to
     * getKeySource. go resets every slot to -1.
     */
    public static void setSoftkey(int id, int slot) {
        softkeys[slot] = id;
    }

    public static int getSoftkey(int slot) {
        return softkeys[slot];
    }

    private static Font barFont() {
        // The font is created on first use and then kept for both the bar height and the labels.
        if (barFont == null) barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        return barFont;
    }

    public static int getSoftkeyBarHeight() {
        // Two pixels taller than the font, which leaves one pixel above the labels;
        // CharacterScreen lays out its text box above this height.
        return barFont().getHeight() + 2;
    }

    private static void paintSoftkeys(Graphics g) {
        // Nothing is drawn while both visible slots are empty, so the screen keeps its full
        // height.
        if (softkeys[0] == -1 && softkeys[1] == -1) return;
        int h = getSoftkeyBarHeight();
        int y = getHeight() - h;
        // The clip is reset so that a clip left behind by the screen's painting cannot cut off the
        // bar.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, y, getWidth(), h);
        g.setColor(0xffffff);
        g.setFont(barFont());
        if (softkeys[0] != -1) g.drawString(softkeyLabel(softkeys[0]), 2, y + 1, Graphics.LEFT | Graphics.TOP);
        if (softkeys[1] != -1) g.drawString(softkeyLabel(softkeys[1]), getWidth() - 2, y + 1, Graphics.RIGHT | Graphics.TOP);
    }

    private static String softkeyLabel(int id) {
        Object s = keyLabels.get(new Integer(id));
        // Ids that a flow key line maps show that string; any other id is shown as its number.
        return s != null ? getString(((Integer) s).intValue()) : String.valueOf(id);
    }

    // ---- strings and languages ----

    private static String[] strings = new String[0];
    /**
     * -1 until a table has been loaded, or while setLanguage is resolving the default; otherwise
     * the row of getLanguages that is in use.
     */
    private static int language = -1;

    public static String getString(int id) {
        // A negative, out-of-range or unset id returns the id as text, so a gap in the table shows
        // a number instead of failing.
        if (id >= 0 && id < strings.length && strings[id] != null) return strings[id];
        return String.valueOf(id);
    }

    /** Fills {0}, {1}, ... with args; everything else, the two characters backslash and n too, stays. */
    public static String format(String template, String[] args) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            // end is the first closing brace at or after i; a placeholder needs at least one
            // character between its braces.
            int end = template.indexOf('}', i);
            if (c == '{' && end > i + 1) {
                try {
                    // A non-numeric or out-of-range index, or null args, copies the brace through
                    // literally and scanning resumes at the next character. For example, with args
                    // {"3"}, "{0} of {1}" gives "3 of {1}".
                    int n = Integer.parseInt(template.substring(i + 1, end));
                    if (args != null && n >= 0 && n < args.length) {
                        sb.append(args[n]);
                        i = end + 1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** {name, code} rows from the app property Languages ("code name,code name"). */
    public static String[][] getLanguages() {
        // split drops empty entries, and each entry is divided at its first space; for example "en
        // English,de Deutsch" yields {"English","en"} and {"Deutsch","de"}.
        String[] entries = split(getAppProperty("Languages"), ',');
        String[][] rows = new String[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            String e = entries[i].trim();
            int sp = e.indexOf(' ');
            rows[i] = new String[] {e.substring(sp + 1).trim(), e.substring(0, sp)};
        }
        return rows;
    }

    /** The language in use: at first the row of getLanguages whose code is option 0. */
    public static int getDefaultLanguage() {
        // Once a language is set, its row is returned; while language is -1, option 0 is matched
        // against the codes, falling back to row 0 when none matches.
        if (language >= 0) return language;
        String code = getOption(0);
        String[][] langs = getLanguages();
        for (int i = 0; i < langs.length; i++) {
            if (langs[i][1].equals(code)) return i;
        }
        return 0;
    }

    /** Loads the string table of a row of getLanguages; a slot out of range takes the default. */
    public static void setLanguage(int slot) {
        String[][] langs = getLanguages();
        // Clearing language first makes getDefaultLanguage look up option 0 instead of returning
        // the old row.
        if (slot < 0 || slot >= langs.length) {
            language = -1;
            slot = getDefaultLanguage();
        }
        // Each line has the form id=text. Lines with no '=', with '=' first, or starting with '#'
        // are skipped, and only the text after the first '=' is kept, untrimmed.
        String[] lines = split(readText("/strings/" + langs[slot][1] + ".txt"), '\n');
        String[] table = new String[0];
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq <= 0 || lines[i].charAt(0) == '#') continue;
            int id = Integer.parseInt(lines[i].substring(0, eq).trim());
            if (id >= table.length) {
                String[] t = new String[id + 64];
                System.arraycopy(table, 0, t, 0, table.length);
                table = t;
            }
            table[id] = lines[i].substring(eq + 1);
        }
        // The new table replaces the old one whole, and language is set only once parsing has
        // finished.
        strings = table;
        language = slot;
    }

    private static String getAppProperty(String name) {
        return midlet.getAppProperty(name);
    }

    // ---- options: app properties Option-<n>, overridden by stored choices ----

    private static Hashtable options;

    public static String getOption(int option) {
        // Stored choices load on first use; a stored value hides the app property Option-n, which
        // is the fallback and may be null.
        if (options == null) loadOptions();
        String v = (String) options.get(new Integer(option));
        return v != null ? v : getAppProperty("Option-" + option);
    }

    public static void setOption(int option, String value) {
        if (options == null) loadOptions();
        options.put(new Integer(option), value);
        // Every change is written to the options record at once.
        saveOptions();
    }

    private static void loadOptions() {
        options = new Hashtable();
        byte[] b = loadRecord("options");
        if (b == null) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            // Record layout: a count, then that many pairs of an int key and a UTF value; if the
            // record is short or bad, the pairs read before the error are kept.
            for (int n = in.readInt(); n > 0; n--) {
                options.put(new Integer(in.readInt()), in.readUTF());
            }
        } catch (Exception e) {
        }
    }

    private static void saveOptions() {
        // An empty map writes nothing, so any earlier record is left as it is.
        if (options == null || options.isEmpty()) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(options.size());
            for (Enumeration e = options.keys(); e.hasMoreElements();) {
                Integer k = (Integer) e.nextElement();
                out.writeInt(k.intValue());
                out.writeUTF((String) options.get(k));
            }
        } catch (Exception e) {
        }
        writeRecord("options", bytes.toByteArray());
    }

    // ---- records ----

    /** The record in slot 1 of the store, or null. */
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            // false makes a missing store an exception, which yields null instead of creating an
            // empty store.
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // finally closes the store on every path, including the early returns.
            close(rs);
        }
    }

    /** Writes data as record number slot (1 = the first) of the store, adding records up to it. */
    public static void saveRecord(String name, byte[] data, int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Record ids start at 1, and empty records are added until the next id passes slot, so
            // setRecord can find it. For example, a new store with slot 3 gets ids 1, 2 and 3
            // added empty, then record 3 is overwritten.
            while (rs.getNextRecordID() <= slot) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(slot, data, 0, data.length);
        } catch (Exception e) {
            // Failures are logged and not thrown, so callers get no sign that the write failed.
            Log.log("saveRecord " + name + ": " + e);
        } finally {
            close(rs);
        }
    }

    public static void writeRecord(String name, byte[] data) {
        saveRecord(name, data, 1);
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- resources: /res/<group>/<index> ----

    private static InputStream stream(int id) {
        // The high 16 bits of id pick the group folder and the low 16 bits pick the file; for
        // example, 0x20005 opens /res/2/5.
        return instance.getClass().getResourceAsStream("/res/" + (id >> 16) + "/" + (id & 0xFFFF));
    }

    private static byte[] readAll(InputStream in) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any read error returns null, the same as a missing resource.
            return null;
        }
    }

    public static byte[] loadBytes(int id) {
        return readAll(stream(id));
    }

    public static DataInputStream openResource(int id) {
        InputStream in = stream(id);
        return in == null ? null : new DataInputStream(in);
    }

    static String readText(String path) {
        byte[] b = readAll(instance.getClass().getResourceAsStream(path));
        try {
            // A missing file reads as the empty string, so split returns no lines and the flow or
            // the string table stays empty.
            return b == null ? "" : new String(b, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ---- sound: volume steps 0..5; every failure of the device is swallowed ----

    private static int volume = 3;
    private static Player music;
    private static final Vector sounds = new Vector();

    private static Player play(int id, int loops) {
        // At volume 0 nothing plays and null is returned, so callers add nothing to sounds.
        if (volume == 0) return null;
        try {
            Player p = Manager.createPlayer(stream(id), "audio/x-wav");
            // The shared instance listens, so playerUpdate can remove and close each sound effect
            // when it finishes.
            p.addPlayerListener(instance);
            p.realize();
            // -1 loops forever; any other count below 1 is raised to a single play.
            p.setLoopCount(loops == -1 ? -1 : Math.max(loops, 1));
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            // Volume steps map linearly onto the 0..100 level: step 3 gives 60 and step 5 gives
            // 100.
            if (vc != null) vc.setLevel(volume * 20);
            p.start();
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        // Only sound effects are closed when they end; the music player is kept, and stopMusic
        // closes it.
        if (PlayerListener.END_OF_MEDIA.equals(event) && p != music) {
            sounds.removeElement(p);
            p.close();
        }
    }

    public static void playSound(int id, int loops) {
        Player p = play(id, loops);
        if (p != null) sounds.addElement(p);
    }

    /** loops -1 plays until stopped. */
    public static void playMusic(int id, int loops) {
        // Only one music player exists at a time: the old one is closed before the new one starts.
        stopMusic();
        music = play(id, loops);
    }

    public static void stopMusic() {
        Player p = music;
        // The field is cleared before closing, so music is already reset even if close throws.
        music = null;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }

    private static Player[] players() {
        // A snapshot is taken under the vector's lock, so players can be stopped or closed while
        // playerUpdate may be removing entries.
        synchronized (sounds) {
            Player[] all = new Player[sounds.size()];
            sounds.copyInto(all);
            return all;
        }
    }

    public static void stopSounds() {
        stopMusic();
        Player[] all = players();
        for (int i = 0; i < all.length; i++) {
            try {
                // Sound effects are only stopped here, not closed or removed; releaseSounds is
                // what closes them.
                all[i].stop();
            } catch (Throwable t) {
            }
        }
    }

    public static void releaseSounds() {
        Player[] all = players();
        // The list is emptied before closing, so any later end event for these players finds
        // nothing to remove.
        sounds.removeAllElements();
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].close();
            } catch (Throwable t) {
            }
        }
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int v) {
        // Clamped to 0..5; for example, 9 becomes 5 and -2 becomes 0.
        volume = Math.max(0, Math.min(5, v));
        if (volume == 0) {
            // Zero stops and closes everything, music included, and play then refuses new sounds
            // until the volume rises again.
            stopSounds();
            releaseSounds();
        } else if (music != null) {
            try {
                VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
                if (vc != null) vc.setLevel(volume * 20);
            } catch (Throwable t) {
            }
        }
    }

    // ---- the one instance of each outside part ----

    private static MainMenuScreen mainMenuScreen;
    private static Menu2 levelLoader;

    public static MainMenuScreen getMainMenuScreen() {
        // Each of these is created on first request and then kept.
        if (mainMenuScreen == null) mainMenuScreen = new MainMenuScreen();
        return mainMenuScreen;
    }

    public static Menu2 getLevelLoader() {
        // The level loader is an ExtraContent instance, handed out as a Menu2.
        if (levelLoader == null) levelLoader = new ExtraContent();
        return levelLoader;
    }

    // ---- the screen flow ----

    private static final int SCREENS = 64;
    private static ScreenListener listener;
    /** The current screen, the one left for it, and the current menu (null on a custom screen). */
    static int screen = -1;
    static Menu menu;
    /**
     * previous is the screen left by the last go and is what ^S guards test; fromScreen is the
     * value that enter and buildMenu pass to setState, and an S@F target overrides it.
     */
    private static int previous = -1;
    private static int fromScreen;
    /**
     * true between go and enter for a screen that is not a menu; phase counts the load steps
     * already run.
     */
    private static boolean loading;
    private static int phase;

    // flow data
    private static int[] phases;
    /**
     * keys holds each screen's left and right soft key ids (-1 for none); altKeys holds two
     * condition ids followed by the replacement pair.
     */
    private static int[][] keys;
    private static int[][] altKeys;
    private static String[] nextRoute, backRoute;
    /**
     * Per menu: title string id (-1 for none), 1 for a label with an image, style, flags, line
     * flags, count, spacing.
     */
    private static int[][] menuDefs;
    private static Vector[] menuItems;
    /**
     * onRoutes maps "screen command" to a route, routes maps a name to the route used by =NAME,
     * and keyLabels maps a soft key id to the string id of its label.
     */
    private static Hashtable onRoutes, routes, keyLabels = new Hashtable();
    /**
     * The soft key ids that choose the selected item and go back on menu screens.
     */
    private static int selectKey, backKey;

    private static int number(String s) {
        // A malformed number throws NumberFormatException, and there is no catch around flow
        // parsing, so it stops loadFlow.
        return Integer.parseInt(s.trim());
    }

    private static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        if (s == null) s = "";
        // Running i up to the length handles the last part, which has no trailing separator; parts
        // are trimmed and empty ones dropped, so repeated separators vanish. For example, "a,,b ,"
        // gives {"a","b"}.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                String part = s.substring(start, i).trim();
                if (part.length() > 0) v.addElement(part);
                start = i + 1;
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    private static String rest(String[] t, int from) {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < t.length; i++) {
            // Joins the remaining tokens with single spaces, which puts a route's terms back
            // together after the line was split on spaces.
            sb.append(t[i]).append(' ');
        }
        return sb.toString().trim();
    }

    private static int[] pair(String s) {
        String[] p = split(s, ',');
        // Each half is a number, or '-' for -1; for example, "3,-" gives {3, -1}.
        return new int[] {p[0].equals("-") ? -1 : number(p[0]), p[1].equals("-") ? -1 : number(p[1])};
    }

    private static void loadFlow() {
        phases = new int[SCREENS];
        keys = new int[SCREENS][];
        altKeys = new int[SCREENS][];
        nextRoute = new String[SCREENS];
        backRoute = new String[SCREENS];
        menuDefs = new int[SCREENS][];
        menuItems = new Vector[SCREENS];
        onRoutes = new Hashtable();
        routes = new Hashtable();
        keyLabels = new Hashtable();
        // Lines are split on spaces, so no token can contain one; trimming also strips a trailing
        // carriage return.
        String[] lines = split(readText("/flow.txt"), '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] t = split(lines[i], ' ');
            // Blank lines and lines starting with # are skipped, and an unknown keyword is
            // ignored.
            if (t.length == 0 || t[0].startsWith("#")) continue;
            String k = t[0];
            if (k.equals("route")) {
                routes.put(t[1], rest(t, 2));
            } else if (k.equals("on")) {
                onRoutes.put(t[1] + " " + t[2], rest(t, 3));
            } else if (k.equals("key")) {
                keyLabels.put(new Integer(number(t[1])), new Integer(number(t[2])));
            } else if (k.equals("menukeys")) {
                selectKey = number(t[1]);
                backKey = number(t[2]);
            } else if (k.equals("screen")) {
                // screen <id> <phases> <left,right> <next> <back>
                int id = number(t[1]);
                // A screen line leaves menuDefs empty, so go treats that id as a screen that is
                // not a menu.
                phases[id] = number(t[2]);
                keys[id] = pair(t[3]);
                nextRoute[id] = t[4].equals("-") ? null : t[4];
                backRoute[id] = t[5].equals("-") ? null : t[5];
            } else if (k.equals("altkeys")) {
                // altkeys <id> <cond> <cond> <left,right>: these keys when both conditions hold
                altKeys[number(t[1])] = new int[] {number(t[2]), number(t[3]), pair(t[4])[0], pair(t[4])[1]};
            } else if (k.equals("menu")) {
                // menu <id> <title> <T|L> <style> <flags> <lineFlags> <count> <spacing> <back>
                int id = number(t[1]);
                // "L" gives 1 and any other letter 0. A menu line also sets the back route and
                // starts an empty item list, so it must come before its item lines.
                menuDefs[id] = new int[] {number(t[2]), t[3].equals("L") ? 1 : 0, number(t[4]), number(t[5]),
                        number(t[6]), number(t[7]), number(t[8])};
                backRoute[id] = t[9].equals("-") ? null : t[9];
                menuItems[id] = new Vector();
            } else if (k.equals("item")) {
                // item <menu> <index|*> <kind> <text[/text2]> <command> <route> [opt]
                String[] texts = split(t[4], '/');
                // Item fields: index (-1 for *), kind letter, first text id (-1 for -), second
                // text id or -1, command, and 1 when an eighth token exists, which makes the item
                // depend on isOptionVisible; the route is stored next to them.
                Object[] item = new Object[] {
                        new int[] {t[2].equals("*") ? -1 : number(t[2]), t[3].charAt(0), texts[0].equals("-") ? -1 : number(texts[0]),
                                texts.length > 1 ? number(texts[1]) : -1, number(t[5]), t.length > 7 ? 1 : 0}, t[6]};
                menuItems[number(t[1])].addElement(item);
            }
        }
    }

    /** Starts the flow on the first screen (the splash 24). */
    public static void start(ScreenListener l) {
        // All flow state is reset, so start can restart the flow from the splash.
        listener = l;
        screen = -1;
        previous = -1;
        menu = null;
        loading = false;
        listener.onShow();
        // from is -1, so setState reports -1 as the screen left; screen is -1, so no
        // releaseScreens call is made.
        go(24, -1, 0);
    }

    /** The app is ending. */
    public static void stop() {
        // Event 0 reports the current screen to the listener as the app ends.
        if (listener != null) listener.onStateEvent(0, screen);
    }

    private static final Object lock = new Object();

    public static void update(int delta) {
        synchronized (lock) {
            // The same lock as paint, so a frame never runs while a screen is being drawn.
            step(delta);
        }
    }

    private static void step(int delta) {
        pollKeys();
        if (listener == null) return;
        if (loading) {
            // Each update runs a single load phase, so paints in between can show progress; the
            // update after the last phase enters the screen.
            if (phase < phases[screen]) {
                listener.onScreenTransition(screen, phase++);
            } else {
                enter();
            }
            return;
        }
        // s records the screen before the frame; if runFrame or the menu switched screens, the
        // result belonged to the old screen and is dropped.
        int s = screen;
        int r = listener.runFrame(s, delta);
        if (menu != null && s == screen) menu.update(delta);
        if (s != screen || loading) return;
        // -2 follows the next route, -3 the back route, and 0 or above runs a command; -1 and
        // other negative values do nothing.
        if (r == -2) {
            follow(nextRoute[s], 0);
        } else if (r == -3) {
            back();
        } else if (r >= 0) {
            command(r);
        }
    }

    public static void paint(Graphics g) {
        synchronized (lock) {
            paintScreen(g);
        }
    }

    private static void paintScreen(Graphics g) {
        if (listener == null || screen < 0) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        if (loading) {
            // For example, phase 3 of 4 gives 75; taking the maximum with 1 avoids a division by
            // zero for a screen with no phases.
            listener.drawHealthBar(g, phase * 100 / Math.max(phases[screen], 1), screen);
            return;
        }
        // The white fill comes before the menu or the screen is painted, and soft keys are painted
        // last so they sit on top.
        if (listener.shouldDrawBackground(screen)) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (menu != null) {
            listener.paintWithBackdrop(screen, g, menu);
        } else {
            listener.paintState(screen, g);
        }
        paintSoftkeys(g);
    }

    /** A key event from the MIDlet: type 0 pressed, 1 released, 2 repeated, 3 soft key (code = its id). */
    public static void keyEvent(int code, int type) {
        // Keys are ignored before start, during loading, and whenever input mode 0 is nonzero.
        if (listener == null || loading || listener.getInputMode(0) != 0) return;
        int s = screen;
        if (type == 3) {
            // The listener sees a soft key first; the menu reacts only if that did not switch
            // screens.
            listener.handleKey(s, code, 3);
            if (menu != null && s == screen) {
                if (code == selectKey) {
                    choose();
                } else if (code == backKey) {
                    back();
                }
            }
            return;
        }
        if (menu == null) {
            listener.handleKey(s, code, type);
            return;
        }
        Menu m = menu;
        int index = m.getSelectedIndex();
        int before = m.getValue(index);
        // The menu takes the key before the listener does; the selected index and its value are
        // read before and after to detect a change of value.
        m.handleKey(code, type);
        listener.handleKey(s, code, type);
        if (s != screen) return;
        // A changed value on the same item, such as left or right on a choice, runs that item's
        // command and refreshes the menu without following its route; otherwise a fire press
        // chooses the item.
        if (index >= 0 && index == m.getSelectedIndex() && m.getValue(index) != before) {
            Object[] item = item(s, index);
            if (item != null) {
                listener.onMenuAction(s, ((int[]) item[0])[4]);
                listener.populateMenu(s, m, 2);
            }
        } else if (type == 0 && getKeyAction(code) == Canvas.KEY_NUM5) {
            choose();
        }
    }

    /**
     * The first item whose index matches, or that is marked *, applies, so a * item shadows any
     * items listed after it.
     */
    private static Object[] item(int menuId, int index) {
        Vector v = menuItems[menuId];
        for (int i = 0; v != null && i < v.size(); i++) {
            Object[] item = (Object[]) v.elementAt(i);
            int at = ((int[]) item[0])[0];
            if (at == index || at == -1) return item;
        }
        return null;
    }

    /** The selected menu item's command, then its route. */
    private static void choose() {
        // Nothing happens when the item or its values are missing, or when values[1] is 1.
        if (!listener.isMenuSelectable(screen)) return;
        int index = menu.getSelectedIndex();
        int[] values = menu.getValues(index);
        Object[] item = item(screen, index);
        if (item == null || values == null || values[1] == 1) return;
        int cmd = ((int[]) item[0])[4];
        // A negative command skips onMenuAction, but the route is still followed.
        if (cmd >= 0) listener.onMenuAction(screen, cmd);
        follow((String) item[1], 0);
    }

    private static void back() {
        // direction 1 tells releaseScreens the move goes backward; a null route does nothing
        // because split yields no terms.
        follow(backRoute[screen], 1);
    }

    private static void command(int cmd) {
        // A command without an on line goes to onNoOp and is not reported through onMenuAction.
        String route = (String) onRoutes.get(screen + " " + cmd);
        if (route == null) {
            listener.onNoOp(cmd, screen);
            return;
        }
        listener.onMenuAction(screen, cmd);
        follow(route, 0);
    }

    /**
     * A route is a list of terms, the first whose guards hold is taken. A term is
     * [guard:]...[!command>]target; a guard is a condition id (isCommandEnabled) or ^S (the screen
     * before this one was S); a target is a screen S, S@F (entered as from F), =NAME (a named route)
     * or . (stay: the menu is refreshed).
     */
    private static void follow(String route, int direction) {
        // For example, "5:^12:30 31" goes to 30 when condition 5 holds and the previous screen was
        // 12, and to 31 otherwise; "!7>." runs command 7 and then refreshes the menu.
        String[] terms = split(route, ' ');
        for (int i = 0; i < terms.length; i++) {
            String t = terms[i];
            boolean ok = true;
            // Guards are peeled from the left until one fails or no ':' remains; the test c > 0
            // also stops at a leading ':'.
            for (int c = t.indexOf(':'); ok && c > 0; c = t.indexOf(':')) {
                String guard = t.substring(0, c);
                t = t.substring(c + 1);
                ok = guard.charAt(0) == '^' ? previous == number(guard.substring(1)) : listener.isCommandEnabled(number(guard));
            }
            if (!ok) continue;
            // An optional !N> prefix runs command N on the current screen before the target is
            // taken.
            if (t.charAt(0) == '!') {
                int gt = t.indexOf('>');
                listener.onMenuAction(screen, number(t.substring(1, gt)));
                t = t.substring(gt + 1);
            }
            if (t.charAt(0) == '=') {
                // A named route recurses with the same direction; an unknown name yields null,
                // which follows nothing.
                follow((String) routes.get(t.substring(1)), direction);
            } else if (t.equals(".")) {
                if (menu != null) listener.populateMenu(screen, menu, 2);
            } else {
                int at = t.indexOf('@');
                int target = number(at < 0 ? t : t.substring(0, at));
                // Without @ the current screen becomes the from screen; for example, "8@3" enters
                // 8 as if coming from 3.
                go(target, at < 0 ? screen : number(t.substring(at + 1)), direction);
            }
            // Only the first term whose guards all hold is used; if none holds, nothing happens.
            return;
        }
    }

    private static void go(int target, int from, int direction) {
        // The outgoing screen is released first; leaving screen 24 or 25 for any screen outside
        // that pair also sends event 4.
        if (screen >= 0) {
            listener.releaseScreens(screen, direction);
            if ((screen == 24 || screen == 25) && target != 24 && target != 25) {
                listener.onStateEvent(4, screen);
            }
        }
        // Soft keys are cleared so the new screen has none until enter or buildMenu assigns them.
        previous = screen;
        fromScreen = from;
        screen = target;
        menu = null;
        phase = 0;
        for (int i = 0; i < softkeys.length; i++) {
            softkeys[i] = -1;
        }
        // Menu screens are built at once, with no load phases; all other screens go through
        // loading.
        if (menuDefs[target] != null) {
            buildMenu(target);
        } else {
            loading = true;
            // Screen mode 0 runs all phases within this call and enters at once; any other mode
            // leaves loading set, so step runs one phase per update while the progress bar is
            // painted.
            if (listener.getScreenMode(target) == 0) {
                // no progress to show: loaded at once
                while (phase < phases[target]) {
                    listener.onScreenTransition(target, phase++);
                }
                enter();
            }
        }
    }

    private static void enter() {
        loading = false;
        int[] k = keys[screen];
        int[] alt = altKeys[screen];
        // The alternative keys replace the screen's own pair only when both conditions hold.
        if (alt != null && listener.isCommandEnabled(alt[0]) && listener.isCommandEnabled(alt[1])) {
            k = new int[] {alt[2], alt[3]};
        }
        if (k != null) {
            softkeys[0] = k[0];
            softkeys[1] = k[1];
        }
        // A screen that is not a menu passes null as the menu to setState.
        listener.setState(fromScreen, screen, null);
    }

    private static void buildMenu(int id) {
        int[] def = menuDefs[id];
        // The presenter comes from the MIDlet and is cast to Menu.
        Menu r = (Menu) GameCanvasMidlet.getInstance().createPresenter();
        Vector items = menuItems[id];
        // The flow's flags are ORed with the listener's own flags for this id; the count and line
        // flags follow.
        listener.drawItem(id, r, def[3] | listener.getFlags(id), def[5], def[4]);
        // A negative title id means no label is drawn.
        if (def[0] >= 0) {
            if (def[1] == 1) {
                listener.drawLabelWithImage(id, r, getString(def[0]), null, 0);
            } else {
                listener.drawLabelWithText(id, r, getString(def[0]), null, 0);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            int[] d = (int[]) item[0];
            int index = d[0];
            // Items with index * are never drawn and serve only to supply commands and routes;
            // optional items are drawn only when isOptionVisible returns true.
            if (index < 0 || (d[5] == 1 && !listener.isOptionVisible(id, index))) continue;
            String text = listener.getText(id, d[2], index);
            // The kind letter picks the drawing call: s for a stat item, p for a pair with a
            // second text, d for a detail item, and any other letter for a plain selectable item.
            switch (d[1]) {
                case 's':
                    listener.drawStatItem(id, r, index, text, null, null, d[4], 5, 0);
                    break;
                case 'p':
                    listener.drawPairItem(id, r, index, d[4], text, listener.getText(id, d[3], index), null, null, 0, 0);
                    break;
                case 'd':
                    listener.drawDetailItem(id, r, index, text, null, null,
                            new String[] {getLanguages()[language][0]}, null, null, d[4]);
                    break;
                default:
                    listener.drawSelectableItem(id, r, index, d[4], text, null, null, d[4]);
            }
        }
        r.setStyle(def[2]);
        listener.setItemSpacing(id, r, def[6]);
        listener.setItemSize(id, r, getWidth(), getHeight());
        // populateMenu runs with 1 before layout and with 2 after it; 2 is also the refresh that
        // '.' routes and value changes use.
        listener.populateMenu(id, r, 1);
        listener.layoutItem(id, r);
        listener.populateMenu(id, r, 2);
        menu = r;
        // Select is bound only when bit 0 of the flags is set and the menu is selectable; back is
        // bound only when the menu has a back route.
        if ((def[3] & 1) != 0 && listener.isMenuSelectable(id)) softkeys[0] = selectKey;
        if (backRoute[id] != null) softkeys[1] = backKey;
        // menu is assigned before setState, so the listener already sees this menu as current.
        listener.setState(fromScreen, id, r);
    }
}
