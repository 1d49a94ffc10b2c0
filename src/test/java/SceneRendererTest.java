/*
 * Runs the renderer against the emulator and the M3G stubs, whose Graphics3D draws nothing, so the
 * checks rest on 2D pixels, tile vertex arrays, projected coordinates and SceneRenderer's private
 * sprite queue read by reflection. Support.screens builds the program's screens and loads the
 * renderer once per JVM, so the tests share that state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneRendererTest {
    @Test
    public void theGameScreenRendersEveryFrame() throws Exception {
        WallScreen screens = Support.screens();
        Image screen = Image.createImage(Engine.getWidth(), Engine.getHeight());
        Graphics g = screen.getGraphics();
        screens.onMenuAction(0, 4);
        screens.onMenuAction(0, 10);
        screens.onScreenTransition(31, 0);
        screens.setState(0, 31, null);
        screens.handleKey(31, 53, 0);
        // Two hundred 25 ms updates, five seconds of game time, each followed by a paint of screen
        // 31.
        for (int frame = 0; frame < 200; frame++) {
            GameState.update(25);
            screens.paintState(31, g);
        }
        assertEquals(GameState.PH_PLAY, GameState.phase);
        // the sky bands of the current theme fill the screen behind the 3D pass
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, Engine.getHeight() - 1, 1, 1);
        // A new mutable image starts white, so any other colour in the bottom row shows that the
        // 2D pass painted it.
        assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFFFF);
    }

    @Test
    public void trackTilesHaveTheirSizeAndFollowTheFrame() {
        Support.init();
        SceneRenderer.loadAppearances();
        TileSprite large = new TileSprite();
        large.setVariant(2, 7);
        // the top face's first corner: half width, thickness, half depth of the largest brick
        assertArrayEquals(new short[] {-100, 100, -150}, new short[] {large.positions[0], large.positions[1], large.positions[2]});
        TileSprite small = new TileSprite();
        small.setVariant(0, 0);
        // Variant 0's corner is half of variant 2's on every axis.
        assertArrayEquals(new short[] {-50, 50, -75}, new short[] {small.positions[0], small.positions[1], small.positions[2]});
        // setFrame moves a built tile from its frame to another, as building it there would
        TileSprite moved = new TileSprite();
        moved.setVariant(0, 5);
        moved.setFrame(12);
        TileSprite built = new TileSprite();
        built.setVariant(0, 12);
        for (int i = 0; i < 2 * 14; i++) {
            assertEquals(built.texCoords[i], moved.texCoords[i]);
        }
    }

    @Test
    public void pointsOnOneLineOfSightProjectToOnePixel() {
        Support.screens();
        Renderer3D.lookAt(0, 0, 1000, 0, 0, 0, 0, 1, 0);
        // From the eye at (0, 0, 1000), adding twice (100, 50, -1000) gives (200, 100, -1000), so
        // both points lie on one ray and must project to the same x and y.
        float[] near = {100, 50, 0, 1};
        float[] far = {200, 100, -1000, 1};
        Renderer3D.project(near);
        Renderer3D.project(far);
        assertEquals(near[0], far[0], 0.01);
        assertEquals(near[1], far[1], 0.01);
    }

    @Test
    public void aShockwaveLiftsEachBrickByItsOwnRiseOnly() throws Exception {
        GameStatePlayTest.screens = Support.screens();
        GameStatePlayTest.start(4, 10);
        GameState.dimTime = 800;
        GameStatePlayTest.screens.paintState(31, Image.createImage(Engine.getWidth(), Engine.getHeight()).getGraphics());
        int[] sprites = (int[]) Support.field(SceneRenderer.class, "spriteBuffer").get(null);
        int count = Support.field(SceneRenderer.class, "spriteCount").getInt(null);
        // frame, x, y, z, row per queued brick; rows 0, 1, 2 rest at 100, 75, 50 and a wave adds up to 20
        int[] rest = {100, 75, 50};
        int risen = 0;
        for (int i = 0; i < count; i += 5) {
            // Each entry's y less its row's rest height is the wave's lift, which must lie in
            // 0..20; more than one lifted brick shows the wave reaches several.
            int rise = sprites[i + 2] - rest[sprites[i + 4]];
            assertTrue(rise >= 0 && rise <= 20);
            risen += rise > 0 ? 1 : 0;
        }
        assertTrue(risen > 1);
    }
}
