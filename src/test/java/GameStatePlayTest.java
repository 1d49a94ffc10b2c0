/*
 * Drives GameState through whole games, started the way WallScreen's menu commands start them, and
 * checks the rules and how each mode ends. start issues a mode command, then a briefing command,
 * then loads and enters screen 31 and ticks through the intro. After that, run advances the game
 * in 25 ms ticks until update returns a nonzero exit code. Boards are shaped with only, and fly,
 * shootAt and loseBall place the ball. All of this works on static state shared with
 * GameStateItemsTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The game played from WallScreen's start commands: rules, modes and their endings. */
public class GameStatePlayTest {

    /**
     * Set in setUp and used by start for every menu command, so start only works after setUp has
     * run.
     */
    static WallScreen screens;

    @Before
    public void setUp() {
        screens = Support.screens();
        // command 40: the player's reset of all progress (counters, achievements, toggle, modes)
        screens.onMenuAction(0, 40);
        // Both are cleared so a cheat flag or achievements pending from an earlier test can't
        // carry into this one.
        GameState.cheatsEnabled = false;
        Achievements.clearPending();
    }

    /** As the player starts a game: the mode's command, the briefing's start command, screen 31 loaded and shown. */
    static void start(int mode, int command) {
        // The mode command is sent from screen 0, the start command from the briefing 42, and only
        // then is screen 31 loaded and entered from 42.
        screens.onMenuAction(0, mode);
        screens.onMenuAction(42, command);
        screens.onScreenTransition(31, 0);
        screens.setState(42, 31, null);
        // through the intro and the 3-2-1
        for (int tick = 0; tick < 400 && !(GameState.phase == GameState.PH_PLAY && GameState.popTime == 0); tick++) {
            assertEquals(0, GameState.update(25));
        }
        assertEquals(GameState.PH_PLAY, GameState.phase);
    }

