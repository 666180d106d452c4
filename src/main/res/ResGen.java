import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import javax.imageio.ImageIO;

/**
 * The resource generator, run by the build with the JDK:
 *   java ResGen.java res SOURCE_DIR OUT_DIR   writes every entry of the *.txt files in SOURCE_DIR
 *                                             as OUT_DIR/file/entry
 *   java ResGen.java jad JAR JAD              writes the JAD of the packaged MIDlet suite
 *
 * Source lines ('#' starts a comment but in a map row; ids are written file/entry or as numbers):
 *   entry F/E                  a raw entry made of the value lines that follow:
 *     b V...  h V...  i V...     signed or unsigned bytes, 16-bit and 32-bit big-endian values;
 *                                a line may switch between them
 *   png F/E W H RRGGBB         a PNG image of one colour
 *   sprite F/E OX OY W H [loop]   a sprite: anchor offset, size, looping flag; then its frames
 *     frame MS [AARRGGBB]        a frame shown MS ms (colour FF808080 draws it plainly), then
 *       fill RRGGBB X Y W H        a filled rectangle
 *       rect RRGGBB X Y W H        an outlined rectangle
 *       line RRGGBB X1 Y1 X2 Y2    a line
 *       colour RRGGBB              a colour change
 *       image DX DY F/E MODE FLIP  an image entry decoded in MODE (253 PNG, 254 RGB, 255 RGBA)
 *       box ID X Y W H             a box (hit box, lane or size) read by the game
 *     same K MS [AARRGGBB]       a frame that shows frame K again
 *   cells F/E MENUS LISTS BRANCHES START   the cell table read by DCDay2: menu cells come first,
 *                              then list cells, then branch cells; action a leads to cell a
 *                              (none for action 10) unless an action line says otherwise
 *     action A CELL|-            action A leads to CELL, or to no cell ('-': the board's alone)
 *     menu C LAYOUT FLAGS STYLE TITLE HEADERFLAGS KEY0 ACTION0 KEY1 ACTION1   a menu cell; its
 *                              title string, then the soft key codes of its two slots and the
 *                              action each leads to ('-': none); the items follow
 *       item TEXT ACTION           an item that fires ACTION when chosen
 *       choice TEXT ACTION OPTION...   an item whose options cycle; each change fires ACTION
 *       text TEXT                  a line of text
 *     list C ACTION...           a list cell; the board picks among its actions
 *     branch C ACTION ACTION     a branch cell: the board's test picks the first or the second
 *   A cell no line names is an empty menu or list. Every cell is in no group.
 *   unitlook F/E RRGGBB SIZE   seven sprites of a unit from entry E on: standing, facing up,
 *                              right, down and left, knocked over, and down
 *   mission F/E W H            a mission: its map, then its units and events
 *     map ROW                    a row of W tiles: '#' wall, 'o' low cover, '.' floor
 *     unit KIND X Y ID P1 P2 [leader]   a unit, its mission id and two parameters
 *     event TYPE X Y ID EVENT    15: EVENT when unit ID is down; 1: when the player stands at X, Y
 *
 * Sprite layout (read by Sprite): u8 flags (bit 1: 16-bit lengths), u8 frame count, u8 looping,
 * u8 0, s8 offset x, s8 offset y, u8 width, u8 height, a kind byte per frame (0xFF: own record,
 * else the frame reused), the lengths, an ARGB colour per frame, one unused byte, then the frame
 * records of SpriteFrame with 16-bit coordinates.
 */
public class ResGen {

    public static void main(String[] args) throws IOException {
        // Any first argument other than jad runs the resource mode.
        if (args[0].equals("jad")) {
            writeJad(new File(args[1]), new File(args[2]));
            return;
        }
        File[] sources = new File(args[1]).listFiles((d, n) -> n.endsWith(".txt"));
        // Sorting makes the files run in name order whatever order listFiles returns.
        java.util.Arrays.sort(sources);
        for (File source : sources) {
            // A new generator for each file, so no open entry carries over into the next one.
            new ResGen(new File(args[2])).run(source);
        }
    }

