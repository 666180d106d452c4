/*
 * A MIDlet base class that runs a game loop by rescheduling itself through Display.callSerially.
 * Each run does one-time setup, applies a pending resume, works out a smoothed frame delta,
 * advances a trial timeout, then calls update and flushes through Display2. startApp queues the
 * first run, and pauseApp and destroyApp stop the loop by making the next run skip rescheduling.
 * Subclasses supply render, update, handleKey and setState.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    static GameMidlet instance;
    /**
     * Cleared at the end of every active frame, so setting it skips the trial timeout check for
     * one frame only.
     */
    static boolean skipTimerCheck;

    /**
     * Ring of the last 8 raw frame deltas; frameTimeSum holds the sum of these entries, each
     * capped at 500, so frameTimeSum >> 3 is their average.
     */
    private int[] frameTimes;
    private int frameIndex;
    private int frameTimeSum;
    private long lastFrameTime;
    private boolean initialized;
    private boolean started;
    protected boolean destroyed;
    private boolean exiting;

    private boolean paused;
    private boolean resumePending;

    private boolean unused;

    /**
     * Guarded by this object's monitor so startApp never queues a second run while one is pending;
     * run clears it only when it stops rescheduling.
     */
    private boolean renderScheduled;

    protected GameMidlet() {
        unused = false;
        instance = this;
        Display2.attach(this);
    }

    public abstract void render(Graphics g);
    public abstract void update(int elapsed);
    public abstract void handleKey(int key, int type);
    public abstract void setState(int state);

    public Menu createMenu() {
        return new Menu();
    }

    protected void startApp() {
        // Resetting lastFrameTime keeps the paused interval from counting as one huge frame; the
        // state change itself happens in run through resumePending.
        if (started && paused) {
            lastFrameTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                if (paused && !renderScheduled) {
                    renderScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!started) {
            Display2.start(true);
            synchronized (this) {
                if (!renderScheduled) {
                    renderScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    protected void pauseApp() {
        if (!paused) {
            Display2.pause();
            Display2.stop();
            setState(0);
            Display2.setMode(0);
            paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        Display2.stop();
        Display2.release();
        exiting = unconditional;
        destroyed = true;
        if (unconditional) {
            setState(3);
        }
    }

    public final void resetTiming() {
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;
        // 8 × 40 = 320, so the first smoothed delta starts at 40 ms.
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        frameTimeSum = 320;
    }

    public void run() {
        try {
            if (!initialized) {
                frameTimes = new int[8];
                resetTiming();
                Display2.init();
                setState(2);
                initialized = true;
            }
            if (resumePending) {
                setState(1);
                Display2.setMode(1);
                paused = false;
                resumePending = false;
                Display2.flush();
            }
            if (!paused && !destroyed) {
                // rolling average over the last 8 frame times, each capped at 500 ms
                long currentTime = System.currentTimeMillis();
                int deltaTime = (int)(currentTime - lastFrameTime);
                lastFrameTime = currentTime;
                // For example, if the slot held 40 and the new delta is 900, the sum becomes 320 −
                // 40 + 500 = 780, and smoothDelta is 97.
                frameTimeSum -= frameTimes[frameIndex] < 500 ? frameTimes[frameIndex] : 500;
                frameTimeSum += deltaTime < 500 ? deltaTime : 500;
                frameTimes[frameIndex] = deltaTime;
                // Masking with 7 wraps the index over 0 to 7, which relies on the buffer length
                // being 8.
                frameIndex = (frameIndex + 1) & 7;
                int smoothDelta = frameTimeSum >> 3;
                if (!skipTimerCheck) {
                    TrialScreen trial = Display2.getTrialScreen();
                    // frameIndex was just advanced, so the previous slot holds this frame's
                    // uncapped delta.
                    int lastFrameIdx = (frameIndex - 1) < 0 ? 7 : frameIndex - 1;
                    int frameDt = frameTimes[lastFrameIdx];
                    // trial.flags gathers elapsed ms; once it passes timeoutMs, state 5 fires only
                    // once because finished is cleared.
                    if (trial.finished && trial.timeoutMs != 0 && (trial.flags += frameDt) > trial.timeoutMs) {
                        trial.state = 1;
                        trial.finished = false;
                        instance.setState(5);
                    }
                }
                skipTimerCheck = false;
                update(smoothDelta);
                Display2.setMode(2);
                Display2.flush();
            }
            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Not rescheduling ends the loop until startApp queues it again.
            if (destroyed || paused) {
                synchronized (this) {
                    renderScheduled = false;
                }
            } else {
                Display.getDisplay(this).callSerially(this);
            }
        }
        // destroyApp(true) does its own teardown; after destroyApp(false), as in
        // platformRequestUrl, the loop finishes teardown and calls notifyDestroyed.
        if (destroyed && !exiting) {
            Display2.stop();
            Display2.release();
            setState(3);
            notifyDestroyed();
        }
    }

    /**
     * Returns true whenever platformRequest does not throw, even if it returned false; a true
     * result destroys the app non-unconditionally, so the next run exits.
     */
    public static boolean platformRequestUrl(String url) {
        boolean success = false;
        try {
            success = instance.platformRequest(url);
            if (success) {
                instance.destroyApp(false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
