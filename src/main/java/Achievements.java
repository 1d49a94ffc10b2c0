/*
 * Keeps the unlock state of a fixed table of achievements, checks each row against counters in
 * GameState, and draws the achievement viewer, the stats list and a hint screen. Game code calls
 * onEvent with a type; findCompletable runs tryUnlock on each matching row, which sets unlocked,
 * logs, and appends the row index to pendingList. buildScreen(false) then takes the head of that
 * queue for an unlock popup, while buildScreen(true) shows the browsing cursor selectedIndex.
 * buildScreen must run before update, handleInput or renderScreen, because it creates menus.
 * refreshHint must run before paintHint, and loadSeparator sets the grouping character that
 * formatNumber uses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class Achievements {
    /**
     * Result code read by the caller through update: handleInput sets 1 or 2, and nothing in this
     * class sets it back to 0.
     */
    public static int exitCode;
    /**
     * Parallel to ACHIEVEMENT_DEFS (sized in the static block); a nonzero entry means that row is
     * unlocked, and tryUnlock writes 1.
     */
    public static int[] unlocked;
    // Each row: achievement type, required amount, title string id, description string id
    public static final int[][] ACHIEVEMENT_DEFS = {
            {5, 5, 249, 250}, {0, 10, 257, 258}, {0, 30, 259, 260},
            {0, 61, 261, 262}, {1, 50000, 263, 264}, {1, 100000, 265, 266},
            {1, 500000, 267, 268}, {1, 1000000, 269, 270}, {2, 1, 271, 272},
            {3, 100, 273, 274}, {4, 1, 275, 276}, {4, 10, 277, 278},
            {4, 50, 279, 280}, {5, 25, 281, 282}, {5, 50, 283, 284},
            {5, 100, 285, 286}, {5, 150, 287, 288}, {5, 200, 289, 290},
            {5, 250, 291, 292}, {5, 300, 293, 294}, {6, 50, 295, 296},
            {7, 100000, 297, 298}, {7, 500000, 299, 300}, {7, 1000000, 301, 302},
            {7, 9999999, 303, 304},
            {8, 1, 305, 306}, {8, 2, 307, 308},
            {8, 3, 309, 310}, {8, 4, 311, 312},
            {8, 5, 313, 314}, {8, 6, 315, 316},
            {8, 7, 317, 318}, {8, 8, 319, 320},
            {8, 9, 321, 322}, {8, 10, 323, 324},
            {8, 11, 325, 326}, {8, 12, 327, 328},
            {8, 13, 329, 330}, {8, 14, 331, 332},
            {8, 15, 333, 334}, {14, 100, 335, 336},
            {10, 5000, 337, 338}, {9, 1000, 339, 340},
            {12, 500, 341, 342}, {13, 100, 343, 344},
            {11, 50, 345, 346}, {2, 100, 347, 348},
            {15, 200, 251, 252}, {16, 350, 253, 254},
            {17, 500, 359, 360}, {18, 600, 361, 362},
            {18, 750, 363, 364}, {18, 900, 365, 366},
            {18, 1200, 367, 368}, {19, 4, 255, 256},
            {20, 10, 349, 350}, {20, 25, 351, 352},
            {20, 50, 353, 354}, {20, 75, 355, 356},
            {20, 100, 357, 358}};
    /**
     * Browsing cursor over the 60 rows; handleInput wraps it at both ends.
     */
    public static int selectedIndex = 0;
    /**
     * Row taken from the queue by buildScreen(false), shown by the popup form of the screen.
     */
    private static int pendingIndex = 0;
    /**
     * Slot 0 is the full-screen frame with soft keys and is built once; slots 1 (title) and 2
     * (description panel) are rebuilt on every buildScreen call.
     */
    private static Menu[] menus;
    /**
     * Loaded once by refreshHint and drawn by paintHint when non-null.
     */
    private static MeshData trophyModel;
    /**
     * Holds the camera projection that renderScreen saves before switching to a parallel view and
     * restores afterwards.
     */
    private static Transform projTransform;

    /**
     * Queue of Integer row indices in unlock order; tryUnlock returns early for rows already
     * marked, so one unlock adds one entry.
     */
    private static Vector pendingList = new Vector(5);
    private static char separator;
    /**
     * Scratch space for formatNumber; 16 chars fit the 10 digits and 3 separators of the largest
     * int with room to spare.
     */
    private static char[] digitBuffer = new char[16];

    static {
        unlocked = new int[ACHIEVEMENT_DEFS.length];
    }

    /**
     * Takes an achievement type, not a row index, and is true once any row of that type is
     * unlocked; for example isUnlocked(8) is true after row {8, 1} unlocks.
     */
    public static final boolean isUnlocked(int achievement) {
        for (int i = 0; i < ACHIEVEMENT_DEFS.length; i++) {
            if (ACHIEVEMENT_DEFS[i][0] == achievement && unlocked[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts event 71 and sets flag 20 only when this call unlocked at least one row.
     */
    public static final void onEvent(int achievement) {
        if (findCompletable(achievement) >= 0) {
            GameState.postEvent(71, 0, 0);
            Log.log("Added achievement event");
            GameState.setFlag(20, true);
        }
    }

    /**
     * A type of -1 matches every row. The && short-circuit means tryUnlock, which has side
     * effects, runs only on matching rows, and the loop does not stop early, so several rows can
     * unlock in one call; the last unlocked index is returned, or -1 if none.
     */
    public static final int findCompletable(int achievement) {
        int lastUnlocked = -1;
        for (int i = 0; i < ACHIEVEMENT_DEFS.length; i++) {
            if ((ACHIEVEMENT_DEFS[i][0] == achievement || achievement == -1) && tryUnlock(i)) {
                lastUnlocked = i;
            }
        }
        return lastUnlocked;
    }

    /**
     * Checks one row's condition against GameState and, on success, marks it, logs its description
     * and queues it; already-unlocked rows return false at once, so a row never unlocks twice.
     */
    public static final boolean tryUnlock(int index) {
        if (unlocked[index] != 0) {
            return false;
        }
        int req = ACHIEVEMENT_DEFS[index][1];
        boolean result = false;
        // Zero-based, so types 5 and 20 add one. With currentLevel 4 and offset 0, the player is on
        // level 5 and meets a requirement of 5.
        int level = GameState.currentLevel + GameState.levelOffset;
        // A type not listed leaves result false. Types 1 and 7 both test currentScore but in
        // different game modes (2 and 1).
        switch (ACHIEVEMENT_DEFS[index][0]) {
            case 0:
                result = GameState.gameMode == 2 && GameState.stageReached >= req;
                break;
            case 1:
                result = GameState.gameMode == 2 && GameState.currentScore >= req;
                break;
            case 2:
                result = GameState.gameMode == 1 && GameState.hitCount >= req;
                break;
            case 3:
                result = GameState.destroyedCount >= req;
                break;
            case 4:
                result = GameState.gameMode == 1 && GameState.bonusCount >= req;
                break;
            case 5:
                result = GameState.gameMode == 1 && level + 1 >= req;
                break;
            case 6:
                result = GameState.perfectCount >= req;
                break;
            case 7:
                result = GameState.gameMode == 1 && GameState.currentScore >= req;
                break;
            case 8:
                result = BrickPileScreen.levelForScore(GameState.getScore()) >= req;
                break;
            case 9:
                result = GameState.secondPowerUpCount >= req;
                break;
            case 10:
                result = GameState.firstPowerUpCount >= req;
                break;
            case 11:
                result = GameState.comboCount >= req;
                break;
            case 12:
                result = GameState.thirdPowerUpCount >= req;
                break;
            case 13:
                result = GameState.fourthPowerUpCount >= req;
                break;
            case 14:
                result = GameState.collectedCount >= req;
                break;
            case 15:
                // Types 15 to 18 store the requirement in thousands; row {15, 200} needs modeScore
                // of at least 200000 with selectedLevel 1.
                result = GameState.gameMode == 3 && GameState.selectedLevel == 1 && GameState.modeScore >= req * 1000;
                break;
            case 16:
                result = GameState.gameMode == 3 && GameState.selectedLevel == 2 && GameState.modeScore >= req * 1000;
                break;
            case 17:
                result = GameState.gameMode == 3 && GameState.selectedLevel == 3 && GameState.modeScore >= req * 1000;
                break;
            case 18:
                result = GameState.gameMode == 3 && GameState.selectedLevel == 4 && GameState.modeScore >= req * 1000;
                break;
            case 19:
                // Row {19, 4} needs no damage taken and fewer than 16 moves.
                result = GameState.gameMode == 3 && !GameState.tookDamage && GameState.moveCount < req * 4;
                break;
            case 20:
                result = GameState.gameMode == 4 && level + 1 >= req;
                break;
        }
        // Queuing here is what later feeds getPendingId and the unlock popup.
        if (result) {
            unlocked[index] = 1;
            Log.log("Completed achievement " + index + " " + Engine.getString(ACHIEVEMENT_DEFS[index][3]));
            pendingList.addElement(new Integer(index));
        }
        return result;
    }

    /**
     * With updateSelection false it consumes the next queued unlock and builds a popup for it, so
     * pendingList must be non-empty; with true it builds the browsing view for selectedIndex. The
     * first call also creates the menu array, the projection transform and the dialog.
     */
    public static void buildScreen(boolean updateSelection) {
        if (menus == null) {
            menus = new Menu[3];
            projTransform = new Transform();
            SceneRenderer.createDialog();
        }
        if (!updateSelection) {
            pendingIndex = getPendingId();
            // getPendingId returned the head, and Vector.removeElement removes the first equal
            // Integer, so this pops the head.
            pendingList.removeElement(new Integer(pendingIndex));
        }
        if (menus[0] == null) {
            menus[0] = new Menu();
            menus[0].configure(1, 1, 1);
            menus[0].addItem(Engine.getString(424), (Image) null, 1);
            menus[0].insertItem(0, 1, "", (Image[]) null, 0);
            menus[0].setStyle(2);
            menus[0].setSize(Engine.getWidth(), Engine.getHeight());
        }
        // Browse mode offers soft key 5 and the popup offers soft key 1, the codes handleInput
        // turns into exitCode 2 and 1.
        if (updateSelection) {
            menus[0].setSoftKey(-1, 0);
            menus[0].setSoftKey(5, 1);
        } else {
            menus[0].setSoftKey(1, 0);
            menus[0].setSoftKey(-1, 1);
        }
        menus[0].layout();
        int displayIndex = updateSelection ? selectedIndex : pendingIndex;
        menus[1] = new Menu();
        menus[1].configure(0, 1, 1);
        menus[1].setStyle(2);
        menus[1].setFonts(WallScreen.titleFont, WallScreen.titleFont, WallScreen.titleFont);
        // Titles are numbered from 1, so row 0 shows as "1. " plus its title.
        menus[1].addItem(Integer.toString(displayIndex + 1) + ". " + Engine.getString(ACHIEVEMENT_DEFS[displayIndex][2]), (Image) null, 1);
        // Leaves four flash-sprite widths free; renderScreen paints this menu two widths in from
        // the left, leaving room for the arrow sprites on each side.
        menus[1].setSize(Engine.getWidth() - (SceneRenderer.flashSprite.getWidth() * 4), Engine.getHeight() / 4);
        menus[2] = new Menu();
        menus[2].configure(1, 1, 1);
        // The description template receives the grouped requirement; with separator ',' row {1,
        // 100000} passes "100,000".
        String desc = Engine.format(Engine.getString(ACHIEVEMENT_DEFS[displayIndex][3]), new String[]{formatNumber(ACHIEVEMENT_DEFS[displayIndex][1])});
        menus[2].insertItem(0, 1, desc + getProgressText(displayIndex), (Image[]) null, 0);
        menus[2].setStyle(2);
        menus[2].setSize(Engine.getWidth(), getPanelHeight());
    }

    /**
     * Advances the sky animation and every built menu, and returns exitCode so the caller can tell
     * when the screen is done.
     */
    public static int update(int deltaTime) {
        SceneRenderer.addSky(deltaTime);
        for (int i = 0; i < 3; i++) {
            if (menus[i] != null) {
                menus[i].update(deltaTime);
            }
        }
        return exitCode;
    }

    public static final void handleInput(int keyCode, int clickType, boolean isDown) {
        // The description panel sees every key first, before the cursor handling below.
        if (menus[2] != null) {
            menus[2].handleKey(keyCode, clickType);
        }
        // Type 0 events are keypad keys: on press, 4 and 6 step the cursor and rebuild in browse
        // mode; on release, 5 closes the screen with code 1.
        if (clickType == 0) {
            int key = Engine.getKeyAction(keyCode);
            if (isDown) {
                if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                    if (key == Canvas.KEY_NUM4) {
                        selectedIndex--;
                        // Stepping left from row 0 wraps to the last row, and stepping right from
                        // the last row wraps to row 0.
                        if (selectedIndex < 0) {
                            selectedIndex = ACHIEVEMENT_DEFS.length - 1;
                        }
                    }
                    if (key == Canvas.KEY_NUM6) {
                        selectedIndex++;
                        if (selectedIndex >= ACHIEVEMENT_DEFS.length) {
                            selectedIndex = 0;
                        }
                    }
                    buildScreen(true);
                }
            } else if (key == Canvas.KEY_NUM5) {
                exitCode = 1;
            }
        }
        // Type 3 events carry a soft-key code rather than a key code.
        if (clickType == 3) {
            if (keyCode == 1) {
                exitCode = 1;
            } else if (keyCode == 5) {
                exitCode = 2;
            }
        }
    }

    /**
     * The Log.check call reports an empty queue, but elementAt(0) on an empty Vector still throws,
     * so callers test hasPending first.
     */
    public static final int getPendingId() {
        Log.check(pendingList.size() > 0, "Achievement List Empty");
        return ((Integer) pendingList.elementAt(0)).intValue();
    }

    /**
     * Only locked rows whose type is a plain counter get " (current/required)"; with
     * destroyedCount 42, row {3, 100} gives " (42/100)". Score, level and mode types, and unlocked
     * rows, get an empty string.
     */
    private static String getProgressText(int index) {
        if (unlocked[index] != 0) {
            return "";
        }
        int req = ACHIEVEMENT_DEFS[index][1];
        int current = 0;
        switch (ACHIEVEMENT_DEFS[index][0]) {
            case 2:
                current = GameState.hitCount;
                break;
            case 3:
                current = GameState.destroyedCount;
                break;
            case 4:
                current = GameState.bonusCount;
                break;
            case 6:
                current = GameState.perfectCount;
                break;
            case 9:
                current = GameState.secondPowerUpCount;
                break;
            case 10:
                current = GameState.firstPowerUpCount;
                break;
            case 11:
                current = GameState.comboCount;
                break;
            case 12:
                current = GameState.thirdPowerUpCount;
                break;
            case 13:
                current = GameState.fourthPowerUpCount;
                break;
            case 14:
                current = GameState.collectedCount;
                break;
            default:
                return "";
        }
        return " (" + formatNumber(current) + "/" + formatNumber(req) + ")";
    }

    public static boolean hasPending() {
        return pendingList.size() > 0;
    }

    private static int getIconWidth() {
        return SceneRenderer.flashSprite.getWidth();
    }

    private static int getRightMargin() {
        return Engine.getWidth() - SceneRenderer.smokeSprite.getWidth();
    }

    /**
     * The y at which renderScreen draws both arrow sprites: the caption line plus 12 pixels plus
     * one body line, raised by half the sprite height.
     */
    private static int getHeaderHeight() {
        return (WallScreen.captionFont.getHeight() + 12) + WallScreen.bodyFont.getHeight() + (-(SceneRenderer.flashSprite.getHeight() >> 1));
    }

    /**
     * The description panel spans from 52% to 90% of the screen height; on a 320-pixel screen it
     * starts at 166, ends at 288 and is 122 tall.
     */
    private static int getPanelHeight() {
        int menuStartY = (GameState.screenHeight * 52) / 100;
        return ((9 * GameState.screenHeight) / 10) - menuStartY;
    }

    /**
     * Draws in two passes: 3D dialog planes under a temporary parallel projection, then the 2D
     * menus and sprites on top. The camera's projection is restored before Renderer3D.end so other
     * screens keep their view.
     */
    public static void renderScreen(Graphics g, boolean updateSelection) {
        Renderer3D.begin(g);
        SceneRenderer.drawSkyA(g);
        Renderer3D.camera.getProjection(projTransform);
        Renderer3D.camera.setParallel(3000.0f, 1.0f, 0.0f, 10000.0f);
        Renderer3D.lookAt(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 2000.0f, 0.0f, 1.0f, 0.0f);
        int midY = WallScreen.captionFont.getHeight() + 12;
        int headerY = getHeaderHeight();
        int displayIndex = updateSelection ? selectedIndex : pendingIndex;
        // Unlocked rows show the textured dialog; locked rows get a flat colour with no texture.
        if (unlocked[displayIndex] != 0) {
            SceneRenderer.dialogNode.setTexture(SceneRenderer.dialogTexture);
            SceneRenderer.dialogShadowNode.setTexture(SceneRenderer.dialogTexture);
        } else {
            SceneRenderer.dialogNode.setColor(13421772);
            SceneRenderer.dialogNode.setTexture((Texture2D) null);
            SceneRenderer.dialogShadowNode.setColor(13421772);
            SceneRenderer.dialogShadowNode.setTexture((Texture2D) null);
        }

        // Draw main plane
        SceneRenderer.dialogNode.setIdentity();
        SceneRenderer.dialogNode.postTranslate(0.0f, 210.0f, 2000.0f);
        // M3G takes degrees here, so the plane turns one degree per 4000 units of skyTime; the
        // shadow plane turns per 5000 units and drifts out of step.
        SceneRenderer.dialogNode.postRotate(((float) SceneRenderer.skyTime) / 4000.0f, 0.0f, 1.0f, 0.0f);
        float scale = 0.9f;
        SceneRenderer.dialogNode.postScale(scale, scale, scale);
        SceneRenderer.dialogNode.render2();

        // Draw shadow plane
        SceneRenderer.dialogShadowNode.setIdentity();
        SceneRenderer.dialogShadowNode.postTranslate(0.0f, 210.0f, 2000.0f);
        SceneRenderer.dialogShadowNode.postRotate(((float) SceneRenderer.skyTime) / 5000.0f, 0.0f, 1.0f, 0.0f);
        // Tilts the shadow back about the x axis by 0.55 degrees, plus a sway of 0.03 degrees that
        // repeats every 20000 units of skyTime.
        SceneRenderer.dialogShadowNode.postRotate((0.03f * ((float) Math.sin((3.141592653589793d * ((float) SceneRenderer.skyTime)) / 10000.0d))) - 0.55f, 1.0f, 0.0f, 0.0f);
        float shadowScale = 0.9f;
        SceneRenderer.dialogShadowNode.postScale(shadowScale, shadowScale, shadowScale);
        SceneRenderer.dialogShadowNode.render2();

        Renderer3D.camera.setGeneric(projTransform);
        Renderer3D.end(g);
        menus[0].paint(g, 0, 0);
        if (menus[1] != null) {
            menus[1].paint(g, SceneRenderer.flashSprite.getWidth() * 2, midY);
        }
        if (updateSelection) {
            // Offset cycles every 600 ms from 0 to just under screenWidth/32 (0 to 6 on a
            // 240-pixel screen); it moves the left sprite right and the right sprite left.
            // Math.abs covers a negative truncated clock.
            int mid = (GameState.screenWidth >> 5) * Math.abs(((int) System.currentTimeMillis()) % 600) / 600;
            SceneRenderer.flashSprite.draw(g, getIconWidth() + mid, headerY);
            SceneRenderer.smokeSprite.draw(g, getRightMargin() - mid, headerY);
        }
        int panelY = (GameState.screenHeight * 52) / 100;
        menus[2].paint(g, 0, panelY);
        if (updateSelection) {
            // The selector sits at 90% of the screen height, where the description panel ends.
            BrickPileScreen.drawLevelSelector(g, (GameState.screenHeight * 9) / 10, selectedIndex, false);
        }
    }

    /**
     * Fills the given menu with lifetime statistics, one row per string template.
     */
    public static final void fillStats(Menu menu) {
        menu.configure(1, 15, 0);
        menu.addItem(Engine.getString(423), (Image) null, 1);
        // playTime is in milliseconds; 3725000 gives 3725 s, so 1 hour, 2 minutes, 5 seconds,
        // passed unpadded.
        int totalSeconds = GameState.playTime / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - (hours * 3600)) / 60;
        int seconds = totalSeconds - ((hours * 3600) + (minutes * 60));
        int irow = 0;
        menu.insertItem(irow, 1, Engine.format(Engine.getString(449), new String[]{formatNumber(WallScreen.mainMenuScreen.readValues(1, 1)[0])}), (Image[]) null, 0);
        irow++;
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(450), new String[]{formatNumber(WallScreen.mainMenuScreen.readValues(2, 1)[0])}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(459), new String[]{formatNumber(WallScreen.mainMenuScreen.readValues(3, 1)[0])}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(460), new String[]{formatNumber(WallScreen.mainMenuScreen.readValues(4, 1)[0])}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(456), new String[]{formatNumber(GameState.shotsFired)}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(457), new String[]{formatNumber(GameState.shotsHit)}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(447), new String[]{"" + hours, "" + minutes, "" + seconds}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(446), new String[]{formatNumber(GameState.restoreCount)}), (Image[]) null, 0);
        // highestLevel is zero-based, so one is added for display.
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(448), new String[]{formatNumber(GameState.highestLevel + 1)}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(458), new String[]{formatNumber(GameState.bricksUsed)}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(452), new String[]{formatNumber(GameState.firstPowerUpCount), formatNumber(GameState.secondPowerUpCount), formatNumber(GameState.thirdPowerUpCount), formatNumber(GameState.fourthPowerUpCount)}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(453), new String[]{formatNumber(GameState.comboCount)}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(454), new String[]{formatNumber(GameState.bonusCount)}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(455), new String[]{formatNumber(GameState.perfectCount)}), (Image[]) null, 0);
        menu.insertItem(irow++, 1, Engine.format(Engine.getString(461), new String[]{Integer.toString(countUnlocked())}), (Image[]) null, 0);
        menu.setSoftKey(-1, 0);
        menu.setSoftKey(5, 1);
        menu.setSize(Engine.getWidth(), Engine.getHeight());
        menu.layout();
    }

    public static final int countUnlocked() {
        int count = 0;
        for (int i = 0; i < ACHIEVEMENT_DEFS.length; i++) {
            if (unlocked[i] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drops queued popups; unlock state stays as it is.
     */
    public static void clearPending() {
        pendingList.removeAllElements();
    }
    /**
     * Parallel to HINT_TARGETS: the same position pairs a hint template with its target row.
     */
    private static final int[] HINT_TEXT_IDS = new int[]{369, 370, 372, 371, 373, 374};
    /**
     * Rows 39 and 19 are the top rungs of the type 8 and type 5 ladders, for which buildHint picks
     * the next rung below; rows 41 to 44 are the four power-up counters.
     */
    private static final int[] HINT_TARGETS = new int[]{39, 19, 41, 42, 43, 44};
    public static String[] hintLines;
    /**
     * Returns -1 once all six targets are unlocked; otherwise draws random positions until one
     * with a locked target turns up, which the first loop guarantees exists.
     */
    private static int pickHintIndex() {
        boolean hasCandidate = false;
        for (int i = 0; i < HINT_TARGETS.length; i++) {
            if (unlocked[HINT_TARGETS[i]] == 0) {
                hasCandidate = true;
                break;
            }
        }
        if (hasCandidate == false) {
            return -1;
        }
        int randomIdx;
        while (unlocked[HINT_TARGETS[randomIdx = GameState.nextRandom() % HINT_TARGETS.length]] != 0) {
        }
        return randomIdx;
    }

    /**
     * Fills the chosen template with current progress, amount remaining and the title of the
     * achievement it points at.
     */
    private static String buildHint(int hintIndex) {
        String template = Engine.getString(HINT_TEXT_IDS[hintIndex]);
        int achIndex = HINT_TARGETS[hintIndex];
        int currentProgress = 0;
        int remaining = 0;
        int titleId = -1;
        switch (hintIndex) {
            case 0:
                int prevRow = -1;
                int playerLevel = BrickPileScreen.levelForScore(GameState.getScore());
                // Finds the first type 8 row whose required level exceeds the player's: with level
                // 3 it passes rows {8,1} to {8,3} and stops at {8,4}. Level 0 stops at the first
                // row; at level 15 or above no break happens and row 39 stays.
                for (int i = 0; i <= achIndex; i++) {
                    if (ACHIEVEMENT_DEFS[i][0] == 8) {
                        if (prevRow >= 0) {
                            if (playerLevel >= ACHIEVEMENT_DEFS[prevRow][1] && playerLevel < ACHIEVEMENT_DEFS[i][1]) {
                                achIndex = i;
                                break;
                            }
                        } else if (playerLevel == 0) {
                            achIndex = i;
                            break;
                        }
                        prevRow = i;
                    }
                }
                currentProgress = GameState.getScore();
                // For this ladder the remaining amount is score still needed to reach the rung's
                // level threshold, not a level count.
                remaining = BrickPileScreen.levelThresholds[ACHIEVEMENT_DEFS[achIndex][1]] - currentProgress;
                titleId = ACHIEVEMENT_DEFS[achIndex][2];
                break;
            case 1:
                int bestMatch = -1;
                int levelNumber = GameState.highestLevel + 1;
                // Same search over type 5 rows using the one-based highest level: at level 30 it
                // skips {5,5} and {5,25} and picks {5,50}, leaving 20 to go.
                for (int i = 0; i <= achIndex; i++) {
                    if (ACHIEVEMENT_DEFS[i][0] == 5) {
                        if (bestMatch >= 0) {
                            if (levelNumber >= ACHIEVEMENT_DEFS[bestMatch][1] && levelNumber < ACHIEVEMENT_DEFS[i][1]) {
                                achIndex = i;
                                break;
                            }
                        } else if (levelNumber < ACHIEVEMENT_DEFS[i][1]) {
                            achIndex = i;
                            break;
                        }
                        bestMatch = i;
                    }
                }
                currentProgress = levelNumber;
                break;
            case 2:
                currentProgress = GameState.firstPowerUpCount;
                break;
            case 3:
                currentProgress = GameState.secondPowerUpCount;
                break;
            case 4:
                currentProgress = GameState.thirdPowerUpCount;
                break;
            case 5:
                currentProgress = GameState.fourthPowerUpCount;
                break;
        }
        // Hints 1 to 5 measure remaining as required amount minus progress.
        if (hintIndex != 0) {
            remaining = ACHIEVEMENT_DEFS[achIndex][1] - currentProgress;
            titleId = ACHIEVEMENT_DEFS[achIndex][2];
        }
        return Engine.format(template, new String[]{formatNumber(currentProgress), formatNumber(remaining), Engine.getString(titleId)});
    }

    /**
     * The trophy model is loaded only on the first call. The hint is wrapped to the screen width
     * minus 8; with no locked target hintLines becomes null.
     */
    public static void refreshHint() {
        if (trophyModel == null) {
            trophyModel = new MeshData(ImageLoader.loadResources(new int[]{196635}), true);
            projTransform = new Transform();
        }
        int hintIdx = pickHintIndex();
        if (hintIdx >= 0) {
            hintLines = Menu.wrapText(buildHint(hintIdx), WallScreen.titleFont, Engine.getWidth() - 8);
        } else {
            hintLines = null;
        }
    }

    /**
     * Paints a full-screen panel: heading, centred trophy model, then the wrapped hint lines. It
     * reads hintLines.length without a null check, so refreshHint must have produced a hint.
     */
    public static void paintHint(Graphics g) {
        int y = 6;
        g.setColor(47851);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        int cx = GameState.screenWidth >> 1;
        WallScreen.captionFont.drawString(g, Engine.getString(463), cx, y, Graphics.HCENTER | Graphics.TOP);
        y = y + (WallScreen.titleFont.getHeight() + 8);
        if (trophyModel != null) {
            // Centres the model horizontally, then applies its own offsets.
            int modelX = ((GameState.screenWidth - trophyModel.getWidth()) >> 1) + trophyModel.getOffsetX();
            trophyModel.draw(g, modelX, y + trophyModel.getOffsetY());
            y += trophyModel.getHeight();
        }
        y += 8;
        for (int i = 0; i < hintLines.length; i++) {
            WallScreen.titleFont.drawString(g, hintLines[i], GameState.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += WallScreen.titleFont.getHeight();
        }
    }

    public static void loadSeparator() {
        String grouping = Engine.getString(477);
        // A null result, or one identical to the empty or single-space literal, stores a space,
        // which formatNumber treats as no grouping; any other string supplies its first character.
        if (grouping == null || grouping == "" || grouping == " ") {
            separator = ' ';
        } else {
            separator = grouping.charAt(0);
        }
    }

    public static String formatNumber(int number) {
        // Negative numbers and numbers below 1000 are returned without grouping.
        if (separator == ' ' || number < 1000) {
            return Integer.toString(number);
        }
        for (int i = 0; i < digitBuffer.length; i++) {
            digitBuffer[i] = ' ';
        }
        // Fill digits from the right, inserting the separator every three digits
        int pos = digitBuffer.length - 1;
        do {
            int digit = number % 10;
            digitBuffer[pos--] = (char) (digit + 48); // Simple integer to char
            number /= 10;
            // Writing starts at position 15, so this check puts separators at 12, 8 and 4, after
            // every third digit; 1234567 fills positions 7 to 15 as "1,234,567".
            if (pos % 4 == 0) {
                digitBuffer[pos--] = separator;
            }
        } while (number > 0);
        pos++;
        // A digit count that is a multiple of three leaves a separator in front; 123456 would
        // otherwise start with one, so it is skipped.
        if (digitBuffer[pos] == separator) {
            pos++;
        }
        return String.valueOf(digitBuffer, pos, digitBuffer.length - pos);
    }
}
