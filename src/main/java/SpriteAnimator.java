import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator
{
  public int spareC;
  public int spareD;
  public int kind;
  public int anchorX;
  public int anchorY;
  public int depth;
  public int spareE;
  public int spareF;
  public int spareG;
  public int active;
  public int phase;
  public int[] frameTimes;
  public int[] frameDurations;
  public int pad;
  public int timer;
  public int[] state;
  private Sprite[] sequences;
  private Sprite currentSequence;
  private int frameIndex;
  private int frameTick;
  private int loopMode;
  private int loopCounter;
  // -8355712 is the neutral tint: the frame colours of the sequence are used instead
  private static int tintColor = -8355712;
  private static int tintBlend = 0;
  private static int scaleX = 1024;
  private static int scaleY = 1024;
  private static int offsetX = 0;
  private static int offsetY = 0;
  private static int offsetMode = 0;
  private static boolean reversed = false;
  private short[][][] frameCache;

  public SpriteAnimator(Sprite paramSprite) {
    this(new Sprite[] { paramSprite });
  }

  public SpriteAnimator(Sprite[] paramArrayOfSprite, boolean paramBoolean) {
    bind(paramArrayOfSprite, paramBoolean ? -1 : 1);
  }

  public SpriteAnimator(Sprite paramSprite, boolean paramBoolean) {
    this(new Sprite[] { paramSprite }, paramBoolean);
  }

  private SpriteAnimator(Sprite[] paramArrayOfSprite) {
    bind(paramArrayOfSprite, -2);
  }

  public SpriteAnimator()
  {
  }

  /**
   * Binds a set of sequences: any earlier set is released first, each new sprite gets one
   * reference in ImageCache, and sequence 0 is selected with the given loop mode.
   */
  private void bind(Sprite[] paramArrayOfSprite, int paramInt)
  {
    if (this.sequences != null) {
      release();
    }
    this.sequences = paramArrayOfSprite;
    int i = paramArrayOfSprite.length;
    while (--i >= 0) {
      ImageCache.adjustLevels(paramArrayOfSprite[i], 1);
    }
    selectSequence(0, paramInt);
  }

  public final int getFrameCount() {
    return this.currentSequence.frames.length;
  }

  private int currentTime() {
    return this.currentSequence.startIndices[this.frameIndex] + this.frameTick;
  }

  public final SpritePart findFrame(int paramInt) {
    SpriteFrame localSpriteFrame = this.currentSequence.frames[this.frameIndex];
    int i = paramInt;
    int j = localSpriteFrame.parts.length;
    while (--j >= 0)
      if (localSpriteFrame.parts[j].id == i) {
        return localSpriteFrame.parts[j];
      }
    return null;
  }

  public final void advance(int paramInt) {
    int i;
    // The bounce clock state[7] runs twice as fast in sequences 1 and 4. Each time it passes the
    // bounce length state[4], the stored values are scaled by 6/8 and a new length is worked out
    // from state[2] and state[3].
    if (this.kind == 8) {
      if ((getSequenceIndex() == 4) || (getSequenceIndex() == 1))
        this.state[7] += (paramInt << 3);
      else {
        this.state[7] += (paramInt << 2);
      }
      if (this.state[7] > this.state[4]) {
        this.state[3] = 0;
        while (this.state[7] > this.state[4]) {
          // A length of zero or less, or sequence 1, ends the bouncing. Without this the loop
          // would never leave, because subtracting a non-positive length never brings state[7]
          // down.
          if ((this.state[4] <= 0) || (getSequenceIndex() == 1)) {
            this.active = 0;
            break;
          }

          // Each bounce keeps three quarters: for example 800 * 6 >> 3 = 600.
          this.state[2] = (this.state[2] * 6 >> 3);
          this.state[0] = (this.state[0] * 6 >> 3);
          this.state[1] = (this.state[1] * 6 >> 3);
          this.state[7] -= this.state[4];
          this.state[4] = ((-this.state[2] - floorSqrt(this.state[2] * this.state[2] - (-10 * this.state[3] << 1))) * -100);
        }
      }
    }

    // Leftover ticks carry into the next frame, so one large step can cross several frames. When
    // the loop counter reaches zero the animator holds on the last tick of the last frame, so
    // currentTime stays inside the sequence.
    i = this.currentSequence.getLength(this.frameIndex);
    this.frameTick += paramInt;
    while (this.frameTick >= i) {
      this.frameTick -= i;

      Sprite localSprite = this.currentSequence;
      int j = localSprite.frames.length;
      this.frameIndex += 1;
      if (this.frameIndex >= j) {
        // A negative counter never reaches zero, so it loops forever; a positive counter drops
        // once for each full pass.
        if (this.loopCounter > 0) this.loopCounter -= 1;
        this.frameIndex = 0;
        if (this.loopCounter == 0) {
          this.frameIndex = (j - 1);
          this.frameTick = (i - 1);
          return;
        }
      }
      i = this.currentSequence.getLength(this.frameIndex);
    }
  }

  public final void render(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (this.kind == 7) {
      int j = -TileMap.getScrollX();
      int k = -TileMap.getScrollY();
      int m = this.state[3];
      int n = this.state[4];
      int i1 = this.state[1] + j;
      int i2 = this.state[2] + k;
      int i3 = GameState.approxDistance(m - this.state[1], n - this.state[2]);
      int i4 = i3 * this.state[0] / this.state[5];
      // At most 32 trail points are drawn, from the progress point onward. Frames run from the
      // last frame for the head down to frame 0 at the tail, and are clamped into the valid range.
      for (int i5 = i4; i5 < Math.min(i3, i4 + 32); i5++) {
        int i6 = i1 + (m - this.state[1]) * i5 / i3;
        int i7 = i2 + (n - this.state[2]) * i5 / i3;
        int i8 = Math.max(0, Math.min((31 - (i5 - i4)) * GameState.animator.getFrameCount() / 32, GameState.animator.getFrameCount() - 1));

        GameState.animator.setFrame(i8);

        GameState.animator.render(paramGraphics, i6, i7);
      }
      return;
    }
    if ((this.kind == 19) &&
      (GameState.selectionMode == 0) &&
      (GameState.units[GameState.playerIndex].phase > 0)) {
      GameState.selectionAnimator.render(paramGraphics, paramInt1, paramInt2);
    }

    if (this.kind == 10) {
      if (this.state[2] != 4) {
        int j = Math.max(0, this.timer);
        int n = -TileMap.getScrollX();
        int i1 = -TileMap.getScrollY();
        int i3 = this.state[6] + GameState.units[this.state[4]].getHeight();
        int i4 = this.state[5] + (this.state[7] - this.state[5]) / 2;
        int i5 = i3 + (this.state[8] - i3) / 2;
        // The fade runs from 0 to 256 as the timer counts down from state[3] to zero. A negative
        // timer is treated as zero, so the value never goes above 256.
        int i9 = 256 - (j << 8) / this.state[3];

        GameState.drawGradient(this.state[5], i3, i4, i5, this.state[7], this.state[8], i9);
        int i8 = n + GameState.hudOffsetX;
        int i10 = i1 + GameState.hudOffsetY;
        if (this.timer > 0) {
          GameState.hudAnimator.render(paramGraphics, i8, i10);
        }
        n = -TileMap.getScrollX();
        i1 = -TileMap.getScrollY();
        i4 = this.state[5] + (this.state[7] - this.state[5]) / 2;
        i5 = this.state[6] + (this.state[8] - this.state[6]) / 2 - 44;
        i9 = 256 - (j << 8) / this.state[3];

        GameState.drawGradient(this.state[5], this.state[6], i4, i5, this.state[7], this.state[8], i9);

        paramInt1 = n + GameState.hudOffsetX;
        paramInt2 = i1 + GameState.hudOffsetY;
      }
      else {
        int n = -TileMap.getScrollX();
        int i1 = -TileMap.getScrollY();
        int i4 = this.state[3] - this.timer;
        int i5 = this.state[3];
        paramInt1 = n + (this.state[5] + (this.state[7] - this.state[5]) * i4 / i5);
        paramInt2 = i1 + (this.state[6] + (this.state[8] - this.state[6]) * i4 / i5);

        int i11 = 0;
        for (i11 = 0; i11 < 15; i11++) {
          int i12 = GameState.symbolLevels[i11];
          SpriteAnimator localAnimator = GameState.symbolAnimator;
          // A symbol level of 0..1500 maps onto the frame range, 1500 holding the last frame;
          // negative levels give frame 0.
          int i13 = Math.max(0, Math.min(i12 * localAnimator.getFrameCount() / 1500, localAnimator.getFrameCount() - 1));
          int i14 = (GameState.symbolPosX[i11] >> 16) - TileMap.getScrollX();
          int i15 = (GameState.symbolPosY[i11] >> 16) - TileMap.getScrollY();
          localAnimator.setFrame(i13);
          localAnimator.render(paramGraphics, i14, i15);
        }
      }
    }
    else if (this.kind == 8) {
      // The height follows v*t/1000 - t*t/200000 above the base state[3] and is clamped at zero.
      // It is then scaled by 44/128 into a screen offset above the anchor.
      int j = this.state[3] + this.state[2] * this.state[7] / 1000 + this.state[7] * this.state[7] / -200000;

      j = j > 0 ? j : 0;
      paramInt2 -= 44 * j >> 7;
    }
    else if (this.kind == 19) {
      paramInt2 -= (this.state[10] >> 16); paramInt2 += this.state[11];
    }

    int j = tintColor;
    int k = tintBlend;
    int m = scaleX;
    int n = scaleY;
    int i2 = currentTime();

    if (j == -8355712)
    {
      // blend between the colour of this frame and the next one
      int i10 = this.frameIndex + 1;
      if (i10 == this.currentSequence.frames.length) {
        i10 = 0;
        // At the end of the final pass the colour holds on the current frame instead of blending
        // back towards frame 0.
        if (!((this.loopCounter != 0) && ((this.loopCounter != 1) || (this.frameIndex != getFrameCount() - 1)))) {
          i10 = this.frameIndex;
        }
      }

      int i19 = this.currentSequence.colors[this.frameIndex];

      int i20 = this.currentSequence.colors[i10];
      if (i19 == i20) {
        j = i19;
      }
      else {
        int i21 = this.currentSequence.getLength(this.frameIndex);
        int i22 = ImageCache.interpolateColor(i19, i20, this.frameTick, i21);

        j = i22;
      }
    }

    // With neutral colour, no blend, 1:1 scale and no offsets, the plain paint path is used; any
    // other setting goes through the cached effect buffer.
    if ((j == -8355712) && (k == 0) && (m == 1024) && (n == 1024) && (offsetX == 0) && (offsetY <= 1) && (offsetMode <= 1))
    {
      this.currentSequence.paint(paramGraphics, paramInt1, paramInt2, i2);
    } else {
      // The static effect settings are shared by all animators, so they are saved and restored
      // around the effect draw. Restoring calls setScale(i24, i23), which puts the saved scaleY
      // into scaleX and the saved scaleX into scaleY.
      int i11 = tintColor;
      int i22 = tintBlend;
      int i23 = scaleX;
      int i24 = scaleY;
      tintColor = j;
      tintBlend = k;
      setScale(m, n);
      applyEffectToCache(paramGraphics, paramInt1, paramInt2);

      tintColor = i11;
      tintBlend = i22;
      setScale(i24, i23);
    }
  }

  private void applyEffectToCache(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    // A colour with zero alpha draws nothing.
    if ((tintColor & 0xFF000000) == 0) {
      return;
    }
    Image localImage = null;
    SpriteFrame localSpriteFrame = this.currentSequence.frames[this.frameIndex];
    if (localSpriteFrame.effect == null) {
      localSpriteFrame.effect = new ImageEffectRenderer();
    }
    ImageEffectRenderer localImageEffectRenderer = localSpriteFrame.effect;
    boolean bool = false;
    // The frame buffer is built only once, the first time it is needed; after that only the tint
    // is reapplied, and only when the tint has changed.
    if (localSpriteFrame.effect != null) {
      ImageEffectRenderer localImageEffectRenderer2 = localSpriteFrame.effect;
      if (localImageEffectRenderer2.lastParams != null)
        bool = true;
    }
    if (!bool) {
      int k = this.currentSequence.width;
      int m = this.currentSequence.height;
      int n = this.currentSequence.offsetX;
      int i1 = this.currentSequence.offsetY;
      // A frame made of one image region is read straight from that image, with the region offset
      // taken off the anchor. Any other frame is painted into an off-screen image that starts
      // filled with the transparent key colour.
      if ((localSpriteFrame.regions.length == 1) && (localSpriteFrame.regions[0][0] == 1)) {
        int[] arrayOfInt = localSpriteFrame.regions[0];
        n -= arrayOfInt[1];
        i1 -= arrayOfInt[2];
        localImage = ImageCache.getImage(arrayOfInt[3]);
        int i2 = arrayOfInt[4];
        System.out.println(new StringBuffer().append("createBuffer ").append(localImage).toString());

        localImageEffectRenderer.premultiplied = true;
        localImageEffectRenderer.offsetX = n;
        localImageEffectRenderer.offsetY = i1;
        localImageEffectRenderer.width = localImage.getWidth();
        localImageEffectRenderer.height = localImage.getHeight();
        localImageEffectRenderer.ensureBuffer(8, localImageEffectRenderer.width * localImageEffectRenderer.height, false);
        localImage.getRGB(localImageEffectRenderer.buffers[8], 0, localImageEffectRenderer.width, 0, 0, localImageEffectRenderer.width, localImageEffectRenderer.height);

        ImageCache.flipPixels(localImageEffectRenderer.buffers[8], localImageEffectRenderer.width, localImageEffectRenderer.height, i2);

        localImageEffectRenderer.params[5] += 1;
      }
      if (localImage == null) {
        localImageEffectRenderer.premultiplied = false;
        localImageEffectRenderer.offsetX = n;
        localImageEffectRenderer.offsetY = i1;
        localImageEffectRenderer.width = k;
        localImageEffectRenderer.height = m;
        int i3 = 0; int i4 = 0;
        if (localImageEffectRenderer.image != null) {
          i3 = localImageEffectRenderer.image.getWidth();
          i4 = localImageEffectRenderer.image.getHeight();
        }
        // The off-screen image only grows; a smaller frame reuses the larger image.
        if ((k > i3) || (m > i4)) {
          localImageEffectRenderer.image = Image.createImage(k, m);
          localImageEffectRenderer.graphics = localImageEffectRenderer.image.getGraphics();
        }
        localImageEffectRenderer.ensureBuffer(8, k * m, false);

        // The key colour is passed through an RGB image once, so the stored value matches how the
        // device reports that pixel.
        if (ImageEffectRenderer.transparentColors == null) {
          ImageEffectRenderer.transparentColors = new int[] { -65281 };
          Image localImage2 = Image.createRGBImage(ImageEffectRenderer.transparentColors, 1, 1, false);
          localImage2.getRGB(ImageEffectRenderer.transparentColors, 0, 1, 0, 0, 1, 1);
        }
        localImageEffectRenderer.graphics.setColor(ImageEffectRenderer.transparentColors[0]);
        localImageEffectRenderer.graphics.fillRect(0, 0, k, m);
        localImageEffectRenderer.params[5] += 1;
        int i5 = currentTime();
        this.currentSequence.paint(localImageEffectRenderer.graphics, n, i1, i5);
      }
    }
    if (bool)
    {
      if (localImageEffectRenderer.params[0] != tintColor) {
        localImageEffectRenderer.applyTint(tintColor);
      }
    }
    else {
      localImageEffectRenderer.applyTint(tintColor);
    }

    localImageEffectRenderer.params[1] = (reversed ? 1 : 0);
    localImageEffectRenderer.params[2] = tintBlend;
    localImageEffectRenderer.params[3] = scaleX;
    localImageEffectRenderer.params[4] = scaleY;

    // New blur radii count as a change, so draw blurs again instead of reusing the old blur.
    if ((offsetY != localImageEffectRenderer.blurRadiusX) || (offsetMode != localImageEffectRenderer.blurRadiusY)) {
      localImageEffectRenderer.blurRadiusX = offsetY;
      localImageEffectRenderer.blurRadiusY = offsetMode;
      localImageEffectRenderer.params[5] += 1;
    }

    localImageEffectRenderer.blendMode = 0;
    localImageEffectRenderer.maskImage = null;

    localImageEffectRenderer.draw(paramGraphics, paramInt1, paramInt2);
  }

  public final void selectSequence(int paramInt1, int paramInt2)
  {
    this.currentSequence = this.sequences[paramInt1];
    this.loopMode = paramInt2;
    setFrame(0);
  }

  public final int getSequenceIndex() {
    int i = 0;
    // The loop has no bound, so currentSequence must be one of the sequences.
    for (i = 0; this.currentSequence != this.sequences[i]; i++);
    return i;
  }

  public final int getSequenceCount() {
    return this.sequences.length;
  }

  /**
   * Sets the frame and resets the tick. It also reloads the loop counter: mode -2 plays once, or
   * forever when the sequence is marked looping.
   */
  public final void setFrame(int paramInt) {
    this.frameIndex = paramInt;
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
   * Drops every frame effect buffer and the ImageCache reference for each sprite, then evicts
   * unused images. Calling it twice is harmless, because sequences is set to null.
   */
  public final void release() {
    if (this.sequences != null) {
      int i = this.sequences.length;
      while (--i >= 0) {
        Sprite localSprite = this.sequences[i];
        int k = localSprite.frames.length;
        while (--k >= 0) {
          if (localSprite.frames[k].effect == null) continue;
          ImageEffectRenderer localImageEffectRenderer = localSprite.frames[k].effect;

          int m = localImageEffectRenderer.buffers.length;
          while (--m >= 0)
            localImageEffectRenderer.buffers[m] = null;
          localImageEffectRenderer.lastParams = null;
          localImageEffectRenderer.image = null;
          localImageEffectRenderer.graphics = null;
          localSprite.frames[k].effect = null;
        }
        ImageCache.adjustLevels(localSprite, -1);
      }
      ImageCache.evictUnused();
      this.sequences = null;
    }
    this.frameTimes = null;
    this.frameDurations = null;
    this.frameCache = null;
  }

  private static void setScale(int paramInt1, int paramInt2)
  {
    scaleX = paramInt1;
    scaleY = paramInt2;
  }

  public static boolean isReversed()
  {
    return reversed;
  }

  public final void start(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
    this.active = 1;
    // The start tick is random in 500..1011, so animators started together do not stay in step.
    this.frameTick = (500 + (GameState.nextRandom() & 0x1FF));
    this.state[7] = 0;
    this.state[6] = paramInt6;
    this.state[0] = paramInt1;
    this.state[1] = paramInt2;
    this.state[3] = paramInt3;
    this.state[2] = paramInt4;
    this.state[5] = paramInt5;
    // The first flight time is worked out the same way as in advance(). For example, with state[2]
    // = 0 and state[3] = 50, floorSqrt(1000) = 31, so the time is -31 * 1000 / -10 = 3100.
    this.state[4] = ((-this.state[2] - floorSqrt(this.state[2] * this.state[2] - (-10 * this.state[3] << 1))) * 1000 / -10);
  }

  // integer square root: counts how many successive odd numbers fit into the value
  public static final int floorSqrt(int paramInt) {
    // For example, 10 takes 1 and 3 (6 in all), then 5 no longer fits in the remaining 4, so the
    // result is 3. Negative input returns 0.
    int i = 0;
    while (paramInt >= ((i << 1) + 1)) {
      paramInt -= ((i << 1) + 1);
      i++;
    }
    return i;
  }

  public static Image loadImage(int paramInt1, int paramInt2, int paramInt3) {
    return ImageCache.loadImage(paramInt1, 0, 1);
  }

  public final int frameTotal()
  {
    return getFrameCount();
  }

  public final void selectIdle(int paramInt) {
    this.currentSequence = this.sequences[4];
  }

  /**
   * The packed layout is the part count, then id, x, y, frame and flags for each part, narrowed to
   * short. Results are cached for each sequence and frame until release() is called.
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
      int k = 0;
      SpriteFrame localSpriteFrame = this.currentSequence.frames[j];
      SpritePart[] arrayOfSpritePart = localSpriteFrame.parts;

      if (arrayOfSpritePart != null) {
        k = arrayOfSpritePart.length;
      }
      this.frameCache[i][j] = new short[1 + k * 5];
      int m = 0;
      this.frameCache[i][j][(m++)] = (short)k;
      for (int n = 0; n < k; n++) {
        this.frameCache[i][j][(m++)] = (short)arrayOfSpritePart[n].id;
        this.frameCache[i][j][(m++)] = (short)arrayOfSpritePart[n].x;
        this.frameCache[i][j][(m++)] = (short)arrayOfSpritePart[n].y;
        this.frameCache[i][j][(m++)] = (short)arrayOfSpritePart[n].frame;
        this.frameCache[i][j][(m++)] = (short)arrayOfSpritePart[n].flags;
      }
    }
    return this.frameCache[i][j];
  }
}
