import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/**
 * Starts a MIDlet in MicroEmulator without a display, as org.microemu.app.Headless does (record
 * stores in memory), with the system class loader so that tests see the game's static state.
 */
final class Emulator {

    /**
     * These are raw key codes of the soft keys. They are not game actions, so key() cannot give
     * them.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start(String midletClass) throws Exception {
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", midletClass});
        // Presses sent before the trial screen exists would be lost.
        waitFor(() -> GameMidlet.instance != null && Display2.getTrialScreen() != null);
    }

    /** Starts the game and passes the trial gate's intro page to the main menu. */
    static DCDay2 startGame() throws Exception {
        start("DCDay2");
        DCDay2 game = (DCDay2) GameMidlet.instance;
        // The left soft key only leaves the gate once the gate is shown.
        waitFor(Display2::gateShown);
        press(SOFT_LEFT);
        waitFor(() -> cell() == 0 && menu() != null);
        return game;
    }

    /** The game's current cell, its menu (null but on a menu cell), and whether it loads. */
    static int cell() {
        return (Integer) field(GameMidlet.instance, "currentCell");
    }

    static Menu menu() {
        return (Menu) field(GameMidlet.instance, "currentMenu");
    }

    static boolean loading() {
        return (Boolean) field(DCDay2.class, "loading");
    }

    static Display2 canvas() {
        return (Display2) Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    /** Runs r on the UI thread, between frames, and waits for it. */
    static void onUiThread(Runnable r) throws InterruptedException {
        final Object done = new Object();
        // The flag catches a notify that comes before this thread waits. notifyAll in finally
        // releases the waiter even when r throws, though the throw itself stays on the UI thread.
        final boolean[] ran = {false};
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            try {
                r.run();
            } finally {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // Gives up after 10 s; wait(1000) wakes every second to check the deadline.
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0]) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the UI thread did not run it");
                }
                done.wait(1000);
            }
        }
    }

    /** Presses and releases a key, as the device does, then lets a few frames run. */
    static void press(int keyCode) throws InterruptedException {
        // Press and release go in two UI-thread calls, as two device events. The sleep lets frames
        // react before the next press.
        onUiThread(() -> canvas().keyPressed(keyCode));
        onUiThread(() -> canvas().keyReleased(keyCode));
        Thread.sleep(150);
    }

    /** The key code of a game action (Canvas.UP, FIRE...). */
    static int key(int gameAction) {
        return canvas().getKeyCode(gameAction);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 s. The condition runs on the test thread, so it reads
        // game state outside the UI thread.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Sets a private static field of the game, to set a scene up. */
    static void set(Class<?> owner, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the game, read for a check. */
    static Object field(Object owner, String name) {
        try {
            // A Class owner means a static field, read with a null instance below.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            // Walks up to the class that declares the name, so a private field declared in a
            // superclass is found from the subclass instance.
            while (!java.util.Arrays.stream(c.getDeclaredFields()).anyMatch(d -> d.getName().equals(name))) {
                c = c.getSuperclass();
            }
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
