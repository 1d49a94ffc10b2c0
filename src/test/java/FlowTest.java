import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Walks through the real flow data (/flow.txt) with a listener that answers as told. */
public class FlowTest {

    static class Listener implements ScreenListener {
        boolean[] cond = new boolean[64];
        int result = -1;
        int from;
        Vector screens = new Vector();
        Vector commands = new Vector();

        public void setState(int screenID, int menuID, Menu screenMenu) {
            from = screenID;
            screens.addElement(new Integer(menuID));
        }
        public int runFrame(int state, int deltaTime) {
            int r = result;
            result = -1;
            return r;
        }
        public void onMenuAction(int menuID, int command) { commands.addElement(new Integer(command)); }
        public boolean isCommandEnabled(int commandID) { return cond[commandID]; }
        public void drawItem(int screenID, Menu r, int flags, int width, int lineFlags) {
            r.configure(flags, width, lineFlags);
            if (screenID == 6) r.insertItem(0, 0, "lang", null, 43);
        }
        public void drawSelectableItem(int screenID, Menu r, int itemID, int flags, String param, MeshData mesh, Image[] icons, int lineFlags) {
            r.insertItem(itemID, flags, param, icons, lineFlags);
        }
        public void drawStatItem(int screenID, Menu r, int itemID, String label, MeshData arg3, Image[] icons, int flags, int width, int flags2) {
            r.setStatItem(itemID, label, icons, flags, width, flags2);
        }
        public void layoutItem(int screenID, Menu r) { r.setBounds(0, 0, 176, 220); }
        public String getText(int menuID, int itemID, int i) { return "" + itemID; }
        public boolean isMenuSelectable(int menuID) { return true; }
        public boolean isOptionVisible(int screenID, int optionID) { return true; }
        public int getScreenMode(int state) { return 0; }
        public void onShow() {}
        public void paintState(int state, Graphics g) {}
        public void handleKey(int code, int keyCode, int mask) {}
        public void paintWithBackdrop(int state, Graphics g, Menu d3dScreen) {}
        public void populateMenu(int menuID, Menu subMenu, int i) {}
        public int getInputMode(int attr) { return 0; }
        public void onNoOp(int action, int state) {}
        public void onStateEvent(int eventID, int menuID) {}
        public int getFlags(int screenID) { return 0; }
        public void onFocusChanged(int menuID, boolean lostFocus) {}
        public void onScreenTransition(int screenID, int phase) {}
        public void releaseScreens(int state, int direction) {}
        public void markKeyIgnored() {}
        public void drawLabelWithImage(int screenID, Menu r, String title, MeshData icon, int flags) {}
        public void drawLabelWithText(int screenID, Menu r, String bodyText, Image arg, int flags) {}
        public void setItemSize(int itemID, Menu r, int width, int height) {}
        public void drawDetailItem(int screenID, Menu r, int itemID, String label, MeshData arg3, Image[] leftIcons, String[] rightLabels, MeshData rightIcon, Image[] rightImages, int flags) {
            r.insertItem(itemID, flags, label, null, flags);
        }
        public void drawPairItem(int screenID, Menu r, int itemID, int width, String leftLabel, String rightLabel, MeshData arg4, Image[] flags, int width2, int lineFlags) {
            r.setPairItem(itemID, width, leftLabel, rightLabel, flags, width2, lineFlags);
        }
        public void setItemSpacing(int screenID, Menu r, int spacing) {}
        public boolean shouldDrawBackground(int screenID) { return false; }
        public void drawHealthBar(Graphics g, int progress, int state) {}
    }

    Listener l;

    @Before
    public void startAtMainMenu() {
        Support.init();
        l = new Listener();
        l.cond[45] = true;
        Engine.initialize();
        Engine.start(l);
        frame(-2); // splash 24 ends: no language, sound question 5
        choose(0); // command 41, then loading 25 (not the first run)
        frame(-2);
        assertScreens(new int[] {24, 5, 25, 0});
        l.screens.removeAllElements();
    }

    void frame(int result) {
        l.result = result;
        Engine.update(25);
    }

    void choose(int item) {
        Engine.menu.selectItem(item, 0);
        Engine.keyEvent(-5, 0);
    }

    void assertScreens(int[] expected) {
        assertEquals(expected.length, l.screens.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("step " + i, expected[i], ((Integer) l.screens.elementAt(i)).intValue());
        }
    }

    @Test
    public void firstRunAsksLanguageAndShowsIntro() {
        l.cond[43] = l.cond[45] = l.cond[48] = true;
        Engine.start(l);
        l.screens.removeAllElements();
        frame(-2);
        choose(0); // the language
        choose(1); // command 42: sound off
        frame(-2); // the intro ends
        assertScreens(new int[] {6, 5, 37, 0});
        assertEquals(new Integer(43), l.commands.elementAt(1));
    }

    @Test
    public void settingsChangeVolumeAndGoBack() {
        choose(11);
        Engine.menu.selectItem(0, 0);
        Engine.keyEvent(-4, 0); // right: the volume item runs command 35
        assertEquals(new Integer(35), l.commands.lastElement());
        Engine.keyEvent(5, 3); // the back soft key
        assertScreens(new int[] {3, 0});
        assertEquals(11, Engine.menu.getSelectedIndex());
    }

    @Test
    public void levelModeGoesThroughToggleAndBriefingIntoGame() {
        l.cond[53] = true;
        choose(2);
        choose(0); // toggle on: command 28
        frame(10); // briefing action: new level game
        assertScreens(new int[] {4, 42, 31});
        assertEquals("[41, 28, 10]", l.commands.toString());
    }

    @Test
    public void pauseResumesOrQuits() {
        l.cond[53] = true;
        choose(2);
        choose(0);
        frame(10);
        frame(17);
        Engine.keyEvent(5, 3); // back from the pause menu resumes
        frame(17);
        choose(2); // quit
        assertScreens(new int[] {4, 42, 31, 17, 31, 17, 0});
        assertEquals("[41, 28, 10, 17, 22, 17, 27]", l.commands.toString());
    }

    @Test
    public void afterGameChainReachesNextLevelBriefing() {
        l.cond[53] = true;
        choose(2);
        choose(0);
        frame(10);
        l.cond[52] = true;
        frame(19); // level cleared
        assertEquals(52, l.from);
        frame(6);
        l.cond[50] = true;
        frame(14); // the progress pile ends: a pending achievement
        l.cond[50] = false;
        l.cond[54] = true;
        frame(16); // no more pending: the unlocks
        frame(15); // level mode goes on: command 4, the continue briefing
        frame(11);
        assertScreens(new int[] {4, 42, 31, 42, 35, 33, 38, 42, 31});
        assertEquals("[41, 28, 10, 19, 6, 14, 16, 15, 4, 11]", l.commands.toString());
    }
}
