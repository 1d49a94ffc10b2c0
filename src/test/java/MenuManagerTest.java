/*
 * Checks when MenuManager unlocks menu items 0 to 4 from the achievement rows in
 * Achievements.unlocked. Items 0 and 1 unlock at three and nine achievements, and items 2 to 4
 * each need an achievement of type 15, 16 or 17. createMenu lists each new item only once and
 * saves progress to the "wallrs" record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuManagerTest {
    @Before
    public void setUp() {
        Support.init();
        // Every achievement is locked again and no item is marked as listed, since both arrays are
        // static and shared between tests.
        for (int i = 0; i < Achievements.unlocked.length; i++) {
            Achievements.unlocked[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            MenuManager.itemCreated[i] = false;
        }
    }

    private void unlockRows(int count) {
        // Rows 0..8 are of types 0..5, none of the types 15-17.
        for (int i = 0; i < count; i++) {
            Achievements.unlocked[i] = 1;
        }
    }

    @Test
    public void itemsFourAndFiveNeedThreeAndNineAchievements() {
        // Two achievements don't unlock item 0, three do. Item 1 waits for nine, and none of rows
        // 0 to 8 unlocks item 2.
        unlockRows(2);
        assertFalse(MenuManager.isItemAvailable(0));
        unlockRows(3);
        assertTrue(MenuManager.isItemAvailable(0));
        assertFalse(MenuManager.isItemAvailable(1));
        unlockRows(9);
        assertTrue(MenuManager.isItemAvailable(1));
        assertFalse(MenuManager.isItemAvailable(2));
    }

    @Test
    public void difficultyItemsNeedTypesFifteenToSeventeen() {
        int[] types = {15, 16, 17};
        for (int t = 0; t < types.length; t++) {
            // Unlocks only the first row of each type, and checks that the item it unlocks was
            // locked just before.
            for (int row = 0; row < Achievements.ACHIEVEMENT_DEFS.length; row++) {
                if (Achievements.ACHIEVEMENT_DEFS[row][0] == types[t]) {
                    assertFalse(MenuManager.isItemAvailable(2 + t));
                    Achievements.unlocked[row] = 1;
                    assertTrue(MenuManager.isItemAvailable(2 + t));
                    break;
                }
            }
        }
    }

    @Test
    public void newItemsAreListedOnceAndProgressIsSaved() {
        // Starts "wallrs" as a single byte, so a longer record afterwards shows that createMenu
        // saved progress.
        Engine.writeRecord("wallrs", new byte[] {0});
        unlockRows(3);
        assertTrue(MenuManager.createMenu());
        assertTrue(MenuManager.itemCreated[0]);
        assertTrue(Engine.loadRecord("wallrs").length > 1);
        // A second call finds no new item and returns false.
        assertFalse(MenuManager.createMenu());

        MenuManager.onKeyEvent(53, 0);
        // Key 53 makes processInput(16) return 1. actionFlag is cleared afterwards because it is
        // static and would otherwise carry into later tests.
        assertEquals(1, MenuManager.processInput(16));
        MenuManager.actionFlag = 0;
    }
}
