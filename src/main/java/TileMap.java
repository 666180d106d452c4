import javax.microedition.lcdui.Graphics;

/**
 * The map of a mission: its tiles, the units standing in each cell, and the camera.
 *
 * A cell is y * mapWidth + x. Its bits: 1 no standing (wall or cover), 2 low cover, which can be
 * vaulted and shot over, 4 wall, which stops sight and fire.
 */
public final class TileMap {

    /**
     * Walls and low cover both carry BLOCKED, so isBlocked tests a single bit for either.
     */
    static final int BLOCKED = 1, LOW_COVER = 2, WALL = 4;
    /** Size of a cell on screen, in pixels. */
    static final int CELL = 16;

    public static int mapWidth, mapHeight;
    static byte[] cells;
    /** The first unit standing in each cell; the rest follow through SpriteAnimator.nextInCell. */
    static int[] unitAt;
    /** While set, the mission's tip is not shown. */
    public static boolean tipsHidden;
    /** Set when the player lands; the screen is drawn whole each frame anyway. */
    public static boolean playerLanded;

    /** Camera position in pixels: the top-left world pixel shown on screen. */
    static int scrollX, scrollY;

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    /** A map of w by h cells from rows of tile characters: '#' wall, 'o' low cover, else floor. */
    static void load(int w, int h, byte[] data, int offset) {
        mapWidth = w;
        mapHeight = h;
        cells = new byte[w * h];
        unitAt = new int[w * h];
        for (int i = 0; i < cells.length; i++) {
            // The data holds w * h bytes, one per cell, with rows following each other and no
            // separators.
            char c = (char) data[offset + i];
            cells[i] = (byte) (c == '#' ? BLOCKED | WALL : c == 'o' ? BLOCKED | LOW_COVER : 0);
            // -1 marks a cell whose unit chain is empty.
            unitAt[i] = -1;
        }
        tipsHidden = playerLanded = false;
    }

    static void release() {
        cells = null;
        unitAt = null;
        mapWidth = mapHeight = 0;
    }

