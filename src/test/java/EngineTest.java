import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EngineTest {

    @Test
    public void formatFillsNumberedPlaceholdersAndKeepsBackslashN() {
        assertEquals("a 7\\nb x 7 {2}", Engine.format("a {0}\\nb {1} {0} {2}", new String[] {"7", "x"}));
        assertEquals("{x} {", Engine.format("{x} {", new String[] {"1"}));
    }

    @Test
    public void arrowsAndFireBecomeDigitCodesOthersPass() {
        // MicroEmulator's UP, DOWN, LEFT, RIGHT, FIRE
        assertEquals(50, Engine.getKeyAction(-1));
        assertEquals(56, Engine.getKeyAction(-2));
        assertEquals(52, Engine.getKeyAction(-3));
        assertEquals(54, Engine.getKeyAction(-4));
        assertEquals(53, Engine.getKeyAction(-5));
        assertEquals(55, Engine.getKeyAction(55));
        assertEquals(53, Engine.getKeyAction(53));
        assertEquals(-6, Engine.getKeyAction(-6));
        assertEquals(35, Engine.getKeyAction(35));
    }

    @Test
    public void aPausedGameResumesOnThePauseMenuWhereItWas() {
        WallScreen screens = Support.screens();
        WallApplet applet = Support.applet;
        GameStatePlayTest.screens = screens;
        GameStatePlayTest.start(4, 10);
        GameStatePlayTest.run(200);
        int score = GameState.currentScore, lives = GameState.currentLives, x = GameState.lanes[0][4];
        applet.pauseApp();
        // what Engine.notifyState(1) calls on the listener when the MIDlet is started again
        screens.onShow();
        assertEquals(17, screens.runFrame(31, 25));
        assertEquals(score, GameState.currentScore);
        assertEquals(lives, GameState.currentLives);
        assertEquals(x, GameState.lanes[0][4]);
    }
}