    static void writeJad(File jar, File jad) throws IOException {
        StringBuilder out = new StringBuilder();
        try (JarFile j = new JarFile(jar)) {
            Attributes a = j.getManifest().getMainAttributes();
            for (Object key : a.keySet()) {
                String name = key.toString();
                if (name.startsWith("MIDlet-") || name.startsWith("MicroEdition-")) {
                    out.append(name).append(": ").append(a.getValue(name)).append('\n');
                }
            }
        }
        // The JAR size is read from the file as it stands, so the JAD must be written after the
        // JAR is final.
        out.append("MIDlet-Jar-URL: ").append(jar.getName()).append('\n');
        out.append("MIDlet-Jar-Size: ").append(jar.length()).append('\n');
        Files.write(jad.toPath(), out.toString().getBytes("UTF-8"));
    }

    private final File outDir;
    private String name;
    private ByteArrayOutputStream raw;
    private Sprite sprite;
    private String where;

    ResGen(File outDir) {
        this.outDir = outDir;
    }

    static final class Frame {
        int length;
        int colour = 0xFF808080;
        int same = -1;
        List<int[]> commands = new ArrayList<>();
        List<int[]> boxes = new ArrayList<>();
    }

    static final class Sprite {
        int[] header;
        boolean loop;
        List<Frame> frames = new ArrayList<>();
    }

    void run(File source) throws IOException {
        List<String> lines = Files.readAllLines(source.toPath());
        for (int n = 0; n < lines.size(); n++) {
            where = source.getName() + ":" + (n + 1);
            String line = lines.get(n);
            // Map rows keep '#', since it is the wall tile there.
            int hash = line.trim().startsWith("map ") ? -1 : line.indexOf('#');
            String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            // Blank lines and lines holding only a comment split into a single empty token.
            if (w[0].isEmpty()) {
                continue;
            }
            try {
                line(w);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(where + ": " + e, e);
            }
        }
        finish();
    }

