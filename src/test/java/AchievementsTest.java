/*
 * Drives the achievement screens through WallScreen's listener calls: screen 34 browses the list
 * and screen 33 shows a pending unlock. A separate test checks number grouping. Achievements and
 * GameState are static and shared between tests, so the pending test puts back what it changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AchievementsTest {
    private final WallScreen screens = Support.screens();
    private final Graphics g = Image.createImage(Engine.getWidth(), Engine.getHeight()).getGraphics();

    @Test
    public void browsingWrapsAtBothEnds() {
        // Screen 34 is opened the way a menu would open it: the menu action first, then setState.
        screens.onMenuAction(0, 34);
        screens.setState(0, 34, null);
        // 52 is the left code (Engine.getKeyAction(-3)). One step back from entry 0 wraps to the
        // last entry.
        screens.handleKey(34, 52, 0);
        assertEquals(Achievements.ACHIEVEMENT_DEFS.length - 1, Achievements.selectedIndex);
        screens.paintState(34, g);
        // Right (54) from the last entry wraps back to 0.
        screens.handleKey(34, 54, 0);
        assertEquals(0, Achievements.selectedIndex);
        screens.paintState(34, g);
        screens.handleKey(34, 5, 3);
        assertEquals(-3, screens.runFrame(34, 25));
    }

    @Test
    public void thePendingOneIsShownOnceThenTheScreenGoesOn() {
        Achievements.clearPending();
        // Row 9 must still be locked for findCompletable to pick it.
        Achievements.unlocked[9] = 0;
        GameState.destroyedCount = 100;
        // row 9: {3, 100} needs 100 destroyed, in any mode
        assertEquals(9, Achievements.findCompletable(3));
        assertTrue(Achievements.hasPending());
        // Entering screen 33 takes the pending achievement, so hasPending turns false.
        screens.setState(0, 33, null);
        assertFalse(Achievements.hasPending());
        screens.paintState(33, g);
        screens.handleKey(33, 53, 0);
        assertEquals(16, screens.runFrame(33, 25));
        // Restores the statics so later tests start from a locked row and no destroyed count.
        Achievements.unlocked[9] = 0;
        GameState.destroyedCount = 0;
    }

    @Test
    public void numbersAreGroupedInThrees() {
        // The separator must be loaded before formatNumber groups digits.
        Achievements.loadSeparator();
        assertEquals("999", Achievements.formatNumber(999));
        assertEquals("1,000", Achievements.formatNumber(1000));
        assertEquals("123,456", Achievements.formatNumber(123456));
        assertEquals("2,147,483,647", Achievements.formatNumber(Integer.MAX_VALUE));
        // Negative numbers come back ungrouped: -5000 stays "-5000", not "-5,000".
        assertEquals("-5000", Achievements.formatNumber(-5000));
    }
}
