import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Walks the screen flow (/flow.txt) as the program joins it: Engine drives WallScreen by keys and frames. */
public class FlowTest {
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
    private final Vector seen = new Vector();
    private Graphics g;

    @Before
    public void noRecords() {
        Support.init();
        g = Image.createImage(Engine.getWidth(), Engine.getHeight()).getGraphics();
        String[] stores = {"wallrs", "settings", "options", "scores"};
        for (int i = 0; i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
            }
        }
    }

    /** The app started as WallApplet's first frame starts it: records loaded, the splash 24 loading. */
    private void start() {
        Engine.initialize();
        Engine.start(new DCWall3D(Support.applet).screen);
        seen.removeAllElements();
        frames();
    }

    /** Frames enough to load a screen; each screen entered is noted. */
    private void frames() {
        for (int i = 0; i < 15; i++) {
            Engine.update(25);
            note();
        }
    }

    private void note() {
        Integer s = new Integer(Engine.screen);
        if (seen.isEmpty() || !seen.lastElement().equals(s)) {
            seen.addElement(s);
        }
    }

    /** A key press (type 0) or a soft key (type 3, the key's id), then frames. */
    private void key(int code, int type) {
        Engine.keyEvent(code, type);
        note();
        frames();
    }

    private void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code, 0);
        }
    }

    /** Fire until the screen is reached (the after-game screens in between end on fire). */
    private void fireUntil(int screen) {
        for (int i = 0; i < 20 && Engine.screen != screen; i++) {
            key(FIRE, 0);
        }
        assertEquals(screen, Engine.screen);
    }

    private void toMainMenu() {
        start();
        fireUntil(0);
    }

    /** Lets a game's end reach WallScreen's next frame, as time passes in play. */
    private void endGame(int code) {
        assertEquals(code, GameStatePlayTest.run(600));
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
        frames();
    }

    private void loseAllLives() {
        GameState.currentLives = 1;
        GameStatePlayTest.loseBall();
    }

    private static String briefingText() throws Exception {
        Field lines = BriefingScreen.class.getDeclaredField("lines");
        lines.setAccessible(true);
        StringBuffer text = new StringBuffer();
        String[] all = (String[]) lines.get(WallScreen.statsScreen);
        for (int i = 0; i < all.length; i++) {
            text.append(all[i]);
        }
        return text.toString();
    }

    @Test
    public void theIntroShowsAHintWhileLoadingOnlyToAReturningPlayer() {
        start();
        fireUntil(5); // the splash, then two languages: the language question 6, then the sound question
        Engine.keyEvent(FIRE, 0); // sound on: the intro 37 loads
        Engine.update(25);
        Engine.paint(g);
        assertNull(Achievements.hintLines);
        fireUntil(0); // the intro skipped: this first time the message 25, then the main menu
        assertEquals("[24, 6, 5, 37, 25, 0]", seen.toString());

        start();
        fireUntil(5);
        Engine.keyEvent(FIRE, 0);
        Engine.update(25);
        Engine.paint(g);
        assertNotNull(Achievements.hintLines);
        fireUntil(0);
        assertEquals("[24, 5, 37, 0]", seen.toString());
    }

    @Test
    public void theMainMenuOpensOnItemOneAndOption5ShowsTheCharacterScreen() throws Exception {
        toMainMenu();
        assertEquals(1, Engine.menu.getSelectedIndex());
        keys(DOWN, 4); // past the locked items 4 and 5: the statistics
        key(FIRE, 0);
        key(5, 3); // back
        assertEquals(1, Engine.menu.getSelectedIndex());
        key(FIRE, 0); // the character screen, then fire ends it
        key(FIRE, 0);
        assertEquals("[24, 6, 5, 37, 25, 0, 11, 0, 27, 0]", seen.toString());
        // the main menu's music plays again
        Field music = Engine.class.getDeclaredField("music");
        music.setAccessible(true);
        assertNotNull(music.get(null));

        Attributes properties = Support.jad.getMainAttributes();
        properties.remove(new Attributes.Name("Option-5"));
        try {
            toMainMenu();
            assertNull(Engine.menu.getValues(1));
            assertNull(Engine.menu.getValues(8));
            assertEquals(2, Engine.menu.getSelectedIndex());
        } finally {
            properties.putValue("Option-5", "1");
        }
    }

    @Test
    public void settingsChangeTheVolumeAndGoBack() {
        toMainMenu();
        keys(UP, 5); // wrapping round through 0, 15, 14 and 13: settings 11
        assertEquals(11, Engine.menu.getSelectedIndex());
        key(FIRE, 0);
        int volume = Engine.getVolume();
        key(RIGHT, 0);
        assertEquals(volume + 1, Engine.getVolume());
        key(5, 3);
        assertEquals(3, ((Integer) seen.elementAt(seen.size() - 2)).intValue());
        assertEquals(0, Engine.screen);
    }

    @Test
    public void levelModePausesResumesAndItsGameOverBriefsThenGoesOn() throws Exception {
        toMainMenu();
        key(DOWN, 0);
        key(FIRE, 0); // level mode: the toggle question 4
        key(FIRE, 0); // toggle on (command 28): the briefing 42
        key(FIRE, 0); // a new level game 31
        assertEquals(1, Engine.getSoftkey(0));
        key(1, 3); // the pause soft key
        endGame(4);
        key(5, 3); // back from the pause menu 17 resumes
        assertEquals(31, Engine.screen);

        loseAllLives();
        endGame(5);
        assertEquals(42, Engine.screen);
        assertTrue(briefingText().length() > 0);
        key(FIRE, 0); // progress, achievements, unlocks: the next briefing
        fireUntil(42);
        key(FIRE, 0);
        assertEquals(31, Engine.screen);
        // the pending achievements 33 and the unlocks 38 show when there are any
        String walk = seen.toString();
        assertTrue(walk, walk.startsWith("[24, 6, 5, 37, 25, 0, 4, 42, 31, 17, 31, 42, 35") && walk.endsWith(", 42, 31]"));
    }

    @Test
    public void eachEndlessEndBriefsAndAContinueKeepsTheRunsScore() throws Exception {
        toMainMenu();
        keys(DOWN, 2);
        key(FIRE, 0); // endless: the toggle question 9
        key(FIRE, 0); // the briefing 42
        key(FIRE, 0); // a new run (command 8)
        assertEquals(4, WallScreen.health);
        GameState.currentScore = 400;
        loseAllLives();
        endGame(5); // lives out with health left: the briefing that offers the continue
        assertTrue(briefingText().length() > 0);
        key(FIRE, 0); // continue (command 9)
        assertEquals(31, Engine.screen);
        assertEquals(400, GameState.currentScore);
        assertEquals(3, WallScreen.health);
        assertEquals(5, GameState.currentLives);

        loseAllLives();
        endGame(5);
        key(37, 3); // restart: a new run
        assertEquals(0, GameState.currentScore);
        assertEquals(4, WallScreen.health);

        GameStatePlayTest.shootAt(GameStatePlayTest.only(0));
        endGame(6); // the stage cleared
        assertEquals(42, Engine.screen);
        assertTrue(briefingText().length() > 0);
        key(FIRE, 0); // through the after-game screens to the continue briefing
        fireUntil(42);
        key(FIRE, 0);
        assertEquals(1, GameState.stage);

        WallScreen.health = 0;
        loseAllLives();
        endGame(7); // no health left: the run is over
        assertEquals(42, Engine.screen);
        assertTrue(briefingText().length() > 0);
        fireUntil(0);
    }
}
