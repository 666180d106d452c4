/**
 * The map of a mission and its camera.
 */
public final class TileMap {

    /** Camera position in pixels: the top-left world pixel shown on screen. */
    static int scrollX, scrollY;

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }
}
