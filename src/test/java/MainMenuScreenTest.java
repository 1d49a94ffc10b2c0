/*
 * Checks the score tables MainMenuScreen keeps. recordStat adds a value to a table, readValues
 * returns the best first, load and reset read and clear what is stored, and isAvailable reports
 * whether a table has a record. The last test checks that BriefingScreen.updateAfterGame records a
 * finished game only while cheats are off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MainMenuScreenTest {
    private MainMenuScreen scores;

    @Before
    public void setUp() {
        Support.init();
        scores = new MainMenuScreen();
        // Cleared before each test so tables from earlier tests, in memory or stored, do not carry
        // over.
        scores.reset();
    }

    private void record(int table, int value) {
        scores.recordStat(table, new int[] {value}, null);
    }

    @Test
    public void keepsTheBestFiveHighestFirst() {
        // Seven scores with a 900 twice: the best five are kept highest first, both 900s stay, and
        // a sixth slot reads 0.
        int[] played = {300, 900, 100, 500, 900, 700, 200};
        for (int i = 0; i < played.length; i++) {
            record(2, played[i]);
        }
        assertArrayEquals(new int[] {900, 900, 700, 500, 300, 0}, scores.readValues(2, 6));
        assertEquals(0, scores.readValues(1, 1)[0]);
        assertTrue(scores.isAvailable(2));
    }

    @Test
    public void tablesLastInTheRecordStoreUntilReset() {
        record(3, 42);
        record(4, 7);
        // A new instance sees both values only through load, so recordStat has already written
        // them to the record store.
        MainMenuScreen next = new MainMenuScreen();
        next.load();
        assertEquals(42, next.readValues(3, 1)[0]);
        assertEquals(7, next.readValues(4, 1)[0]);
        // reset clears the stored tables too: a later load finds table 3 at 0 and table 2
        // unavailable.
        next.reset();
        MainMenuScreen after = new MainMenuScreen();
        after.load();
        assertEquals(0, after.readValues(3, 1)[0]);
        assertFalse(after.isAvailable(2));
    }

    @Test
    public void briefingRecordsTheGameForTheStatistics() {
        // updateAfterGame records into WallScreen.mainMenuScreen, so this instance receives the
        // game's scores.
        WallScreen.mainMenuScreen = scores;
        GameState.cheatsEnabled = false;
        GameState.gameMode = 2;
        GameState.currentScore = 1234;
        new BriefingScreen().updateAfterGame();
        assertEquals(1234, scores.readValues(1, 1)[0]);
        assertEquals(GameState.getScore(), scores.readValues(0, 1)[0]);

        // With cheats on, the 5000 is not recorded, and table 1 still holds 1234.
        GameState.cheatsEnabled = true;
        GameState.currentScore = 5000;
        new BriefingScreen().updateAfterGame();
        GameState.cheatsEnabled = false;
        assertEquals(1234, scores.readValues(1, 1)[0]);
    }
}
