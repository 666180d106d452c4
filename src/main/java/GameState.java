import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's shared state and the scene services the screens use.
 */
public final class GameState {

    /** The hour slots of the day: the rows of GameTables.levelMap. */
    public static final int slotsPerDay = 24;
    /** The hour being played, a row of GameTables.levelMap. */
    public static int timeSlot;
    /** The hour card's hold time left, in ms. */
    public static int waitTime;
    /** A game action waiting to be taken; 0 or -1 lets the hour card show. */
    public static int pendingAction;
    /** Item index, alignment and padding of the hour card's line. */
    public static int layoutMargin;
    /** The font of the soft key labels and of the menus' texts. */
    public static BitmapFont font;

    /** Reads the saved progress; the fonts are set up with it. */
    public static void load() {
        byte[] save = Display2.readRecord("save");
        if (save != null) {
            timeSlot = save[0];
        }
        loadFont();
    }

    /** Saves the progress. */
    public static void store() {
        Display2.writeRecord("save", new byte[]{(byte) timeSlot}, 1);
    }

    /** System fonts: white text, and yellow bold headers for the menus. */
    public static void loadFont() {
        try {
            font = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, -1);
            Menu.setFonts(new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFF00, -1), font, font);
        } catch (java.io.IOException e) {
            // A font without an atlas reads no data.
        }
    }

    /** The units and effects of a mission; units[playerIndex] is the player. */
    public static SpriteAnimator[] units;
    public static int playerIndex;
    /** The trail drawn by kind-7 effects, and the marker drawn under the selected kind-19 unit. */
    public static SpriteAnimator animator;
    public static SpriteAnimator selectionAnimator;
    /** 0 shows the selection marker. */
    public static int selectionMode;
    /** The HUD sprite of kind-10 effects and its offset from the effect. */
    public static SpriteAnimator hudAnimator;
    public static int hudOffsetX, hudOffsetY;
    /** The 15 symbols of a kind-10 effect: levels 0..1500 and 16.16 world positions. */
    public static SpriteAnimator symbolAnimator;
    public static int[] symbolLevels = new int[15];
    public static int[] symbolPosX = new int[15];
    public static int[] symbolPosY = new int[15];
    /** The Graphics the current screen paints with; drawGradient draws on it. */
    static Graphics graphics;

    private static int seed = (int) System.currentTimeMillis();

    public static void setSeed(int s) {
        seed = s;
    }

    /** A pseudo-random value, never negative. */
    public static int nextRandom() {
        seed = seed * 1103515245 + 12345;
        return (seed >>> 1) & 0x3FFFFFFF;
    }

    /** Octagonal estimate of the length of (dx, dy); never 0 for a vector that is not zero. */
    public static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        int d = Math.max(dx, dy) + (Math.min(dx, dy) >> 1);
        return d == 0 && (dx | dy) != 0 ? 1 : d;
    }

    /**
     * Draws the curve from (x0, y0) bent toward (cx, cy) to (x1, y1), in world coordinates, up to
     * t / 256 of its length, fading from white at the start to red at the end.
     */
    public static void drawGradient(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        int sx = -TileMap.getScrollX();
        int sy = -TileMap.getScrollY();
        int px = x0;
        int py = y0;
        for (int s = 16; s <= t; s += 16) {
            int r = 256 - s;
            int x = (r * r * x0 + 2 * r * s * cx + s * s * x1) >> 16;
            int y = (r * r * y0 + 2 * r * s * cy + s * s * y1) >> 16;
            graphics.setColor(0xFF0000 | (r * 255 >> 8) * 0x101);
            graphics.drawLine(px + sx, py + sy, x + sx, y + sy);
            px = x;
            py = y;
        }
    }
}