    public static boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
    }

    /** Low cover: it can be vaulted and shot over, not stood on. */
    public static boolean isLowCover(int cell) {
        // A cell off the map is never low cover, though isBlocked treats it as blocked.
        return cell >= 0 && cell < cells.length && (cells[cell] & LOW_COVER) != 0;
    }

    /** No unit may stand here: a wall, low cover, or a cell off the map. */
    public static boolean isBlocked(int cell) {
        return cell < 0 || cell >= cells.length || (cells[cell] & BLOCKED) != 0;
    }

    static boolean isWall(int x, int y) {
        // Off the map counts as wall, so sight and fire stop at the edge.
        return !inBounds(x, y) || (cells[y * mapWidth + x] & WALL) != 0;
    }

    /** Whether a unit of a kind above the given one stands in the cell. */
    public static boolean isOccupied(int cell, int kind) {
        for (int u = getUnitAt(cell); u != -1; u = getNextUnit(u)) {
            // The comparison is strict: a unit of exactly the given kind does not occupy the cell.
            if (GameState.units[u].kind > kind) {
                return true;
            }
        }
        return false;
    }

    /** Sets the bits of every cell of the rectangle. */
    public static void setCellBits(int x, int y, int w, int h, int bits) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // Any part of the rectangle that lies off the map is skipped.
                if (inBounds(i, j)) {
                    cells[j * mapWidth + i] |= bits;
                }
            }
        }
    }

    public static int getUnitAt(int cell) {
        return cell >= 0 && cell < unitAt.length ? unitAt[cell] : -1;
    }

    public static int getNextUnit(int unit) {
        return GameState.units[unit].nextInCell;
    }

    /** Takes the unit out of the chain of its cell; it keeps the cell it stood in. */
    public static void removeUnit(int unit) {
        SpriteAnimator u = GameState.units[unit];
        // A negative cell means the unit was never placed, so there is no chain to leave.
        if (u.cell < 0) {
            return;
        }
        if (unitAt[u.cell] == unit) {
            unitAt[u.cell] = u.nextInCell;
        } else {
            // Walks to the unit's predecessor. If the unit is not in the chain, nothing changes.
            for (int p = unitAt[u.cell]; p != -1; p = GameState.units[p].nextInCell) {
                if (GameState.units[p].nextInCell == unit) {
                    GameState.units[p].nextInCell = u.nextInCell;
                    break;
                }
            }
        }
        // Clears the link so the unit cannot drag its old neighbours into a new chain.
        u.nextInCell = -1;
    }

    /** Puts the unit in the chain of the cell of its position (posX, posY). */
    public static void placeUnit(int unit) {
        SpriteAnimator u = GameState.units[unit];
        // posX and posY are 16.16 fixed point in cells. Positions off the map are clamped into the
        // edge cell.
        int x = Math.max(0, Math.min(mapWidth - 1, u.posX >> 16));
        int y = Math.max(0, Math.min(mapHeight - 1, u.posY >> 16));
        // Must come before u.cell changes, because removeUnit unlinks from the old cell.
        removeUnit(unit);
        u.cell = y * mapWidth + x;
        // The unit is pushed to the head of the chain.
        u.nextInCell = unitAt[u.cell];
        unitAt[u.cell] = unit;
    }

    /** The unit is no longer drawn. */
    public static void hideUnit(int unit) {
        GameState.units[unit].active = 0;
    }

    /** Follows the unit the camera is on, keeping the map on screen, leaning toward the dialog view. */
    static void scrollTo(int unit, int width, int height) {
        SpriteAnimator u = GameState.units[unit];
        int focusX = width >> 1;
        int focusY = height >> 1;
        int dialogX = 5 + (GameState.getDialogWidth() >> 1);
        int dialogY = 5 + (GameState.getDialogHeight() >> 1);
        if (GameState.dialogFocus != 0) {
            focusX = dialogX;
            focusY = dialogY;
        } else {
            int lean = Math.abs(GameState.dialogLean);
            // lean / 600 is the share of the way toward the dialog point. For example, focusX 120,
            // dialogX 40 and lean 300 give 120 - 80 * 300 / 600 = 80.
            focusX += (dialogX - focusX) * lean / 600;
            focusY += (dialogY - focusY) * lean / 600;
        }
        // posX * CELL >> 16 turns a fixed-point cell position into pixels: 0x28000 (2.5 cells)
        // gives 40. The min is applied before the max, so a map narrower than the screen scrolls
        // to 0.
        scrollX = Math.max(0, Math.min(mapWidth * CELL - width, (u.posX * CELL >> 16) - focusX));
        scrollY = Math.max(0, Math.min(mapHeight * CELL - height, (u.posY * CELL >> 16) - focusY));
    }

    /** The tiles on screen: floor, low cover and walls. */
    static void paint(Graphics g, int width, int height) {
        // The whole screen is cleared first, so any area past the map's edge shows this colour.
        g.setColor(0x283818);
        g.fillRect(0, 0, width, height);
        // The <= bound includes the partly visible last row. Scroll is never negative, so the
        // first row is on the map.
        for (int y = scrollY / CELL; y <= (scrollY + height) / CELL && y < mapHeight; y++) {
            for (int x = scrollX / CELL; x <= (scrollX + width) / CELL && x < mapWidth; x++) {
                int bits = cells[y * mapWidth + x];
                int sx = x * CELL - scrollX;
                int sy = y * CELL - scrollY;
                if ((bits & WALL) != 0) {
                    g.setColor(0x707070);
                    g.fillRect(sx, sy, CELL, CELL);
                } else if ((bits & LOW_COVER) != 0) {
                    g.setColor(0x806030);
                    g.fillRect(sx + 2, sy + 2, CELL - 4, CELL - 4);
                } else {
                    g.setColor(0x304020);
                    // drawRect with CELL - 1 covers exactly CELL pixels.
                    g.drawRect(sx, sy, CELL - 1, CELL - 1);
                }
            }
        }
    }
}
