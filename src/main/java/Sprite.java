/*
 * Loads a sprite from a packed byte resource and paints one frame of it as images, lines and
 * rectangles. The constructor reads a header, then one kind byte, one length and one color per
 * frame, then the region data. Frames whose kind is 0xFF get their own SpriteFrame, and every
 * other frame reuses the frame its kind names. paint maps a position to a frame through the
 * cumulative lengths and draws that frame's regions relative to the offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    int offsetX, offsetY;
    int width, height;
    SpriteFrame[] frames;
    private int[] lengths;
    /**
     * startIndices holds the running sum of lengths, so frame i covers positions startIndices[i]
     * through startIndices[i] + lengths[i] - 1.
     */
    int[] startIndices;
    int[] colors;
    byte[] kinds;
    boolean looping;

    public Sprite(int resId, boolean freeData) {
        int np, p;
        // A resId of -1 builds a one-frame sprite without reading a resource, with length 0xFFFF
        // and color 0xFF808080.
        if (resId == -1) {
            frames = new SpriteFrame[1];
            frames[0] = new SpriteFrame(true);
            kinds = new byte[]{0};
            lengths = new int[]{0xFFFF};
            startIndices = new int[1];
            colors = new int[]{0xFF808080};
            return;
        }
        byte[] bytes = Display2.readBytes(resId);
        // Bit 0 of the first byte clear means one-byte offset and size fields, with signed offsets
        // and unsigned size. Set means two-byte big-endian signed fields and a 12-byte header. Bit
        // 1 clear means one-byte frame lengths; set means two-byte lengths.
        boolean longFrames = (bytes[0] & 1) == 0;
        boolean smallLengths = (bytes[0] & 2) == 0;
        int frameCount = bytes[1] & 0xFF;
        lengths = new int[frameCount];
        startIndices = new int[frameCount];
        frames = new SpriteFrame[frameCount];
        kinds = new byte[frameCount];
        looping = (bytes[2] == 1);
        p = 8;
        if (longFrames) {
            offsetX = bytes[4];
            offsetY = bytes[5];
            width = (short) (bytes[6] & 0xFF);
            height = (short) (bytes[7] & 0xFF);
        } else {
            offsetX = (short) (bytes[4] << 8 | bytes[5] & 0xFF);
            offsetY = (short) (bytes[6] << 8 | bytes[7] & 0xFF);
            width = (short) (bytes[8] << 8 | bytes[9] & 0xFF);
            height = (short) (bytes[10] << 8 | bytes[11] & 0xFF);
            p = 12;
        }
        for (int i = 0; i < frameCount; i++) {
            kinds[i] = bytes[p++];
            int k;
            // Only kind 0xFF frames get an object here, so the parse loop below can point shared
            // frames at them whatever order they come in.
            if (((k = kinds[i] & 0xFF) == 0xFF)) {
                frames[i] = new SpriteFrame(false);
            }
        }
        int totalLength = 0;
        // Parse lengths
        for (int i = 0; i < frameCount; i++) {
            if (smallLengths) {
                lengths[i] = bytes[p++] & 0xFF;
            } else {
                lengths[i] = (bytes[p++] & 0xFF) << 8 | bytes[p++] & 0xFF;
            }
            // Example: lengths 3 and 5 give start indices 0 and 3.
            this.startIndices[i] = totalLength;
            totalLength += lengths[i];
        }
        // Parse colors
        colors = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            // Four bytes per frame, most significant first.
            colors[i] = (bytes[p++] & 0xFF) << 24
                    | (bytes[p++] & 0xFF) << 16
                    | (bytes[p++] & 0xFF) << 8
                    | bytes[p++] & 0xFF;
        }
        // One byte between the color table and the region data is skipped.
        p++;
        // Parse main frames
        for (int i = 0; i < frameCount; i++) {
            int k;
            if (((k = kinds[i] & 0xFF) == 0xFF)) {
                // parse returns the position after this frame's data, so the next owned frame
                // reads from there; shared frames consume no bytes.
                np = frames[i].parse(bytes, p, longFrames, true);
            } else {
                frames[i] = frames[k];
                continue;
            }
            p = np;
        }
    }

    public final int getLength(int kind) {
        if (kind < lengths.length && kind >= 0) {
            return lengths[kind];
        }
        return 0;
    }

    public final void paint(Graphics g, int x, int y, int frame) {
        x -= offsetX;
        y -= offsetY;

        int frameIndex = -1;
        // Scans from the last frame back and picks the first whose start is not above frame. With
        // starts 0 and 3, frame 4 picks index 1 and frame 2 picks index 0.
        int i = lengths.length;
        do {
            if (--i < 0) {
                break;
            }
            if (frame >= startIndices[i]) {
                frameIndex = i;
                break;
            }
        } while (true);

        SpriteFrame f;

        f = frames[frameIndex];
        int index = 0;
        int n = f.regions.length;
        while (index < n) {

            int[] part;
            int cmd;
            // part[0] selects the command. Command 1 draws cached image part[3] at offset
            // (part[1], part[2]); every other command first sets color part[1].
            if ((cmd = (part = f.regions[index])[0]) == 0x1) {
                int flags = part[4];
                int img = part[3];
                int dx2 = x + part[1];
                int dy2 = y + part[2];
                Image im = ImageCache.getImage(img);
                if (flags != 0) {
                    int t = 0;
                    // Flag bits map to MIDP transforms: bit 0 gives 2 (mirror), bit 1 gives 1
                    // (mirror rotated 180, a vertical flip), and both give 3 (rotate 180).
                    if ((flags & 1) != 0) {
                        t = 2;
                    }
                    if ((flags & 2) != 0) {
                        t |= 1;
                    }
                    g.drawRegion(im, 0, 0, im.getWidth(), im.getHeight(), t, dx2, dy2, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(im, dx2, dy2, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.setColor(part[1]);
                // Command 4 draws a line from (part[2], part[3]) to (part[4], part[5]), using
                // ImageCache when SpriteAnimator reports smooth mode. Command 3 outlines and 2
                // fills a part[4] by part[5] rectangle; other values only change the color.
                if (cmd == 4) {
                    if (!SpriteAnimator.isSmooth()) {
                        g.drawLine(x + part[2], y + part[3], x + part[4], y + part[5]);
                    } else {
                        ImageCache.drawLine(g, x + part[2], y + part[3], x + part[4], y + part[5], part[1]);
                    }
                } else if (cmd == 3) {
                    g.drawRect(x + part[2], y + part[3], part[4], part[5]);
                } else if (cmd == 2) {
                    g.fillRect(x + part[2], y + part[3], part[4], part[5]);
                }
            }
            index++;
        }

    }

}
