/*
 * Draws and animates a game's play scene on a Java ME device, mixing 2D Graphics calls with an M3G
 * 3D pass. handleCommand turns game commands into timers and entries in fixed-size ring buffers
 * for effects, bubbles, bolts and particles. update advances those timers by the frame's
 * milliseconds, and render reads them back to draw. Meshes, textures and sprites are created in
 * numbered steps by loadStage after init, and render reaches nodes from those steps. Grid
 * positions become world positions through worldX, worldY, worldZ and worldDepth, and the camera
 * is smoothed in updateCamera before applyCamera uses it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * Static renderer for the play scene. update(time) advances every timer and pool, and render(g)
 * draws one frame in three layers: 2D background, then the 3D pass between Renderer3D.begin and
 * Renderer3D.end, then the 2D HUD on top. Nothing here is per-instance, so all callers share one
 * state.
 */
public class SceneRenderer {

    /**
     * Set by init and then overwritten from Engine.getWidth and getHeight at the start of every
     * render, so 2D layout follows the live screen size. buildCloudFrames reads them only once, so
     * the cloud strips keep the size seen when loadStage(0) ran.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Letter frames for drawText: frame n is the letter 'A' + n. Characters outside that range
     * move the pen on without drawing anything.
     */
    private static MeshData fontSprites;
    /**
     * Number frames: 0 to 9 are digits, frame 10 is the positive sign or suffix and frame 11 the
     * negative sign, as drawSignedNumber and drawNumberSprite pick them. init also builds one 3D
     * node per frame into pageSprites.
     */
    public static MeshData digitSprites;
    public static MeshData hitSprite;
    public static MeshData flashSprite;
    public static MeshData smokeSprite;
    /**
     * One 3D node per digitSprites frame, built in init with depth state disabled. drawNumber
     * picks a node by digit value, and drawMain tints them all each frame through setColors.
     */
    public static ModelNode[] pageSprites;
    /**
     * Shared scratch point (x, y, z, w = 1) handed to Renderer3D.project, which overwrites it with
     * screen coordinates. drawUnit, drawBubbles and drawScore refill all four entries before each
     * use, so no caller can expect it to keep a value between calls.
     */
    public static float[] projectedPoint = new float[4];
    /**
     * Indexed [row][slot]. createTracks fills only [0][7], [1][7], [2][0], [2][5] and [2][7], so
     * every other entry stays null. buildSprites always uses slot 7 and drawEffects uses column 7
     * of each row: row 0 serves unit type 3, row 1 type 2 and row 2 every other type.
     */
    public static TileSprite[][] trackMeshes;
    public static ModelNode highlightNode;
    public static ModelNode selectNode;
    /**
     * Counts down from 1500 ms once a state-1 unit spawns. drawOrbFlight turns it into the orb's
     * flight progress, and update clamps it at 0.
     */
    private static int flashTimer;
    // five ints per queued sprite: frame, x, y, z, row
    private static int[] spriteBuffer = new int[300];
    private static TileSprite spriteMesh;
    /**
     * Counts ints rather than sprites, so it is always a multiple of five.
     */
    private static int spriteCount;
    /**
     * Sized by sparkleIds.length, but loadAppearances fills only index 0, which carries the sprite
     * atlas texture. uploadSprites and drawEffects both use that entry.
     */
    public static Appearance[] appearances;
    /**
     * Untextured appearance with the same polygon and compositing modes as the atlas one.
     * drawEffects swaps it onto a shared track mesh for one draw and then puts appearances[0]
     * back.
     */
    public static Appearance plainAppearance;
    /**
     * Image resources copied into the atlas by loadAppearances. Entry i lands at
     * TileSprite.uvOffsets[2i] and [2i + 1], so this order must match that offset table.
     */
    private static final int[] sparkleIds = new int[]{196823, 196825, 196827, 196829, 196831, 196833, 196835, 196837, 196839, 196841, 196843, 196845, 196847, 262145, 262147, 262149, 262151, 262153, 262155, 262157, 262159, 262161, 262163, 262165, 262167, 262169};
    /**
     * menuTick is the ms since the last setMode, and menuState holds the current mode. updateMode
     * returns states 2, 3 and 4 to state 1 after 1300, 1000 and 3000 ms.
     */
    private static int menuTick = 0;
    private static int menuState = 0;
    /**
     * Raised once menu state 2 has run for 500 ms, and cleared when setMode(2) starts that state
     * again.
     */
    private static boolean menuFlag = false;
    /**
     * Fifteen particle slots of fifteen ints each: 0-2 offset from the origin, 3-5 velocity, 6-8
     * acceleration, 9 life left in ms, 10 lives left (the slot is live while this is above 0), 11
     * type whose low byte is the kind, and 12-14 the origin. initGrid allocates it from init, so
     * init must run before reset or spawnParticle.
     */
    private static int[][] gridCells;
    /**
     * pendingType stays non-zero until pendingTimer, advanced in update, reaches pendingDuration.
     * startPending, event kind 5 and command 78 arm it with type 1 or 2.
     */
    private static int pendingTimer = 0;
    private static int pendingDuration = 0;
    private static int pendingType = 0;
    /**
     * One 300 ms timer per backdrop corner, set by setCooldown and counted down in update.
     * setBackdrop and drawTrack mix each corner toward white by cooldown*256/300, so a corner set
     * 150 ms ago gets amount 128, about halfway to white.
     */
    public static int[] cooldowns = new int[4];
    /**
     * Set by loadStage(10). From then on every loadStage call returns at once, so the load
     * sequence cannot run a second time.
     */
    public static boolean finished = false;
    public static ModelNode glowNodeA;
    public static ModelNode glowNodeB;
    public static ModelNode aimNode;
    public static ModelNode turretNode;
    public static ModelNode turretBaseNode;
    /**
     * Milliseconds of camera shake left. updateShake jitters the view with strength min(500,
     * shakeTimer), and colorLookup brightens every band by min(shakeTimer, 500)*60/1000, which is
     * at most 30 per channel.
     */
    public static int shakeTimer;
    /**
     * Sixteen full-width white strips with rising alpha, built by buildCloudFrames and tiled down
     * the screen by drawCloudBands.
     */
    private static Image[] cloudFrames;
    public static Transform lightTransform = new Transform();
    /**
     * World position of each lane's unit from the latest placeUnit call. update spawns flame
     * particles at these points while GameState.flashTime is positive, so it uses the positions
     * from the previous render.
     */
    private static int[][] lanePositions = new int[3][3];
    private static BackdropNode backdrop;
    /**
     * shakeX and shakeY move the eye in applyCamera and feed computeCameraX and computeCameraZ;
     * shakeZ and shakeW move the look target. updateShake only ever sets X and Y and zeroes Z and
     * W every frame.
     */
    public static float shakeX;
    public static float shakeY;
    private static float shakeZ;
    private static float shakeW;
    /**
     * Point above the latest state-1 unit, written by buildSprites: boltX and boltZ give the
     * ground position, and boltY and boltW the heights of the lower and upper orbs. drawOrbFlight
     * starts its flying orbs here, so it must run after buildSprites in the same frame.
     */
    private static int boltX;
    private static int boltY;
    private static int boltZ;
    private static int boltW;
    private static ModelNode beamNode;
    private static ModelNode ringNode;
    private static ModelNode orbNode;
    private static ModelNode cursorNode;
    public static ModelNode trailNode;
    public static ModelNode warnNode;
    private static ModelNode overlayNode;
    private static Texture2D[] overlayTextures;
    private static Texture2D[] bubbleTextures;
    private static Texture2D[] flameTextures;
    /**
     * Advanced by addSky and read by drawSkyA, which uses it to circle the camera and scroll the
     * overlay texture.
     */
    public static int skyTime;
    /**
     * Rearmed to 100 ms in update whenever it reaches 0, so lane flame particles spawn at most ten
     * times a second.
     */
    private static int pulseTimer;
    private static ModelNode statusNode;
    private static ModelNode sparkNode;
    public static ModelNode ghostNode;
    public static ModelNode dialogNode;
    public static ModelNode dialogShadowNode;
    public static Texture2D dialogTexture;
    private static ModelNode beaconNode;
    private static ModelNode laserNode;
    private static ModelNode laserEndNode;
    private static ModelNode markerNode;
    /**
     * Limits the subMode 14 and 15 and slow-motion particle bursts in update to one per 100 ms. It
     * keeps counting while none of those cases applies.
     */
    private static int eventTimer;
    public static ModelNode wingNode;
    public static ModelNode hatchNode;
    public static ModelNode radarNode;
    public static ModelNode radarBgNode;
    public static ModelNode radarDotNode;
    private static MeshData iconSpriteA;
    private static MeshData iconSpriteB;
    private static MeshData iconSpriteC;
    private static MeshData iconSpriteD;
    private static MeshData[] unitSprites;
    private static MeshData bombSprite;
    /**
     * update counts comboTimer and comboValue down by the frame time. comboBonus drops to 0 when
     * comboTimer runs out, and a bonus above 10 is used up by resetting it to 0 and setting
     * comboValue to 10000.
     */
    public static int comboValue;
    public static int comboTimer;
    public static int comboBonus;
    // ten ints per effect slot: active, x, y, z, age, delay, elapsed, extra, type | flags << 16, owner
    private static int[] effectSlots = new int[300];
    private static int effectCursor = 0;
    public static MeshData frameSprite;
    /**
     * While true, drawOrbFlight draws every frame and setBackdrop disables the backdrop. Command
     * 74, or a unit spawn during eventKind 2, sets it; pauseGame and event 5 clear it.
     */
    private static boolean autoPlay = false;
    /**
     * Command 71 sets it, and update clears it once slowMotionTimer passes 2000 ms. While it is
     * set, drawDialog draws and update spawns a kind-5 particle every 100 ms.
     */
    public static boolean slowMotion = false;
    public static int slowMotionTimer = 0;
    private static Background clearBackground;
    public static boolean paused = false;
    /**
     * render calls drawUnit only while this is true. pauseGame sets it; events 7 and 9 and
     * resetState clear it.
     */
    public static boolean drawEnabled = false;
    /**
     * Two entries, one per bumper. setFlash loads delay and duration with the same value,
     * decayFlash counts the delay down and derives flashOffset from it, and placeTurret adds that
     * offset to the turret height, negated for bumper 1.
     */
    private static int[] flashDelay = new int[2];
    private static int[] flashDuration = new int[2];
    private static int[] flashScale = new int[2];
    private static int[] flashOffset = new int[2];
    public static final int[][] gridOffsets = new int[][]{new int[]{0, 0}, new int[]{32, 0}, new int[]{64, 0}, new int[]{96, 0}, new int[]{128, 0}, new int[]{160, 0}, new int[]{192, 0}, new int[]{224, 0}, new int[]{0, 64}, new int[]{32, 64}, new int[]{64, 64}, new int[]{96, 64}, new int[]{128, 64}, new int[]{160, 64}, new int[]{192, 64}, new int[]{224, 64}, new int[]{128, 192}, new int[]{224, 128}, new int[]{0, 192}, new int[]{32, 128}, new int[]{64, 128}, new int[]{96, 128}, new int[]{128, 128}, new int[]{160, 128}, new int[]{192, 128}, new int[]{192, 192}, new int[]{32, 192}, new int[]{48, 192}, new int[]{64, 192}, new int[]{80, 192}, new int[]{196, 212, 57, 8}, new int[]{160, 224, 16, 32}, new int[]{96, 192, 32, 32}, new int[]{32, 224}, new int[]{48, 224}, new int[]{64, 224}, new int[]{80, 224}, new int[]{160, 192, 32, 32}, new int[]{176, 224, 16, 32}, new int[]{0, 128}, new int[]{96, 224, 32, 32}};
    private static int bubbleCursor = 0;
    /**
     * Fifteen bubbles of ten ints each: x, z, start size, end size, age, duration, shape,
     * thickness, delay and time waited. A bubble is drawn only once its wait has reached the delay
     * and while its age is below its duration.
     */
    private static int[] bubbleSlots = new int[150];
    /**
     * Fifty points of three ints (x, y, z). updateParticles moves through them one point per call.
     */
    private static int[] spawnPoints = new int[150];
    /**
     * Five particles of five ints each: x, y, z, life left in ms, and the life it started with.
     */
    private static int[] particleData = new int[25];
    private static int spawnIndex = 0;
    private static int particleCursor = 0;
    private static int spawnAccum = 0;
    private static int boltCursor = 0;
    /**
     * Five bolts of four ints each: x, z, remaining ms (500 when added), and the number shown. A
     * bolt is drawn while its remaining time is positive.
     */
    private static int[] boltData = new int[20];
    /**
     * Resource id for each unit kind's sprite in unitSprites. A -1 entry leaves that unitSprites
     * entry null, so drawUnit and drawFrame must not be given kinds 8, 9 or 22. The array length
     * also bounds the sprite update loop in update.
     */
    public static final int[] spriteIds = new int[]{196708, 196714, 196721, 196723, 196725, 196730, 196738, 196750, -1, -1, 196756, 196764, 196772, 196779, 196782, 196787, 196791, 196795, 196796, 196797, 196799, 196805, -1, 196810, 196814, 196815, 196816};
    /**
     * String ids that loadLabels reads into labels in the same order. showLabel indexes into the
     * whole table, and specialLabel maps ids 0 to 7 onto its last eight entries.
     */
    public static final int[] labelIds = new int[]{171, 173, 186, 205, 168, 175, 203, 179, -1, -1, 188, 181, 177, 190, 183, 196, 198, 200, 202, 213, 192, 194, -1, 206, 210, 208, 230, 215, 217, 219, 221, 223, 225, 227, 229};
    private static String[] labels;
    public static int elapsed;
    public static int weaponIndex = 0;
    public static int themeIndex;
    /**
     * Start and end colour for each overlay texture in drawAnimals, indexed by the texture number
     * taken from zoomOrder.
     */
    private static final int[][] palette = new int[][]{new int[]{2236962, 0}, new int[]{2236962, 0}, new int[]{2236962, 0}, new int[]{2236962, 0}};
    /**
     * Background brightening used by colorLookup: it adds tension*60/1000 to every channel and
     * falls by 1 per ms in decayTension.
     */
    public static int tension;
    /**
     * Written by updateOverlays while spotlight 0 is on, as the pulsing trail scale times
     * GameState.scaleX.
     */
    public static float cameraX;
    /**
     * Row n holds n angles in degrees, starting at 0; row 0 is empty.
     */
    private static final int[][] angleTable = {new int[0], new int[]{0}, new int[]{0, 180}, new int[]{0, 90, 270}, new int[]{0, 90, 180, 270}, new int[]{0, 80, 150, 210, 280}, new int[]{0, 30, 110, 180, 255, 330}, new int[]{0, 30, 100, 150, 210, 260, 330}};
    /**
     * Popup state from startPopup: flashStart is the number, flashLimit its lifetime in ms and
     * flashAge the time shown so far. flashActive drops once the age passes the limit.
     */
    private static int flashLimit = 1000;
    private static int flashStart = 0;
    private static int flashAge = 0;
    private static boolean flashActive = false;
    /**
     * Seven overlay slots, indexed the same way across these arrays. startOverlay can claim a slot
     * only while its visible flag is false.
     */
    private static boolean[] overlayVisible = new boolean[7];
    private static boolean[] overlayFlag = new boolean[7];
    private static int[] overlayStart = new int[7];
    private static int[] overlayTime = new int[7];
    private static int[] overlayDuration = new int[7];
    private static int[] overlayColor = new int[7];
    /**
     * textMode 0 shows nothing, 1 is a fresh request, 3 shows currentText for 2000 ms, and 2 and 4
     * are 500 ms steps into modes 3 and 0. textTimer counts ms in the current mode.
     */
    private static int textMode;
    private static int textTimer;
    private static String currentText;
    /**
     * Smoothed camera eye and look target. updateCamera writes them and applyCamera reads them.
     */
    public static float camPosX;
    public static float camPosY;
    public static float camPosZ;
    public static float camTargetX;
    public static float camTargetY;
    public static float camTargetZ;
    // start second, end second and grow duration of each zoom layer
    private static final float[][] zoomTiming = new float[][]{new float[]{0.6F, 12.5F, 1.0F}, new float[]{12.0F, 13.5F, 0.5F}, new float[]{13.0F, 20.1F, 0.8F}, new float[]{19.5F, 1000.0F, 0.5F}};
    /**
     * Maps each zoom layer to the overlay texture and palette entry it draws, so layer 0 uses
     * texture 2.
     */
    private static final int[] zoomOrder = new int[]{2, 3, 1, 0};

    /**
     * Tension falls by 1 per ms and never goes below 0, so the 700 set in spawnUnit has gone after
     * 700 ms.
     */
    private static final void decayTension(int delta) {
        tension = Math.max(0, tension - delta);
    }

    /**
     * Clears overlays, text, the popup, effects, particles, bolts and the spawn trail, and zeroes
     * tension. rebuildSpawns runs before clearSpawns so the spawn points are reset before the
     * particle lives are. Menu state, the camera and the slow-motion and pause flags are left
     * unchanged.
     */
    private static final void reset() {
        clearOverlays();
        clearText();
        flashActive = false;
        clearEffects();
        clearGrid();
        clearBolts();
        rebuildSpawns();
        clearSpawns();
        tension = 0;
    }

    /**
     * spawnUnit adds half of each size to the unit's corner to reach the centre of its box, and
     * types 2 and 3 are larger than the default. Example: a type-3 unit is 200 by 200 by 300, so
     * its centre sits 100, 100 and 150 from its corner.
     */
    private static final float unitSizeX(Unit unit) {
        switch (unit.getType()) {
            case 2:
            case 3:
                return 200.0F;

            default:
                return 90.0F;
        }
    }

    /**
     * Height of the unit box; buildSprites also uses it for the orb and ring sway.
     */
    private static final float unitSizeY(Unit unit) {
        switch (unit.getType()) {
            case 2:
                return 150.0F;

            case 3:
                return 200.0F;

            default:
                return 100.0F;
        }
    }

    private static final float unitSizeZ(Unit unit) {
        switch (unit.getType()) {
            case 3:
                return 300.0F;

            default:
                return 150.0F;
        }
    }

    /**
     * Grid units to world units. Example: with GameState.scaleX at 1, worldX(100) is 27.7.
     */
    public static final float worldX(int x) {
        return x * GameState.scaleX * 0.277F;
    }

    /**
     * Fixed z shift applied to the second turret in placeTurret before its half-turn rotation.
     */
    public static final float horizonOffset() {
        return 50.0F;
    }

    /**
     * Same as worldX but scaled by GameState.scaleY. Callers use it both for heights and for grid
     * rows.
     */
    public static final float worldY(int x) {
        return x * GameState.scaleY * 0.277F;
    }

    /**
     * Unscaled conversion by 0.277. Callers pass it grid columns such as lane[4], so the result is
     * a world x; worldDepth applies the same formula to grid rows.
     */
    public static final float worldZ(int x) {
        return x * 0.277F;
    }

