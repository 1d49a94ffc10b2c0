/*
 * Tests BriefingScreen's action table without a full WallScreen. Each case starts the screen,
 * sends at most one event and returns the first update(16). The test sets the static font, view
 * size, selected level and labels itself before ensureResources.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** BriefingScreen's action table: start(subType, mode), an event, then update. */
public class BriefingScreenTest {
    private static final int FIRE = 53, NONE = -1;
    private BriefingScreen briefing;

    @Before
    public void setUp() throws Exception {
        Support.init();
        WallScreen.smallFont = new FontPainter(null, null, Font.getDefaultFont(), 0, -1);
        GameState.setViewSize(176, 220);
        GameState.selectedLevel = 1;
        SceneRenderer.loadLabels();
        briefing = new BriefingScreen();
        briefing.ensureResources();
    }

    /** type 0: a key press; type 3: a soft key id. */
    private int action(int mode, int subType, int event, int type) {
        // action takes mode before subType, but start takes them the other way round.
        briefing.start(subType, mode);
        if (event != NONE) {
            briefing.onEvent(event, type);
        }
        return briefing.update(16);
    }

    @Test
    public void fireLeadsToEachModesStart() {
        assertEquals(10, action(1, 0, FIRE, 0));
        assertEquals(11, action(1, 3, FIRE, 0));
        assertEquals(6, action(1, 1, FIRE, 0));
        assertEquals(8, action(2, 0, FIRE, 0));
        assertEquals(9, action(2, 3, FIRE, 0));
        assertEquals(6, action(2, 4, FIRE, 0));
        assertEquals(12, action(3, 0, FIRE, 0));
        assertEquals(13, action(4, 0, FIRE, 0));
        assertEquals(5, action(3, 2, FIRE, 0));
    }

    @Test
    public void softKeysAndNoEvent() {
        assertEquals(7, action(2, 0, 13, 3));
        assertEquals(9, action(2, 1, 14, 3));
        assertEquals(8, action(2, 1, 37, 3));
        // In mode 1 soft key 37 has no action, so update returns -1.
        assertEquals(-1, action(1, 0, 37, 3));
        assertEquals(-1, action(1, 0, NONE, 0));
        // Fire with type 1 is not a key press and is ignored.
        assertEquals(-1, action(1, 0, FIRE, 1));
    }

    @Test
    public void savedQuitTypesItsMessageThenStillSaves() {
        briefing.start(5, 2);
        // 20 s of 50 ms updates all return -1, so typing out the message never ends the screen by
        // itself. Soft key 1 afterwards still returns 5.
        for (int t = 0; t < 20000; t += 50) {
            assertEquals(-1, briefing.update(50));
        }
        briefing.onEvent(1, 3);
        assertEquals(5, briefing.update(50));
    }
}
