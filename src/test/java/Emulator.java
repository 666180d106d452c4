import javax.microedition.lcdui.Display;

/**
 * Starts a MIDlet in MicroEmulator without a display, as org.microemu.app.Headless does (record
 * stores in memory), with the system class loader so that tests see the game's static state.
 */
final class Emulator {

    static void start(String midletClass) throws Exception {
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", midletClass});
        long end = System.currentTimeMillis() + 10000;
        while (GameMidlet.instance == null || Display2.getTrialScreen() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
    }

    /** Runs r on the UI thread, between frames, and waits for it. */
    static void onUiThread(Runnable r) throws InterruptedException {
        final Object done = new Object();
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
            while (!ran[0]) {
                done.wait(10000);
            }
        }
    }
}
