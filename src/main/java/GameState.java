/*
 * Runs one game of the brick board as static state shared with SceneRenderer, WallScreen and
 * Achievements. loadResources parses the layouts once and init allocates the arrays; resetLevel
 * and prepareGame then set up a game for gameMode, after which update drives a phase machine each
 * frame while keyEvent feeds it input. In the play phase each tick ages the timed items, moves the
 * paddle, runs the challenge clock and moves each flying ball in sub-steps against the walls, the
 * paddle and the bricks, then moves the falling items and the fired weapons. Hits pass through
 * hitUnit and destroyUnit, which score, drop items and count bricks down until a cleared board or
 * a lost last ball switches the phase, so code after such a call checks phase before going on.
 * finish leaves the totals for the after-game screens and sets exitCode, which update then
 * returns.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game itself. A ball-and-brick game on a
 * board of 20 x 17 cells. Positions are fine units, CELL to a cell (scaleX = scaleY = CELL), so
 * SceneRenderer.worldX(1) is about 100 world units; y grows toward the player. The paddle
 * (bumpers[0]) moves along row 13.5 with LEFT/RIGHT, FIRE launches a held ball or uses the current
 * item, the balls (lanes) bounce off the walls, the paddle and the bricks (unitList, brick layouts
 * from levels.txt), items (unitData) fall from broken bricks and are caught by the paddle.
 * <p>
 * Modes (gameMode): 1 level mode (one level per game, continued from levelModeLevel), 2 endless
 * (one stage per game, stage after stage; lives carried in endlessLives), 3 challenge (boards
 * follow one another against the clock countdownB, in quarter seconds; difficulty selectedLevel
 * 1..4), 4 the fourth mode (boards follow one another until the lives are out).
 * <p>
 * update returns 0 to go on, 4 when the player asks to pause, 5 when a game ends (level mode: the
 * level is cleared or the lives are out; endless: the lives are out with health left, which
 * WallScreen.resetStamina spends on a continue; challenge and fourth mode: over), 6 when an endless
 * stage is cleared, 7 when the endless lives are out with no health left (the run is over).
 */
public class GameState {
    // ---- board geometry, in fine units ----
    static final int CELL = 361;
    /**
     * Board width, 7220: the paddle is clamped to it, and balls reflect one radius in from each
     * side.
     */
    static final int BOARD_W = 20 * CELL;
    /**
     * Board height, 6137: there is no bottom wall, so a ball or an item that passes it is gone.
     */
    static final int BOARD_H = 17 * CELL;
    // depth of a brick row, and the paddle's row
    static final int ROW = CELL * 3 / 2;
    /**
     * 4873, the top of the paddle: a held ball rests at PADDLE_Y minus the radius, and the ball
     * catch zone reaches half a cell below it.
     */
    static final int PADDLE_Y = 13 * CELL + CELL / 2;
    /**
     * Paddle width at 100%, about 3.8 cells; paddleWidth scales it by the tier's armorTable
     * percentage and by the size items.
     */
    static final int PADDLE_W = 1380;
    /**
     * Ball radius, doubled while doubleTime runs (radius()); the sub-step size in moveBall stays
     * RADIUS / 2, 60, even then.
     */
    static final int RADIUS = 120;
    // ball speed at 100%, in fine units per 256 ms (10 cells a second)
    static final int BASE_SPEED = 924;
    /**
     * These speeds are fine units per second (paddle 18 cells, falling items 4, rocket 40, magnet
     * pull 30) and are applied as speed * dt / 1000, so a 50 ms tick moves the paddle 324 units.
     */
    static final int PADDLE_SPEED = 18 * CELL;
    static final int ITEM_SPEED = 4 * CELL;
    static final int ROCKET_SPEED = 40 * CELL;
    static final int MAGNET_SPEED = 30 * CELL;
    /**
     * Length in ms of a caught timed item; the two quake kinds, 24 and 25, run QUAKE_TIME instead.
     */
    static final int EFFECT_TIME = 10000, QUAKE_TIME = 8000;

    // phases (setPhase(1) is the intro WallScreen asks for)
    static final int PH_INTRO = 1, PH_PLAY = 2, PH_LOST = 3, PH_SERVE = 4, PH_CLEAR = 5, PH_NEXT = 6, PH_DROP = 7,
            PH_OVER = 8, PH_RESULTS = 9, PH_DONE = 10;
    // what hits a brick
    static final int HIT_BALL = 0, HIT_FIRE = 1, HIT_MEGA = 2, HIT_SHOCK = 3, HIT_LASER = 4, HIT_ROCKET = 5;