    /**
     * Returns the first nonzero exit code, such as 4 on pause, 5 when a game ends or 6 when an
     * endless stage is cleared. Returns 0 if all the ticks pass without one.
     */
    static int run(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            int code = GameState.update(25);
            if (code != 0) {
                return code;
            }
        }
        return 0;
    }

    /** Leaves brick k of the board alone on it. */
    static Unit only(int k) {
        int first = GameState.stageData[GameState.stageIndex][7];
        // The board's bricks run from its first index (column 7) for as many as column 1 of its
        // stageData row gives. All but brick k are turned off.
        for (int index = first; index < first + GameState.stageData[GameState.stageIndex][1]; index++) {
            GameState.unitList[index].active = index == first + k;
        }
        // With one brick left, breaking it clears the board.
        GameState.remaining = 1;
        return GameState.unitList[first + k];
    }

    static void fly(int x, int y, int vx, int vy) {
        // Releases ball 0 from the paddle, marks it active (index 1) and sets its x, y, vx and vy
        // (indexes 4 to 7).
        GameState.held[0] = false;
        int[] ball = GameState.lanes[0];
        ball[1] = 1;
        ball[4] = x;
        ball[5] = y;
        ball[6] = vx;
        ball[7] = vy;
    }

    /** Sends the ball straight up into the brick. */
    static void shootAt(Unit unit) {
        // Starts one CELL below the brick's lower edge (gridY + depth), centred under it and
        // moving up at BASE_SPEED.
        fly(unit.gridX + unit.width / 2, unit.gridY + unit.depth + GameState.CELL, 0, -GameState.BASE_SPEED);
    }

    static void loseBall() {
        // Placed at the board's bottom edge and moving down, so the next tick loses it.
        fly(5 * GameState.CELL, GameState.BOARD_H, 0, GameState.BASE_SPEED);
    }

    @Test
    public void levelModeIsClearedThenContinuedAtTheNextLevel() {
        start(4, 10);
        assertEquals(0, GameState.currentLevel);
        assertEquals(5, GameState.currentLives);
        shootAt(only(0));
        // Clearing the board in level mode ends the game with code 5 and keeps progress for a
        // continue.
        assertEquals(5, run(400));
        assertTrue(GameState.boardCleared);
        assertEquals(1, GameState.progress);
        assertTrue(GameState.keepProgress);
        assertFalse(GameState.allLevelsCleared);
        assertEquals(5, GameState.levelModeLives);
        assertEquals(5000, GameState.levelModeBonus);
        assertEquals(1, GameState.bonusCount);
        // The total is the game's score plus the 5000 level bonus.
        assertEquals(GameState.currentScore + 5000, GameState.totalScore);
        assertTrue(GameState.getScore() > 0);

        GameState.cheatsEnabled = true;
        // updateAfterGame turns the kept progress into levelModeLevel 1 and a saved
        // levelModeScore, which command 11 then continues from.
        new BriefingScreen().updateAfterGame();
        assertEquals(1, GameState.levelModeLevel);
        int saved = GameState.levelModeScore;
        // Command 11 resumes at level 1 with stage index 1 and the saved score, and raises the
        // highest and last level reached to 1.
        start(4, 11);
        assertEquals(1, GameState.currentLevel);
        assertEquals(1, GameState.stageIndex);
        assertEquals(saved, GameState.currentScore);
        assertEquals(1, GameState.highestLevel);
        assertEquals(1, GameState.lastLevel);
    }

    @Test
    public void theLastLevelClearsThemAll() {
        start(4, 10);
        // Moved to the last level, so clearing this board clears all of them and leaves no lives
        // to carry on with.
        GameState.currentLevel = GameState.levelCount - 1;
        shootAt(only(0));
        assertEquals(5, run(400));
        assertTrue(GameState.allLevelsCleared);
        assertEquals(0, GameState.levelModeLives);
        // the briefing after the last level (entered as from condition 51) shows the run's total
        int total = GameState.totalScore;
        screens.onScreenTransition(42, 0);
        // Entering the briefing leaves the run's total unchanged.
        screens.setState(51, 42, null);
        assertEquals(total, GameState.totalScore);
    }

    @Test
    public void aLostBallCostsALifeAndTheLastOneEndsLevelMode() {
        start(4, 10);
        // Two lives, so the first loss leaves one and play goes on.
        GameState.currentLives = 2;
        loseBall();
        assertEquals(0, run(2));
        assertEquals(GameState.PH_LOST, GameState.phase);
        assertEquals(1, GameState.currentLives);
        assertTrue(GameState.tookDamage);
        // Within 100 ticks the lost phase is over and play resumes with the ball held on the
        // paddle.
        assertEquals(0, run(100));
        assertEquals(GameState.PH_PLAY, GameState.phase);
        assertTrue(GameState.held[0]);

        loseBall();
        // Losing the last life ends the game with code 5 and drops the kept progress and lives.
        assertEquals(5, run(400));
        assertEquals(0, GameState.currentLives);
        assertFalse(GameState.keepProgress);
        assertEquals(0, GameState.levelModeLives);
    }

    @Test
    public void theBallBouncesOffTheWallsAndThePaddle() {
        start(4, 10);
        // Placed near the left wall and moving left (vx -600), the ball bounces and moves right
        // after one tick. The next case mirrors this at the right wall.
        fly(GameState.RADIUS + 10, 10 * GameState.CELL, -600, -700);
        run(1);
        assertTrue(GameState.lanes[0][6] > 0);
        fly(GameState.BOARD_W - GameState.RADIUS - 10, 10 * GameState.CELL, 600, -700);
        run(1);
        assertTrue(GameState.lanes[0][6] < 0);

        int[] paddle = GameState.bumpers[0];
        // Dropped onto the paddle's centre, it bounces straight up and counts as a perfect hit.
        fly(paddle[4] + paddle[14] / 2, GameState.PADDLE_Y - GameState.RADIUS - 20, 0, GameState.BASE_SPEED);
        run(2);
        assertTrue(GameState.lanes[0][7] < 0);
        assertEquals(1, GameState.perfectCount);
        // off the paddle's end it leaves at a slant
        fly(paddle[4] + paddle[14], GameState.PADDLE_Y - GameState.RADIUS - 20, 0, GameState.BASE_SPEED);
        run(2);
        assertTrue(GameState.lanes[0][6] > 0);
        assertEquals(1, GameState.perfectCount);
    }

    @Test
    public void aHitBrickChangesStateOrGoesAndScores() {
        start(4, 10);
        Unit unit = only(0);
        // A brick in state 2 moves to state 3 when hit and stays. That hit scores 10 and counts
        // once in hitCount.
        unit.state = 2;
        GameState.remaining = 1;
        shootAt(unit);
        run(20);
        assertEquals(3, unit.state);
        assertTrue(unit.active);
        assertEquals(10, GameState.currentScore);
        assertEquals(1, GameState.hitCount);
        // row 8: the first brick hit in level mode
        assertEquals(1, Achievements.unlocked[8]);

        // Direct hits: state 5 with level 1 loses its level, and state 4 reports a hit. The brick
        // survives both.
        unit.state = 5;
        unit.level = 1;
        GameState.hitUnit(GameState.stageData[0][7], GameState.HIT_BALL);
        assertEquals(0, unit.level);
        assertTrue(unit.active);
        unit.state = 4;
        assertTrue(GameState.hitUnit(GameState.stageData[0][7], GameState.HIT_BALL));
        assertTrue(unit.active);
        unit.state = 3;

        // In state 3 the next ball hit destroys the brick. Its points from pointTable[0] are
        // added, and with remaining at 0 the phase turns to PH_CLEAR.
        shootAt(unit);
        run(20);
        assertFalse(unit.active);
        assertEquals(20 + GameConfig.pointTable[0], GameState.currentScore);
        assertEquals(1, GameState.destroyedCount);
        assertEquals(GameState.PH_CLEAR, GameState.phase);
    }

    @Test
    public void endlessGoesOnStageByStageUntilItsLivesAreOut() {
        // Command 30 with briefing command 8 starts a new endless run. Clearing a stage returns 6,
        // sets stage 1 and stageReached 2, and keeps 5 lives.
        start(30, 8);
        shootAt(only(0));
        assertEquals(6, run(400));
        assertEquals(1, GameState.stage);
        assertEquals(2, GameState.stageReached);
        assertEquals(5, GameState.endlessLives);
        assertEquals(0, GameState.round);

        int score = GameState.currentScore;
        // A level game in between, with its score raised, does not change what the endless
        // continue (command 9) restores: stage index 1 and the run's saved score.
        start(4, 10);
        GameState.currentScore = score + 1000;
        start(30, 9);
        assertEquals(1, GameState.stageIndex);
        assertEquals(1, GameState.bonusCount);
        assertEquals(score, GameState.currentScore);
        GameState.currentLives = 1;
        loseBall();
        // Losing the last life ends the run with code 5, and the stage stays at 1.
        assertEquals(5, run(400));
        assertEquals(0, GameState.endlessLives);
        assertEquals(1, GameState.stage);
    }

    @Test
    public void theChallengeEndsWhenItsClockRunsOut() {
        // the first difficulty chosen in the list (menu 12)
        Menu list = new Menu();
        // A one-item list entered as menu 12 stands for the difficulty list. Its first item leads
        // to selectedLevel 1.
        list.configure(1, 1, 0);
        list.insertItem(0, 0, "", null, 0);
        screens.setState(1, 12, list);
        start(33, 12);
        assertEquals(1, GameState.selectedLevel);
        assertTrue(GameState.countdownB > 0);
        // 99 lives keep a lost ball from ending the game. The clock is set just short of 200 s
        // with 8 ms left, so it runs out within one tick and ends the challenge with code 5.
        GameState.currentLives = 99;
        GameState.levelTime = 199000;
        GameState.countdownB = 8;
        assertEquals(5, run(400));
        assertEquals(0, GameState.countdownB);
        assertTrue(GameState.modeScore >= 200000);
        // row 47: 200 s survived on the first difficulty
        assertEquals(1, Achievements.unlocked[47]);
    }

    @Test
    public void theFourthModeLoadsTheNextBoardAndEndsWithItsLives() {
        // Clearing the first board in mode 2 returns no code: the next board loads and play goes
        // on at level 1, now on the second board.
        start(2, 13);
        shootAt(only(0));
        assertEquals(0, run(400));
        assertEquals(GameState.PH_PLAY, GameState.phase);
        assertEquals(1, GameState.currentLevel);
        assertEquals(2, GameState.baseIndex + GameState.stageIndex + 1);
        assertTrue(GameState.remaining > 1);
        GameState.currentLives = 1;
        loseBall();
        assertEquals(5, run(400));
    }

    @Test
    public void thePauseSoftKeyStopsTheGameAndTheToggleSwitchesIt() {
        start(4, 10);
        // With the normal controls, soft key 0 is 9, and pressing it (type 3) makes the next
        // update return 4.
        assertEquals(9, Engine.getSoftkey(0));
        GameState.keyEvent(9, 3);
        assertEquals(4, GameState.update(25));
        // The exit code stays until it is cleared, so the next update returns 0 only after it is
        // reset.
        GameState.exitCode = 0;
        assertEquals(0, GameState.update(25));
        // command 28: level mode with the toggle on, the alternative controls
        start(28, 10);
        assertEquals(1, Engine.getSoftkey(0));
        GameState.keyEvent(9, 3);
        assertEquals(0, GameState.update(25));
        GameState.keyEvent(1, 3);
        assertEquals(4, GameState.update(25));
    }

    @Test
    public void theKeysMoveThePaddleAndFireLaunches() {
        start(4, 10);
        int x = GameState.bumpers[0][4];
        // Key 52 is held for 4 ticks and then released (type 1). The paddle moves left, and the
        // held ball stays centred on it.
        GameState.keyEvent(52, 0);
        run(4);
        GameState.keyEvent(52, 1);
        assertTrue(GameState.bumpers[0][4] < x);
        assertEquals(GameState.bumpers[0][4] + GameState.bumpers[0][14] / 2, GameState.lanes[0][4]);
        assertEquals(1, GameState.moveCount);
        assertTrue(GameState.distance > 0);
        // Key 53 launches the held ball upward.
        GameState.keyEvent(53, 0);
        assertFalse(GameState.held[0]);
        assertTrue(GameState.lanes[0][7] < 0);
        assertEquals(1, GameState.bricksUsed);
    }

    /** The statistics rows (menu 11) as Achievements.fillStats writes them. */
    static Vector statistics() {
        final Vector rows = new Vector();
        // A Menu subclass keeps only each row's text, so fillStats can be read without building a
        // real menu. The Vector is final for the inner class to use it.
        Achievements.fillStats(new Menu() {
            public void insertItem(int index, int id, String text, Image[] icons, int flags) {
                rows.addElement(text);
            }
        });
        return rows;
    }

    @Test
    public void theStatisticsAndTheCountersBehindThemSurviveARestart() {
        start(4, 10);
        shootAt(only(0));
        assertEquals(5, run(400));
        // the other counters the rows show, each a value of its own
        GameState.shotsFired = 11;
        GameState.shotsHit = 12;
        GameState.restoreCount = 13;
        GameState.bricksUsed = 14;
        GameState.firstPowerUpCount = 15;
        GameState.secondPowerUpCount = 16;
        GameState.thirdPowerUpCount = 17;
        GameState.fourthPowerUpCount = 18;
        GameState.comboCount = 19;
        GameState.perfectCount = 20;
        Vector before = statistics();
        WallScreen.saveProgress();
        // resetAll clears the counters, so the rows can only match again if onShow reloads the
        // record saveProgress wrote.
        GameState.resetAll();
        // the app started again: WallScreen loads the saved record and is shown (Engine.start)
        new DCWall3D(Support.applet).screen.onShow();
        assertEquals(before, statistics());
        assertEquals(1, GameState.destroyedCount);
        // a board cleared after the restart counts on from the saved bonuses
        start(4, 11);
        shootAt(only(0));
        assertEquals(5, run(400));
        // The board cleared before the save and this one make 2 bonuses.
        assertEquals(2, GameState.bonusCount);
    }
}
