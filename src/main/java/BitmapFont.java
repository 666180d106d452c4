/*
 * Renders text either from a glyph atlas image or, when no image is given, from a platform Font
 * with an optional one-pixel outline. In atlas mode the constructor reads per-glyph metrics from a
 * stream and indexes them in an open-addressing hash table keyed by character. Measuring and
 * drawing both resolve characters through that table and fall back to the space glyph. Drawing
 * narrows the Graphics clip to each glyph cell and draws the whole atlas offset so the glyph lands
 * there, then restores the caller's clip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * A non-null image selects atlas mode in every method. The metric arrays and charTable are
     * filled only in that mode, and font, color and shadow only outside it.
     */
    Image image;
    /**
     * Font used for rendering when no bitmap is available.
     */
    private Font font;
    private int color;
    private int shadowColor;
    boolean shadow;
    private int spacing;
    private byte ascent;
    private byte descent;
    /**
     * Per-glyph metrics, indexed by the glyph number stored in charTable. xOffsets is read back as
     * unsigned (0 to 255) and yOffsets as a signed short; both locate the glyph inside the atlas.
     */
    private byte[] xOffsets;
    private short[] yOffsets;
    private byte[] advances;
    private byte[] heights;
    /**
     * bearingY is how far the glyph top sits above the baseline, and heights is the glyph's pixel
     * height.
     */
    private byte[] bearingY;
    /**
     * Each slot packs a character in the upper 16 bits and its glyph number in the lower 16, with
     * 0 marking an empty slot. The length is a power of two so probe indices can wrap with a mask.
     */
    private int[] charTable;

    public BitmapFont(Image image, DataInputStream data, Font hdFont, int color, int shadowColor) throws IOException {
        if (image != null) {
            // Bitmap font mode
            this.image = image;
            // Stream layout: glyph count, spacing, ascent and descent, then runs of consecutive
            // characters. Each run is a one-byte count, a starting char and that many metric
            // records.
            int nc = data.readShort();
            this.spacing = data.readByte();
            this.ascent = data.readByte();
            this.descent = data.readByte();
            // Calculate hash table size (smallest power of 2 not below 4/3 * charCount)
            int h = 1;
            // Example: 10 glyphs gives 13, so h becomes 16. At most about three-quarters of the
            // slots fill, which leaves empty slots to end a failed probe.
            while (h < nc * 4 / 3) {
                h <<= 1;
            }
            charTable = new int[h];
            // Allocate glyph data arrays
            xOffsets = new byte[nc];
            yOffsets = new short[nc];
            advances = new byte[nc];
            heights = new byte[nc];
            bearingY = new byte[nc];
            // Read glyph runs
            while (nc > 0) {
                // read() returns the count as 0 to 255. Glyph numbers are handed out from nc-1
                // downward, so with 3 glyphs a run of 2 starting at 'A' maps 'A' to 2 and 'B' to
                // 1.
                int count = data.read();
                char ch = data.readChar();
                while (count-- > 0) {
                    nc--;
                    xOffsets[nc] = data.readByte();
                    yOffsets[nc] = data.readShort();
                    advances[nc] = data.readByte();
                    heights[nc] = data.readByte();
                    bearingY[nc] = data.readByte();
                    putEntry(ch, (short) nc);
                    ch++;
                }
            }
        } else {
            // System font mode
            this.font = hdFont;
            this.color = color;
            this.shadowColor = shadowColor;
            this.shadow = (shadowColor != -1);
        }
    }

    /**
     * Finds the glyph index for a character.
     */
    private int findGlyph(char ch) {
        // An unmapped character is measured and drawn as the space glyph.
        int i = getEntry(ch);
        if (i == -1) {
            i = getEntry(' ');
        }
        return i;
    }

    public final int stringWidth(String text) {
        if (image != null) {
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = findGlyph(text.charAt(i));
                // Each character adds its advance plus the font-wide spacing, which is signed and
                // may be negative.
                width += advances[glyph] + spacing;
            }
            // Subtract trailing spacing
            if (spacing < 0) {
                width -= spacing;
            }
            return width;
        }
        // The outline adds one pixel on each side, hence the extra 2.
        return font.stringWidth(text) + (shadow ? 2 : 0);
    }

    public final int charWidth(char ch) {
        if (image != null) {
            int glyph = findGlyph(ch);
            return advances[glyph] + this.spacing;
        }
        return font.charWidth(ch);
    }

    public final int getHeight() {
        if (image != null) {
            return ascent + descent;
        }
        return font.getHeight() + (shadow ? 2 : 0);
    }

    /**
     * In atlas mode y ends up as the baseline: TOP moves it down by ascent and BOTTOM up by
     * descent. HCENTER or RIGHT shift x left by half or all of stringWidth.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (image != null) {
            // Handle horizontal anchor
            if ((anchor & Graphics.HCENTER) != 0) {
                // Center
                x -= stringWidth(text) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                // Right
                x -= stringWidth(text);
            }
            // Handle vertical anchor
            if ((anchor & Graphics.TOP) != 0) {
                // Top
                y += ascent;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                // Bottom
                y -= descent;
            }
            // A VCENTER anchor draws nothing
            if ((anchor & Graphics.VCENTER) != 0) {
                return;
            }
            // Save clip
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // Draw each character
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                int glyph = findGlyph(ch);
                byte advance = advances[glyph];
                // Skip rendering spaces
                if (ch != ' ') {
                    // The clip becomes the overlap of the saved clip and the glyph cell, which is
                    // advance wide and runs from bearingY above the baseline down for heights
                    // pixels. The outer max calls keep width and height at zero or more when the
                    // two do not overlap.
                    int x1 = Math.max(clipX, x);
                    int y1 = Math.max(clipY, y - bearingY[glyph]);
                    int x2 = Math.max(x1, Math.min(clipX + clipW, x + advance));
                    int y2 = Math.max(y1, Math.min(clipY + clipH, y - bearingY[glyph] + heights[glyph]));
                    g.setClip(x1, y1, x2 - x1, y2 - y1);
                    // Drawing the atlas at this origin puts the glyph's atlas position at (x, y -
                    // bearingY). Example: an xOffsets byte of -56 reads as 200, so the atlas is
                    // drawn 200 pixels left of x.
                    int imgX = x - (xOffsets[glyph] & 0xff);
                    int imgY = y - yOffsets[glyph] - bearingY[glyph];
                    g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
                }
                // Spaces are not drawn but still move the pen.
                x += advance + spacing;
            }
            // Restore clip
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        // System font mode
        g.setFont(font);
        int old = g.getColor();
        if (shadow) {
            // Adjust for anchor
            if ((anchor & Graphics.LEFT) != 0) {
                // Left
                x++;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                // Right
                x--;
            }
            if ((anchor & Graphics.TOP) != 0) {
                // Top
                y++;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                // Bottom
                y--;
            }
            // The outline is the text in shadowColor drawn one pixel up, left, right and down,
            // then overdrawn in color at the centre; the caller's color is put back afterwards.
            g.setColor(shadowColor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        g.setColor(old);
    }

    /**
     * Treats y as the top of the line. Atlas mode adds ascent to reach the baseline, and system
     * mode always draws with TOP | LEFT, so anchor is not read.
     */
    public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        if (image != null) {
            y += ascent;
            // Save clip
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            int glyph = findGlyph(ch);
            byte advance = advances[glyph];
            if (ch != ' ') {
                int x1 = Math.max(clipX, x);
                int y1 = Math.max(clipY, y - bearingY[glyph]);
                int x2 = Math.max(x1, Math.min(clipX + clipW, x + advance));
                int y2 = Math.max(y1, Math.min(clipY + clipH, y - bearingY[glyph] + heights[glyph]));
                g.setClip(x1, y1, x2 - x1, y2 - y1);
                int imgX = x - (xOffsets[glyph] & 0xff);
                int imgY = y - yOffsets[glyph] - bearingY[glyph];
                g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
            }
            // Restore clip
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        // System font mode
        g.setFont(font);
        int old = g.getColor();
        if (shadow) {
            // The one-pixel shift keeps the left and upper outline at or beyond x and y.
            x++;
            y++;
            g.setColor(shadowColor);
            g.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(old);
    }

    /**
     * Inserts a character mapping into the hash table.
     */
    private void putEntry(char ch, short index) {
        // Linear probing: starting at the hashed slot, each following slot is tried with
        // wraparound, and the entry goes into the first empty one. If every slot is full, the
        // character is not stored.
        int i = hash(ch);
        for (int j = 0; j < charTable.length; j++) {
            if (charTable[i & (charTable.length - 1)] == 0) {
                charTable[i & (charTable.length - 1)] = (ch << 16) | (index & 0xffff);
                return;
            }
            i++;
        }
    }

    /**
     * Looks up a character in the hash table.
     */
    private int getEntry(char ch) {
        // Follows the same probe sequence as putEntry. Reaching an empty slot means the character
        // was never stored, so -1 is returned, as it is after every slot has been checked.
        int i = hash(ch);
        for (int j = 0; j < charTable.length; j++) {
            int entry = charTable[i & (charTable.length - 1)];
            if (entry == 0) {
                return -1;
            }
            if ((entry >>> 16) == ch) {
                return entry & 0xffff;
            }
            i++;
        }
        return -1;
    }

    /**
     * Hash function for characters.
     */
    private static int hash(char ch) {
        // The product may overflow int, but callers use only its low bits through the mask.
        return (ch + 0x1234) * (ch + 0x4321);
    }
}
