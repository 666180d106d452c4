/**
 * One frame record of a sprite resource: its draw commands (regions) and its boxes (parts).
 *
 * Record layout, big-endian; a coordinate C is a signed 16-bit value when longFrames is set and
 * a signed byte otherwise:
 * u8 command count, then per command u8 cmd and
 *   cmd 1: C dx, C dy, s32 image entry id, u8 decode mode, u8 flip flags
 *   cmd 2 (fill), 3 (outline), 4 (line): s32 colour, C, C, C, C
 *   any other cmd: s32 colour
 * u8 box count, then per box: C id, C x, C y, C width, C height.
 */
public final class SpriteFrame {
    int[][] regions;
    SpritePart[] parts;
    ImageEffectRenderer effect;

    /** An empty frame draws nothing and has no boxes; any other is filled by parse. */
    public SpriteFrame(boolean empty) {
        if (empty) {
            regions = new int[0][];
            parts = new SpritePart[0];
        }
    }

    /** Reads the record at offset and returns the offset after it. */
    public int parse(byte[] data, int offset, boolean longFrames, boolean loadInstantly) {
        // A one-element array, so both read helpers advance the same offset that parse returns.
        int[] p = {offset};
        // The count byte is masked to 0..255, so a frame holds at most 255 commands; the box count
        // below has the same limit.
        regions = new int[data[p[0]++] & 0xFF][];
        for (int i = 0; i < regions.length; i++) {
            int cmd = data[p[0]++] & 0xFF;
            if (cmd == 1) {
                int dx = read(data, p, longFrames);
                int dy = read(data, p, longFrames);
                int id = read(data, p, 4);
                int mode = data[p[0]++] & 0xFF;
                int[] out = new int[2];
                // The cache fills out with two values; they become the last two entries of the
                // region, after 1, dx and dy.
                ImageCache.addToCache(id, mode, data[p[0]++] & 0xFF, 1, loadInstantly, out);
                regions[i] = new int[]{1, dx, dy, out[0], out[1]};
            } else if (cmd >= 2 && cmd <= 4) {
                // Array initializers are evaluated left to right, so the colour is read before the
                // four coordinates, as the record lays them out.
                regions[i] = new int[]{cmd, read(data, p, 4), read(data, p, longFrames), read(data, p, longFrames),
                        read(data, p, longFrames), read(data, p, longFrames)};
            } else {
                regions[i] = new int[]{cmd, read(data, p, 4)};
            }
        }
        parts = new SpritePart[data[p[0]++] & 0xFF];
        for (int i = 0; i < parts.length; i++) {
            SpritePart part = new SpritePart();
            part.id = read(data, p, longFrames);
            part.x = read(data, p, longFrames);
            part.y = read(data, p, longFrames);
            part.frame = read(data, p, longFrames);
            part.flags = read(data, p, longFrames);
            parts[i] = part;
        }
        // Returning the end offset lets records be read back to back.
        return p[0];
    }

    private static int read(byte[] data, int[] p, boolean longFrames) {
        return read(data, p, longFrames ? 2 : 1);
    }

    /** A signed big-endian value of size bytes at p[0], which moves past it. */
    private static int read(byte[] data, int[] p, int size) {
        // The first byte keeps its sign and later bytes are masked. For example, size 2 with bytes
        // FF FE gives -256 | 0xFE = -2.
        int value = data[p[0]++];
        while (--size > 0) {
            value = value << 8 | data[p[0]++] & 0xFF;
        }
        return value;
    }
}