    public static final float worldDepth(int x) {
        return x * 0.277F;
    }

    /**
     * World x of a bumper's middle: its left column [4] plus half its width [14]. Example: left
     * column 100 and width 200 give column 200, which is 55.4 in world units.
     */
    public static final float unitCenterX(int trackIndex) {
        return worldZ(GameState.bumpers[trackIndex][4] + GameState.bumpers[trackIndex][14] / 2);
    }

    /**
     * Fixed size reused as the height of the radar nodes above a lane unit and to size the spark
     * and ghost meshes.
     */
    public static final int boardSize() {
        return 37;
    }

    /**
     * Only deactivates effects that are still waiting out their delay; effects already playing
     * keep going. With owner -1 the test passes for every owner value, so every waiting effect is
     * removed; any other value removes only effects with exactly that owner.
     */
    private static final void expireEffects(int owner) {
        for (int slot = 0; slot < 30; ++slot) {
            int base = slot * 10;
            if (effectSlots[base + 0] == 1 &&
                    effectSlots[base + 6] < effectSlots[base + 5] &&
                    (owner == -1 && effectSlots[base + 9] != -1 || effectSlots[base + 9] == owner)) {
                effectSlots[base + 0] = 0;
            }
        }
    }

    /**
     * Writes into a five-entry ring, so a sixth bolt overwrites the oldest one whether or not it
     * has expired.
     */
    private static final void addBolt(int x, int y, int value) {
        int base = boltCursor * 4;
        boltData[base + 0] = x;
        boltData[base + 1] = y;
        boltData[base + 2] = 500;
        boltData[base + 3] = value;
        ++boltCursor;
        boltCursor %= 5;
    }

    /**
     * Zeroes only the remaining time; drawBolts skips any bolt at or below zero.
     */
    private static final void clearBolts() {
        for (int bolt = 0; bolt < 5; ++bolt) {
            boltData[bolt * 4 + 2] = 0;
        }
    }

    /**
     * Remaining time keeps falling below zero; drawBolts only draws bolts whose time is positive.
     */
    private static final void decayBolts(int dt) {
        for (int bolt = 0; bolt < 5; ++bolt) {
            boltData[bolt * 4 + 2] -= dt;
        }
    }

    private static final void drawBolts(Graphics g) {
        for (int bolt = 0; bolt < 5; ++bolt) {
            int base = bolt * 4;
            if (boltData[base + 2] > 0) {
                // The scale grows as the bolt ages: 0 when added, 500 with 250 ms left and close
                // to 1000 at the end, where 256 is natural size in drawNumberSprite.
                int scale = 1000 - 1000 * boltData[base + 2] / 500;
                g.setColor(16777215);
                // Projects the bolt's ground point (y = 0) to the screen position of the 2D
                // number.
                float[] point = new float[]{boltData[base + 0], 0.0F, boltData[base + 1], 1.0F};
                Renderer3D.project(point);
                int sx = (int) point[0];
                int sy = (int) point[1];
                drawNumberSprite(g, hitSprite, sx, sy, boltData[base + 3], scale, true, false);
            }
        }
    }

    /**
     * progress falls from 1 to 0 as flashTimer runs down from 1500, and eased = progress squared
     * moves each orb from the bolt point toward x = worldX(10), height 0 and a fixed depth, while
     * its scale grows from 0.5 to 1. Example: flashTimer 750 gives progress 0.5, eased 0.25 and
     * scale 0.875. Once flashTimer reaches 0 the orbs stay at their end points.
     */
    private static final void drawOrbFlight() {
        if (autoPlay) {
            // GameState.sin results are shifted right by 12 throughout this code, treating 4096 as
            // one. Here the bob is half of the integer worldY(1) times that sine.
            float bob = GameState.sin(elapsed >> 2) * (int) worldY(1) >> 12 >> 1;
            float progress = flashTimer / 1500.0F;
            float eased = progress * progress;
            float shrink = 1.0F - eased;
            float x = worldX(10) + (boltX - worldX(10)) * eased;
            // The upper orb is drawn only when stageIndex is non-zero, matching the second orb
            // that buildSprites draws.
            if (GameState.stageIndex != 0) {
                float startZ = worldY(18) + bob;
                float y = boltW * eased;
                float z = startZ + (boltZ - startZ) * eased;
                orbNode.setIdentity();
                orbNode.postTranslate(x, y, z);
                orbNode.postRotate(0.5F + eased * 0.25F, 1.0F, 0.0F, 0.0F);
                orbNode.postScale(0.5F + shrink * 0.5F, 0.5F + shrink * 0.5F, 0.5F + shrink * 0.5F);
                orbNode.render2();
            }

            float startZ = worldY(-1) - bob;
            float y = boltY * eased;
            float z = startZ + (boltZ - startZ) * eased;
            orbNode.setIdentity();
            orbNode.postTranslate(x, y, z);
            orbNode.postRotate(eased * 0.25F, 1.0F, 0.0F, 0.0F);
            orbNode.postScale(0.5F + shrink * 0.5F, 0.5F + shrink * 0.5F, 0.5F + shrink * 0.5F);
            orbNode.render2();
        }
    }

    /**
     * Must run before loadStage and resetState. It records the screen size that buildCloudFrames
     * uses, loads the number, hit, font, flash and smoke sprites, and allocates gridCells through
     * initGrid. elapsed restarts at 0.
     */
    public static void init(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        elapsed = 0;
        Startup.prepare();
        digitSprites = new MeshData(ImageLoader.loadResources(new int[]{196697}), true);
        hitSprite = new MeshData(ImageLoader.loadResources(new int[]{196694}), true);
        fontSprites = new MeshData(ImageLoader.loadResources(new int[]{196658}), true);
        flashSprite = new MeshData(ImageLoader.loadResource(196650), true);
        smokeSprite = new MeshData(ImageLoader.loadResource(196625), true);
        pageSprites = new ModelNode[digitSprites.getFrameCount()];

        // Each pass selects one frame and loads that frame into its own node, so pageSprites[d]
        // shows digit d.
        for (int frame = 0; frame < pageSprites.length; ++frame) {
            pageSprites[frame] = new ModelNode();
            digitSprites.setFrame(frame);
            pageSprites[frame].loadFromModel(digitSprites);
            pageSprites[frame].disableDepthState();
        }

        initGrid();
    }

    /**
     * labels[i] is the string for labelIds[i].
     */
    public static final void loadLabels() {
        labels = new String[labelIds.length];

        for (int index = 0; index < labelIds.length; ++index) {
            labels[index] = Engine.getString(labelIds[index]);
        }

        Achievements.loadSeparator();
    }

    /**
     * Reacts to a unit change. tension is set to 700, which brightens the background by
     * 700*60/1000 = 42 per channel and then fades. State 1 also starts the 1500 ms orb flight in
     * drawOrbFlight.
     */
    private static final void spawnUnit(int index, int offset) {
        // Overlay slot 6 flashes only if it is not already visible, because startOverlay ignores
        // busy slots.
        startOverlay(6, 1, true, 500, 2236962);
        Unit unit = GameState.unitList[index];
        int gridX = unit.getGridX();
        int gridY = unit.getGridY();
        int type = unit.getType();
        // x, y and z are the centre of the unit's box in world units: its grid corner plus half
        // the size for its type.
        int x = (int) (worldZ(gridX) + unitSizeX(unit) * 0.5F);
        int y = (int) (unitSizeY(unit) * 0.5F);
        int z = (int) (worldDepth(gridY) + unitSizeZ(unit) * 0.5F);
        tension = 700;
        int state = unit.getState();
        // State 1 gets a shape-2 ring bubble and starts the orb flight, and state 6 gets only the
        // bubble. Every other state gets three kind-0 particles, plus a 3D effect unless it is
        // state 4 or 5 with a level below 1.
        if (state == 1) {
            addBubble(x, z, 512, 50, 400, 24, 0, 2);
            flashTimer = 1500;
        } else if (state == 6) {
            addBubble(x, z, 512, 50, 400, 24, 0, 2);
        } else {
            if (state != 4 && state != 5 || unit.getLevel() >= 1) {
                addEffect(x, y, z, type, offset, 0, 1, index);
            }

            spawnParticle(0, x, y, z, 3, 1);
        }

        if (GameState.eventKind == 2) {
            autoPlay = true;
        }
    }

    /**
     * Runs reset and also clears slow motion, pause and the unit icon flag; the camera and menu
     * state are kept.
     */
    public static void resetState() {
        reset();
        slowMotion = false;
        paused = false;
        drawEnabled = false;
    }

    /**
     * Only takes effect in GameState.mode 1; in other modes the call does nothing.
     */
    public static void startPending(int duration) {
        if (GameState.mode == 1) {
            pendingTimer = 0;
            pendingDuration = duration;
            pendingType = 1;
        }
    }

    /**
     * Unlike resetState, this leaves paused and drawEnabled set so render draws the unit icons.
     * autoPlay is stopped before reset runs.
     */
    public static void pauseGame() {
        autoPlay = false;
        paused = true;
        drawEnabled = true;
        reset();
    }

    /**
     * Handles events from command 40. Kind 1 resets, 2 starts a pending timer in mode 1, 3 pauses,
     * and 5 stops autoPlay, drops waiting effects and arms a pending timer whose type depends on
     * GameState.mode. Kind 11 enters menu state 4, and 7 and 9 unpause. Any other kind does
     * nothing.
     */
    private static final void handleEvent(int kind, int duration) {
        if (kind == 1) {
            resetState();
        } else if (kind == 2) {
            startPending(duration);
        } else if (kind == 3) {
            pauseGame();
        } else if (kind == 5) {
            autoPlay = false;
            expireEffects(-1);
            pendingTimer = 0;
            pendingDuration = duration;
            // For modes outside 1 to 4, the previous pendingType is kept while its timer restarts
            // from 0.
            switch (GameState.mode) {
                case 1:
                case 3:
                case 4:
                    pendingType = 1;
                    break;

                case 2:
                    pendingType = 2;
                    break;
            }
        } else if (kind == 11) {
            // Menu state 4 shows the drawTimer target number for 3000 ms. In gameMode 1, a type-3
            // stage also flashes overlay 6 white and shows label 19.
            setMode(4);
            if (GameState.gameMode == 1 && GameState.stageData[GameState.stageIndex][0] == 3) {
                startOverlay(6, 1, true, 400, 16777215);
                showLabel(19);
            }
        } else if (kind == 7) {
            paused = false;
            drawEnabled = false;
        } else if (kind == 9) {
            paused = false;
            drawEnabled = false;
        }
    }

    /**
     * The low eight bits choose the command, and command 10 carries a label index in the higher
     * bits. Example: code 5*256 + 10 = 1290 shows label 5. arg and arg2 mean different things for
     * each command, and unknown codes are ignored.
     */
    public static void handleCommand(int code, int arg, int arg2) {
        switch (code & 255) {
            case 10: {
                int label = code >> 8;
                switch (label) {
                    case 0:
                    case 1:
                    case 21:
                        break;

                    default:
                        // Labels 0, 1 and 21 show their text without the overlay pair.
                        startOverlayPair(1, true, 400, 1118481);
                        break;
                }

                showLabel(label);
                break;
            }

            case 12:
                if (GameState.useAltScore) {
                    // Starts a 200 ms flash on bumper arg2 whose offset peaks at a third of
                    // worldY(1). arg2 must be 0 or 1, the size of the flash arrays.
                    setFlash(200, (int) (worldY(1) / 3.0F), arg2);
                    break;
                }

                setFlash(200, (int) (worldY(1) / 3.0F), arg2);
                break;

            case 30:
                setMode(2);
                break;

            // Menu state 3 lasts 1000 ms: turrets fly toward the camera, the bands fade to black
            // and the cloud bands play. Overlays are cleared first so slots 0 to 5 can restart,
            // and the spawn trail is rebuilt.
            case 33:
                setMode(3);
                clearOverlays();
                startOverlay(0, 1, false, 1000, 16777215);
                startOverlay(1, 1, false, 1000, 16777215);
                startOverlay(2, 1, false, 1000, 16777215);
                startOverlay(3, 1, false, 1000, 16777215);
                startOverlay(4, 1, false, 1000, 16777215);
                startOverlay(5, 1, false, 1000, 16777215);
                rebuildSpawns();
                clearSpawns();
                break;

            case 34:
                // arg is the unit's index in GameState.unitList, and arg2 is stored in the
                // effect's flag bits.
                spawnUnit(arg, arg2);
                break;

            case 35: {
                Unit unit = GameState.unitList[arg2];
                int gridX = unit.getGridX();
                int gridY = unit.getGridY();
                // Shows arg as a bolt number at the grid position of unit arg2.
                addBolt((int) worldZ(gridX), (int) worldDepth(gridY), arg);
                break;
            }

            case 37:
                spawnUnit(arg, arg2);
                break;

            case 40:
                handleEvent(arg, arg2);
                break;

            case 71:
                // Sending the command again while slow motion runs does not restart
                // slowMotionTimer.
                if (!slowMotion) {
                    slowMotion = true;
                }
                break;

            case 74:
                autoPlay = true;
                break;

            case 76:
                // Restarts overlay slots 0 to 5 with duration arg. Clearing first is needed
                // because startOverlay ignores visible slots; command 77 does the same with the
                // flag set.
                clearOverlays();
                startOverlay(0, 1, false, arg, 16777215);
                startOverlay(1, 1, false, arg, 16777215);
                startOverlay(2, 1, false, arg, 16777215);
                startOverlay(3, 1, false, arg, 16777215);
                startOverlay(4, 1, false, arg, 16777215);
                startOverlay(5, 1, false, arg, 16777215);
                break;

            case 77:
                clearOverlays();
                startOverlay(0, 1, true, arg, 16777215);
                startOverlay(1, 1, true, arg, 16777215);
                startOverlay(2, 1, true, arg, 16777215);
                startOverlay(3, 1, true, arg, 16777215);
                startOverlay(4, 1, true, arg, 16777215);
                startOverlay(5, 1, true, arg, 16777215);
                break;

            case 78:
                // Starts a type-2 pending timer of arg ms whatever GameState.mode is.
                pendingTimer = 0;
                pendingDuration = arg;
                pendingType = 2;
                break;

            // startPopup sets the number drawSignedNumber shows. Command 85 negates it, so the number
            // is drawn with the negative sign frame.
            case 83:
                // arg2 is quartered and arg is the popup lifetime in ms, which must be positive.
                // Example: arg2 100 shows 25.
                startPopup(arg2 / 4, arg);
                break;

            case 84:
                startPopup(arg2 / 4, arg);
                break;

            case 85:
                startPopup(-arg2 / 4, arg);
                break;
        }
    }

    /**
     * Delay and duration start equal, so the offset begins at the full scale.
     */
    private static final void setFlash(int duration, int scale, int index) {
        flashDelay[index] = duration;
        flashDuration[index] = duration;
        flashScale[index] = scale;
    }

    /**
     * While the delay is positive the offset falls linearly: with duration 200 and scale 10, after
     * 50 ms the delay is 150 and the offset 150*10/200 = 7. On the step where the delay reaches 0
     * the offset keeps its previous value, and the next call sets it to 0.
     */
    private static final void decayFlash(int dt) {
        for (int index = 0; index < 2; ++index) {
            if (flashDelay[index] > 0) {
                flashDelay[index] -= dt;
                if (flashDelay[index] > 0) {
                    flashOffset[index] = flashDelay[index] * flashScale[index] / flashDuration[index];
                }
            } else {
                flashOffset[index] = 0;
            }
        }
    }

    /**
     * Builds the two shared appearances only once. Both use front-face culling and replace
     * blending, with depth test and depth write on and alpha write off. The atlas Image2D is built
     * as RGB, so any alpha in the source images is not kept in the texture.
     */
    public static final void loadAppearances() {
        if (appearances != null && plainAppearance != null) {
            return;
        }

        CompositingMode compositing = new CompositingMode();
        compositing.setBlending(CompositingMode.REPLACE);
        compositing.setDepthTestEnable(true);
        compositing.setDepthWriteEnable(true);
        compositing.setAlphaWriteEnable(false);
        PolygonMode polygon = new PolygonMode();
        polygon.setCulling(PolygonMode.CULL_FRONT);
        if (plainAppearance == null) {
            plainAppearance = new Appearance();
            plainAppearance.setPolygonMode(polygon);
            plainAppearance.setCompositingMode(compositing);
        }

        if (appearances == null) {
            appearances = new Appearance[sparkleIds.length];
            appearances[0] = new Appearance();
            appearances[0].setPolygonMode(polygon);
            // all sprite images are packed into one 256x256 texture
            Image atlas = Image.createImage(256, 256);
            Graphics atlasGraphics = atlas.getGraphics();

            // Each image is drawn into the atlas at its offset from TileSprite.uvOffsets.
            for (int index = 0; index < sparkleIds.length; ++index) {
                atlasGraphics.drawImage(ImageLoader.loadImage(sparkleIds[index], 0, 65536, false), TileSprite.uvOffsets[2 * index], TileSprite.uvOffsets[2 * index + 1], Graphics.TOP | Graphics.LEFT);
            }

            appearances[0].setTexture(0, new Texture2D(new Image2D(Image2D.RGB, atlas)));
            appearances[0].setCompositingMode(compositing);
            compositing = null;
            System.gc();
        }
    }

    private static final void noop() {

    }

    /**
     * Both quads are built from the same rectangle derived from worldX(1) and worldY(1). trailNode
     * gets a texture; warnNode stays untextured and is tinted each frame in updateOverlays.
     * Culling and depth state are off for both.
     */
    private static final void createTrail() {
        short halfWidth = (short) worldX(1);
        short height = (short) worldY(1);
        trailNode = new ModelNode();
        trailNode.buildQuads(new int[][]{new int[]{-halfWidth, -height, 2 * halfWidth, height}});
        trailNode.setTexture(ModelNode.createTexture(262209, false));
        trailNode.disableCulling();
        trailNode.disableDepthState();
        warnNode = new ModelNode();
        warnNode.buildQuads(new int[][]{new int[]{-halfWidth, -height, 2 * halfWidth, height}});
        warnNode.disableCulling();
        warnNode.disableDepthState();
    }

    /**
     * Ring mesh that placeCursor positions and scales for kind-1 particles.
     */
    public static final void createHud() {
        statusNode = new ModelNode();
        statusNode.buildRing(200, 160);
        statusNode.setColor(16777215);
    }

    /**
     * Quad sized from boardSize, drawn by placeSpark, with culling off so it shows from both
     * sides.
     */
    private static final void createBeam() {
        int size = boardSize();
        sparkNode = new ModelNode();
        sparkNode.buildQuads(new int[][]{new int[]{-size, -size, 2 * size, 2 * size}});
        sparkNode.disableCulling();
    }

