/*
 * Keeps decoded images in numbered slots that the rest of the game shares, alongside drawing and
 * fixed-point math helpers. addToCache finds or reserves a slot keyed by resource id, mode and
 * scale. It then either decodes the image at once through decodeImage or records a 5-int entry in
 * loadQueue, which is kept sorted by resource id. adjustLevels raises or lowers per-slot reference
 * counts from a sprite's regions, and evictUnused frees loaded slots whose count is zero so
 * addToCache can reuse them. The parallel arrays keys, flags, offsets and refCounts only hold
 * meaningful values below images.size(), and paletted modes need loadPalettes to have run first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {
    /**
     * Starting capacity of the slot arrays and the Vector; the arrays double in addToCache when
     * full, and the queue starts with room for this many 5-int records (4155 ints).
     */
    private static final int MAX_ENTRIES = 831;

    // pending loads, 5 ints per entry: slot, resource, mode, 0, scale
    private static int[] loadQueue;
    /**
     * Number of 5-int records held in loadQueue, not the number of cached images; the next record
     * starts at cacheCount * 5.
     */
    private static int cacheCount;

    /**
     * Image per slot, null for a free slot or one whose load is still queued; its size bounds
     * every index the parallel arrays below are read at.
     */
    private static Vector images = new Vector(MAX_ENTRIES, MAX_ENTRIES);
    /**
     * References per slot, changed by adjustLevels and never pushed below zero; evictUnused frees
     * a slot only at zero.
     */
    private static short[] refCounts = new short[MAX_ENTRIES];
    /**
     * Resource id per slot, or -1 for a slot freed by evictUnused.
     */
    private static int[] keys = new int[MAX_ENTRIES];
    /**
     * Decode mode per slot, stored as a byte and read back with & 0xFF so modes 128 to 255 still
     * compare equal.
     */
    private static byte[] flags = new byte[MAX_ENTRIES];
    /**
     * The scale part of the slot key, (scale - 1) << 8: 0 for scale 1, 256 for scale 2.
     */
    private static short[] offsets = new short[MAX_ENTRIES];
    /**
     * Palettes indexed by decode mode, each an array of opaque ARGB colors whose index 0 is
     * transparent.
     */
    private static int[][] palettes;

    private static int[] sineTable;
    /**
     * Scratch ARGB buffer for drawLine, kept all zero between calls.
     */
    private static int[] lineBuffer;

    /** Drops every cached image, its reference count and the load queue, before a new load. */
    public static void clear() {
        // findCacheSlot and evictUnused only look below images.size(), so emptying the Vector
        // hides the old keys, flags and offsets; slots are then handed out from index 0 again, and
        // refCounts is zeroed as each one is appended.
        images.removeAllElements();
        // Dropping the reference discards all pending loads; addToCache allocates a fresh queue on
        // its next deferred load.
        loadQueue = null;
        cacheCount = 0;
    }

    /**
     * Reads an index resource of 4-byte big-endian resource ids, one per palette, and loads each
     * one as a run of RGB triplets. Trailing bytes that don't make a whole id or triplet are
     * ignored, because the lengths are divided with >> 2 and / 3.
     */
    public static void loadPalettes() {
        byte[] data = Display2.readBytes(9306119);
        palettes = new int[data.length >> 2][];

        int pos = 0;

        for (int targetLevelIdx = 0; targetLevelIdx < palettes.length; targetLevelIdx++) {
            // The first byte is sign-extended, but the << 24 shift drops the extra bits, so the
            // result is a plain big-endian int.
            int pal = data[pos++] << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
            byte[] paletteData = Display2.readBytes(pal);

            palettes[targetLevelIdx] = new int[paletteData.length / 3];

            for (int i = 0; i < palettes[targetLevelIdx].length; i++) {
                // The red byte is not masked: for values of 128 or more its sign bits land only in
                // the top byte, which the 0xFF000000 OR sets to opaque anyway.
                palettes[targetLevelIdx][i] = (paletteData[i * 3] << 16) | ((paletteData[(i * 3) +
                        1] & 0xFF) << 8) | (paletteData[(i * 3) + 2] & 0xFF) | 0xFF000000;
            }

            // first palette entry is transparent
            palettes[targetLevelIdx][0] = 0;
        }
    }

    /**
     * Builds a new Sprite on every call, always passing true to its constructor; the slot cache is
     * not consulted here.
     */
    public static Sprite loadSprite(int theme, boolean preload) {
        Sprite tile = new Sprite(theme, true);
        return tile;
    }

    public static Sprite loadSprite(int theme) {
        return loadSprite(theme, false);
    }

    public static Sprite[] loadSprites(int[] themes) {
        Sprite[] tiles = new Sprite[themes.length];

        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = loadSprite(themes[i], false);
        }

        return tiles;
    }

    /**
     * Reads a small header resource. The high nibble of byte 0 plus one is a frame count, bytes 1
     * to 4 are the big-endian id of the pixel data, and byte 5 is its decode mode. A theme of -1
     * yields null.
     */
    public static Image loadImage(int theme, int trans, int scale) {
        Image image = null;

        if (theme != -1) {
            byte[] data = Display2.readBytes(theme);

            // Byte 0 is mapped to 0..255 before the shift: 0xF0 reads as -16, becomes 240, and 240
            // >> 4 plus one gives 16 frames.
            int frames = ((data[0] >= 0) ? (data[0]) : (256 + data[0])) >> 4;
            frames++;

            int offset = 1;

            int res = data[offset++] << 24 | (data[offset++] & 0xFF) << 16 | (data[offset++] & 0xFF) << 8
                    | data[offset++] & 0xFF;
            int mode = (data[offset++] >= 0) ? (data[offset - 1]) : (256 + data[offset - 1]);

            // The scale is multiplied by the frame count, so with 4 frames and scale 2 each source
            // pixel becomes an 8 by 8 block.
            image = decodeImage(res, mode, trans, scale * frames);
        }

        return image;
    }

    /**
     * Returns the slot in out[0] and trans in out[1]. The cached image is always decoded with
     * trans 0, so one slot serves every orientation and the caller applies trans. Lookup tries an
     * exact id, mode and scale match first, then any free slot, and finally appends a new one.
     */
    public static void addToCache(int theme, int mode, int trans, int scale, boolean loadInstantly, int[] out) {
        out[1] = 0;

        // Folds scale into the key, so scale 1 gives 0 and scale 3 gives 512.
        int cfg = (scale - 1) << 8;
        int num;
        // An exact match returns at once, with no decoding, no queuing and no change to the
        // reference count.
        if ((num = findCacheSlot(theme, mode, cfg)) == -1) {
            // A slot with key -1 is reused without resetting its count; evictUnused frees a slot
            // only while its count is zero.
            if ((num = findCacheSlot(-1, 0, 0)) == -1) {
                num = images.size();

                // All four parallel arrays double together once images.size() reaches their
                // length, so every index below images.size() stays valid in each of them.
                if (num == keys.length) {
                    int[] oldKeys = keys;
                    int[] newKeys = new int[num << 1];

                    byte[] oldFlags = flags;
                    byte[] newFlags = new byte[num << 1];

                    short[] oldRefCounts = refCounts;
                    short[] newRefCounts = new short[num << 1];

                    short[] oldOffsets = offsets;
                    short[] newOffsets = new short[num << 1];

                    System.arraycopy(oldKeys, 0, newKeys, 0, num);
                    System.arraycopy(oldFlags, 0, newFlags, 0, num);
                    System.arraycopy(oldRefCounts, 0, newRefCounts, 0, num);
                    System.arraycopy(oldOffsets, 0, newOffsets, 0, num);

                    keys = newKeys;
                    flags = newFlags;
                    refCounts = newRefCounts;
                    offsets = newOffsets;
                }

                // Only a newly appended slot has its count zeroed here.
                refCounts[num] = 0;
            }

            keys[num] = theme;
            flags[num] = (byte) mode;
            offsets[num] = (short) cfg;

            // A reused slot already has a Vector element; an appended one needs a placeholder so
            // setElementAt and getImage can address it.
            if (num == images.size()) {
                images.addElement(null);
            }

            // A deferred load leaves the slot's image null, so getImage returns null for it.
            // Instead it records slot, id, mode, a zero and scale in loadQueue.
            if (loadInstantly) {
                images.setElementAt(decodeImage(theme, mode, 0, scale), num);
            } else {
                int themeCopy = theme;
                int modeCopy = mode;
                int scaleCopy = scale;
                int imageIndexCopy = num;

                if (loadQueue == null) {
                    loadQueue = new int[4155];
                }

                int off;
                // Records are always whole, so the end of the queue is reached exactly at a
                // multiple of five, and the queue then doubles.
                if ((off = cacheCount * 5) == loadQueue.length) {
                    int[] oldQueue = loadQueue;
                    int[] newQueue = new int[loadQueue.length << 1];
                    System.arraycopy(oldQueue, 0, newQueue, 0, off);
                    loadQueue = newQueue;
                }

                loadQueue[off] = imageIndexCopy;
                loadQueue[off + 1] = themeCopy;
                loadQueue[off + 2] = modeCopy;
                loadQueue[off + 3] = 0;
                loadQueue[off + 4] = scaleCopy;
                cacheCount++;

                // keep the queue sorted by resource id
                while (true) {
                    // Moves the new record back one record at a time while its id is below the
                    // previous one; equal ids stop the walk, so earlier records stay first.
                    // Example: with ids 10 and 30 queued, 20 arrives at off 10, swaps with 30 to
                    // reach off 5, and stops against 10, giving 10, 20, 30.
                    if (off <= 0 || loadQueue[off + 1] >= loadQueue[(off + 1) - 5]) {
                        break;
                    }

                    int[] array = loadQueue;
                    int count = 5;
                    int left = off - 5;
                    int right = off;

                    while (--count >= 0) {
                        int t = array[right];
                        array[right] = array[left];
                        array[left] = t;

                        right++;
                        left++;
                    }

                    off -= 5;
                }
            }

            out[0] = num;
            out[1] = trans;
        } else {
            out[0] = num;
            out[1] = trans;
        }
    }

    /**
     * Mode 253 loads a ready image through Display2 and applies neither trans nor scale. Other
     * modes take a big-endian width from bytes 0 and 1 and derive the height from the data length.
     * Modes 254 and 255 hold 3 or 4 bytes per pixel from offset 2. Any other mode holds one
     * palette index per pixel from offset 10 and selects palettes[mode].
     */
    private static Image decodeImage(int theme, int mode, int trans, int scale) {
        Image image;

        if (mode == 253) {
            image = Display2.loadImageResource(theme);
        } else {
            byte[] data = Display2.readBytes(theme);

            int width = (data[0] << 8) | (data[1] & 0xFF);

            int offset;
            int depth;
            int height;
            int[] palette = null;

            if (mode != 254 && mode != 255) {
                // paletted image, the mode selects the palette
                depth = -1;
                offset = 10;
                // Example: width 16 and 138 bytes give (138 - 10) / 16 = 8 rows.
                height = (data.length - offset) / width;
                palette = palettes[mode];
            } else {
                // 254: RGB, 255: RGBA
                depth = mode;
                offset = 2;
                height = (data.length - offset) / width;

                if (mode == 254) {
                    // Example for RGB: width 16 and 386 bytes give 384 / 16 = 24, then 24 / 3 = 8
                    // rows.
                    height /= 3;
                } else {
                    height >>= 2;
                }
            }

            int bpp = 4;

            if (depth == -1) {
                bpp = 1;
            } else if (depth == 254) {
                bpp = 3;
            }

            int converterScale = scale;
            int converterTrans = trans;
            int converterWidth = width;
            int converterHeight = height;
            int converterBpp = bpp;
            int converterDepth = depth;
            int converterOffset = offset;
            int[] converterPal = palette;
            byte[] converterData = data;
            int[] out;

            // The output buffer is at least one pixel in each direction, even when the product is
            // zero or negative.
            int scaledWidth = converterScale * converterWidth;

            if (scaledWidth <= 0) {
                scaledWidth = 1;
            }

            int scaledHeight = converterScale * converterHeight;

            if (scaledHeight <= 0) {
                scaledHeight = 1;
            }

            out = new int[scaledWidth * scaledHeight];

            int done = 0;

            // Nearest-neighbour upscaling: output row row reads source row row / scale, and output
            // pixel px reads source column px / scale, so with scale 3, rows 0 to 2 all copy
            // source row 0.
            for (int row = 0; row < scaledHeight; row++) {
                int rowNum = ((1 != converterScale) ? (row / converterScale) : (row));
                int col = rowNum * (converterWidth * converterBpp);
                col += converterOffset;

                // Paletted images at scale 1 take a shortcut that reads the row's index bytes one
                // after another.
                if ((converterDepth == -1) && (converterScale == 1)) {
                    int idx = col;

                    for (int colBy = scaledWidth; --colBy >= 0;) {
                        out[done++] = converterPal[((converterData[idx++] >= 0) ? (converterData[idx - 1]) : (256 +
                                converterData[idx - 1]))];
                    }
                } else {
                    for (int px = 0; px < scaledWidth; px++) {
                        int colBy = ((1 != converterScale) ? (px / converterScale) : (px));
                        int i = col + (colBy * converterBpp);

                        if (converterDepth == -1) {
                            out[done++] = converterPal[((converterData[i] >= 0) ? (converterData[i]) : (256 +
                                    converterData[i])) & 0xFF];
                        } else {
                            // Each channel byte is mapped to 0..255 before shifting; RGB pixels
                            // are made opaque, and RGBA pixels take the fourth byte as alpha.
                            int r = ((converterData[i] >= 0) ? (converterData[i]) : (256 + converterData[i])) << 16 & 0xFF0000;
                            int g = ((converterData[++i] >= 0) ? (converterData[i]) : (256 + converterData[i])) << 8 & 0xFF00;
                            int b = (converterData[++i] >= 0) ? (converterData[i]) : (256 + converterData[i]);

                            if (converterDepth == 255) {
                                int a = (converterData[++i] >= 0) ? (converterData[i]) : (256 + converterData[i]);
                                out[done++] = ((a << 24) & 0xFF000000) | r | g | b;
                            } else {
                                out[done++] = 0xFF000000 | r | g | b;
                            }
                        }
                    }
                }
            }

            // flipPixels must see the scaled dimensions, because the buffer already holds the
            // scaled pixels.
            converterHeight = scaledHeight;
            converterWidth = scaledWidth;

            flipPixels(out, converterWidth, converterHeight, converterTrans);

            // Alpha processing is requested for paletted and RGBA data but not for RGB.
            image = Image.createRGBImage(out, scaledSize(width, scale), scaledSize(height,
                    scale), depth != 254);
        }

        return image;
    }

    private static int scaledSize(int size, int scale) {
        int result;
        if ((result = size * scale) > 0) {
            return result;
        }

        return 1;
    }

    /**
     * Transforms the w by h ARGB buffer in place. trans 0 leaves it alone. Bits 0 and 1 together
     * rotate it by 180 degrees, and bit 0 alone mirrors each row. Any other nonzero value reverses
     * the order of the rows.
     */
    public static void flipPixels(int[] p, int w, int h, int trans) {
        int cw;
        int ch;

        if (trans == 0) {
            return;
        }

        if ((trans & 3) == 3) {
            // rotate by 180 degrees
            int total = w * h;
            // Reversing the whole array turns the image by 180 degrees. With 6 pixels, pairs 5/0,
            // 4/1 and 3/2 swap; with 5 pixels, the middle one swaps with itself.
            int h2 = total >> 1;
            ch = 0;
            cw = total - 1;

            while (cw >= h2) {
                int c = p[cw];
                p[cw--] = p[ch];
                p[ch++] = c;
            }
        } else if ((trans & 1) != 0) {
            // mirror horizontally
            cw = w >> 1;
            ch = 0;

            for (int y = h; --y >= 0;) {
                int right = ch + w - 1;
                int end = ch + cw;

                while (ch < end) {
                    int c = p[ch];
                    p[ch++] = p[right];
                    p[right--] = c;
                }

                ch += w - cw;
            }
        } else {
            // mirror vertically
            cw = (h - 1) * w;
            ch = (h >> 1) * w;

            for (int c2 = w; --c2 >= 0;) {
                int bottom = cw + c2;

                for (int i = c2; i < c2 + ch; i += w) {
                    int c = p[i];
                    p[i] = p[bottom];
                    p[bottom] = c;
                    bottom -= w;
                }
            }
        }
    }

    /**
     * Adds targetLevel to the count of each cache slot a sprite uses, clamping at zero, so a
     * negative value releases references that evictUnused then acts on. Frames whose kind is 255
     * are skipped. Within a frame, only regions whose first int is 1 count, with the slot at
     * position 3. Example: a count of 1 with -3 ends at 0.
     */
    public static void adjustLevels(Sprite sprite, int targetLevel) {
        if (sprite == null) {
            return;
        }

        for (int f = sprite.frames.length; --f >= 0;) {
            if ((sprite.kinds[f] == 255 ? 1 : 0) != 0) {
                continue;
            }

            SpriteFrame cur = sprite.frames[f];
            int[][] parts = cur.regions;

            for (int frm = parts.length; --frm >= 0;) {
                int[] part = parts[frm];

                if (part[0] == 1) {
                    int i = part[3];
                    int n;

                    if ((n = refCounts[i] + targetLevel) < 0) {
                        n = 0;
                    }

                    refCounts[i] = (short) n;
                }
            }
        }
    }

    /**
     * Searches from the highest slot down, so the last matching slot wins. An id of -1 matches any
     * free slot, ignoring mode and cfg.
     */
    private static int findCacheSlot(int theme, int mode, int cfg) {
        int n;

        for (n = images.size(); --n >= 0;) {
            if ((keys[n] == theme) && ((theme == -1) || ((mode == (flags[n] & 0xFF)) && (cfg == offsets[n])))) {
                return n;
            }
        }

        return -1;
    }

    /**
     * Frees each slot that has a zero count and a loaded image. A zero-count slot whose image is
     * still null, such as one with a queued load, keeps its key.
     */
    public static void evictUnused() {
        for (int n = images.size(); --n >= 0;) {
            if ((refCounts[n] == 0) && (getImage(n) != null)) {
                images.setElementAt(null, n);
                keys[n] = -1;
            }
        }
    }

    /**
     * Returns sine scaled so that 32768 stands for 1, with 65536 units per turn. The high bits
     * pick one of 256 entries and the low 8 bits blend linearly toward the next entry, so o =
     * 16384 gives entry 64, exactly 32768, and o = 128 gives half of entry 1.
     */
    public static final int sine(int o) {
        if (sineTable == null) {
            sineTable = new int[256];

            int x = 0;
            int v = 32768;
            int i;

            // A fixed-point rotation steps x and v together, so x rises along a quarter sine wave
            // over entries 0 to 63.
            for (i = 0; i < 64; i++) {
                sineTable[i] = x;

                v -= (x * 804) >> 15;
                x += (v * 804) >> 15;
            }

            // Entry 64 is set to the peak directly; entries 65 to 128 mirror 63 down to 0, so
            // entry 128 is 0 again, and the second half is the first half negated.
            sineTable[i++] = 32768;

            for (; i <= 128; i++) {
                sineTable[i] = sineTable[64 - (i - 64)];
            }

            for (; i < 256; i++) {
                sineTable[i] = -sineTable[i - 128];
            }
        }

        // Masking keeps negative angles in range: o = -256 gives idx -1, which & 0xFF turns into
        // entry 255.
        int frac = o & 0xFF;
        int idx = o >> 8;

        return ((sineTable[(idx + 1) & 0xFF] * frac) + (sineTable[idx & 0xFF] * (256 - frac))) >> 8;
    }

    public static final int cosine(int o) {
        return sine(o + 16384);
    }

    /**
     * Draws an antialiased line by writing ARGB pixels into a buffer sized to the line's bounding
     * box plus a margin, then blitting it with drawRGB. Each step along the longer axis sets two
     * neighbouring pixels that split the color's alpha by the 16.16 position between them.
     * Afterwards the touched pixels are zeroed, because the buffer is reused and must stay
     * transparent.
     */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        int drawX = x1;
        int drawY = y1;
        int offX = 0;
        int offY = 0;

        int w = Math.abs(x2 - x1) + 3;
        int h = Math.abs(y2 - y1) + 3;
        int size = w * h;

        if (lineBuffer == null || size > lineBuffer.length) {
            // The buffer only grows, and with 20% headroom, so slightly larger lines reuse it; a
            // larger old buffer is read only through its first w * h ints.
            lineBuffer = new int[(size * 12) / 10];
        }

        int[] p = lineBuffer;

        int alpha;
        // Alpha 255 becomes 256 so a full-weight pixel reaches 255: (65535 * 256) >> 16 is 255,
        // while 255 would give 254.
        if ((alpha = color >>> 24) == 255) {
            alpha = 256;
        }

        color &= 16777215;

        // Mostly horizontal lines step one column at a time, with endpoints swapped so x always
        // increases.
        if (w >= h) {
            w--;

            if (x2 < x1) {
                int c = x1;
                x1 = x2;
                x2 = c;

                c = y1;
                y1 = y2;
                y2 = c;

                drawX = x1;
                drawY = y1;
            }

            int dy = 0;
            int n;

            if ((n = x2 - x1) != 0) {
                // Slope in 16.16 fixed point; here |dy| is at most |dx|, so the line moves at most
                // one row per column.
                dy = ((y2 - y1) << 16) / n;
            }

            // A rising line starts at row h - 2 so row indexes stay non-negative, and the blit is
            // shifted up by the same offY.
            if (dy < 0) {
                offY = h - 2;
            }

            int pos = offY << 16;

            // The first pixel sits one slope step in, except when the slope is a full row per
            // column.
            if (dy <= 65535) {
                pos += dy;
            }

            int yb = pos;

            for (int i = 0; i <= n; i++) {
                int idx = i + ((pos >> 16) * w);
                int mask = pos & 65535;

                // The upper pixel gets alpha times one minus the fraction, and the one below gets
                // alpha times the fraction: a fraction of 0x4000 with alpha 256 gives 191 above
                // and 64 below.
                p[idx] = (((65535 - mask) * alpha) >> 16) << 24 | color;

                if (mask != 0) {
                    p[idx + w] = ((mask * alpha) >> 16) << 24 | color;
                }

                pos += dy;
            }

            g.drawRGB(p, 0, w, drawX, drawY - offY, w, h, true);

            // clear the drawn pixels so the buffer can be reused
            pos = yb;

            // Replays the same positions from the saved start yb to clear both pixels of each
            // column.
            for (int i = 0; i <= n; i++) {
                int idx = i + ((pos >> 16) * w);
                p[idx] = 0;
                p[idx + w] = 0;
                pos += dy;
            }
        } else {
            // Mostly vertical lines step one row at a time, with the same weighting spread across
            // columns; this branch allocates a fresh w * h buffer on each call.
            h--;
            p = lineBuffer = new int[w * h];

            if (y2 < y1) {
                int c = x1;
                x1 = x2;
                x2 = c;

                c = y1;
                y1 = y2;
                y2 = c;

                drawX = x1;
                drawY = y1;
            }

            int dx = 0;
            int len;

            if ((len = y2 - y1) != 0) {
                dx = ((x2 - x1) << 16) / len;
            }

            // A line leaning left starts at column w - 2, and the blit is shifted left by offX.
            if (dx < 0) {
                offX = w - 2;
            }

            int pos = offX << 16;

            if (dx <= 65535) {
                pos += dx;
            }

            // n is the buffer index where the last row starts, so i steps by w, one row per pixel
            // pair.
            int n = len * w;
            int xb = pos;

            for (int i = 0; i <= n; i += w) {
                int idx = i + (pos >> 16);
                int mask = pos & 65535;

                p[idx] = (((65535 - mask) * alpha) >> 16) << 24 | color;

                if (mask != 0) {
                    p[idx + 1] = ((mask * alpha) >> 16) << 24 | color;
                }

                pos += dx;
            }

            g.drawRGB(p, 0, w, drawX - offX, drawY, w, h, true);

            // clear the drawn pixels so the buffer can be reused
            pos = xb;

            for (int i = 0; i <= n; i += w) {
                int idx = i + (pos >> 16);
                p[idx] = 0;
                p[idx + 1] = 0;
                pos += dx;
            }
        }
    }

    /**
     * Returns null while the slot is free or its load is queued; an index outside the Vector
     * throws from elementAt.
     */
    public static Image getImage(int num) {
        Image img = (Image) images.elementAt(num);

        return img;
    }

    /**
     * Blends two ARGB colors channel by channel at v / max, with green blended in place and masked
     * afterwards. Example: 0xFF000000 to 0xFFFFFFFF at 1 / 2 gives red 127 and green 0x7F80 masked
     * to 0x7F00, so the result is 0xFF7F7F7F.
     */
    public static int interpolateColor(int c1, int c2, int v, int max) {
        return lerp(c1 >>> 24, c2 >>> 24, v, max) << 24 | lerp(c1 >> 16 & 255, c2 >> 16 & 255, v, max) << 16 | lerp(c1 & '\uff00', c2 & '\uff00', v, max) & '\uff00' | lerp(c1 & 255, c2 & 255, v, max);
    }

    /**
     * Goes from a at x 0 to b at x h; the division truncates toward zero, and h must not be zero.
     */
    public static int lerp(int a, int b, int x, int h) {
        return a + (((b - a) * x) / h);
    }

    /**
     * Samples an ARGB bitmap at x, y, each given with 8 fractional bits. The 2 by 2 block starts
     * at pixel (x >> 8, y >> 8), which may lie one pixel left of or above the bitmap. Any
     * neighbour outside the bitmap takes a nearby pixel's RGB with alpha 0, so edges fade out
     * instead of reading outside the array.
     */
    public static final int sampleBilinear(int[] pt, int x, int y, int w, int h) {
        int tl, tr, bl, br;
        int tx = x >> 8;
        int ty = y >> 8;
        int tlOff = ty * w + tx;

        // pixels outside the bitmap get the alpha of their neighbours cleared
        if ((tx != -1) && (ty != -1)) {
            tl = pt[tlOff];

            if (tx < w - 1) {
                tr = pt[tlOff + 1];
            } else {
                tr = tl & 16777215;
            }

            br = tr & 16777215;
            bl = tl & 16777215;

            if (ty < h - 1) {
                int blOff = tlOff + w;

                if (tx < w - 1) {
                    br = pt[blOff + 1];
                }

                bl = pt[blOff];
            }
        } else if (tx == -1) {
            // Left of the bitmap, column 0 supplies the right pair, and the left pair copies it
            // with alpha 0; if the point is also above, only pixel (0, 0) is real.
            tlOff++;

            if (ty == -1) {
                br = pt[tlOff + w];
                tl = tr = bl = br & 16777215;
            } else {
                tr = pt[tlOff];
                tl = br = tr & 16777215;

                if (ty < h - 1) {
                    br = pt[tlOff + w];
                }

                bl = br & 16777215;
            }
        } else {
            // Above the bitmap only, row 0 supplies the lower pair, and the upper pair copies it
            // with alpha 0.
            int blOff = tlOff + w;
            bl = pt[blOff];
            tl = br = bl & 16777215;

            if (tx < w - 1) {
                br = pt[blOff + 1];
            }

            tr = br & 16777215;
        }

        int dy = y & 255;
        int dx = x & 255;

        // Example with only tl opaque and both fractions 128: left alpha is 255 - 128 = 127, right
        // is 0, and the result alpha is 127 - 64 = 63.
        int left = (tl >>> 24) + ((((bl >>> 24) - (tl >>> 24)) * dy) >> 8);
        int right = (tr >>> 24) + ((((br >>> 24) - (tr >>> 24)) * dy) >> 8);
        int r = (left + (((right - left) * dx) >> 8)) << 24;

        // Red and blue are blended together in one int with 0x00FF00FF masks, and green is blended
        // separately.
        left = ((tl & 16711935) + ((((bl & 16711935) - (tl & 16711935)) * dy) >> 8)) & 16711935;
        right = ((tr & 16711935) + ((((br & 16711935) - (tr & 16711935)) * dy) >> 8)) & 16711935;
        r |= (left + (((right - left) * dx) >> 8)) & 16711935;

        left = (tl & 65280) + ((((bl & 65280) - (tl & 65280)) * dy) >> 8);
        right = (tr & 65280) + ((((br & 65280) - (tr & 65280)) * dy) >> 8);
        r |= (left + (((right - left) * dx) >> 8)) & 65280;

        return r;
    }
}
