/*
 * Draws a 15 by 31 grid of bricks whose lit part shows progress through the current score range,
 * and also a level-selection intro view. loadBrickMasks unpacks the level masks once, initGame
 * allocates the sprite node and brick buffer, and startLevel rebuilds the header and footer menus
 * and resets the phase. Each frame, tick either updates only the footer (intro) or runs advance, a
 * phase machine that counts the pending score into the shown score and slides in the next pile on
 * a level up. paintScreen then draws from the static counters that advance leaves behind, and
 * handleKey sets result, which tick returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the brick pile, which fills up as your score increases.
 * 
 * <p>There is one pile per level, 16 levels in all. The pile shows how far the
 * player has got in the current level; when the score reaches the next level,
 * the old pile slides away and the next one slides in.</p>
 */
public class BrickPileScreen {
	/**
	 * Result codes. Only handleKey assigns result here, and tick hands it back unchanged each
	 * frame.
	 */
	public static final int CANCEL = 1, CONTINUE = 2;
	public static int result;

	/**
	 * Level i covers scores from levelThresholds[i] up to but not including levelThresholds[i +
	 * 1]. The trailing MAX_VALUE gives level 15 an upper bound, so score 1500 falls in level 5
	 * (1000..2000).
	 */
	public static final int[] levelThresholds = { 0, 200, 400, 600, 800, 1000,
			2000, 4000, 6000, 8000, 10000, 20000, 40000, 60000, 80000, 100000,
			Integer.MAX_VALUE };

	/** String ids of the level titles. */
	public static final int[] titleIds = { 231, 232, 233, 234, 235, 236, 237,
			238, 239, 240, 241, 242, 243, 244, 245, 246 };

	private static String subtitle;
	/**
	 * score is the part of the score already shown in the pile, and level is its level. stackCount
	 * is the pile being drawn, and it only advances once the level-up slide has finished.
	 */
	public static int level, score = 0, stackCount = 0;
	private static int selectedLevel = 0;
	/**
	 * Score earned since the last sync. PHASE_SCORE_BONUS counts it into score.
	 */
	public static int pendingScore = 0;

	/**
	 * One unpacked 465-cell (15 columns x 31 rows) mask per level. A nonzero cell holds a brick.
	 */
	private static byte[][] brickMasks;

	private static Menu headerPanel, footerPanel;

	private static TileSprite stackNode;

	/**
	 * Four ints per brick (lit flag, x, y, size). 15 * 4 * 18 = 1080 ints, which fits 270 bricks.
	 */
	private static int[] brickData;

	/**
	 * Packed 15 x 31 bit masks of the brick layout for each level.
	 */
	public static final int[][] packedMasks = {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 524288, -2147024892, -268181501,
					2080504833, 520109568, 3968 },

			{ 0, 0, 0, 0, 0, 402653184, 100666368, 25166592, 6291648, 1572912,
					393228, -1073643517, 805330944, 201332736, 3840 },

			{ 0, 0, 0, 0, 1610612736, 1006645248, 100670976, 25166592, 6291648,
					1572912, 393228, -536772605, 2080436225, 1065369088, 16368 },

			{ 0, 0, 0, -1072726010, -268181497, 2080438273, 520109568, 65013696,
					16253424, 4063356, -535855073, -134090745, 1040219136,
					260054784, 1984 },

			{ 4194304, 1048608, 786440, -2147287034, -536756221, 402665472,
					100666368, 25166592, 15728832, 3932412, -2146500578,
					-536625145, -67047423, -2031872, 65521 },

			{ 0, 0, 0, -134217728, -33031153, -4063485, 1071710177, 267919344,
					59639740, -1058831929, 1882775665, 470693916, -956068345,
					1908466561, 32240 },

			{ 4194432, 1048608, 917512, -1073512441, 1879105537, 469776384,
					117444096, 29361024, 7340256, 4063288, -1072725985,
					-133963769, -33424381, 1065385728, 8128 },

			{ 4194304, 1048608, 262152, -2147418110, 536887296, 134221824,
					117444096, 20972160, 5243040, 4063272, -1072725985,
					403140615, -2097050621, 1623245185, 28784 },

