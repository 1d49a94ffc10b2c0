/*
 * Checks BrickPileScreen's score-to-level thresholds, the level chooser on screen 36 and the
 * animated score count-up on screen 35. The count-up test records the sequence of phase values and
 * how long one phase lasts, using 25 ms ticks.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BrickPileScreenTest {
    private final WallScreen screens = Support.screens();
    private final Graphics g = Image.createImage(Engine.getWidth(), Engine.getHeight()).getGraphics();

    @Test
    public void levelsFollowTheThresholds() {
        assertEquals(0, BrickPileScreen.levelForScore(0));
        assertEquals(0, BrickPileScreen.levelForScore(199));
        assertEquals(1, BrickPileScreen.levelForScore(200));
        assertEquals(2, BrickPileScreen.levelForScore(450));
        assertEquals(15, BrickPileScreen.levelForScore(100000));
        // A negative score maps to Integer.MAX_VALUE rather than to level 0.
        assertEquals(Integer.MAX_VALUE, BrickPileScreen.levelForScore(-1));
    }

    @Test
    public void levelChoiceWrapsAndTheSoftKeyGoesBack() throws Exception {
        screens.onScreenTransition(36, 0);
        screens.setState(0, 36, null);
        // selectedLevel is private and static, so it is read by reflection with a null target.
        BrickPileScreen.startLevel(true, 0);
        Field selected = BrickPileScreen.class.getDeclaredField("selectedLevel");
        selected.setAccessible(true);
        screens.handleKey(36, 52, 0);
        // Left from level 0 wraps to 14.
        assertEquals(14, selected.getInt(null));
        screens.paintState(36, g);
        screens.handleKey(36, 54, 0);
        assertEquals(0, selected.getInt(null));
        screens.paintState(36, g);
        screens.handleKey(36, 5, 3);
        assertEquals(-3, screens.runFrame(36, 25));
        screens.releaseScreens(36, 0);
    }

    @Test
    public void pendingScoreCountsUpThroughTwoLevelUps() {
        screens.onScreenTransition(35, 0);
        screens.setState(0, 35, null);
        // With 150 points and 300 pending, the count-up ends at 450. It passes the thresholds at
        // 200 (level 1) and 450 (level 2), so the pile is stacked twice.
        BrickPileScreen.score = 150;
        BrickPileScreen.level = 0;
        BrickPileScreen.stackCount = 0;
        BrickPileScreen.pendingScore = 300;
        // phases in order, and how many 25 ms ticks each visit lasted
        StringBuffer phases = new StringBuffer();
        StringBuffer holds = new StringBuffer();
        int last = -1, ticks = 0;
        // The 1000-tick cap stops the loop if PHASE_STACK_ENDED is never reached.
        for (int i = 0; i < 1000 && BrickPileScreen.phase != BrickPileScreen.PHASE_STACK_ENDED; i++) {
            assertEquals(-1, screens.runFrame(35, 25));
            screens.paintState(35, g);
            // On each phase change the previous visit's tick count is kept, but only when that
            // visit was PHASE_STACK_BRICK_UP. The tick on which the change happened counts toward
            // the new phase.
            if (BrickPileScreen.phase != last) {
                if (last == BrickPileScreen.PHASE_STACK_BRICK_UP) {
                    holds.append(ticks).append(' ');
                }
                last = BrickPileScreen.phase;
                phases.append(last);
                ticks = 0;
            }
            ticks++;
        }
        // Phases 2 to 5 repeat once per level-up, and 6 ends the run.
        assertEquals("12345234526", phases.toString());
        // the full pile is held 500 ms before each slide
        assertEquals("20 20 ", holds.toString());
        assertEquals(2, BrickPileScreen.stackCount);
        assertEquals(450, BrickPileScreen.score);
        assertEquals(0, BrickPileScreen.pendingScore);
        screens.handleKey(35, 14, 3);
        assertEquals(14, screens.runFrame(35, 25));
        screens.releaseScreens(35, 0);
    }
}
