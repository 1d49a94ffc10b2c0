/*
 * Checks Engine's placeholder formatting, its key code mapping and two pause cases. In one, a game
 * paused and shown again lands on the pause menu with its state unchanged. In the other, a pause
 * and resume inside a running frame must not stop the frame loop, which is checked by putting a
 * counting proxy in as Engine's listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class EngineTest {

    @Test
    public void formatFillsNumberedPlaceholdersAndKeepsBackslashN() {
        // Trace: {0} becomes "7" twice and {1} becomes "x". {2} has no argument and stays as
        // written, and the escaped \n is copied as two characters.
        assertEquals("a 7\\nb x 7 {2}", Engine.format("a {0}\\nb {1} {0} {2}", new String[] {"7", "x"}));
        // A non-numeric {x} and an unclosed { are left untouched.
        assertEquals("{x} {", Engine.format("{x} {", new String[] {"1"}));
    }

    @Test
    public void arrowsAndFireBecomeDigitCodesOthersPass() {
        // MicroEmulator's UP, DOWN, LEFT, RIGHT, FIRE
        assertEquals(50, Engine.getKeyAction(-1));
        assertEquals(56, Engine.getKeyAction(-2));
        assertEquals(52, Engine.getKeyAction(-3));
        assertEquals(54, Engine.getKeyAction(-4));
        assertEquals(53, Engine.getKeyAction(-5));
        assertEquals(55, Engine.getKeyAction(55));
        assertEquals(53, Engine.getKeyAction(53));
        // Negative codes other than the five arrows and fire, like -6, pass through unchanged.
        assertEquals(-6, Engine.getKeyAction(-6));
        assertEquals(35, Engine.getKeyAction(35));
    }

    @Test
    public void aPausedGameResumesOnThePauseMenuWhereItWas() {
        WallScreen screens = Support.screens();
        WallApplet applet = Support.applet;
        GameStatePlayTest.screens = screens;
        GameStatePlayTest.start(4, 10);
        GameStatePlayTest.run(200);
        // Score, lives and one lane entry are noted before the pause, to show afterwards that the
        // game neither advanced nor restarted.
        int score = GameState.currentScore, lives = GameState.currentLives, x = GameState.lanes[0][4];
        applet.pauseApp();
        // what Engine.notifyState(1) calls on the listener when the MIDlet is started again
        screens.onShow();
        // Resuming shows screen 31, and its first frame returns 17.
        assertEquals(17, screens.runFrame(31, 25));
        assertEquals(score, GameState.currentScore);
        assertEquals(lives, GameState.currentLives);
        assertEquals(x, GameState.lanes[0][4]);
    }

    @Test
    public void aPauseAndResumeDuringAFrameKeepTheFramesComing() throws Exception {
        Support.screens();
        final WallApplet applet = Support.applet;
        final int[] frames = new int[1];
        // The proxy counts runFrame calls and pauses and resumes the applet inside the first one.
        // It returns -1 for int methods, false for boolean methods and null otherwise.
        ScreenListener counter = (ScreenListener) Proxy.newProxyInstance(ScreenListener.class.getClassLoader(),
                new Class[] {ScreenListener.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("runFrame") && frames[0]++ == 0) {
                            // the phone pauses and resumes the app while this frame is running
                            applet.pauseApp();
                            applet.startApp();
                        }
                        Class type = method.getReturnType();
                        return type == int.class ? (Object) Integer.valueOf(-1) : type == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // Engine's listener and loading flag are static, so their old values are saved and put
        // back in finally.
        Field listener = Support.field(Engine.class, "listener"), loading = Support.field(Engine.class, "loading");
        Field scheduled = Support.field(GameCanvasMidlet.class, "scheduled");
        Object oldListener = listener.get(null), oldLoading = loading.get(null);
        listener.set(null, counter);
        loading.set(null, Boolean.FALSE);
        // the app in its frame loop, with this thread as the display thread running a frame
        Support.field(GameCanvasMidlet.class, "frameTimes").set(applet, new int[8]);
        Support.field(GameCanvasMidlet.class, "initialized").set(applet, Boolean.TRUE);
        Support.field(GameCanvasMidlet.class, "started").set(applet, Boolean.TRUE);
        scheduled.set(applet, Boolean.TRUE);
        try {
            applet.run();
            // Waits at most 300 x 10 ms = 3 s for three frames.
            for (int wait = 0; wait < 300 && frames[0] < 3; wait++) {
                Thread.sleep(10);
            }
            assertTrue(frames[0] >= 3);
        } finally {
            // Pauses and waits for scheduled to clear, so no frame reaches the proxy after the old
            // listener is back.
            applet.pauseApp();
            while (Boolean.TRUE.equals(scheduled.get(applet))) {
                Thread.sleep(10);
            }
            listener.set(null, oldListener);
            loading.set(null, oldLoading);
        }
    }
}