			{ 4194432, 1048608, 917512, -1073512441, -134160383, 1040219136,
					260054784, 65013696, 16253424, 4063356, -1072725985,
					-133963769, -33424381, 1065385728, 8128 },

			{ 0, 0, 0, 0, 0, 0, 58721024, 31457728, 8257788, -29364097,
					-34604129, -12583297, -1048673, -9, 131071 },

			{ 34078720, 8519940, -534740927, 941387832, -1912136690,
					-478034173, 954233280, 246947824, 59639740, -1058831929,
					1882775665, 470693916, -956068345, 2143347585, 16352 },

			{ 0, 0, 276832256, 69208128, 60557072, -1637938, -532938757,
					940470300, -838624249, 1937827585, 484456896, 121114224,
					-939524132, -520109569, 127103 },

			{ 0, 0, 0, 1048576, 917512, -536363001, -66848765, -8192251,
					-917533, -65539, -32769, -16385, -8193, -4097, 129023 },

			{ 4194304, 1048608, -2146566116, -536362993, -100273149, -8257790,
					-1075216432, 1073643516, -807428097, -203167801,
					2096691697, 524172924, -942698593, -793625, 65529 },

			{ 0, 0, 29361024, 15728864, 3407992, -2146500578, -536625145,
					-71567497, -547, -1118209, -1, -1, -1, -1, 131071 },

