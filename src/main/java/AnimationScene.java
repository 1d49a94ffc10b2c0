/*
 * Plays a scripted cutscene of about 25 seconds. start loads 26 keyframe paths and a camera path
 * from resources, rescales them into world coordinates and prepares nodes, a title image and
 * music, so it must run before update or paint. update advances a millisecond clock, slowed to a
 * third in two windows and jumped over one gap, and from it drives camera shake, spark spawning
 * and timed cooldown events. It returns -2 once the clock reaches 25000. paint turns the clock
 * into seconds, moves the camera along a Catmull-Rom spline and draws each tracked object from its
 * interpolated path, then flashes, cursors, overlay, title and letterbox bars, with interpolate
 * handing its result back through the shared x, y, z and qx..qw fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public class AnimationScene {
    /**
     * Scene clock in milliseconds that every timing check reads; update can jump it forward.
     */
    private int sceneTime;
    /**
     * Advances by the same steps as sceneTime but is never jumped, and start does not reset it; it
     * is passed to drawAnimals.
     */
    private int totalTime;
    /**
     * Second at which each marker starts exploding, indexed by marker = track - 2, so its 24
     * entries match the 24 marker tracks 2..25.
     */
    private static final float[] EXPLODE_TIMES = {9.43F, 8.99F, 9.04F, 17.36F, 17.36F, 8.83F, 8.81F, 9.01F, 8.67F, 10.18F, 10.31F,
            7.36F, 9.72F, 9.67F, 9.56F, 9.53F, 10.24F, 9.56F, 11.28F, 9.93F, 10.0F, 10.07F, 10.68F, 10.62F};
    // pairs of (scene time in ms, event id)
    private static final int[] EVENTS = {8430, 0, 8900, 0, 9300, 2, 9860, 2, 11200, 1, 15570, 0};
    // pairs of (start, end) in ms during which the camera shakes
    private static final int[] SHAKE_RANGES = {3500, 3780, 14250, 14500};
    /**
     * Even index into EVENTS; update fires at most one event per call and then moves on by 2.
     */
    private int nextEvent = 0;
    // groups of (start, end, x, z)
    private static final float[] CURSOR_KEYS = {14.25F, 14.9F, 1000.0F, 1800.0F, 3.5F, 4.5F, 790.0F, 1900.0F};
    // groups of (start, end, x, y, z, scale)
    float[] flashKeys = {2.9F, 3.4F, 10887.996F, 486.42352F, -5099.3315F, 0.3F, 12.85F, 13.45F, -997.2001F, 5117.213F, 40.731F,
            0.3F, 13.0F, 13.65F, 3997.2002F, 5117.213F, 3040.731F, 0.1F};
    /**
     * One flag per marker so that spawnPair runs only on the first frame of its explosion.
     */
    private boolean[] exploded;
    /**
     * One keyframe array per track, laid out as x, y, z per point, plus w, qx, qy, qz when the
     * track is rotated (stride 7 instead of 3).
     */
    private float[][] paths;
    private float[] cameraPath;
    private TileSprite markerSprite;
    private ModelNode flashNode;
    private ModelNode overlayNode;
    private MeshData titleImage;
    private Transform savedProjection;
    // pairs of (object type, path resource id)
    private static final int[] TRACKS = {0, 65544, 1, 65543, 2, 65545, 2, 65546, 2, 65547, 2, 65548, 2, 65549, 2, 65550, 2,
            65551, 2, 65552, 2, 65553, 2, 65554, 2, 65555, 2, 65556, 2, 65557, 2, 65558, 2, 65559, 2, 65560, 2, 65561,
            2, 65562, 2, 65563, 2, 65564, 2, 65565, 2, 65566, 2, 65567, 2, 131072};
    private int sparkCount;
    /**
     * Each row holds a spark's launch x, height, depth and the wing angle it inherits.
     */
    private float[][] sparks = new float[80][4];
    /**
     * Written by drawLaunch during paint and read by spawnSparks during update, so sparks take the
     * angle of the most recently drawn wing on their side.
     */
    private float[] wingAngles = new float[2];
    private boolean active = true;
    /**
     * Normalised quaternion from the last rotated call to interpolate.
     */
    private float qx;
    private float qy;
    private float qz;
    private float qw;
    /**
     * Position from the last call to interpolate; y is the path's second component and z its
     * third, and callers swap them when building transforms.
     */
    private float x;
    private float y;
    private float z;
    /**
     * Shared output of evaluateSpline, read right after each call.
     */
    private static float[] splineResult = new float[6];

    public void start() {
        sceneTime = 0;
        sparkCount = 0;
        nextEvent = 0;
        GameState.bAnimationState = 5;
        GameState.animationStep = 1;
        paths = new float[26][];
        for (int track = 0; track < 26; track++) {
            // Types 1 and 2 carry rotations (stride 7), while type 0 stores positions only.
            boolean rotated = TRACKS[2 * track] != 0;
            paths[track] = loadPath(TRACKS[2 * track + 1], rotated);
            transformPath(paths[track], rotated);
        }
        markerSprite = new TileSprite();
        markerSprite.setVariant(2, 15);
        SceneRenderer.turretBaseNode.applyDepthState();
        Renderer3D.defaultFov = 75.0F;
        Renderer3D.setFieldOfView(Renderer3D.defaultFov);
        cameraPath = loadCameraPath(131073, 131074);
        // Places the camera before the first paint.
        updateCamera(0.01F);
        overlayNode = new ModelNode();
        // A single 200 by 200 quad centred on the origin.
        overlayNode.buildQuads(new int[][]{{-100, -100, 200, 200}});
        savedProjection = new Transform();
        overlayNode.initTextured(262229);
        flashNode = new ModelNode(131095);
        // One flag per marker, cleared on every start.
        exploded = new boolean[24];
        titleImage = new MeshData(ImageLoader.loadResources(new int[]{196659}), true);
        Engine.stopMusic();
        Engine.playMusic(14, 0);
    }

    public void stop() {
        // Undoes the depth state that start applied to the same node.
        SceneRenderer.turretBaseNode.disableDepthState();
    }

    // merges a position path and a target path into groups of six values
    private float[] loadCameraPath(int positionId, int targetId) {
        // The point count comes from the position path, and the target path is read at the same
        // indices, so it needs at least as many points.
        float[] positions = loadPath(positionId, false);
        transformPath(positions, false);
        int count = positions.length / 3;
        float[] combined = new float[6 * count];
        for (int point = 0; point < count; point++) {
            combined[6 * point] = positions[point * 3];
            combined[6 * point + 1] = positions[point * 3 + 1];
            combined[6 * point + 2] = positions[point * 3 + 2];
        }
        float[] targets = loadPath(targetId, false);
        transformPath(targets, false);
        for (int point = 0; point < count; point++) {
            combined[6 * point + 3] = targets[point * 3];
            combined[6 * point + 4] = targets[point * 3 + 1];
            combined[6 * point + 5] = targets[point * 3 + 2];
        }
        return combined;
    }

    /**
     * Returns -1 while the scene runs and -2 once sceneTime reaches 25000; when inactive it
     * returns -1 without advancing anything.
     */
    public int update(int delta) {
        if (!active) {
            return -1;
        }
        // Integer division, so a 40 ms frame advances the scene by 13 ms in slow motion.
        int step = isSlowMotion() ? delta / 3 : delta;
        sceneTime += step;
        totalTime += step;
        // skip over this part of the timeline
        if (sceneTime > 12480 && sceneTime < 12840) {
            // For example 12500 ms becomes 12840; totalTime is not jumped.
            sceneTime = 12840;
        }
        // These run after the clock moves, so they see the new sceneTime.
        updateShake();
        spawnSparks();
        updateEvents(step);
        SceneRenderer.update(step);
        return sceneTime >= 25000 ? -2 : -1;
    }

    private boolean isSlowMotion() {
        // Slow motion covers 3.5–4.25 s and 19.1–20.2 s.
        return sceneTime >= 3500 && sceneTime < 4250 || sceneTime >= 19100 && sceneTime < 20200;
    }

    private void updateShake() {
        for (int range = 0; range < SHAKE_RANGES.length >> 1; range++) {
            if (sceneTime >= SHAKE_RANGES[range << 1] && sceneTime < SHAKE_RANGES[(range << 1) + 1]) {
                // Strength starts at 500 on the range's first millisecond and falls by one per
                // millisecond; at 3600 ms it is 400, so a random term of 500 gives an offset of
                // 500 * 400 / 10000 = 20.
                int strength = SHAKE_RANGES[range << 1] + 500 - sceneTime;
                SceneRenderer.shakeX = (GameState.nextRandom() % 2000 - 1000) * strength / 10000.0F;
                SceneRenderer.shakeY = (GameState.nextRandom() % 2000 - 1000) * strength / 10000.0F;
            }
        }
    }

    private void updateEvents(int delta) {
        // Every cooldown counts down by the scene step and stops at zero.
        for (int timer = 0; timer < SceneRenderer.cooldowns.length; timer++) {
            SceneRenderer.cooldowns[timer] = Math.max(0, SceneRenderer.cooldowns[timer] - delta);
        }
        if (nextEvent >= EVENTS.length) {
            return;
        }
        // Only one event fires per call, so if the clock passes two event times at once the second
        // fires on the next update.
        if (sceneTime >= EVENTS[nextEvent]) {
            SceneRenderer.setCooldown(EVENTS[nextEvent + 1]);
            nextEvent += 2;
        }
    }

    private void updateCamera(float seconds) {
        // Six floats per point at 30 points per second: 4500 floats give 750 points, a 25 second
        // path, and t is clamped to 1 at the end.
        float duration = 1.0F * cameraPath.length / 180.0F;
        evaluateSpline(cameraPath, Math.min(seconds / duration, 1.0F));
        SceneRenderer.camPosX = splineResult[0];
        // The path's third component becomes the vertical axis, so Y and Z are swapped for both
        // position and target.
        SceneRenderer.camPosY = splineResult[2];
        SceneRenderer.camPosZ = splineResult[1];
        SceneRenderer.camTargetX = splineResult[3];
        SceneRenderer.camTargetY = splineResult[5];
        SceneRenderer.camTargetZ = splineResult[4];
    }

    public void paint(Graphics graphics) {
        // Scene time in seconds drives the camera, the paths and every timed effect.
        float seconds = 1.0F * sceneTime / 1000.0F;
        updateCamera(seconds);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        Renderer3D.begin(graphics);
        SceneRenderer.drawAnimals(totalTime);
        if (seconds < 20.4F) {
            // The track is drawn until 20.4 s, and its flag is false from 11.3 s to 13 s.
            SceneRenderer.drawTrack(trackScale(seconds), sceneTime < 11300 || sceneTime > 13000);
        }
        drawCursors(seconds);
        drawFlashes(seconds);
        for (int track = 0; track < 26; track++) {
            drawObject(track, paths[track], seconds);
        }
        SceneRenderer.drawGrid();
        if (seconds < 20.4F) {
            // draw the overlay quad with a parallel projection, then restore the camera
            Renderer3D.camera.getProjection(savedProjection);
            // The perspective projection is saved first and restored after the overlay, so later
            // drawing keeps the scene camera.
            Renderer3D.camera.setParallel(200.0F, 1.0F, 0.0F, 10000.0F);
            Renderer3D.lookAt(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2000.0F, 0.0F, 1.0F, 0.0F);
            overlayNode.useWorldTransform = true;
            overlayNode.setIdentity();
            overlayNode.postTranslate(0.0F, 0.0F, 2000.0F);
            overlayNode.postScale(1.0F, 0.835F, 1.0F);
            overlayNode.render2();
            Renderer3D.camera.setGeneric(savedProjection);
            SceneRenderer.noop2();
        }
        if (seconds >= 19.1F && seconds < 21.05F) {
            float elapsed = seconds - 19.1F;
            float growTime = 1.2999992F;
            SceneRenderer.ghostNode.setIdentity();
            SceneRenderer.ghostNode.useWorldTransform = true;
            SceneRenderer.ghostNode.postTranslate(1020.0F, 720.0F, 1000.0F);
            // Scale grows at 10 per second up to 13 at 1.3 s, then falls at 20 per second, 20 *
            // (1.95 - 1.3) = 13, so it is continuous and reaches zero at 21.05 s.
            float scale = elapsed < growTime ? 10.0F * elapsed : 20.0F * (growTime + 0.65F - elapsed);
            SceneRenderer.ghostNode.postScale(scale, scale, scale);
            SceneRenderer.ghostNode.render2();
        }
        Renderer3D.end(graphics);
        int height = Engine.getHeight();
        if (sceneTime >= 22200) {
            // The title starts just above the screen and slides down one pixel per 2 ms until
            // centred: with height 320 and image height 100 it stops at 110, which happens at
            // 22620 ms.
            int top = Math.min((height - titleImage.getHeight()) / 2, (sceneTime - 22200) / 2 - titleImage.getHeight());
            // Subtraction binds tighter than the shift, so this is half the free width plus the
            // image offset.
            int left = (Engine.getWidth() - titleImage.getWidth() >> 1) + titleImage.getOffsetX();
            if (sceneTime >= 22600 && sceneTime < 23000) {
                // From 22600 ms to 23000 ms the title is jittered by a few pixels in each
                // direction.
                left += GameState.nextRandom() % 6 - 3;
                top += GameState.nextRandom() % 6 - 3;
            }
            titleImage.draw(graphics, left, top);
        }
        // letterbox bars that shrink away at the end
        int barHeight = height / 12;
        // Bars start at a twelfth of the height and lose a pixel every 20 ms after 22800 ms; at
        // height 320 the 26 px bars are gone by 23320 ms.
        if (sceneTime >= 22800) {
            barHeight = Math.max(0, barHeight - (sceneTime - 22800) / 20);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.getWidth(), barHeight);
        graphics.fillRect(0, Engine.getHeight() - barHeight, Engine.getWidth(), barHeight);
    }

    private float trackScale(float seconds) {
        // The scale peaks at 1.2 near 0.73 s, then settles at 1.2 * sin(2.152) which is about 1.0
        // from 1 s on.
        return 1.2F * (float) Math.sin(2.151990975199149 * Math.min(seconds, 1.0F));
    }

    private void drawCursors(float seconds) {
        for (int key = 0; key < CURSOR_KEYS.length; key += 4) {
            if (seconds >= CURSOR_KEYS[key + 0] && seconds < CURSOR_KEYS[key + 1]) {
                float elapsed = seconds - CURSOR_KEYS[key + 0];
                // The last argument grows by 1536 per second of the key's window, e.g. 768 after
                // half a second.
                SceneRenderer.placeCursor(CURSOR_KEYS[key + 2], 0.0F, CURSOR_KEYS[key + 3], (int) (elapsed * 6.0F * 256.0F));
            }
        }
    }

    private void drawFlashes(float seconds) {
        for (int key = 0; key < flashKeys.length; key += 6) {
            if (seconds >= flashKeys[key + 0] && seconds < flashKeys[key + 1]) {
                float elapsed = seconds - flashKeys[key + 0];
                float duration = flashKeys[key + 1] - flashKeys[key + 0];
                // Scale follows half a sine over the key's window, from zero to its peak value at
                // the midpoint and back, e.g. 0.3 at 3.15 s for the first key.
                float scale = flashKeys[key + 5] * (float) Math.sin(3.141592653589793 * elapsed / duration);
                flashNode.setIdentity();
                flashNode.useWorldTransform = true;
                flashNode.angle = 45.0F;
                flashNode.postTranslate(flashKeys[key + 2], flashKeys[key + 3], flashKeys[key + 4]);
                flashNode.postScale(scale, scale, scale);
                flashNode.render2();
            }
        }
    }

    private void drawObject(int track, float[] path, float time) {
        // Type 0 and type 1 objects vanish at 20.4 s, and markers are hidden only from 20.4 s to
        // 20.7 s.
        int type = TRACKS[2 * track];
        if (type != 2 && time >= 20.4F) {
            return;
        }
        if (type == 2 && time >= 20.4F && time < 20.7F) {
            return;
        }
        // Meaningful only for markers, tracks 2..25, giving indices 0..23 into EXPLODE_TIMES and
        // exploded; frameFor gets marker + 1.
        int marker = track - 2;
        float realTime = time;
        ModelNode node = null;
        switch (type) {
            case 0:
                node = SceneRenderer.radarNode;
                node.useWorldTransform = true;
                break;
            case 1:
                node = SceneRenderer.turretNode;
                break;
            case 2:
                node = markerSprite;
                ((TileSprite) node).setFrame(frameFor(marker + 1, time));
                node.setColor(16777215);
                // markers stay in place while they explode
                if (time > 7.0F && time < 12.0F) {
                    // Only the path lookup is frozen; realTime keeps the real value for the
                    // explosion timing below.
                    time = 7.0F;
                }
                break;
            default:
                break;
        }
        // The type 0 path holds 30 points per second, the others 10; at 2.35 s a marker has frame
        // 23.5, so points 23 and 24 are blended half and half.
        float frame = (type == 0 ? 30.0F : 10.0F) * time;
        int stride = type != 0 ? 7 : 3;
        int from = (int) frame;
        int to = from + 1;
        float blend = frame - from;
        // Past the end, both indices hold the last point: a 50 point rotated path (350 floats) at
        // from 49 gives 51 * 7 = 357 > 350, so from and to become 49.
        if ((from + 2) * stride > path.length) {
            from = to = path.length / stride - 1;
        }
        interpolate(path, from, to, blend, type != 0);
        if (node != null) {
            node.setIdentity();
            // The path's third component is used as the vertical axis.
            node.postTranslate(x, z, y);
            if (type != 0) {
                // The quaternion axes are swapped to match the swapped position axes.
                node.postRotateQuat(qx, qz, -qy, qw);
            }
            if (type == 2) {
                node.postTranslate(0.0F, 100.0F, 0.0F);
                if (realTime > 7.0F && realTime < 12.0F) {
                    // Each marker explodes for 0.2 s from its time; after that window, and until
                    // 12 s, it is not drawn at all.
                    if (realTime >= EXPLODE_TIMES[marker] && realTime < EXPLODE_TIMES[marker] + 0.2F) {
                        if (!exploded[marker]) {
                            SceneRenderer.spawnPair((int) x, 100, (int) y);
                            exploded[marker] = true;
                        }
                        // Brightness fades by 380 per second, e.g. 217 after 0.1 s and about 179
                        // at the end of the window.
                        int shade = 255 - (int) ((realTime - EXPLODE_TIMES[marker]) * 380.0F);
                        node.setColor(shade << 16 | shade << 8 | shade);
                        node.setAppearance(SceneRenderer.plainAppearance);
                    } else if (realTime >= EXPLODE_TIMES[marker] + 0.2F) {
                        return;
                    }
                }
            }
            node.render2();
            // Ground pieces are drawn only while the object lies inside the field shrunk by this
            // margin on every side.
            float margin = SceneRenderer.horizonOffset();
            if (x >= margin && x <= SceneRenderer.worldX(20) - margin && y >= margin && y <= SceneRenderer.worldY(17) - margin) {
                if (type == 0) {
                    ModelNode dot = SceneRenderer.radarDotNode;
                    dot.setIdentity();
                    dot.postTranslate(x, -50.0F, y);
                    dot.postScale(0.8F, 0.8F, 0.8F);
                    dot.render2();
                }
                if (type == 1) {
                    ModelNode base = SceneRenderer.turretBaseNode;
                    base.setIdentity();
                    base.postTranslate(x, -50.0F, y + 100.0F);
                    base.postRotateQuat(qx, 0.0F, qy, qw);
                    base.render2();
                }
            }
            if (type == 0) {
                SceneRenderer.radarBgNode.setIdentity();
                SceneRenderer.radarBgNode.postTranslate(x, z, y);
                SceneRenderer.radarBgNode.useWorldTransform = true;
                SceneRenderer.radarBgNode.render2();
            }
            // The turret draws its launch effects until 12 s; its time is never frozen.
            if (type == 1 && time < 12.0F) {
                drawLaunch(time);
            }
        }
    }

    private int frameFor(int marker, float time) {
        // Three phases choose the frame: before 13 s, 13 s to 20.5 s, and after that; marker here
        // runs from 1 to 24.
        if (time < 13.0F) {
            if (marker >= 10 && marker <= 15) {
                return 9;
            }
            return 8;
        }
        if (time < 20.5F) {
            if (marker <= 8) {
                return 18;
            }
            switch (marker) {
                case 9:
                case 16:
                    return 19;
                case 12:
                case 13:
                case 20:
                case 21:
                    return 6;
                case 17:
                case 24:
                    return 5;
                case 18:
                case 23:
                    return 4;
                default:
                    return 7;
            }
        }
        switch (marker) {
            case 1:
            case 14:
            case 23:
                return 1;
            case 3:
            case 4:
            case 6:
            case 10:
            case 11:
            case 19:
            case 22:
                return 0;
            case 7:
            case 12:
            case 17:
            case 18:
                return 2;
            default:
                return 3;
        }
    }

    private void drawLaunch(float time) {
        // Nothing is drawn before 7.8 s; the hatch, wings and sparks then each follow their own
        // offset from this start.
        float launchTime = time - 7.8F;
        if (launchTime >= 0.0F) {
            ModelNode hatch = SceneRenderer.hatchNode;
            // The hatch opens to full size at 0.5 s and stays open because the argument is clamped
            // there.
            float open = 1.0F * (float) Math.sin(3.141592653589793 * Math.min(launchTime, 0.5F));
            hatch.setIdentity();
            hatch.postTranslate(x, z + 40.0F, y + 100.0F);
            hatch.postScale(1.0F, open, open);
            hatch.postTranslate(0.0F, 0.0F, -30.0F);
            hatch.render2();
            ModelNode wing = SceneRenderer.wingNode;
            float wingTime = launchTime - 0.3F;
            for (int side = 0; side < 2; side++) {
                if (wingTime > 0.0F) {
                    float offset = side == 1 ? 150.0F : -150.0F;
                    // Each wing rocks around plus or minus 0.0625 by a further 0.0625 with a one
                    // second period.
                    float angle = (side == 0 ? 0.0625F : -0.0625F) + 0.0625F * (float) Math.sin(6.283185307179586 * wingTime);
                    // Wing scale peaks at 1.4 at about 0.67 s, then settles at 1.4 * sin(135°)
                    // which is about 0.99 from 1 s on.
                    float scale = 1.4F * (float) Math.sin(2.356194490192345 * Math.min(wingTime, 1.0F));
                    wing.setIdentity();
                    wing.postTranslate(x + offset, z + 60.0F, y + 10.0F);
                    wing.postRotate(angle, 0.0F, 1.0F, 0.0F);
                    wing.postScale(scale, scale, scale);
                    wing.render2();
                    wingAngles[side] = angle;
                }
            }
            for (int spark = 0; spark < sparks.length; spark++) {
                // Spark i is visible for one second from 8.45 + 0.03 i, so spark 79 starts at
                // 10.82 s, and only once spawnSparks has recorded it.
                float startTime = 8.45F + 0.03F * spark;
                if (time > startTime && time < startTime + 1.0F && spark < sparkCount) {
                    float angle = sparks[spark][3];
                    SceneRenderer.trailNode.useWorldTransform = true;
                    SceneRenderer.trailNode.setIdentity();
                    SceneRenderer.trailNode.postTranslate(sparks[spark][0], sparks[spark][1], sparks[spark][2]);
                    SceneRenderer.trailNode.postRotate(angle, 0.0F, 1.0F, 0.0F);
                    // After rotating by its angle, the spark moves 3000 units per second along
                    // negative Z from 120 units out.
                    SceneRenderer.trailNode.postTranslate(0.0F, 0.0F, -3000.0F * (time - startTime) - 120.0F);
                    SceneRenderer.trailNode.postScale(0.2F, 0.2F, 0.2F);
                    SceneRenderer.trailNode.render2();
                }
            }
        }
    }

    // records the launch position of every spark whose start time has passed
    private void spawnSparks() {
        // Because sparkCount <= spark and sparkCount grows in the loop, sparks are recorded once
        // each in index order, and a large clock jump records several from the same turret
        // position.
        float seconds = 1.0F * sceneTime / 1000.0F;
        for (int spark = 0; spark < sparks.length; spark++) {
            if (seconds > 8.45F + 0.03F * spark && sparkCount <= spark) {
                float frame = 10.0F * seconds;
                int from = (int) frame;
                float blend = frame - from;
                float[] path = paths[1];
                // Near the end of the turret path, from is set to the second-last point so that
                // from + 1 stays in range.
                if ((from + 2) * 7 > path.length) {
                    from = path.length / 7 - 2;
                }
                interpolate(path, from, from + 1, blend, true);
                // Even sparks launch from the left wing and odd ones from the right.
                int side = spark % 2 == 0 ? 0 : 1;
                sparks[spark][0] = x + (side == 1 ? 150.0F : -150.0F);
                sparks[spark][1] = z + 80.0F;
                sparks[spark][2] = y + 10.0F;
                sparks[spark][3] = wingAngles[side];
                sparkCount++;
            }
        }
    }

    public void keyEvent(int key, int action) {}

    private float[] loadPath(int resourceId, boolean rotated) {
        float[] values = null;
        // The resource is a little-endian count followed, per point, by three position shorts
        // divided by 10 and, when rotated, four rotation shorts divided by 32000.
        int stride = rotated ? 7 : 3;
        try {
            DataInputStream stream = Engine.openResource(resourceId);
            short count = readShortLE(stream);
            values = new float[count * stride];
            Log.log(new StringBuffer().append("rid ").append(resourceId).append(" anim len: ").append(count).toString());
            for (int point = 0; point < count; point++) {
                for (int component = 0; component < 3; component++) {
                    values[point * stride + component] = readShortLE(stream) / 10.0F;
                }
                if (rotated) {
                    for (int component = 3; component < stride; component++) {
                        values[point * stride + component] = readShortLE(stream) / 32000.0F;
                    }
                }
            }
            stream.close();
        } catch (Throwable e) {
            // On any error the method still returns: null if it failed before allocation,
            // otherwise a partly filled array.
            Log.log(new StringBuffer().append("e: ").append(e).toString());
        }
        return values;
    }

    public static final short readShortLE(DataInputStream stream) throws IOException {
        short value = 0;
        // Low byte first, so bytes 0x34 then 0x12 give 0x1234; the compound assignment narrows to
        // short, so 0xFF, 0xFF gives -1.
        for (int shift = 0; shift < 16; shift += 8) {
            value |= (stream.readByte() & 0xff) << shift;
        }
        return value;
    }

    // scales the path into world units and centres it on the play field
    private void transformPath(float[] path, boolean rotated) {
        // Each position is scaled, the second axis negated, and the first two axes offset to the
        // field centre; a point (10, 5, 2) becomes (111.1 + centerX, -55.6 + centerY, 22.2).
        int stride = rotated ? 7 : 3;
        int count = path.length / stride;
        float scale = 11.111111F;
        float centerX = SceneRenderer.worldX(20) / 2.0F;
        float centerY = SceneRenderer.worldY(17) / 2.0F;
        for (int point = 0; point < count; point++) {
            path[point * stride + 0] *= scale;
            path[point * stride + 1] *= -scale;
            path[point * stride + 2] *= scale;
            path[point * stride + 0] += centerX;
            path[point * stride + 1] += centerY;
            if (rotated) {
                for (int component = 0; component < 4; component++) {
                    float value = path[point * stride + 3 + component];
                    // Rotation components below 0.001 in magnitude are snapped to zero.
                    if (Math.abs(value) < 0.001F) {
                        value = 0.0F;
                    }
                    path[point * stride + 3 + component] = value;
                }
            }
        }
    }

    private static float inverseLength(float a, float b, float c, float d) {
        // Components below 0.0001 in magnitude are dropped before the length is taken; if all four
        // are, the float division gives positive infinity.
        if (Math.abs(a) < 0.0001F) {
            a = 0.0F;
        }
        if (Math.abs(b) < 0.0001F) {
            b = 0.0F;
        }
        if (Math.abs(c) < 0.0001F) {
            c = 0.0F;
        }
        if (Math.abs(d) < 0.0001F) {
            d = 0.0F;
        }
        return 1.0F / (float) Math.sqrt(a * a + b * b + c * c + d * d);
    }

    // linear position and normalised quaternion blend between two path points
    private void interpolate(float[] path, int from, int to, float blend, boolean rotated) {
        // Path rotations are stored as w, x, y, z at offsets 3 to 6.
        float inverse = 1.0F - blend;
        int stride = rotated ? 7 : 3;
        int fromBase = from * stride;
        int toBase = to * stride;
        x = inverse * path[fromBase + 0] + blend * path[toBase + 0];
        y = inverse * path[fromBase + 1] + blend * path[toBase + 1];
        z = inverse * path[fromBase + 2] + blend * path[toBase + 2];
        if (rotated) {
            float fromW = path[fromBase + 3];
            float fromX = path[fromBase + 4];
            float fromY = path[fromBase + 5];
            float fromZ = path[fromBase + 6];
            float toW = path[toBase + 3];
            float toX = path[toBase + 4];
            float toY = path[toBase + 5];
            float toZ = path[toBase + 6];
            // A negative dot product means the two quaternions lie in opposite hemispheres, so the
            // end weight is negated to blend along the shorter arc before normalising.
            if (fromX * toX + fromY * toY + fromZ * toZ + fromW * toW < 0.0F) {
                blend *= -1.0F;
            }
            qw = inverse * fromW + blend * toW;
            qx = inverse * fromX + blend * toX;
            qy = inverse * fromY + blend * toY;
            qz = inverse * fromZ + blend * toZ;
            float norm = inverseLength(qw, qx, qy, qz);
            qw *= norm;
            qx *= norm;
            qy *= norm;
            qz *= norm;
        }
    }

    private void evaluateSpline(float[] points, float t) {
        // Each spline segment needs four consecutive points, so n points give n - 3 segments, and
        // the curve runs from point 1 to point n - 2.
        int segments = points.length / 6 - 3;
        float position = t * segments;
        // Clamping keeps t = 1 on the last segment with frac 1: with 10 points t = 1 gives
        // position 7, index 6 and frac 1, which lands on point 8.
        int index = Math.min((int) position, segments - 1);
        float frac = position - index;
        int offset = index * 6;
        float frac2 = frac * frac;
        int stride = 6;
        for (int component = 0; component < 6; component++) {
            splineResult[component] = catmullRom(points[offset], points[offset + stride], points[offset + 2 * stride],
                    points[offset + 3 * stride], frac, frac2, frac2 * frac);
            offset++;
        }
    }

    public static float catmullRom(float p0, float p1, float p2, float p3, float t, float t2, float t3) {
        // Uniform Catmull-Rom: t = 0 yields p1 and t = 1 yields p2, with tangents taken from the
        // neighbouring points.
        return 0.5F * (2.0F * p1 + (-p0 + p2) * t + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * t2
                + (-p0 + 3.0F * p1 - 3.0F * p2 + p3) * t3);
    }
}