    // item kinds used with FIRE (the slots of the HUD): shockwave, rocket, guide, laser, magnet
    static final int[] USABLE = {10, 11, 12, 13, 15};
    // item kinds bricks drop (8, 9 and 22 have no sprite)
    static final int[] DROPS = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 24, 25, 26};

    /**
     * Three ball slots: [1] in play when non-zero, [4] x and [5] y of the centre, [6] and [7] the
     * velocity in fine units per 256 ms, with a negative [7] moving up the board.
     */
    public static int[][] lanes = new int[3][8];
    /**
     * bumpers[0] is the paddle: [1] shown, [4] left edge x, [5] y (PADDLE_Y), [14] width.
     * startBoard hides bumpers[1].
     */
    public static int[][] bumpers = new int[2][15];
    /**
     * Falling item slots, unitCount of them after init: [1] falling, [2] item kind, [3] fall speed
     * per second, [4] x, [5] y.
     */
    public static int[][] unitData = new int[0][6];
    public static int unitCount;
    /**
     * flares[0] is the rocket: [0] flying, [1] x and [2] y of its tip, [3] where its aim stops,
     * [6] a copy of [0]. spotlights[0] is the laser beam with the same first four fields, and
     * beams[0] is the magnet pull, with [1] x and [3] y of the pulled ball.
     */
    public static int[][] flares = new int[1][7];
    public static int[][] spotlights = new int[1][4];
    public static int[][] beams = new int[1][4];
    /**
     * Guide markers: [0] x, [1] y, [3] shown. init makes eight of them.
     */
    public static int[][] markers = new int[0][4];
    /**
     * One row per layout: [0] layout type (it picks the clear bonus), [1] brick count, [2] look,
     * [7] index of its first brick in unitList, since the bricks of all layouts share that one
     * array.
     */
    public static int[][] stageData = new int[1][8];
    public static Unit[] unitList = new Unit[0];
    // the camera target: the last brick standing while hasTarget()
    public static Unit player = new Unit();
    public static Menu resultPanel;
    /**
     * visible tells, per ball slot, whether the ball is drawn; enabled tells, per item kind,
     * whether a charge is left; selected is a copy of USABLE.
     */
    public static boolean[] visible = new boolean[3];
    public static boolean[] enabled = new boolean[27];
    public static int[] selected = new int[0];
    public static boolean[] achievedFlags = new boolean[41];
    public static int scaleX = CELL, scaleY = CELL;
    public static float cameraBlend;
    // useAltScore is never set: the renderer's two branches for it are the same
    public static boolean loading, transitioning, showResults, useAltScore, keepProgress, cheatsEnabled, tookDamage,
            allLevelsCleared, settingsToggle;
    // cutoff and span: the ms an armed brick shows its face and then its back
    public static int cutoff = 3000, span = 1500;
    /**
     * subMode is only SceneRenderer's camera phase: 14 ball lost, 15 board cleared, 16 game over,
     * 17 the move to the next board (blend runs 0..1000 through each). The challenge difficulty is
     * selectedLevel. mode is the renderer's phase: 1 intro, 2 serve, 3 end of a board, 4 bricks
     * dropping in, 0 play; phaseLength/phaseElapsed time it.
     */
    public static int stageIndex, baseIndex, rotation, bonusTimer, spinTime, phaseLength, phaseElapsed, mode,
            variant, eventKind, blend, dimTime, doubleTime, flashTime, quakeTime, quakeKind, popTime, countdown, countdownB,
            hudX, hudY, clipWidth, clipHeight, tickTime, waveTimer, subMode;
    /**
     * The current* fields belong to the game in play, while the levelMode* and endless* fields
     * carry a run between games; prepareGame copies them in and finish copies them back out.
     */
    public static int gameMode, selectedLevel, currentLevel, currentLives, currentScore, currentBonus, levelModeLevel,
            levelModeLives, levelModeScore, levelModeBonus, endlessLevel, endlessLives, stage, levelTime, levelOffset, round,
            rating, lastRating, titleIndex, distance, progress, screenWidth, screenHeight, totalScore, highScore,
            loadedHighScore, lastLevel, extraProgress, playTime, exitCode, phaseRequest, currentMusicId, animationStep,
            bAnimationState;
    /**
     * Counters over all games, saved by WallScreen (bonusCount: the bonuses of cleared boards;
     * restoreCount: lives gained; bricksUsed: balls launched). hitCount and collectedCount count
     * from each start; totalTime (seconds in play) and gamesStarted (endless runs) are saved only.
     */
    public static int totalTime, gamesStarted;
    /**
     * shotsFired counts rockets and lasers fired, and shotsHit counts rockets that struck plus
     * laser shots that burned at least one brick; moveCount counts LEFT/RIGHT presses during play.
     */
    public static int stageReached, hitCount, destroyedCount, bonusCount, perfectCount, firstPowerUpCount, secondPowerUpCount,
            thirdPowerUpCount, fourthPowerUpCount, comboCount, collectedCount, modeScore, moveCount, highestLevel = -1,
            shotsFired, shotsHit, restoreCount, bricksUsed;

    /**
     * Replaced by the levels line of levels.txt; finish compares progress with it to set
     * allLevelsCleared.
     */
    static int levelCount = 300;
    /**
     * Set to the number of layouts read. Every board index is taken modulo it, so the file needs
     * at least one layout.
     */
    static int layoutCount = 1;
    /**
     * phase is a PH_ value (0 before the first game); phaseTime runs from the phase's start and
     * reaching phaseDuration ends it; endCode is what finish hands to exitCode; tier, 0..3, picks
     * the GameConfig rows; remaining counts the bricks still to clear; speedPct scales BASE_SPEED;
     * holdTime counts down a held ball; boardClock drives the armed bricks' turns.
     */
    static int phase, phaseTime, phaseDuration, endCode, tier, remaining, speedPct, holdTime, boardClock;
    /**
     * chain counts bricks broken since a ball last touched the paddle; startTotal is score plus
     * bonus when the game starts; nextLifeScore is the next extra-life threshold; clockTime and
     * secondTime carry the challenge clock's leftovers; travel is the paddle's total path in fine
     * units; lastDir is the last direction pressed, which picks the launch side.
     */
    static int chain, startTotal, nextLifeScore, clockTime, secondTime, travel, lastDir = 1;
    static int endlessScore, endlessBonus;
    /**
     * guideTime and laserTime are ms left; laserTick carries time toward the next 200 ms laser
     * shot; magnetLane is the ball being pulled, or -1 for none; lostLane is the last ball, kept
     * in view during PH_LOST.
     */
    static int guideTime, laserTime, laserTick, magnetLane = -1, lostLane;
    static boolean keyLeft, keyRight, boardCleared, laserHit;
    /**
     * Per ball slot, whether the ball rests on the paddle. moveBall never moves such a ball;
     * placeHeld makes it follow the paddle.
     */
    static boolean[] held = new boolean[3];
    /**
     * Per item kind, the ms left of its timed effect. tickEffects counts these down and copies
     * some of them into the renderer's timers.
     */
    static int[] effectTime = new int[27];
    /**
     * Per usable item kind, the charges left; enabled[kind] mirrors whether the count is above
     * zero.
     */
    static int[] charges = new int[27];
    /**
     * 48-bit generator state, seeded from the clock so that each run differs.
     */
    private static long seed = 0x5DEECE66DL ^ System.currentTimeMillis();
    /**
     * A quarter wave of sine: 129 entries for angles 0..128 (512 to a turn), scaled by 4096. sin
     * mirrors it into the other three quarters.
     */
    private static final int[] sinTable = new int[129];

    static {
        // Adding 0.5 before floor rounds to the nearest value: entry 128, a quarter turn, is 4096,
        // and entry 64 is 2896.
        for (int angle = 0; angle <= 128; angle++) {
            sinTable[angle] = (int) Math.floor(4096.0 * Math.sin(angle * Math.PI / 256.0) + 0.5);
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Reads the brick layouts (levels.txt) into stageData and unitList, one stage per layout. */
    public static void loadResources() {
        // The file is read line by line. Blank lines and lines starting with # are skipped;
        // "levels N" sets levelCount; "layout T L" opens a layout with type T and look L; each
        // following line is a row of bricks, up to an "end" line.
        String text = Engine.readText("/levels.txt");
        Vector stages = new Vector();
        Vector units = new Vector();
        // rows gathers the current layout's row strings until its end line, while units gathers
        // every brick of every layout in file order.
        Vector rows = new Vector();
        int type = 0, look = 0;
        boolean inLayout = false;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Each line is trimmed, which drops a trailing carriage return as well as any leading
            // spaces, so a brick row cannot use leading spaces to shift its columns.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (inLayout) {
                if (line.equals("end")) {
                    inLayout = false;
                    // The stage records units.size() before addLayout runs, which is the index of
                    // its first brick. A layout that has no end line before the file ends is never
                    // added.
                    stages.addElement(new int[]{type, units.size(), look});
                    addLayout(rows, units);
                    rows.removeAllElements();
                } else {
                    rows.addElement(line);
                }
            } else if (line.startsWith("levels ")) {
                levelCount = Integer.parseInt(line.substring(7).trim());
            } else if (line.startsWith("layout ")) {
                // The layout line must give both numbers, with one space after the type.
                int space = line.indexOf(' ', 7);
                type = Integer.parseInt(line.substring(7, space));
                look = Integer.parseInt(line.substring(space + 1).trim());
                inLayout = true;
            }
        }
        // Each stage's brick count is the gap to the next stage's first index, or to the end of
        // units for the last stage: first indexes 0, 42 and 80 with 100 bricks give counts 42, 38
        // and 20.
        layoutCount = stages.size();
        stageData = new int[layoutCount][8];
        for (int s = 0; s < layoutCount; s++) {
            int[] info = (int[]) stages.elementAt(s);
            int first = info[1];
            int next = s + 1 < layoutCount ? ((int[]) stages.elementAt(s + 1))[1] : units.size();
            stageData[s][0] = info[0];
            stageData[s][1] = next - first;
            stageData[s][2] = info[2];
            stageData[s][7] = first;
        }
        // copyInto needs the array to be at least as long as the vector, which is why the array is
        // sized from units.size().
        unitList = new Unit[units.size()];
        units.copyInto(unitList);
    }

    private static void addLayout(Vector rows, Vector units) {
        // One spare row and one spare column, so that the marks a wide or deep brick sets at
        // column + 1 and row + 1 stay inside the array for column 19 and for the last row.
        boolean[][] used = new boolean[rows.size() + 1][21];
        for (int row = 0; row < rows.size(); row++) {
            String line = (String) rows.elementAt(row);
            // Only the first 20 characters of a row count, and a short row leaves its right end
            // empty.
            for (int column = 0; column < 20 && column < line.length(); column++) {
                char ch = line.charAt(column);
                // A cell already covered by a wide or deep brick to its left or above is skipped
                // whatever its character, and so is '.'.
                if (used[row][column] || ch == '.') {
                    continue;
                }
                Unit unit = new Unit();
                // Defaults: a one-cell brick of type 1 with start state 3 and a colour variant
                // taken from the column (column 5 gives 1). The character then changes these
                // below.
                unit.type = 1;
                unit.startState = 3;
                unit.variant = column & 3;
                // Character codes: 0-3 plain; 4-7 start state 2; a-d type 2 (two cells wide); A-D
                // type 3 (two wide, two rows deep); e-h armed; x-z start state 5 with startLevel
                // 1..3; s state 4; o state 1; r state 6. These are the numbers hitUnit and
                // destroyUnit test on state. Any other character is no brick.
                if (ch >= '0' && ch <= '3') {
                    unit.variant = ch - '0';
                } else if (ch >= '4' && ch <= '7') {
                    unit.startState = 2;
                    unit.variant = ch - '4';
                } else if (ch >= 'a' && ch <= 'd') {
                    unit.type = 2;
                    unit.variant = ch - 'a';
                } else if (ch >= 'A' && ch <= 'D') {
                    unit.type = 3;
                    unit.variant = ch - 'A';
                } else if (ch >= 'e' && ch <= 'h') {
                    unit.armed = true;
                    unit.variant = ch - 'e';
                } else if (ch >= 'x' && ch <= 'z') {
                    unit.startState = 5;
                    unit.startLevel = ch - 'x' + 1;
                } else if (ch == 's') {
                    unit.startState = 4;
                } else if (ch == 'o') {
                    unit.startState = 1;
                } else if (ch == 'r') {
                    unit.startState = 6;
                } else {
                    continue;
                }
                // Types 2 and 3 take the next column as well, and type 3 also takes both cells of
                // the next row.
                if (unit.type != 1) {
                    used[row][column + 1] = true;
                }
                if (unit.type == 3) {
                    used[row + 1][column] = true;
                    used[row + 1][column + 1] = true;
                }
                // Bricks start one cell below the top, and each row is ROW deep: row 2, column 5
                // gives gridX 1805 and gridY 1443.
                unit.gridX = column * CELL;
                unit.gridY = CELL + row * ROW;
                unit.width = unit.type == 1 ? CELL : 2 * CELL;
                unit.depth = unit.type == 3 ? 2 * ROW : ROW;
                // The cell of the brick's centre. For that brick, (1805 + 180) / 361 = 5 and (1443
                // + 270) / 361 = 4. The shockwave measures its distance from this cell.
                unit.cellX = (unit.gridX + unit.width / 2) / CELL;
                unit.cellY = (unit.gridY + unit.depth / 2) / CELL;
                // Staggers the armed bricks' turns across the board: column 5, row 2 gives 6750
                // ms.
                unit.phase = (column * 7 + row * 5) * 150;
                unit.reset();
                units.addElement(unit);
            }
        }
    }

    /** Allocates the arrays the renderer reads (SceneRenderer.resetState reads lanes next). */
    public static void init() {
        // Every array is replaced, so state left from an earlier game is dropped, while the
        // layouts from loadResources are kept.
        lanes = new int[3][8];
        bumpers = new int[2][15];
        // Eight slots for falling items and eight guide markers; an item dropped while all eight
        // slots are falling is lost.
        unitCount = 8;
        unitData = new int[unitCount][6];
        flares = new int[1][7];
        spotlights = new int[1][4];
        beams = new int[1][4];
        markers = new int[8][4];
        visible = new boolean[3];
        enabled = new boolean[27];
        selected = new int[USABLE.length];
        System.arraycopy(USABLE, 0, selected, 0, USABLE.length);
        scaleX = CELL;
        scaleY = CELL;
        setViewSize(Engine.getWidth(), Engine.getHeight());
    }

    /** After the game screen is shown again: no key is held any more; highestLevel is backed by the saved lastLevel. */
    public static void refresh() {
        // Clears the held directions, since keyEvent only clears one when it sees that key's
        // release.
        keyLeft = false;
        keyRight = false;
        // highestLevel only grows; a lower saved lastLevel leaves it as it is.
        if (lastLevel > highestLevel) {
            highestLevel = lastLevel;
        }
    }

    public static void setViewSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        clipWidth = width;
        clipHeight = height;
    }

    /** Start of every game (the start commands): what belongs to one game only. Scores stay: prepareGame sets them per mode. */
    public static void resetLevel() {
        // Clears the previous game's exit code and phase. While phase is 0, update returns at once
        // until a phase is set.
        exitCode = 0;
        phase = 0;
        showResults = false;
        transitioning = false;
        tookDamage = false;
        moveCount = 0;
        modeScore = 0;
        distance = 0;
        travel = 0;
        popTime = 0;
        countdown = 0;
        keyLeft = false;
        keyRight = false;
        // Item charges last one game: every kind starts with none, and the HUD slot goes back to
        // the first.
        for (int kind = 0; kind < 27; kind++) {
            charges[kind] = 0;
            enabled[kind] = false;
        }
        rotation = 0;
        clearEffects();
    }

    /** Reset of all progress (WallScreen.resetGame): counters, totals and the cumulative score. */
    public static void resetAll() {
        // Every saved counter goes back to zero; a highestLevel of -1 means no level reached yet.
        totalTime = gamesStarted = 0;
        stageReached = hitCount = destroyedCount = bonusCount = perfectCount = 0;
        firstPowerUpCount = secondPowerUpCount = thirdPowerUpCount = fourthPowerUpCount = 0;
        comboCount = collectedCount = modeScore = moveCount = shotsFired = shotsHit = restoreCount = bricksUsed = 0;
        highestLevel = -1;
        extraProgress = 0;
        rating = 0;
        lastRating = 0;
        allLevelsCleared = false;
        tookDamage = false;
    }

    /** Screen 31 is loading: sets up the board for the current mode and level. */
    public static void prepareGame() {
        // loading brackets the set-up and is false again when prepareGame returns.
        loading = true;
        exitCode = 0;
        showResults = false;
        transitioning = false;
        allLevelsCleared = false;
        switch (gameMode) {
            case 1:
                // Level mode resumes the run that finish saved: the level, plus the lives and
                // bonus carried from a cleared level.
                currentLevel = levelModeLevel;
                currentLives = levelModeLives;
                currentScore = levelModeScore;
                currentBonus = levelModeBonus;
                levelOffset = 0;
                // highestLevel and lastLevel record the furthest level ever started in level mode.
                if (currentLevel > highestLevel) {
                    highestLevel = currentLevel;
                    lastLevel = highestLevel;
                }
                break;
            case 2:
                // loadStage sets stage, endlessLevel and the layout index before they are copied
                // below.
                loadStage(stage);
                currentLevel = endlessLevel;
                // command 8 (a new endless game) sets only endlessLives
                currentLives = endlessLives;
                // the endless run's score goes on from stage to stage (a new run, command 8, clears it)
                currentScore = endlessScore;
                currentBonus = endlessBonus;
                levelOffset = 0;
                round = stage;
                stageReached = stage + 1;
                break;
            case 3: {
                // The difficulty, 1..4, picks the row of each table, and levelOffset starts the
                // boards five levels further for each step: difficulty 3 starts at level 10.
                int d = difficulty();
                currentLevel = 0;
                levelOffset = (d - 1) * 5;
                currentLives = GameConfig.lifeTable[d - 1];
                // The clock is kept in quarter seconds, so a table value of 240 would give one
                // minute.
                countdownB = GameConfig.timeLimitTable[d - 1];
                currentScore = 0;
                currentBonus = 0;
                break;
            }
            // The fourth mode, and any other value, starts from level 0 with the first lives
            // entry.
            default:
                currentLevel = 0;
                levelOffset = 0;
                currentLives = GameConfig.lifeTable[0];
                currentScore = 0;
                currentBonus = 0;
                break;
        }
        levelTime = 0;
        modeScore = 0;
        clockTime = 0;
        secondTime = 0;
        // startTotal is taken from the carried score before play, so finish counts only what this
        // game adds.
        startTotal = currentScore + currentBonus;
        // startBoard sets tier, which the line after it reads, so it has to run first.
        startBoard();
        int step = GameConfig.scoreTable[tier];
        // The next life comes at the next multiple of the tier's step above the score: with a step
        // of 10000 and a score of 23500 it comes at 30000.
        nextLifeScore = (currentScore / step + 1) * step;
        if (gameMode == 1) {
            Achievements.onEvent(5);
        } else if (gameMode == 2) {
            Achievements.onEvent(0);
        } else if (gameMode == 4) {
            Achievements.onEvent(20);
        }
        loading = false;
    }

    /** Selects endless stage number stage (WallScreen's start commands 8 and 9). */
    public static void loadStage(int stage) {
        // GameState.stage is the static field, because the parameter shadows it.
        GameState.stage = stage;
        // The tier rises every 15 stages and is capped at 3: stages 0-14 play at tier 0, stage 45
        // and beyond at tier 3.
        endlessLevel = Math.min(3, stage / 15);
        // Stages cycle through the layouts: with 40 layouts, stage 47 plays layout 7 and baseIndex
        // is 40.
        stageIndex = stage % layoutCount;
        baseIndex = stage - stageIndex;
    }

    /** Enters a phase; 1 is the intro of a game (the bricks come in, the camera flies down). */
    public static void setPhase(int next) {
        // Every phase starts its clock at zero. phaseLength stays 0 unless a case below sets it,
        // and then update leaves phaseElapsed alone.
        phase = next;
        phaseTime = 0;
        phaseElapsed = 0;
        phaseLength = 0;
        switch (next) {
            case PH_INTRO:
                mode = 1;
                // The intro lasts 2000 ms. After it, update moves to play and adds a 3000 ms pause
                // through popTime.
                phaseLength = 2000;
                phaseDuration = 2000;
                subMode = 0;
                blend = 0;
                postEvent(40, 1, 0);
                postEvent(30, 0, 0);
                postEvent(40, 2, phaseLength);
                break;
            case PH_PLAY:
                // Play keeps the previous phaseDuration, but it never ends on the timer; play()
                // ends it through setPhase.
                mode = 0;
                // progress follows the level in play; keepProgress is true only in level mode.
                progress = currentLevel;
                keepProgress = gameMode == 1;
                break;
            case PH_LOST:
                mode = 0;
                // subMode 14 makes the renderer follow the lost ball for phaseDuration, 1200 ms.
                subMode = 14;
                blend = 0;
                phaseDuration = 1200;
                tookDamage = true;
                // The life is taken as the phase starts. When the phase ends, update serves again
                // if any life is left and goes to PH_OVER otherwise.
                currentLives--;
                clearEffects();
                postEvent(85, 1000, 4);
                postEvent(40, 5, 0);
                postEvent(78, phaseDuration, 0);
                SceneRenderer.shakeTimer = 500;
                break;
            case PH_SERVE:
                // A fresh ball is placed on the paddle at once, and play resumes after 800 ms.
                mode = 2;
                phaseLength = 800;
                phaseDuration = 800;
                serveBall();
                break;
            case PH_CLEAR:
                mode = 3;
                subMode = 15;
                blend = 0;
                phaseDuration = 2500;
                // The weapons end before the bonus, and awardClear empties the falling item slots
                // once more.
                clearWeapons();
                awardClear();
                postEvent(40, 11, 0);
                postEvent(40, 7, 0);
                postEvent(77, 1000, 0);
                break;
            case PH_NEXT:
                mode = 3;
                subMode = 17;
                blend = 0;
                phaseDuration = 1200;
                break;
            case PH_DROP:
                mode = 4;
                phaseLength = 1000;
                phaseDuration = 1000;
                postEvent(40, 3, 0);
                break;
            case PH_OVER:
                mode = 3;
                subMode = 16;
                blend = 0;
                phaseDuration = 1500;
                // endless with no health left ends the run (briefing subType 5); every other end is 5
                endCode = gameMode == 2 && WallScreen.health <= 0 ? 7 : 5;
                clearWeapons();
                postEvent(33, 0, 0);
                postEvent(40, 9, 0);
                postEvent(76, phaseDuration, 0);
                break;
            case PH_RESULTS:
                mode = 3;
                subMode = 0;
                blend = 0;
                phaseDuration = 2000;
                // Builds the score panel; update calls finish after 2000 ms, or sooner on FIRE.
                showResults();
                break;
        }
    }

    public static int update(int delta) {
        // A phase requested from outside takes effect at the start of the next update, before the
        // checks below.
        if (phaseRequest != 0) {
            setPhase(phaseRequest);
            phaseRequest = 0;
        }
        // Nothing runs before the first phase, after finish (PH_DONE) or once an exit code is set,
        // and the same code is returned on each call.
        if (exitCode != 0 || phase == 0 || phase == PH_DONE) {
            return exitCode;
        }
        SceneRenderer.update(delta);
        spinTime += delta;
        // While popTime runs, only the renderer and spinTime advance; the phase clock, the balls
        // and the paddle wait. Keys are still recorded, but FIRE is ignored until popTime reaches
        // 0.
        if (popTime > 0) {
            popTime = Math.max(0, popTime - delta);
            return exitCode;
        }
        phaseTime += delta;
        // phaseElapsed is phaseTime capped at phaseLength, for the timed phases that set one.
        if (phaseLength != 0) {
            phaseElapsed = Math.min(phaseTime, phaseLength);
        }
        // over is computed once, before the switch, from the phase in force at the start of this
        // call.
        boolean over = phaseTime >= phaseDuration;
        switch (phase) {
            case PH_INTRO:
                if (over) {
                    setPhase(PH_PLAY);
                    popTime = 3000;
                    postEvent(40, 3, 0);
                }
                break;
            case PH_PLAY:
                play(delta);
                break;
            case PH_LOST:
                // blend runs from 0 to 1000 across the phase: at 600 of 1200 ms it is 500.
                blend = Math.min(1000, phaseTime * 1000 / phaseDuration);
                if (over) {
                    subMode = 0;
                    blend = 0;
                    // The lost ball stayed in its slot for the camera and is only now taken out of
                    // play.
                    lanes[lostLane][1] = 0;
                    setPhase(currentLives > 0 ? PH_SERVE : PH_OVER);
                }
                break;
            case PH_SERVE:
            case PH_DROP:
                if (over) {
                    setPhase(PH_PLAY);
                }
                break;
            case PH_CLEAR:
                blend = Math.min(1000, phaseTime * 1000 / phaseDuration);
                if (over) {
                    subMode = 0;
                    blend = 0;
                    // Level and endless games end with each board, while the challenge and the
                    // fourth mode go on to the next board.
                    if (gameMode == 1 || gameMode == 2) {
                        endCode = gameMode == 2 ? 6 : 5;
                        setPhase(PH_RESULTS);
                    } else {
                        setPhase(PH_NEXT);
                    }
                }
                break;
            case PH_NEXT:
                blend = Math.min(1000, phaseTime * 1000 / phaseDuration);
                if (over) {
                    subMode = 0;
                    blend = 0;
                    // startBoard builds the next board from currentLevel + levelOffset; the score
                    // and lives stay.
                    currentLevel++;
                    if (gameMode == 4) {
                        Achievements.onEvent(20);
                    }
                    startBoard();
                    setPhase(PH_DROP);
                }
                break;
            case PH_OVER:
                blend = Math.min(1000, phaseTime * 1000 / phaseDuration);
                if (over) {
                    setPhase(PH_RESULTS);
                }
                break;
            case PH_RESULTS:
                if (over) {
                    finish();
                }
                break;
        }
        return exitCode;
    }

    public static void keyEvent(int key, int type) {
        // type 3 is checked before the key action. Key 1 or key 9, depending on settingsToggle,
        // asks for a pause (exit code 4), except once the game is done.
        if (type == 3) {
            if (key == (settingsToggle ? 1 : 9) && phase != PH_DONE) {
                exitCode = 4;
            }
            return;
        }
        int action = Engine.getKeyAction(key);
        // type 1 releases a held direction; any type other than 0 and 1 is ignored.
        if (type == 1) {
            if (action == 52) {
                keyLeft = false;
            } else if (action == 54) {
                keyRight = false;
            }
            return;
        }
        if (type != 0) {
            return;
        }
        switch (action) {
            case 52:
            case 54:
                if (action == 52) {
                    keyLeft = true;
                } else {
                    keyRight = true;
                }
                // Only presses made during play count as moves. If both directions are held,
                // movePaddle leaves the paddle still.
                if (phase == PH_PLAY) {
                    moveCount++;
                }
                break;
            case 53:
                // On the results, FIRE ends the wait at once. In play, a held ball is launched
                // first, and FIRE uses an item only when no ball is held.
                if (phase == PH_RESULTS) {
                    phaseTime = phaseDuration;
                } else if (phase == PH_PLAY && popTime == 0) {
                    if (!launchHeld()) {
                        useItem();
                    }
                }
                break;
            // These two actions turn the item slots back and forth in any phase.
            case 50:
                turnSlots(-1);
                break;
            case 56:
                turnSlots(1);
                break;
        }
    }

    /** The game's music. */
    public static int getMusicId() { return 131112; }

    public static int getTransitionMode() { return 3; }

    /** The cumulative score the progress pile shows; kept in extraProgress, which WallScreen saves, and only grows. */
    public static int getScore() { return extraProgress; }

    /**
     * Every game event goes straight to SceneRenderer.handleCommand with its two arguments.
     */
    public static void postEvent(int code, int a, int b) {
        SceneRenderer.handleCommand(code, a, b);
    }

    public static void setFlag(int flag, boolean value) {
        achievedFlags[flag] = value;
    }

    /** 512 steps a turn, 4096 for 1.0, rounded. */
    public static int sin(int angle) {
        // The mask folds any angle into one turn, negative ones included: -40 & 511 = 472.
        angle &= 511;
        if (angle < 256) {
            // Angles 129..255 mirror about the quarter turn, so sin(200) reads entry 56.
            return sinTable[angle <= 128 ? angle : 256 - angle];
        }
        // The second half turn is the first one negated: sin(300) = -sinTable[44].
        angle -= 256;
        return -sinTable[angle <= 128 ? angle : 256 - angle];
    }

    /**
     * cos is sin a quarter turn ahead: cos(0) = sin(128) = 4096.
     */
    public static int cos(int angle) { return sin(angle + 128); }

    /** The one random generator: 31-bit, never negative. */
    public static int nextRandom() {
        // The multiplier, increment and 48-bit mask are those of java.util.Random. The top 31 bits
        // of the state are returned, so the result lies in 0..2^31-1.
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        return (int) (seed >>> 17);
    }

    /** A timed item running (the HUD's left column). */
    public static boolean hasItem(int kind) { return effectTime[kind] > 0; }

    public static int slotCount() { return USABLE.length; }

    public static int slotAt(int slot) { return USABLE[slot]; }

    public static int laneX(int lane) { return lanes[lane][4]; }

    public static int laneY(int lane) { return lanes[lane][5]; }

    /** The first ball in play (the shockwave ring sits on it). */
    public static int focusLane() {
        // Returns 0 when no ball is in play, so callers check lanes[lane][1] for the slot it
        // returns.
        for (int lane = 0; lane < 3; lane++) {
            if (lanes[lane][1] != 0) {
                return lane;
            }
        }
        return 0;
    }

    /** The camera closes on the last brick when one ball is flying at it. */
    public static boolean hasTarget() {
        // True only during play, with exactly one counting brick left and exactly one ball in
        // play, and that ball must be flying.
        if (phase != PH_PLAY || remaining != 1) {
            return false;
        }
        int balls = 0;
        for (int lane = 0; lane < 3; lane++) {
            if (lanes[lane][1] != 0) {
                if (held[lane]) {
                    return false;
                }
                balls++;
            }
        }
        return balls == 1;
    }

    /** The angle (512 a turn, 128 straight ahead) of the wing beam at each end of the paddle: it points at the ball. */
    public static int lookAngle(int side) {
        int lane = focusLane();
        // With no ball in play, the beam points straight ahead.
        if (lanes[lane][1] == 0) {
            return 128;
        }
        // Side 1 is the right end of the paddle and any other value the left. The angle is
        // measured from straight up, since PADDLE_Y - y is positive above the paddle, so a ball
        // straight above gives 128.
        int x = bumpers[0][4] + (side == 1 ? bumpers[0][14] : 0);
        return 128 - angleOf(lanes[lane][4] - x, PADDLE_Y - lanes[lane][5]);
    }

    /** Distance of the cell offset (x, y) in whole cells. */
    public static int cellValue(int x, int y) {
        // The result is truncated: (3, 4) gives 5 and (1, 1) gives 1.
        return (int) Math.sqrt(x * x + y * y);
    }

    /** Where an armed brick is in its turn: below cutoff its face shows, then its back for span ms. */
    public static int unitProgress(Unit unit) {
        // With the default cutoff and span the result runs 0..4499: a brick with phase 6750 at
        // boardClock 0 is at 2250 and still shows its face.
        return (boardClock + unit.phase) % (cutoff + span);
    }

    // ---------------------------------------------------------------- boards

    static int difficulty() {
        // selectedLevel is clamped, so 0 reads as 1 and 7 as 4.
        return Math.max(1, Math.min(4, selectedLevel));
    }

    /** Sets up the board of the current level (or endless stage): bricks, paddle and a ball held on it. */
    static void startBoard() {
        // Endless boards come from stage alone; the other modes add levelOffset to the level.
        int level = gameMode == 2 ? stage : currentLevel + levelOffset;
        stageIndex = level % layoutCount;
        baseIndex = level - stageIndex;
        // The tier, 0..3, picks this board's row in the GameConfig tables: it rises every 75
        // levels in level mode and every 25 in the fourth mode.
        switch (gameMode) {
            case 2:
                tier = endlessLevel;
                SceneRenderer.weaponIndex = stage;
                break;
            case 3:
                tier = difficulty() - 1;
                break;
            case 4:
                tier = Math.min(3, level / 25);
                break;
            default:
                tier = Math.min(3, level / 75);
                break;
        }
        if (gameMode != 2) {
            // Endless keeps the theme it already has; there the stage sets weaponIndex instead.
            SceneRenderer.themeIndex = level % 4;
        }
        eventKind = stageData[stageIndex][0];
        variant = stageData[stageIndex][2];
        remaining = 0;
        int first = stageData[stageIndex][7];
        // Every brick of the layout is reset, and remaining counts those for which counts() holds;
        // only those have to be broken to clear the board.
        for (int index = first; index < first + stageData[stageIndex][1]; index++) {
            unitList[index].reset();
            if (unitList[index].counts()) {
                remaining++;
            }
        }
        boardCleared = false;
        boardClock = 0;
        clearEffects();
        clearWeapons();
        // Only the paddle is shown, and it starts centred: a width of 1380 puts it at x 2920.
        bumpers[1][1] = 0;
        bumpers[0][1] = 1;
        bumpers[0][5] = PADDLE_Y;
        bumpers[0][14] = paddleWidth();
        bumpers[0][4] = (BOARD_W - bumpers[0][14]) / 2;
        // The ball speed restarts from the tier's base on every board, and paddle hits raise it
        // again.
        speedPct = GameConfig.speedTable[tier];
        chain = 0;
        cameraBlend = 0;
        subMode = 0;
        blend = 0;
        serveBall();
    }

    /** One ball, held on the paddle. */
    static void serveBall() {
        // All slots are cleared first, which removes the balls from a split and the lost ball's
        // slot. The new ball always uses slot 0.
        for (int lane = 0; lane < 3; lane++) {
            lanes[lane][1] = 0;
            held[lane] = false;
            visible[lane] = false;
        }
        lanes[0][1] = 1;
        hold(0);
    }

    static void hold(int lane) {
        held[lane] = true;
        // A held ball has no velocity; launchHeld gives it one.
        lanes[lane][6] = 0;
        lanes[lane][7] = 0;
        // In the challenge holdTime is 0, so play launches the ball on its next tick; in other
        // modes the ball waits at most limitTable ms.
        holdTime = gameMode == 3 ? 0 : GameConfig.limitTable[tier];
        placeHeld();
    }

    private static void placeHeld() {
        for (int lane = 0; lane < 3; lane++) {
            if (held[lane]) {
                // The ball is centred on the paddle and rests on it: PADDLE_Y - 120 = 4753 with
                // the normal radius.
                lanes[lane][4] = bumpers[0][4] + bumpers[0][14] / 2;
                lanes[lane][5] = PADDLE_Y - radius();
            }
        }
    }

    /** Launches every held ball; false when none was held. */
    static boolean launchHeld() {
        boolean any = false;
        for (int lane = 0; lane < 3; lane++) {
            if (lanes[lane][1] != 0 && held[lane]) {
                held[lane] = false;
                // The launch is 40 steps (about 28 degrees) off straight up, toward the side last
                // moved. At the start that is the right, because lastDir starts at 1.
                setDirection(lane, lastDir < 0 ? -40 : 40);
                bricksUsed++;
                any = true;
            }
        }
        if (any) {
            // Launching stops the hold countdown shown on screen.
            tickTime = 0;
            countdown = 0;
        }
        return any;
    }

    static int paddleWidth() {
        // The tier's armorTable percentage of 1380. Item 21 then scales it by shieldTable[0]
        // percent, or else item 18 scales it by armorTable[4] percent. Catching one of these two
        // ends the other.
        int width = PADDLE_W * GameConfig.armorTable[tier] / 100;
        if (effectTime[21] > 0) {
            width = width * GameConfig.shieldTable[0] / 100;
        } else if (effectTime[18] > 0) {
            width = width * GameConfig.armorTable[4] / 100;
        }
        return width;
    }

    static int radius() {
        return doubleTime > 0 ? 2 * RADIUS : RADIUS;
    }

    static int ballSpeed() {
        // speedPct of BASE_SPEED, so 100% is 924. Item 5 scales it by speedTable[4] percent;
        // otherwise item 20 makes it 1.5 times as fast, 1386 at 100%.
        int speed = BASE_SPEED * speedPct / 100;
        if (effectTime[5] > 0) {
            speed = speed * GameConfig.speedTable[4] / 100;
        } else if (effectTime[20] > 0) {
            speed = speed * 3 / 2;
        }
        return speed;
    }

    /** angle: 512 a turn, 0 straight up the board, positive to the right. */
    static void setDirection(int lane, int angle) {
        // The speed is split using the sine tables, which are scaled by 4096, hence the >> 12. At
        // speed 924 and angle 40, sin is 1931 and cos 3612, giving vx 435 and vy -814.
        int speed = ballSpeed();
        lanes[lane][6] = speed * sin(angle) >> 12;
        lanes[lane][7] = -(speed * cos(angle) >> 12);
    }

    /** Keeps a flying ball at the current speed and never too flat. */
    private static void normalize(int lane) {
        int vx = lanes[lane][6];
        int vy = lanes[lane][7];
        // The squares are taken as doubles so they cannot overflow an int.
        int length = (int) Math.sqrt((double) vx * vx + (double) vy * vy);
        if (length == 0) {
            return;
        }
        int speed = ballSpeed();
        // The velocity is rescaled to the current speed, so a speed item or a paddle hit takes
        // effect on the next tick.
        vx = vx * speed / length;
        vy = vy * speed / length;
        // The vertical part of the velocity never drops below a quarter of the speed: at 924, vy
        // becomes ±231 and vx ±894, keeping the speed. A vy of 0 becomes downward.
        if (Math.abs(vy) < speed / 4) {
            vy = vy < 0 ? -speed / 4 : speed / 4;
            int side = (int) Math.sqrt((double) speed * speed - (double) vy * vy);
            vx = vx < 0 ? -side : side;
        }
        lanes[lane][6] = vx;
        lanes[lane][7] = vy;
    }

    // ---------------------------------------------------------------- play

    private static void play(int dt) {
        // levelTime and boardClock advance only during play and outside popTime, so the armed
        // bricks stand still in every other phase.
        levelTime += dt;
        boardClock += dt;
        // Effects are aged first, so the radius and speed below use this tick's values. The paddle
        // moves before the balls, so a paddle hit is tested against its new place.
        tickEffects(dt);
        movePaddle(dt);
        if (gameMode == 3) {
            // The challenge clock can run out here and end play before any ball moves.
            tickClock(dt);
            if (phase != PH_PLAY) {
                return;
            }
        }
        boolean flying = false;
        // tickWeapons moves the ball the magnet is pulling instead. The loop stops as soon as a
        // ball changes the phase, as a lost last ball or a cleared board does.
        for (int lane = 0; lane < 3 && phase == PH_PLAY; lane++) {
            if (lanes[lane][1] != 0 && !held[lane] && lane != magnetLane) {
                normalize(lane);
                moveBall(lane, dt);
                flying = true;
            }
        }
        if (phase != PH_PLAY) {
            return;
        }
        // tickTime cycles through 0..999 while any ball flies and is 0 otherwise.
        tickTime = flying ? (tickTime + dt) % 1000 : 0;
        moveItems(dt);
        tickWeapons(dt);
        if (phase != PH_PLAY) {
            return;
        }
        boolean anyHeld = false;
        for (int lane = 0; lane < 3; lane++) {
            visible[lane] = lanes[lane][1] != 0;
            anyHeld |= visible[lane] && held[lane];
        }
        // The countdown is shown in whole seconds, rounded up, so 1500 ms left shows 2. When it
        // runs out, the ball launches itself.
        if (anyHeld) {
            holdTime -= dt;
            countdown = holdTime > 0 ? (holdTime + 999) / 1000 : 0;
            if (holdTime <= 0) {
                launchHeld();
            }
        } else {
            countdown = 0;
        }
        updateMarkers();
        // The camera target is the cell of an active counting brick; with one left, there is
        // exactly one to find.
        if (hasTarget()) {
            int first = stageData[stageIndex][7];
            for (int index = first; index < first + stageData[stageIndex][1]; index++) {
                Unit unit = unitList[index];
                if (unit.active && unit.counts()) {
                    player.cellX = unit.cellX;
                    player.cellY = unit.cellY;
                }
            }
        }
    }

    /** The challenge clock: a quarter second a step; its time survived is modeScore. */
    private static void tickClock(int dt) {
        // modeScore is the ms survived in this challenge game.
        modeScore = levelTime;
        clockTime += dt;
        // countdownB drops by one for each 250 ms, and the remainder is kept in clockTime: a 600
        // ms tick takes off 2 and leaves 100.
        while (clockTime >= 250) {
            clockTime -= 250;
            countdownB--;
        }
        secondTime += dt;
        if (secondTime >= 1000) {
            secondTime -= 1000;
            // Once a second Achievements gets an event: 15 for difficulty 1, up to 18 for
            // difficulty 4.
            Achievements.onEvent(14 + difficulty());
        }
        if (countdownB <= 0) {
            countdownB = 0;
            setPhase(PH_OVER);
        }
    }

    private static void movePaddle(int dt) {
        int[] paddle = bumpers[0];
        int width = paddleWidth();
        // When an item changes the width, the paddle keeps its centre: growing from 1380 to 2070
        // moves it 345 to the left.
        if (width != paddle[14]) {
            paddle[4] += (paddle[14] - width) / 2;
            paddle[14] = width;
        }
        int dir = (keyRight ? 1 : 0) - (keyLeft ? 1 : 0);
        // The paddle moves at PADDLE_SPEED per second and is clamped to the board; holding both
        // keys gives no move.
        int x = paddle[4] + dir * (PADDLE_SPEED * dt / 1000);
        x = Math.max(0, Math.min(BOARD_W - width, x));
        if (dir != 0) {
            lastDir = dir;
        }
        // distance is the paddle's total path in quarter cells: 1444 units give 16.
        travel += Math.abs(x - paddle[4]);
        distance = travel * 4 / CELL;
        paddle[4] = x;
        // Held balls follow the paddle.
        placeHeld();
    }

    private static void moveBall(int lane, int dt) {
        int[] ball = lanes[lane];
        int r = radius();
        // The move is cut into steps of at most RADIUS / 2 along the faster axis, so that a ball
        // cannot jump past a brick or the paddle in one tick. A vy of -814 over 50 ms moves 158
        // units, which gives 3 steps.
        int steps = Math.max(Math.abs(ball[6]), Math.abs(ball[7])) * dt / 256 / (RADIUS / 2) + 1;
        for (int step = 0; step < steps; step++) {
            // Each step moves its share of the tick, and the integer division drops the remainder
            // of each share.
            ball[4] += ball[6] * dt / (256 * steps);
            ball[5] += ball[7] * dt / (256 * steps);
            // Side and top walls set the sign of the velocity rather than flipping it, so a ball
            // pushed past a wall cannot stick there.
            if (ball[4] < r) {
                ball[4] = r;
                ball[6] = Math.abs(ball[6]);
            } else if (ball[4] > BOARD_W - r) {
                ball[4] = BOARD_W - r;
                ball[6] = -Math.abs(ball[6]);
            }
            if (ball[5] < r) {
                ball[5] = r;
                ball[7] = Math.abs(ball[7]);
            }
            int[] paddle = bumpers[0];
            // The paddle catches a ball only on its way down: from the paddle's top edge to half a
            // cell below it, and up to a radius beyond each end.
            if (ball[7] > 0 && ball[5] + r >= PADDLE_Y && ball[5] - r <= PADDLE_Y + CELL / 2
                    && ball[4] >= paddle[4] - r && ball[4] <= paddle[4] + paddle[14] + r) {
                paddleHit(lane);
                return;
            }
            if (waveTimer > 0 && ball[7] > 0 && ball[5] + r >= PADDLE_Y + CELL) {
                // the wings hold a net under the paddle
                ball[5] = PADDLE_Y + CELL - r;
                ball[7] = -Math.abs(ball[7]);
            }
            // A ball counts as lost only once all of it has left the bottom.
            if (ball[5] - r > BOARD_H) {
                loseBall(lane);
                return;
            }
            // After a brick hit that changed the phase, such as a cleared board, the rest of the
            // move is dropped.
            if (hitBricks(ball, r) && phase != PH_PLAY) {
                return;
            }
        }
    }

    /** Bounces the ball off the first solid brick it touches; true when a brick was hit. */
    private static boolean hitBricks(int[] ball, int r) {
        int first = stageData[stageIndex][7];
        boolean hit = false;
        for (int index = first; index < first + stageData[stageIndex][1]; index++) {
            Unit unit = unitList[index];
            // The brick's box is grown by the radius on every side; a ball exactly on that border
            // does not count as touching.
            if (!unit.active || ball[4] <= unit.gridX - r || ball[4] >= unit.gridX + unit.width + r
                    || ball[5] <= unit.gridY - r || ball[5] >= unit.gridY + unit.depth + r) {
                continue;
            }
            // How far the ball is inside the grown box from the nearer side on each axis. The
            // shallower one decides the face that was hit: a ball 30 in from the left and 200 in
            // from the top bounces sideways.
            int overX = Math.min(ball[4] - (unit.gridX - r), unit.gridX + unit.width + r - ball[4]);
            int overY = Math.min(ball[5] - (unit.gridY - r), unit.gridY + unit.depth + r - ball[5]);
            // The mega ball takes precedence over the fireball when both are running.
            int source = doubleTime > 0 ? HIT_MEGA : flashTime > 0 ? HIT_FIRE : HIT_BALL;
            hit = true;
            // A solid brick bounces the ball out to its face and ends the search. A brick the
            // fireball breaks does not, so one step can break several bricks.
            if (hitUnit(index, source)) {
                if (overX < overY) {
                    if (ball[4] < unit.gridX + unit.width / 2) {
                        ball[4] = unit.gridX - r;
                        ball[6] = -Math.abs(ball[6]);
                    } else {
                        ball[4] = unit.gridX + unit.width + r;
                        ball[6] = Math.abs(ball[6]);
                    }
                } else if (ball[5] < unit.gridY + unit.depth / 2) {
                    ball[5] = unit.gridY - r;
                    ball[7] = -Math.abs(ball[7]);
                } else {
                    ball[5] = unit.gridY + unit.depth + r;
                    ball[7] = Math.abs(ball[7]);
                }
                return true;
            }
            // A hit that changed the phase, such as a cleared board, ends the search.
            if (phase != PH_PLAY) {
                return true;
            }
        }
        // Returns true also when every brick touched was passed through.
        return hit;
    }

    private static void paddleHit(int lane) {
        int[] ball = lanes[lane];
        int[] paddle = bumpers[0];
        int r = radius();
        ball[5] = PADDLE_Y - r;
        // along is the ball's offset from the paddle's centre in thousandths of half the paddle
        // plus the radius. A width of 1380 gives 810, so a ball 405 right of centre is at 500 and
        // leaves at 40 steps to the right; the ends give up to 80 steps.
        int half = paddle[14] / 2 + r;
        int along = (ball[4] - paddle[4] - paddle[14] / 2) * 1000 / half;
        along = Math.max(-1000, Math.min(1000, along));
        // The middle fifth of the paddle counts as a perfect hit.
        if (Math.abs(along) < 200) {
            perfectCount++;
            Achievements.onEvent(6);
        }
        // Each paddle hit adds 2% to the speed, up to the tier's speedCurveTable value.
        speedPct = Math.min(GameConfig.speedCurveTable[tier], speedPct + 2);
        setDirection(lane, along * 80 / 1000);
        // The brick chain ends whenever a ball reaches the paddle.
        chain = 0;
        tickTime = 0;
        postEvent(12, 0, 0);
        // While item 6 runs, the ball sticks to the paddle and waits to be launched again.
        if (effectTime[6] > 0) {
            hold(lane);
        }
    }

    private static void loseBall(int lane) {
        // If another ball is still in play, only this one is removed.
        for (int other = 0; other < 3; other++) {
            if (other != lane && lanes[other][1] != 0) {
                lanes[lane][1] = 0;
                visible[lane] = false;
                return;
            }
        }
        // the last ball stays in view while it flies off (subMode 14)
        lostLane = lane;
        setPhase(PH_LOST);
    }

    /**
     * One hit on brick index by source; returns whether it is solid (a ball bounces off it). A
     * fireball goes through what it breaks; the mega ball, the fireball and a rocket break a
     * brick at once; only the mega ball breaks steel.
     */
    static boolean hitUnit(int index, int source) {
        Unit unit = unitList[index];
        // Every hit is counted, even one that does nothing, such as a normal ball on steel.
        hitCount++;
        Achievements.onEvent(2);
        switch (source) {
            case HIT_FIRE:
                firstPowerUpCount++;
                Achievements.onEvent(10);
                break;
            case HIT_LASER:
                secondPowerUpCount++;
                Achievements.onEvent(9);
                break;
            case HIT_ROCKET:
                thirdPowerUpCount++;
                Achievements.onEvent(12);
                break;
            case HIT_SHOCK:
                fourthPowerUpCount++;
                Achievements.onEvent(13);
                break;
        }
        boolean strong = source == HIT_MEGA || source == HIT_FIRE || source == HIT_ROCKET;
        // State 4 ignores every source but the mega ball. The first mega hit only marks it (level
        // 1) and the next one breaks it; the ball bounces either way.
        if (unit.state == 4) {
            if (source != HIT_MEGA) {
                return true;
            }
            if (unit.level < 1) {
                unit.level = 1;
                postEvent(34, index, 0);
            } else {
                destroyUnit(index, source);
            }
            return true;
        }
        // A weak hit on an armed brick that is showing its back does nothing, and the ball
        // bounces.
        if (!strong && unit.armed && unitProgress(unit) >= cutoff) {
            return true;
        }
        // A weak hit turns state 2 into state 3, or takes one level off a state 5 brick that still
        // has levels. Either way it scores 10 points and the ball bounces.
        if (!strong && (unit.state == 2 || unit.state == 5 && unit.level > 0)) {
            if (unit.state == 2) {
                unit.state = 3;
            } else {
                unit.level--;
            }
            addScore(10);
            postEvent(34, index, 0);
            return true;
        }
        destroyUnit(index, source);
        // The broken brick is solid for every source but the fireball, which flies on.
        return source != HIT_FIRE;
    }

    private static void destroyUnit(int index, int source) {
        Unit unit = unitList[index];
        unit.active = false;
        destroyedCount++;
        Achievements.onEvent(3);
        // Points are the tier's pointTable times its multiplierTable, five times that for state 6;
        // addScore then doubles them while the bonus runs, and the event receives the points
        // actually added.
        int points = GameConfig.pointTable[tier] * GameConfig.multiplierTable[tier];
        if (unit.state == 6) {
            points *= 5;
        }
        postEvent(35, addScore(points), index);
        postEvent(37, index, 1);
        int x = unit.gridX + unit.width / 2;
        int y = unit.gridY + unit.depth / 2;
        // State 1 always drops an item; any other brick drops one with a chance of
        // yieldTable[tier] in 1000, so 150 would be 15%. The kind is drawn evenly from DROPS.
        if (unit.state == 1) {
            postEvent(74, 0, 0);
            dropItem(x, y, DROPS[nextRandom() % DROPS.length]);
        } else if (nextRandom() % 1000 < GameConfig.yieldTable[tier]) {
            dropItem(x, y, DROPS[nextRandom() % DROPS.length]);
        }
        if (gameMode == 3) {
            // In the challenge each broken brick adds 2 quarter seconds, and state 6 adds 20.
            int time = unit.state == 6 ? 20 : 2;
            countdownB += time;
            if (unit.state == 6) {
                postEvent(84, 1000, time);
            }
        }
        // Breaks by the ball, fireball or mega ball build the chain. The fifth since the last
        // paddle touch counts one combo, once per chain.
        if (source == HIT_BALL || source == HIT_FIRE || source == HIT_MEGA) {
            chain++;
            if (chain == 5) {
                comboCount++;
                Achievements.onEvent(11);
            }
        }
        if (unit.counts()) {
            remaining--;
            // The board only clears during play.
            if (remaining == 0 && phase == PH_PLAY) {
                boardCleared = true;
                setPhase(PH_CLEAR);
            }
        }
    }

    /** Adds points (doubled while the bonus runs) and returns what was added. */
    static int addScore(int points) {
        // Points are doubled while bonusTimer (item 16) runs.
        if (bonusTimer > 0) {
            points *= 2;
        }
        currentScore += points;
        // A loop, so one large gain can give several lives: with a step of 10000, going from 9500
        // to 34500 gives three lives and sets the next threshold to 40000.
        while (currentScore >= nextLifeScore) {
            nextLifeScore += GameConfig.scoreTable[tier];
            gainLife();
        }
        if (gameMode == 1) {
            Achievements.onEvent(7);
        } else if (gameMode == 2) {
            Achievements.onEvent(1);
        }
        return points;
    }

    private static void gainLife() {
        currentLives++;
        restoreCount++;
        postEvent(84, 1000, 4);
    }

    /** The bonus for a cleared board: points in levels and stages, time in the challenge. */
    private static void awardClear() {
        int bonus;
        if (gameMode == 3) {
            // The challenge bonus is time: durationTable seconds, times 4 to count in quarter
            // seconds.
            bonus = GameConfig.durationTable[difficulty() - 1] * 4;
            countdownB += bonus;
            postEvent(83, 1000, bonus);
        } else {
            int type = stageData[stageIndex][0];
            // Endless stages give a flat 1000. Levels give 5000 for layout type 0, 7500 for type 3
            // and 10000 for any other type.
            bonus = gameMode == 2 ? 1000 : type == 0 ? 5000 : type == 3 ? 7500 : 10000;
            currentBonus += bonus;
        }
        bonusCount++;
        Achievements.onEvent(4);
        for (int n = 0; n < unitCount; n++) {
            unitData[n][1] = 0;
        }
    }

    private static void showResults() {
        showResults = true;
        resultPanel = new Menu();
        resultPanel.configure(0, 3, 1);
        resultPanel.insertItem(0, 0, Achievements.formatNumber(currentScore), null, 0);
        resultPanel.insertItem(1, 0, Achievements.formatNumber(currentBonus), null, 0);
        resultPanel.insertItem(2, 0, Achievements.formatNumber(currentScore + currentBonus), null, 0);
        // The panel takes three quarters of the width and a third of the height and is centred: on
        // 240 by 320 it is 180 by 106 at (30, 107).
        int width = screenWidth * 3 / 4;
        int height = screenHeight / 3;
        resultPanel.setSize(width, height);
        resultPanel.layout();
        hudX = (screenWidth - width) / 2;
        hudY = (screenHeight - height) / 2;
    }

    /** The game is over: leaves what the after-game screens and saveProgress read, then ends with endCode. */
    static void finish() {
        showResults = false;
        transitioning = true;
        // Only what this game added counts, and a tenth of it goes to the cumulative score: a gain
        // of 12345 adds 1234. A loss or no gain adds nothing.
        int gained = currentScore + currentBonus - startTotal;
        if (gained > 0) {
            extraProgress += gained / 10;
            Achievements.onEvent(8);
        }
        if (gameMode == 1 || gameMode == 4) {
            // the run's total, kept (with levelModeScore) for a level-mode continue
            totalScore = currentScore + currentBonus;
            rating = totalScore / 1000;
        }
        // highScore is compared against the score without the bonus.
        if (currentScore > highScore) {
            highScore = currentScore;
        }
        // Play time adds whole seconds per game, and the leftover ms are dropped.
        totalTime += levelTime / 1000;
        round = gameMode == 2 ? stage : currentLevel;
        if (gameMode == 1) {
            // A cleared level carries its lives and bonus into the next level-mode game, except
            // after the last level; a lost level resets both to zero. levelModeScore is left as it
            // is.
            if (boardCleared) {
                progress = currentLevel + 1;
                allLevelsCleared = progress >= levelCount;
                keepProgress = true;
                levelModeLives = allLevelsCleared ? 0 : currentLives;
                levelModeBonus = currentBonus;
            } else {
                progress = currentLevel;
                keepProgress = false;
                levelModeLives = 0;
                levelModeBonus = 0;
            }
        } else if (gameMode == 2) {
            // The endless score and bonus always carry over. A cleared stage moves on to the next
            // and keeps the lives; a lost one leaves endlessLives at 0.
            endlessScore = currentScore;
            endlessBonus = currentBonus;
            if (boardCleared) {
                stage++;
                endlessLevel = Math.min(3, stage / 15);
                endlessLives = currentLives;
                stageReached = stage + 1;
                Achievements.onEvent(0);
            } else {
                endlessLives = 0;
            }
        }
        // From here on, update returns endCode on every call.
        phase = PH_DONE;
        exitCode = endCode;
    }

    // ---------------------------------------------------------------- items

    static void dropItem(int x, int y, int kind) {
        // The item takes the first free slot; if every slot is falling, the item is not created.
        for (int n = 0; n < unitCount; n++) {
            int[] item = unitData[n];
            if (item[1] == 0) {
                item[1] = 1;
                item[2] = kind;
                item[3] = ITEM_SPEED;
                item[4] = x;
                item[5] = y;
                return;
            }
        }
    }

    private static void moveItems(int dt) {
        int[] paddle = bumpers[0];
        for (int n = 0; n < unitCount; n++) {
            int[] item = unitData[n];
            if (item[1] == 0) {
                continue;
            }
            // Items fall ITEM_SPEED per second, 72 units in a 50 ms tick.
            item[5] += item[3] * dt / 1000;
            // An item is caught within half a cell of the paddle's row and up to a quarter cell
            // beyond each end.
            if (item[5] >= PADDLE_Y - CELL / 2 && item[5] <= PADDLE_Y + CELL / 2
                    && item[4] >= paddle[4] - CELL / 4 && item[4] <= paddle[4] + paddle[14] + CELL / 4) {
                catchItem(n);
            } else if (item[5] > BOARD_H) {
                item[1] = 0;
            }
        }
    }

    static void catchItem(int n) {
        int kind = unitData[n][2];
        // The slot is freed before anything else, so the gathering item below cannot catch this
        // one again, and its recursion ends once the slots in flight are used up.
        unitData[n][1] = 0;
        collectedCount++;
        Achievements.onEvent(14);
        // The kind travels in the high bits of the event code: kind 12 gives 10 + 3072 = 3082.
        postEvent(10 | kind << 8, 0, 0);
        switch (kind) {
            case 0:
                gainLife();
                break;
            case 1:
                addScore(1000);
                break;
            case 14:
                // In the challenge kind 14 adds 40 quarter seconds (10 s); in other modes it gives
                // 500 points.
                if (gameMode == 3) {
                    countdownB += 40;
                    postEvent(84, 1000, 40);
                } else {
                    addScore(500);
                }
                break;
            case 19:
                addScore(5000);
                break;
            case 4:
                splitBall();
                break;
            case 17:
                // Kind 17 catches every other item in flight at once, wherever it is.
                for (int other = 0; other < unitCount; other++) {
                    if (unitData[other][1] != 0) {
                        catchItem(other);
                    }
                }
                break;
            case 26:
                // Kind 26 gives one charge of each of the five usable kinds.
                for (int slot = 0; slot < USABLE.length; slot++) {
                    addCharge(USABLE[slot]);
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
                addCharge(kind);
                break;
            default:
                // timed items; each cancels its opposite
                effectTime[kind] = kind == 24 || kind == 25 ? QUAKE_TIME : EFFECT_TIME;
                // A new item of a pair ends its partner: 21 and 18 (paddle size), 5 and 20 (ball
                // speed), 24 and 25. Catching the same kind again restarts its full time.
                cancel(kind, 21, 18);
                cancel(kind, 5, 20);
                cancel(kind, 24, 25);
                break;
        }
    }

    private static void cancel(int kind, int a, int b) {
        // cancel(21, 21, 18) clears 18 and cancel(18, 21, 18) clears 21; any other kind changes
        // nothing.
        if (kind == a) {
            effectTime[b] = 0;
        } else if (kind == b) {
            effectTime[a] = 0;
        }
    }

    private static void addCharge(int kind) {
        charges[kind]++;
        enabled[kind] = true;
        // If the slot shown is empty, the display moves to the new kind's slot; otherwise it stays
        // where it is.
        if (!enabled[slotAt(rotation)]) {
            for (int slot = 0; slot < USABLE.length; slot++) {
                if (USABLE[slot] == kind) {
                    rotation = slot;
                }
            }
        }
    }

    /** Two more balls from the first one in flight (a held one is launched first). */
    private static void splitBall() {
        // A held ball is launched first, so the new balls start from a flying one.
        launchHeld();
        int from = focusLane();
        int angle = -60;
        // New balls fill the free slots, the first at -60 steps and any other at +60. When all
        // three slots are in use, nothing is added.
        for (int lane = 0; lane < 3; lane++) {
            if (lanes[lane][1] == 0) {
                lanes[lane][1] = 1;
                held[lane] = false;
                lanes[lane][4] = lanes[from][4];
                lanes[lane][5] = lanes[from][5];
                setDirection(lane, angle);
                angle = 60;
            }
        }
    }

    /** UP/DOWN: the next slot holding an item. */
    static void turnSlots(int dir) {
        int count = USABLE.length;
        for (int step = 1; step <= count; step++) {
            // Steps through the other slots in dir's direction, wrapping both ways: from slot 0,
            // dir -1 tries slot 4 first. The last step comes back to the current slot, and if
            // nothing is enabled, rotation stays.
            int slot = ((rotation + dir * step) % count + count) % count;
            if (enabled[USABLE[slot]]) {
                rotation = slot;
                return;
            }
        }
    }

    /** FIRE with no ball held: uses the item in the current slot. */
    static void useItem() {
        int kind = slotAt(rotation);
        if (!enabled[kind]) {
            return;
        }
        // Each weapon refuses to start while it is already running, and then no charge is spent.
        switch (kind) {
            case 10:
                if (dimTime > 0) {
                    return;
                }
                // The shockwave runs for 1600 ms; tickWeapons times it.
                dimTime = 1600;
                break;
            case 11:
                if (flares[0][0] == 1) {
                    return;
                }
                // The rocket starts from the paddle's centre, where tickWeapons keeps it while it
                // is idle.
                flares[0][0] = 1;
                flares[0][6] = 1;
                shotsFired++;
                break;
            case 12:
                guideTime = EFFECT_TIME;
                break;
            case 13:
                if (laserTime > 0) {
                    return;
                }
                laserTime = 2000;
                laserTick = 0;
                laserHit = false;
                shotsFired++;
                break;
            case 15: {
                int lane = focusLane();
                // The magnet needs a flying ball that is not held, and no pull already running.
                if (lanes[lane][1] == 0 || held[lane] || magnetLane >= 0) {
                    return;
                }
                magnetLane = lane;
                break;
            }
        }
        // A charge is spent only once the weapon has started. Spending the last one moves the slot
        // on to the next kind that has charges.
        charges[kind]--;
        enabled[kind] = charges[kind] > 0;
        if (!enabled[kind]) {
            turnSlots(1);
        }
    }

    private static void tickEffects(int dt) {
        for (int kind = 0; kind < 27; kind++) {
            // Timers never go below 0.
            effectTime[kind] = Math.max(0, effectTime[kind] - dt);
        }
        // These timers mirror items 2, 3 and 16: hitBricks reads flashTime as the fireball and
        // doubleTime as the mega ball, and bonusTimer doubles the points.
        flashTime = effectTime[2];
        doubleTime = effectTime[3];
        bonusTimer = effectTime[16];
        // waveTimer counts ms since item 7 began and is 0 when item 7 is off; moveBall only tests
        // whether it is above 0, for the net.
        waveTimer = effectTime[7] > 0 ? waveTimer + dt : 0;
        // Kind 24 is quake kind 0 and wins while it runs; otherwise quakeTime follows kind 25 with
        // quakeKind 1.
        if (effectTime[24] > 0) {
            quakeTime = effectTime[24];
            quakeKind = 0;
        } else {
            quakeTime = effectTime[25];
            quakeKind = 1;
        }
        float step = dt / 500.0F;
        // The camera blends toward 1 while item 23 runs and back to 0 afterward, over 500 ms each
        // way: a 50 ms tick moves it by 0.1.
        cameraBlend = effectTime[23] > 0 ? Math.min(1.0F, cameraBlend + step) : Math.max(0.0F, cameraBlend - step);
        guideTime = Math.max(0, guideTime - dt);
    }

    private static void clearEffects() {
        for (int kind = 0; kind < 27; kind++) {
            effectTime[kind] = 0;
        }
        flashTime = doubleTime = bonusTimer = waveTimer = quakeTime = 0;
        guideTime = 0;
        cameraBlend = 0;
    }

    /** Ends the shots, items in flight and markers. */
    private static void clearWeapons() {
        dimTime = 0;
        laserTime = 0;
        magnetLane = -1;
        flares[0][0] = 0;
        flares[0][6] = 0;
        spotlights[0][0] = 0;
        beams[0][0] = 0;
        for (int n = 0; n < unitCount; n++) {
            unitData[n][1] = 0;
        }
        for (int n = 0; n < markers.length; n++) {
            markers[n][3] = 0;
        }
    }

    /** Index of the nearest brick straight above fine x of the paddle's row, or -1. */
    static int brickAbove(int x) {
        // Of the active bricks that cover column x, returns the one whose bottom edge is lowest,
        // nearest the paddle; on a tie the first one is kept.
        int found = -1;
        int bottom = 0;
        int first = stageData[stageIndex][7];
        for (int index = first; index < first + stageData[stageIndex][1]; index++) {
            Unit unit = unitList[index];
            if (unit.active && x >= unit.gridX && x < unit.gridX + unit.width && unit.gridY + unit.depth > bottom) {
                bottom = unit.gridY + unit.depth;
                found = index;
            }
        }
        return found;
    }

    private static int aimEnd(int x) {
        int index = brickAbove(x);
        // Where a shot from the paddle stops: the bottom of that brick, or the top edge, 0, when
        // there is none.
        return index < 0 ? 0 : unitList[index].gridY + unitList[index].depth;
    }

    /** Shockwave (dimTime), rocket (flares), laser (spotlights) and magnet (beams). */
    private static void tickWeapons(int dt) {
        int center = bumpers[0][4] + bumpers[0][14] / 2;
        int first = stageData[stageIndex][7];
        int last = first + stageData[stageIndex][1];
        if (dimTime > 0) {
            // the wave closes in on cell (10, 8) and hits each brick as it passes
            int before = dimTime;
            dimTime = Math.max(0, dimTime - dt);
            // The loop stops if a hit clears the board.
            for (int index = first; index < last && phase == PH_PLAY; index++) {
                Unit unit = unitList[index];
                int front = cellValue(10 - unit.cellX, 8 - unit.cellY) * 80 + 400;
                if (unit.active && front < before && front >= dimTime) {
                    hitUnit(index, HIT_SHOCK);
                }
            }
        }
        int[] flare = flares[0];
        if (flare[0] == 1) {
            // The rocket rises 40 cells a second and explodes in the first active brick that
            // contains its tip.
            flare[2] -= ROCKET_SPEED * dt / 1000;
            for (int index = first; index < last; index++) {
                Unit unit = unitList[index];
                if (unit.active && flare[1] >= unit.gridX && flare[1] < unit.gridX + unit.width
                        && flare[2] >= unit.gridY && flare[2] < unit.gridY + unit.depth) {
                    explode(flare[1], flare[2]);
                    flare[0] = 0;
                    break;
                }
            }
            // At the top edge the rocket just ends.
            if (flare[2] <= 0) {
                flare[0] = 0;
            }
            flare[6] = flare[0];
        } else {
            // While idle, the rocket waits at the paddle's centre with its aim line set.
            flare[1] = center;
            flare[2] = PADDLE_Y;
            flare[3] = aimEnd(center);
        }
        int[] laser = spotlights[0];
        if (laserTime > 0 && phase == PH_PLAY) {
            laser[0] = 1;
            laser[1] = center;
            laser[2] = PADDLE_Y;
            laser[3] = aimEnd(center);
            laserTick += dt;
            // One shot every 200 ms, so a 2000 ms laser fires up to 10 shots, each at the brick
            // nearest the paddle above its centre.
            if (laserTick >= 200) {
                laserTick -= 200;
                int index = brickAbove(center);
                if (index >= 0) {
                    // a shot counts one hit, however many bricks the beam burns
                    if (!laserHit) {
                        shotsHit++;
                        laserHit = true;
                    }
                    hitUnit(index, HIT_LASER);
                }
            }
            laserTime = Math.max(0, laserTime - dt);
        } else {
            laser[0] = 0;
        }
        if (magnetLane >= 0) {
            int[] ball = lanes[magnetLane];
            // The ball is pulled straight toward its resting place on the paddle at MAGNET_SPEED
            // per second, 541 units in 50 ms.
            int dx = center - ball[4];
            int dy = PADDLE_Y - radius() - ball[5];
            int length = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
            int move = MAGNET_SPEED * dt / 1000;
            // Once the ball is within one move, it is held there. A ball that has left play ends
            // the pull without a hold.
            if (ball[1] == 0 || length <= move) {
                if (ball[1] != 0) {
                    hold(magnetLane);
                }
                magnetLane = -1;
                beams[0][0] = 0;
            } else {
                ball[4] += dx * move / length;
                ball[5] += dy * move / length;
                beams[0][0] = 1;
                beams[0][1] = ball[4];
                beams[0][3] = ball[5];
            }
        }
    }

    /** A rocket breaks the bricks within a cell of where it struck. */
    private static void explode(int x, int y) {
        // One rocket counts as one hit, however many bricks it breaks.
        shotsHit++;
        SceneRenderer.shakeTimer = 300;
        int first = stageData[stageIndex][7];
        for (int index = first; index < first + stageData[stageIndex][1]; index++) {
            Unit unit = unitList[index];
            // Hits every active brick that overlaps the two-cell square centred on the strike
            // point, so any part of a wide brick inside it is enough.
            if (unit.active && unit.gridX < x + CELL && unit.gridX + unit.width > x - CELL
                    && unit.gridY < y + CELL && unit.gridY + unit.depth > y - CELL) {
                hitUnit(index, HIT_ROCKET);
            }
        }
    }

    /** The guide item shows the ball's path as markers. */
    private static void updateMarkers() {
        // The markers are cleared every tick, and only a running guide shows them.
        for (int n = 0; n < markers.length; n++) {
            markers[n][3] = 0;
        }
        int lane = focusLane();
        if (guideTime <= 0 || lanes[lane][1] == 0) {
            return;
        }
        int x = lanes[lane][4];
        int y = lanes[lane][5];
        int vx = lanes[lane][6];
        int vy = lanes[lane][7];
        // A held ball has no velocity, so its launch direction is traced instead.
        if (held[lane]) {
            int angle = lastDir < 0 ? -40 : 40;
            vx = sin(angle);
            vy = -cos(angle);
        }
        int length = (int) Math.sqrt((double) vx * vx + (double) vy * vy);
        if (length == 0) {
            return;
        }
        // Each marker is one cell further along the path. Side walls and the top mirror the point,
        // so an x of -100 becomes 100 and the path turns; the paddle and the bricks are not
        // traced.
        for (int n = 0; n < markers.length; n++) {
            x += vx * CELL / length;
            y += vy * CELL / length;
            if (x < 0 || x > BOARD_W) {
                x = x < 0 ? -x : 2 * BOARD_W - x;
                vx = -vx;
            }
            if (y < 0) {
                y = -y;
                vy = -vy;
            }
            markers[n][0] = x;
            markers[n][1] = y;
            markers[n][3] = 1;
        }
    }

    /** The angle of (dx, dy) from straight ahead (+dy), 512 a turn, positive toward +dx. */
    static int angleOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int low = 0;
        int high = 128;
        // Binary search for the smallest angle in 0..128 whose sin * |dy| is not below cos * |dx|,
        // that is, whose tangent is at least |dx| / |dy|. The longs keep the products from
        // overflowing; dx = dy gives 64.
        while (low < high) {
            int middle = (low + high) >> 1;
            if ((long) sin(middle) * ay < (long) cos(middle) * ax) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // A backward direction (dy < 0) is mirrored into the back half turn, and dx < 0 negates
        // the result: (0, 5) gives 0, (0, -5) gives 256 and (-5, 5) gives -64.
        int angle = dy < 0 ? 256 - low : low;
        return dx < 0 ? -angle : angle;
    }
}