			{ 0, 0, 0, 0, 0, 0, 2029019328, -202932484, -126816031, -470290820,
					7365105, 0, 0, 0, 0, 0 } };

	/**
	 * The number of bricks in the pile for each level.
	 */
	public static final int[] stackWidths = {
			45, 40, 69, 123, 109, 175, 117, 80, 137, 180, 172, 183, 247, 255,
			268, Integer.MAX_VALUE
	};

	/** The current stage of animation the stack is currently in. This is 0 or one of PHASE_XXX */
	public static int phase;

	// the part of the pending score counted up so far
	private static int bonus = 0;

	/** The total time that current phase has lasted */
	public static int phaseTime = 0;

	/** The total time spent in the level-up phases */
	private static int rampTime = 0;

	// the counters shown on screen and the range of the pile being painted
	private static int scoreDelta = 0, scoreTarget = 0, rangeWidth = 0, rangeOffset = 0;

	/**
	 * Takes the stored score as the displayed one. A later non-menu startLevel then measures
	 * pendingScore from here.
	 */
	public static final void syncLevel () {
		score = GameState.getScore ();
		level = levelForScore (score);

		stackCount = level;
	}

	/**
	 * With intro set, the pile sits at the fixed intro spot (0, 800). Otherwise slide moves it
	 * sideways 1400 units per unit, so slide -0.5 puts it at x = -700.
	 */
	private static final void drawPileFrame (final Graphics g,
	                                         final float slide,
	                                         final int top,
	                                         final int wall,
	                                         final int level,
	                                         final boolean intro) {
		final int slideX, slideY;
		if (intro) {
			slideX = 0;
			slideY = 800;
		}
		else {
			slideX = (int) (1400 * slide);
			slideY = 980;
		}
		
		drawBrickStack (g, slideX, slideY, top, wall, level, intro);
	}

	private static final void drawBrickStack (final Graphics g,
	                                          final int x,
	                                          final int y,
	                                          int top,
	                                          int wall,
	                                          int level,
	                                          final boolean intro) {
		// used to paint the wall of bricks
		Renderer3D.lookAt (0, -3000, -500, // eye
		                   0, 0, 0, // at
		                   0, // up
		                   0,
		                   1);
		
		// From level 15 on, mask 15 is drawn with top forced to 0, so no brick is lit. wall is
		// made nonzero so height still computes to 0 without a division by zero.
		if (level >= 15) {
			level = 15; // max
			top = 0;
			wall = (int) 1e6;
		}
		
		// 465 = 15 columns x 31 rows, the same layout unpackBits produces.
		final int bufferSize = 465;
		final int rowCount = 31;

		// the colors used to paint the stack with
		final int light = 0xFFFFFF;
		final int colorA = 0xFF5C0D, colorB = 0xFDD302;

		int dataLength = 0;

		// this keeps track of the lit bricks so far. The count is limited to height.
		int curTop = 0;
		final int numBricks = stackWidths[level];
		final float unitsPerBrick = wall / (float) numBricks;
		// Number of bricks to light, scaled from top/wall. top equal to wall gives numBricks, and
		// a wall of 0 gives 0 rather than dividing by zero.
		final int height = wall == 0 ? 0 : (numBricks * top) / wall;

		// run through every cell in buffer, from the last one back
		int bufIdx = bufferSize - 1;

		g.setColor (0);

		// column (14..0) and row (31 downwards) of the current cell
		int cWidth = 14;
		// Rows count down from 31, and each row sits 54 units lower in by.
		int rpos = rowCount;
		final int shading = 255;

		// the lit color fades along the rows
		int fadeIn = (rpos * 255) / rowCount;
		// blendRgb takes a 0..255 weight. fadeIn is 255 at row 31 and falls toward 0 for lower
		// rows, so the lit colour changes row by row.
		int c = SceneRenderer.blendRgb (colorB, colorA, fadeIn);
		int lightC = SceneRenderer.blendRgb (c, light, shading);

		for (; bufIdx > 0; bufIdx--) {
			if (brickMasks[level][bufIdx] != 0) {
				boolean drawTransient = false;

				float glow = 1;
				// Bricks are lit in visit order until curTop passes height, so the first height +
				// 1 mask bricks met are lit.
				if (curTop <= height && top != 0) {

					// Bricks near the top edge of the lit area fade. With height 30 and curTop 25,
					// fadeOut is 63; from 20 or more bricks below the edge it caps at 255.
					int fadeOut = (height - curTop) * 255 / 20;
					if (fadeOut > 255)
						fadeOut = 255;
					curTop++;

					TileSprite b = SceneRenderer.trackMeshes[2][5];
					b.setFrame (12);
					b.setColor (SceneRenderer.blendRgb (lightC, c, fadeOut));
					drawTransient = true;

					// if this is the topmost lit brick, update glow factor
					if (height == curTop - 1) {
						// Fractional part of the progress on the topmost lit brick. With top 100,
						// wall 200 and 45 bricks, unitsPerBrick is 4.44, height is 22 and glow is 0.5, so
						// that brick is drawn at size 75 instead of 150.
						glow = (top - (curTop - 1) * unitsPerBrick) / unitsPerBrick;
					}
				}
				else {
					TileSprite b = SceneRenderer.trackMeshes[2][0];
					b.setColor (12303291);
					b.setAppearance (SceneRenderer.plainAppearance);
				}

				// just update the sprite data for this brick position
				brickData[dataLength++] = (drawTransient ? 1 : 0);
				// Columns are 100 units apart and centred on column 7, so column 14 sits at x +
				// 700 and column 0 at x - 700.
				final int bx = x + 100 * (cWidth - 7);
				final int by = y - 54 * rpos;
				brickData[dataLength++] = bx;
				brickData[dataLength++] = by;
				// Brick size is 150 normally, scaled by glow only for the topmost lit brick.
				brickData[dataLength++] = (int) (150 * glow);
			}

			// After column 0 the walk wraps to column 14 of the next row down and recomputes that
			// row's colours.
			cWidth--;
			if (cWidth < 0) {
				cWidth = 14;
				rpos--;

				fadeIn = (rpos * 255) / rowCount;
				c = SceneRenderer.blendRgb (colorB, colorA, fadeIn);
				lightC = SceneRenderer.blendRgb (c, light, shading);
			}
		}

		// In the intro the pile swings by a cosine with a 16000 ms period, between -1 and 1.
		// Otherwise it holds at 0.5. The same value goes to every sprite, and 0.15 times it goes
		// to the node's z rotation.
		final float rotation = (intro ? ((float) Math.cos ((Math.PI * (System.currentTimeMillis () % 16000L)) / 8000.0)) : 0.5f);

		// first the unlit bricks, then the lit ones
		for (int i = 0; i < 2; i++) {
			// idx is the sprite slot within this pass, and it ends as the count of sprites for
			// that pass.
			int idx = 0;

			for (int a = 0; a < dataLength; a += 4) {
				// Pass 0 takes the unlit entries and pass 1 the lit ones, stepping through
				// brickData four ints at a time.
				if (brickData[a] == i) {
					final boolean transientBrick = brickData[a] == 1;
					stackNode.putSprite (brickData[a + 1], brickData[a + 2], brickData[a + 3], idx++, transientBrick, rotation);
				}
			}

			// A pass with no bricks of its kind builds and renders nothing.
			if (idx == 0)
				continue;

			// stripCount must be set before buildSprites so only the sprites written in this pass
			// are built.
			stackNode.stripCount = idx;
			stackNode.buildSprites (i == 1);

			// The transform is reset each pass so rotation and scale do not pile up across passes
			// or frames.
			stackNode.setIdentity ();
			stackNode.postRotate (0.15f * rotation, 0f, 0f, 1);
			stackNode.postScale (0.9f, 0.9f, 0.9f);

			// The lit pass uses frame 12 and colorA. The unlit pass uses the plain appearance and
			// grey 0xBBBBBB (12303291).
			if (i == 1) {
				stackNode.setFrame (12);
				SceneRenderer.blendRgb (colorA, colorB, shading);
				stackNode.setColor (colorA);
			}
			else {
				stackNode.setAppearance (SceneRenderer.plainAppearance);
				stackNode.setColor (12303291);
			}

			stackNode.render2 ();
		}
	}

	/**
	 * Bits are read lowest first, one 32-bit word after another, so cell i is bit i % 32 of word i
	 * / 32; cell 33, for example, is bit 1 of word 1. packedData needs at least ceil(w * h / 32)
	 * words, which is 15 for 465 cells.
	 */
	public static void unpackBits (final int[] packedData, final byte[] unpackedData, final int w, final int h) {
		int bufIdx = 0, x = 0, a = 0, n = packedData[x++]; // buffer index, word index, bit index, current word
		while (bufIdx < w * h) {
			unpackedData[bufIdx++] = (byte) ((n >> a) & 0x1); // first bit is the lower
			if (++a >= 32) {
				n = packedData[x++];
				a = 0;
			}
		}
	}

	/**
	 * Must run before any drawBrickStack call, which reads brickMasks by level.
	 */
	public static final void loadBrickMasks() {
		brickMasks = new byte[16][];

		for (int i = 0; i < 16; i++) {
			brickMasks[i] = new byte[465];
			unpackBits(packedMasks[i], brickMasks[i], 15, 31);
		}
	}

	/**
	 * Linear scan of the threshold ranges. 1999 gives 5 and 2000 gives 6.
	 */
	public static final int levelForScore (final int score) {
		for (int i = 0; i < levelThresholds.length; i++)
			if (score >= levelThresholds[i] && score < levelThresholds[i + 1])
				return i;

		return Integer.MAX_VALUE;
	}

	/**
	 * The node and brick buffer are created only once and reused until releaseGame clears them.
	 */
	public static void initGame () {
		SceneRenderer.createTracks ();
		SceneRenderer.loadAppearances ();

		if (stackNode == null) {
			stackNode = new TileSprite ();
			stackNode.allocateLargeBuffers ();
			brickData = new int[15 * 4 * 18];
		}
	}

	/**
	 * After this, initGame must run again before the pile can be drawn.
	 */
	public static void releaseGame () {
		stackNode = null;
		brickData = null;
	}

	/**
	 * Rebuilds both menus on every call. From the menu it syncs the score and shows the selected
	 * level's title. Otherwise pendingScore is the stored score minus the synced one, so 1300
	 * stored against 900 synced gives 400.
	 */
	public static void startLevel (final boolean fromMenu, final int selectedLevel) {

		// these menus must be disposable (reset) for each run
		headerPanel = new Menu ();
		headerPanel.configure (1, 1, 0);
		subtitle = Engine.format (Engine.getString (376), new String[] { "" + GameState.getScore () });
		headerPanel.addItem (Engine.getString (397), (Image) null, 1);
		headerPanel.setSpacing (2);
		headerPanel.setSize (Engine.getWidth (), Engine.getHeight ());
		headerPanel.setFonts (WallScreen.titleFont,  WallScreen.titleFont,  WallScreen.titleFont);

		footerPanel = new Menu ();
		footerPanel.configure (1, 1, 0);
		footerPanel.setSpacing (2);

		if (fromMenu) {
			syncLevel ();

			BrickPileScreen.selectedLevel = selectedLevel;

			footerPanel.addItem (Engine.getString (titleIds[selectedLevel]), (Image) null, 1);
			footerPanel.setSoftKey (-1, 0);
			footerPanel.setSoftKey (5, 1);
		}
		else {
			pendingScore = GameState.getScore () - score;
			scoreDelta = pendingScore;

			footerPanel.addItem (Engine.getString (titleIds[level]), (Image) null, 1);
			footerPanel.setSoftKey (-1, 1);
			footerPanel.setSoftKey (14, 0);
		}

		footerPanel.setSize (Engine.getWidth (), Engine.getHeight ());
		footerPanel.layout ();

		Log.log ("startBrickPileAnimation()");

		// Phase 0 makes the next advance call recompute the range and check for an immediate level
		// up.
		phase = 0;
		phaseTime = 0;
		bonus = 0;
	}

	/**
	 * In intro mode only the footer animates, and the phase machine does not run.
	 */
	public static int tick (final int delta, final boolean intro) {
		SceneRenderer.addSky (delta);

		if (intro) {
			footerPanel.update (delta);
		}
		else
			advance (delta);

		return result;
	}

	/**
	 * keyEvent 0 is a key press and 3 is a pad press. In intro, keys 4 and 6 step the selection,
	 * and startLevel then rebuilds the footer with the new title.
	 */
	public static final void handleKey (final int key, final int keyEvent, final boolean intro) {
		// key pressed
		if (keyEvent == 0) {
			final int pressAction = Engine.getKeyAction (key);
			
			if (intro) {
				// select level
				if (pressAction == Canvas.KEY_NUM4 || pressAction == Canvas.KEY_NUM6) {
					switch (pressAction) {
					case Canvas.KEY_NUM4:
						BrickPileScreen.selectedLevel--;
						break;
					case Canvas.KEY_NUM6:
						BrickPileScreen.selectedLevel++;
						break;
					}
					// The selection wraps over 0..14. Going below 0 jumps to 14, and 14 + 1 = 15
					// wraps to 0.
					if (BrickPileScreen.selectedLevel < 0)
						BrickPileScreen.selectedLevel = BrickPileScreen.titleIds.length - 2;
					
					if (BrickPileScreen.selectedLevel >= BrickPileScreen.titleIds.length - 1)
						BrickPileScreen.selectedLevel = 0;
					
					BrickPileScreen.startLevel(true, BrickPileScreen.selectedLevel);
				}
			}
			else if (pressAction == Canvas.KEY_NUM5) {
				result = CANCEL;
			}
		}

		// pad pressed
		if (keyEvent == 3) {
			// Pad key 5 continues, and keys 14 and 1 cancel, matching the soft keys startLevel
			// assigns.
			switch (key) {
			case 14:
			case 1:
				result = CANCEL;
				break;
			case 5:
				result = CONTINUE;
				break;
			}
		}
	}

	public static void paintScreen (final Graphics g, final boolean intro) {
		if (intro)
			paintIntro (g);
		else
			paintGame (g);
	}

	public static int getLeftWidth () {
		return SceneRenderer.flashSprite.getWidth ();
	}

	public static int getRightX () {
		return Engine.getWidth () - SceneRenderer.smokeSprite.getWidth ();
	}

	public static int getCenterY () {
		return Engine.getHeight () >> 1;
	}

	private static final void paintIntro (final Graphics g) {
		final int h = Engine.getHeight ();
		final int score = GameState.getScore ();

		Renderer3D.begin (g);
		SceneRenderer.drawSkyA (g);

		// Clamps to 14, the highest index the selector reaches, so levelThresholds[selectedLevel +
		// 1] is a real range end.
		if (selectedLevel == titleIds.length - 1)
			selectedLevel = titleIds.length - 2;

		// Progress is scaled to 0..25600 against a wall of 25600. With level 1 (200..400) and
		// score 300, p is 12800, half the pile.
		int p = 25600;

		final int topScore = levelThresholds[selectedLevel + 1];
		final int baseScore = levelThresholds[selectedLevel];

		if (score >= topScore) {
			p = 25600;
		}
		else if (score > baseScore) {
			p = (25600 * (score - baseScore)) / (topScore - baseScore);
		}
		else
			p = 0;

		// Slide 0 with intro set draws the pile at the fixed intro spot.
		drawPileFrame (g, 0, p, 25600, selectedLevel, true);

		Renderer3D.end (g);

		g.setColor (0);
		footerPanel.paint (g, 0, 0);

		WallScreen.titleFont.draw (g, subtitle, Engine.getWidth () / 2, 8 + WallScreen.captionFont.getHeight (), Graphics.TOP | Graphics.HCENTER);

		// The side sprites move apart by 0 up to screenWidth / 32 over each 600 ms, then snap back.
		// abs is needed because the millisecond count cast to int can be negative.
		int sine = GameState.screenWidth >> 5;
		// The millisecond count is cast before the modulo, so sinePhase can be negative until abs.
		int sinePhase = (int) System.currentTimeMillis () % 600;
		sinePhase = Math.abs (sinePhase);
		sine = (sinePhase * sine) / 600;

		SceneRenderer.flashSprite.draw (g, getLeftWidth () + sine, getCenterY ());
		SceneRenderer.smokeSprite.draw (g, getRightX () - sine, getCenterY ());
		// The selector row sits at 90% of the screen height.
		drawLevelSelector (g, h * 9 / 10, selectedLevel, true);

	}

	/**
	 * phaseTime times the score phases and rampTime the level-up phases. The second switch moves
	 * between phases and updates the counters that paintGame reads.
	 */
	private static final void advance (final int t) {
		headerPanel.update (t);

		switch (phase) {
		case PHASE_SCORE_HITS:
		case PHASE_SCORE_BONUS:
		case PHASE_STACK_ENDED:
			phaseTime += t;
			break;
		case PHASE_STACK_BRICK_UP:
		case PHASE_STACK_BRICK_UP_FADE_FRONT:
		case PHASE_STACK_BRICK_UP_FADE_BACK:
			rampTime += t;
			break;
		}

		switch (phase) {
		// First tick: sets the range from the synced score and jumps straight to the level-up
		// slide if that score is already past its level.
		case 0: {
			// start: show the stored score, level up at once if it already reached the next level
			phase = PHASE_SCORE_HITS;

			// rangeWidth and rangeOffset become the pile's wall and top. With level 5 and score
			// 1500 they are 1000 and 500, so the pile is half lit.
			rangeWidth = levelThresholds[level + 1] - levelThresholds[level];
			rangeOffset = score - levelThresholds[level];

			phaseTime = 0;

			final int newLevel = levelForScore (score);

			if (newLevel > level) {
				level = newLevel;
				scoreTarget = levelThresholds[newLevel];

				phase = PHASE_STACK_BRICK_UP;
			}
			break;
		}
		case PHASE_SCORE_HITS:
			scoreTarget = score;
			scoreDelta = pendingScore;

			rangeWidth = levelThresholds[level + 1] - levelThresholds[level];
			rangeOffset = score - levelThresholds[level];

			// scoring ended
			if (phaseTime >= 500) {
				phase = PHASE_SCORE_BONUS;
				phaseTime = 0;
			}

			break;
		case PHASE_SCORE_BONUS:
			// count the pending score down to 0 while the shown score counts up
			bonus = (pendingScore * phaseTime) / 3000;
			scoreDelta = pendingScore - bonus;
			scoreTarget = score + bonus;

			// Crossing a threshold mid-count triggers the slide. Score 900 plus bonus 150 reaches
			// 1050, which is level 5.
			final int newLevel = levelForScore (score + bonus);

			// level up
			if (newLevel > level) {
				level = newLevel;
				scoreTarget = levelThresholds[newLevel];

				phase = PHASE_STACK_BRICK_UP;
			}
			else {
				// After 3000 ms the pending score is merged into score and counting stops.
				if (phaseTime >= 3000) {
					phaseTime = 0;
					phase = PHASE_STACK_ENDED;
					score += pendingScore;
					pendingScore = 0;
				}

			}

			if (phase == PHASE_STACK_ENDED) {
				rangeWidth = levelThresholds[level + 1] - levelThresholds[level];
				rangeOffset = score - levelThresholds[level];
			}
			else {
				rangeWidth = levelThresholds[level + 1] - levelThresholds[level];
				rangeOffset = score + bonus - levelThresholds[level];

			}
			break;
		case PHASE_STACK_BRICK_UP:
			// The level-up runs 500 ms of brick-up, 500 ms of front fade and 1000 ms of slide,
			// 2000 ms in all.
			if (rampTime >= 500) {
				rampTime = 0;
				phase = PHASE_STACK_BRICK_UP_FADE_FRONT;
				break;
			}

			break;
		case PHASE_STACK_BRICK_UP_FADE_FRONT:
			if (rampTime >= 500) {
				rampTime = 0;
				phase = PHASE_STACK_BRICK_UP_FADE_BACK;
				break;
			}
			break;

		case PHASE_STACK_BRICK_UP_FADE_BACK:
			if (rampTime >= 1000) {
				rampTime = 0;
				// add the new level title
				phase = PHASE_SCORE_BONUS;
				// stackCount catches up with level only after the slide, so paintGame switches to
				// the new pile here, and the footer gains the new title.
				stackCount++;
				footerPanel.addItem (Engine.getString (titleIds[level]), (Image) null, 1);
				footerPanel.setSize (Engine.getWidth (), Engine.getHeight ());
			}

			break;

		// Holds the final counters and calls replaceSkin on every tick while in this phase.
		case PHASE_STACK_ENDED:
			scoreDelta = 0;
			scoreTarget = score;

			rangeWidth = levelThresholds[level + 1] - levelThresholds[level];
			rangeOffset = score - levelThresholds[level];

			WallScreen.replaceSkin ();
			break;

		}

		footerPanel.update (t);
	}

	/**
	 * Chooses which piles to draw by phase, then draws the footer, the pending delta, the score
	 * and the header below it.
	 */
	private static final void paintGame (final Graphics g) {
		final int w = Engine.getWidth ();
		final int h = Engine.getHeight ();

		int alpha = 256;

		g.setColor (0xFFFFFF);

		Renderer3D.begin (g);

		SceneRenderer.drawSkyA (g);

		final int MIDDLE_TIME = 500;

		switch (phase) {
		case 0:
		case PHASE_SCORE_HITS:
			drawPileFrame (g, 0, rangeOffset, rangeWidth, stackCount, false);

			// The delta's alpha falls from 768 to 256 over 500 ms, so at 250 ms it is 512.
			alpha = 768 - (512 * phaseTime) / MIDDLE_TIME;

			break;
		case PHASE_SCORE_BONUS:
			drawPileFrame (g, 0, rangeOffset, rangeWidth, stackCount, false);
			break;
		case PHASE_STACK_BRICK_UP:
			// During brick-up the pile is drawn full (top 100 of wall 100).
			drawPileFrame (g, 0, 100, 100, stackCount, false);
			break;
		case PHASE_STACK_BRICK_UP_FADE_FRONT:
			drawPileFrame (g, 0, 100, 100, stackCount, false);
			break;
		case PHASE_STACK_BRICK_UP_FADE_BACK: {
			// The old pile slides from 0 to -1 (x -1400) while the next, empty one slides from 1
			// to 0. At 500 ms they sit at -700 and +700.
			final float timePercent = 1f * rampTime / 1000;
			drawPileFrame (g, -timePercent, 100, 100, stackCount, false);
			drawPileFrame (g, 1 - timePercent, 0, 100, stackCount + 1, false);
			break;
		}

		case PHASE_STACK_ENDED:
			drawPileFrame (g, 0, rangeOffset, rangeWidth, stackCount, false);
			break;

		}

		Renderer3D.end (g);

		footerPanel.paint (g, 0, 0);

		g.setColor (0);

		if (scoreDelta < 0)
			scoreDelta = 0;

		if (scoreTarget < 0)
			scoreTarget = 0;

		// Score row at 83% of the height plus 2 px. The header is painted just below it.
		final int top = ((h * 83) / 100) + 2;

		// The pending delta is drawn only while something is left to count.
		if (scoreDelta != 0) {
			g.setColor (0xFFFFFF);
			SceneRenderer.drawNumberSprite (g, SceneRenderer.digitSprites, w >> 1, h / 7, scoreDelta, alpha, false, true);
		}
		SceneRenderer.drawNumberSprite (g, SceneRenderer.hitSprite, w >> 1, top, scoreTarget, 0x100, false, true);

		headerPanel.paint (g, 0, top + SceneRenderer.hitSprite.getHeight ());

		if (phase == PHASE_STACK_BRICK_UP_FADE_FRONT) {
			// Over 500 ms scale grows to MAX_SCALE, lifting the score copy by up to half the
			// screen and enlarging it. At 250 ms it rises h / 4.
			final int scale = (MAX_SCALE * rampTime) / MIDDLE_TIME;
			SceneRenderer.drawNumberSprite (g, SceneRenderer.hitSprite, w >> 1, top - ((h >> 1) * scale) / MAX_SCALE, scoreTarget, 0x100 + scale, false, true);
		}
	}

	public static final int MAX_SCALE = 4000;

	/**
	 * Phase 0, outside these constants, is the setup step in advance.
	 */
	public static final int PHASE_SCORE_HITS = 1,
			PHASE_SCORE_BONUS = 2, PHASE_STACK_BRICK_UP = 3, PHASE_STACK_BRICK_UP_FADE_FRONT = 4, PHASE_STACK_BRICK_UP_FADE_BACK = 5,
			PHASE_STACK_ENDED = 6;

	/**
	 * With showGrid it draws 15 level cells of 3 px with 2 px gaps, otherwise one 1 px cell per
	 * achievement. The row is centred on num * (cell + delta) pixels.
	 */
	public static void drawLevelSelector (final Graphics g, int top, final int selectionIndex, final boolean showGrid) {
		final int w = Engine.getWidth ();

		final int num = showGrid ? BrickPileScreen.titleIds.length - 1 : Achievements.ACHIEVEMENT_DEFS.length;
		final int delta = showGrid ? 2 : 1;
		final int cell = showGrid ? 3 : 1;

		int x = (w >> 1) - ((num * (cell + delta)) >> 1);

		for (int i = 0; i < num; i++) {
			// A level cell is unlocked when its index is below the current level, so score 1500
			// (level 5) unlocks cells 0..4.
			final boolean unlocked = showGrid ? i <= levelForScore (GameState.getScore ()) - 1 : Achievements.unlocked[i] != 0;

			// The selected cell gets an outer frame (grid only) and an inner frame, then a pale
			// fill.
			if (i == selectionIndex) {
				if (delta > 1) {
					g.setColor (0x519294);
					g.fillRect (x - 2, top - 2, cell + 4, cell + 4);
				}

				g.setColor (0x74CCA2);
				g.fillRect (x - 1, top - 1, cell + 2, cell + 2);

				g.setColor (0xFFF1C6);
			}
			else if (unlocked)
				g.setColor (0xFFCC66);
			else
				g.setColor (0x676767);

			g.fillRect (x, top, cell, cell);
			x += cell + delta;
		}
	}
}
