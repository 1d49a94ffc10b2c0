import javax.microedition.lcdui.Graphics;

/** The game itself (skeleton: filled by the GameState work). */
public class GameState {
    public static int[][] lanes = new int[3][8];
    public static int[][] bumpers = new int[2][15];
    public static int[][] unitData = new int[0][6];
    public static int unitCount;
    public static int[][] flares = new int[1][7];
    public static int[][] spotlights = new int[1][4];
    public static int[][] beams = new int[1][4];
    public static int[][] markers = new int[0][4];
    public static int[][] stageData = new int[1][8];
    public static Unit[] unitList = new Unit[0];
    public static Unit player;
    public static Menu resultPanel;
    public static boolean[] visible = new boolean[3];
    public static boolean[] enabled = new boolean[27];
    public static int[] selected = new int[0];
    public static boolean[] achievedFlags = new boolean[41];
    public static int scaleX = 1, scaleY = 1;
    public static float cameraBlend;
    public static boolean loading, transitioning, showResults, useAltScore, keepProgress, cheatsEnabled, tookDamage,
            allLevelsCleared, altControls, settingsToggle;
    public static int stageIndex, baseIndex, cutoff, span, rotation, bonusTimer, spinTime, phaseLength, phaseElapsed, mode,
            variant, eventKind, blend, dimTime, doubleTime, flashTime, quakeTime, quakeKind, popTime, countdown, countdownB,
            hudX, hudY, clipWidth, clipHeight, tickTime, waveTimer, subMode;
    public static int gameMode, selectedLevel, currentLevel, currentLives, currentScore, currentBonus, levelModeLevel,
            levelModeLives, levelModeScore, levelModeBonus, endlessLevel, endlessLives, stage, levelTime, levelOffset, round,
            rating, lastRating, titleIndex, distance, progress, screenWidth, screenHeight, totalScore, highScore,
            loadedHighScore, lastLevel, extraProgress, playTime, exitCode, phaseRequest, currentCommandSet, animationStep,
            bAnimationState;
    public static int totalPlays, totalWins, totalLosses, totalBricks, totalWalls, totalCombos, totalBonuses, totalTime,
            totalPerfects, bestCombo, bestWall, bestBricks, totalRestarts, gamesStarted;
    public static int stageReached, hitCount, destroyedCount, bonusCount, perfectCount, firstPowerUpCount, secondPowerUpCount,
            thirdPowerUpCount, fourthPowerUpCount, comboCount, collectedCount, modeScore, moveCount, highestLevel, shotsFired,
            shotsHit, restoreCount, bricksUsed;

    public static void loadResources() {}
    public static void init() {}
    public static void refresh() {}
    public static void setViewSize(int width, int height) { screenWidth = width; screenHeight = height; }
    public static void resetLevel() {}
    public static void resetAll() {}
    public static void prepareGame() {}
    public static void loadStage(int stage) {}
    public static void setPhase(int phase) {}
    public static int update(int delta) { return exitCode; }
    public static void keyEvent(int key, int type) {}
    public static int getCommandSet() { return -1; }
    public static int getTransitionMode() { return 0; }
    public static int getScore() { return extraProgress; }
    public static void postEvent(int code, int a, int b) { SceneRenderer.handleCommand(code, a, b); }
    public static void setFlag(int flag, boolean value) {}
    public static int sin(int angle) { return (int) (4096 * Math.sin(angle * Math.PI / 256)); }
    public static int cos(int angle) { return sin(angle + 128); }
    public static int nextRandom() { return 0; }
    public static boolean hasItem(int kind) { return false; }
    public static int slotCount() { return 0; }
    public static int slotAt(int slot) { return 0; }
    public static int laneX(int lane) { return lanes[lane][4]; }
    public static int laneY(int lane) { return lanes[lane][5]; }
    public static int focusLane() { return 0; }
    public static boolean hasTarget() { return false; }
    public static int lookAngle(int side) { return 128; }
    public static int cellValue(int x, int y) { return 0; }
    public static int unitProgress(Unit unit) { return 0; }
}