    /**
     * Gradient mesh with depth state off. setBackdrop and drawTrack configure it, and drawGrid
     * renders it.
     */
    public static final void createBackdrop() {
        backdrop = new BackdropNode();
        backdrop.setup();
        backdrop.disableDepthState();
    }

    /**
     * Runs only while trackMeshes is null; the field comment lists which entries get created.
     */
    public static final void createTracks() {
        if (trackMeshes == null) {
            trackMeshes = new TileSprite[3][8];

            for (int slot = 0; slot < 8; ++slot) {
                if (slot == 7) {
                    trackMeshes[0][slot] = new TileSprite();
                    trackMeshes[0][slot].setVariant(2, slot);
                    trackMeshes[1][slot] = new TileSprite();
                    trackMeshes[1][slot].setVariant(1, slot);
                }

                if (slot == 7 || slot == 0 || slot == 5) {
                    trackMeshes[2][slot] = new TileSprite();
                    trackMeshes[2][slot].setVariant(0, slot);
                }
            }
        }
    }

    /**
     * Runs only once. clearBackground clears depth but not colour, so drawDialog can put the
     * dialog over the finished scene without scene depth hiding it.
     */
    public static final void createDialog() {
        if (dialogNode == null) {
            dialogNode = new ModelNode(131077);
            dialogTexture = ModelNode.createTexture(262233, false);
            dialogNode.setTexture(dialogTexture);
            dialogShadowNode = new ModelNode(131100);
            dialogShadowNode.setTexture(dialogTexture);
            dialogShadowNode.disableCulling();
            clearBackground = new Background();
            clearBackground.setDepthClearEnable(true);
            clearBackground.setColorClearEnable(false);
        }
    }

    /**
     * Creates the turret, radar, dialog, glow, backdrop and ghost nodes. bubbleTextures has five
     * slots but only 0 to 3 are filled, so placeUnit's bubbleTextures[currentTheme()] needs a
     * theme from 0 to 3.
     */
    private static final void createScene() {
        turretNode = new ModelNode(131088);
        turretBaseNode = new ModelNode(131089);
        turretNode.setTexture(ModelNode.createTexture(262203, false));
        turretBaseNode.setColor(0);
        turretBaseNode.disableDepthState();
        radarNode = new ModelNode(65540);
        bubbleTextures = new Texture2D[5];
        bubbleTextures[0] = ModelNode.createTexture(262173, false);
        bubbleTextures[1] = ModelNode.createTexture(262177, false);
        bubbleTextures[2] = ModelNode.createTexture(262183, false);
        bubbleTextures[3] = ModelNode.createTexture(262179, false);
        radarNode.setTexture(bubbleTextures[0]);
        radarDotNode = new ModelNode(131093);
        radarDotNode.setColor(0);
        radarBgNode = new ModelNode(65541);
        radarBgNode.setColor(16777215);
        radarBgNode.disableDepthState();
        createDialog();
        glowNodeA = new ModelNode(131097);
        glowNodeB = new ModelNode(131098);
        createBackdrop();
        ghostNode = new ModelNode();
        ghostNode.buildFan(boardSize());
    }

    /**
     * Fills flameTextures, the four frames that placeUnit cycles through while GameState.flashTime
     * is positive.
     */
    private static final void loadCloudFrames() {
        flameTextures = new Texture2D[4];
        flameTextures[0] = ModelNode.createTexture(262187, false);
        flameTextures[1] = ModelNode.createTexture(262199, false);
        flameTextures[2] = ModelNode.createTexture(262195, false);
        flameTextures[3] = ModelNode.createTexture(262193, false);
    }

    /**
     * Nodes for the flare beacon, the laser and its beads, lane markers, and the bumper wing and
     * hatch, drawn by updateOverlays, drawBeams and placeTurret.
     */
    private static final void loadSkyNodes() {
        beaconNode = new ModelNode(131078);
        beaconNode.setTexture(ModelNode.createTexture(262197, false));
        laserNode = new ModelNode(131079);
        laserEndNode = new ModelNode(131080);
        laserNode.setTexture(ModelNode.createTexture(262201, false));
        laserEndNode.setTexture(ModelNode.createTexture(262201, false));
        markerNode = new ModelNode(131081);
        markerNode.setTexture(ModelNode.createTexture(262189, false));
        wingNode = new ModelNode(131083);
        hatchNode = new ModelNode(131082);
        wingNode.setTexture(ModelNode.createTexture(262205, false));
        hatchNode.setTexture(ModelNode.createTexture(262205, false));
    }

    private static final void loadAim() {
        aimNode = new ModelNode(131094);
        aimNode.initTextured(262227);
    }

    /**
     * Also builds the trail, status ring and spark quad, so placeCursor, placeSpark and
     * updateOverlays need loadStage(2) to have run.
     */
    private static final void loadSights() {
        orbNode = new ModelNode(131092);
        orbNode.disableDepthState();
        orbNode.disableCulling();
        cursorNode = new ModelNode(131096);
        beamNode = new ModelNode();
        beamNode.buildQuads(new int[][]{new int[]{0, 0, (int) (worldX(1) * 0.2F), (int) worldY(1)}});
        ringNode = new ModelNode(131091);
        ringNode.setTexture(ModelNode.createTexture(262191, false));
        createTrail();
        createHud();
        createBeam();
    }

    /**
     * Runs only once. overlayTextures[6] is left null, and index 5 is shared by highlightNode and
     * drawSkyB.
     */
    public static final void loadOverlay() {
        if (overlayNode == null) {
            overlayNode = new ModelNode(65539);
            overlayTextures = new Texture2D[7];
            overlayTextures[0] = ModelNode.createTexture(262175, true);
            overlayTextures[1] = ModelNode.createTexture(262181, true);
            overlayTextures[2] = ModelNode.createTexture(262171, true);
            overlayTextures[3] = ModelNode.createTexture(262185, true);
            overlayTextures[4] = ModelNode.createTexture(262207, true);
            overlayTextures[5] = ModelNode.createTexture(262237, true);
            overlayNode.setTexture(overlayTextures[0]);
            overlayNode.disableDepthState();
        }
    }

