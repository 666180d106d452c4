/**
 * One box of a sprite frame: an id (negative ids are allowed), its offset from the draw position,
 * and its width (frame) and height (flags).
 */
public final class SpritePart {
    /**
     * SpriteFrame.parse reads all five fields as signed coordinates, in this order.
     */
    int id;
    int x;
    int y;
    int frame;
    int flags;
}
