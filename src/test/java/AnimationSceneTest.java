/*
 * Runs the intro scene (screen 37) to its end, and also ends it early with the skip key. The
 * scene's private sceneTime field is read by reflection to check that the timeline ends at 25000
 * ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class AnimationSceneTest {
    private WallScreen screens;

    @Before
    public void loadIntro() {
        screens = Support.screens();
        screens.setState(0, 37, null);
    }

    @Test
    public void theTimelineEndsAt25Seconds() throws Exception {
        AnimationScene intro = WallScreen.gameScreen;
        Graphics g = Image.createImage(Engine.getWidth(), Engine.getHeight()).getGraphics();
        Field sceneTime = AnimationScene.class.getDeclaredField("sceneTime");
        sceneTime.setAccessible(true);
        int result, before;
        do {
            before = sceneTime.getInt(intro);
            result = intro.update(25);
            // Paints only when sceneTime crosses a 100 ms boundary, so about 250 paints run
            // instead of one per 25 ms update.
            if (sceneTime.getInt(intro) / 100 != before / 100) {
                intro.paint(g);
            }
        } while (result == -1);
        assertEquals(-2, result);
        // The update that returned -2 is the one that moved sceneTime past 25000.
        assertTrue(before < 25000 && sceneTime.getInt(intro) >= 25000);
        screens.releaseScreens(37, 0);
    }

    @Test
    public void theSkipKeyEndsIt() {
        // 53 is fire.
        screens.handleKey(37, 53, 0);
        assertEquals(-2, screens.runFrame(37, 25));
        screens.releaseScreens(37, 0);
    }
}