    /**
     * Picks a frame that counts down as progress grows: with 16 frames and duration 900, progress
     * 0 uses frame 15 and progress 450 uses 16*449/900 = 7. Higher frames have higher alpha, so
     * the white veil fades out, and nothing is drawn once progress reaches duration.
     */
    public static final void drawCloudBands(Graphics g, int progress, int duration) {
        if (progress < duration) {
            int frame = Math.max(0, cloudFrames.length * (duration - 1 - progress) / duration);
            int bandHeight = cloudFrames[0].getHeight();

            for (int y = 0; y < screenHeight; y += bandHeight) {
                g.drawImage(cloudFrames[frame], 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Loads resources in numbered steps. render reaches nodes from these steps, for example
     * spriteMesh from step 9 and the sprite sets from step 8, so steps 0 to 9 must all have run
     * before the first frame. Step 0 also needs the screen size from init.
     */
    public static void loadStage(int stage) {
        if (!finished) {
            switch (stage) {
                case 0:
                    buildCloudFrames();
                    createScene();
                    break;

                case 1:
                    loadAim();
                    break;

                case 2:
                    loadSights();
                    break;

                case 3:
                    loadCloudFrames();
                    break;

                case 4:
                    loadSkyNodes();
                    break;

                case 5:
                    createTracks();
                    break;

                case 6:
                    loadAppearances();
                    break;

                case 7:
                    noop();
                    loadOverlay();
                    highlightNode = new ModelNode(131099);
                    highlightNode.setColor(0);
                    highlightNode.setTexture(overlayTextures[5]);
                    highlightNode.disableDepthState();
                    selectNode = new ModelNode(131101);
                    selectNode.initTextured(262239);
                    break;

                case 8:
                    // Unit icons and HUD frames; ids of -1 leave their entries null. frameSprite
                    // holds the eight border pieces that drawFrameBorder selects by sequence.
                    iconSpriteA = new MeshData(ImageLoader.loadResources(new int[]{196674}), true);
                    iconSpriteB = new MeshData(ImageLoader.loadResources(new int[]{196678}), true);
                    iconSpriteC = new MeshData(ImageLoader.loadResources(new int[]{196682}), true);
                    iconSpriteD = new MeshData(ImageLoader.loadResources(new int[]{196639}), true);
                    unitSprites = new MeshData[spriteIds.length];

                    for (int index = 0; index < spriteIds.length; ++index) {
                        if (spriteIds[index] != -1) {
                            unitSprites[index] = new MeshData(ImageLoader.loadResources(new int[]{spriteIds[index]}), true);
                        }
                    }

                    frameSprite = new MeshData(ImageLoader.loadResources(new int[]{262213, 262223, 262217, 262225, 262219, 262215, 262211, 262221}), true);
                    weaponIndex = 0;
                    break;

                case 9:
                    bombSprite = new MeshData(ImageLoader.loadResource(196623), true);
                    // The sprite batch mesh is allocated only once, and uploadSprites reuses its
                    // buffers.
                    if (spriteMesh == null) {
                        spriteMesh = new TileSprite();
                        spriteMesh.allocateBuffers();
                    }
                    break;

                case 10:
                    finished = true;
                    break;
            }
        }
    }

    /**
     * Places all three lanes through placeUnit and both bumpers through placeTurret; each skips
     * entries whose [1] is 0.
     */
    public static void drawLanesAndBumpers() {
        for (int lane = 0; lane < 3; ++lane) {
            placeUnit(GameState.lanes[lane], lane);
        }

        for (int bumper = 0; bumper < 2; ++bumper) {
            placeTurret(GameState.bumpers[bumper], bumper);
        }
    }

    /**
     * Resets all fifty points to lane 0's grid position; the y entries are not touched.
     */
    public static void rebuildSpawns() {
        for (int point = 0; point < 50; ++point) {
            int x = (int) worldZ(GameState.lanes[0][4]);
            int z = (int) worldDepth(GameState.lanes[0][5]);
            int base = point * 3;
            spawnPoints[base] = x;
            spawnPoints[base + 2] = z;
        }
    }

    private static boolean hasFlash() {
        return GameState.flashTime > 0;
    }

    /**
     * Negative life marks each of the five particles as spent.
     */
    public static void clearSpawns() {
        for (int particle = 0; particle < 5; ++particle) {
            particleData[particle * 5 + 3] = -100;
        }
    }

    /**
     * Spawns one particle for each 30 ms of accumulated time into a five-slot ring, so dt 70
     * spawns two and carries 10 ms over. Each spawn copies the current spawn point and gets a
     * random life. While GameState.flashTime is positive, each axis is offset by nextRandom() % 3
     * and the life is longer. spawnIndex advances once per call, not once per spawn.
     */
    public static void updateParticles(int dt) {
        spawnAccum += dt;

        while (spawnAccum > 30) {
            int pointBase = spawnIndex * 3;
            int x = spawnPoints[pointBase];
            int y = spawnPoints[pointBase + 1];
            int z = spawnPoints[pointBase + 2];
            int base = particleCursor * 5;
            if (hasFlash()) {
                particleData[base] = x + GameState.nextRandom() % 3;
                particleData[base + 1] = y + GameState.nextRandom() % 3;
                particleData[base + 2] = z + GameState.nextRandom() % 3;
            } else {
                particleData[base] = x;
                particleData[base + 1] = y;
                particleData[base + 2] = z;
            }

            if (hasFlash()) {
                particleData[base + 3] = 150 + Math.abs(GameState.nextRandom() % 200);
            } else {
                particleData[base + 3] = 100 + Math.abs(GameState.nextRandom() % 200);
            }

            particleData[base + 4] = particleData[base + 3];
            ++particleCursor;
            particleCursor %= 5;
            spawnAccum -= 30;
        }

        ++spawnIndex;
        spawnIndex %= 50;

        for (int particle = 0; particle < 5; ++particle) {
            int base = particle * 5;
            particleData[base + 3] -= dt;
            if (particleData[base + 3] < 0) {
            }
        }
    }

    private static final float sightX() {
        return worldZ(GameState.lanes[activeTrack()][4]);
    }

    /**
     * Height of a parabolic hop over tickTime in seconds t: (t - t*t)*2000, which is 0 at t = 0
     * and t = 1 and peaks at 500 when t = 0.5.
     */
    private static final float sightY() {
        float time = GameState.tickTime / 1000.0F;
        return (-time * time + time) * 2000.0F;
    }

    private static final float sightZ() {
        return worldDepth(GameState.lanes[activeTrack()][5]);
    }

    /**
     * Draws the unit of an active lane (lane[1] non-zero) at grid column lane[4] and row lane[5],
     * at the hop height from tickTime. SubModes 14 and 15 and a running phase pull it toward
     * points tied to the camera, and the final position is stored in lanePositions. During flash
     * time it shows the animated flame; otherwise it shows the themed bubble and its backing node.
     */
    private static final void placeUnit(int[] lane, int index) {
        if (lane[1] != 0) {
            float time = GameState.tickTime / 1000.0F;
            float x = worldZ(lane[4]);
            float y = (-time * time + time) * 2000.0F;
            float z = worldDepth(lane[5]);
            if (GameState.subMode == 14) {
                float progress = GameState.blend / 1000.0F;
                float eased = progress * progress;
                // x and z move by progress squared while y moves linearly with blend, so the unit
                // rises before it slides across.
                x += (beamX() - x) * eased;
                y += (1500.0F + beamY() - y) * GameState.blend / 1000.0F;
                z += (-worldDepth(3) + beamZ() - z) * eased;
            } else if (GameState.subMode == 15) {
                float progress = GameState.blend / 1000.0F;
                float eased = progress * progress;
                x += (sparkX() - x) * eased;
                y += (-500.0F + sparkY() - y) * GameState.blend / 1000.0F;
                z += (-worldDepth(3) + sparkZ() - z) * eased;
            } else if (GameState.phaseLength != 0) {
                if (GameState.mode == 1) {
                    int remaining = GameState.phaseLength - GameState.phaseElapsed;
                    // The pull shrinks as phaseElapsed grows: the unit starts on the aim point, is
                    // halfway back to its lane spot at mid-phase, and sits on its lane at the end.
                    x += (aimX() - x) * remaining / GameState.phaseLength;
                    y += (500.0F + aimY() - y) * remaining / GameState.phaseLength;
                    z += (-worldDepth(1) + aimZ() - z) * remaining / GameState.phaseLength;
                } else if (GameState.mode == 2) {
                    int remaining = GameState.phaseLength - GameState.phaseElapsed;
                    x += (targetX() - x) * remaining / GameState.phaseLength;
                    y += (700.0F + targetY() - y) * remaining / GameState.phaseLength;
                    z += (-worldDepth(1) + targetZ() - z) * remaining / GameState.phaseLength;
                }
            }

            lanePositions[index][0] = (int) x;
            lanePositions[index][1] = (int) y;
            lanePositions[index][2] = (int) z;
            if (hasFlash()) {
                radarNode.setIdentity();
                radarNode.postTranslate(x, y + boardSize(), z);
                // The frame steps every 125 ms through 0 to 7, and 4 to 7 are folded to 3 to 0,
                // giving a 0,1,2,3,3,2,1,0 cycle each second.
                int frame = elapsed % 1000 / 125;
                if (frame > 3) {
                    frame = 7 - frame;
                }

                radarNode.setTexture(flameTextures[frame]);
                radarNode.angle = 0.0F;
                // The sine term spans -64 to 64, so the scale swings between 256/256 = 1.0 and
                // 384/256 = 1.5, and doubles while doubleTime runs.
                float scale = ((GameState.sin(elapsed) * 64 >> 12) + 256 + 64) / 256.0F;
                if (GameState.doubleTime > 0) {
                    scale *= 2.0F;
                }

                radarNode.postScale(scale, scale, scale);
                radarNode.useWorldTransform = true;
                radarNode.render2();
            } else {
                float scale = 1.0F;
                float smallScale = 0.8F;
                if (GameState.doubleTime > 0) {
                    scale = 2.0F;
                }

                // Tilt of -32 to 32 taken from the unit's position, so each spot keeps a steady
                // lean.
                float angle = GameState.sin((int) (x + z) >> 1) * 32 >> 12;
                radarNode.setIdentity();
                radarNode.postTranslate(x, y + boardSize(), z);
                radarNode.setTexture(bubbleTextures[currentTheme()]);
                radarNode.angle = angle;
                radarNode.useWorldTransform = true;
                radarNode.postScale(scale, scale, scale);
                radarNode.render2();
                // The backing node turns by -45 at world x 0 and by 0 at worldX(10), changing
                // linearly in between.
                float backAngle = (worldX(10) - x) * -45.0F / worldX(10);
                radarBgNode.setIdentity();
                radarBgNode.postTranslate(x, y + boardSize(), z);
                radarBgNode.useWorldTransform = true;
                radarBgNode.angle = backAngle;
                radarBgNode.render2();
            }
        }
    }

    /**
     * Bumper [14] is its width and [5] its row; width/1380 scales the mesh along x, so a width of
     * 1380 draws at scale 1. In menu state 3 the turret moves toward a point near the camera while
     * spin counts 0 to 360 over 1000 ms. A running mode-1 phase pulls it toward the aim point the
     * same way placeUnit does.
     */
    private static final void placeTurret(int[] bumper, int index) {
        if (bumper[1] != 0) {
            int width = bumper[14];
            float x = unitCenterX(index);
            float y = 0.0F;
            float z = worldDepth(bumper[5]);
            float spin = 0.0F;
            if (menuState == 3) {
                x += (computeCameraX() - x) * menuTick / 1000.0F;
                y += (computeCameraY() + worldY(5) - y) * menuTick / 1000.0F;
                z += (computeCameraZ() - z - worldY(4)) * menuTick / 1000.0F;
                spin = 360 * menuTick / 1000;
            }

            if (GameState.phaseLength != 0 && GameState.mode == 1) {
                int remaining = GameState.phaseLength - GameState.phaseElapsed;
                x += (aimX() - x) * remaining / GameState.phaseLength;
                y += (500.0F + aimY() - y) * remaining / GameState.phaseLength;
                z += (-worldDepth(1) + aimZ() - z) * remaining / GameState.phaseLength;
            }

            // The flash offset raises bumper 0 and lowers bumper 1.
            int offset = flashOffset[index] * (index == 0 ? 1 : -1);
            turretNode.setIdentity();
            turretNode.postTranslate(x, y + offset, z);
            turretNode.postRotate(spin / 360.0F, 1.0F, 0.1F, 0.5F);
            turretNode.postScale(width / 1380.0F, 1.0F, 1.0F);
            // After its own placement, bumper 1 is pushed back by horizonOffset and rotated by a
            // further 0.5 about y.
            if (index > 0) {
                turretNode.postTranslate(0.0F, 0.0F, horizonOffset());
                turretNode.postRotate(0.5F, 0.0F, 1.0F, 0.0F);
            }

            turretNode.render2();
            // The hatch opens while waveTimer runs: phase rises with waveTimer up to 128 at 250
            // ms, and its sine sets the z stretch; waveTimer 125 gives phase 64.
            if (index == 0 && GameState.waveTimer > 0) {
                int phase = Math.min(128, 128 * GameState.waveTimer / 250);
                float stretch = 1.0F * GameState.sin(phase) / 4096.0F;
                hatchNode.setIdentity();
                hatchNode.postTranslate(x, y + offset + 60.0F, z + 100.0F);
                hatchNode.postScale(width / 1380.0F, 1.0F, stretch);
                hatchNode.postTranslate(0.0F, 0.0F, -30.0F);
                hatchNode.render2();
            }
        }
    }

    /**
     * Projects the unit's ground point, skips it if it lands more than 50 px off screen, and then
     * stacks the background icon, a group icon chosen by kind and the kind's own sprite 9 px above
     * that point. unit[2] must be a kind whose unitSprites entry is loaded.
     */
    private static final void drawUnit(Graphics g, int[] unit) {
        if (unit[1] != 0) {
            projectedPoint[0] = worldZ(unit[4]);
            projectedPoint[1] = 0.0F;
            projectedPoint[2] = worldDepth(unit[5]);
            projectedPoint[3] = 1.0F;
            Renderer3D.project(projectedPoint);
            int sx = (int) projectedPoint[0];
            int sy = (int) projectedPoint[1];
            if (sx < -50 || sx > screenWidth + 50 || sy < -50 || sy > screenHeight + 50) {
                return;
            }

            sy -= 9;
            int kind = unit[2];
            iconSpriteD.draw(g, sx, sy);
            switch (kind) {
                case 0:
                case 1:
                case 14:
                case 21:
                    iconSpriteA.draw(g, sx, sy);
                    break;

                case 18:
                case 20:
                case 24:
                case 25:
                    iconSpriteC.draw(g, sx, sy);
                    break;

                default:
                    iconSpriteB.draw(g, sx, sy);
                    break;
            }

            unitSprites[kind].draw(g, sx, sy);
        }
    }

    /**
     * Draws a two-pixel white border with cut corners around the box, fills the box, and places
     * the kind's sprite using the anchor of unitSprites[6], so every kind shares that anchor.
     */
    private static void drawFrame(int x, int y, int w, int h, int kind, int fillColor, Graphics g) {
        g.setColor(16777215);
        g.fillRect(x - 1, y - 1, w + 2, 1);
        g.fillRect(x, y - 2, w, 1);
        g.fillRect(x - 1, y, 1, h);
        g.fillRect(x - 2, y + 1, 1, h - 2);
        g.fillRect(x + w, y, 1, h);
        g.fillRect(x + w + 1, y + 1, 1, h - 2);
        g.fillRect(x - 1, y + h, w + 2, 1);
        g.fillRect(x, y + h + 1, w, 1);
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        int anchorX = unitSprites[6].getAnchorX();
        int anchorY = unitSprites[6].getAnchorY();
        unitSprites[kind].draw(g, x + anchorX, y + anchorY);
    }

    public static final int centerX() {
        return Engine.getWidth() / 2;
    }

    public static final int hudY() {
        int height = unitSprites[6].getHeight();
        // The bottom margin is one thirty-second of the screen height; on a 320-pixel screen with
        // 30-pixel frames the row starts at 320 - 30 - 10 = 280.
        return screenHeight - height - (screenHeight >> 5);
    }

    /**
     * Owned items are stacked down the left side, 1.5 frame heights plus 2 apart. The slot row
     * along the bottom starts at GameState.rotation, and only the first slot gets the non-zero fill.
     */
    private static void drawHud(Graphics g) {
        int frameWidth = unitSprites[6].getWidth() - 1;
        int frameHeight = unitSprites[6].getHeight();
        int rowStep = frameHeight * 3 / 2;
        int x = 2;
        int y = 2;
        for (int item = 0; item < 27; ++item) {
            if (GameState.hasItem(item)) {
                drawFrame(x, y, frameWidth, frameHeight, item, 0, g);
                y += rowStep + 2;
            }
        }

        hudY();
        centerX();
        x = 2;
        y = screenHeight - frameHeight - 2;
        // Slots are read starting at the rotation offset and wrap modulo slotCount. Disabled or
        // unselected kinds are skipped without leaving a gap.
        for (int slot = 0; slot < GameState.slotCount(); ++slot) {
            int kind = GameState.slotAt((slot + GameState.rotation) % GameState.slotCount());
            if (GameState.enabled[kind] && isUnlocked(kind)) {
                drawFrame(x, y, frameWidth, frameHeight, kind, slot == 0 ? 104448 : 0, g);
                x += frameWidth + 2;
            }
        }
    }

    /**
     * Linear search of GameState.selected; duplicate entries make no difference.
     */
    public static final boolean isUnlocked(int kind) {
        for (int index = 0; index < GameState.selected.length; ++index) {
            if (GameState.selected[index] == kind) {
                return true;
            }
        }

        return false;
    }

    public static void placeCursor(float x, float y, float z, int size) {
        statusNode.setIdentity();
        statusNode.postTranslate(x, y, z);
        // size 0 to 256 maps to an x and z scale of 0.1 to 2.1 (0.0078125 is 1/128), so size 128
        // gives 1.1. The y scale stays 1.
        statusNode.postScale(0.1F + size * 0.0078125F, 1.0F, 0.1F + size * 0.0078125F);
        statusNode.render2();
    }

    public static final void setViewport() {
        Renderer3D.init(0, 0, Engine.getWidth(), Engine.getHeight());
    }

    public static void drawMain(int stage) {
        // The tint is the mid-screen sky colour raised by 24 per channel, capped at 255, then
        // mixed halfway with white. Example: 0x404040 becomes 0x585858 and then about 0xABABAB.
        int sky = colorAt(currentTheme(), screenHeight / 2);
        int light = Math.min(255, (sky >> 16) + 24) << 16 | Math.min(255, ((sky & 0xff00) >> 8) + 24) << 8 | Math.min(255, (sky & 0xff) + 24);
        int tint = blendRgb(light, 16777215, 128);
        setColors(tint, pageSprites);
        float y = 0.0F;
        // Lives show in game modes 1, 2 and 4. The right-hand slot shows a glow node for variants
        // 1 and 3, or the stage number otherwise; mode 2 without variant 1 shows the round, a beam
        // and the number 60 instead.
        if (GameState.gameMode == 2 || GameState.gameMode == 1 || GameState.gameMode == 4) {
            int column = 5;
            cursorNode.setIdentity();
            cursorNode.setColor(tint);
            cursorNode.postTranslate(worldX(2), y, worldY(16) - worldY(1) * 0.5F);
            cursorNode.render2();
            drawNumber(GameState.currentLives, worldX(column), y, worldY(15), true);
        }

        if (GameState.gameMode == 1 || GameState.gameMode == 2 && GameState.variant == 1) {
            float x = worldX(18);
            float z = worldY(15);
            if (GameState.variant == 3) {
                glowNodeA.setIdentity();
                glowNodeA.setColor(tint);
                glowNodeA.postTranslate(x, y, z + worldY(1) * 0.5F);
                glowNodeA.render2();
            } else if (GameState.variant == 1) {
                glowNodeB.setIdentity();
                glowNodeB.setColor(tint);
                glowNodeB.postTranslate(x, y, z + worldY(1) * 0.5F);
                glowNodeB.render2();
            } else {
                drawNumber(GameState.baseIndex + GameState.stageIndex + 1, worldX(18), y, worldY(15), false);
            }
        } else if (GameState.gameMode == 4) {
            drawNumber(GameState.baseIndex + GameState.stageIndex + 1, worldX(18), y, worldY(15), false);
        } else if (GameState.gameMode == 2) {
            // the endless stage (GameState.round); bonusCount is the count of board bonuses
            int round = GameState.round + 1;
            float x = worldX(13);
            // Rounds above 10 start at worldX(15) instead of worldX(13).
            if (round > 10) {
                x = worldX(15);
            }

            drawNumber(round, x, 0.0F, worldY(15), false);
            beamNode.setIdentity();
            beamNode.postTranslate(worldX(14), y, worldY(15));
            beamNode.setColor(tint);
            beamNode.postRotate(-0.05F, 0.0F, 1.0F, 0.0F);
            beamNode.render2();
            drawNumber(60, worldX(18), y, worldY(15), false);
        }

        setBackdrop(light, light);
        // buildSprites must run before uploadSprites, which draws the batch it fills. It must also
        // run before drawOrbFlight, which reads the boltX/Y/Z/W it stores.
        buildSprites(stage);
        uploadSprites();
        drawOrbFlight();
    }

    /**
     * Each of the four top corners fades from the top colour toward white by its own cooldown; the
     * bottom colour is passed straight through.
     */
    private static void setBackdrop(int top, int bottom) {
        backdrop.setIdentity();
        backdrop.setGradient(blendRgb(top, 16777215, cooldowns[0] * 256 / 300), blendRgb(top, 16777215, cooldowns[1] * 256 / 300), blendRgb(top, 16777215, cooldowns[2] * 256 / 300), blendRgb(top, 16777215, cooldowns[3] * 256 / 300), bottom);
        backdrop.setEnabled(!autoPlay);
    }

    /**
     * Copies queued sprites into tile slots 14 buffer entries apart, capped at 50 tiles. With no
     * sprites queued, nothing is uploaded or drawn and stripCount stays 0.
     */
    private static void uploadSprites() {
        spriteMesh.stripCount = 0;
        int tiles = 0;

        for (int base = 0; base < spriteCount; base += 5) {
            if (tiles < 50) {
                spriteMesh.fillTile((short) spriteBuffer[base + 1], (short) spriteBuffer[base + 2], (short) spriteBuffer[base + 3], (short) spriteBuffer[base + 4], (short) spriteBuffer[base + 0], tiles * 14);
                ++tiles;
            }
        }

        if (tiles > 0) {
            spriteMesh.stripCount = tiles;
            spriteMesh.uploadBuffers();
            spriteMesh.setAppearance(appearances[0]);
            spriteMesh.render2();
        }
    }

    /**
     * Walks the stage's units (stageData [7] is the first index, [1] the count) and either queues
     * each active unit as an atlas sprite or draws it directly through a track mesh or orb.
     * Heights start as negative lifts per size class and end as lift = minus that value, so a
     * default unit rises 50, a type-2 unit 75 and a type-3 unit 100.
     */
    private static void buildSprites(int stage) {
        int count = GameState.stageData[stage][1];
        int first = GameState.stageData[stage][7];
        int seed = 49344;
        spriteCount = 0;

        for (int index = first; index < first + count; ++index) {
            Unit unit = GameState.unitList[index];
            if (unit.isActive()) {
                int gridX = unit.getGridX();
                int gridY = unit.getGridY();
                float x = worldZ(gridX);
                float z = worldDepth(gridY);
                float smallLift = -50.0F;
                float mediumLift = -75.0F;
                float largeLift = -100.0F;
                int slot = 7;
                if (GameState.dimTime > 0) {
                    // While dimTime runs, each unit rises up to 20 extra as a wave passes: rise =
                    // 20 - |cell*80 - dimTime + 400|/20, which is positive only within 400 of the
                    // cell's moment. Example: cell value 5 and dimTime 800 give 20 - 0/20 = 20, so
                    // a default unit rises 70.
                    float rise = 20.0F - Math.abs(GameState.cellValue(10 - unit.getOffsetX(), 8 - unit.getOffsetY()) * 80 - GameState.dimTime + 400) / 20.0F;
                    float step = rise;
                    if (rise > 0.0F) {
                        smallLift -= step;
                        mediumLift -= step;
                        largeLift -= step;
                    }
                }

                if (menuState == 2 || GameState.mode == 4) {
                    // pseudo-random per-unit delay for the drop animation
                    seed = seed * 71 + 1377;
                    int delay = Math.abs(seed) % 1000;
                    if (GameState.mode == 4) {
                        // In mode 4, a unit whose delay is still ahead sits lower by 10 per ms of
                        // delay left, then rises into place.
                        float offset = delay - GameState.phaseElapsed;
                        float step = -offset * 10.0F;
                        if (offset > 0.0F) {
                            smallLift -= step;
                            mediumLift -= step;
                            largeLift -= step;
                        }
                    } else {
                        // In menu state 2, a unit waiting on its delay sits higher by 4 per ms and
                        // drops in. Example: delay 600 at menuTick 100 lifts a default unit to 50
                        // + 500*4 = 2050.
                        float offset = delay - menuTick;
                        float step = offset * 4.0F;
                        if (offset > 0.0F) {
                            smallLift -= step;
                            mediumLift -= step;
                            largeLift -= step;
                        }
                    }

                    slot = 7;
                }

                int state = unit.getState();
                int row;
                float dx;
                float lift;
                float dz;
                switch (unit.getType()) {
                    case 2:
                        row = 1;
                        dx = 100.0F;
                        lift = -mediumLift;
                        dz = 75.0F;
                        break;

                    case 3:
                        row = 0;
                        dx = 100.0F;
                        lift = -largeLift;
                        dz = 150.0F;
                        break;

                    default:
                        row = 2;
                        dx = 50.0F;
                        lift = -smallLift;
                        dz = 75.0F;
                        break;
                }

                // Height never exceeds 15000.
                float y = Math.min(15000.0F, lift);
                if (state == 3) {
                    boolean altSet = GameState.variant == 1;
                    // Atlas frame = variant + 4 * theme; in variant 1, a variant-2 unit uses frame
                    // 25 instead.
                    int frame = unit.getVariant() + currentTheme() * 4;
                    if (altSet && unit.getVariant() == 2) {
                        frame = 25;
                    }

                    // Unarmed units join the sprite batch; armed ones draw through the shared
                    // track mesh so they can flip.
                    if (!unit.armed) {
                        spriteBuffer[spriteCount++] = frame;
                        spriteBuffer[spriteCount++] = (int) (x + dx);
                        spriteBuffer[spriteCount++] = (int) y;
                        spriteBuffer[spriteCount++] = (int) (z + dz);
                        spriteBuffer[spriteCount++] = row;
                    } else {
                        trackMeshes[row][slot].getVertexBuffer().setDefaultColor(16777215);
                        trackMeshes[row][slot].setIdentity();
                        trackMeshes[row][slot].setFrame(frame);
                        trackMeshes[row][slot].postTranslate(x + dx, y, z + dz);
                    }

                    if (unit.armed) {
                        // Before the cutoff the face flips in over the first 150 of progress,
                        // rotating from -0.5 at progress 0 to 0 at 150 (progress 75 gives -0.25),
                        // and while that flip runs a second draw shows frame 18 turned a further
                        // 0.5. After the cutoff the roles swap and frame 18 is in front.
                        int progress = GameState.unitProgress(unit);
                        if (progress < GameState.cutoff) {
                            float tail = progress - GameState.cutoff - 150;
                            float head = progress - 150;
                            if (head < 0.0F) {
                                trackMeshes[row][slot].postRotate(head * 0.5F / 150.0F, 1.0F, 0.0F, 0.0F);
                            }

                            trackMeshes[row][slot].render2();
                            if (head < 0.0F || tail > 0.0F) {
                                trackMeshes[row][slot].postRotate(0.5F, 1.0F, 0.0F, 0.0F);
                                trackMeshes[row][slot].setFrame(18);
                                trackMeshes[row][slot].render2();
                            }
                        } else {
                            trackMeshes[row][slot].setFrame(18);
                            float tail = progress - (GameState.cutoff + GameState.span - 150);
                            float head = progress - (GameState.cutoff + 150);
                            if (head < 0.0F) {
                                trackMeshes[row][slot].postRotate(head * 0.5F / 150.0F, 1.0F, 0.0F, 0.0F);
                            }

                            trackMeshes[row][slot].render2();
                            if (head < 0.0F || tail > 0.0F) {
                                trackMeshes[row][slot].postRotate(-0.5F, 1.0F, 0.0F, 0.0F);
                                trackMeshes[row][slot].setFrame(frame);
                                trackMeshes[row][slot].render2();
                            }
                        }
                    }
                } else if (state != 6 && state != 1) {
                    if (state == 4 || state == 5 || state == 2) {
                        // States 2, 4 and 5 use fixed atlas frames 18 to 24 chosen by level; state
                        // 5 with level -1 draws nothing.
                        int level = unit.getLevel();
                        int frame = -1;
                        switch (state) {
                            case 2:
                                frame = 18;
                                break;

                            case 4:
                                frame = 19;
                                if (level > -1 && level != 1) {
                                    frame = 20;
                                }
                                break;

                            case 5:
                                if (level > -1) {
                                    frame = 21;
                                    if (level == 2) {
                                        frame = 22;
                                    }

                                    if (level == 1) {
                                        frame = 23;
                                    }

                                    if (level == 0) {
                                        frame = 24;
                                    }
                                }
                                break;
                        }

                        if (frame >= 0) {
                            spriteBuffer[spriteCount++] = frame;
                            spriteBuffer[spriteCount++] = (int) (x + dx);
                            spriteBuffer[spriteCount++] = (int) y;
                            spriteBuffer[spriteCount++] = (int) (z + dz);
                            spriteBuffer[spriteCount++] = row;
                        }
                    }
                } else {
                    // States 1 and 6 queue frame 16 or 17. State 1 also stores the orb point that
                    // drawOrbFlight reads and draws one or two orbs with depth testing on; state 6
                    // adds a spinning ring.
                    int frame = state == 1 ? 16 : 17;
                    spriteBuffer[spriteCount++] = frame;
                    spriteBuffer[spriteCount++] = (int) (x + dx);
                    spriteBuffer[spriteCount++] = (int) y;
                    spriteBuffer[spriteCount++] = (int) (z + dz);
                    spriteBuffer[spriteCount++] = row;
                    if (state == 1) {
                        // sway lies between a quarter and three quarters of the unit height: for a
                        // default unit (100) it is 25 to 75, so the orbs sit at 200 plus or minus
                        // sway.
                        float sway = ((GameState.sin(elapsed >> 2) * (int) unitSizeY(unit) >> 12) * 0.5F + unitSizeY(unit)) * 0.5F;
                        boltX = (int) (x + 100.0F);
                        boltY = (int) (unitSizeY(unit) * 2.0F + sway);
                        boltZ = (int) (z + 150.0F);
                        boltW = (int) (unitSizeY(unit) * 2.0F - sway);
                        orbNode.setIdentity();
                        orbNode.postTranslate(boltX, boltY, boltZ);
                        orbNode.postRotate(0.25F, 1.0F, 0.0F, 0.0F);
                        orbNode.postScale(0.5F, 0.5F, 0.5F);
                        // Depth state is on only for these orb draws and is switched back off
                        // afterwards, the state loadSights left the node in.
                        orbNode.applyDepthState();
                        orbNode.render2();
                        if (GameState.stageIndex != 0) {
                            orbNode.setIdentity();
                            orbNode.postTranslate(boltX, boltW, boltZ);
                            orbNode.postRotate(0.75F, 1.0F, 0.0F, 0.0F);
                            orbNode.postScale(0.5F, 0.5F, 0.5F);
                            orbNode.render2();
                        }

                        orbNode.disableDepthState();
                    } else if (state == 6) {
                        float sway = ((GameState.sin(elapsed >> 2) * (int) unitSizeY(unit) >> 12) * 0.5F + unitSizeY(unit)) * 0.5F;
                        ringNode.setIdentity();
                        ringNode.postTranslate(x + 100.0F, unitSizeY(unit) + sway, z + 150.0F);
                        ringNode.postRotate(elapsed / 1500.0F, 0.0F, 1.0F, 0.0F);
                        ringNode.render2();
                    }
                }
            }
        }
    }

    /**
     * Builds 16 white strips of full width and (screenHeight + 8)/8 rows, so eight strips cover
     * the screen. Alpha per frame is 127*(frame + 1)/16: frame 0 gets 7 and frame 15 gets 127.
     * Pixels take four bytes each, with RGB set to -1 (0xFF) and then the alpha.
     */
    public static final void buildCloudFrames() {
        int width = screenWidth;
        int height = (screenHeight + 8) / 8;
        cloudFrames = new Image[16];

        for (int frame = 0; frame < 16; ++frame) {
            byte[] pixels = new byte[width * height << 2];
            int alpha = 127 * (frame + 1) / 16;
            int pos = 0;

            for (int pixel = 0; pixel < width * height; ++pixel) {
                pixels[pos++] = -1;
                pixels[pos++] = -1;
                pixels[pos++] = -1;
                pixels[pos++] = (byte) alpha;
            }

            byte[] encoded = ImageLoader.convertPixels(null, pixels, width, height, 255, 0, 0, 65536);
            cloudFrames[frame] = Image.createImage(encoded, 0, encoded.length);
        }
    }

    /**
     * Draws digits left to right, one step of 1.8*worldX(1) apart. A right-aligned number ends one
     * step before x, and a leftAligned one starts one step before x whatever its length; 42
     * right-aligned starts two steps before x. Zero or negative values draw nothing, since no
     * digits are counted.
     */
    private static final void drawNumber(int value, float x, float y, float z, boolean leftAligned) {
        int digits = 0;
        int divisor = 1;
        for (int rest = value; rest > 0; rest /= 10) {
            divisor *= 10;
            ++digits;
        }

        float step = worldX(1) * 1.8F;
        float drawX = x - digits * step;
        if (leftAligned) {
            drawX += (digits - 1) * step;
        }

        for (int index = 0; index < digits; ++index) {
            divisor /= 10;
            int digit = value / divisor % 10;
            pageSprites[digit].setIdentity();
            pageSprites[digit].postTranslate(drawX, y, z);
            pageSprites[digit].postScale(0.7F, 0.7F, 0.7F);
            pageSprites[digit].render2();
            drawX += step;
        }
    }

    private static int colorAt(int theme, int y) {
        return colorLookup(theme, y, 0);
    }

    /**
     * Stops are read in pairs, and the first stop whose height lies above this row chooses the
     * band. The colour is interpolated by percent of screen height, and each channel gets bonus
     * plus boost, clamped to 0 to 255. Example with black at 0 and white at 100: a row at
     * mid-height gives 127 per channel before boost. Rows above the last stop get the last colour
     * without boost.
     */
    private static int colorLookup(int theme, int y, int bonus) {
        int fromBottom = screenHeight - y;
        // Boost: tension 700 adds 42, a full shakeTimer adds 30, and dimTime adds 0 at 1600,
        // rising to 255 at 0 (800 gives 127).
        int boost = tension * 60 / 1000 + Math.min(shakeTimer, 500) * 60 / 1000;
        if (GameState.dimTime > 0) {
            boost += (1600 - GameState.dimTime) * 255 / 1600;
        }

        int percent = fromBottom * 100 / screenHeight;
        int[] stops = GameConfig.colorTable[theme];
        if (GameState.variant == 3 || GameState.subMode == 16) {
            stops = GameConfig.defaultColor;
        }

        // stops are pairs of color and height percent
        for (int stop = 1; stop < stops.length / 2; ++stop) {
            if (fromBottom < stops[stop * 2 + 1] * screenHeight / 100) {
                int lower = stops[(stop - 1) * 2];
                int upper = stops[stop * 2];
                int lowerRed = lower >> 16;
                int lowerGreen = (lower & 0xff00) >> 8;
                int lowerBlue = lower & 0xff;
                int upperRed = upper >> 16;
                int upperGreen = (upper & 0xff00) >> 8;
                int upperBlue = upper & 0xff;
                int span = stops[stop * 2 + 1] - stops[(stop - 1) * 2 + 1];
                int along = percent - stops[(stop - 1) * 2 + 1];
                return Math.max(0, Math.min(255, bonus + boost + lowerRed + (upperRed - lowerRed) * along / span)) << 16
                        | Math.max(0, Math.min(255, bonus + boost + lowerGreen + (upperGreen - lowerGreen) * along / span)) << 8
                        | Math.max(0, Math.min(255, bonus + boost + lowerBlue + (upperBlue - lowerBlue) * along / span));
            }
        }

        return stops[stops.length - 2];
    }

    private static int currentTheme() {
        // gameMode 2 cycles themes by weaponIndex; every other mode uses themeIndex.
        if (GameState.gameMode == 2) {
            return weaponIndex % GameConfig.colorTable.length;
        }
        return themeIndex;
    }

    /**
     * While GameState.blend is non-zero, the colour moves toward the next theme's colour (taken without
     * bonus) by blend/1000; 500 lands halfway.
     */
    public static int blendColor(int y, int bonus) {
        int theme = currentTheme();
        int color = colorLookup(theme, y, bonus);
        if (GameState.blend != 0) {
            int next = colorAt((theme + 1) % GameConfig.colorTable.length, y);
            int red = color >> 16;
            int green = (color & 0xff00) >> 8;
            int blue = color & 0xff;
            return red + ((next >> 16) - red) * GameState.blend / 1000 << 16 | green + (((next & 0xff00) >> 8) - green) * GameState.blend / 1000 << 8 | blue + ((next & 0xff) - blue) * GameState.blend / 1000;
        }
        return colorLookup(theme, y, bonus);
    }

    /**
     * Fills 8-pixel bands, each coloured from the row at its top plus one. Menu state 3 fades the
     * bands to black over 1000 ms, so menuTick 500 halves each channel. A non-zero blend moves
     * them toward white only in subMode 16; otherwise the target equals the colour and nothing
     * changes.
     */
    public static void drawBands(Graphics g, int theme) {
        int bandHeight = 8;

        for (int y = 0; y < screenHeight; y += bandHeight) {
            int color = colorAt(theme, y + 1);
            if (menuState == 3) {
                int target = 0;
                int red = color >> 16;
                int green = (color & 0xff00) >> 8;
                int blue = color & 0xff;
                color = red + ((target >> 16) - red) * menuTick / 1000 << 16 | green + (((target & 0xff00) >> 8) - green) * menuTick / 1000 << 8 | blue + ((target & 0xff) - blue) * menuTick / 1000;
            } else if (GameState.blend != 0) {
                int target = color;
                if (GameState.subMode == 16) {
                    target = 16777215;
                }

                int red = color >> 16;
                int green = (color & 0xff00) >> 8;
                int blue = color & 0xff;
                color = red + ((target >> 16) - red) * GameState.blend / 1000 << 16 | green + (((target & 0xff00) >> 8) - green) * GameState.blend / 1000 << 8 | blue + ((target & 0xff) - blue) * GameState.blend / 1000;
            }

            g.setColor(color);
            g.fillRect(0, y, screenWidth, bandHeight);
        }
    }

    /**
     * Sets the number that drawPopup shows for limit ms. limit must be positive, because drawPopup
     * divides by it.
     */
    private static final void startPopup(int value, int limit) {
        flashStart = value;
        flashLimit = limit;
        flashAge = 0;
        flashActive = true;
    }

    public static final void setTension(int value) {
        tension = value;
    }

    private static final void tickPopup(int dt) {
        flashAge += dt;
        if (flashAge > flashLimit) {
            flashActive = false;
        }
    }

    private static final void drawPopup(Graphics g) {
        if (flashActive) {
            // The scale grows from 128 (half size, with 256 natural) to 768 over the popup's
            // lifetime; halfway through it is 448.
            int scale = 128 + 640 * flashAge / flashLimit;
            drawSignedNumber(g, flashStart, scale);
        }
    }

    /**
     * Counts digits plus one for the sign, centres the whole width on the screen, draws the digits
     * from the right end leftward and then puts the sign in front. Example: -25 has 3 glyphs, so
     * with a scaled width of 20 the total is 62 and drawing starts at (screenWidth + 62)/2. The y
     * shift keeps the glyph centre steady as the scale changes; zero draws nothing.
     */
    private static void drawSignedNumber(Graphics g, int value, int scale) {
        if (value == 0) {
            return;
        }

        int width = digitSprites.getWidth();
        int height = digitSprites.getHeight();
        int scaledWidth = width * scale >> 8;
        int scaledHeight = height * scale >> 8;
        int gap = 1;
        int digits = 0;
        int rest = value;

        while (rest != 0) {
            rest /= 10;
            ++digits;
        }

        ++digits;
        int total = digits * scaledWidth + (digits - 1) * gap;
        int signFrame = value > 0 ? 10 : 11;
        int remaining = Math.abs(value);
        int x = screenWidth + total >> 1;
        int y = (screenHeight >> 1) - (scaledHeight - height >> 1);
        g.setColor(16777215);

        while (remaining != 0) {
            int digit = remaining % 10;
            remaining /= 10;
            digitSprites.setFrame(digit);
            drawSprite(digitSprites, g, x, y, scale);
            x -= scaledWidth + gap;
        }

        digitSprites.setFrame(signFrame);
        drawSprite(digitSprites, g, x, y, scale);
    }

    /**
     * Ignored while the slot is visible, so only clearOverlays lets a slot restart. The time goes
     * into overlayDuration and the colour into overlayColor.
     */
    private static final void startOverlay(int index, int start, boolean flag, int time, int color) {
        if (!overlayVisible[index]) {
            overlayVisible[index] = true;
            overlayFlag[index] = flag;
            overlayTime[index] = 0;
            overlayDuration[index] = time;
            overlayStart[index] = start;
            overlayColor[index] = color;
        }
    }

    /**
     * Slots 3 and 5 always start together with the same settings.
     */
    private static final void startOverlayPair(int start, boolean flag, int time, int color) {
        startOverlay(3, start, flag, time, color);
        startOverlay(5, start, flag, time, color);
    }

    private static final void clearOverlays() {
        for (int index = 0; index < 7; ++index) {
            overlayVisible[index] = false;
        }
    }

    private static final void clearText() {
        textMode = 0;
    }

    /**
     * Clears textTimer, and the next tickText moves mode 1 to 3, so the label shows for about 2000
     * ms. loadLabels must have run first.
     */
    public static final void showLabel(int index) {
        textMode = 1;
        currentText = labels[index];
        textTimer = 0;
    }

    /**
     * Follows the same path as showLabel; the 500 written to textTimer is cleared when tickText
     * moves mode 1 to 3.
     */
    public static final void showSpecialLabel(int id) {
        textMode = 1;
        currentText = specialLabel(id);
        textTimer = 500;
    }

    /**
     * Ids 0 to 7 map onto the last eight labels; with 35 label ids, id 0 reads labels[27].
     */
    public static final String specialLabel(int id) {
        return labels[id + labelIds.length - 8];
    }

    /**
     * Mode 1 moves to 3 on the first tick whatever the time, resetting the timer. Modes 2 and 4
     * last 500 ms and mode 3 lasts 2000 ms before moving on.
     */
    private static final void tickText(int time) {
        textTimer += time;

        switch (textMode) {
            case 1:
                textMode = 3;
                textTimer = 0;
                break;

            case 2:
                if (textTimer >= 500) {
                    textTimer = 0;
                    textMode = 3;
                }
                break;

            case 3:
                if (textTimer >= 2000) {
                    textTimer = 0;
                    textMode = 0;
                }
                break;

            case 4:
                if (textTimer >= 500) {
                    textTimer = 0;
                    textMode = 0;
                }
                break;
        }
    }

    /**
     * Letters are 160/256 of the font frame width wide plus a spacing of a sixth of that, and a
     * space moves on half a letter. The text is centred on x, and its start is clamped at 0.
     * Example: with frame width 16, letters are 10 wide with spacing 1, so "AB C" measures 4*10 +
     * 3 - 5 = 38 and starts at x - 19.
     */
    public static final void drawText(Graphics g, String text, int x, int y, boolean bold, int scale) {
        int length = text.length();
        int charWidth = fontSprites.getWidth() * 160 / 256;
        int spacing = charWidth * 1 / 6;
        int total = length * charWidth + (length - 1) * spacing;

        for (int index = 0; index < length; ++index) {
            if (text.toUpperCase().charAt(index) == ' ') {
                total -= (spacing + charWidth) / 2;
            }
        }

        int drawX = x - (total >> 1);
        if (drawX < 0) {
            drawX = 0;
        }

        for (int index = 0; index < length; ++index) {
            char letter = text.toUpperCase().charAt(index);
            if (letter != ' ') {
                int frame = letter - 65;
                if (frame >= 0 && frame < fontSprites.getFrameCount()) {
                    fontSprites.setFrame(frame);
                    drawSprite(fontSprites, g, drawX, y, scale);
                }

                drawX += spacing + charWidth;
            } else {
                drawX += (spacing + charWidth) / 2;
            }
        }
    }

    private static final void drawScore(Graphics g) {
        projectedPoint[0] = worldX(10);
        projectedPoint[1] = worldY(-25);
        projectedPoint[2] = worldY(1);
        projectedPoint[3] = 1.0F;
        Renderer3D.project(projectedPoint);
        // The text x moves by an eighth of the screen width for each worldX(10) the camera sits
        // off the centre column, so it follows the view.
        int x = screenWidth / 2 + (int) (worldX(10) - computeCameraX()) * (screenWidth / 8) / (int) worldX(10);
        int y = (int) projectedPoint[1];
        // Colour is the sky at that row darkened by 80 per channel.
        int color = blendColor(y, -80);
        g.setColor(color);
        ++y;
        int scale = 160;
        // While text is active, only mode 3 draws it. Otherwise the countdown shows, using
        // countdownB quartered in game mode 3.
        if (textMode != 0) {
            if (textMode == 3) {
                drawText(g, currentText, x, y, true, scale);
            }
        } else {
            int halfScale = scale / 2;
            if (GameState.gameMode == 3) {
                drawNumberSprite(g, digitSprites, x, y, GameState.countdownB / 4, halfScale, false, true);
            } else if (GameState.countdown > 0) {
                drawNumberSprite(g, digitSprites, x, y, GameState.countdown, halfScale, false, true);
            }
        }
    }

    /**
     * Runs only during slow motion. The depth buffer is cleared first so both dialog nodes draw
     * over the whole scene; the two nodes turn at the rates elapsed/4000 and elapsed/2000.
     */
    private static void drawDialog() {
        if (slowMotion) {
            Renderer3D.getGraphics3D().clear(clearBackground);
            dialogNode.setTexture(dialogTexture);
            dialogNode.setIdentity();
            dialogNode.postTranslate(worldX(10), worldY(-3), worldY(11));
            dialogNode.postRotate(0.9F, 1.0F, 0.0F, 0.0F);
            dialogNode.postRotate(elapsed / 4000.0F, 0.0F, 1.0F, 0.0F);
            dialogNode.postScale(0.8F, 0.8F, 0.8F);
            dialogNode.render2();
            dialogShadowNode.setTexture(dialogTexture);
            dialogShadowNode.setIdentity();
            dialogShadowNode.postTranslate(worldX(10), worldY(-3), worldY(11));
            dialogShadowNode.postRotate(0.3F, 1.0F, 0.0F, 0.0F);
            dialogShadowNode.postRotate(elapsed / 2000.0F, 0.0F, 1.0F, 0.0F);
            dialogShadowNode.postScale(0.7F, 0.7F, 0.7F);
            dialogShadowNode.render2();
        }
    }

    /**
     * Renders a vector frame. data[0] and data[1] are the anchor, and the block at frameOffset
     * starts with a count of five-short records that are skipped, followed by the shape count.
     * Every coordinate is scaled by scale/256, so 512 doubles the shape and an anchor of 4 moves
     * the origin 8 to the left. Types 2, 3 and 4 draw a filled rectangle, an outline and a line;
     * other types are skipped, and a null frame draws nothing.
     */
    public static final void drawSprite(MeshData sprite, Graphics g, int x, int y, int scale) {
        short[] data = sprite.frameData;
        if (data == null) {
            return;
        }

        int originX = x - (data[0] * scale >> 8);
        int originY = y - (data[1] * scale >> 8);
        int pos = sprite.frameOffset + data[sprite.frameOffset] * 5;
        pos++;
        int shapes = data[pos];

        // each shape: type, two unused entries, then four coordinates
        while (--shapes >= 0) {
            pos++;
            short type = data[pos];
            pos += 2;
            pos++;
            int x1 = data[pos] * scale >> 8;
            pos++;
            int y1 = data[pos] * scale >> 8;
            pos++;
            int x2 = data[pos] * scale >> 8;
            pos++;
            int y2 = data[pos] * scale >> 8;
            if (type == 4) {
                g.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
                continue;
            }

            if (type == 3) {
                g.drawRect(originX + x1, originY + y1, x2, y2);
                continue;
            }

            if (type == 2) {
                g.fillRect(originX + x1, originY + y1, x2, y2);
            }
        }
    }

    /**
     * Draws 3D markers over visible active lanes when slot 12 is enabled and current or a bonus
     * runs, then a pulsing spotlight trail, the flare warning or lit flare, the laser from beam 0
     * to bumper 0, and finally the bumper wings through drawBeams.
     */
    public static void updateOverlays() {
        if (GameState.enabled[12] && GameState.slotAt(GameState.rotation) == 12 || GameState.bonusTimer != 0) {
            for (int lane = 0; lane < 3; ++lane) {
                if (GameState.lanes[lane][1] != 0 && GameState.visible[lane]) {
                    markerNode.setIdentity();
                    float x = worldZ(GameState.laneX(lane));
                    float z = worldDepth(GameState.laneY(lane));
                    markerNode.postTranslate(x, 0.0F, z);
                    // spinTime wraps every 1000, so the marker repeats its rotation each second.
                    float spin = GameState.spinTime % 1000;
                    markerNode.postRotate(spin / 1000.0F, -1.0F, 0.0F, 0.0F);
                    markerNode.render2();
                }
            }
        }

        if (GameState.spotlights[0][0] == 1) {
            int x = (int) unitCenterX(0);
            int nearZ = (int) worldDepth(GameState.spotlights[0][2]);
            int y = 0;
            int farZ = (int) worldDepth(GameState.spotlights[0][3]);
            // The scale pulses within 1 plus or minus 100/300, about 0.67 to 1.33.
            float scale = 1.0F + (GameState.sin(elapsed >> 2) * 100 >> 12) / 300.0F;
            cameraX = scale * GameState.scaleX;
            trailNode.setIdentity();
            trailNode.useWorldTransform = false;
            trailNode.postTranslate(x, 0.0F, nearZ);
            // The trail is stretched along z to cover the span from the near to the far spotlight
            // row, measured in units of worldY(1).
            trailNode.postScale(scale, 0.0F, (nearZ - farZ) / worldY(1));
            trailNode.setColor(16777215);
            trailNode.render2();
        }

        for (int pass = 0; pass < 1; ++pass) {
            boolean lit = GameState.flares[0][0] == 1;
            int flareState = GameState.flares[0][6];
            if (!lit && GameState.enabled[11] && GameState.slotAt(GameState.rotation) == 11) {
                int x = (int) unitCenterX(0);
                int nearZ = (int) worldDepth(GameState.flares[0][2]);
                int farZ = (int) worldDepth(GameState.flares[0][3]);
                // The warning colour is red only and pulses around 196.
                int red = (GameState.sin(elapsed * 512 / 1500) * 63 >> 12) + 196;
                warnNode.setColor(red << 16);
                warnNode.setIdentity();
                warnNode.postTranslate(x, 0.0F, nearZ);
                warnNode.useWorldTransform = false;
                warnNode.postScale(0.2F, 0.0F, (nearZ - farZ) / worldY(1));
                warnNode.render2();
            }

            if (lit && flareState == 1) {
                int x = (int) worldZ(GameState.flares[0][1]);
                int y = 0;
                int z = (int) worldDepth(GameState.flares[0][2]);
                float scale = 0.3F + (GameState.sin(elapsed) * 100 >> 12) / 900.0F;
                lightTransform.postScale(scale, 0.0F, 15.0F);
                trailNode.setIdentity();
                trailNode.setColor(16777215);
                trailNode.postTranslate(x, 0.0F, z + worldY(15));
                trailNode.postScale(scale, 0.0F, 15.0F);
                trailNode.render2();
                beaconNode.setIdentity();
                beaconNode.postTranslate(x, y, z);
                beaconNode.render2();
            }
        }

        for (int beam = 0; beam < 1; ++beam) {
            if (GameState.beams[beam][0] == 1) {
                float startX = worldZ(GameState.beams[beam][1]);
                float startZ = worldDepth(GameState.beams[beam][3]);
                float endX = worldZ(GameState.bumpers[0][4] + GameState.bumpers[0][14] / 2);
                float endZ = worldDepth(GameState.bumpers[0][5]);
                int wobble = GameState.sin(elapsed * 512 / 2000) * 30 >> 12;
                laserNode.setIdentity();
                laserNode.postTranslate(startX, 0.0F, startZ);
                laserNode.postRotate(wobble / 4000.0F, 0.2F, 1.0F, 0.2F);
                laserNode.render2();

                // Ten bead nodes start at the bumper end (step 0) and move a tenth of the way
                // toward the beam start per step, stopping at nine tenths.
                for (int step = 0; step < 10; ++step) {
                    float x = startX * step / 10.0F + endX * (10 - step) / 10.0F;
                    float z = startZ * step / 10.0F + endZ * (10 - step) / 10.0F;
                    laserEndNode.setIdentity();
                    laserEndNode.postTranslate(x, 0.0F, z);
                    laserEndNode.render2();
                }
            }
        }

        drawBeams();
    }

    private static void drawBeams() {
        for (int side = 0; side < 2; ++side) {
            if (GameState.waveTimer > 200) {
                int x = GameState.bumpers[0][4] + (side == 1 ? GameState.bumpers[0][14] : 0);
                int z = GameState.bumpers[0][5];
                float angle = 1.0F * (GameState.lookAngle(side) - 128) / 512.0F;
                // The wing scale is 1.4*sin(0.75*pi*t), where t = (waveTimer - 200)/700 capped at
                // 1. It peaks at 1.4 when t = 2/3 and settles near 0.99 at t = 1.
                float scale = 1.4F * (float) Math.sin(2.356194490192345D * Math.min(1000, 1000 * (GameState.waveTimer - 200) / 700) / 1000.0D);
                wingNode.setIdentity();
                wingNode.postTranslate(worldZ(x), 100.0F, worldDepth(z) + 20.0F);
                wingNode.postRotate(angle, 0.0F, 1.0F, 0.0F);
                wingNode.postScale(scale, scale, scale);
                wingNode.render2();
            }
        }

        // Markers are drawn with the trail node's depth state on, and it is switched off again
        // afterwards for the other trail draws.
        trailNode.applyDepthState();

        for (int marker = 0; marker < GameState.markers.length; ++marker) {
            if (GameState.markers[marker][3] == 1) {
                float x = worldZ(GameState.markers[marker][0]);
                float z = worldDepth(GameState.markers[marker][1]);
                trailNode.setIdentity();
                trailNode.postTranslate(x, 0.0F, z);
                trailNode.postScale(0.2F, 0.2F, 0.2F);
                trailNode.render2();
            }
        }

        trailNode.disableDepthState();
    }

    /**
     * The type sits in the low 16 bits of entry 8 and the flags in the high 16 bits. The cursor
     * wraps at 30 and overwrites the oldest slot.
     */
    private static final void addEffect(int x, int y, int z, int type, int flags, int delay, int extra, int owner) {
        int base = effectCursor * 10;
        effectSlots[base + 0] = 1;
        effectSlots[base + 1] = x;
        effectSlots[base + 2] = y;
        effectSlots[base + 3] = z;
        effectSlots[base + 8] = type + (flags << 16);
        effectSlots[base + 4] = 0;
        effectSlots[base + 5] = delay;
        effectSlots[base + 6] = 0;
        effectSlots[base + 7] = extra;
        effectSlots[base + 9] = owner;
        ++effectCursor;
        effectCursor %= 30;
    }

    public static final void clearEffects() {
        for (int slot = 0; slot < 30; ++slot) {
            effectSlots[slot * 10 + 0] = 0;
        }
    }

    /**
     * An effect first waits out its delay, then ages for 600 ms before freeing its slot. A flag
     * value of 1 fires two square-outline bubbles when a non-zero delay ends; with delay 0 the
     * wait is skipped and no bubbles fire.
     */
    public static final void updateEffects(int time) {
        for (int slot = 0; slot < 30; ++slot) {
            int base = slot * 10;
            if (effectSlots[base + 0] == 1) {
                if (effectSlots[base + 6] < effectSlots[base + 5]) {
                    effectSlots[base + 6] += time;
                    if (effectSlots[base + 6] >= effectSlots[base + 5] && (effectSlots[base + 8] >> 16 & 0xffff) == 1) {
                        addBubble(effectSlots[base + 1], effectSlots[base + 3], 10, 200, 300 + Math.abs(GameState.nextRandom() % 200), 10, 0, 1);
                        addBubble(effectSlots[base + 1], effectSlots[base + 3], 10, 200, 300 + Math.abs(GameState.nextRandom() % 200), 15, 150 + Math.abs(GameState.nextRandom() % 100), 1);
                    }
                } else {
                    effectSlots[base + 4] += time;
                    if (effectSlots[base + 4] > 600) {
                        effectSlots[base + 0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Fifteen-slot ring; the cursor wraps, so a sixteenth bubble overwrites the oldest.
     */
    private static final void addBubble(int x, int z, int startSize, int endSize, int duration, int thickness, int delay, int shape) {
        int base = bubbleCursor * 10;
        bubbleSlots[base + 0] = x;
        bubbleSlots[base + 1] = z;
        bubbleSlots[base + 2] = startSize;
        bubbleSlots[base + 3] = endSize;
        bubbleSlots[base + 4] = 0;
        bubbleSlots[base + 5] = duration;
        bubbleSlots[base + 7] = thickness;
        bubbleSlots[base + 6] = shape;
        bubbleSlots[base + 8] = delay;
        bubbleSlots[base + 9] = 0;
        ++bubbleCursor;
        bubbleCursor %= 15;
    }

    /**
     * Time goes to the wait counter until it reaches the delay and to the age after that;
     * drawBubbles compares the age with the duration.
     */
    private static final void updateBubbles(int time) {
        for (int slot = 0; slot < 15; ++slot) {
            int base = slot * 10;
            if (bubbleSlots[base + 9] < bubbleSlots[base + 8]) {
                bubbleSlots[base + 9] += time;
            } else {
                bubbleSlots[base + 4] += time;
                if (bubbleSlots[base + 4] < bubbleSlots[base + 5]) {
                }
            }
        }
    }

    /**
     * Projects each bubble's ground point. Shape 2 is a square ring whose screen half-size is
     * 8192/size, so it grows as size shrinks: spawnUnit's 512 to 50 over 400 ms starts at 16 px,
     * and after 200 ms the size is 281 and the ring spans 29 to 31 px. Shape 1 is a square outline
     * of the interpolated size and thickness. For shape 2 the size must differ from 0 and from the
     * thickness, since both are divisors.
     */
    private static final void drawBubbles(Graphics g) {
        for (int slot = 0; slot < 15; ++slot) {
            int base = slot * 10;
            if (bubbleSlots[base + 4] < bubbleSlots[base + 5] && bubbleSlots[base + 9] >= bubbleSlots[base + 8]) {
                int age = bubbleSlots[base + 4];
                int duration = bubbleSlots[base + 5];
                int startSize = bubbleSlots[base + 2];
                int endSize = bubbleSlots[base + 3];
                int x = bubbleSlots[base + 0];
                int z = bubbleSlots[base + 1];
                projectedPoint[0] = x;
                projectedPoint[1] = 0.0F;
                projectedPoint[2] = z;
                projectedPoint[3] = 1.0F;
                Renderer3D.project(projectedPoint);
                int sx = (int) projectedPoint[0];
                int sy = (int) projectedPoint[1];
                int thickness = bubbleSlots[base + 7];
                int shape = bubbleSlots[base + 6];
                g.setColor(16777215);
                if (shape == 2) {
                    int size = startSize + (endSize - startSize) * age / duration;
                    int innerW = 8192 / size;
                    int innerH = 8192 / size;
                    int outerW = 8192 / (size - thickness);
                    int outerH = 8192 / (size - thickness);
                    g.fillRect(sx - outerW, sy - outerH, 2 * Math.abs(outerW), Math.abs(outerH - innerH));
                    g.fillRect(sx - outerW, sy + innerH, 2 * Math.abs(outerW), Math.abs(outerH - innerH));
                    g.fillRect(sx - outerW, sy - innerH, outerW - innerW, 2 * innerH);
                    g.fillRect(sx + innerW, sy - innerH, outerW - innerW, 2 * innerH);
                } else if (shape == 1) {
                    int size = startSize + (endSize - startSize) * age / duration;
                    g.fillRect(sx - size - thickness, sy - size - thickness, size + thickness << 1, thickness);
                    g.fillRect(sx - size - thickness, sy + size, size + thickness << 1, thickness);
                    g.fillRect(sx - size - thickness, sy - size, thickness, size << 1);
                    g.fillRect(sx + size, sy - size, thickness, size << 1);
                }
            }
        }

        g.setColor(16777215);
    }

    /**
     * Sets the menu state and restarts menuTick; entering state 2 also clears menuFlag.
     */
    public static final void setMode(int mode) {
        switch (mode) {
            case 2:
                menuFlag = false;
                break;
        }

        menuState = mode;
        menuTick = 0;
    }

    /**
     * States 2, 3 and 4 return to 1 after 1300, 1000 and 3000 ms; any other state just keeps
     * counting.
     */
    private static final void updateMode(int time) {
        menuTick += time;
        switch (menuState) {
            case 2:
                if (menuTick > 500 && !menuFlag) {
                    menuFlag = true;
                }

                if (menuTick > 1300) {
                    setMode(1);
                }
                break;

            case 3:
                if (menuTick > 1000) {
                    setMode(1);
                }
                break;

            case 4:
                if (menuTick > 3000) {
                    setMode(1);
                }
                break;
        }
    }

    /**
     * Advances everything by time ms. updateCamera runs before updateShake, so the camera uses
     * the previous frame's shake.
     */
    public static void update(int time) {
        // Combo timers never go below 0.
        comboTimer = Math.max(0, comboTimer - time);
        comboValue = Math.max(0, comboValue - time);
        if (comboTimer <= 0) {
            comboBonus = 0;
        }

        if (comboBonus > 10) {
            comboBonus = 0;
            comboValue = 10000;
        }

        updateMode(time);
        updateCamera(time);
        flashTimer = Math.max(0, flashTimer - time);

        for (int index = 0; index < cooldowns.length; ++index) {
            cooldowns[index] = Math.max(0, cooldowns[index] - time);
        }

        if (pendingType != 0) {
            pendingTimer += time;
            if (pendingTimer >= pendingDuration) {
                pendingType = 0;
            }
        }

        eventTimer += time;
        // Every 100 ms, subMode 14 emits a kind-3 particle and subMode 15 a kind-2 one; otherwise
        // slow motion emits kind 5. All of them use origin 0 and one life.
        if (GameState.subMode == 14) {
            if (eventTimer > 100) {
                eventTimer = 0;
                spawnParticle(3, 0, 0, 0, 1, 1);
            }
        } else if (GameState.subMode == 15) {
            if (eventTimer > 100) {
                eventTimer = 0;
                spawnParticle(2, 0, 0, 0, 1, 1);
            }
        } else if (slowMotion && eventTimer > 100) {
            eventTimer = 0;
            spawnParticle(5, 0, 0, 0, 1, 1);
        }

        pulseTimer = Math.max(0, pulseTimer - time);
        if (pulseTimer == 0) {
            pulseTimer = 100;

            // While flash time runs, each active lane emits two flame particles (kinds 6 to 8 by
            // lane) at its last drawn position.
            for (int lane = 0; lane < 3; ++lane) {
                if (GameState.lanes[lane][1] != 0) {
                    if (hasFlash()) {
                        spawnParticle(6 + lane, lanePositions[lane][0], lanePositions[lane][1], lanePositions[lane][2], 2, 1);
                    }
                }
            }
        }

        updateShake(time);

        // Advances each loaded unit sprite's animation, so loadStage(8) must have run before
        // update.
        for (int index = 0; index < spriteIds.length; ++index) {
            if (unitSprites[index] != null) {
                unitSprites[index].update(time);
            }
        }

        // elapsed advances after the shake and sprite updates, so the remaining updates and the
        // next render see the new time.
        elapsed += time;
        updateEffects(time);
        decayFlash(time);
        updateBubbles(time);
        updateParticles(time);
        tickText(time);
        updateGrid(time);
        decayBolts(time);
        tickPopup(time);
        decayTension(time);
        if (slowMotion) {
            slowMotionTimer += time;
            if (slowMotionTimer > 2000) {
                slowMotion = false;
                slowMotionTimer = 0;
            }
        }
    }

    /**
     * Clears all four shake values, then jitters X and Y by (random % 2000 - 1000) * strength /
     * 10000; with strength 500, a random term of 600 gives 30. doubleTime overrides this with
     * strength 400. The timer then falls by the frame time, never below 0.
     */
    public static void updateShake(int time) {
        shakeX = 0.0F;
        shakeY = 0.0F;
        shakeZ = 0.0F;
        shakeW = 0.0F;
        if (shakeTimer > 0) {
            int strength = Math.min(500, shakeTimer);
            shakeX = (GameState.nextRandom() % 2000 - 1000) * strength / 10000.0F;
            shakeY = (GameState.nextRandom() % 2000 - 1000) * strength / 10000.0F;
        }

        if (GameState.doubleTime > 0) {
            int strength = 400;
            shakeX = (GameState.nextRandom() % 2000 - 1000) * strength / 10000.0F;
            shakeY = (GameState.nextRandom() % 2000 - 1000) * strength / 10000.0F;
        }

        shakeTimer = Math.max(0, shakeTimer - time);
    }

    /**
     * Each channel must be in 0 to 255, or it runs into its neighbour.
     */
    public static final int packColor(int red, int green, int blue) {
        return red << 16 | green << 8 | blue;
    }

    /**
     * Starts that corner at 300 ms, which is the full white mix in setBackdrop.
     */
    public static final void setCooldown(int index) {
        cooldowns[index] = 300;
    }

    /**
     * Mixes two RGB colours by amount/256 toward to. Green is mixed on its own, and red and blue
     * together in the 0xff00ff lanes. Example: black to white at 128 gives 0x7F7F7F.
     */
    public static final int blendRgb(int from, int to, int amount) {
        return ((to >> 8 & 0xff) * amount + (from >> 8 & 0xff) * (255 - amount) & 0xff00)
                + ((to & 0xff00ff) * amount + (from & 0xff00ff) * (255 - amount) >> 8 & 0xff00ff);
    }

    private static final void drawTimer(Graphics g) {
        // The scale rises from 0 to 1500 over 2500 ms, with 256 natural size, so menuTick 1000
        // gives 600. After 2500 ms nothing is drawn.
        int scale = 1500 * menuTick / 2500;
        if (menuTick > 2500) {
            return;
        }

        int value = 5000;
        int stageType = GameState.stageData[GameState.stageIndex][0];
        // The number shown depends on game mode and stage type: 1000 in mode 2; 5000, 7500 or
        // 10000 in modes 1 and 4; 5000 otherwise. Mode 3 draws nothing.
        if (GameState.gameMode == 2) {
            value = 1000;
        } else if (GameState.gameMode == 1 || GameState.gameMode == 4) {
            if (stageType == 0) {
                value = 5000;
            } else if (stageType == 3) {
                value = 7500;
            } else {
                value = 10000;
            }
        }

        if (GameState.gameMode != 3) {
            drawNumberSprite(g, digitSprites, screenWidth >> 1, screenHeight >> 1, value, scale, false, true);
        }
    }

    /**
     * Digits are drawn from x leftward, least significant first, each scaled glyph width plus one
     * pixel apart. centered moves x right by half the total width so the number straddles the
     * given x: 305 with glyphs 10 wide is 32 wide, so x moves 16 to the right. withSuffix adds
     * frame 10 to the left of the digits. Negative values draw only the suffix.
     */
    public static void drawNumberSprite(Graphics g, MeshData sprite, int x, int y, int value, int scale, boolean withSuffix, boolean centered) {
        int digitWidth = sprite.getWidth() * scale >> 8;
        int gap = 1;
        int base = 10;
        if (centered) {
            int digits = 0;
            if (value == 0) {
                digits = 1;
            } else {
                int rest = value;
                while (rest != 0) {
                    rest /= 10;
                    digits++;
                }
            }

            x += digits * digitWidth + (digits - 1) * gap >> 1;
        }

        int drawX = x;
        int drawY = y;
        if (value == 0) {
            sprite.setFrame(0);
            drawSprite(sprite, g, drawX, drawY, scale);
        } else {
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                if (digit >= 0 && digit < base) {
                    sprite.setFrame(digit);
                    drawSprite(sprite, g, drawX, drawY, scale);
                }

                drawX -= digitWidth + gap;
            }
        }

        if (withSuffix) {
            sprite.setFrame(10);
            drawSprite(sprite, g, drawX, drawY, scale);
        }
    }

    /**
     * closeness is 1 minus the distance to the sight point over worldY(3), floored at 0, and the
     * result is (1 - (1 - closeness)^2) * 0.8: 0 when far away and 0.8 when on top. Example: half
     * of worldY(3) away gives (1 - 0.25) * 0.8 = 0.6. With fromSight false, the distance is
     * measured to the active lane's position pulled back by 25/256 of its entries [6] and [7].
     */
    public static float computeFade(boolean fromSight) {
        float dx;
        float dy;
        float dz;
        if (fromSight) {
            dx = worldX(GameState.player.getOffsetX()) - sightX();
            dy = -sightY();
            dz = worldY(GameState.player.getOffsetY()) - sightZ();
        } else {
            int laneX = GameState.lanes[activeTrack()][4] - (GameState.lanes[activeTrack()][6] * 25 >> 8);
            int laneZ = GameState.lanes[activeTrack()][5] - (GameState.lanes[activeTrack()][7] * 25 >> 8);
            dx = worldX(GameState.player.getOffsetX()) - worldZ(laneX);
            dy = -sightY();
            dz = worldY(GameState.player.getOffsetY()) - worldDepth(laneZ);
        }

        float closeness = 1.0F - (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / worldY(3);
        if (closeness < 0.0F) {
            closeness = 0.0F;
        }

        float distance = 1.0F - closeness;
        return (1.0F - distance * distance) * 0.8F;
    }

    private static float computeCameraX() {
        // The base eye x lies 60% of the way from the centre column worldX(10) to the middle of
        // bumper 0, plus shakeX. With a target, computeFade pulls it toward the sight.
        float x = worldX(10) + (unitCenterX(0) - worldX(10)) * 0.6F + shakeX;
        if (GameState.hasTarget()) {
            return x + (sightX() - x) * computeFade(true);
        }

        return x;
    }

    private static float computeCameraY() {
        float y = 2810.0F;
        if (GameState.hasTarget()) {
            return y + (sightY() - y) * computeFade(true);
        }

        return y;
    }

    private static float computeCameraZ() {
        // The base eye z is fixed offsets plus a tenth of lane 0's row depth and shakeY.
        float z = 1551.0F + worldY(10) + worldDepth(GameState.lanes[0][5]) * 0.1F + shakeY;
        if (GameState.hasTarget()) {
            return z + (sightZ() - z) * computeFade(true);
        }

        return z;
    }

    /**
     * The beam, aim, spark and target helpers give eye positions relative to the computeCamera
     * values, driven either by blend or by the fraction of the phase left.
     */
    private static float beamX() {
        return computeCameraX();
    }

    private static float beamY() {
        return computeCameraY() - GameState.blend * 2510 / 1000;
    }

    private static float beamZ() {
        return computeCameraZ() - GameState.blend * 510 / 1000;
    }

    private static float beamW() {
        return worldY(10) - GameState.blend * 1000 / 1000;
    }

    private static float aimX() {
        return computeCameraX();
    }

    private static float aimY() {
        // Lowered by 4000 times the remaining fraction squared, so half the phase left gives 1000
        // below the base height.
        float remaining = (float) (GameState.phaseLength - GameState.phaseElapsed) / GameState.phaseLength;
        return computeCameraY() - remaining * remaining * 4000.0F;
    }

    private static float aimZ() {
        int remaining = GameState.phaseLength - GameState.phaseElapsed;
        // Pushed forward by worldY(15) times the remaining fraction, linearly.
        return computeCameraZ() + worldY(15) * remaining / GameState.phaseLength;
    }

    private static float sparkX() {
        return computeCameraX();
    }

    private static float sparkY() {
        return computeCameraY() - GameState.blend * 2810 / 1000;
    }

    private static float sparkZ() {
        return computeCameraZ() + GameState.blend * 510 / 1000;
    }

    private static float targetX() {
        return computeCameraX();
    }

    private static float targetY() {
        int remaining = GameState.phaseLength - GameState.phaseElapsed;
        return computeCameraY() - remaining * 2510 / GameState.phaseLength;
    }

    private static float targetZ() {
        int remaining = GameState.phaseLength - GameState.phaseElapsed;
        return computeCameraZ() - remaining * 510 / GameState.phaseLength;
    }

    /**
     * Returns the first lane whose [1] is non-zero, or 0 if no lane is active.
     */
    public static final int activeTrack() {
        for (int lane = 0; lane < 3; ++lane) {
            if (GameState.lanes[lane][1] != 0) {
                return lane;
            }
        }

        return 0;
    }

    public static void applyCamera() {
        Renderer3D.lookAt(camPosX + shakeX, camPosY, camPosZ + shakeY, camTargetX + shakeZ, camTargetY, camTargetZ + shakeW, 0.0F, 1.0F, 0.0F);
    }

    private static void applyLight() {
        // lift moves between 0 and 1 along a slow sine of elapsed; at 1 the eye drops from 6400 to
        // 2400 and moves forward by worldY(8).
        float lift = -((GameState.sin(elapsed >> 5) * 50 >> 12) - 50) / 100.0F;
        Renderer3D.lookAt(worldX(10) + shakeX, 6400.0F - lift * 4000.0F, worldY(17) + shakeY - lift * worldY(8), worldX(10), lift * 2000.0F, worldY(13) - lift * worldY(8), 0.0F, 1.0F, 0.0F);
    }

    /**
     * Works out a desired eye and look point, then either snaps to them or moves part of the way.
     * A target with exactly one active lane draws the look point toward the sight. SubModes 14 and
     * 15 replace the eye with beam or spark positions, 16 and 17 only lift both points by blend,
     * and every other subMode applies the lane close-up, quake rotation, menu-state-2 rise and
     * phase moves.
     */
    public static void updateCamera(int time) {
        float speed = 4.0F;
        boolean snap = false;
        float eyeX = computeCameraX();
        float eyeY = computeCameraY();
        float eyeZ = computeCameraZ();
        float lookX = worldX(10) + (unitCenterX(0) - worldX(10)) * 0.4F + shakeZ;
        float lookY = 0.0F;
        float lookZ = worldY(10) + shakeW;
        if (GameState.hasTarget()) {
            int activeLanes = 0;

            for (int lane = 0; lane < 3; ++lane) {
                if (GameState.lanes[lane][1] != 0) {
                    ++activeLanes;
                }
            }

            if (activeLanes == 1) {
                speed = 3.0F;
                lookX += (sightX() - lookX) * computeFade(true);
                lookY += (sightY() - lookY) * computeFade(true);
                lookZ += (sightZ() - lookZ) * computeFade(true);
            }
        }

        if (GameState.subMode == 14) {
            eyeX = beamX();
            eyeY = beamY();
            eyeZ = beamZ();
            lookY += GameState.blend * worldY(10) / 1000.0F;
            lookZ = beamW();
            // In subMode 14, cameraBlend decays by 2.5 per second and stops at 0.
            GameState.cameraBlend = Math.max(GameState.cameraBlend - 2.5F * time / 1000.0F, 0.0F);
        } else if (GameState.subMode == 15) {
            eyeX = sparkX();
            eyeY = sparkY();
            eyeZ = sparkZ();
            lookY -= GameState.blend * worldY(10) / 1000.0F;
            lookZ = beamW();
        } else if (GameState.subMode != 16 && GameState.subMode != 17) {
            int pivotX = (int) worldX(10);
            int pivotZ = (int) worldY(8);
            // While cameraBlend is above 0.01, the eye and look point move toward a close-up of
            // the first active lane by that fraction; cameraBlend 0.5 puts them halfway.
            if (GameState.cameraBlend > 0.01F) {
                int lane;
                for (lane = 0; lane < 3 && GameState.lanes[lane][1] == 0; ++lane) {
                }

                if (lane == 3) {
                    lane = 0;
                }

                float laneX = worldZ(GameState.lanes[lane][4]);
                float laneZ = worldDepth(GameState.lanes[lane][5]);
                float targetEyeX = laneX + (unitCenterX(0) - laneX) * 0.3F;
                float targetEyeY = 0.4F * computeCameraY();
                float targetEyeZ = laneZ + 7 * GameState.scaleY * 0.277F;
                eyeX += (targetEyeX - eyeX) * GameState.cameraBlend;
                eyeY += (targetEyeY - eyeY) * GameState.cameraBlend;
                eyeZ += (targetEyeZ - eyeZ) * GameState.cameraBlend;
                lookX += (laneX - lookX) * GameState.cameraBlend;
                lookZ += (laneZ - lookZ) * GameState.cameraBlend;
            }

            if (GameState.quakeTime > 0) {
                // rotate the eye around the pivot, optionally with a zoom wobble
                int angle = GameState.quakeTime * 512 * 2 / 8000;
                int zoom = 256;
                if (GameState.quakeKind == 1) {
                    float phase = angle / 1024.0F;
                    float curve = phase * phase * 2048.0F;
                    angle = GameState.sin((int) curve) * 48 >> 12;
                    zoom = (GameState.sin((int) curve * 2) * 64 >> 12) + 256;
                }

                // Rotates the eye's offset from the pivot by angle in the x-z plane using
                // 4096-scaled cos and sin, after zooming the offset by zoom/256.
                int offsetX = (int) (eyeX - pivotX) * zoom >> 8;
                int offsetZ = (int) (eyeZ - pivotZ) * zoom >> 8;
                float rotatedX = (GameState.cos(angle) * offsetX >> 12) - (GameState.sin(angle) * offsetZ >> 12);
                float rotatedZ = (GameState.sin(angle) * offsetX >> 12) + (GameState.cos(angle) * offsetZ >> 12);
                eyeX = rotatedX + pivotX;
                eyeZ = rotatedZ + pivotZ;
            }

            if (menuState == 2) {
                snap = true;
                // Menu state 2 raises the eye from 500 to its normal height over 1300 ms, and the
                // camera snaps to it.
                eyeY = 500.0F + (eyeY - 500.0F) * menuTick / 1300.0F;
            }

            if (GameState.phaseLength != 0) {
                switch (GameState.mode) {
                    case 1: {
                        snap = true;
                        float lowered = lookY - (float) (GameState.phaseLength - GameState.phaseElapsed) / GameState.phaseLength * 2000.0F;
                        eyeX = aimX();
                        eyeY = aimY();
                        eyeZ = aimZ();
                        lookY = lowered;
                        break;
                    }

                    case 2: {
                        snap = true;
                        float raised = lookY + (float) (GameState.phaseLength - GameState.phaseElapsed) / GameState.phaseLength * 2000.0F;
                        eyeX = targetX();
                        eyeY = targetY();
                        eyeZ = targetZ();
                        lookY = raised;
                        break;
                    }
                }
            }
        } else {
            eyeY += GameState.blend * worldY(20) / 1000.0F;
            lookY += GameState.blend * worldY(20) / 1000.0F;
        }

        // The smoothing weight is speed times seconds, capped at 0.5, so a 50 ms frame at speed 4
        // moves 20% of the way. Snapping also clears cameraBlend.
        float weight = Math.min(0.5F, speed * time / 1000.0F);
        if (snap) {
            GameState.cameraBlend = 0.0F;
            camPosX = eyeX;
            camPosY = eyeY;
            camPosZ = eyeZ;
            camTargetX = lookX;
            camTargetY = lookY;
            camTargetZ = lookZ;
        } else {
            camPosX = camPosX * (1.0F - weight) + eyeX * weight;
            camPosY = camPosY * (1.0F - weight) + eyeY * weight;
            camPosZ = camPosZ * (1.0F - weight) + eyeZ * weight;
            camTargetX = camTargetX * (1.0F - weight) + lookX * weight;
            camTargetY = camTargetY * (1.0F - weight) + lookY * weight;
            camTargetZ = camTargetZ * (1.0F - weight) + lookZ * weight;
        }
    }

    /**
     * Each effect uses the track mesh of its size class (type 2 row 1, type 3 row 0, others row 2)
     * and shows only during its first 150 ms after the delay, fading from grey 255 to 192
     * (150*255/600 = 63). The mesh colour and atlas appearance are put back afterwards because
     * buildSprites draws with the same nodes.
     */
    public static final void drawEffects() {
        for (int slot = 0; slot < 30; ++slot) {
            int base = slot * 10;
            if (effectSlots[base + 0] == 1) {
                int type = effectSlots[base + 8] & 0xffff;
                ModelNode mesh = trackMeshes[2][7];
                switch (type) {
                    case 2:
                        mesh = trackMeshes[1][7];
                        break;

                    case 3:
                        mesh = trackMeshes[0][7];
                        break;
                }

                if (effectSlots[base + 6] >= effectSlots[base + 5] && effectSlots[base + 4] < 150) {
                    lightTransform.setIdentity();
                    lightTransform.postTranslate(effectSlots[base + 1], effectSlots[base + 2], effectSlots[base + 3]);
                    int shade = 255 - effectSlots[base + 4] * 255 / 600;
                    mesh.setColor(shade << 16 | shade << 8 | shade);
                    mesh.setIdentity();
                    mesh.postTranslate(effectSlots[base + 1], effectSlots[base + 2], effectSlots[base + 3]);
                    mesh.setAppearance(plainAppearance);
                    mesh.render2();
                    mesh.setColor(16777215);
                    mesh.setAppearance(appearances[0]);
                }
            }
        }
    }

    private static final void setColors(int color, ModelNode[] nodes) {
        for (int index = 0; index < nodes.length; ++index) {
            nodes[index].setColor(color);
        }
    }

    /**
     * Skipped while loading or transitioning. The screen size is re-read every frame. 2D
     * background work comes before Renderer3D.begin, and everything after Renderer3D.end draws on top of
     * the 3D pass.
     */
    public static void render(Graphics g) {
        Profiler.begin(2);
        if (!GameState.loading && !GameState.transitioning) {
            WallScreen.renderStartTime = (int) System.currentTimeMillis();
            screenWidth = Engine.getWidth();
            screenHeight = Engine.getHeight();
            drawBands(g, currentTheme());
            drawBubbles(g);
            drawGridIcons(g);
            // Menu state 3 skips the score text and the main stage draw, leaving the incoming
            // turrets and the cloud bands.
            if (menuState != 3) {
                drawScore(g);
            }

            Renderer3D.begin(g);
            applyCamera();
            if (menuState != 3) {
                Profiler.begin(4);
                drawMain(GameState.stageIndex);
                Profiler.end(4);
            }

            Profiler.begin(3);
            drawEffects();
            updateOverlays();
            Profiler.end(3);
            Profiler.begin(7);
            drawGrid();
            Profiler.end(7);
            Profiler.begin(8);
            drawLanesAndBumpers();
            drawDialog();
            drawFocusRing();
            Profiler.end(8);
            Renderer3D.end(g);
            Profiler.begin(6);

            // drawEnabled gates every unit icon; GameState.unitCount bounds the unitData read.
            for (int unit = 0; unit < GameState.unitCount; ++unit) {
                if (drawEnabled) {
                    drawUnit(g, GameState.unitData[unit]);
                }
            }

            if (menuState == 4) {
                g.setColor(16777215);
                drawTimer(g);
            }

            drawBolts(g);
            if (!GameState.showResults) {
                drawHud(g);
            }

            drawPopup(g);
            if (menuState == 3) {
                drawCloudBands(g, menuTick, 900);
            } else if (GameState.dimTime > 0) {
                drawCloudBands(g, GameState.dimTime, 800);
            }

            g.setColor(0);
            WallScreen.overlayStartTime = (int) System.currentTimeMillis();
            // popTime shows a count of 1 plus the whole seconds left, so 2500 shows 3. Within each
            // second the digit shrinks from scale 1255 to 256; it is drawn first in grey 70 larger
            // as a shadow, then in white.
            if (GameState.popTime > 0) {
                int value = 1 + GameState.popTime / 1000;
                int fraction = GameState.popTime % 1000;
                digitSprites.setFrame(value);
                int x = screenWidth >> 1;
                int y = screenHeight / 3;
                g.setColor(3355443);
                drawNumberSprite(g, digitSprites, x, y, value, 256 + fraction + 70, false, true);
                g.setColor(16777215);
                drawNumberSprite(g, digitSprites, x, y, value, 256 + fraction, false, true);
            }

            if (GameState.showResults) {
                drawOverlay(g);
            }

            Profiler.end(6);
            Profiler.end(2);
        }
    }

    /**
     * Draws the panel body inset by 4 px, with solid 16 px bars along the top and bottom inside
     * that inset.
     */
    public static final void drawPanel(Graphics g, int x, int y, int width, int height) {
        DrawUtil.drawBox(g, x + 4, y + 4 + 16, width - 8, height - 8 - 32, 44799, 55551, 1);
        g.setColor(44799);
        g.fillRect(x + 4, y + 4, width - 8, 16);
        g.setColor(55551);
        g.fillRect(x + 4, y + height - 4 - 16, width - 8, 16);
    }

    /**
     * Sequence 3 is top-left, 2 top-right, 5 the top edge, 1 bottom-left, 0 bottom-right, 4 the
     * bottom edge, 6 the left side and 7 the right side. Edge tiles run one past the span and rely
     * on the clip. The clip is reset to GameState.clipWidth and GameState.clipHeight at the end.
     */
    public static final void drawFrameBorder(Graphics g, MeshData border, int x, int y, int width, int height) {
        int clipWidth = GameState.clipWidth;
        int clipHeight = GameState.clipHeight;
        g.setClip(0, 0, clipWidth, clipHeight);
        border.setSequence(3, 1, false);
        int sideHeight = height - border.getHeight();
        border.draw(g, x + border.getAnchorX(), y + border.getAnchorY());
        int innerX = x + border.getWidth();
        int innerY = y + border.getHeight();
        border.setSequence(2, 1, false);
        int anchorX = border.getAnchorX();
        int anchorY = border.getAnchorY();
        border.draw(g, x + anchorX + width - border.getWidth(), y + anchorY);
        int rest = width - border.getWidth();
        border.setSequence(3, 1, false);
        int span = rest - border.getWidth();
        // Clips to the span between the corners, so the last tile, which may run past it, is cut
        // off.
        g.setClip(innerX, 0, span, clipHeight);
        border.setSequence(5, 1, false);
        int tileAnchorX = border.getAnchorX();
        int tileAnchorY = border.getAnchorY();
        int tileWidth = border.getWidth();

        for (int offset = 0; offset <= span; offset += tileWidth) {
            border.draw(g, innerX + tileAnchorX + offset, y + tileAnchorY);
        }

        g.setClip(0, 0, clipWidth, clipHeight);
        border.setSequence(1, 1, false);
        border.draw(g, x + border.getAnchorX(), y + border.getAnchorY() + height - border.getHeight());
        border.setSequence(0, 1, false);
        anchorX = border.getAnchorX();
        anchorY = border.getAnchorY();
        int sideSpan = sideHeight - border.getHeight();
        border.draw(g, x + anchorX + width - border.getWidth(), y + anchorY + height - border.getHeight());
        rest = width - border.getWidth();
        border.setSequence(1, 1, false);
        span = rest - border.getWidth();
        g.setClip(innerX, 0, span, clipHeight);
        border.setSequence(4, 1, false);
        tileAnchorX = border.getAnchorX();
        tileAnchorY = border.getAnchorY();
        tileWidth = border.getWidth();

        for (int offset = 0; offset <= span; offset += tileWidth) {
            border.draw(g, innerX + tileAnchorX + offset, y + tileAnchorY + height - border.getHeight());
        }

        // Side tiles are clipped to the rows between the top and bottom corner rows.
        g.setClip(0, innerY, clipWidth, sideSpan);
        border.setSequence(6, 1, false);
        tileAnchorX = border.getAnchorX();
        tileAnchorY = border.getAnchorY();
        int tileHeight = border.getHeight();

        for (int offset = 0; offset <= sideSpan; offset += tileHeight) {
            border.draw(g, x + tileAnchorX, innerY + tileAnchorY + offset);
        }

        border.setSequence(7, 1, false);
        int rightAnchorX = border.getAnchorX();
        int rightAnchorY = border.getAnchorY();
        int rightHeight = border.getHeight();

        for (int offset = 0; offset <= sideSpan; offset += rightHeight) {
            border.draw(g, x + rightAnchorX + width - border.getWidth(), innerY + rightAnchorY + offset);
        }

        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Draws the results panel at GameState.hudX and hudY, sized to resultPanel, then its border
     * from frameSprite, then the panel content on top.
     */
    private static final void drawOverlay(Graphics g) {
        int width = GameState.resultPanel.getWidth() + 0;
        int height = GameState.resultPanel.getHeight() + 0;
        int x = GameState.hudX - 0;
        int y = GameState.hudY - 0;
        drawPanel(g, x, y, width, height);
        drawFrameBorder(g, frameSprite, x, y, width, height);
        GameState.resultPanel.paint(g, GameState.hudX, GameState.hudY);
    }

    /**
     * The focus ring shrinks with dimTime: size = dimTime*1200/1600, so 800 gives 600 and an x and
     * z scale of 0.1 + 600/128, about 4.79.
     */
    private static void drawFocusRing() {
        if (GameState.dimTime > 0) {
            int size = GameState.dimTime * 4 * 300 / 1600;
            int lane = GameState.focusLane();
            float x = worldZ(GameState.lanes[lane][4]);
            float z = worldDepth(GameState.lanes[lane][5]);
            aimNode.useWorldTransform = false;
            aimNode.setIdentity();
            aimNode.postTranslate(x, 0.0F, z);
            aimNode.postScale(0.1F + size * 0.0078125F, 1.0F, 0.1F + size * 0.0078125F);
            aimNode.render2();
        }
    }

    /**
     * Allocates a fresh 15 by 15 grid, dropping any particles held in the old one.
     */
    private static final void initGrid() {
        gridCells = new int[15][15];
        clearGrid();
    }

    private static final void clearGrid() {
        for (int row = 0; row < 15; ++row) {
            for (int column = 0; column < 15; ++column) {
                gridCells[row][column] = 0;
            }
        }
    }

    /**
     * Fills up to count free slots (lives at or below 0), giving each the same origin, baseType
     * lives and a fresh start for the kind. If fewer slots are free, fewer particles spawn.
     */
    public static final void spawnParticle(int kind, int x, int y, int z, int count, int baseType) {
        int firstFree = -1;
        int remaining = count;

        for (int slot = 0; slot < 15; ++slot) {
            if (gridCells[slot][10] <= 0) {
                --remaining;
                if (firstFree == -1) {
                    firstFree = slot;
                }

                gridCells[slot][12] = x;
                gridCells[slot][13] = y;
                gridCells[slot][14] = z;
                gridCells[slot][10] = baseType;
                initParticle(slot, kind);
            }

            if (remaining <= 0) {
                break;
            }
        }
    }

    /**
     * Velocity gains acceleration*dt, and position gains the velocity from before that step. When
     * life goes negative the slot loses a life and restarts as the same type, so baseType n plays
     * n lifetimes, and the last restart leaves the slot inactive.
     */
    public static final void updateGrid(int dt) {
        for (int slot = 0; slot < 15; ++slot) {
            int[] cell = gridCells[slot];
            if (cell[10] > 0) {
                int vx = cell[3];
                int vy = cell[4];
                int vz = cell[5];
                cell[3] += cell[6] * dt;
                cell[4] += cell[7] * dt;
                cell[5] += cell[8] * dt;
                cell[0] += vx * dt;
                cell[1] += vy * dt;
                cell[2] += vz * dt;
                cell[9] -= dt;
                if (cell[9] < 0) {
                    cell[10]--;
                    initParticle(slot, cell[11]);
                }
            }
        }
    }

    /**
     * Resets one slot for its kind. The 3D kinds (0, 1, 4 and 6 to 8) start at the origin, and
     * drawGrid scales their offsets by 15/65536. The 2D kinds (2, 3 and 5) start at a random place
     * given in 1/65536 of the screen and drift vertically, kind 5 at half speed. Unknown kinds
     * keep their previous values.
     */
    public static final void initParticle(int offset, int type) {
        gridCells[offset][11] = type;
        int lane = 0;
        int kind = type & 255;
        switch (kind) {
            case 0: {
                gridCells[offset][0] = 0;
                gridCells[offset][1] = 0;
                gridCells[offset][2] = 0;
                // Kind 0 bursts outward at a random angle and speed, starts with an upward speed
                // capped at 14000, and is pulled down by an acceleration of -30.
                int angle = GameState.nextRandom() % 512;
                int speed = GameState.nextRandom() % 3000;
                gridCells[offset][3] = GameState.cos(angle) * speed >> 12;
                gridCells[offset][4] = Math.min(6000 + Math.abs(GameState.sin(angle) * speed * 6 >> 12), 14000);
                gridCells[offset][5] = GameState.sin(angle) * speed >> 12;
                gridCells[offset][6] = 0;
                gridCells[offset][7] = -30;
                gridCells[offset][8] = 0;
                gridCells[offset][9] = 500 + GameState.nextRandom() % 500;
                break;
            }

            case 1:
                gridCells[offset][0] = 0;
                gridCells[offset][1] = 0;
                gridCells[offset][2] = 0;
                gridCells[offset][3] = 0;
                gridCells[offset][4] = 0;
                gridCells[offset][5] = 0;
                gridCells[offset][6] = 0;
                gridCells[offset][7] = 0;
                gridCells[offset][8] = 0;
                gridCells[offset][9] = 400;
                break;

            case 2:
                gridCells[offset][0] = GameState.nextRandom() % 65536;
                gridCells[offset][1] = 65536 + GameState.nextRandom() % 65536;
                gridCells[offset][2] = 0;
                gridCells[offset][3] = 0;
                gridCells[offset][4] = -100 - Math.abs(GameState.nextRandom() % 100);
                gridCells[offset][5] = 0;
                gridCells[offset][6] = 0;
                gridCells[offset][7] = 0;
                gridCells[offset][8] = 0;
                gridCells[offset][9] = 1000 + GameState.nextRandom() % 500;
                break;

            case 3:
                gridCells[offset][0] = GameState.nextRandom() % 65536;
                gridCells[offset][1] = 0 - GameState.nextRandom() % 65536;
                gridCells[offset][2] = 0;
                gridCells[offset][3] = 0;
                gridCells[offset][4] = 100 + Math.abs(GameState.nextRandom() % 100);
                gridCells[offset][5] = 0;
                gridCells[offset][6] = 0;
                gridCells[offset][7] = 0;
                gridCells[offset][8] = 0;
                gridCells[offset][9] = 1000 + GameState.nextRandom() % 500;
                break;

            case 4:
                gridCells[offset][0] = 0;
                gridCells[offset][1] = 0;
                gridCells[offset][2] = 0;
                gridCells[offset][3] = 0;
                gridCells[offset][4] = 0;
                gridCells[offset][5] = 0;
                gridCells[offset][6] = 0;
                gridCells[offset][7] = 0;
                gridCells[offset][8] = 0;
                gridCells[offset][9] = 200;
                break;

            case 5:
                gridCells[offset][0] = GameState.nextRandom() % 65536;
                gridCells[offset][1] = 65536 + GameState.nextRandom() % 65536;
                gridCells[offset][2] = 0;
                gridCells[offset][3] = 0;
                gridCells[offset][4] = (-100 - Math.abs(GameState.nextRandom() % 100)) / 2;
                gridCells[offset][5] = 0;
                gridCells[offset][6] = 0;
                gridCells[offset][7] = 0;
                gridCells[offset][8] = 0;
                gridCells[offset][9] = 1000 + GameState.nextRandom() % 500;
                break;

            // Kinds 8, 7 and 6 fall through to the same code with lanes 2, 1 and 0, and drift
            // against that lane's entries [6] and [7] plus a random spread.
            case 8:
                lane = 2;
            case 7:
                lane = kind == 8 ? lane : 1;
            case 6: {
                gridCells[offset][0] = 0;
                gridCells[offset][1] = 0;
                gridCells[offset][2] = 0;
                int angle = GameState.nextRandom() % 512;
                int speed = GameState.nextRandom() % 3000;
                int driftX = -GameState.lanes[lane][6];
                int driftZ = -GameState.lanes[lane][7];
                gridCells[offset][3] = driftX + (GameState.cos(angle) * speed >> 12);
                gridCells[offset][4] = 0;
                gridCells[offset][5] = driftZ + (GameState.sin(angle) * speed >> 12);
                gridCells[offset][6] = 0;
                gridCells[offset][7] = 0;
                gridCells[offset][8] = 0;
                gridCells[offset][9] = 350 + GameState.nextRandom() % 350;
                break;
            }

            default:
                break;
        }
    }

    /**
     * pitch and roll are divided by 150 before use; the node is scaled, then rotated about x, then
     * z, then y.
     */
    public static final void placeSpark(float x, float y, float z, float scale, float pitch, float roll) {
        float pitchTurns = pitch / 150.0F;
        float rollTurns = roll / 150.0F;
        sparkNode.setIdentity();
        sparkNode.postTranslate(x, y, z);
        sparkNode.postScale(scale, scale, scale);
        sparkNode.postRotate(pitchTurns, 1.0F, 0.0F, 0.0F);
        sparkNode.postRotate(rollTurns, 0.0F, 0.0F, 1.0F);
        sparkNode.postRotate(rollTurns - pitchTurns, 0.0F, 1.0F, 0.0F);
        sparkNode.render2();
    }

    /**
     * Renders the backdrop first, then each live 3D particle at its origin plus offset*15/65536.
     * Kind 0 sparks are white and shrink as life runs out, kind 1 draws a growing status ring
     * (size 0 to 256 over 400 ms), and kinds 6 to 8 fade from orange (255, 64, 0) to yellow.
     */
    public static final void drawGrid() {
        backdrop.render2();
        for (int slot = 0; slot < 15; ++slot) {
            if (gridCells[slot][10] > 0) {
                int x = gridCells[slot][12] + (gridCells[slot][0] * 15 >> 16);
                int y = gridCells[slot][13] + (gridCells[slot][1] * 15 >> 16);
                int z = gridCells[slot][14] + (gridCells[slot][2] * 15 >> 16);
                int life = gridCells[slot][9];
                int kind = gridCells[slot][11] & 255;
                if (kind == 0) {
                    sparkNode.setColor(16777215);
                    placeSpark(x, y, z, 0.5F + life / 1000.0F * 2.0F, (0.3F + (life + slot * 100) * 5000 / 100000.0F) / 2.0F, (2 * life + slot * 100 + gridCells[slot][12]) * 5000 / 100000.0F);
                } else if (kind == 1) {
                    placeCursor(x, y, z, (400 - gridCells[slot][9]) * 256 / 400);
                } else if (kind == 6 || kind == 7 || kind == 8) {
                    int endColor = 16776960;
                    int endRed = (endColor & 0xff0000) >> 16;
                    int endGreen = (endColor & 0xff00) >> 8;
                    int endBlue = endColor & 0xff;
                    int startRed = 255;
                    int startGreen = 64;
                    int startBlue = 0;
                    // The colour stays orange for the first 350 ms of a 700 ms life and then moves
                    // to yellow: life 175 means age 525 and progress 175, giving green 64 +
                    // 191*175/350 = 159.
                    int age = 700 - life;
                    int progress = Math.max(age - 350, 0);
                    int red = startRed + (endRed - startRed) * progress / 350;
                    int green = startGreen + (endGreen - startGreen) * progress / 350;
                    int blue = startBlue + (endBlue - startBlue) * progress / 350;
                    sparkNode.setColor(red << 16 | green << 8 | blue);
                    placeSpark(x, y, z, 0.2F + life / 1000.0F * 2.0F, (0.3F + (life + slot * 100) * 5000 / 100000.0F) / 2.0F, (2 * life + slot * 100 + gridCells[slot][12]) * 5000 / 100000.0F);
                }
            }
        }
    }

    public static final void drawSkyA(Graphics g) {
        // The sky camera circles with skyTime at different rates for eye and target, and the
        // texture scrolls 32 units per second, wrapping every 25600 ms.
        Renderer3D.lookAt(GameState.sin(skyTime / 11) * 1000 >> 12, 4000.0F, GameState.cos(skyTime / 11) * 1000 >> 12, GameState.sin(skyTime / 13) * 500 >> 12, 0.0F, GameState.cos(skyTime / 21) * 500 >> 12, 0.0F, 1.0F, 0.0F);
        overlayNode.setIdentity();
        overlayNode.scrollTexture(0, skyTime % 25600 * 32 / 1000);
        int shade = 0;
        overlayNode.setColor(shade << 16 | shade << 8 | shade);
        overlayNode.setTexture(overlayTextures[0]);
        overlayNode.render2();
    }

    public static final void drawSkyB(int time) {
        // Fixed camera looking down; texture 5 scrolls with the given time and wraps every 12800
        // ms.
        Renderer3D.lookAt(0.0F, 4000.0F, 0.0F, 0.0F, 0.0F, -400.0F, 0.0F, 1.0F, 0.0F);
        overlayNode.setIdentity();
        overlayNode.scrollTexture(0, time % 12800 * 32 / 1000);
        int shade = 0;
        overlayNode.setColor(shade << 16 | shade << 8 | shade);
        overlayNode.setTexture(overlayTextures[5]);
        overlayNode.render2();
    }

    public static final void addSky(int dt) {
        skyTime += dt;
    }

    /**
     * Draws the 2D particle kinds 2, 3 and 5 as bomb sprites. Offsets are in 65536ths of the
     * screen size, so an x offset of 32768 lands half a screen width from the origin.
     */
    public static final void drawGridIcons(Graphics g) {
        for (int slot = 0; slot < 15; ++slot) {
            if (gridCells[slot][10] > 0) {
                int x = gridCells[slot][12] + (gridCells[slot][0] * screenWidth >> 16);
                int y = gridCells[slot][13] + (gridCells[slot][1] * screenHeight >> 16);
                int kind = gridCells[slot][11] & 255;
                if (kind == 3 || kind == 2 || kind == 5) {
                    bombSprite.draw(g, x, y);
                }
            }
        }
    }

    /**
     * time is in ms. Each layer is drawn between its start and end seconds and grows from 0 to
     * full size over its grow time, so layer 0 at 1.1 s has scale (1.1 - 0.6)/1.0 = 0.5. Its
     * colour moves from the palette start toward the end in quarters of stageIndex % 5. The light
     * view is set first and the game camera is restored at the end.
     */
    public static void drawAnimals(int time) {
        float seconds = 1.0F * time / 1000.0F;
        applyLight();

        for (int layer = 0; layer < zoomOrder.length; ++layer) {
            if (seconds >= zoomTiming[layer][0] && seconds < zoomTiming[layer][1]) {
                float scale = Math.max(0.0F, Math.min(zoomTiming[layer][2] < 0.01 ? 1.0F : (seconds - zoomTiming[layer][0]) / zoomTiming[layer][2], 1.0F));
                int texture = zoomOrder[layer];
                overlayNode.setIdentity();
                overlayNode.postTranslate(worldX(10), -4000.0F, worldY(8));
                overlayNode.postScale(scale, scale, scale);
                int step = GameState.stageIndex % 5;
                int fromColor = palette[texture][0];
                int toColor = palette[texture][1];
                int fromRed = fromColor >> 16;
                int fromGreen = (fromColor & 0xff00) >> 8;
                int fromBlue = fromColor & 0xff;
                int toRed = toColor >> 16;
                int toGreen = (toColor & 0xff00) >> 8;
                int toBlue = toColor & 0xff;
                int red = fromRed + (toRed - fromRed) * step / 4;
                int green = fromGreen + (toGreen - fromGreen) * step / 4;
                int blue = fromBlue + (toBlue - fromBlue) * step / 4;
                overlayNode.setColor(red << 16 | green << 8 | blue);
                overlayNode.setTexture(overlayTextures[texture]);
                overlayNode.scrollTexture(0, time * 64 / 1000);
                overlayNode.render2();
            }
        }

        applyCamera();
    }

    /**
     * Scales the backdrop about x = worldX(20) by translating, scaling and translating back; depth
     * is scaled 1.02 times the width.
     */
    public static void drawTrack(float width, boolean enabled) {
        int topColor = 16776991;
        float depthRatio = 1.02F;
        int bottomColor = 6781706;
        backdrop.setIdentity();
        backdrop.postTranslate(worldX(20), 0.0F, 0.0F);
        backdrop.postScale(width, 1.0F, depthRatio * width);
        backdrop.postTranslate(-worldX(20), 0.0F, 0.0F);
        backdrop.setGradient(blendRgb(topColor, 16777215, cooldowns[0] * 256 / 300), blendRgb(topColor, 16777215, cooldowns[1] * 256 / 300), blendRgb(topColor, 16777215, cooldowns[2] * 256 / 300), blendRgb(topColor, 16777215, cooldowns[3] * 256 / 300), bottomColor);
        backdrop.setEnabled(enabled);
    }

    /**
     * Spawns three kind-0 particles with one life each at the given point.
     */
    public static void spawnPair(int x, int y, int z) {
        spawnParticle(0, x, y, z, 3, 1);
    }

    public static void drawNothing(Graphics g) {

    }

    public static void noop2() {

    }
}