    private void line(String[] w) throws IOException {
        switch (w[0]) {
        case "entry":
            // Each top-level line first writes out the entry still open.
            finish();
            name = path(w[1]);
            raw = new ByteArrayOutputStream();
            break;
        case "b":
        case "h":
        case "i":
            // Values start as single bytes; each b, h or i token sets the size for the values
            // after it. For example, "h 1 b 2" writes 00 01 02.
            int size = 1;
            for (String t : w) {
                if (t.equals("b") || t.equals("h") || t.equals("i")) {
                    size = t.equals("b") ? 1 : t.equals("h") ? 2 : 4;
                    continue;
                }
                for (int s = size - 1; s >= 0; s--) {
                    // write keeps the low 8 bits, so "h -1" gives FF FF.
                    raw.write(value(t) >> (s * 8));
                }
            }
            break;
        case "cells":
            finish();
            name = path(w[1]);
            cells = new Cells(value(w[2]), value(w[3]), value(w[4]), value(w[5]));
            break;
        case "action":
            cells.actions.put(value(w[1]), w[2].equals("-") ? -1 : value(w[2]));
            break;
        case "menu":
            record = new ByteArrayOutputStream();
            cells.records.put(value(w[1]), record);
            menuItems = record;
            // The item count byte starts at 0 and is raised by each item line; since it is one
            // byte, it wraps after 255.
            record.write(0);
            for (int k = 2; k <= 4; k++) {
                record.write(value(w[k]));
            }
            writeInt(record, value(w[5]));
            writeNoImages(record, 1);
            record.write(value(w[6]));
            for (int k = 7; k <= 10; k++) {
                // '-' is written as -1, which is the byte FF.
                record.write(w[k].equals("-") ? -1 : value(w[k]));
            }
            break;
        case "item":
        case "choice":
        case "text":
            menuItems.write(w[0].equals("item") ? 0 : w[0].equals("choice") ? 1 : 4);
            writeInt(menuItems, value(w[1]));
            writeNoImages(menuItems, w[0].equals("item") ? 3 : w[0].equals("choice") ? 4 : 1);
            if (w[0].equals("choice")) {
                // A choice writes its option count, each option as 4 bytes, then one empty image
                // per option.
                menuItems.write(w.length - 3);
                for (int k = 3; k < w.length; k++) {
                    writeInt(menuItems, value(w[k]));
                }
                writeNoImages(menuItems, w.length - 3);
            }
            if (!w[0].equals("text")) {
                menuItems.write(value(w[2]));
            }
            byte[] items = menuItems.toByteArray();
            // Raises the count at the start of the menu record by rewriting the whole stream.
            items[0]++;
            menuItems.reset();
            menuItems.write(items, 0, items.length);
            break;
        case "list":
        case "branch":
            record = new ByteArrayOutputStream();
            cells.records.put(value(w[1]), record);
            if (w[0].equals("list")) {
                // Only a list gets a count byte; a branch's actions are written bare.
                record.write(w.length - 2);
            }
            for (int k = 2; k < w.length; k++) {
                record.write(value(w[k]));
            }
            break;
        case "unitlook": {
            finish();
            int first = value(w[1]);
            int colour = 0xFF000000 | hex(w[2]);
            int side = value(w[3]);
            int h = side >> 1;
            // White bars on the top, right, bottom and left edges for looks 1 to 4. With side 12,
            // h is 6, and the top bar is 4 by 3 at (4, 0).
            int[][] marks = {{h - 2, 0, 4, 3}, {side - 3, h - 2, 3, 4}, {h - 2, side - 3, 4, 3}, {0, h - 2, 3, 4}};
            for (int k = 0; k < 7; k++) {
                Sprite look = new Sprite();
                look.header = new int[]{h, h, side, side};
                look.loop = true;
                Frame f = new Frame();
                f.length = 255;
                if (k < 5) {
                    f.commands.add(new int[]{2, colour, 1, 1, side - 2, side - 2});
                    f.commands.add(new int[]{3, 0xFF000000, 1, 1, side - 3, side - 3});
                    if (k > 0) {
                        int[] m = marks[k - 1];
                        f.commands.add(new int[]{2, 0xFFFFFFFF, m[0], m[1], m[2], m[3]});
                    }
                } else {
                    // Looks 5 and 6 are a bar across the lower half. Look 6 halves each channel,
                    // so 80C040 becomes 406020.
                    f.commands.add(new int[]{2, k == 5 ? colour : 0xFF000000 | (colour >> 1 & 0x7F7F7F), 1, h - 2, side - 2, h});
                }
                f.boxes.add(new int[]{0, 0, 0, side, side});
                look.frames.add(f);
                // Entry ids follow each other from the low 16 bits of first, with no carry into
                // the file part.
                write((first >> 16) + "/" + ((first & 0xFFFF) + k), encode(look));
            }
            break;
        }
        case "mission":
            finish();
            name = path(w[1]);
            raw = new ByteArrayOutputStream();
            // The mission starts with a width byte and a height byte; finish appends the units and
            // events.
            raw.write(value(w[2]));
            raw.write(value(w[3]));
            missionWidth = value(w[2]);
            missionUnits = new ByteArrayOutputStream();
            missionEvents = new ByteArrayOutputStream();
            break;
        case "map":
            // Each row must have exactly W tiles, because cell indexes are computed with W.
            if (w[1].length() != missionWidth) {
                throw new IllegalArgumentException("map row of " + w[1].length() + " tiles");
            }
            raw.write(w[1].getBytes("US-ASCII"));
            break;
        case "unit":
            for (int k = 1; k <= 6; k++) {
                missionUnits.write(value(w[k]));
            }
            // Any seventh argument marks the leader.
            missionUnits.write(w.length > 7 ? 1 : 0);
            missionUnitCount++;
            break;
        case "event": {
            // The cell index is y * W + x, written as 16-bit big-endian. With W 20, x 3 and y 2,
            // this gives 43, or 00 2B.
            int cell = value(w[3]) * missionWidth + value(w[2]);
            missionEvents.write(new byte[]{(byte) value(w[1]), (byte) (cell >> 8), (byte) cell, (byte) value(w[4]), (byte) value(w[5])});
            missionEventCount++;
            break;
        }
        case "png":
            finish();
            BufferedImage image = new BufferedImage(value(w[2]), value(w[3]), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, hex(w[4]));
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            write(path(w[1]), png.toByteArray());
            break;
        case "sprite":
            finish();
            name = path(w[1]);
            sprite = new Sprite();
            sprite.header = new int[]{value(w[2]), value(w[3]), value(w[4]), value(w[5])};
            sprite.loop = w.length > 6 && w[6].equals("loop");
            break;
        case "frame":
        case "same":
            Frame f = new Frame();
            int k = 1;
            if (w[0].equals("same")) {
                f.same = value(w[k++]);
            }
            f.length = value(w[k++]);
            if (k < w.length) {
                f.colour = hex(w[k]);
            }
            sprite.frames.add(f);
            break;
        case "fill":
        case "rect":
        case "line":
            last().commands.add(new int[]{w[0].equals("fill") ? 2 : w[0].equals("rect") ? 3 : 4,
                    0xFF000000 | hex(w[1]), value(w[2]), value(w[3]), value(w[4]), value(w[5])});
            break;
        case "colour":
            // Command 5 is one of the "any other" commands in SpriteFrame and carries only a
            // colour.
            last().commands.add(new int[]{5, 0xFF000000 | hex(w[1])});
            break;
        case "image":
            last().commands.add(new int[]{1, value(w[1]), value(w[2]), value(w[3]), value(w[4]), value(w[5])});
            break;
        case "box":
            last().boxes.add(new int[]{value(w[1]), value(w[2]), value(w[3]), value(w[4]), value(w[5])});
            break;
        default:
            throw new IllegalArgumentException("unknown line " + w[0]);
        }
    }

