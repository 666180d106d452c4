/*
 * Plays frame-based sprite animations: an animator binds an array of Sprite sequences, picks one
 * with selectSequence, steps through its frames with advance and draws the current frame with
 * render. The playback position is a frame index plus ticks into that frame, and a loop counter
 * counts the passes left, where -1 means endless and 0 means finished. Drawing uses the sequence's
 * plain paint when no effect is set. When a tint, rotation, scale, offset or blur is set, it
 * builds and draws a cached ImageEffectRenderer for the current frame. Kinds 7, 8, 10 and 19 add
 * game-specific motion or overlays read from the public state array, and the effect settings are
 * static fields shared by every animator.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator
{
  public int missionId;
  public int spareD;
  public int kind;
  public int anchorX;
  public int anchorY;
  public int cell;
  public int nextInCell;
  public int posX;
  public int posY;
  public int active;
  public int health;
  public int[] frameTimes;
  public int[] frameDurations;
  public int aimPeriod;
  public int timer;
  /**
   * Kind-specific slots; for kind 8, start fills 0 and 1 with speeds, 2 with upward speed, 3 with
   * height, 4 with landing time, 5 and 6 with passed values, and 7 with elapsed time.
   */
  public int[] state;
  private Sprite[] sequences;
  private Sprite currentSequence;
  private int frameIndex;
  private int frameTick;
  /**
   * -1 loops endlessly, a positive n plays n passes, and -2 lets setFrame take looping from the
   * sequence's own flag.
   */
  private int loopMode;
  private int loopCounter;
  // -8355712 is the neutral tint: the frame colours of the sequence are used instead
  private static int tintColor = -8355712;
  private static int rotation = 0;
  private static int scaleX = 1024;
  private static int scaleY = 1024;
  private static int offsetX = 0;
  private static int blurX = 0;
  private static int blurY = 0;
  private static boolean smooth = false;
  /**
   * Packed part data per sequence and per frame, filled lazily by getFrameData and dropped by
   * release.
   */
  private short[][][] frameCache;

  /**
   * A single sprite uses mode -2, so the sprite's looping flag decides whether it repeats.
   */
  public SpriteAnimator(Sprite sprite) {
    this(new Sprite[] { sprite });
  }

  public SpriteAnimator(Sprite[] sprites, boolean loop) {
    // true maps to endless looping (-1), false to a single pass (1).
    bind(sprites, loop ? -1 : 1);
  }

  public SpriteAnimator(Sprite sprite, boolean loop) {
    this(new Sprite[] { sprite }, loop);
  }

  private SpriteAnimator(Sprite[] sprites) {
    bind(sprites, -2);
  }

  public SpriteAnimator()
  {
  }

  /**
   * Any earlier set is released first so its cache levels drop. Each new sprite's level is raised
   * by 1, which release undoes with -1, and sequence 0 starts at frame 0.
   */
  private void bind(Sprite[] sprites, int mode)
  {
    if (this.sequences != null) {
      release();
    }
    this.sequences = sprites;
    int i = sprites.length;
    while (--i >= 0) {
      ImageCache.adjustLevels(sprites[i], 1);
    }
    selectSequence(0, mode);
  }

  public final int getFrameCount() {
    return this.currentSequence.frames.length;
  }

  /**
   * Timeline position handed to paint: the start of the current frame plus the ticks already spent
   * in it.
   */
  private int currentTime() {
    return this.currentSequence.startIndices[this.frameIndex] + this.frameTick;
  }

  /**
   * Searches from the last part down, so with duplicate ids the highest-indexed part wins; gives
   * null when no part matches.
   */
  public final SpritePart findBox(int id) {
    SpriteFrame frame = this.currentSequence.frames[this.frameIndex];
    int j = frame.parts.length;
    while (--j >= 0)
      if (frame.parts[j].id == id) {
        return frame.parts[j];
      }
    return null;
  }

  public final void advance(int dt) {
    int length;
    // Kind 8 bounces: elapsed time grows at 8 times dt in sequences 1 and 4, otherwise 4 times dt.
    if (this.kind == 8) {
      if ((getSequenceIndex() == 4) || (getSequenceIndex() == 1))
        this.state[7] += (dt << 3);
      else {
        this.state[7] += (dt << 2);
      }
      if (this.state[7] > this.state[4]) {
        // Past the landing time the height is zeroed so each later flight starts from the ground.
        // Sequence 1 or a landing time of 0 or less deactivates the object instead of bouncing.
        this.state[3] = 0;
        while (this.state[7] > this.state[4]) {
          if ((this.state[4] <= 0) || (getSequenceIndex() == 1)) {
            this.active = 0;
            break;
          }

          // Each bounce keeps 6/8 of every speed, e.g. 20 becomes 15.
          this.state[2] = (this.state[2] * 6 >> 3);
          this.state[0] = (this.state[0] * 6 >> 3);
          this.state[1] = (this.state[1] * 6 >> 3);
          this.state[7] -= this.state[4];
          // With height 0 the root is the absolute value of the upward speed, so for speed 15 the
          // next landing is (-15-15)*-100 = 3000.
          this.state[4] = ((-this.state[2] - floorSqrt(this.state[2] * this.state[2] - (-10 * this.state[3] << 1))) * -100);
        }
      }
    }

    // Consumes as many whole frames as dt covers, carrying the rest into frameTick.
    length = this.currentSequence.getLength(this.frameIndex);
    this.frameTick += dt;
    while (this.frameTick >= length) {
      this.frameTick -= length;

      int count = this.currentSequence.frames.length;
      this.frameIndex += 1;
      if (this.frameIndex >= count) {
        // A negative counter is never decremented, so it never reaches 0 and the sequence repeats
        // forever.
        if (this.loopCounter > 0) this.loopCounter -= 1;
        this.frameIndex = 0;
        if (this.loopCounter == 0) {
          // On the final pass the animator parks on the last frame with its last tick, so
          // isFinished turns true and later calls return at once.
          this.frameIndex = (count - 1);
          this.frameTick = (length - 1);
          return;
        }
      }
      length = this.currentSequence.getLength(this.frameIndex);
    }
  }

  public final void render(Graphics g, int x, int y)
  {
    // Kind 7 draws up to 32 copies of the shared animator along a world-space line, starting at
    // fraction state[0]/state[5] of its length; state[5] and the length are divisors, so neither
    // may be 0.
    if (this.kind == 7) {
      int originX = -TileMap.getScrollX();
      int originY = -TileMap.getScrollY();
      int endX = this.state[3];
      int endY = this.state[4];
      int startX = this.state[1] + originX;
      int startY = this.state[2] + originY;
      int length = GameState.approxDistance(endX - this.state[1], endY - this.state[2]);
      int first = length * this.state[0] / this.state[5];
      for (int p = first; p < Math.min(length, first + 32); p++) {
        int px = startX + (endX - this.state[1]) * p / length;
        int py = startY + (endY - this.state[2]) * p / length;
        // The nearest point gets the highest frame and farther points lower ones; with 8 frames, p
        // = first gives 31*8/32 = 7 and p = first+31 gives 0.
        int frame = Math.max(0, Math.min((31 - (p - first)) * GameState.animator.getFrameCount() / 32, GameState.animator.getFrameCount() - 1));

        GameState.animator.setFrame(frame);

        GameState.animator.render(g, px, py);
      }
      return;
    }
    // A kind 19 object draws the selection marker under itself while selection mode is 0 and the
    // helicopter unit still has health.
    if ((this.kind == 19) &&
      (GameState.selectionMode == 0) &&
      (GameState.units[GameState.helicopterIndex].health > 0)) {
      GameState.selectionAnimator.render(g, x, y);
    }

    if (this.kind == 10) {
      // Unless state[2] is 4, two gradient arcs run from (state[5], start y) to (state[7],
      // state[8]), and the sprite is then drawn at the HUD offset.
      if (this.state[2] != 4) {
        int time = Math.max(0, this.timer);
        int originX = -TileMap.getScrollX();
        int originY = -TileMap.getScrollY();
        int fromY = this.state[6] + GameState.units[this.state[4]].getHeight();
        int midX = this.state[5] + (this.state[7] - this.state[5]) / 2;
        int midY = fromY + (this.state[8] - fromY) / 2;
        // Timer is clamped at 0 above, so fade goes from 0 when timer equals state[3] up to 256
        // when it runs out; at half the duration it is 128.
        int fade = 256 - (time << 8) / this.state[3];

        GameState.drawGradient(this.state[5], fromY, midX, midY, this.state[7], this.state[8], fade);
        int hudX = originX + GameState.hudOffsetX;
        int hudY = originY + GameState.hudOffsetY;
        if (this.timer > 0) {
          GameState.hudAnimator.render(g, hudX, hudY);
        }
        originX = -TileMap.getScrollX();
        originY = -TileMap.getScrollY();
        midX = this.state[5] + (this.state[7] - this.state[5]) / 2;
        midY = this.state[6] + (this.state[8] - this.state[6]) / 2 - 44;
        fade = 256 - (time << 8) / this.state[3];

        GameState.drawGradient(this.state[5], this.state[6], midX, midY, this.state[7], this.state[8], fade);

        x = originX + GameState.hudOffsetX;
        y = originY + GameState.hudOffsetY;
      }
      else {
        int originX = -TileMap.getScrollX();
        int originY = -TileMap.getScrollY();
        // In state 4 the sprite moves linearly from (state[5], state[6]) to (state[7], state[8])
        // as elapsed goes from 0 to state[3].
        int elapsed = this.state[3] - this.timer;
        int duration = this.state[3];
        x = originX + (this.state[5] + (this.state[7] - this.state[5]) * elapsed / duration);
        y = originY + (this.state[6] + (this.state[8] - this.state[6]) * elapsed / duration);

        for (int i = 0; i < 15; i++) {
          int level = GameState.symbolLevels[i];
          SpriteAnimator symbol = GameState.symbolAnimator;
          // A symbol level of 0..1500 maps onto the frame range, 1500 holding the last frame;
          // negative levels give frame 0.
          int frame = Math.max(0, Math.min(level * symbol.getFrameCount() / 1500, symbol.getFrameCount() - 1));
          // Symbol positions are 16.16 fixed point; the shift drops the fraction before scrolling.
          int sx = (GameState.symbolPosX[i] >> 16) - TileMap.getScrollX();
          int sy = (GameState.symbolPosY[i] >> 16) - TileMap.getScrollY();
          symbol.setFrame(frame);
          symbol.render(g, sx, sy);
        }
      }
    }
    else if (this.kind == 8) {
      // Height follows state[3] + speed*t/1000 - t*t/200000. For speed 20 from the ground it lands
      // at t=4000, and at t=2000 the height is 40-20 = 20, lifting y by 44*20>>7 = 6 pixels.
      int height = this.state[3] + this.state[2] * this.state[7] / 1000 + this.state[7] * this.state[7] / -200000;

      height = height > 0 ? height : 0;
      y -= 44 * height >> 7;
    }
    else if (this.kind == 19) {
      // state[10] is a 16.16 fixed-point lift and state[11] a plain pixel offset.
      y -= (this.state[10] >> 16); y += this.state[11];
    }

    // Static settings are copied into locals so that blending the frame colour changes only this
    // draw.
    int color = tintColor;
    int angle = rotation;
    int xScale = scaleX;
    int yScale = scaleY;
    int time = currentTime();

    if (color == -8355712)
    {
      // blend between the colour of this frame and the next one
      int next = this.frameIndex + 1;
      // On the last frame the blend target wraps to frame 0. It stays on this frame when the
      // counter is 0 or 1, since no further pass follows.
      if (next == this.currentSequence.frames.length) {
        next = 0;
        if (!((this.loopCounter != 0) && ((this.loopCounter != 1) || (this.frameIndex != getFrameCount() - 1)))) {
          next = this.frameIndex;
        }
      }

      int fromColor = this.currentSequence.colors[this.frameIndex];

      int toColor = this.currentSequence.colors[next];
      if (fromColor == toColor) {
        color = fromColor;
      }
      else {
        int length = this.currentSequence.getLength(this.frameIndex);
        // The blend position is the tick progress through the current frame, frameTick out of its
        // length.
        color = ImageCache.interpolateColor(fromColor, toColor, this.frameTick, length);
      }
    }

    // With neutral colour, no rotation, 1:1 scale, no offset and no blur, the plain paint path is
    // used; any other setting goes through the cached effect buffer.
    if ((color == -8355712) && (angle == 0) && (xScale == 1024) && (yScale == 1024) && (offsetX == 0) && (blurX <= 1) && (blurY <= 1))
    {
      this.currentSequence.paint(g, x, y, time);
    } else {
      // The static effect settings are shared by all animators, so they are saved and restored
      // around the effect draw. Restoring calls setScale(savedScaleY, savedScaleX), which puts
      // the saved scaleY into scaleX and the saved scaleX into scaleY.
      int savedColor = tintColor;
      int savedAngle = rotation;
      int savedScaleX = scaleX;
      int savedScaleY = scaleY;
      tintColor = color;
      rotation = angle;
      setScale(xScale, yScale);
      applyEffectToCache(g, x, y);

      tintColor = savedColor;
      rotation = savedAngle;
      setScale(savedScaleY, savedScaleX);
    }
  }

  /**
   * Nothing is drawn when the tint's alpha byte is 0. A frame's buffer counts as built once its
   * renderer holds lastParams, and unbuilt buffers are filled from the frame's image.
   */
  private void applyEffectToCache(Graphics g, int x, int y)
  {
    if ((tintColor & 0xFF000000) == 0) {
      return;
    }
    Image image = null;
    SpriteFrame frame = this.currentSequence.frames[this.frameIndex];
    if (frame.effect == null) {
      frame.effect = new ImageEffectRenderer();
    }
    ImageEffectRenderer effect = frame.effect;
    boolean built = false;
    if (frame.effect != null) {
      if (frame.effect.lastParams != null)
        built = true;
    }
    if (!built) {
      int width = this.currentSequence.width;
      int height = this.currentSequence.height;
      int anchorX = this.currentSequence.offsetX;
      int anchorY = this.currentSequence.offsetY;
      // A frame made of one region of type 1 is copied straight from that image's pixels. Region
      // slots 1 and 2 shift the anchor, slot 3 names the image and slot 4 holds flip flags.
      if ((frame.regions.length == 1) && (frame.regions[0][0] == 1)) {
        int[] region = frame.regions[0];
        anchorX -= region[1];
        anchorY -= region[2];
        image = ImageCache.getImage(region[3]);
        int flags = region[4];
        System.out.println(new StringBuffer().append("createBuffer ").append(image).toString());

        effect.premultiplied = true;
        effect.offsetX = anchorX;
        effect.offsetY = anchorY;
        effect.width = image.getWidth();
        effect.height = image.getHeight();
        effect.ensureBuffer(8, effect.width * effect.height, false);
        image.getRGB(effect.buffers[8], 0, effect.width, 0, 0, effect.width, effect.height);

        ImageCache.flipPixels(effect.buffers[8], effect.width, effect.height, flags);

        // params[5] is incremented whenever the source pixels are rebuilt or the blur changes.
        effect.params[5] += 1;
      }
      // Other frames are painted whole into an offscreen image prefilled with the key colour.
      if (image == null) {
        effect.premultiplied = false;
        effect.offsetX = anchorX;
        effect.offsetY = anchorY;
        effect.width = width;
        effect.height = height;
        int imageWidth = 0; int imageHeight = 0;
        if (effect.image != null) {
          imageWidth = effect.image.getWidth();
          imageHeight = effect.image.getHeight();
        }
        // The offscreen image is only recreated when too small, so a larger one is reused.
        if ((width > imageWidth) || (height > imageHeight)) {
          effect.image = Image.createImage(width, height);
          effect.graphics = effect.image.getGraphics();
        }
        effect.ensureBuffer(8, width * height, false);

        // The key colour goes through a 1x1 RGB image once, so the stored value equals what getRGB
        // reports on this device.
        if (ImageEffectRenderer.transparentColors == null) {
          ImageEffectRenderer.transparentColors = new int[] { -65281 };
          Image keyImage = Image.createRGBImage(ImageEffectRenderer.transparentColors, 1, 1, false);
          keyImage.getRGB(ImageEffectRenderer.transparentColors, 0, 1, 0, 0, 1, 1);
        }
        effect.graphics.setColor(ImageEffectRenderer.transparentColors[0]);
        effect.graphics.fillRect(0, 0, width, height);
        effect.params[5] += 1;
        this.currentSequence.paint(effect.graphics, anchorX, anchorY, currentTime());
      }
    }
    // A built buffer is re-tinted only when its stored tint in params[0] differs; a fresh build is
    // always tinted.
    if (built)
    {
      if (effect.params[0] != tintColor) {
        effect.applyTint(tintColor);
      }
    }
    else {
      effect.applyTint(tintColor);
    }

    effect.params[1] = (smooth ? 1 : 0);
    effect.params[2] = rotation;
    effect.params[3] = scaleX;
    effect.params[4] = scaleY;

    // New blur radii count as a change, so draw blurs again instead of reusing the old blur.
    if ((blurX != effect.blurRadiusX) || (blurY != effect.blurRadiusY)) {
      effect.blurRadiusX = blurX;
      effect.blurRadiusY = blurY;
      effect.params[5] += 1;
    }

    effect.blendMode = 0;
    effect.maskImage = null;

    effect.draw(g, x, y);
  }

  /**
   * Restarts at frame 0 with a fresh loop counter for the given mode.
   */
  public final void selectSequence(int index, int loopMode)
  {
    this.currentSequence = this.sequences[index];
    this.loopMode = loopMode;
    setFrame(0);
  }

  /**
   * Matches by reference; it stops because currentSequence is always taken from the sequences
   * array.
   */
  public final int getSequenceIndex() {
    int i = 0;
    for (i = 0; this.currentSequence != this.sequences[i]; i++);
    return i;
  }

  public final int getSequenceCount() {
    return this.sequences.length;
  }

  /**
   * Choosing a frame also resets the tick and the loop counter, so the pass count starts over;
   * kind 7 relies on this for every trail point.
   */
  public final void setFrame(int index) {
    this.frameIndex = index;
    this.loopCounter = this.loopMode;
    if (this.loopMode == -2) {
      this.loopCounter = 1;
      if (this.currentSequence.looping)
        this.loopCounter = -1;
    }
    this.frameTick = 0;
  }

  public final int getFrameIndex()
  {
    return this.frameIndex;
  }

  /**
   * Never true under endless looping (-1).
   */
  public final boolean isFinished() {
    return this.loopCounter == 0;
  }

  public final int getAnchorX() {
    return this.currentSequence.offsetX;
  }

  public final int getAnchorY() {
    return this.currentSequence.offsetY;
  }

  public final int getWidth() {
    return this.currentSequence.width;
  }

  public final int getHeight() {
    return this.currentSequence.height;
  }

  /**
   * Drops each frame's effect buffers and lowers every sprite's cache level before eviction; a
   * second call finds no sequences and only clears the arrays.
   */
  public final void release() {
    if (this.sequences != null) {
      int i = this.sequences.length;
      while (--i >= 0) {
        Sprite sprite = this.sequences[i];
        int k = sprite.frames.length;
        while (--k >= 0) {
          if (sprite.frames[k].effect == null) continue;
          ImageEffectRenderer effect = sprite.frames[k].effect;

          int m = effect.buffers.length;
          while (--m >= 0)
            effect.buffers[m] = null;
          effect.lastParams = null;
          effect.image = null;
          effect.graphics = null;
          sprite.frames[k].effect = null;
        }
        ImageCache.adjustLevels(sprite, -1);
      }
      ImageCache.evictUnused();
      this.sequences = null;
    }
    this.frameTimes = null;
    this.frameDurations = null;
    this.frameCache = null;
  }

  private static void setScale(int x, int y)
  {
    scaleX = x;
    scaleY = y;
  }

  public static boolean isSmooth()
  {
    return smooth;
  }

  /**
   * Launches a kind 8 flight. The random start tick of 500 to 1011 desynchronises objects, and
   * state[4] gets the time the height formula in render returns to 0.
   */
  public final void start(int speedX, int speedY, int height, int speedUp, int state5, int state6) {
    this.active = 1;
    this.frameTick = (500 + (GameState.nextRandom() & 0x1FF));
    this.state[7] = 0;
    this.state[6] = state6;
    this.state[0] = speedX;
    this.state[1] = speedY;
    this.state[3] = height;
    this.state[2] = speedUp;
    this.state[5] = state5;
    // E.g. height 30 and speed 20: the root of 400+600 is 31, so landing is (-20-31)*1000/-10 =
    // 5100.
    this.state[4] = ((-this.state[2] - floorSqrt(this.state[2] * this.state[2] - (-10 * this.state[3] << 1))) * 1000 / -10);
  }

  // integer square root: counts how many successive odd numbers fit into the value
  public static final int floorSqrt(int value) {
    int i = 0;
    while (value >= ((i << 1) + 1)) {
      value -= ((i << 1) + 1);
      i++;
    }
    return i;
  }

  public static Image loadImage(int id, int trans, int scale) {
    return ImageCache.loadImage(id, 0, 1);
  }

  public final int frameTotal()
  {
    return getFrameCount();
  }

  /**
   * Switches to sequence 4 without touching frame index, tick or counter, so the current frame
   * index must exist in sequence 4.
   */
  public final void selectIdle(int index) {
    this.currentSequence = this.sequences[4];
  }

  /**
   * Layout: a part count, then five shorts per part (id, x, y, frame, flags), so 2 parts give 11
   * shorts. Values are cut to short, and callers receive the cached array itself.
   */
  public final short[] getFrameData()
  {
    if (this.frameCache == null) {
      this.frameCache = new short[this.sequences.length][][];
    }
    int i = getSequenceIndex();
    int j = this.frameIndex;
    if (this.frameCache[i] == null) {
      this.frameCache[i] = new short[this.sequences[i].frames.length][];
    }
    if (this.frameCache[i][j] == null) {
      int count = 0;
      SpritePart[] parts = this.currentSequence.frames[j].parts;

      if (parts != null) {
        count = parts.length;
      }
      this.frameCache[i][j] = new short[1 + count * 5];
      int pos = 0;
      this.frameCache[i][j][(pos++)] = (short)count;
      for (int n = 0; n < count; n++) {
        this.frameCache[i][j][(pos++)] = (short)parts[n].id;
        this.frameCache[i][j][(pos++)] = (short)parts[n].x;
        this.frameCache[i][j][(pos++)] = (short)parts[n].y;
        this.frameCache[i][j][(pos++)] = (short)parts[n].frame;
        this.frameCache[i][j][(pos++)] = (short)parts[n].flags;
      }
    }
    return this.frameCache[i][j];
  }
}
