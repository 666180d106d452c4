import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The platform: the one full-screen Canvas, the soft key bar, the resources (binary entries
 * /r/file/entry, string files /s/language/file.txt), the record store and the trial gate.
 */
public final class Display2 extends Canvas {

    /**
     * An index into this array is the language index of selectLanguage and names the folder under
     * /s/.
     */
    static final String[] LANGUAGES = {"en", "es", "it"};

    private static MIDlet midlet;
    private static Display2 canvas;
    private static TrialScreen trial;
    /**
     * 0 is paused, when the game is not painted. setMode(2) also ticks the trial gate.
     */
    private static int mode;
    /**
     * Stays 0 until the gate has ticked, so the gate's first tick takes FRAME_TIME.
     */
    private static long lastGateTime;

    // Soft key labels by id: text, icon and side (0 left, 1 right).
    private static final Hashtable labelTexts = new Hashtable();
    private static final Hashtable labelIcons = new Hashtable();
    private static final Hashtable labelSides = new Hashtable();
    // The soft key shown on each side, -1 for none; the gate keeps its own pair.
    private static int[] softKeys = {-1, -1};
    /**
     * The gate's own soft keys. swapKeys trades them with the game's pair while the gate runs.
     */
    private static int[] gateKeys = {-1, -1};
    private static BitmapFont font;

    private static int language;
    private static final Hashtable stringFiles = new Hashtable();
    private static final Hashtable images = new Hashtable();
    /** The screens the platform shows, a row each: the screen and the one that follows it. */
    private static final int[][] SCREENS = {{0, 0}};
    private static int screen;

    public static void attach(MIDlet m) {
        midlet = m;
    }

