/*
 * Catches, fires and times out the items of a level-mode game, checking the counters each one
 * moves. Every test starts from GameStatePlayTest's reset and a level game already in play, so all
 * of them share GameState's static fields. Items are caught through catchItem, and key 53 uses
 * them. With the ball held after a start, the first press of key 53 launches the ball, as
 * theKeysMoveThePaddleAndFireLaunches shows, and only a later press uses the current slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Items caught and used, the timed effects and the counters they move. */
public class GameStateItemsTest {

    @Before
    public void setUp() {
        // Reuses the other test's reset, so progress, cheats and pending achievements are cleared
        // before command 4 and briefing command 10 start a level game that is in PH_PLAY.
        new GameStatePlayTest().setUp();
        GameStatePlayTest.start(4, 10);
    }

    /** Drops an item onto the paddle and lets it be caught. */
    static void catchItem(int kind) {
        // The item falls from 10 units above PADDLE_Y at the paddle's centre, which is its x
        // (index 4) plus half its width (index 14).
        int[] paddle = GameState.bumpers[0];
        GameState.dropItem(paddle[4] + paddle[14] / 2, GameState.PADDLE_Y - 10, kind);
        // Two 25 ms ticks are enough for it to land on the paddle and be caught.
        GameStatePlayTest.run(2);
    }

    @Test
    public void aCaughtRocketIsFiredWithFireAndBreaksBricks() {
        catchItem(11);
        assertEquals(1, GameState.collectedCount);
        assertTrue(GameState.enabled[11]);
        // The caught rocket becomes the current slot, the one the next fire press uses.
        assertEquals(11, GameState.slotAt(GameState.rotation));
        // the aim line runs from the paddle to the first brick above it
        assertTrue(GameState.flares[0][3] > 0 && GameState.flares[0][3] < GameState.PADDLE_Y);
        // This press only launches the held ball, so flare 0 stays idle.
        GameState.keyEvent(53, 0);
        assertEquals(0, GameState.flares[0][0]);
        GameState.keyEvent(53, 0);
        assertEquals(1, GameState.flares[0][0]);
        assertEquals(1, GameState.shotsFired);
        // Firing the rocket uses it up, and the shot is counted once in shotsFired.
        assertFalse(GameState.enabled[11]);
        // In 20 ticks (500 ms) the rocket reaches the bricks, counts as a hit and destroys at
        // least one of them.
        GameStatePlayTest.run(20);
        assertEquals(0, GameState.flares[0][0]);
        assertEquals(1, GameState.shotsHit);
        assertTrue(GameState.thirdPowerUpCount > 0);
        assertTrue(GameState.destroyedCount > 0);
    }

    @Test
    public void timedItemsRunOutAndInstantOnesActAtOnce() {
        // The paddle's width before any item, for comparing against after item 21 and then item
        // 18.
        int width = GameState.bumpers[0][14];
        catchItem(21);
        assertTrue(GameState.hasItem(21));
        assertTrue(GameState.bumpers[0][14] > width);
        // Item 18 ends item 21's effect and leaves the paddle narrower than it started, so the two
        // effects don't stack.
        catchItem(18);
        assertFalse(GameState.hasItem(21));
        assertTrue(GameState.bumpers[0][14] < width);

        int lives = GameState.currentLives;
        catchItem(0);
        assertEquals(lives + 1, GameState.currentLives);
        assertEquals(1, GameState.restoreCount);

        catchItem(4);
        // Ball slots 1 and 2 become active beside slot 0.
        assertTrue(GameState.lanes[1][1] != 0 && GameState.lanes[2][1] != 0);

        catchItem(2);
        assertTrue(GameState.flashTime > 0);
        // Five items have been caught: 21, 18, 0, 4 and 2.
        assertEquals(5, GameState.collectedCount);
        // With 50 ms left, two ticks of 25 ms bring the timer to 0, so the flash and the item end
        // together.
        GameState.effectTime[2] = 50;
        GameStatePlayTest.run(2);
        assertEquals(0, GameState.flashTime);
        assertFalse(GameState.hasItem(2));
    }

    @Test
    public void theFireballGoesThroughWhatItBreaks() {
        catchItem(2);
        Unit unit = GameStatePlayTest.only(0);
        // Raised from the 1 that only() sets, so destroying the brick does not clear the board and
        // end play.
        GameState.remaining = 2;
        GameStatePlayTest.shootAt(unit);
        GameStatePlayTest.run(15);
        assertFalse(unit.active);
        // The ball is still moving up after destroying the brick, so the fireball passed through
        // it instead of bouncing.
        assertTrue(GameState.lanes[0][7] < 0);
        assertEquals(1, GameState.firstPowerUpCount);
    }

    @Test
    public void theLaserAndTheShockwaveHitTheBoard() {
        // the wings keep the ball in play
        catchItem(7);
        catchItem(13);
        catchItem(10);
        GameState.keyEvent(53, 0);
        // the current slot is the first item caught
        GameState.keyEvent(53, 0);
        // One tick after the laser is used, its beam is on.
        GameStatePlayTest.run(1);
        assertEquals(1, GameState.spotlights[0][0]);
        // After 80 more ticks (2000 ms) the beam has ended.
        GameStatePlayTest.run(80);
        assertEquals(0, GameState.spotlights[0][0]);
        // one shot, one hit, however many bricks the beam burned
        assertTrue(GameState.secondPowerUpCount > 1);
        assertEquals(1, GameState.shotsFired);
        assertEquals(1, GameState.shotsHit);

        // Using the laser moves the rotation on to the shockwave, item 10.
        assertEquals(10, GameState.slotAt(GameState.rotation));
        GameState.keyEvent(53, 0);
        assertEquals(1600, GameState.dimTime);
        // 70 ticks make 1750 ms, more than the 1600 ms set, so the dimming ends.
        GameStatePlayTest.run(70);
        assertEquals(0, GameState.dimTime);
        assertTrue(GameState.fourthPowerUpCount > 0);
    }

    @Test
    public void theMagnetPullsTheBallBackAndTheGuideShowsItsPath() {
        catchItem(7);
        catchItem(15);
        catchItem(12);
        // Launches the ball, then 20 ticks move it away from the paddle before the magnet is used.
        GameState.keyEvent(53, 0);
        GameStatePlayTest.run(20);
        GameState.keyEvent(53, 0);
        GameStatePlayTest.run(1);
        assertEquals(1, GameState.beams[0][0]);
        GameStatePlayTest.run(40);
        assertEquals(0, GameState.beams[0][0]);
        // When the magnet's beam ends, the ball is held on the paddle again.
        assertTrue(GameState.held[0]);

        // The first press launches the held ball again, and the second uses the guide.
        GameState.keyEvent(53, 0);
        GameState.keyEvent(53, 0);
        GameStatePlayTest.run(1);
        assertEquals(1, GameState.markers[0][3]);
        // The guide's marker lies above the ball's y (ball index 5), on the path ahead of it.
        assertTrue(GameState.markers[0][1] < GameState.lanes[0][5]);
    }

    @Test
    public void fiveBricksInARowAreACombo() {
        // Index 7 of the board's stageData row is the unitList index of its first brick, as only()
        // also uses it.
        int first = GameState.stageData[GameState.stageIndex][7];
        for (int index = first; index < first + 5; index++) {
            // Calling hitUnit directly, with no ball in flight, destroys each of five bricks in a
            // row.
            GameState.hitUnit(index, GameState.HIT_BALL);
        }
        assertEquals(1, GameState.comboCount);
        assertEquals(5, GameState.destroyedCount);
    }
}
