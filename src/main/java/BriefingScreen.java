/*
 * Runs a timed message screen. start picks sounds, builds a message from localized templates and
 * game state, wraps it into lines and sets a scene mode on the shared SceneModel. Each update
 * first runs a 500 ms switch-on intro, then types the text out while the 3D scene animates; paint
 * draws whichever phase is current. onEvent only stores a pending event, which the next update
 * turns into an action code for the caller and then clears. ensureResources must run before start,
 * because buildMessage and setSceneMode both use scene.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BriefingScreen
{
	private static final int PHASE_INTRO = 0;
	private static final int PHASE_CREDITS = 1;
	/**
	 * Holds 64 string ids, 2 through 65; one is drawn at random as the opening line of the subType
	 * 2 messages in every mode.
	 */
	private static final int[] messageIdsLow =
	{
		2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
		12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
		22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
		32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
		42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
		52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
		62, 63, 64, 65
	};
	/**
	 * Holds 75 string ids, 66 through 140, used only for the mode 1, subType 1 message.
	 */
	private static final int[] messageIdsHigh =
	{
		66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
		76, 77, 78, 79, 80, 81, 82, 83, 84, 85,
		86, 87, 88, 89, 90, 91, 92, 93, 94, 95,
		96, 97, 98, 99, 100, 101, 102, 103, 104, 105,
		106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
		116, 117, 118, 119, 120, 121, 122, 123, 124, 125,
		126, 127, 128, 129, 130, 131, 132, 133, 134, 135,
		136, 137, 138, 139, 140
	};
	private Image background;
	private SceneModel scene;
	private String[] lines;
	/**
	 * Rotation that drawSpinningLogo adds to on each paint; start does not reset it, so it carries
	 * over between showings.
	 */
	private float angle = 0.0F;
	/**
	 * The last delta seen by advanceText, scaled by the spin period in drawSpinningLogo.
	 */
	private float spin;
	private int mode;
	private int subType;
	/**
	 * Milliseconds of typing budget still to spend; each character costs 40, and any overshoot
	 * carries over as a negative value.
	 */
	private int charDelay;
	private int lineDelay;
	/**
	 * Milliseconds spent in the credits phase; it drives rotation, cursor blink and tension.
	 */
	private int frameTime;
	private int charIndex;
	/**
	 * Index of the line being typed; lines.length means every line has been shown.
	 */
	private int lineIndex;
	private int phase;
	private int phaseTime;
	/**
	 * -1 means none; onEvent sets 1, 2 or 3, and update clears it.
	 */
	private int pendingEvent;

	/**
	 * Builds the scene once, calling init before load; releaseResources does not clear scene, so
	 * later calls reuse it.
	 */
	public void ensureResources()
	{
		if (background == null)
		{
			background = ImageLoader.loadImage(262235, 0, 65536, true);
		}
		if (scene == null)
		{
			scene = new SceneModel();
			scene.init();
			scene.load();
		}
	}

	public void releaseResources()
	{
		background = null;
		lines = null;
	}

	/**
	 * A single call can play two sounds. With mode 2 and subType 3, sounds 15 and then 37 play.
	 * With subType 1 in any other mode, 14 and then 13 play. Timers and typing state are reset,
	 * but angle is left as it was.
	 */
	public void start(int subType, int mode)
	{
		this.mode = mode;
		this.subType = subType;
		if (mode == 2
				&& (subType == 3 || subType == 1))
		{
			Engine.playSound(15, 0);
		}
		else
		{
			Engine.playSound(14, 0);
		}
		if (subType == 1)
		{
			Engine.playSound(13, 0);
		}
		else if (mode == 2 && subType == 3)
		{
			Engine.playSound(37, 0);
		}
		buildMessage();
		setSceneMode();
		charDelay = 0;
		lineDelay = 0;
		frameTime = 0;
		phaseTime = 0;
		phase = PHASE_INTRO;
		pendingEvent = -1;
	}

	/**
	 * An event is acted on even during the intro phase. Event 3 always gives 7. Event 1 with
	 * subType 2 or 5 gives 5, ahead of any mode rule. Mode rules come next, and event 1 then falls
	 * back to 6 for subTypes 0, 1, 3 and 4. Example: mode 1, subType 1, event 1 matches no mode
	 * rule and returns 6. Event 2 yields 8 only in mode 2 with subType 1 or 3; otherwise the
	 * result is -1.
	 */
	public int update(int delta)
	{
		phaseTime += delta;
		switch (phase)
		{
			case PHASE_INTRO:
				if (phaseTime >= 500)
				{
					setPhase(PHASE_CREDITS);
				}
				break;
			case PHASE_CREDITS:
				advanceText(delta);
				scene.animate(delta);
				break;
		}
		// Translate the pending event into an action for the caller; -1 means none
		int action = -1;
		if (pendingEvent == 3)
		{
			action = 7;
		}
		else if (pendingEvent == 1)
		{
			switch (subType)
			{
				case 2:
				case 5:
					action = 5;
					break;
			}
		}
		if (action == -1)
		{
			if (mode == 1)
			{
				if (subType == 3)
				{
					if (pendingEvent == 1)
					{
						action = 11;
					}
				}
				else if (subType == 0)
				{
					if (pendingEvent == 1)
					{
						action = 10;
					}
				}
			}
			else if (mode == 3)
			{
				if (pendingEvent == 1)
				{
					action = 12;
				}
			}
			else if (mode == 4)
			{
				if (pendingEvent == 1)
				{
					action = 13;
				}
			}
			else if (mode == 2)
			{
				if (subType == 3 || subType == 1)
				{
					if (pendingEvent == 1)
					{
						action = 9;
					}
					else if (pendingEvent == 2)
					{
						action = 8;
					}
				}
				else if (subType == 0)
				{
					if (pendingEvent == 1)
					{
						action = 8;
					}
				}
			}
		}
		if (action == -1 && pendingEvent == 1)
		{
			switch (subType)
			{
				case 0:
				case 1:
				case 3:
				case 4:
					action = 6;
					break;
			}
		}
		// Clearing here makes each event act on a single update only.
		pendingEvent = -1;
		return action;
	}

	/**
	 * Resetting phaseTime makes each phase time itself from zero.
	 */
	private void setPhase(int phase)
	{
		phaseTime = 0;
		this.phase = phase;
	}

	/**
	 * Tension cycles from 800 to 4299 every 3.5 s. Earlier lines are drawn before the tiled
	 * background and the current line after it, so only the current line is painted above the
	 * tiles.
	 */
	public void paint(Graphics graphics)
	{
		switch (phase)
		{
			case PHASE_INTRO:
				drawIntro(graphics);
				break;
			case PHASE_CREDITS:
				graphics.setColor(0);
				Renderer3D.begin(graphics);
				SceneRenderer.setTension(800 + frameTime % 3500);
				drawSpinningLogo(graphics);
				Renderer3D.end(graphics);
				drawLines(graphics, false);
				drawBackground(graphics);
				drawLines(graphics, true);
				break;
		}
	}

	/**
	 * Several events arriving between updates overwrite one another, so only the last one counts.
	 */
	public void onEvent(int event, int type)
	{
		if (type == 0 && Engine.getKeyAction(event) == Canvas.KEY_NUM5)
		{
			pendingEvent = 1;
		}
		if (type == 3)
		{
			if (event == 1 || event == 14 || event == 15)
			{
				pendingEvent = 1;
			}
			else if (event == 13)
			{
				pendingEvent = 3;
			}
			else if (event == 37)
			{
				pendingEvent = 2;
			}
		}
	}

	/**
	 * Stats are recorded only when cheats are off. Stat 0 always gets the score; the game mode
	 * then picks one more. Mode 3 records levelTime in whole seconds, so 65400 becomes 65. Mode 4
	 * records the 1-based level including levelOffset.
	 */
	public void updateAfterGame()
	{
		Log.log("updateAfterGame()");
		if (!GameState.cheatsEnabled)
		{
			int score = GameState.getScore();
			WallScreen.mainMenuScreen.recordStat(0, new int[]
			{
				score
			}, null);
			if (GameState.gameMode == 1)
			{
				WallScreen.mainMenuScreen.recordStat(2, new int[]
				{
					GameState.currentScore
				}, null);
			}
			else if (GameState.gameMode == 2)
			{
				WallScreen.mainMenuScreen.recordStat(1, new int[]
				{
					GameState.currentScore
				}, null);
			}
			else if (GameState.gameMode == 3)
			{
				WallScreen.mainMenuScreen.recordStat(3, new int[]
				{
					GameState.levelTime / 1000
				}, null);
			}
			else if (GameState.gameMode == 4)
			{
				WallScreen.mainMenuScreen.recordStat(4, new int[]
				{
					GameState.currentLevel + GameState.levelOffset + 1
				}, null);
			}
		}
		if (GameState.gameMode == 1)
		{
			if (GameState.keepProgress)
			{
				GameState.levelModeScore = GameState.currentScore;
				GameState.levelModeLevel = GameState.progress;
			}
			else
			{
				// Without keepProgress the saved scores are zeroed, but levelModeLevel keeps its
				// old value.
				GameState.levelModeScore = 0;
				GameState.totalScore = 0;
			}
		}
	}

	/**
	 * Picks a template by mode and subType, fills its placeholders, then wraps it to screenWidth -
	 * 16 so there is an 8-pixel margin on each side, matching x = 8 in drawLines. Combinations
	 * with no case keep the initial formatString.
	 */
	private void buildMessage()
	{
		String formatString = "";
		switch (mode)
		{
			case 1:
				if (subType == 0)
				{
					formatString = Engine.getString(141);
					break;
				}
				if (subType == 1)
				{
					GameState.titleIndex = GameState.nextRandom() % 6;
					int randomIndex = GameState.nextRandom() % messageIdsHigh.length;
					// The appended text is two characters, a backslash and an n, not a newline
					// character. It passes as such to Engine.format and Menu.wrapText.
					String template = new StringBuffer().append(Engine.getString(messageIdsHigh[randomIndex])).append("\\n").append(Engine.getString(142)).toString();
					// The sign is added by hand, so rating 1200 against lastRating 1250 gives
					// "-50". Storing rating next makes the following report relative to this one.
					int ratingChange = GameState.rating - GameState.lastRating;
					GameState.lastRating = GameState.rating;
					formatString = Engine.format(
							template, new String[]
					{
						Achievements.formatNumber(GameState.totalScore), Achievements.formatNumber(GameState.currentScore),
						new StringBuffer().append(ratingChange >= 0 ? "+" : "-").append(Math.abs(ratingChange)).toString(),
						SceneRenderer.specialLabel(GameState.titleIndex), Integer.toString((GameState.currentLevel / 5) + 1),
						Integer.toString(GameState.currentLevel + 1)
					});

					break;
				}
				if (subType == 3)
				{
					GameState.titleIndex = GameState.nextRandom() % 6;
					String template = Engine.getString(144);
					// lastRating is updated without showing the change, so the next subType 1
					// difference starts from here.
					GameState.lastRating = GameState.rating;
					formatString = Engine.format(template, new String[]
					{
						Achievements.formatNumber(GameState.totalScore), Achievements.formatNumber(GameState.currentScore),
						SceneRenderer.specialLabel(GameState.titleIndex), Integer.toString((GameState.currentLevel / 5) + 1),
						Integer.toString(GameState.currentLevel + 1)
					});
					break;
				}
				if (subType == 2)
				{
					int randomIndex = GameState.nextRandom() % messageIdsLow.length;
					formatString = Engine.format(new StringBuffer().append(Engine.getString(messageIdsLow[randomIndex])).append("\\n").append(Engine.getString(143)).toString(), new String[]
					{
						Achievements.formatNumber(GameState.totalScore), Achievements.formatNumber(GameState.currentScore)
					});
				}
				break;

			case 2:
				if (subType == 0)
				{
					formatString = Engine.format(Engine.getString(145), new String[]
					{
						Integer.toString(5)
					});
					break;
				}
				if (subType == 2)
				{
					int randomIndex = GameState.nextRandom() % messageIdsLow.length;
					formatString = Engine.format(new StringBuffer().append(Engine.getString(messageIdsLow[randomIndex])).append("\\n").append(Engine.getString(146)).toString(), new String[]
					{
						Integer.toString(WallScreen.health),
						Integer.toString(GameState.round + 1), Achievements.formatNumber(GameState.currentScore)
					});
				}
				else if (subType == 1)
				{
					formatString = Engine.format(Engine.getString(150), new String[]
					{
						Integer.toString(WallScreen.health)
					});
				}
				else if (subType == 4)
				{
					formatString = Engine.getString(147);
				}
				else if (subType == 5)
				{
					formatString = Engine.format(Engine.getString(148), new String[]
					{
						Achievements.formatNumber(GameState.currentScore)
					});
				}
				else if (subType == 3)
				{
					formatString = Engine.format(Engine.getString(149), new String[]
					{
						Integer.toString(GameState.round + 1), Achievements.formatNumber(GameState.currentScore), Integer.toString(WallScreen.health)
					});
				}
				break;

			case 3:
				if (subType == 0)
				{
					// These lists are indexed by selectedLevel - 1, so selectedLevel must be
					// between 1 and 4.
					int[] id_list =
					{
						389, 390, 391, 392
					};
					int[] hp_list =
					{
						100, 100, 140, 150
					};
					formatString = Engine.format(Engine.getString(151), new String[]
					{
						Integer.toString(hp_list[GameState.selectedLevel - 1]), Engine.getString(id_list[GameState.selectedLevel - 1])
					});
				}
				else if (subType == 2)
				{
					int randomIndex = GameState.nextRandom() % messageIdsLow.length;
					formatString = Engine.format(new StringBuffer().append(Engine.getString(messageIdsLow[randomIndex])).append("\\n").append(Engine.getString(152)).toString(), new String[]
					{
						Integer.toString(GameState.currentLevel + GameState.levelOffset + 1),
						Integer.toString(GameState.distance >> 2),
						Integer.toString(GameState.levelTime / 1000)
					});
				}
				break;

			case 4:
				if (subType == 0)
				{
					formatString = Engine.getString(153);
				}
				else if (subType == 2)
				{
					int randomIndex = GameState.nextRandom() % messageIdsLow.length;
					formatString = Engine.format(new StringBuffer().append(Engine.getString(messageIdsLow[randomIndex])).append("\\n").append(Engine.getString(154)).toString(), new String[]
					{
						Integer.toString(GameState.currentLevel + GameState.levelOffset + 1),
						Achievements.formatNumber(GameState.totalScore), Achievements.formatNumber(GameState.currentScore)
					});
				}
				break;
		}
		charIndex = 0;
		lineIndex = 0;
		lines = Menu.wrapText(formatString, WallScreen.smallFont, GameState.screenWidth - 16);
		scene.showText(lines[0]);
	}

	/**
	 * subType 1 picks a random mode from 0 to 3; any subType not listed keeps mode 3.
	 */
	private void setSceneMode()
	{
		int idx = 3;
		switch (subType)
		{
			case 0:
				idx = 3;
				break;

			case 1:
				idx = GameState.nextRandom() % 4;
				break;

			case 2:
				idx = 0;
				break;

			case 3:
				idx = 3;
				break;

			case 4:
				idx = 2;
				break;

			case 5:
				idx = 1;
				break;
		}
		scene.setMode(idx);
	}

	/**
	 * Rotation speed depends on how often paint is called, because angle grows here rather than in
	 * update.
	 */
	private void drawSpinningLogo(Graphics graphics)
	{
		Renderer3D.lookAt(0.0F, -4000.0F, 0.0F, 0.0F,
				0.0F, 0.0F, 0.0F, 0.0F, -1.0F);
		boolean warping = scene.isWarping();
		int warp = scene.getWarpTime();
		// Once warping, the select node stops being drawn when the warp reaches 6000 ms.
		if (!warping || warp < 6000)
		{
			SceneRenderer.selectNode.setIdentity();
			SceneRenderer.selectNode.postRotate((frameTime) / 40000.0F, 0.0F, 1.0F, 0.0F);
			SceneRenderer.selectNode.postRotate(0.5F, 1.0F, 0.0F, 0.0F);
			SceneRenderer.selectNode.postScale(0.6F, 0.6F, 0.6F);
			SceneRenderer.selectNode.render2();
		}
		float wobble = 0.03F * (float) Math.sin(1f * frameTime / 1000.0F);
		float spinPeriod = 15000.0F;
		boolean spinOn = true;
		if (warping)
		{
			spinPeriod = 1000.0F;
			// Scales the wobble from full down to zero over the first 1000 ms of the warp.
			wobble *= Math.max((1000.0F - warp) / 1000.0F, 0.0F);
			if (warp > 5000)
			{
				spinOn = false;
			}
			if (warp > 1000)
			{
				// The spin period ramps from 1000 upward: warp 2000 gives 11000 and warp 3000
				// gives 21000. Spinning stops entirely after 5000.
				spinPeriod = 1000.0F + 20000.0F * (warp - 1000) / 2000.0F;
			}
		}
		if (spinOn)
		{
			// With a delta of 50 and a period of 15000, angle grows by about 0.0033 per frame.
			angle += spin / spinPeriod;
		}
		SceneRenderer.highlightNode.setIdentity();
		SceneRenderer.highlightNode.postRotate(angle, 0.0F, 0.0F, 1.0F);
		SceneRenderer.highlightNode.postRotate(wobble, 1.0F, 0.0F, 0.0F);
		SceneRenderer.highlightNode.render2();
		scene.setIdentity();
		scene.postRotate(angle, 0.0F, 0.0F, 1.0F);
		scene.postRotate(wobble, 1.0F, 0.0F, 0.0F);
		// The scene is drawn twice, 500 units either side of the centre; the second copy gets an
		// extra 0.5 turn about z.
		scene.postTranslate(0.0F, -500.0F, 0.0F);
		scene.render2();
		scene.setIdentity();
		scene.postRotate(angle, 0.0F, 0.0F, 1.0F);
		scene.postRotate(wobble, 1.0F, 0.0F, 0.0F);
		scene.postTranslate(0.0F, 500.0F, 0.0F);
		scene.postRotate(0.5F, 0.0F, 0.0F, 1.0F);
		scene.render2();
	}

	/**
	 * Lines are drawn from the current one upward, starting at y = screenHeight / 2, and drawing
	 * stops once y goes below 0. y steps for every line, including skipped ones, so both passes
	 * place lines identically. After the last line, j starts below lineIndex, so the current-line
	 * pass draws nothing.
	 */
	private void drawLines(Graphics graphics, boolean onlyCurrent)
	{
		// Rounds down to an even height, so a 13-pixel font gives 12.
		int lineHeight = (WallScreen.smallFont.getHeight() / 2) * 2;
		int y = lineHeight + (GameState.screenHeight / 2);
		for (int j = Math.min(lineIndex, lines.length - 1); j >= 0; j--)
		{
			if ((y -= lineHeight) < 0)
			{
				break;
			}
			if (onlyCurrent && j != lineIndex)
			{
				continue;
			}
			if (!onlyCurrent && j == lineIndex)
			{
				continue;
			}
			// charIndex can pass the line length by a character, so it is capped here.
			int charCount = Math.min(
					(lineIndex == j) ? charIndex : lines[j].length(), lines[j].length());
			String substring = lines[j].substring(0, charCount);
			WallScreen.smallFont.drawString(graphics, substring, 8, y, Graphics.LEFT | Graphics.TOP);
			if (lineIndex == j)
			{
				// Shows the cursor for 100 ms and hides it for 100 ms.
				if (frameTime % 200 < 100)
				{
					WallScreen.smallFont.drawString(graphics, "_", 8 + WallScreen.smallFont.stringWidth(substring), y, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	private void drawBackground(Graphics graphics)
	{
		// Resets the clip to the full screen, then tiles the image every 32 pixels starting from
		// row 1.
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		for (int y = 1; y < GameState.screenHeight; y += 32)
		{
			for (int x = 0; x < GameState.screenWidth; x += 32)
			{
				graphics.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Runs only in the credits phase. When the last line has been shown, it calls replaceSkin on
	 * every later update, and calls scene.finish as well for subType 5.
	 */
	private void advanceText(int delta)
	{
		charDelay += delta;
		frameTime += delta;
		spin = delta;
		SceneRenderer.addSky(delta);
		if (lineIndex >= lines.length)
		{
			if (subType == 5)
			{
				scene.finish();
			}
			WallScreen.replaceSkin();
		}
		else if (charIndex >= lines[lineIndex].length())
		{
			lineDelay += delta;
			// Pauses 700 ms after a line is complete before starting the next one.
			if (lineDelay >= 700)
			{
				lineDelay = 0;
				charDelay = 0;
				charIndex = 0;
				if (++lineIndex < lines.length)
				{
					scene.showText(lines[lineIndex]);
				}
			}
		}
		else
		{
			// one character per 40 ms
			for (; charDelay > 0; charDelay -= 40, charIndex++)
			{
				;
			}
		}
	}

	private void drawIntro(Graphics graphics)
	{
		// switch-on effect: dot, horizontal line, band, full screen
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		graphics.setColor(16777215);
		// Draws a centre dot until 200 ms, a line across the middle half of the width until 300
		// ms, then a band a quarter of the height tall starting at 3/8 height until 400 ms, then
		// fills the screen until the phase switch at 500 ms.
		if (phaseTime < 200)
		{
			graphics.drawLine(GameState.screenWidth >> 1, GameState.screenHeight >> 1, GameState.screenWidth >> 1, GameState.screenHeight >> 1);
		}
		else if (phaseTime >= 200 && phaseTime < 300)
		{
			graphics.drawLine(GameState.screenWidth >> 2, GameState.screenHeight >> 1, (GameState.screenWidth * 3) >> 2, GameState.screenHeight >> 1);
		}
		else if (phaseTime >= 300 && phaseTime < 400)
		{
			graphics.fillRect(0, (GameState.screenHeight * 3) >> 3, GameState.screenWidth, GameState.screenHeight >> 2);
		}
		else
		{
			graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		}
	}
}