    public static void start(boolean fullScreen) {
        canvas = new Display2();
        canvas.setFullScreenMode(fullScreen);
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    public static void init() {
        trial = new TrialScreen();
    }

    public static void pause() {}

    public static void stop() {}

    public static void release() {}

    public static void setMode(int m) {
        mode = m;
        // The gate ticks with its soft keys swapped in, and they are swapped back afterwards so
        // the game's pair is untouched.
        if (m == 2 && gateShown()) {
            long now = System.currentTimeMillis();
            int dt = lastGateTime == 0 ? FRAME_TIME : (int) (now - lastGateTime);
            lastGateTime = now;
            swapKeys();
            trial.update(dt);
            swapKeys();
        }
    }

    /** Paints the frame at once, then holds the frame chain to a frame every FRAME_TIME ms. */
    public static void flush() {
        canvas.repaint();
        // serviceRepaints paints before the wait, so the wait covers only what is left of the
        // frame.
        canvas.serviceRepaints();
        // Example: with the last flush at 1000 ms and now at 1030 ms, the frame sleeps 20 ms. A
        // frame longer than 50 ms does not sleep at all.
        long wait = lastFlush + FRAME_TIME - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // The frame runs early.
            }
        }
        // Taken after the sleep, so the next frame is measured from the end of this one.
        lastFlush = System.currentTimeMillis();
    }

    static final int FRAME_TIME = 50;
    private static long lastFlush;

    /** Hands the screen back from the trial gate: its soft keys go, the game's stay. */
    public static void reset() {
        // The next gate tick counts from FRAME_TIME again.
        lastGateTime = 0;
        softKeys[0] = softKeys[1] = -1;
    }

    public static void setPaused(boolean paused) {
        mode = paused ? 0 : 1;
    }

    public static TrialScreen getTrialScreen() {
        return trial;
    }

    /** The gate is up while the trial runs and is not finished, once its menus can be drawn. */
    static boolean gateShown() {
        // The gate needs the font and the menu arrows loaded before it can be shown.
        return trial != null && trial.enabled && !trial.finished && font != null && Menu.upArrow != null;
    }

    private static void swapKeys() {
        int[] t = softKeys;
        softKeys = gateKeys;
        gateKeys = t;
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    /** Height of the soft key bar at the bottom of the screen. */
    public static int getScreenFooter() {
        // 0 until a font is set.
        return font == null ? 0 : font.getHeight() + 2;
    }

    /** Maps a key code onto the keypad characters: '2' '4' '6' '8' for the directions, '5' for fire. */
    public static int toKeyChar(int keyCode) {
        // Digits, '*' and '#' pass through as they are; other codes go through their game action.
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP:
            return '2';
        case DOWN:
            return '8';
        case LEFT:
            return '4';
        case RIGHT:
            return '6';
        case FIRE:
            return '5';
        default:
            return 0;
        }
    }

    public static void setLabel(int id, int stringId, Image icon, int align) {
        Integer key = new Integer(id);
        String text = getText(stringId);
        // A null text or icon keeps whatever the id had before.
        if (text != null) {
            labelTexts.put(key, text);
        }
        if (icon != null) {
            labelIcons.put(key, icon);
        }
        // Align 0 is the left side; any other value is the right.
        labelSides.put(key, new Integer(align == 0 ? 0 : 1));
    }

    public static void clearSoftKeys() {
        softKeys[0] = softKeys[1] = -1;
    }

    /** Shows soft key id on the side its label names. */
    public static void setSoftKey(int id, int n) {
        Integer side = (Integer) labelSides.get(new Integer(id));
        // An id without a label shows on the left.
        softKeys[side == null ? 0 : side.intValue()] = id;
    }

    public static void setFont(BitmapFont f) {
        font = f;
    }

    /** String file << 16 | entry of the current language; null when there is none. */
    public static String getText(int id) {
        if (id < 0) {
            return null;
        }
        Integer file = new Integer(id >> 16);
        String[] entries = (String[]) stringFiles.get(file);
        // A file is read once per language and then kept. A missing file yields no entries, so
        // every id in it gives null.
        if (entries == null) {
            entries = readStrings(readResource("/s/" + LANGUAGES[language] + "/" + (id >> 16) + ".txt"));
            stringFiles.put(file, entries);
        }
        // Example: 4 << 16 | 46 is entry 46 of /s/en/4.txt in English.
        int entry = id & 0xFFFF;
        return entry < entries.length ? entries[entry] : null;
    }

    /** A string file: a line an entry, its number, one space, then its text. */
    private static String[] readStrings(byte[] data) {
        String[] entries = new String[0];
        if (data == null) {
            return entries;
        }
        String text;
        try {
            // UTF-8 is tried first, and the platform default is used when UTF-8 is not supported.
            text = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = new String(data);
        }
        for (int start = 0; start < text.length();) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            int space = text.indexOf(' ', start);
            // A line without a space is skipped.
            if (space != -1 && space < end) {
                int entry = Integer.parseInt(text.substring(start, space));
                // The table grows to the highest number seen plus one; numbers left out stay null.
                if (entry >= entries.length) {
                    String[] bigger = new String[entry + 1];
                    System.arraycopy(entries, 0, bigger, 0, entries.length);
                    entries = bigger;
                }
                // A trailing '\r' is dropped, so files with CRLF line ends read the same.
                entries[entry] = text.substring(space + 1, text.charAt(end - 1) == '\r' ? end - 1 : end);
            }
            start = end + 1;
        }
        return entries;
    }

    /** Puts args[i] in place of each {i} of text. */
    public static String format(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int open;
        while ((open = text.indexOf('{', start)) != -1) {
            int close = text.indexOf('}', open);
            out.append(text.substring(start, open));
            // Example: "{0} of {1}" with {"3", "5"} gives "3 of 5".
            out.append(args[Integer.parseInt(text.substring(open + 1, close))]);
            start = close + 1;
        }
        return out.append(text.substring(start)).toString();
    }

    public static String getLanguage() {
        return LANGUAGES[language];
    }

    /** Selects the string set: 0 English, 1 Spanish, 2 Italian. */
    public static void selectLanguage(int index) {
        language = index;
        // Dropping the cache makes the next getText read the new language's files.
        stringFiles.clear();
    }

    public static int[][] getScreenTable() {
        return SCREENS;
    }

    public static int getCurrentScreen() {
        return screen;
    }

    /** Shows the given screen again on the display, in place of any other the device showed. */
    public static void changeScreen(int from, int next) {
        screen = next;
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    public static void releaseMemory() {
        ImageCache.evictUnused();
        System.gc();
    }

    public static byte[] readBytes(int id) {
        // Example: 60 << 16 | 7 reads /r/60/7.
        return readResource("/r/" + (id >> 16) + "/" + (id & 0xFFFF));
    }

    private static byte[] readResource(String name) {
        InputStream in = Display2.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            byte[] data = new byte[1024];
            int length = 0;
            int n;
            while ((n = in.read(data, length, data.length - length)) != -1) {
                length += n;
                // The buffer doubles as soon as it is full, so read never gets a length of 0. Such
                // a read would return 0 rather than -1 and loop forever.
                if (length == data.length) {
                    byte[] bigger = new byte[length << 1];
                    System.arraycopy(data, 0, bigger, 0, length);
                    data = bigger;
                }
            }
            in.close();
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** A PNG entry, decoded by the platform, which then holds it. */
    public static Image loadImageResource(int id) {
        byte[] data = readBytes(id);
        Image image = Image.createImage(data, 0, data.length);
        // Kept under its id for getImage.
        images.put(new Integer(id), image);
        return image;
    }

    /** An image the platform holds, or null. */
    public static Image getImage(int id) {
        return (Image) images.get(new Integer(id));
    }

    public static byte[] readRecord(String name) {
        try {
            // The store is not created here, so a missing store reads as null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // The save lives in record 1, the first record added to the store.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1, and later writes overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics g) {
        if (gateShown()) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            trial.paint(g);
        } else if (mode != 0) {
            // A panel is drawn only on a side that has a soft key.
            DCDay2.hasLeftPanel = softKeys[0] != -1;
            DCDay2.hasRightPanel = softKeys[1] != -1;
            GameMidlet.instance.render(g);
        }
        // The clip is reset so that any clip the screen left does not cut the soft key labels.
        g.setClip(0, 0, getWidth(), getHeight());
        int[] keys = gateShown() ? gateKeys : softKeys;
        for (int side = 0; side < 2; side++) {
            Integer key = new Integer(keys[side]);
            int anchor = side == 0 ? Graphics.LEFT | Graphics.BOTTOM : Graphics.RIGHT | Graphics.BOTTOM;
            int x = side == 0 ? 1 : getWidth() - 1;
            Image icon = (Image) labelIcons.get(key);
            String text = (String) labelTexts.get(key);
            // An icon takes the place of the label's text.
            if (icon != null) {
                g.drawImage(icon, x, getHeight() - 1, anchor);
            } else if (text != null && font != null) {
                font.drawString(g, text, x, getHeight() - 1, anchor);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Codes -6 and -7 are taken as the left and right soft keys. They deliver the id shown on
        // that side with type 3, and nothing when that side is empty.
        int side = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
        if (side == -1) {
            deliver(keyCode, 0);
        } else {
            int id = (gateShown() ? gateKeys : softKeys)[side];
            if (id != -1) {
                deliver(id, 3);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        // Soft key releases are not delivered.
        if (keyCode != -6 && keyCode != -7) {
            deliver(keyCode, 1);
        }
    }

    /** While the trial gate is up it takes the keys; the game gets none. */
    private static void deliver(int key, int type) {
        if (gateShown()) {
            swapKeys();
            trial.pointerEvent(key, type);
            swapKeys();
        } else if (trial == null || !trial.enabled || trial.finished) {
            GameMidlet.instance.handleKey(key, type);
        }
    }
}
