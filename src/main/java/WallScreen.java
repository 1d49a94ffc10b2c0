/*
 * Acts as the screen listener that a host drives through numbered screen states. For each state,
 * onScreenTransition and setState prepare it, runFrame advances it and returns a transition code,
 * paintState draws it, handleKey routes keys to it, and releaseScreens frees its resources. The
 * menu callbacks (getText, populateMenu, drawItem, the draw*Item methods, layoutItem) fill and
 * place Menu objects, and onMenuAction applies a chosen command to GameState and persists it.
 * Timing, fonts, health, cheatMode and menusNeedToBeBuilt are static and shared with other
 * screens. Progress goes to the "wallrs" record through saveProgress and loadProgress, which must
 * read and write the same fields in the same order, and settings go to a five-byte "settings"
 * record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WallScreen implements ScreenListener {

	/**
	 * Wall-clock milliseconds used only in states 31 and 37, where runFrame measures its own frame
	 * delta instead of using the passed deltaTime.
	 */
	public static long currentTime;
	public static long lastUpdateTime;

	/**
	 * Holds the number of frames counted before fps_acc last reached 1000 ms.
	 */
	public static int currentFps;

	public static FontPainter titleFont;
	public static FontPainter bodyFont;
	public static FontPainter captionFont;
	public static FontPainter smallFont;

	/** Lives the player has left. */
	public static int health;

	/**
	 * Set by resetGame and stored as one byte in the progress record; the first isCommandEnabled
	 * query for command 48 or 55 clears it and saves; drawHealthBar shows a hint only while it is
	 * false.
	 */
	public static boolean menusNeedToBeBuilt = true;

	public static int fps_acc;

	/**
	 * Milliseconds left over, always under 25 after a frame, carried into the next frame's tick
	 * count; setState clears it on entering state 31.
	 */
	public static int tickRemainder = 0;

	public static int frameCount;

	/**
	 * Wall-clock times taken just before and after the fixed-tick loop in runFrame.
	 */
	public static int ticksStartTime;
	public static int renderStartTime;
	public static int overlayStartTime;
	public static int ticksEndTime;

	private GameHost host;
	private Image splashImage;
	/**
	 * Countdown in milliseconds for states 24, 25 and 37; setState sets 5000 for 25 and 5000000
	 * for 37, a skip key zeroes it, and once it goes negative runFrame returns -2.
	 */
	public static int timeLeft = 3000;
	private String[] loadingText;

	/**
	 * Menu of the current state, read by onMenuAction for slider and selection values.
	 */
	private Menu currMenu;
	private int currState;
	/**
	 * Set by onShow when the applet's start state is -1 and consumed by the next runFrame.
	 */
	private boolean gamestart;
	/**
	 * Id of the track last requested; -1 means none, so the next updateMusic call starts any
	 * non-negative id again.
	 */
	private int lastMusicId = -1;
	/**
	 * Set when CharacterScreen.update returns 1, so the next setState skips releasing keys and
	 * changing music, then clears it.
	 */
	private boolean skipStateTransitionSpecial;
	/**
	 * Chosen language index, -1 while none is chosen; stored as settings byte 0, keeps command 43
	 * enabled only while -1, and blocks menu 6 once set.
	 */
	private int selectedSlot = -1;
	/**
	 * Set by command 22 and cleared at the start of every runFrame; while set, the transition for
	 * state 31 skips prepareGame and the sleep.
	 */
	private boolean skipAnimation;
	/**
	 * Set to 4 or 5 by commands 20 and 21; used as the stats mode when the stats screen is entered
	 * from screen 31, where 5 also records the game and saves.
	 */
	private int menuCreateCommand;
	/**
	 * Set when state 27 reaches transition phase 2 and stored as settings byte 4; it decides which
	 * of items 1 and 8 in menu 0 is visible.
	 */
	private boolean forceSoundOff;
	// key codes of the digits 7, 4, 6, 4, 7, 6, 6, 4
	private static final int cheatCode[] = new int[]{55, 52, 54, 52, 55, 54, 54, 52};
	/**
	 * Static and never cleared here, so once the code is matched saveProgress writes nothing for
	 * the rest of the run.
	 */
	private static boolean cheatMode;
	/**
	 * Ring buffer of the last digit keys; seqPos counts every key stored so far.
	 */
	private int[] seq;
	private int seqPos;

	private Menu popup;
	/**
	 * Milliseconds the notice popup stays up; runFrame counts it down and disposes the popup at
	 * zero or below.
	 */
	private int popupTimer;

	private boolean inGame;

	/**
	 * Read once in the constructor; items 1 and 8 of menu 0 appear only when it is true.
	 */
	private boolean hasSound2;
	/**
	 * True when the level loader reports 4, first from its count and later from a getState result;
	 * getText then swaps the text of item 0 in menu 2 for string 506.
	 */
	private boolean resetChecked = false;

	public static MainMenuScreen mainMenuScreen;
	public static Menu2 level_loader;
	private Menu languageMenu;
	private Menu settingsLanguageMenu;

	private boolean skipNextTouchAfterPause;
	public static FontPainter labelFont;
	public static FontPainter textFont;
	/**
	 * getInputMode reports 0 for attribute 0 while true and 1 after state event 0 deactivates the
	 * screen.
	 */
	private boolean isActive;
	public static AnimationScene gameScreen;
	public static BriefingScreen statsScreen;

	private boolean bootFlag = false;

	/**
	 * GameState and the renderer are set up before the fonts and stored data. loadProgress runs
	 * before resetSettings, so progress is restored first and the settings record then sets the
	 * language and volume.
	 */
	public WallScreen(GameHost dCWall3D, FontPainter normalFont, FontPainter bigFont, FontPainter smallFont) {
		host = dCWall3D;
		GameState.loadResources();
		GameState.init();
		activate();
		SceneRenderer.init(Engine.getWidth(), Engine.getHeight());
		SceneRenderer.setViewport();
		SceneRenderer.resetState();
		// Seeds the frame clock, so the first game frame measures its delta from construction.
		lastUpdateTime = (int) System.currentTimeMillis();
		textFont = normalFont;
		titleFont = bigFont;
		captionFont = bigFont;
		bodyFont = normalFont;
		WallScreen.smallFont = smallFont;
		inGame = false;
		hasSound2 = Engine.getOption(5) != null;
		mainMenuScreen = Engine.getMainMenuScreen();
		level_loader = Engine.getLevelLoader();
		resetChecked = level_loader.getCount() == 4;
		try {
			// If FontPainter throws IOException, the exception is ignored and labelFont keeps its
			// earlier static value.
			labelFont = new FontPainter(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		}
		catch (IOException e) {
		}
		// With no stored record this resets the game and writes a fresh record.
		loadProgress();
		lastMusicId = -1;
		skipAnimation = false;
		resetSettings();
		SceneRenderer.loadLabels();

	}

	/**
	 * Safe to call repeatedly; it does nothing once the popup is gone.
	 */
	private void disposePopup() {
		if (popup != null) {
			popup.dispose();
			popup = null;
		}
	}

	/**
	 * Sizes the popup to three quarters of the width and of the height less the softkey bar, then
	 * centres it: on 240x320 with a 20-pixel bar it is 180x220 at (30, 50). It is drawn only by
	 * paintWithBackdrop in state 0.
	 */
	private void showNoticePopup() {
		int popupW = Engine.getWidth() - (Engine.getWidth() >> 2);
		int popupH = Engine.getHeight() - (Engine.getHeight() >> 2) - Engine.getSoftkeyBarHeight();
		int popupX = (Engine.getWidth() - popupW) >> 1;
		int popupY = (Engine.getHeight() - popupH) >> 1;
		popupTimer = 2000;
		popup = new Menu();
		popup.configure(1, 1, 3);
		popup.insertItem(0, 1, Engine.getString(505), (Image[]) null, -1);
		popup.setSize(1, 0);
		popup.setSpacing(4);
		popup.setBounds(popupX, popupY, popupW, popupH);
	}

	public void onShow() {
		// onShow resets lastMusicId, so the next updateMusic call restarts the track even when its
		// id has not changed.
		GameState.refresh();
		WallApplet applet = ((DCWall3D) host).applet;
		if (applet != null) {
			if (applet.getStartState() == -1) {
				gamestart = true;
			}
		}
		lastMusicId = -1;
	}

	/**
	 * Returns -1 to stay in the state, 0 when the frame is skipped, -2 or -3 when a state's own
	 * logic ends, or a positive code; setState is told the entered state afterwards.
	 */
	public int runFrame(int state, int deltaTime) {
		// The sync suppression runs in every state except 31, the game state.
		if (state != 31) GameCanvasMidlet.suppressNextSync();
		// After markKeyIgnored, one whole frame is dropped, including the popup countdown.
		if (skipNextTouchAfterPause) {
			skipNextTouchAfterPause = false;
			return 0;
		}
		skipAnimation = false;
		// A pending start while already in state 31 returns 17 at once; in any other state it only
		// picks the music.
		if (gamestart) {
			gamestart = false;
			if (state == 31) {
				return 17;
			}
			else {
				updateMusic(state);
			}

		}
		switch (state) {
			case 24:
			case 25:
				timeLeft -= deltaTime;
				if (timeLeft < 0) {
					return -2;
				}
				break;
			case 27: {
				// A result of 1 also marks the coming transition to skip key release and music
				// change.
				int r = CharacterScreen.update(deltaTime);
				if (r != 0) {
					if (r == 1) {
						skipStateTransitionSpecial = true;
					}
					return -3;
				}
				break;
			}
			case 28:
			case 29:
			case 30:
			case 40:
			case 41: {
				// Any nonzero loader result records whether it was 4; state 30 leaves with -3 and
				// the other loader states with -2.
				int r = level_loader.getState(deltaTime);
				if (r != 0) {
					resetChecked = r == 4;
					if (state == 30) {
						return -3;
					}
					return -2;
				}
				break;
			}
			// Falls through into case 31 after its countdown check, so the scene runs on the same
			// fixed 25 ms ticks.
			case 37:
				timeLeft -= deltaTime;
				if (timeLeft < 0) {
					return -2;
				}
			case 31: {
				currentTime = System.currentTimeMillis();
				// The passed deltaTime is replaced by measured time. Under 25 ms the frame returns
				// -1 without advancing lastUpdateTime, so the time adds up until a tick is due.
				deltaTime = (int) (currentTime - lastUpdateTime);
				if (deltaTime < 25) return -1;
				lastUpdateTime = currentTime;
				fps_acc += deltaTime;
				// fps_acc gets the raw delta, but simulation time is capped at 80 ms: a 200 ms
				// stall with remainder 0 yields 80 ms, 3 ticks and 5 ms carried.
				int stepTime = Math.min(deltaTime, 80);
				GameState.playTime += stepTime;
				int r = 0;
				// run the simulation in fixed 25 ms ticks and carry the rest over
				tickRemainder += stepTime;
				// Example: remainder 10 plus a 40 ms step gives 50, so 2 ticks run and 0 is
				// carried.
				int ticks = tickRemainder / 25;
				tickRemainder -= ticks * 25;
				frameCount++;
				// Once about a second of frame time has built up, the frame count
				// becomes currentFps; time beyond 1000 ms is discarded.
				if (fps_acc >= 1000) {
					fps_acc = 0;
					currentFps = frameCount;
					frameCount = 0;
				}
				ticksStartTime = (int) System.currentTimeMillis();
				// In state 37, any scene result other than -1 ends the state with -2 at once. In
				// state 31, a nonzero GameState result stops the remaining ticks, and r keeps only
				// that last result, or 0 when no tick ran.
				for (int e = 0; e < ticks; e++) {
					if (state == 37) {
						r = gameScreen.update(25);
						if (r != -1) {
							return -2;
						}
					}
					else {
						r = GameState.update(25);
						if (r != 0) {
							break;
						}
					}
				}
				ticksEndTime = (int) System.currentTimeMillis();
				// exitCode is cleared after every game frame, whatever the ticks returned.
				GameState.exitCode = 0;
				// Results 4, 5, 6 and 7 become 17, 19, 20 and 21, and 5 and 7 first look for
				// completable achievements; any other result keeps the state.
				if (r == 4) {
					return 17;
				}
				if (r == 5) {
					Achievements.findCompletable(-1);
					return 19;
				}
				if (r == 6) {
					return 20;
				}
				if (r == 7) {
					Achievements.findCompletable(-1);
					return 21;
				}
				break;
			}
			case 32:
			case 39:
				if (mainMenuScreen.update(deltaTime) != 0) {
					return -2;
				}
				break;
			case 33:
			case 34: {
				int r = Achievements.update(deltaTime);
				// exitCode is cleared after being read, so a result is acted on only once; the
				// brick pile and menu manager cases below do the same.
				Achievements.exitCode = 0;
				if (r == 1) {
					return 16;
				}
				if (r == 2) {
					return -3;
				}
				break;
			}
			case 35:
			case 36: {
				int r = BrickPileScreen.tick(deltaTime, state == 36);
				BrickPileScreen.result = 0;
				if (r == 1) {
					return 14;
				}
				if (r == 2) {
					return -3;
				}
				break;
			}
			case 38: {
				int r = MenuManager.processInput(deltaTime);
				MenuManager.actionFlag = 0;
				if (r == 1) {
					return 15;
				}
				break;
			}
			case 42: {
				// The stats screen supplies its own return code unless it reports -1.
				int r = statsScreen.update(deltaTime);
				if (r != -1) {
					return r;
				}
				break;
			}
		}
		// Reached only when no earlier return fired; in state 31 this deltaTime is the measured
		// one.
		if (popupTimer > 0) {
			popupTimer -= deltaTime;
			if (popupTimer <= 0) {
				disposePopup();
			}
		}
		return -1;
	}

	/**
	 * Centers each line of {@link #loadingText} vertically with a one-pixel
	 * gap between lines.
	 */
	private void drawMessage(Graphics g) {
		// Clears the screen to white before the lines are drawn.
		g.setColor(0xffffff);
		g.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
		int lineHeight = textFont.getHeight();
		for (int a = 0; a < loadingText.length; a++) {
			// The shift applies to the whole subtraction, so with a
			// height of 320, 3 lines and a line height of 14, the lines start at y 139, 154 and
			// 169.
			textFont.drawString(g, loadingText[a],
					(Engine.getWidth() >> 1),
					((Engine.getHeight() - (loadingText.length * lineHeight) >> 1) + (a * (lineHeight + 1))), Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Draws the state runFrame is advancing; states without a case draw nothing here.
	 */
	public void paintState(int state, Graphics g) {
		switch (state) {
			case 24:
				g.setColor(0xffffff);
				g.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
				g.drawImage(splashImage, (Engine.getWidth() >> 1),
						(Engine.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 25:
				drawMessage(g);
				break;
			case 27:
				// The sky for state 27 is drawn inside a Renderer3D begin and end pair before the
				// character screen draws over it.
				Renderer3D.begin(g);
				SceneRenderer.drawSkyA(g);
				Renderer3D.end(g);
				CharacterScreen.paint(g);
				break;
			case 28:
			case 29:
			case 30:
			case 40:
			case 41:
				clearBackground(g, state);
				level_loader.paint(g);
				break;
			case 31:
				SceneRenderer.render(g);
				break;
			case 32:
			case 39:
				clearBackground(g, state);
				mainMenuScreen.paint(g);
				break;
			case 33:
			case 34:
				Achievements.renderScreen(g, state == 34);
				break;
			case 35:
			case 36:
				BrickPileScreen.paintScreen(g, state == 36);
				break;
			case 37:
				gameScreen.paint(g);
				break;
			case 38:
				MenuManager.paintMenu(g);
				break;
			case 42:
				statsScreen.paint(g);
				break;
		}
	}

	/**
	 * menuID is the state being entered. The per-state setup runs first, then the music and key
	 * handling, and currMenu and currState are recorded last.
	 */
	public void setState(int screenID, int menuID, Menu screenMenu) {
		switch (menuID) {
			case 11:
				Achievements.fillStats(screenMenu);
				break;
			case 25:
				timeLeft = 5000;
				break;
			case 31:
				// Entering the game clears leftover tick time and input, and settingsToggle
				// decides the first setSoftkey argument, 1 or 9.
				tickRemainder = 0;
				Engine.resetInput();
				if (GameState.settingsToggle)
					Engine.setSoftkey(1, 0);
				else
					Engine.setSoftkey(9, 0);
				GameState.refresh();
				break;
			case 33:
			case 34:
				Achievements.buildScreen(menuID == 34);
				break;
			case 35:
			case 36:
				// The brick pile level is derived from the current score.
				BrickPileScreen.startLevel(menuID == 36, BrickPileScreen.levelForScore(GameState.getScore()));
				break;
			case 37:
				// The long countdown leaves the end of the state to the scene's own update result.
				timeLeft = 5000000;
				gameScreen = new AnimationScene();
				gameScreen.start();
				break;
			case 38:
				MenuManager.resetMenu();
				break;
			case 42:
				// The game is recorded and saved only when arriving from screen 51, from 52 in
				// game mode 1, or from 31 after command 21.
				if (screenID == 51 || (screenID == 52 && GameState.gameMode == 1) || (screenID == 31 && menuCreateCommand == 5)) {

					statsScreen.updateAfterGame();
					saveProgress();
				}
				// Mode is 2 from screen 51, 1 from 52, and menuCreateCommand from 31. Otherwise
				// game mode 1 gives 3 while a level-mode run has a level and lives left, game mode
				// 2 gives 0 once health is 0 or less, and other modes give 0.
				int mode;
				if (screenID == 51) {
					mode = 2;
				}
				else
					if (screenID == 52) {
						mode = 1;
					}
					else
						if (screenID == 31) {
							mode = menuCreateCommand;
						}
						else {
							switch (GameState.gameMode) {
								case 1:
									mode = (GameState.levelModeLevel != 0 && GameState.levelModeLives > 0) ? 3 : 0;
									break;
								case 2:
									mode = health <= 0 ? 0 : 3;
									break;
								default:
									mode = 0;
									break;
							}
						}
				statsScreen.start(mode, GameState.gameMode);
				break;
		}
		if (skipStateTransitionSpecial) {
			skipStateTransitionSpecial = false;
		}
		else {
			Engine.releaseKeys(3);
			updateMusic(menuID);
		}
		currMenu = screenMenu;
		currState = menuID;
	}

	private void activate() {
		SceneRenderer.noop2();
		isActive = true;
	}

	private void deactivate() {
		isActive = false;
	}

	/**
	 * code is the current state id, and keyCode is turned into a digit action for the checks
	 * below.
	 */
	public void handleKey(int code, int keyCode, int mask) {
		int digitKey = Engine.getKeyAction(keyCode);
		// A skip is a plain 5 key, or mask 3 from key source 0.
		boolean isSkipKey = (mask == 0 && digitKey == Canvas.KEY_NUM5) || (mask == 3 && Engine.getKeySource(keyCode) == 0);
		switch (code) {
			case 0:
				// The cheat is only recorded in state 0, for plain presses, and when option 16
				// exists.
				if (mask == 0 && Engine.getOption(16) != null) {
					// keep the last keys pressed in a ring buffer and compare them with the cheat code
					if (seq == null) {
						seq = new int[cheatCode.length];
					}
					// The check starts one slot past the one just written, so it walks the last
					// eight keys oldest first; with seqPos 7 it reads slots 0 to 7.
					seq[seqPos % cheatCode.length] = digitKey;
					boolean mismatch = false;
					for (int a = 0; a < cheatCode.length && !mismatch; a++) {
						if (seq[(seqPos + a + 1) % cheatCode.length] != cheatCode[a]) {
							mismatch = true;
						}
					}
					if (!mismatch) {
						cheatMode = true;
						GameState.cheatsEnabled = true;
						showNoticePopup();
					}
					seqPos++;
				}
				break;
			case 6:
				// In state 6, the 2 and 8 keys store the highlighted language in option 0 right
				// away.
				if (mask == 0 && (digitKey == Canvas.KEY_NUM2 || digitKey == Canvas.KEY_NUM8)) {
					int languageIndex = languageMenu.getSelectedIndex();
					Engine.setOption(0, Engine.getLanguages()[languageIndex][1]);
				}
				break;
			case 37:
				// The key goes to the scene and then falls through to the skip check, so a skip
				// key also zeroes timeLeft in state 37.
				if (gameScreen != null)
					gameScreen.keyEvent(keyCode, mask);
			case 24:
			case 25:
				if (isSkipKey) {
					timeLeft = 0;
				}
				break;
			case 27:
				CharacterScreen.keyEvent(keyCode, mask);
				break;
			case 28:
			case 29:
			case 30:
			case 40:
			case 41:
				level_loader.handleKey(keyCode, mask);
				break;
			case 31:
				GameState.keyEvent(keyCode, mask);
				break;
			case 32:
			case 39:
				mainMenuScreen.keyEvent(keyCode, mask);
				break;
			case 33:
			case 34:
				Achievements.handleInput(keyCode, mask, code == 34);
				break;
			case 35:
			case 36:
				BrickPileScreen.handleKey(keyCode, mask, code == 36);
				break;
			case 38:
				MenuManager.onKeyEvent(keyCode, mask);
				break;
			case 42:
				if (statsScreen != null)
					statsScreen.onEvent(keyCode, mask);
				break;
		}
	}

	public boolean isCommandEnabled(int commandID) {
		switch (commandID) {
			case 43:
				return selectedSlot == -1;
			case 44:
				return level_loader.isAvailable(2);
			case 45:
				return true;
			case 46:
				return mainMenuScreen.isAvailable(2);
			case 47:
				return level_loader.isAvailable(5);
			case 48:
			case 55:
				// Querying 48 or 55 has a side effect: it is true once after menusNeedToBeBuilt is
				// set, and it saves so the cleared flag is stored.
				if (menusNeedToBeBuilt) {
					menusNeedToBeBuilt = false;
					saveProgress();
					return true;
				}
				return false;
			case 49:
				return GameState.gameMode == 4 || GameState.gameMode == 3;
			case 50:
				return Achievements.hasPending();
			case 51:
				// In game mode 1, exactly one of 51 and 52 is enabled, depending on
				// allLevelsCleared; in mode 2, 51 is always enabled and 52 only while health is
				// above 0.
				return GameState.gameMode != 1 || GameState.allLevelsCleared;
			case 52:
				return (GameState.gameMode == 1 && !GameState.allLevelsCleared) || (GameState.gameMode == 2 && health > 0);
			case 53:
				return true;
			case 54:
				return MenuManager.createMenu();
			case 56:
				return level_loader.isAvailable(3);
			case 57:
				return false;
		}
		return false;
	}

	public void paintWithBackdrop(int state, Graphics g, Menu menu) {
		if (isFullScreenStyle(menu)) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
		}
		else {
			clearBackground(g, state);
		}
		menu.paint(g);
		// The notice popup is drawn over the menu only in state 0.
		if (state == 0 && popup != null) {
			popup.paint(g);
		}
	}

	private void clearBackground(Graphics g, int state) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
	}

	public void onMenuAction(int menuID, int command) {
		switch (command) {
			case 1:
				GameState.gameMode = 3;
				break;
			case 2:
				GameState.gameMode = 4;
				GameState.selectedLevel = 4;
				break;
			case 3:
				GameCanvasMidlet.getInstance().destroyed = true;
				break;
			// Commands 28 and 29 also set settingsToggle (true for 28) and save the settings,
			// while 4 keeps it; all three resume level mode from its stored level, score and
			// bonus.
			case 4:
			case 28:
			case 29:
				if (command != 4) {
					GameState.settingsToggle = command == 28;
					saveSettings();
				}
				GameState.gameMode = 1;
				GameState.currentLevel = GameState.levelModeLevel;
				GameState.currentScore = GameState.levelModeScore;
				GameState.currentBonus = GameState.levelModeBonus;
				break;
			case 5:
				saveProgress();
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				// Each of these resets the level first. Then 12 zeroes the level time, 11 restores
				// the level-mode snapshot with lives, 10 starts a fresh level-mode run with 5
				// lives, 9 continues endless play, 8 starts a new endless run with health 4, and
				// 13 only resets; every one then requests phase 1 and saves.
				GameState.setViewSize(Engine.getWidth(), Engine.getHeight());
				GameState.resetLevel();
				if (command == 12) {
					GameState.levelTime = 0;
				}
				else if (command == 11) {
					GameState.currentLevel = GameState.levelModeLevel;
					GameState.currentLives = GameState.levelModeLives;
					GameState.currentScore = GameState.levelModeScore;
					GameState.currentBonus = GameState.levelModeBonus;
				}
				else if (command == 10) {
					GameState.levelModeLevel = 0;
					GameState.levelModeScore = 0;
					GameState.levelModeLives = 5;
					GameState.totalScore = 0;
					GameState.levelModeBonus = 0;
					GameState.highScore = 0;
				}
				else if (command == 9) {
					resetStamina(false);
					GameState.currentLives = GameState.endlessLives;
					GameState.currentLevel = GameState.endlessLevel;
					GameState.loadStage(GameState.stage);
				}
				else if (command == 8) {
					resetStamina(true);
					GameState.stage = 0;
					health = 4;
					GameState.endlessLevel = 0;
					GameState.endlessLives = 5;
					GameState.endlessScore = GameState.endlessBonus = 0;
					GameState.gamesStarted++;
					GameState.loadStage(GameState.stage);
				}
				GameState.phaseRequest = 1;
				GameState.setPhase(1);
				saveProgress();
				break;
			case 20:
				menuCreateCommand = 4;
				break;
			case 21:
				menuCreateCommand = 5;
				break;
			case 22:
				GameState.popTime = 3000;
				skipAnimation = true;
				break;
			case 24:
			case 35: {
				// Command 35 reads slider 0 and 24 reads slider 2, matching the items populateMenu
				// fills in menus 3 and 8; it then plays a track with argument 1, not the -1 used
				// by updateMusic.
				Engine.setVolume(currMenu.getValue(command == 35 ? 0 : 2));
				Engine.playMusic(131111, 1);
				saveSettings();
				break;
			}
			case 26:
			case 38: {
				// Item 4 holds the toggle as 0 or 1, as populateMenu sets it.
				GameState.settingsToggle = currMenu.getValue(4) == 1;
				saveSettings();
				break;
			}
			case 27:
				saveProgress();
				break;
			case 30:
			case 31:
			case 32:
				if (command != 30) {
					GameState.settingsToggle = command == 31;
					saveSettings();
				}
				GameState.gameMode = 2;
				GameState.currentLevel = GameState.endlessLevel;
				break;
			case 33:
				GameState.gameMode = 3;
				// selectedLevel is one-based: menu index 0 gives level 1.
				GameState.selectedLevel = (currMenu.getSelectedIndex()) + 1;
				break;
			case 34:
				Achievements.selectedIndex = 0;
				break;
			case 39:
				selectedSlot = settingsLanguageMenu.getSelectedIndex();
				// The language is applied and saved only when the choice differs from the engine
				// default.
				if (selectedSlot != Engine.getDefaultLanguage()) {
					host.setLanguage(selectedSlot);
					SceneRenderer.loadLabels();
					saveSettings();
				}
				break;
			case 40:
				resetGame();
				saveProgress();
				break;
			case 41:
			case 42:
				setSoundOn(command == 41);
				labelFont = null;
				break;
			case 43:
				selectedSlot = languageMenu.getSelectedIndex();
				host.setLanguage(selectedSlot);
				SceneRenderer.loadLabels();
				saveSettings();
				languageMenu = null;
				break;
		}
	}

	/**
	 * Clears all stored progress in memory without saving, so callers save afterwards; health ends
	 * at 0 here, while command 8 starts a run with 4.
	 */
	public static final void resetGame() {
		GameState.resetAll();
		mainMenuScreen.reset();
		BrickPileScreen.syncLevel();
		GameState.playTime = 0;
		GameState.lastLevel = -1;
		menusNeedToBeBuilt = true;
		GameState.selectedLevel = -1;
		GameState.highScore = 0;
		GameState.levelModeBonus = 0;
		GameState.settingsToggle = false;
		for (int a = 0; a < 41; a++) {
			GameState.achievedFlags[a] = false;
		}
		GameState.stage = 0;
		health = 0;
		GameState.endlessLevel = 0;
		GameState.endlessLives = 5;
		GameState.levelModeLevel = 0;
		GameState.levelModeLives = 5;
		GameState.levelModeScore = 0;
		GameState.totalScore = 0;
		for (int a = 0; a < Achievements.ACHIEVEMENT_DEFS.length; a++) {
			Achievements.unlocked[a] = 0;
		}
		for (int a = 0; a < 5; a++) {
			MenuManager.itemCreated[a] = false;
		}
	}

	/**
	 * When endless lives have run out, one health is spent and lives refill to 5; with lives 0 and
	 * health 3 this gives health 2 and lives 5. reallyReset then overwrites everything with a
	 * fresh run.
	 */
	private final static void resetStamina(boolean reallyReset) {
		if (GameState.endlessLives <= 0) {
			health--;
			GameState.endlessLives = 5;
		}
		if (reallyReset) {
			GameState.stage = 0;
			health = 4;
			GameState.endlessLevel = 0;
			GameState.endlessLives = 5;
		}
	}

	public String getText(int menuID, int itemID, int i) {
		// Item 0 of menu 2 shows string 506 while resetChecked is true; item 0 of menu 0 takes the
		// loader's title, and item 12 of menu 0 has no text.
		if (menuID == 2) {
			if (i == 0) {
				if (resetChecked) {
					itemID = 506;
				}
			}
		}
		else if (menuID == 0) {
			if (i == 0)
				return level_loader.getTitle();
			else if (i == 12) return null;
		}
		return Engine.getString(itemID);
	}

	public void populateMenu(int menuID, Menu subMenu, int i) {
		// Pass 1 sets fonts and keeps the two language menus for later reads; pass 2 loads current
		// values into the items.
		if (i == 1) {
			switch (menuID) {
				case 5:
					subMenu.setFonts(null, labelFont, labelFont);
					break;
				case 6:
					languageMenu = subMenu;
					subMenu.setFonts(null, labelFont, labelFont);
					break;
				case 7:
					settingsLanguageMenu = subMenu;
					break;
			}
		}
		else if (i == 2) {
			int itemVal = Engine.getVolume();
			switch (menuID) {
				case 0:
					// Shows string 379 when no level-mode run is in progress, else 380, by the
					// same test setState uses for stats mode 3.
					subMenu.setItemText(2, Engine.getString(GameState.levelModeLevel == 0 || GameState.levelModeLives <= 0 ? 379 : 380));
					subMenu.setItemState(4, MenuManager.itemCreated[0] ? 0 : 1);
					subMenu.setItemState(5, MenuManager.itemCreated[1] ? 0 : 1);
					subMenu.refresh();
					break;
				case 3:
					subMenu.setItemValue(0, itemVal);
					subMenu.setItemValue(4, GameState.settingsToggle ? 1 : 0);
					break;
				case 8:
					subMenu.setItemValue(2, itemVal);
					subMenu.setItemValue(4, GameState.settingsToggle ? 1 : 0);
					break;
				case 12:
					subMenu.setItemState(1, MenuManager.itemCreated[2] ? 0 : 1);
					subMenu.setItemState(2, MenuManager.itemCreated[3] ? 0 : 1);
					subMenu.setItemState(3, MenuManager.itemCreated[4] ? 0 : 1);
					subMenu.refresh();
					break;
			}
		}

	}

	public boolean isMenuSelectable(int menuID) {
		if (menuID == 6 || menuID == 7) {
			// Both language menus are blocked when only one language exists, and menu 6 is also
			// blocked once a language is chosen.
			if ((menuID == 6 && selectedSlot != -1) || (Engine.getLanguages().length) == 1) {
				return false;
			}
		}
		return true;
	}

	public boolean isOptionVisible(int screenID, int optionID) {
		if (screenID == 0) {
			return optionID == 1;
		}
		return false;
	}

	public int getInputMode(int attr) {
		switch (attr) {
			case 0:
				if (isActive) {
					return 0;
				}
				else {
					return 1;
				}
		}
		return 0;
	}

	public void onNoOp(int action, int state) {
	}

	public void onStateEvent(int eventID, int menuID) {
		// Event 4 drops the splash image and wrapped text so they can be collected.
		switch (eventID) {
			case 0:
				deactivate();
				break;
			case 4:
				splashImage = null;
				loadingText = null;
				break;
		}
	}

	/**
	 * States 25 and 37 ask GameState for their mode, state 31 uses 5, the listed states use 3, and
	 * all others use 0.
	 */
	public int getScreenMode(int state) {
		switch (state) {
			case 24:
			case 26:
			case 27:
			case 28:
			case 30:
			case 32:
			case 35:
			case 36:
			case 42:
				return 3;
			case 25:
			case 37:
				return GameState.getTransitionMode();
			case 31:
				return 5;
		}
		return 0;
	}

	public int getFlags(int screenID) {
		return 0;
	}

	public void onFocusChanged(int menuID, boolean lostFocus) {
		// Clearing lastMusicId makes the next updateMusic call restart the track after focus
		// returns.
		if (lostFocus) {
			Engine.stopMusic();
			lastMusicId = -1;
		}
	}

	/**
	 * For most states phase 0 loads resources and every later phase sleeps 100 ms; state 27 works
	 * at phase 2 and sleeps in the other phases.
	 */
	public void onScreenTransition(int screenID, int phase) {
		boolean sleep = false;
		switch (screenID) {
			case 24:
				if (phase == 0) {
					splashImage = ImageLoader.loadImage(196614, 0, 65536, false);
				}
				else {
					sleep = true;
				}
				break;
			case 25:
				if (phase == 0) {
					// State 25 wraps its text in phase 0 and then falls through to the stage load,
					// which runs in every phase for states 25 and 37.
					loadMessageLines();
				}
			case 37:
				SceneRenderer.loadStage(phase);
				break;
			case 27:
				if (phase == 2) {
					forceSoundOff = true;
					saveSettings();
					CharacterScreen.init();
				}
				else {
					sleep = true;
				}
				break;
			case 28:
				if (phase == 0) {
					level_loader.update();
				}
				else {
					sleep = true;
				}
				break;
			case 30:
				if (phase == 0) {
					level_loader.isAvailable(4);
					level_loader.update();
				}
				else {
					sleep = true;
				}
				break;
			case 31:
				// With skipAnimation set, the transition into the game does nothing, not even the
				// sleep.
				if (skipAnimation) {
					break;
				}
				if (phase == 0) {
					GameState.prepareGame();
				}
				else {
					sleep = true;
				}
				break;
			case 32:
				if (phase == 0) {
					mainMenuScreen.load();
				}
				else {
					sleep = true;
				}
				break;
			case 35:
			case 36:
				if (phase == 0) {
					BrickPileScreen.initGame();
				}
				else {
					sleep = true;
				}
				break;
			case 42:
				if (phase == 0) {
					statsScreen = new BriefingScreen();
					statsScreen.ensureResources();
				}
				else {
					sleep = true;
				}
				break;
			default:
				break;
		}
		// An interrupted sleep is ignored.
		if (sleep) {
			try {
				Thread.sleep(100);
			}
			catch (Exception e) {
			}
		}
	}

	private void loadMessageLines() {
		// Lines are wrapped to the screen width less 12 pixels.
		loadingText = Menu.wrapText(Engine.getString(377), textFont, Engine.getWidth() - 12);
	}

	/**
	 * State 37 stops the scene, restores the 45-degree field of view and falls through to the
	 * brick pile release; every call ends with a garbage collection request.
	 */
	public void releaseScreens(int state, int direction) {
		switch (state) {
			case 37:
				gameScreen.stop();
				gameScreen = null;
				Renderer3D.defaultFov = 45.0F;
				Renderer3D.setFieldOfView(Renderer3D.defaultFov);
			case 35:
			case 36:
				BrickPileScreen.syncLevel();
				BrickPileScreen.releaseGame();
				break;
			case 42:
				statsScreen.releaseResources();
				statsScreen = null;
				break;
		}
		System.gc();
	}

	private void setSoundOn(boolean on) {
		int volume = Engine.getVolume();
		// Switching sound on keeps a nonzero volume and raises 0 to 3.
		if (on) {
			if (volume == 0) {
				volume = 3;
			}
		}
		else {
			volume = 0;
		}
		Engine.setVolume(volume);
	}

	/**
	 * Maps the state or menu id to a track id; for state 31 GameState picks the track, which is
	 * also stored as currentMusicId.
	 */
	private void updateMusic(int menuID) {
		int musicId;
		switch (menuID) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 22:
			case 25:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
				musicId = 131110;
				break;
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 21:
			case 24:
				musicId = -1;
				break;
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 39:
			case 40:
			case 41:
				musicId = -1;
				break;
			case 31:
				musicId = GameState.getMusicId();
				GameState.currentMusicId = musicId;
				break;
			case 42:
				musicId = 131113;
				break;
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 56:
				musicId = -1;
				break;
			default:
				musicId = -1;
				break;
		}
		// A set of -1 stops the music. Otherwise music restarts only when the id changes, so
		// screens that share an id keep the track going. Resetting lastMusicId to -1 forces a
		// restart.
		if (musicId == -1) {
			Engine.stopMusic();
		}
		else
			if (musicId != lastMusicId) {
				Engine.playMusic(musicId, -1);
			}
		lastMusicId = musicId;
	}

	private void saveSettings() {
		// Byte 0 holds selectedSlot, where -1 reads back as -1 because Java bytes are signed; byte
		// 2 is left zero.
		byte[] settings = new byte[5];
		settings[0] = (byte) (selectedSlot);
		settings[1] = (byte) Engine.getVolume();
		settings[3] = GameState.settingsToggle ? (byte) 1 : 0;
		settings[4] = forceSoundOff ? (byte) 1 : 0;
		Engine.saveRecord("settings", settings, 1);
	}

	private void resetSettings() {
		// Defaults come first, from option 7 or a single available language, then a stored record
		// overrides them and also sets the language.
		if (Engine.getOption(7) != null) {
			selectedSlot = Engine.getDefaultLanguage();
		}
		else if (Engine.getLanguages().length == 1) {
			selectedSlot = 0;
		}
		byte[] data = Engine.loadRecord("settings");
		if (data != null) {
			selectedSlot = data[0];
			host.setLanguage(selectedSlot);
			Engine.setVolume(data[1]);
			GameState.settingsToggle = data[3] == 1;
			forceSoundOff = data[4] == 1;
		}
	}

	/**
	 * Writes nothing in cheat mode. The field order must match loadProgress exactly, since the
	 * record carries no field tags. An IOException is ignored and whatever was written is still
	 * stored.
	 */
	public static void saveProgress() {
		if (!cheatMode) {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream s = new DataOutputStream(baos);
			try {
				s.writeInt(GameState.shotsFired);
				s.writeInt(GameState.shotsHit);
				s.writeInt(GameState.firstPowerUpCount);
				s.writeInt(GameState.destroyedCount);
				s.writeInt(GameState.secondPowerUpCount);
				s.writeInt(GameState.comboCount);
				s.writeInt(GameState.bonusCount);
				s.writeInt(GameState.totalTime);
				s.writeInt(GameState.perfectCount);
				s.writeInt(GameState.thirdPowerUpCount);
				s.writeInt(GameState.fourthPowerUpCount);
				s.writeInt(GameState.bricksUsed);
				s.writeInt(GameState.totalScore);
				s.writeInt(GameState.restoreCount);
				s.writeInt(GameState.gamesStarted);
				s.writeInt(GameState.playTime);
				s.writeByte(menusNeedToBeBuilt ? 1 : 0);
				s.writeInt(GameState.highScore);
				s.writeInt(GameState.stage);
				s.writeInt(health);
				s.writeInt(GameState.endlessLevel);
				s.writeInt(GameState.endlessLives);
				s.writeInt(GameState.levelModeLevel);
				s.writeInt(GameState.levelModeLives);
				s.writeInt(GameState.levelModeScore);
				s.writeInt(GameState.levelModeBonus);
				s.writeInt(GameState.lastLevel);

				for (int a = 0; a < Achievements.ACHIEVEMENT_DEFS.length; a++) {
					s.writeByte(Achievements.unlocked[a]);
				}
				for (int a = 0; a < 41; a++) {
					s.writeByte(GameState.achievedFlags[a] ? 1 : 0);
				}
				s.writeInt(GameState.extraProgress);

			}
			catch (IOException e) {
			}
			Engine.writeRecord("wallrs", baos.toByteArray());
		}
	}

	private void loadProgress() {
		// Reads fields in saveProgress order. A short record ends in an IOException that is
		// caught, leaving the fields read so far set and the rest as they were.
		byte[] b = Engine.loadRecord("wallrs");
		if (b != null) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				DataInputStream is = new DataInputStream(bais);

				GameState.shotsFired = is.readInt();
				GameState.shotsHit = is.readInt();
				GameState.firstPowerUpCount = is.readInt();
				GameState.destroyedCount = is.readInt();
				GameState.secondPowerUpCount = is.readInt();
				GameState.comboCount = is.readInt();
				GameState.bonusCount = is.readInt();
				GameState.totalTime = is.readInt();
				GameState.perfectCount = is.readInt();
				GameState.thirdPowerUpCount = is.readInt();
				GameState.fourthPowerUpCount = is.readInt();
				GameState.bricksUsed = is.readInt();
				GameState.totalScore = is.readInt();
				GameState.restoreCount = is.readInt();
				GameState.gamesStarted = is.readInt();
				GameState.playTime = is.readInt();
				menusNeedToBeBuilt = is.readByte() == 1;
				GameState.highScore = is.readInt();
				// loadedHighScore keeps the stored high score apart from highScore.
				GameState.loadedHighScore = GameState.highScore;
				GameState.stage = is.readInt();
				health = is.readInt();
				GameState.endlessLevel = is.readInt();
				GameState.endlessLives = is.readInt();
				GameState.levelModeLevel = is.readInt();
				GameState.levelModeLives = is.readInt();
				GameState.levelModeScore = is.readInt();
				GameState.levelModeBonus = is.readInt();
				GameState.lastLevel = is.readInt();
				BrickPileScreen.syncLevel();
				for (int a = 0; a < Achievements.ACHIEVEMENT_DEFS.length; a++) {
					Achievements.unlocked[a] = is.readByte();
				}
				// itemCreated is not stored; it is rebuilt from MenuManager, and this loop only
				// sets entries to true.
				for (int a = 0; a < 5; a++) {
					if (MenuManager.isItemAvailable(a))
						MenuManager.itemCreated[a] = true;
				}
				for (int a = 0; a < 41; a++) {
					GameState.achievedFlags[a] = is.readByte() == 1;
				}
				GameState.extraProgress = is.readInt();
			}
			catch (IOException e) {
			}
		}
		else {
			resetGame();
			saveProgress();
		}
	}

	/**
	 * The next runFrame returns 0 without doing anything.
	 */
	public void markKeyIgnored() {
		skipNextTouchAfterPause = true;
	}

	private boolean isFullScreenStyle(Menu menu) {
		return menu.getStyle() == 4 || menu.getStyle() == 5;
	}

	/**
	 * Hides items per menu, with every other item visible. In menu 0, items 1 and 8 both need
	 * hasSound2 and are shown one at a time by forceSoundOff.
	 */
	private boolean isItemVisible(int cmd, int itemID) {
		switch (cmd) {
			case 0:
				if (itemID == 9)
					return false;
				if (itemID == 8)
					return hasSound2 && forceSoundOff;
				if (itemID == 1)
					return hasSound2 && !forceSoundOff;
				if (itemID == 0)
					return level_loader.getTitle() != null;
				if (itemID == 12)
					return false;
				break;
			case 3:
				if (itemID == 1)
					return false;
				if (itemID == 0)
					return true;
				if (itemID == 2)
					return false;
				if (itemID == 3)
					return (Engine.getLanguages().length) > 1;
				break;
			case 8:
				if (itemID == 1)
					return false;
				if (itemID == 2)
					return true;
				if (itemID == 3)
					return false;
				break;
		}
		return true;
	}

	public void drawItem(int screenID, Menu r, int flags, int width, int lineFlags) {
		if (screenID != 6 && screenID != 7) {
			r.configure(flags, width, lineFlags);
			if (screenID == 0) {
				r.selectItem(1, 0);
			}
		}
		else {
			// The language menus get one row per language, with text style 43 for menu 6 and 39
			// for menu 7.
			String[][] data = Engine.getLanguages();
			r.configure(flags, data.length, lineFlags);
			int textStyle = screenID == 6 ? 43 : 39;
			for (int a = 0; a < data.length; a++) {
				r.insertItem(a, 0, data[a][0], (Image[]) null, textStyle);
			}
		}
	}

	public void drawLabelWithImage(int screenID, Menu r, String title, MeshData icon, int flags) {
		// When a mesh is given, it is shown in place of the title text; drawLabelWithText does the
		// same with an image.
		r.setTitleMesh(icon == null ? title : null, icon, flags);
	}

	public void drawLabelWithText(int screenID, Menu r, String title, Image icon, int flags) {
		r.addItem(icon == null ? title : null, icon, flags);
	}

	public void setItemSize(int itemID, Menu r, int width, int height) {
		r.setSize(width, height);
	}

	public void drawSelectableItem(int screenID, Menu r, int itemID, int flags, String text, MeshData mesh, Image[] icons, int lineFlags) {
		// Items that isItemVisible hides are never added; the mesh variant is used when a mesh is
		// given, and drawDetailItem and drawStatItem follow the same pattern.
		if (isItemVisible(screenID, itemID)) {
			if (mesh != null) {
				r.setItemMesh(itemID, flags, text, mesh, lineFlags);
			}
			else {
				r.insertItem(itemID, flags, text, icons, lineFlags);
			}
		}
	}

	public void drawDetailItem(int screenID, Menu r, int itemID, String label, MeshData leftIcon, Image[] leftIcons, String[] rightLabels, MeshData rightIcon, Image[] rightImages, int flags) {
		if (isItemVisible(screenID, itemID)) {
			if (leftIcon == null && rightIcon == null)

			{
				r.setDetailItem(itemID, label, leftIcons, rightLabels, rightImages, flags);
			}
			else
				r.setDetailItemMesh(itemID, label, leftIcon, rightLabels, rightIcon, flags);
		}

	}

	public void drawStatItem(int screenID, Menu r, int itemID, String label, MeshData icon, Image[] icons, int flags, int width, int value) {
		if (isItemVisible(screenID, itemID)) {

			if (icon != null) {
				r.setStatItemMesh(itemID, label, icon, flags, width, value);
			}
			else
				r.setStatItem(itemID, label, icons, flags, width, value);

		}

	}

	public void drawPairItem(int screenID, Menu r, int itemID, int flags, String leftLabel, String rightLabel, MeshData icon, Image[] icons, int value, int lineFlags) {
		// Unlike the other item callbacks, pair items are added without a visibility check.
		if (icon != null) {
			r.setPairItemMesh(itemID, flags, leftLabel, rightLabel, icon, value, lineFlags);
		}
		else
			r.setPairItem(itemID, flags, leftLabel, rightLabel, icons, value, lineFlags);
	}

	public void setItemSpacing(int screenID, Menu r, int spacing) {
		r.setSpacing(spacing);
	}

	public void layoutItem(int screenID, Menu r) {
		int canvasWidth = Engine.getWidth();
		int canvasHeight = Engine.getHeight();
		int beginX = 0;
		int beginY = 0;

		// Full-screen styles get their preferred size, centred above the softkey bar: 240x320 with
		// a 20-pixel bar and a 200x150 menu gives (20, 75); other styles fill the whole screen.
		if (isFullScreenStyle(r)) {
			canvasWidth = Engine.getWidth();
			canvasHeight = Engine.getHeight() - Engine.getSoftkeyBarHeight();
			canvasWidth = r.getPreferredWidth(canvasWidth);
			canvasHeight = r.getPreferredHeight(canvasWidth, canvasHeight);
			beginX = (Engine.getWidth() - canvasWidth) >> 1;
			beginY = (((Engine.getHeight() - Engine.getSoftkeyBarHeight()) - canvasHeight) >> 1);
		}
		r.setBounds(beginX, beginY, canvasWidth, canvasHeight);
	}

	public boolean shouldDrawBackground(int screenID) {
		switch (screenID) {
			case 5:
			case 6:
			case 24:
			case 25:
				return false;
		}
		return true;
	}

	public void drawHealthBar(Graphics g, int progress, int state) {
		int width = Engine.getWidth();
		int height = Engine.getHeight();
		g.setColor(0xbaeb);
		g.fillRect(0, 0, width, height);
		int heightOver64 = height >> 6;
		// The hint is built lazily and shown only in state 37 once menusNeedToBeBuilt is false; in
		// any other case it is cleared.
		if (state == 37 && !menusNeedToBeBuilt) {
			if (Achievements.hintLines == null) {
				Achievements.refreshHint();
			}
		}
		else {
			Achievements.hintLines = null;
		}
		int hintYoffset;
		int wdiv3;
		// With a hint, the bar sits 5/64 of the height above the bottom and is based on a third of
		// the width. Without one, it is centred vertically on half the width: 240x320 gives y 157
		// and a block size of 10.
		if (Achievements.hintLines != null) {
			hintYoffset = Engine.getHeight() - 5 * heightOver64;
			wdiv3 = width / 3;
			Achievements.paintHint(g);
		}
		else {
			hintYoffset = (Engine.getHeight() - heightOver64) >> 1;
			wdiv3 = width >> 1;
		}

		// ten square blocks with a two-pixel gap, one block per tenth of progress
		int blockSize = wdiv3 / 11;
		int gap = 2;
		int blocks = 10;
		// With 10-pixel blocks the bar is 100 + 22 = 122 pixels wide, so on a 240-pixel screen it
		// starts at x 59.
		int barWidth = (blockSize * blocks) + (gap * (blocks + 1));
		int barHeight = blockSize + 2 * gap;
		int posi = (width - barWidth) >> 1;
		int barY = hintYoffset;
		g.setColor(0xffffff);
		g.drawRect(posi, barY, barWidth + 1, barHeight + 1);
		g.setColor(0xffffff);
		for (int i = 0; i < 10; i++) {
			// Block i is drawn while progress / 10 is at least i, so progress 0 draws one block,
			// 35 draws four and 100 draws ten.
			if ((progress / 10) >= i) {
				g.fillRect(posi + 1 + gap, barY + 1 + gap, blockSize, blockSize);
				posi += blockSize + gap;
			}
		}
	}

	public static void replaceSkin() {
		System.out.println("Replace sk");
		// Checks getSoftkey for 1 and then 3; on the first that returns 14, it calls setSoftkey(1,
		// n) with that n.
		if ((Engine.getSoftkey(1) == 14)) {
			Engine.setSoftkey(1, 1);
		}
		else if (Engine.getSoftkey(3) == 14) {
			Engine.setSoftkey(1, 3);
		}
	}


}
