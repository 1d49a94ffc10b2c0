/*
 * A MIDlet base that runs the game loop as a task it queues again and again with
 * Display.callSerially. Each run initialises the engine on its first call, handles a pending
 * resume, averages the frame time, calls update and asks the engine to refresh, then queues the
 * next run in its finally block. startApp, pauseApp and destroyApp only set flags (started,
 * paused, resumed, destroyed) that run reads on its next pass, and scheduled, changed under the
 * object lock, keeps startApp from queuing a second run while one is pending. Subclasses supply
 * drawing, update, input, state and string hooks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvasMidlet extends MIDlet implements Runnable {
    private long lastTime;
    private int frameIndex;
    private int[] frameTimes;
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    protected boolean destroyed;
    private boolean unconditionalExit;
    private boolean paused;
    private boolean resumed;
    private boolean scheduled;
    /**
     * Set by the constructor and used by the static helpers, so a subclass must be constructed
     * first.
     */
    private static GameCanvasMidlet instance;
    private static Thread thread;
    /**
     * When set, the next frame does not hand its time to the engine; it is cleared after that
     * frame.
     */
    private static boolean syncSuppressed;

    protected GameCanvasMidlet() {
        instance = this;
        Engine.register(this);
    }

    public static GameCanvasMidlet getInstance() {
        return instance;
    }

    public void run() {
        try {
            if (!initialized) {
                frameTimes = new int[8];
                resetTiming();
                Engine.initialize();
                // State 2 is reported once, after engine initialisation and before the first
                // update.
                onStateChange(2);
                initialized = true;
            }
            // A resume is finished here rather than in startApp, so the state change and refresh
            // run on the loop's own thread.
            if (resumed) {
                onStateChange(1);
                Engine.notifyState(1);
                paused = false;
                resumed = false;
                Engine.refresh();
            }
            if (!paused && !destroyed) {
                int delta = measureFrameTime();
                if (!syncSuppressed) {
                    Engine.getInstance().setFrameTime(getLastFrameTime());
                }
                syncSuppressed = false;
                update(delta);
                Engine.notifyState(2);
                Engine.refresh();
            }
            Thread.sleep(1L);
        } catch (Exception e) {
            // the next frame is still scheduled below
        } finally {
            // Rescheduling in finally keeps the loop alive after an exception. Deciding under the
            // same lock as startApp lets a resume during this frame queue run here, and a later
            // startApp queue it once scheduled is cleared.
            synchronized (this) {
                if (!destroyed && (!paused || resumed)) {
                    // The callback only runs if not destroyed and either running or resuming;
                    // otherwise scheduled is cleared so that startApp may queue again.
                    Display.getDisplay(this).callSerially(this);
                } else {
                    scheduled = false;
                }
            }
        }
        // After a conditional destroy the loop itself releases sounds and tells the platform it is
        // finished.
        if (destroyed && !unconditionalExit) {
            Engine.stopSounds();
            Engine.releaseSounds();
            onStateChange(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Engine.stopSounds();
        Engine.releaseSounds();
        // run reads this flag to decide whether it still has to call notifyDestroyed.
        this.unconditionalExit = unconditional;
        destroyed = true;
        if (unconditional) {
            onStateChange(3);
            try {
                if (thread != null) {
                    thread.join();
                    thread = null;
                }
            } catch (Exception e) {}
        }
    }

    protected void pauseApp() {
        // The paused flag makes repeated pause calls save state and stop sounds only once.
        if (!paused) {
            Engine.saveState();
            Engine.stopSounds();
            onStateChange(0);
            Engine.notifyState(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            // Resetting lastTime keeps the paused gap from being measured as one long frame.
            lastTime = System.currentTimeMillis();
            resumed = true;
            synchronized (this) {
                if (paused && !scheduled) {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!started) {
            Engine.setVisible(true);
            synchronized (this) {
                if (!scheduled) {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void paint(Graphics graphics);

    public abstract void update(int delta);

    public abstract void onKey(int key, int action);

    public abstract void onStateChange(int state);

    public abstract String[][] getStringTable();

    public abstract String getString(int table, int index, int variant);

    public Presenter createPresenter() {
        return new Menu();
    }

    protected void resetTiming() {
        // Every slot starts at 40 ms and the sum at 8 * 40 = 320, so the first averages are 40.
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        frameTimeSum = 320;
    }

    // running average of the last eight frame times, each capped at 500 ms
    protected int measureFrameTime() {
        long currentTimeMillis = System.currentTimeMillis();
        int elapsed = (int) (currentTimeMillis - lastTime);
        lastTime = currentTimeMillis;
        // Raw times are stored, but both adding and removing cap them at 500: with all slots at 40
        // and a 1000 ms frame the sum becomes 320 - 40 + 500 = 780 and the result 97.
        frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
        frameTimeSum += Math.min(elapsed, 500);
        frameTimes[frameIndex] = elapsed;
        frameIndex = frameIndex + 1 & 7;
        return frameTimeSum >> 3;
    }

    public int getLastFrameTime() {
        // This is the raw, uncapped time of the most recent frame.
        int i = frameIndex - 1;
        if (i < 0) {
            i = 7;
        }
        return frameTimes[i];
    }

    public void paintOverlay(Graphics graphics) {}

    public static void setCurrent(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    public static boolean openUrl(String url) {
        boolean success = true;
        try {
            // The app is destroyed only if the request did not throw; otherwise the method returns
            // false.
            instance.platformRequest(url);
            instance.destroyApp(false);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static void suppressNextSync() {
        syncSuppressed = true;
    }
}