    static final class Cells {
        final int menus, lists, branches, start;
        final java.util.TreeMap<Integer, Integer> actions = new java.util.TreeMap<>();
        final java.util.Map<Integer, ByteArrayOutputStream> records = new java.util.HashMap<>();

        Cells(int menus, int lists, int branches, int start) {
            this.menus = menus;
            this.lists = lists;
            this.branches = branches;
            this.start = start;
        }
    }

    private Cells cells;
    private ByteArrayOutputStream record;
    private ByteArrayOutputStream menuItems;

    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int s = 24; s >= 0; s -= 8) {
            out.write(v >> s);
        }
    }

    /** Image references that name no image: id -1, loaded from an entry. */
    private static void writeNoImages(ByteArrayOutputStream out, int count) {
        for (int k = 0; k < count; k++) {
            writeInt(out, -1);
            out.write(1);
        }
    }

    /** The cell table layout read by DCDay2 in its load step 8. */
    private static byte[] encode(Cells c) throws IOException {
        int total = c.menus + c.lists + c.branches;
        // The table covers every cell and the highest named action. Three cells plus action 7 give
        // 8 entries.
        int actionCount = Math.max(total, c.actions.isEmpty() ? 0 : c.actions.lastKey() + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(actionCount);
        for (int a = 0; a < actionCount; a++) {
            // An action that is not named leads to its own cell; action 10, or one past the cells,
            // leads to -1 (FFFF).
            out.writeShort(c.actions.containsKey(a) ? c.actions.get(a) : a < total && a != 10 ? a : -1);
        }
        out.writeByte(0);
        out.writeByte(c.menus);
        out.writeByte(c.lists);
        out.writeByte(c.branches);
        for (int k = 0; k < total; k++) {
            // One group byte per cell, all -1.
            out.writeByte(-1);
        }
        // The first record follows the header so far, two bytes per offset and the start byte.
        // With 3 cells and 3 actions, that is 14 + 6 + 1 = 21.
        int offset = bytes.size() + 2 * total + 1;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (int k = 0; k < total; k++) {
            // Offsets are 16-bit, so all records must end within 65535 bytes.
            out.writeShort(offset + records.size());
            ByteArrayOutputStream r = c.records.get(k);
            if (r != null) {
                r.writeTo(records);
            } else if (k < c.menus) {
                // The 18 bytes that a menu line writes: no items, style 1, title -1, one empty
                // image, header flags 0, and neither slot with a key or action.
                records.write(new byte[]{0, 0, 0, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 0, -1, -1, -1, -1});
            } else {
                // A single 0 byte, read as a list with no actions.
                records.write(0);
            }
        }
        out.writeByte(c.start);
        records.writeTo(out);
        return bytes.toByteArray();
    }

    private Frame last() {
        return sprite.frames.get(sprite.frames.size() - 1);
    }

    private int missionWidth, missionUnitCount, missionEventCount;
    private ByteArrayOutputStream missionUnits, missionEvents;

    private void finish() throws IOException {
        if (missionUnits != null) {
            // The unit count and event count are one byte each, so at most 255 of each.
            raw.write(missionUnitCount);
            missionUnits.writeTo(raw);
            raw.write(missionEventCount);
            missionEvents.writeTo(raw);
            missionUnits = missionEvents = null;
            missionUnitCount = missionEventCount = 0;
        }
        // raw is tested first because missions also write into raw.
        if (raw != null) {
            write(name, raw.toByteArray());
        } else if (sprite != null) {
            write(name, encode(sprite));
        } else if (cells != null) {
            write(name, encode(cells));
        }
        // Clears every entry so the next finish writes nothing twice.
        raw = null;
        sprite = null;
        cells = null;
    }

    private static byte[] encode(Sprite s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        boolean wideLengths = false;
        for (Frame f : s.frames) {
            // If any frame lasts more than 255 ms, all lengths become 16-bit and flag 2 is set.
            wideLengths |= f.length > 255;
        }
        out.writeByte(wideLengths ? 2 : 0);
        out.writeByte(s.frames.size());
        out.writeByte(s.loop ? 1 : 0);
        out.writeByte(0);
        // Each header value is written as one byte: the offsets must fit -128..127 and the size
        // 0..255.
        for (int v : s.header) {
            out.writeByte(v);
        }
        for (Frame f : s.frames) {
            out.writeByte(f.same < 0 ? 0xFF : f.same);
        }
        for (Frame f : s.frames) {
            if (wideLengths) {
                out.writeShort(f.length);
            } else {
                out.writeByte(f.length);
            }
        }
        for (Frame f : s.frames) {
            out.writeInt(f.colour);
        }
        out.writeByte(0);
        for (Frame f : s.frames) {
            // A reused frame has no record of its own.
            if (f.same >= 0) {
                continue;
            }
            out.writeByte(f.commands.size());
            for (int[] c : f.commands) {
                out.writeByte(c[0]);
                if (c[0] == 1) {
                    out.writeShort(c[1]);
                    out.writeShort(c[2]);
                    out.writeInt(c[3]);
                    out.writeByte(c[4]);
                    out.writeByte(c[5]);
                } else {
                    // The colour comes first, then every further value as a 16-bit coordinate;
                    // command 5 has none.
                    out.writeInt(c[1]);
                    for (int k = 2; k < c.length; k++) {
                        out.writeShort(c[k]);
                    }
                }
            }
            out.writeByte(f.boxes.size());
            for (int[] b : f.boxes) {
                for (int v : b) {
                    out.writeShort(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    private String path(String id) {
        int v = value(id);
        // The high 16 bits name the file and the low 16 bits the entry: 0x30002 gives "3/2".
        return (v >> 16) + "/" + (v & 0xFFFF);
    }

    private void write(String path, byte[] data) throws IOException {
        File file = new File(outDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static int hex(String s) {
        // Parsing as a long lets values such as FF808080 fit; the cast keeps the low 32 bits.
        return (int) Long.parseLong(s, 16);
    }

    /** A number (decimal or 0x hex) or an id file/entry. */
    static int value(String s) {
        int slash = s.indexOf('/');
        if (slash > 0) {
            // "3/2" gives 3 << 16 | 2. A leading slash is not treated as an id.
            return value(s.substring(0, slash)) << 16 | value(s.substring(slash + 1));
        }
        if (s.startsWith("0x")) {
            // Parsing as a long lets 0xFFFFFFFF give -1.
            return (int) Long.parseLong(s.substring(2), 16);
        }
        return Integer.parseInt(s);
    }
}
