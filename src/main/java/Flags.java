/*
 * Runs one driving level: the player's car scrolls up a tiled road among AI traffic, with an
 * optional opponent car, loose roadside items, particle effects and skid marks, all kept in static
 * fields. loadLevel must be called with steps 0 to 9 in order, because each step reads what
 * earlier steps set: sprites from step 1, levelIndex from step 2, car position from step 3 and the
 * traffic pool from step 4. unloadResources frees these again. Between the two, handleKey turns
 * key events into input bits, update advances the simulation by a fixed 50 ms and returns
 * eventCode, and render paints the world relative to the camera. Positions are 16.16 fixed point,
 * and y falls as the car moves forward.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Flags {
   /**
    * Road width in 32-px lanes, one entry per level index. It sets the car's start column, the
    * right wall at width * 32 - 6 and the width of the tiled strip, which is one tile wider than
    * the road.
    */
   private static final byte[] tileWidths = new byte[]{6, 6, 5, 5, 4, 4, 4};
   /**
    * Number of traffic cars kept alive per level. loadLevel fills up to this count, and update
    * makes one spawn attempt per tick while fewer cars are active.
    */
   private static final byte[] maxTraffic = new byte[]{14, 10, 14, 15, 11, 11, 11};
   /**
    * Spawn reach in tiles. New traffic and respawned items appear up to span - 1 tiles (32 px
    * each) above the view top, so 20 gives up to 608 px.
    */
   private static final byte[] spawnSpans = new byte[]{20, 20, 20, 20, 20, 20, 20};
   /**
    * Threshold for heavy traffic. spawnTraffic compares nextRandom() & 126 against it, and that
    * value is always even and at most 126. With 31, 16 of the 64 possible values (0..30) make a
    * heavy car, so a heavy car is spawned a quarter of the time if the bits are uniform.
    */
   private static final byte[] spawnChances = new byte[]{31, 31, 38, 38, 38, 38, 44};
   /**
    * Starting clock in seconds per level index. update takes one second off for each 1000 ms it
    * counts in subSecondTicks.
    */
   private static final byte[] timeLimits = new byte[]{60, 0, 70, 80, 55, 70, 99};
   /**
    * Forward distance in px, measured as |carY| >> 16. It ends level types 0 and 1, and in type 2
    * it brings in the opponent.
    */
   private static final int[] targetDistances = new int[]{17500, 30000, 6500, 22500, 17500, 7000, 24000};
   /**
    * Level type per level index. Type 0 races a distance against the clock. Type 1 keeps the
    * player behind a lead car. Type 2 reaches a distance and then has to wear down an opponent's
    * armor.
    */
   private static final byte[] modeTable = new byte[]{0, 1, 2, 0, 0, 2, 0};
   /**
    * Bit set that persists across levels. Bits 1, 4 and 2 mark intro scripts already shown, so
    * each one plays only once. Bits 64, 128 and 256 are set by endLevel when a level of type 0, 1
    * or 2 is cleared.
    */
   public static int unlockFlags;
   private static int levelType;
   private static int levelIndex;
   /**
    * One row per level type. [0] enables traffic (hasTraffic) and [1] enables the opponent car
    * (hasOpponent).
    */
   private static final boolean[][] modeFlags = new boolean[][]{{true, false}, {true, true}, {true, true}};
   private static boolean hasTraffic;
   private static boolean hasOpponent;
   /**
    * Value that update returns. handleKey resets it to 1000 on every key event and
    * GameState.advanceClock may overwrite it, but nothing in update resets it, so a result stays
    * until the next key event.
    */
   public static int eventCode;
   private static Image backgroundImage;
   /**
    * Level phase. 7 is the title card set in loadLevel step 8, which becomes 0 once the title bars
    * are gone. 0 waits for the intro scripts and then becomes 1, which is driving. 2 is finished
    * (set by endLevel), 3 is failed, and 4 is a camera pan that returns to 1 when the camera is
    * back in follow mode.
    */
   private static int gameState;
   private static int elapsedTime;
   /**
    * Counts milliseconds after the opponent's armor reaches zero in a type-2 level; the level ends
    * once it passes 2000.
    */
   private static int waitTimer;
   /**
    * Multipliers on every move, where 1024 means 1.0. loadLevel step 8 sets both to 1024, so a
    * move works out to speed * 50 in 16.16 units.
    */
   private static int speedScaleX;
   private static int speedScaleY;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Whole seconds left. render shows it clamped to 0..99, and update fails the level when it
    * reaches 0 or below.
    */
   private static int timeLeft;
   /**
    * Milliseconds toward the next second. While it is under 500 and fewer than 10 seconds remain,
    * render hides the clock, which makes it blink.
    */
   private static int subSecondTicks;
   /**
    * Held-key bits from handleKey: 1 steers left, 2 steers right and 8 brakes. They are cleared
    * whenever the driving phase starts or a script ends, so a key held across a dialog does not
    * stick.
    */
   private static int inputFlags;
   /**
    * Set on any braking, and never cleared after loadLevel step 0; endLevel fires an achievement
    * when it is still false.
    */
   private static boolean braked;
   private static boolean invulnerable;
   private static boolean finishRequested;
   private static SpriteAnimator[] sprites;
   /**
    * Resource ids for the 42 animators in sprites, loaded by index in loadLevel step 1. The rest
    * of the code uses fixed indexes into that array, such as 0 for the player body whose collision
    * boxes stand for the player, 7 for the road tile and 29 for a skid mark.
    */
   private static final int[] spriteIds = new int[]{
      1376356, 1376355, 1376348, 1376357, 1376361, 1441792, 1441797, 1441836, 1376351, 1376354,
      1376360, 1376349, 1376350, 1376358, 1376353, 1376362, 1572888, 1376352, 1441796, 1441795,
      1441793, 1441794, 1507340, 1507342, 1507346, 1507345, 1507343, 1507344, 1572878, 1572877,
      1572880, 1572881, 1572879, 1572898, 1572887, 1572886, 1572895, 1572885, 1638403, 1638423,
      1703959, 1703960
   };
   /**
    * 0 follows the car, 1 pans to a fixed point set by panCameraTo, and 2 pans back to the follow
    * point before switching to 0.
    */
   private static byte cameraMode;
   /**
    * Screen position where the player's car is drawn, before shake is taken off. viewLeft and
    * viewTop derive every other screen position from it.
    */
   private static int cameraX;
   private static int cameraY;
   /**
    * 16.16 copy of cameraY. It lets the follow mode ease by less than a pixel per update.
    */
   private static int cameraYFixed;
   private static int panStartX;
   private static int panStartY;
   private static int panTargetX;
   private static int panTargetY;
   private static int panDuration;
   private static int panElapsed;
   /**
    * startShake sets both shake fields to the same value. update takes 50 off shakeRemaining per
    * tick and scales the random offsets by shakeRemaining / shakeMagnitude, so the shake fades out
    * linearly.
    */
   private static int shakeMagnitude;
   private static int shakeRemaining;
   private static int shakeOffsetX;
   private static int shakeOffsetY;
   /**
    * Bit 1 marks damage on the left side and bit 2 on the right. render hides the wheel sprite on
    * a damaged side and draws damage overlays; the bits are cleared only in loadLevel step 3.
    */
   private static int damageFlags;
   /**
    * Milliseconds the lateral speed has been held at its ±3700 clamp. Above 1000 the car leaves
    * skid marks; it resets to 0 when the speed is back inside the clamp.
    */
   private static int overTimer;
   /**
    * Player health, where 1024 is full. render switches damage overlays at 819, 614 and 256,
    * update makes smoke below 512, and health below 0 fails the level.
    */
   private static int health;
   /**
    * Player speeds in 1/65536 px per ms. verticalSpeed is negative while driving forward, stays
    * between about -25000 and -3000, and lateralSpeed is clamped to ±3700.
    */
   private static int lateralSpeed;
   private static int verticalSpeed;
   private static int carX;
   private static int carY;
   /**
    * Positions from before this update's move. The collision tests compare them with the new
    * positions, and they are the start point of the skid marks.
    */
   private static int prevCarX;
   private static int prevCarY;
   /**
    * Size in px of one block of road tiles as computed by loadLevel step 3. render steps down the
    * screen by stripHeight and keeps its own column and row counts.
    */
   private static int stripWidth;
   private static int stripHeight;
   /**
    * Wall positions in world px. touchesBoundary compares sprite edges against them, and the side
    * panels and posts are drawn beyond them.
    */
   private static int leftBound;
   private static int rightBound;
   /**
    * Output of touchesBoundary: true when the left wall was hit. Callers read it immediately after
    * the call.
    */
   private static boolean hitFromLeft;
   /**
    * Mass for each traffic type index. The collision code weighs them against 1500 for the player
    * and 250 for the opponent, so heavy types 4 to 6 barely change speed when hit.
    */
   private static final int[] massTable = new int[]{0, 100, 150, 200, 2200, 2500, 2100};
   /**
    * Four collision-box values (left, top, width, height) per traffic type, with type 0 filled
    * from the player's sprite; they are filled in loadLevel step 4.
    */
   private static int[] spriteBoxes;
   /**
    * Overlay sprite index per traffic type, or -1 for none. drawTraffic draws it over light cars
    * that are close behind something or moving sideways.
    */
   private static final byte[] alternateSprites = new byte[]{-1, 30, 31, 32, -1, -1, -1};
   // 8 ints per slot: type, x, y, speed x, speed y, previous x, previous y, free gap ahead
   private static int[] traffic;
   /**
    * Traffic cars moved this update. A car outside the update window is cleared rather than
    * counted.
    */
   private static int activeTraffic;
   /**
    * Set false when a type-2 level reaches its distance, so spawnTraffic adds no more cars during
    * the opponent fight.
    */
   private static boolean trafficEnabled;
   private static boolean spawnToggle;
   /**
    * Edges of the last overlapping box pair found by checkSpriteCollision, which sortOverlaps then
    * orders. They hold valid data only right after a hit.
    */
   private static int[] overlapXs = new int[4];
   private static int[] overlapYs = new int[4];
   /**
    * Per effect type: the index into effectSprites, then the lifetime in ms after which update
    * clears the slot. Row 0 belongs to the empty type.
    */
   private static final int[][] effectLimits = new int[][]{
      {-1, 0}, {0, 500}, {2, 350}, {3, 350}, {4, 550}, {2, 350}, {3, 350}, {4, 550}, {5, 300}, {6, 300},
      {1, 500}, {7, 500}, {8, 350}, {9, 750}
   };
   private static final int[] effectSpriteIds = new int[]{
      1441798, 1572866, 1507337, 1507339, 1572883, 1572882, 1572884, 1572893, 1507338, 1638421
   };
   // 6 ints per slot: type, x, y, speed x, speed y, age
   private static int[] effects;
   private static SpriteAnimator[] effectSprites;
   /**
    * Next slot in the effects ring. addEffect always writes here and wraps after 50 slots, so when
    * all slots are busy the oldest effect is overwritten.
    */
   private static int effectCursor;
   // 5 ints per slot: state or age, x, y, speed x, speed y
   private static int[] roadsideItems;
   /**
    * Timer shared by the player's smoke and the opponent's smoke. Either one spawning a puff
    * resets it to 0.
    */
   private static int smokeTimer;
   /**
    * Advances 50 per update only in type-1 play. render shows the distance-warning arrows while
    * blinkTimer % 400 is over 200, so they blink 200 ms on, 200 ms off.
    */
   private static int blinkTimer;
   /**
    * Lock-on animation for the target frame drawn around the opponent. It starts at 1200 and drops
    * 50 per update while the opponent is on screen.
    */
   private static int zoomLevel;
   /**
    * Each row is {x inset, y offset within a repeating row, height, depth, style}, passed to
    * drawPanel. Step 6 picks the rows by the parity of levelIndex.
    */
   private static int[][] rightSideObjects;
   private static int[][] leftSideObjects;
   /**
    * Vertical repeat in px of the right and left panel rows.
    */
   private static int rowSpacingA;
   private static int rowSpacingB;
   /**
    * When false, render draws plain 8-px borders beside the road instead of the extruded side
    * panels.
    */
   private static boolean hasRoadside;
   /**
    * Opponent armor, where 1024 is full. damageArmor subtracts from it, and at 0 or below the
    * opponent loses steering and coasts.
    */
   private static int armor;
   /**
    * Set when the player touches the opponent; in a type-1 level this fails the level.
    */
   private static boolean wrecked;
   /**
    * Sprite indexes for the opponent's body, shadow and brake overlay. resetOpponent sets them per
    * level type.
    */
   private static int otherSpriteIndex;
   private static int otherShadowIndex;
   private static int otherBrakeIndex;
   /**
    * 0 means no opponent. 3 is the shooting opponent of type-2 levels and 4 the lane-changing lead
    * car of type-1 levels.
    */
   private static int aiMode;
   private static int otherCarX;
   private static int otherCarY;
   private static int prevOtherX;
   private static int prevOtherY;
   private static int otherLateralSpeed;
   private static int otherVerticalSpeed;
   /**
    * Gap in px to the nearest traffic car ahead of the opponent in its column, and that car's
    * vertical speed. Both are refilled each update and read by mode 4 on the next update.
    */
   private static int nearestGap;
   private static int nearestGapSpeed;
   /**
    * Milliseconds spent waiting for a clear lane. A value of 1 marks that waiting has started;
    * after 4000 the opponent drops behind the blocker.
    */
   private static int laneWaitTime;
   /**
    * Per-update steering and braking requests from the AI. They are reset before the mode logic
    * runs.
    */
   private static boolean steerLeft;
   private static boolean steerRight;
   private static boolean braking;
   /**
    * Milliseconds the opponent has been braking. Above 50 it leaves skid marks and shows the brake
    * overlay.
    */
   private static int otherBrakeTime;
   /**
    * Phase of the shooting opponent (mode 3): 2 drives, 0 opens for 300 ms, 1 fires, and 3 closes
    * for 300 ms before going back to 2. aiStateTime counts ms in the phase, and nextShotTime is
    * the earliest aiStateTime for the next shot.
    */
   private static int aiState;
   private static int aiStateTime;
   private static int nextShotTime;
   /**
    * Screen-space shot line from the opponent to the player. aimDirX and aimDirY are its direction
    * in 8.8 fixed point, where 256 is one unit; drawOpponent uses aimDirX to choose the gun frame.
    */
   private static int aimStartX;
   private static int aimStartY;
   private static int aimEndX;
   private static int aimEndY;
   private static int aimDirX;
   private static int aimDirY;
   private static int aimLength;
   /**
    * Lane-change state of the lead car: 0 cruises, 1 waits for a clear lane, 2 moves left and 3
    * moves right until the opponent passes turnTargetX.
    */
   private static int turnState;
   /**
    * Whether a lane change to that side looks possible. Each update starts both as true, clears
    * one within 48 px of a wall, and clears it again for traffic beside the opponent.
    */
   private static boolean leftClear;
   private static boolean rightClear;
   private static int turnTargetX;
   /**
    * Alternates the preferred lane-change direction when both sides are clear.
    */
   private static boolean turnToggle;
   /**
    * Counts down between lane-change attempts; randomizeTurnTimer refills it with 1500 to 2499 ms.
    */
   private static int turnTimer;
   // 3 ints per slot: x, y, age
   private static int[] trailMarks;
   /**
    * Next slot in the skid-mark ring. addTrailMarks writes here and wraps after 80 marks,
    * overwriting the oldest.
    */
   private static int trailCursor;
   private static int trailWidth;
   private static int trailHeight;

   /**
    * Starts camera mode 2, which pans from the current camera point back to the follow position
    * over 1000 ms. updateCamera recomputes the target on every call, so the pan ends exactly where
    * follow mode would put the car and then hands over to mode 0.
    */
   private static final void resetCamera(int duration) {
      cameraMode = 2;
      panStartX = cameraX;
      panStartY = cameraY;
      panTargetX = 0;
      panTargetY = 0;
      panDuration = 1000;
      panElapsed = 0;
   }

   /**
    * Pans so the world point (x, y) ends up at the centre of the dialog box. A world point p is
    * drawn at p - carX + cameraX, so choosing cameraX = carX - x + dialogX puts x at dialogX; the
    * y axis works the same way.
    */
   private static final void panCameraTo(int x, int y, int duration) {
      int dialogX = 5 + (GameState.getDialogWidth() >> 1);
      int dialogY = 5 + (GameState.getDialogHeight() >> 1);
      int offsetX = x - dialogX;
      int offsetY = y - dialogY;
      cameraMode = 1;
      panStartX = cameraX;
      panStartY = cameraY;
      panTargetX = (carX >> 16) - offsetX;
      panTargetY = (carY >> 16) - offsetY;
      panDuration = duration;
      panElapsed = 0;
   }

   /**
    * Moves cameraX and cameraY one step in the current mode. In follow mode the car is drawn lower
    * on screen the faster it goes, which shows more road ahead. For example, at speed 12000 the
    * excess over 3000 is 9000, half of the 18000 cap, so followY lies halfway between half-height
    * and five-sixths of the screen.
    */
   private static final void updateCamera(int delta) {
      int minY = screenHeight >> 1;
      int maxY = screenHeight - screenHeight / 6;
      int range = maxY - minY;
      int speed = verticalSpeed < 0 ? -verticalSpeed : verticalSpeed;
      int excess = speed - 3000;
      if (excess > 18000) {
         excess = 18000;
      }

      switch (cameraMode) {
         case 0:
            int centerX = screenWidth >> 1;
            int followY = minY + range * excess / 18000;
            // Plain vertical easing applies while driving or failed, or when no script runs but
            // dialogFocus is set. Otherwise the camera leans toward the dialog box.
            if (gameState == 1 || gameState == 3 || GameState.mode != 1 && GameState.dialogFocus != 0) {
               if (cameraY > followY) {
                  // Steps by delta * 1000 in 16.16 units, which at delta 50 is about 0.76 px per
                  // update. Math.max and Math.min stop the step at followY so it cannot overshoot.
                  cameraYFixed = Math.max(cameraYFixed -= delta * 1000, followY << 16);
               } else {
                  cameraYFixed = Math.min(cameraYFixed += delta * 1000, followY << 16);
               }

               cameraX = centerX;
               cameraY = cameraYFixed >> 16;
            } else {
               int rank = GameState.dialogLean;
               int dialogX = 5 + (GameState.getDialogWidth() >> 1);
               int dialogY = 5 + (GameState.getDialogHeight() >> 1);
               if (GameState.dialogFocus != 0) {
                  cameraX = dialogX;
                  cameraY = dialogY;
               } else if (rank >= 0) {
                  // Interpolates between the follow point and the dialog centre by dialogLean /
                  // 600. With centerX 120, dialogX 60 and a lean of 300, cameraX = 120 + (-60) *
                  // 300 / 600 = 90, halfway there.
                  cameraX = centerX + (dialogX - centerX) * rank / 600;
                  cameraY = followY + (dialogY - followY) * rank / 600;
               } else {
                  cameraX = centerX - (centerX - dialogX) * -rank / 600;
                  cameraY = followY - (followY - dialogY) * -rank / 600;
               }

               // Keeps the fixed-point copy in step, so going back to the easing branch starts
               // from the current pixel instead of jumping.
               cameraYFixed = cameraY << 16;
            }
            break;
         case 1:
         case 2:
            if (cameraMode == 2) {
               panTargetX = screenWidth >> 1;
               panTargetY = minY + range * excess / 18000;
            }

            // Clamps at panDuration so the last step lands exactly on the target, and the equality
            // test below can then end mode 2.
            panElapsed = Math.min(panElapsed + delta, panDuration);
            if (panElapsed == panDuration) {
               cameraX = panTargetX;
               cameraY = panTargetY;
               if (cameraMode == 2) {
                  cameraMode = 0;
                  cameraYFixed = cameraY << 16;
               }
            } else {
               // Linear interpolation: 300 ms into a 600 ms pan from x = 40 to x = 100 gives 40 +
               // 60 * 300 / 600 = 70.
               cameraX = panStartX + (panTargetX - panStartX) * panElapsed / panDuration;
               cameraY = panStartY + (panTargetY - panStartY) * panElapsed / panDuration;
            }

            if (cameraMode == 2) {
               cameraX = panStartX + (panTargetX - panStartX) * (panElapsed << 1) / (panDuration << 1);
            }
         default:
      }
   }

   /**
    * A world point p is drawn at p - viewLeft(), so the car itself lands at cameraX -
    * shakeOffsetX. viewTop() is also the world y shown at the top edge of the screen.
    */
   private static final int viewLeft() {
      return (carX >> 16) - cameraX + shakeOffsetX;
   }

   private static final int viewTop() {
      return (carY >> 16) - cameraY + shakeOffsetY;
   }

   /**
    * The magnitude works as the duration in ms, because update counts shakeRemaining down by 50
    * per tick. startShake(1024) therefore fades out over about 21 updates.
    */
   private static final void startShake(int magnitude) {
      shakeRemaining = magnitude;
      shakeMagnitude = magnitude;
   }

   /**
    * Edges are inclusive, so a rectangle that touches the screen border still counts as visible.
    */
   private static final boolean rectOnScreen(int x, int y, int width, int height) {
      return x + width >= 0 && y + height >= 0 && x <= screenWidth && y <= screenHeight;
   }

   /**
    * Releases every animator before dropping its array. The counts of 42 and 10 match the arrays
    * made in loadLevel steps 1 and 5. Setting traffic to null makes render return at once until
    * loadLevel step 4 runs again.
    */
   public static final void unloadResources() {
      traffic = null;
      roadsideItems = null;
      if (sprites != null) {
         for (int index = 0; index < 42; index++) {
            if (sprites[index] != null) {
               sprites[index].release();
               sprites[index] = null;
            }
         }

         sprites = null;
      }

      clearEffects();
      if (effectSprites != null) {
         for (int index = 0; index < 10; index++) {
            if (effectSprites[index] != null) {
               effectSprites[index].release();
               effectSprites[index] = null;
            }
         }

         effectSprites = null;
      }

      effects = null;
      leftSideObjects = null;
      rightSideObjects = null;
      trailMarks = null;
      trailCursor = 0;
      GameState.clearLevelData();
      backgroundImage = null;
   }

   /**
    * Does one part of level setup per call, so loading can be spread over several frames. The
    * steps must run from 0 to 9 in order.
    */
   public static final void loadLevel(int step) {
      if (step == 0) {
         elapsedTime = 0;
         blinkTimer = 0;
         braked = false;
         invulnerable = false;
         finishRequested = false;
         inputFlags = 0;
         // Step 0 resets per-level flags, seeds the random generator from the clock and reads the
         // screen size, which later steps use for layout.
         GameState.isSaveLoaded = false;
         GameState.mode = 0;
         GameState.initTables();
         GameState.setSeed(System.currentTimeMillis());
         screenWidth = Display2.getScreenWidth();
         screenHeight = Display2.getScreenHeight();
         zoomLevel = 1200;
         waitTimer = 0;
         Achievements.resetState();
      } else if (step == 1) {
         sprites = new SpriteAnimator[42];

         for (int index = 0; index < 42; index++) {
            // Each animator is created here and is released again only in unloadResources.
            sprites[index] = spriteIds[index] == -1 ? null : loadAnimator(spriteIds[index], true);
         }

         shakeMagnitude = 0;
         shakeRemaining = 0;
         shakeOffsetY = 0;
         shakeOffsetX = 0;
      } else if (step == 2) {
         // Negative map entries are used as their absolute value; the result minus 1 becomes
         // levelIndex for every per-level table.
         int level = GameTables.levelMap[GameState.timeSlot][GameState.subLevel];
         if (level < 0) {
            level = -level;
         }

         level--;
         levelIndex = level;
         // Picks between extruded side panels and plain road borders in render.
         hasRoadside = level != -3;
         levelType = modeTable[levelIndex];
         hasTraffic = modeFlags[levelType][0];
         hasOpponent = modeFlags[levelType][1];
         subSecondTicks = 0;
         timeLeft = timeLimits[levelIndex];
      } else if (step == 3) {
         lateralSpeed = 0;
         verticalSpeed = -3000;
         // Starts the car in a lane near the middle. An even width drops one lane first, so the
         // offset is ((width or width - 1) * 32 / 2) - 16 px. Widths 5 and 6 both give 64 px and
         // width 7 gives 96 px, which matches the 32-px traffic columns.
         carX = (tileWidths[levelIndex] - (tileWidths[levelIndex] % 2 == 0 ? 1 : 0) << 5 >> 1) - 16 << 16;
         carY = 0;
         health = 1024;
         damageFlags = 0;
         overTimer = 0;
         // Only a type-1 level has its opponent from the start. Types 0 and 2 start with aiMode 0,
         // and type 2 creates its opponent in update once the distance is reached.
         if (levelType != 1) {
            aiMode = 0;
         } else if (levelType == 1) {
            resetOpponent();
         }

         // A width of 6 gives walls at -20 px and 186 px. Cars are kept between them by
         // touchesBoundary using half the sprite width.
         leftBound = -20;
         rightBound = (tileWidths[levelIndex] << 5) - 6;
         int columns = tileWidths[levelIndex] + 1;
         // The row count is rounded up to an even number, so a strip is a whole number of 64-px
         // tile pairs. That keeps the alternating row pattern aligned with render's 64-px scroll
         // offset. Height 288 gives 144 / 32 + 1 = 5 rows, which becomes 6.
         int rows = (screenHeight >> 1) / 32 + 1;
         if (rows % 2 == 1) {
            rows++;
         }

         stripWidth = columns << 5;
         stripHeight = rows << 5;
      } else if (step == 4) {
         // 160 ints hold 20 slots of 8 fields each. Slot loops step by 8 up to 40 << 2.
         traffic = new int[40 << 2];
         int spawned = 0;

         // Up to 50 attempts, because spawnTraffic rejects a car that overlaps another, and a
         // crowded road must not loop forever.
         for (int attempt = 0; spawned < maxTraffic[levelIndex] && attempt < 50; attempt++) {
            if (spawnTraffic(true)) {
               spawned++;
            }
         }

         // Caches box values for the player (type 0) and for traffic types 1 to 6, four per type,
         // matching the layout of the spriteBoxes field.
         spriteBoxes = new int[28];
         spriteBoxes[0] = getBoxValue(sprites[0], 0);
         spriteBoxes[1] = getBoxValue(sprites[0], 1);
         spriteBoxes[2] = getBoxValue(sprites[0], 2);
         spriteBoxes[3] = getBoxValue(sprites[0], 3);

         for (int type = 1; type < 7; type++) {
            int offset = type << 2;
            SpriteAnimator sprite = sprites[spriteIndexForType(type, false)];
            spriteBoxes[offset] = getBoxValue(sprite, 0);
            spriteBoxes[offset + 1] = getBoxValue(sprite, 1);
            spriteBoxes[offset + 2] = getBoxValue(sprite, 2);
            spriteBoxes[offset + 3] = getBoxValue(sprite, 3);
         }

         spawnToggle = false;
         trafficEnabled = true;
         roadsideItems = new int[25];

         // Five items start on a random side, 16 px into the outer lane column (-1 or width - 1),
         // up to spawnSpans tiles above the view.
         for (int slot = 0; slot < 25; slot += 5) {
            int column = (GameState.nextRandom() & 1) == 0 ? -1 : tileWidths[levelIndex] - 1;
            roadsideItems[slot] = 0;
            roadsideItems[slot + 1] = (column << 5) + 16 << 16;
            roadsideItems[slot + 2] = viewTop() - (GameState.nextRandom() % spawnSpans[levelIndex] << 5) << 16;
            roadsideItems[slot + 3] = 0;
            roadsideItems[slot + 4] = 0;
         }
      } else if (step == 5) {
         // 50 effect slots of 6 ints each; addEffect fills them as a ring.
         effects = new int[50 * 6];
         effectCursor = 0;
         effectSprites = new SpriteAnimator[10];

         for (int index = 0; index < 10; index++) {
            if (effectSpriteIds[index] != -1) {
               effectSprites[index] = loadAnimator(effectSpriteIds[index], true);
            }
         }
      } else if (step == 6) {
         // Even and odd level indexes use different side-panel layouts, both repeating every 440
         // px.
         switch (levelIndex % 2) {
            case 0:
               rightSideObjects = new int[][]{{25, 320, 80, 40, 0}, {12, 200, 50, 80, 2}, {15, 100, 40, 90, 2}, {10, 10, 30, 130, 1}};
               rowSpacingA = 440;
               leftSideObjects = new int[][]{{16, 330, 60, 50, 0}, {9, 200, 100, 40, 2}, {12, 120, 40, 90, 1}, {10, 10, 60, 60, 0}};
               rowSpacingB = 440;
               break;
            case 1:
               rightSideObjects = new int[][]{{20, 320, 50, 60, 0}, {12, 240, 40, 80, 2}, {9, 120, 70, 60, 0}, {7, 10, 60, 30, 0}};
               rowSpacingA = 440;
               leftSideObjects = new int[][]{{16, 330, 60, 40, 0}, {9, 260, 50, 40, 1}, {9, 120, 60, 140, 2}, {10, 10, 50, 60, 0}};
               rowSpacingB = 440;
         }

         // 80 skid marks of 3 ints each. Integer.MAX_VALUE in both coordinates marks an empty
         // mark, and render and update skip those.
         trailMarks = new int[240];

         for (int slot = 0; slot < 240; slot += 3) {
            trailMarks[slot + 1] = Integer.MAX_VALUE;
            trailMarks[slot] = Integer.MAX_VALUE;
         }

         trailCursor = 0;
         // The mark size sets how closely addTrailMarks spaces the marks.
         trailWidth = sprites[29].getWidth();
         trailHeight = sprites[29].getHeight();
      } else if (step == 7) {
         clearEffects();
      } else if (step == 8) {
         // A scale of 1024 means moves are not scaled.
         speedScaleX = 1024;
         speedScaleY = 1024;
         GameState.clearLevelData();
         GameState.subLevel = 0;
         GameState.titleTime = 3000;
         GameState.comboCount = 0;
         GameState.openTitleMenu();
         GameState.dispatchEvent(GameState.comboCount);
         GameState.comboCount = 0;
         gameState = 7;
         GameState.failTime = 0;
         // Places the camera at the lowest follow position, and one updateCamera call sets the
         // fixed-point state before the first frame.
         cameraX = screenWidth >> 1;
         cameraY = screenHeight - screenHeight / 6;
         cameraMode = 0;
         updateCamera(1);
      } else if (step == 9) {
         GameMidlet.instance.resetTiming();
      }
   }

   /**
    * Full health is 1024, and once invulnerable is set damage is ignored. Health below zero
    * starts a full shake; failure itself is decided in update(). Sources are 0 for a wall, 1 for a
    * light car, 2 for a heavy car and 3 for an opponent shot.
    */
   private static final void applyDamage(int amount, int source) {
      if (invulnerable) {
         return;
      }

      // Subtracts first and then tests, so every hit that leaves health negative starts a full
      // shake again.
      if ((health -= amount) < 0) {
         startShake(1024);
      }

      // Only a heavy car that takes health below zero fires this trigger. Light and heavy car hits
      // both fire trigger 9, whatever health is left.
      if (source == 2 && health < 0) {
         Achievements.applyTriggers(23, -1, -1);
      }

      if (source == 1 || source == 2) {
         Achievements.applyTriggers(9, -1, -1);
      }
   }

   /**
    * Lays evenly spaced marks along one tick's move, so that a fast car leaves a continuous
    * streak. Coordinates go in as 16.16 and are stored in whole px.
    */
   private static final void addTrailMarks(int startX, int startY, int moveX, int moveY) {
      int distanceX = (moveX < 0 ? -moveX : moveX) >> 16;
      int distanceY = (moveY < 0 ? -moveY : moveY) >> 16;
      int halfWidth = trailWidth >> 1;
      int halfHeight = trailHeight >> 1;
      // Uses as many steps as half-sprite lengths fit in the longer axis. A 20 px move with 8-px
      // marks gives 20 / 4 = 5 steps, and a move shorter than half a mark gives 1.
      int stepsX = halfWidth < distanceX ? distanceX / halfWidth : 1;
      int stepsY = halfHeight < distanceY ? distanceY / halfHeight : 1;
      // OR-ing with 1 makes the count odd and never zero, so the division below is always valid; 4
      // becomes 5.
      int steps = Math.max(stepsX, stepsY) | 1;
      int stepX = moveX / steps;
      int stepY = moveY / steps;
      int x = startX;
      int y = startY;

      for (int index = 0; index < steps; index++) {
         int screenRow = y >> 16;
         trailMarks[trailCursor] = x >> 16;
         trailMarks[trailCursor + 1] = screenRow;
         trailMarks[trailCursor + 2] = 0;
         trailCursor += 3;
         // The ring wraps, so the oldest marks are overwritten once all 80 are in use.
         if (trailCursor >= 240) {
            trailCursor = 0;
         }

         x += stepX;
         y += stepY;
      }
   }

   /**
    * Maps lateral speed to one of five sprite frames, from hard left (0) through straight (2) to
    * hard right (4). For example, -1000 lies between -2960 and -370, so it gives frame 1.
    */
   private static final int steerBucket() {
      if (lateralSpeed < -2960) {
         return 0;
      } else if (lateralSpeed < -370) {
         return 1;
      } else if (lateralSpeed < 370) {
         return 2;
      } else {
         return lateralSpeed < 2960 ? 3 : 4;
      }
   }

   /**
    * Gives four road fill colours in turn by levelIndex % 4.
    */
   private static final int roadColor() {
      switch (levelIndex % 4) {
         case 0:
            return 4623012;
         case 1:
            return 5083308;
         case 2:
            return 4881036;
         default:
            return 5144981;
      }
   }

   /**
    * Tests where the sprite would be after the move, using half its width on each side, and
    * records which wall was hit in hitFromLeft. For example, at -11 px with a half width of 10,
    * -21 < -20 touches the left wall.
    */
   private static final boolean touchesBoundary(int x, int move, SpriteAnimator sprite) {
      int halfWidth = sprite.getWidth() >> 1;
      if ((x + move >> 16) - halfWidth < leftBound) {
         hitFromLeft = true;
         return true;
      } else if ((x + move >> 16) + halfWidth > rightBound) {
         hitFromLeft = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Type 0 marks a free slot, so zeroing all 8 fields frees it for spawnTraffic.
    */
   private static final void clearTrafficSlot(int slot) {
      for (int field = 0; field < 8; field++) {
         traffic[slot + field] = 0;
      }
   }

   /**
    * Fills only the first free slot. If the new car would overlap another car or the opponent it
    * is removed again and false is returned, without trying another place.
    */
   private static final boolean spawnTraffic(boolean initial) {
      if (!trafficEnabled) {
         return false;
      } else {
         for (int slot = 0; slot < 40 << 2; slot += 8) {
            if (traffic[slot] == 0) {
               // Spawns at start and on the title screen are always light cars; heavy cars come
               // only from later spawns.
               int heavy = (GameState.nextRandom() & 126) > spawnChances[levelIndex] ? 0 : 1;
               if (initial) {
                  heavy = 0;
               }

               // Light cars are types 1 to 3 and heavy cars types 4 to 6. The type picks the
               // sprite, the mass and the driving rules.
               int type = GameState.nextRandom() % 3;
               type += heavy != 0 ? 4 : 1;
               traffic[slot] = type;
               // Ahead means above the top of the view by up to span - 1 tiles plus the car's
               // height, so the car appears off screen.
               int aheadY = viewTop()
                  - (GameState.nextRandom() % spawnSpans[levelIndex] << 5)
                  - sprites[slotSpriteIndex(slot, false)].getHeight();
               // Doubles the distance ahead at start and on the title screen, which spreads the
               // first cars further up the road.
               if (initial || gameState == 7) {
                  aheadY <<= 1;
               }

               int behindY = viewTop() + screenHeight + (GameState.nextRandom() % 4 << 5) + sprites[slotSpriteIndex(slot, false)].getHeight();
               // Outside the initial fill, about one car in four comes in from below the screen
               // instead of from ahead.
               traffic[slot + 2] = (initial || (GameState.nextRandom() & 3) != 0 ? aheadY : behindY) << 16;
               byte columns = tileWidths[levelIndex];
               int column;
               // A car placed behind the player uses only the two outer columns, so it does not
               // spawn in the middle of the road.
               if (traffic[slot + 2] > carY) {
                  column = GameState.nextRandom() % 2 == 0 ? 0 : tileWidths[levelIndex] - 1;
               } else {
                  column = GameState.nextRandom() % columns;
               }

               traffic[slot + 1] = column << 5 << 16;
               traffic[slot + 3] = 0;
               int baseSpeed;
               int speedRange;
               // Heavy cars get a speed of 16000 + rand % 2000 and light cars 17000 + rand % 4000,
               // stored negative because forward is decreasing y.
               switch (type) {
                  case 4:
                  case 5:
                  case 6:
                     baseSpeed = 16000;
                     speedRange = 2000;
                     break;
                  default:
                     baseSpeed = 17000;
                     speedRange = 4000;
               }

               traffic[slot + 4] = -(baseSpeed + GameState.nextRandom() % speedRange);
               traffic[slot + 5] = 0;
               traffic[slot + 6] = 0;
               // Checks the new car against every other active car and against the opponent's
               // current spot.
               boolean placed = true;

               for (int other = 0; other < 40 << 2; other += 8) {
                  if (slot != other
                     && traffic[other] != 0
                     && checkSpriteCollision(
                           traffic[other + 1] >> 16, traffic[other + 2] >> 16, sprites[slotSpriteIndex(other, false)], traffic[slot + 1] >> 16, traffic[slot + 2] >> 16, sprites[slotSpriteIndex(slot, false)]
                        )
                        != 0) {
                     placed = false;
                  }
               }

               if (checkSpriteCollision(otherCarX >> 16, otherCarY >> 16, sprites[otherSpriteIndex], traffic[slot + 1] >> 16, traffic[slot + 2] >> 16, sprites[slotSpriteIndex(slot, false)])
                  != 0) {
                  placed = false;
               }

               if (!placed) {
                  clearTrafficSlot(slot);
               }

               return placed;
            }
         }

         return false;
      }
   }

   /**
    * Draws either the shadow sprites or the car bodies. render calls it twice so that all shadows
    * lie under all bodies.
    */
   private static final void drawTraffic(Graphics graphics, boolean shadow) {
      int originX = viewLeft();
      int originY = viewTop();
      int frame = 0;

      for (int slot = 0; slot < 40 << 2; slot += 8) {
         if (traffic[slot] != 0) {
            int spriteIndex;
            if ((spriteIndex = slotSpriteIndex(slot, shadow)) == -1) {
               continue;
            }

            int width = sprites[spriteIndex].getWidth();
            int height = sprites[spriteIndex].getHeight();
            // Culls with a box twice the sprite size around the anchor, so a car with a large
            // anchor offset is not dropped while still partly on screen.
            int x = (traffic[slot + 1] >> 16) - width;
            int y = (traffic[slot + 2] >> 16) - height;
            int boundsHeight = height << 1;
            int boundsWidth = width << 1;
            x -= viewLeft();
            y -= viewTop();
            if (x + boundsWidth < 0
               || y + boundsHeight < 0
               || x > screenWidth
               || y > screenHeight) {
               continue;
            }

            x = (traffic[slot + 1] >> 16) - originX;
            y = (traffic[slot + 2] >> 16) - originY;
            // Light cars lean with their lateral speed: below -616 they use frame 0, above 616
            // frame 2, and otherwise frame 1.
            if (traffic[slot] == 1 || traffic[slot] == 2 || traffic[slot] == 3) {
               frame = 1;
               if (traffic[slot + 3] < -616) {
                  frame = 0;
               }

               if (traffic[slot + 3] > 616) {
                  frame = 2;
               }

               sprites[spriteIndex].setFrame(frame);
            }

            sprites[spriteIndex].render(graphics, x, y);
            // The overlay shows when the gap ahead is under 36 px or the car is moving sideways
            // faster than 500. It uses the same lean frame as the body.
            if (!shadow && (traffic[slot + 7] < 36 || traffic[slot + 3] < -500 || traffic[slot + 3] > 500)) {
               int overlay = alternateSprites[traffic[slot]];
               if (overlay != -1) {
                  sprites[overlay].setFrame(frame);
                  sprites[overlay].render(graphics, x, y);
               }
            }
         }
      }
   }

   private static final int slotSpriteIndex(int slot, boolean shadow) {
      return spriteIndexForType(traffic[slot], shadow);
   }

   /**
    * Returns -1 for type 0 or any type not listed; drawTraffic skips such slots. All light types
    * share one shadow sprite.
    */
   private static final int spriteIndexForType(int type, boolean shadow) {
      if (shadow) {
         switch (type) {
            case 1:
            case 2:
            case 3:
               return 8;
            case 4:
               return 10;
            case 5:
               return 12;
            case 6:
               return 14;
         }
      } else {
         switch (type) {
            case 1:
               return 1;
            case 2:
               return 2;
            case 3:
               return 3;
            case 4:
               return 9;
            case 5:
               return 11;
            case 6:
               return 13;
         }
      }

      return -1;
   }

   /**
    * Turns key events into inputFlags bits and eventCode, which update() returns. keyChar is a
    * character code: '4' sets bit 1, '6' bit 2, '2' bit 4, '8' bit 8, '5' bit 16 and '#' bit 32.
    * Action 3 carries the soft-key ids set in showSoftKeys.
    */
   public static final void handleKey(int keyCode, int action) {
      int keyChar = Display2.toKeyChar(keyCode);
      // Each key event starts from 1000, so an earlier result does not repeat unless this event
      // sets it again.
      eventCode = 1000;
      if (GameState.mode == 1) {
         // While a script runs, the script also sees every key; gameplay handling below still
         // runs.
         GameState.handleScriptKey(keyCode, action);
      }

      if (action == 3 && keyCode == 9) {
         eventCode = 1001;
      }

      // Driving keys are read only in state 1. Action 0 sets bits and action 1 clears them again.
      if (gameState != 2 && gameState != 3) {
         if (action == 0 && gameState == 1) {
            switch (keyChar) {
               case 35:
                  inputFlags |= 32;
                  // '#' always sets bit 32. It finishes the level, and '*' makes the player
                  // invulnerable, only when GameState.testKeys is set.
                  if (GameState.testKeys) {
                     finishRequested = true;
                  }
                  break;
               case 42:
                  if (GameState.testKeys) {
                     invulnerable = true;
                  }
                  break;
               case 50:
                  inputFlags |= 4;
                  break;
               case 52:
                  inputFlags |= 1;
                  break;
               case 53:
                  inputFlags |= 16;
                  break;
               case 54:
                  inputFlags |= 2;
                  break;
               case 56:
                  inputFlags |= 8;
            }
         } else if (action == 1 && gameState == 1) {
            switch (keyChar) {
               case 50:
                  inputFlags &= -5;
                  break;
               case 52:
                  inputFlags &= -2;
                  break;
               case 53:
                  inputFlags &= -17;
                  break;
               case 54:
                  inputFlags &= -3;
                  break;
               case 56:
                  inputFlags &= -9;
            }
         }
      } else if (GameState.failTime == 1500) {
         // Soft key 23 or '5' continues: 1002 after finishing and 1004 after failing. Soft key 13
         // returns 33 or 15 depending on GameState.isDoubleSpeed.
         if (action == 3 && keyCode == 23 || action == 0 && keyChar == 53) {
            eventCode = gameState == 2 ? 1002 : 1004;
         } else if (action == 3 && keyCode == 13) {
            if (GameState.isDoubleSpeed) {
               eventCode = 33;
            } else {
               eventCode = 15;
            }
         }
      }
   }

   /**
    * Paint order sets the layering: road, shadows, item shadows, trail marks, traffic, opponent,
    * player body and damage overlays, roadside items, side panels, posts, bridges, effects, then
    * the HUD. Returns early until loadLevel step 4 has allocated traffic.
    */
   public static final void render(Graphics graphics) {
      if (traffic == null) {
         return;
      }

      // Resets the clip for each frame, because the tile loop below narrows it to one strip at a
      // time.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int originX = viewLeft();
      int originY = viewTop();
      // The strip starts one tile left of world x = 0, which covers the outer column at -32.
      int stripX = -32 - originX;
      // Scrolls the tiles by the view top modulo 64, one pair of rows, so the alternating pattern
      // stays steady while the car moves.
      int stripY = -64 - originY % 64;
      graphics.setColor(3567493);
      // Fills the background on either side of the road strip with a flat colour.
      if (stripX > 0) {
         graphics.fillRect(0, 0, stripX, screenHeight);
      }

      int stripRight = stripX + stripWidth;
      int rightGap;
      if ((rightGap = screenWidth - stripRight) > 0) {
         graphics.fillRect(stripRight, 0, rightGap, screenHeight);
      }

      // Without side panels, 8-px borders are drawn just outside the strip edges.
      if (!hasRoadside) {
         graphics.setColor(2840679);
         if (stripX + 8 > 0) {
            graphics.fillRect(stripX - 8, 0, 8, screenHeight);
         }

         if (rightGap > 0) {
            graphics.fillRect(stripRight, 0, 8, screenHeight);
         }
      }

      for (int rowY = stripY; rowY < screenHeight; rowY += stripHeight) {
         boolean clipToRow = true;
         int columns = tileWidths[levelIndex] + 1;
         if (clipToRow) {
            // Stops at the last column that reaches the screen, so tiles off the right edge are
            // not drawn.
            int visibleColumns = (screenWidth - stripX) / 32 + 1;
            columns = visibleColumns < columns ? visibleColumns : columns;
         }

         int rows = (screenHeight >> 1) / 32 + 1;
         if (rows % 2 == 1) {
            rows++;
         }

         if (!clipToRow) {
            graphics.setClip(0, 0, stripWidth, stripHeight);
            graphics.setColor(roadColor());
            graphics.fillRect(0, 0, stripWidth, stripHeight);
         } else {
            graphics.setClip(0, rowY, screenWidth, stripHeight);
            graphics.setColor(roadColor());
            graphics.fillRect(stripX, rowY, stripWidth, stripHeight);
         }

         int tileX = stripX;
         int tileY = rowY;

         for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
               // Column 0 and column width use edge frames 2 and 3. Inner columns use frame 1 on
               // even rows and frame 0 on odd rows, and the frame is reset to 0 after each tile.
               if (column == 0) {
                  sprites[7].setFrame(2);
               } else if (column == tileWidths[levelIndex]) {
                  sprites[7].setFrame(3);
               } else if ((row & 1) == 0) {
                  sprites[7].setFrame(1);
               }

               sprites[7].render(graphics, tileX, tileY);
               sprites[7].setFrame(0);
               tileY += 32;
            }

            tileX += 32;
            tileY = rowY;
         }

         if (clipToRow) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
         }
      }

      // Shadow pass: traffic and opponent shadows come before all bodies.
      if (hasTraffic) {
         drawTraffic(graphics, true);
      }

      if (hasOpponent) {
         drawOpponent(graphics, true);
      }

      // The shadow is drawn one px higher while braking, so the car looks as if it dips.
      int brakeOffset = (inputFlags & 8) != 0 ? -1 : 0;
      sprites[15].setFrame(steerBucket());
      sprites[15].render(graphics, cameraX - shakeOffsetX, cameraY - shakeOffsetY + brakeOffset);
      int shadowOriginX = viewLeft();
      int shadowOriginY = viewTop();

      // Only knocked items (state 1 and up) cast a shadow.
      for (int slot = 0; slot < 25; slot += 5) {
         if (roadsideItems[slot] >= 1) {
            int width = sprites[21].getWidth();
            int height = sprites[21].getHeight();
            int x = (roadsideItems[slot + 1] >> 16) - shadowOriginX;
            int y = (roadsideItems[slot + 2] >> 16) - shadowOriginY;
            if (rectOnScreen(x - width, y - height, width << 1, height << 1)) {
               sprites[21].render(graphics, x, y);
            }
         }
      }

      int trailOriginX = viewLeft();
      int trailOriginY = viewTop();
      int trailFrames = sprites[29].getFrameCount();
      int markWidth = sprites[29].getWidth();
      int markHeight = sprites[29].getHeight();

      for (int slot = 0; slot < 240; slot += 3) {
         int markX = trailMarks[slot];
         int markY = trailMarks[slot + 1];
         if (markX != Integer.MAX_VALUE || markY != Integer.MAX_VALUE) {
            int x = markX - trailOriginX;
            int y = markY - trailOriginY;
            if (trailFrames > 1) {
               // Maps a mark's age from 0 to 2047 onto the sprite's frames; with 4 frames, age
               // 1024 gives frame 2.
               sprites[29].setFrame(trailMarks[slot + 2] * trailFrames >> 11);
            }

            if (rectOnScreen(x - markWidth, y - markHeight, markWidth << 1, markHeight << 1)) {
               sprites[29].render(graphics, x, y);
            }
         }
      }

      int carDrawX = cameraX - shakeOffsetX;
      int carDrawY = cameraY - shakeOffsetY;
      // Wheels show only above 256 health. During play below 819 health they also flicker, hidden
      // when the time is in the first 400 ms of each 1024 ms and a random 2-bit value is 0.
      if (health > 256 && (gameState != 1 || health >= 819 || (elapsedTime & 1023) >= 400 || (GameState.nextRandom() & 3) != 0)) {
         int wheelFrame = steerBucket();
         // A damaged side loses its wheel sprite: bit 1 is the left wheel and bit 2 the right.
         if ((damageFlags & 1) == 0) {
            sprites[16].setFrame(wheelFrame);
            sprites[16].render(graphics, carDrawX, carDrawY);
         }

         if ((damageFlags & 2) == 0) {
            sprites[34].setFrame(wheelFrame);
            sprites[34].render(graphics, carDrawX, carDrawY);
         }
      }

      if (hasTraffic) {
         drawTraffic(graphics, false);
      }

      if (hasOpponent) {
         drawOpponent(graphics, false);
      }

      carDrawX = cameraX - shakeOffsetX;
      carDrawY = cameraY - shakeOffsetY;
      int bodyFrame = steerBucket();
      sprites[0].setFrame(bodyFrame);
      sprites[0].render(graphics, carDrawX, carDrawY);
      // Damage overlays build up: below 614 health, on a damaged side or below 256, and while
      // braking.
      if (health < 614) {
         sprites[18].setFrame(bodyFrame);
         sprites[18].render(graphics, carDrawX, carDrawY);
      }

      if ((damageFlags & 2) != 0 || health < 256) {
         sprites[36].setFrame(bodyFrame);
         sprites[36].render(graphics, carDrawX, carDrawY);
      }

      if ((damageFlags & 1) == 1 || health < 256) {
         sprites[35].setFrame(bodyFrame);
         sprites[35].render(graphics, carDrawX, carDrawY);
      }

      if ((inputFlags & 8) != 0) {
         sprites[17].setFrame(bodyFrame);
         sprites[17].render(graphics, carDrawX, carDrawY);
      }

      if (health < 614) {
         sprites[37].setFrame(bodyFrame);
         sprites[37].render(graphics, carDrawX, carDrawY);
      }

      int itemOriginX = viewLeft();
      int itemOriginY = viewTop();

      for (int slot = 0; slot < 25; slot += 5) {
         // Knocked items (state 2 and up) hop and spin. An untouched item, or one hit this very
         // tick, is drawn still with sprite 19.
         if (roadsideItems[slot] > 1) {
            int age = roadsideItems[slot];
            int clampedAge = age > 1024 ? 1024 : age;
            // The age is capped at 1024, so the hop angle is age / 8 and stops at 128; from then
            // on the item rests at its final offset.
            int sine = GameState.getSine(clampedAge << 7 >> 10);
            int bounce = sine < 0 ? -sine : sine;
            int x = (roadsideItems[slot + 1] >> 16) - itemOriginX;
            int y = (roadsideItems[slot + 2] >> 16) - itemOriginY;
            // Both axes get the same shift, which grows with |sine|, so the item moves diagonally
            // as it hops.
            int drawX = x - (bounce * -3840 >> 10 >> 8);
            int drawY = y - (bounce * -3840 >> 10 >> 8);
            int width = sprites[20].getWidth();
            int height = sprites[20].getHeight();
            if (rectOnScreen(drawX - width, drawY - height, width << 1, height << 1)) {
               // While in flight the frame cycles every 100 ms through four frames. Once it lands
               // it keeps a fixed frame taken from its slot number.
               if (clampedAge < 1024) {
                  sprites[20].setFrame(roadsideItems[slot] / 100 % 4);
               } else {
                  sprites[20].setFrame(slot & 3);
               }

               sprites[20].render(graphics, drawX, drawY);
            }
         } else {
            int x = (roadsideItems[slot + 1] >> 16) - itemOriginX;
            int y = (roadsideItems[slot + 2] >> 16) - itemOriginY;
            int width = sprites[19].getWidth();
            int height = sprites[19].getHeight();
            if (rectOnScreen(x - width, y - height, width << 1, height << 1)) {
               sprites[19].render(graphics, x, y);
            }
         }
      }

      if (hasRoadside) {
         int sideOriginX = viewLeft();
         int sideOriginY = viewTop();
         int left = leftBound;
         int right = rightBound;
         int leftSpacing = rowSpacingB;
         // Starts one row above the screen and steps by the row spacing, so the panel rows scroll
         // with the world.
         int leftRowY = -leftSpacing - sideOriginY % leftSpacing;
         // Left panels are drawn only when the left wall is to the right of the view's left edge.
         // Their width runs from the view edge to the wall.
         if (sideOriginX < left) {
            for (; leftRowY < screenHeight; leftRowY += leftSpacing) {
               for (int item = 0; item < leftSideObjects.length; item++) {
                  drawPanel(
                     graphics,
                     sideOriginX - leftSideObjects[item][0],
                     sideOriginY + leftSideObjects[item][1] + leftRowY,
                     left - sideOriginX,
                     leftSideObjects[item][2],
                     leftSideObjects[item][3],
                     leftSideObjects[item][4]
                  );
               }
            }
         }

         int rightSpacing = rowSpacingA;
         int rightRowY = -rightSpacing - sideOriginY % rightSpacing;
         // Right panels are drawn only when the right wall is left of the view's right edge; they
         // fill the width from the wall to the screen edge.
         if (sideOriginX + screenWidth > right) {
            for (; rightRowY < screenHeight; rightRowY += rightSpacing) {
               for (int item = 0; item < leftSideObjects.length; item++) {
                  drawPanel(
                     graphics,
                     right + rightSideObjects[item][0],
                     sideOriginY + rightSideObjects[item][1] + rightRowY,
                     sideOriginX + screenWidth - right,
                     rightSideObjects[item][2],
                     rightSideObjects[item][3],
                     rightSideObjects[item][4]
                  );
               }
            }
         }
      }

      if ((levelIndex & 2) + 2 != 0) {
         int postOriginX = viewLeft();
         int postOriginY = viewTop();
         // Posts stand 6 px outside the left wall, one every four screen heights.
         int postX = leftBound - 6 - postOriginX;
         int postSpacing = screenHeight << 2;
         int postY = screenHeight - postSpacing - postOriginY % postSpacing;
         int centerX = screenWidth >> 1;
         int centerY = screenHeight >> 1;
         if (postOriginX < postX + sprites[22].getWidth()) {
            for (; postY < screenHeight; postY += postSpacing) {
               if (postY >= 0 && postY <= screenHeight) {
                  int dx = postX - centerX;
                  int dy = postY - centerY;
                  int distance = GameState.approxDistance(dx, dy);
                  int maxDistance = Math.max(screenWidth >> 1, screenHeight >> 1);
                  // Finds the unit direction from screen centre in 8.8 fixed point. The post top
                  // is pushed outward by up to 20 px in proportion to the distance from centre,
                  // which fakes height in a top-down view.
                  int dirX = (dx << 8) / distance;
                  int dirY = (dy << 8) / distance;
                  int topX = postX + (dirX * (distance * 20 / maxDistance) >> 8);
                  int topY = postY + (dirY * (distance * 20 / maxDistance) >> 8);
                  graphics.setColor(1915976);
                  graphics.drawLine(topX, topY, postX, postY);
                  graphics.setColor(2378586);
                  graphics.drawLine(topX, topY - 1, postX, postY - 1);
                  graphics.drawLine(topX, topY + 1, postX, postY + 1);
                  sprites[22].render(graphics, topX, topY);
               }
            }
         }
      }

      // Odd level indexes get bridges, one every eight screen heights, first at three quarters of
      // the screen.
      if ((levelIndex & 1) != 0) {
         int bridgeOriginX = viewLeft();
         int bridgeOriginY = viewTop();
         int leftX = leftBound - bridgeOriginX;
         int rightX = rightBound - bridgeOriginX;
         int firstY = screenHeight * 3 >> 2;
         int bridgeSpacing = screenHeight << 3;
         int bridgeY = firstY - bridgeSpacing - bridgeOriginY % bridgeSpacing;
         int centerX = screenWidth >> 1;
         int centerY = screenHeight >> 1;

         for (; bridgeY < screenHeight; bridgeY += bridgeSpacing) {
            if (bridgeY >= 0 && bridgeY <= screenHeight) {
               int leftDx = leftX - centerX;
               int leftDy = bridgeY - centerY;
               int leftDistance = GameState.approxDistance(leftDx, leftDy);
               int maxDistance = Math.max(screenWidth >> 1, screenHeight >> 1);
               int leftDirX = (leftDx << 8) / leftDistance;
               int leftDirY = (leftDy << 8) / leftDistance;
               // Both ends of the deck lean away from the centre by up to 35 px, while its lower
               // edge uses 30 px. The difference gives the deck its apparent thickness.
               int lift = leftDistance * 35 / maxDistance;
               int deckLeftX = leftX + (leftDirX * lift >> 8);
               int deckY = bridgeY + (leftDirY * lift >> 8);
               int lowerY = bridgeY + (leftDirY * (leftDistance * 30 / maxDistance) >> 8);
               graphics.setColor(1915976);
               graphics.drawLine(deckLeftX, deckY, leftX, bridgeY);
               graphics.setColor(2378586);
               graphics.drawLine(deckLeftX, deckY - 1, leftX, bridgeY - 1);
               graphics.drawLine(deckLeftX, deckY + 1, leftX, bridgeY + 1);
               int rightDx = rightX - centerX;
               int rightDy = bridgeY - centerY;
               int rightDistance = GameState.approxDistance(rightDx, rightDy);
               int rightDirX = (rightDx << 8) / rightDistance;
               int rightDirY = (rightDy << 8) / rightDistance;
               int deckRightX = rightX + (rightDirX * (rightDistance * 35 / maxDistance) >> 8);
               graphics.setColor(1915976);
               graphics.drawLine(deckRightX, deckY, rightX, bridgeY);
               graphics.setColor(2378586);
               graphics.drawLine(deckRightX, deckY - 2, rightX, bridgeY - 2);
               graphics.drawLine(deckRightX, deckY - 1, rightX, bridgeY - 1);
               graphics.drawLine(deckRightX, deckY + 1, rightX, bridgeY + 1);
               graphics.drawLine(deckRightX, deckY + 2, rightX, bridgeY + 2);
               // The deck is at least 5 px thick, plus twice the gap between the 35-px and 30-px
               // projections.
               int deckHeight = 5 + (Math.abs(deckY - lowerY) << 1);
               int deckWidth = deckRightX - deckLeftX;
               int lampSpacing = deckWidth / 3;
               graphics.setColor(1915976);
               graphics.fillRect(deckLeftX, deckY - (deckHeight >> 1), deckWidth, deckHeight);
               // Offsets the lighter half of the deck by the vertical lean, so the shading follows
               // the slope.
               int shade = rightDirY * (deckHeight - (deckHeight >> 2)) >> 8;
               graphics.setColor(2840682);
               graphics.fillRect(deckLeftX, deckY + shade - (deckHeight >> 2), deckWidth, deckHeight >> 1);
               int lampX = deckLeftX + lampSpacing;

               // Two lamps sit at the one-third and two-thirds points across the deck.
               for (int lamp = 0; lamp < 2; lamp++) {
                  sprites[38].render(graphics, lampX, deckY);
                  lampX += lampSpacing;
               }
            }
         }
      }

      int effectOriginX = viewLeft();
      int effectOriginY = viewTop();

      for (int slot = 0; slot < 300; slot += 6) {
         int type = effects[slot];
         if (type != 0) {
            int x = (effects[slot + 1] >> 16) - effectOriginX;
            int y = (effects[slot + 2] >> 16) - effectOriginY;
            switch (type) {
               case 2:
               case 3:
               case 4:
                  // Types 2 to 4 store offsets from the player's car and types 5 to 7 offsets from
                  // the opponent, so these dents and flashes move with the car.
                  x += carX >> 16;
                  y += carY >> 16;
                  break;
               case 5:
               case 6:
               case 7:
                  x += otherCarX >> 16;
                  y += otherCarY >> 16;
            }

            // Resets the animation and then advances it by the effect's age, so each effect shows
            // the frame for its own age.
            int spriteIndex = effectLimits[type][0];
            effectSprites[spriteIndex].setFrame(0);
            effectSprites[spriteIndex].advance(effects[slot + 5]);
            effectSprites[spriteIndex].render(graphics, x, y);
         }
      }

      if (levelType == 1) {
         if (levelType == 1) {
            int arrowX = 0;
            int arrowY = 0;
            boolean visible = false;
            boolean ahead = true;
            // Frame 0 of the arrows shows while the player is less than two opponent heights
            // behind it or already ahead. Frame 1 shows when the two are more than 320 px
            // (20971520 in 16.16) apart, and it wins when both hold.
            int limitY = otherCarY + (sprites[otherSpriteIndex].getHeight() << 17);
            if (carY < limitY) {
               ahead = true;
               visible = blinkTimer % 400 > 200;
               arrowX = screenWidth >> 1;
               arrowY = (screenHeight >> 4) + sprites[40].getHeight();
            }

            int gap = Math.abs(Math.abs(carY) - Math.abs(otherCarY));
            if (gap > 20971520) {
               ahead = false;
               visible = blinkTimer % 400 > 200;
               arrowX = screenWidth >> 1;
               arrowY = (screenHeight >> 4) + sprites[40].getHeight();
            }

            if (visible) {
               int spread = screenWidth >> 2;
               if (ahead) {
                  sprites[41].setFrame(0);
                  sprites[41].render(graphics, arrowX - spread, arrowY);
                  sprites[41].render(graphics, arrowX + spread, arrowY);
               } else {
                  sprites[41].setFrame(1);
                  sprites[41].render(graphics, arrowX - spread, arrowY);
                  sprites[41].render(graphics, arrowX + spread, arrowY);
               }

               sprites[40].render(graphics, arrowX, arrowY);
            }
         }
      }

      if (gameState != 7) {
         if ((levelType == 2 || levelType == 1) && aiMode != 0 && armor > 0) {
            int boxWidth = sprites[otherSpriteIndex].getWidth() + 10;
            int boxHeight = sprites[otherSpriteIndex].getHeight() + 10;
            int targetX = (otherCarX >> 16) - viewLeft();
            int targetY = (otherCarY >> 16) - viewTop();
            // Centres the frame on the opponent's anchor and takes one more px off for even sizes.
            int boxX = targetX - (boxWidth >> 1) - ((boxWidth & 1) == 0 ? 1 : 0);
            int boxY = targetY - (boxHeight >> 1) - ((boxHeight & 1) == 0 ? 1 : 0);
            if (rectOnScreen(boxX, boxY, boxWidth, boxHeight)) {
               int growX = 0;
               int growY = 0;
               if (zoomLevel > 256) {
                  int spareX = screenWidth - boxWidth;
                  int spareY = screenHeight - boxHeight;
                  int zoom = zoomLevel - 256;
                  // The frame shrinks with the square of the zoom. At zoomLevel 1200, zoom is 944
                  // and 944 * 944 = 891136, so the frame grows by the full spare space and is
                  // twice the screen size minus the box. At zoom 472 it grows by a quarter of
                  // that.
                  growX = spareX * zoom * zoom / 891136;
                  growY = spareY * zoom * zoom / 891136;
               } else if (zoomLevel > 0) {
                  // Over the last 256 steps the frame pulses by half the box width times
                  // GameState.getSine of zoomLevel / 2, shifted right by 10.
                  int angle = (zoomLevel << 7) / 256;
                  growY = growX = (boxWidth >> 1) * GameState.getSine(angle) >> 10;
               }

               int frameWidth = boxWidth + (growX << 1);
               int frameHeight = boxHeight + (growY << 1);
               int frameX = boxX - growX;
               int frameY = boxY - growY;
               int crossX = frameX + (frameWidth >> 1);
               int crossY = frameY + (frameHeight >> 1);
               graphics.setColor(13369344);
               graphics.drawRect(frameX, frameY, frameWidth, frameHeight);
               graphics.drawRect(frameX - 1, frameY - 1, frameWidth + 2, frameHeight + 2);

               // Dotted cross-hair lines, one dot every 3 px, run from the frame edges out to the
               // screen edges.
               for (int dot = 0; dot < frameX; dot += 3) {
                  graphics.fillRect(dot, crossY, 1, 1);
               }

               for (int dot = frameX + frameWidth; dot < screenWidth; dot += 3) {
                  graphics.fillRect(dot, crossY, 1, 1);
               }

               for (int dot = 0; dot < frameY; dot += 3) {
                  graphics.fillRect(crossX, dot, 1, 1);
               }

               for (int dot = frameY + frameHeight; dot < screenHeight; dot += 3) {
                  graphics.fillRect(crossX, dot, 1, 1);
               }

               int digitOffset = 2 + sprites[5].getHeight();
               // A two-digit readout from 11 to 99 that changes as the frame moves. It is drawn
               // leftward from the frame, with a middle glyph picked by readout % 3.
               int readout = 11 + Math.abs(frameX + frameY) % 89;
               int digitY = crossY - digitOffset;
               int digitX = frameX - 8;
               int digitStep = sprites[5].getWidth() + 2;
               if (readout >= 10) {
                  sprites[5].setFrame(readout / 10);
                  sprites[5].render(graphics, digitX, digitY);
               }

               digitX -= digitStep;
               sprites[5].setFrame(10 + readout % 3);
               sprites[5].render(graphics, digitX, digitY);
               digitX -= digitStep;
               sprites[5].setFrame(readout % 10);
               sprites[5].render(graphics, digitX, digitY);
               // The armor bar appears only in type-2 levels once the zoom has finished. Its width
               // is (boxWidth - 2) * armor / 1024.
               if (levelType == 2 && zoomLevel <= 0 && armor > 0) {
                  graphics.setColor(13369344);
                  graphics.fillRect(boxX, boxY - 5 - 2, boxWidth, 5);
                  // The bar's red channel runs from about 0 to 120 with armor: at 1024, (20 +
                  // 122880) >> 10 = 120.
                  graphics.setColor(20 + 120 * armor >> 10 << 16);
                  graphics.fillRect(boxX + 1, boxY - 5 - 2 + 1, (boxWidth - 2) * armor >> 10, 3);
               }
            }
         }
      }

      if (gameState == 1) {
         if (GameState.dialogFocus == 0) {
            int target = targetDistances[levelIndex];
            int distance;
            // Distance is |carY| in px, capped at the target so the marker stops at the top of the
            // bar.
            if ((distance = (carY < 0 ? -carY : carY) >> 16) < 0) {
               distance = 0;
            }

            if (distance > target) {
               distance = target;
            }

            int hudY = screenHeight - sprites[6].getHeight() - 3;
            // The clock is shown in type 0 and, in type 2, once the distance has been reached. It
            // is never shown in type 1.
            if (levelType != 1 && (levelType != 2 || distance >= targetDistances[levelIndex])) {
               boolean showTime = true;
               if (timeLeft < 10 && subSecondTicks < 500) {
                  showTime = false;
               }

               int seconds = timeLeft;
               if (seconds > 99) {
                  seconds = 99;
               }

               if (seconds < 0) {
                  seconds = 0;
               }

               if (seconds >= 10 && showTime) {
                  sprites[6].setFrame(seconds / 10);
                  sprites[6].render(graphics, 8, hudY);
               }

               int digitX = 8 + sprites[6].getWidth();
               if (showTime) {
                  sprites[6].setFrame(seconds % 10);
                  sprites[6].render(graphics, digitX, hudY);
               }

               int unitX = digitX + sprites[6].getWidth();
               if (showTime) {
                  sprites[4].render(graphics, unitX, hudY);
               }
            }

            // The progress bar is half the screen tall, and the marker climbs from its foot in
            // proportion to distance / target.
            if (levelType != 2 || distance < targetDistances[levelIndex]) {
               int barHeight = screenHeight >> 1;
               int barTop = hudY - barHeight - 10;
               graphics.setColor(1451630);
               graphics.fillRect(6, barTop, 5, 2);
               graphics.setColor(1451630);
               graphics.fillRect(8, barTop, 2, barHeight);
               graphics.setColor(1451630);
               graphics.fillRect(6, barTop + barHeight, 5, 2);
               graphics.setColor(13829124);
               graphics.fillRect(6, barTop, 5, 1);
               graphics.setColor(13829124);
               graphics.fillRect(8, barTop, 1, barHeight);
               graphics.setColor(13829124);
               graphics.fillRect(6, barTop + barHeight, 5, 1);
               int markerY = barTop + barHeight - barHeight * distance / targetDistances[levelIndex];
               sprites[39].render(graphics, 8, markerY);
            }
         }
      } else if (gameState == 7) {
         Achievements.paintTitleCard(graphics);
      }

      // Overlays come last so they cover the world: a running script's dialog, the clock in mode
      // 4, and the fail message.
      if (GameState.mode == 1) {
         GameState.paintDialog(graphics);
      }

      if (GameState.mode == 4) {
         GameState.paintClock(graphics, Display2.getScreenHeight() >> 1, true);
      }

      if (gameState == 3) {
         GameState.paintFailMessage(graphics);
         showSoftKeys();
      }
   }

   public static final int update(int delta) {
      // Each update simulates 50 ms.
      int step = 50;
      if (shakeRemaining > 0) {
         shakeRemaining -= step;
         if (shakeMagnitude != 0) {
            // The shake offset is a random value below 6 in size, scaled by the shake still left.
            // Halfway through a shake it is at most 2.
            shakeOffsetX = GameState.nextRandom() % 6 * shakeRemaining / shakeMagnitude;
            shakeOffsetY = GameState.nextRandom() % 6 * shakeRemaining / shakeMagnitude;
         }
      }

      if (shakeRemaining < 0) {
         shakeRemaining = 0;
         shakeOffsetY = 0;
         shakeOffsetX = 0;
      }

      // Driving physics runs in play and behind the title card. The other states keep positions
      // still while the camera, shake and scripts keep going.
      if (gameState == 1 || gameState == 7) {
         boolean leaveTrail = false;
         // Steering works only above 7000 forward speed and adds 1250 a tick. With no steering,
         // the sideways speed loses 82/256 a tick, so 3700 drops to 2515.
         if ((inputFlags & 1) != 0 && verticalSpeed < -7000) {
            lateralSpeed -= step * 25;
         } else if ((inputFlags & 2) != 0 && verticalSpeed < -7000) {
            lateralSpeed += step * 25;
         } else {
            lateralSpeed -= lateralSpeed * 82 >> 8;
         }

         // overTimer grows each tick and is reset only while inside the ±3700 clamp. Holding a
         // turn against the clamp for more than 20 ticks (1000 ms) starts skid marks.
         overTimer += step;
         if (lateralSpeed < -3700) {
            if (overTimer > 1000) {
               leaveTrail = true;
            }

            lateralSpeed = -3700;
         } else if (lateralSpeed > 3700) {
            if (overTimer > 1000) {
               leaveTrail = true;
            }

            lateralSpeed = 3700;
         } else {
            overTimer = 0;
         }

         // Braking adds 650 a tick toward zero; otherwise the car speeds up by 350 a tick.
         if ((inputFlags & 8) != 0) {
            braked = true;
            verticalSpeed += step * 13;
            leaveTrail = true;
         } else {
            verticalSpeed += step * -7;
         }

         // Below -25000 an extra 650 a tick applies, so the net is +300 and the car settles near
         // -25000 instead of a hard cap. For example, -25100 goes to -24800.
         if (verticalSpeed < -25000) {
            verticalSpeed += step * 13;
         }

         // The car never drops below 3000 forward speed, so it always keeps moving.
         if (verticalSpeed > -3000) {
            verticalSpeed = -3000;
         }

         // The result is a 16.16 move. For example, -20000 gives (-1000000 >> 10) * 1024 = -977 *
         // 1024, about -15.3 px this tick.
         int moveX = (lateralSpeed * step >> 10) * speedScaleX;
         int moveY = (verticalSpeed * step >> 10) * speedScaleY;
         prevCarX = carX;
         prevCarY = carY;
         if (!touchesBoundary(carX, moveX, sprites[0])) {
            carX += moveX;
         } else {
            // Half the sprite width in 16.16 (shifted 15 rather than 16), so the debris appears on
            // the car's side that met the wall.
            int sideOffset = sprites[0].getWidth() << 15;
            if (hitFromLeft) {
               damageFlags |= 1;
               addEffect(-sprites[0].getWidth() << 15, 0, 3);
               sideOffset = -sideOffset;
            } else {
               damageFlags |= 2;
               addEffect(sprites[0].getWidth() << 15, 0, 2);
            }

            // Debris type 12 uses world coordinates; the dent effects 2 and 3 above are offsets
            // from the car.
            addEffect(carX + sideOffset, carY, 12);
            addEffect(carX + sideOffset, carY, 12);
            // Bouncing off the wall reverses the sideways speed, cuts forward speed to 50/256
            // (about 20%) and costs 153 health.
            lateralSpeed = -lateralSpeed;
            verticalSpeed = verticalSpeed * 50 >> 8;
            applyDamage(153, 0);
         }

         // Only x is blocked at a wall, so the car always keeps moving forward.
         carY += moveY;
         if (leaveTrail) {
            addTrailMarks(prevCarX, prevCarY, moveX, moveY);
         }

         if (hasTraffic) {
            activeTraffic = 0;

            for (int slot = 0; slot < 40 << 2; slot += 8) {
               switch (traffic[slot]) {
                  case 1:
                  case 2:
                  case 3:
                     // Light cars lose 44/256 of their sideways speed a tick.
                     traffic[slot + 3] -= traffic[slot + 3] * 44 >> 8;
                     // Slot field 7 is the free gap ahead found by the previous update's scan.
                     // Under 48 px the car slows by 150 a tick; otherwise it stays between about
                     // -21000 and -17000.
                     if (traffic[slot + 7] < 48) {
                        traffic[slot + 4] += step * 3;
                     } else if (traffic[slot + 4] < -21000) {
                        traffic[slot + 4] += step * 3;
                        if (traffic[slot + 4] < -30000) {
                           traffic[slot + 4] = -30000;
                        }
                     } else if (traffic[slot + 4] > -17000) {
                        traffic[slot + 4] += step * -3;
                        if (traffic[slot + 4] > 30000) {
                           traffic[slot + 4] = 30000;
                        }
                     }
                     break;
                  case 4:
                  case 5:
                  case 6:
                     // Heavy cars react more slowly: they slow by 50 a tick when blocked or faster
                     // than -18000, and speed up by 100 a tick when slower than -16000.
                     if (traffic[slot + 7] < 48) {
                        traffic[slot + 4] += step * 1;
                     } else if (traffic[slot + 4] < -18000) {
                        traffic[slot + 4] += step * 1;
                     } else if (traffic[slot + 4] > -16000) {
                        traffic[slot + 4] += step * -2;
                     }
                     break;
                  default:
                     continue;
               }

               // Cars move only inside a window from four screen heights above the view top to two
               // screen heights below it; with a 320-px screen that is -1280 to +640 px. Any car
               // outside it is cleared.
               if ((traffic[slot + 2] >> 16) - viewTop() <= screenHeight << 1
                  && (traffic[slot + 2] >> 16) - viewTop() >= -(screenHeight << 2)) {
                  int trafficMoveX = traffic[slot + 3] * step * speedScaleX >> 10;
                  int trafficMoveY = traffic[slot + 4] * step * speedScaleY >> 10;
                  // Keeps the previous position for the swept touch test in the collision scan
                  // below.
                  traffic[slot + 5] = traffic[slot + 1];
                  traffic[slot + 6] = traffic[slot + 2];
                  // A car hitting a wall throws sparks and debris from that side, loses its
                  // sideways speed and keeps 50/256 of its forward speed.
                  if (!touchesBoundary(traffic[slot + 1], trafficMoveX, sprites[slotSpriteIndex(slot, false)])) {
                     traffic[slot + 1] += trafficMoveX;
                  } else {
                     int sideOffset = sprites[slotSpriteIndex(slot, false)].getWidth() << 15;
                     if (hitFromLeft) {
                        sideOffset = -sideOffset;
                     }

                     spawnEffect(traffic[slot + 1] + sideOffset, traffic[slot + 2], 8, traffic[slot + 3], traffic[slot + 4]);
                     spawnEffect(traffic[slot + 1] + sideOffset, traffic[slot + 2], 8, traffic[slot + 3], traffic[slot + 4]);
                     spawnEffect(traffic[slot + 1] + sideOffset, traffic[slot + 2], 8, traffic[slot + 3], traffic[slot + 4]);
                     spawnEffect(traffic[slot + 1] + sideOffset, traffic[slot + 2], 12, traffic[slot + 3], traffic[slot + 4]);
                     spawnEffect(traffic[slot + 1] + sideOffset, traffic[slot + 2], 12, traffic[slot + 3], traffic[slot + 4]);
                     spawnEffect(traffic[slot + 1] + sideOffset, traffic[slot + 2], 12, traffic[slot + 3], traffic[slot + 4]);
                     traffic[slot + 3] = 0;
                     traffic[slot + 4] = traffic[slot + 4] * 50 >> 8;
                  }

                  traffic[slot + 2] += trafficMoveY;
                  // Resets the gap so the scan below can lower it to the nearest obstacle seen
                  // this update.
                  traffic[slot + 7] = Integer.MAX_VALUE;
                  activeTraffic++;
               } else {
                  clearTrafficSlot(slot);
               }
            }

            // Makes at most one spawn attempt per update, so a thinned road fills up again
            // gradually.
            if (activeTraffic < maxTraffic[levelIndex]) {
               spawnTraffic(false);
            }
         }

         if (hasOpponent && aiMode != 0) {
            int aiStep = 50;
            // Uses the first collision box of each car's current frame, giving centres for lining
            // up, shooting and spacing.
            int boxX = (otherCarX >> 16) + getBoxValue(sprites[otherSpriteIndex], 0);
            int boxY = (otherCarY >> 16) + getBoxValue(sprites[otherSpriteIndex], 1);
            int boxWidth = getBoxValue(sprites[otherSpriteIndex], 2);
            int boxHeight = getBoxValue(sprites[otherSpriteIndex], 3);
            int boxCenterX = boxX + (boxWidth >> 1);
            int boxCenterY = boxY + (boxHeight >> 1);
            int carBoxX = (carX >> 16) + getBoxValue(sprites[0], 0);
            int carBoxY = (carY >> 16) + getBoxValue(sprites[0], 1);
            int carBoxWidth = getBoxValue(sprites[0], 2);
            int carBoxHeight = getBoxValue(sprites[0], 3);
            int carCenterX = carBoxX + (carBoxWidth >> 1);
            int carCenterY = carBoxY + (carBoxHeight >> 1);
            int left = leftBound;
            int right = rightBound;
            int middle = left + (right - left >> 1);
            // The opponent keeps three quarters of its box width away from each wall. Inside that
            // margin, steering toward the wall is blocked and steering away is forced below.
            int margin = boxWidth * 3 / 4;
            boolean canGoLeft = true;
            boolean canGoRight = true;
            if (boxX - left < margin) {
               canGoLeft = false;
            }

            if (right - (boxX + boxWidth) < margin) {
               canGoRight = false;
            }

            braking = false;
            steerLeft = false;
            steerRight = false;
            switch (aiMode) {
               case 3: {
                  boolean mayGoLeft;
                  // Mode 3 uses a tighter 12-px wall limit, combined with the lane flags from the
                  // previous update's traffic scan.
                  if (boxX - left < 12) {
                     mayGoLeft = false;
                  } else {
                     mayGoLeft = leftClear;
                  }

                  if (right - (boxX + boxWidth) < 12) {
                     canGoRight = false;
                  } else {
                     canGoRight = rightClear;
                  }

                  int targetSpeed = -30000;
                  aiStateTime += aiStep;
                  // States 0 and 3 last 300 ms and hand over to 1 and 2. The opening, firing and
                  // closing states hold the speed limit at -20000; state 2 keeps -30000.
                  switch (aiState) {
                     case 0:
                        if (aiStateTime > 300) {
                           setAiState(1);
                        }

                        targetSpeed = -20000;
                        break;
                     case 1:
                        targetSpeed = -20000;
                        break;
                     case 3:
                        if (aiStateTime > 300) {
                           setAiState(2);
                        }

                        targetSpeed = -20000;
                        break;
                     default:
                        break;
                  }

                  int speedLimit = targetSpeed;
                  if (boxY + boxHeight < carBoxY) {
                     if (aiState != 1 && (boxCenterX - 24 <= carCenterX || boxCenterX + 24 >= carCenterX)) {
                        // While ahead of the player, the opponent lines up with it: it steers when
                        // the centres are more than 48 px apart and the chosen side is allowed.
                        if (boxCenterX - 48 > carCenterX) {
                           if (mayGoLeft) {
                              steerToward(true);
                           }
                        } else if (boxCenterX + 48 < carCenterX && canGoRight) {
                           steerToward(false);
                        }
                     } else {
                        steerRight = false;
                        steerLeft = false;
                     }

                     // Caps the limit at -25000 so the opponent does not pull away while ahead.
                     if (speedLimit < -25000) {
                        speedLimit = -25000;
                     }

                     // More than 96 px ahead, the opponent never goes faster than 9/10 of the
                     // player's speed. With the player at -15000 the limit becomes -13500, so the
                     // player can catch up.
                     if (-boxCenterY + carCenterY > 96) {
                        int followSpeed = verticalSpeed * 9 / 10;
                        if (speedLimit < followSpeed) {
                           speedLimit = followSpeed;
                        }
                     }
                  } else {
                     // When alongside or behind with the boxes overlapping sideways, it steers
                     // left if the player's box starts left of the road middle and right
                     // otherwise.
                     if (boxX > carBoxX && boxX < carBoxX + carBoxWidth || boxX + boxWidth > carBoxX && boxX + boxWidth < carBoxX + carBoxWidth) {
                        if (carBoxX < middle) {
                           if (mayGoLeft) {
                              steerToward(true);
                           }
                        } else if (canGoRight) {
                           steerToward(false);
                        }
                     }

                     speedLimit = -30000;
                  }

                  // Braking is requested whenever the opponent is faster (more negative) than the
                  // limit.
                  if (otherVerticalSpeed < speedLimit) {
                     braking = true;
                  }

                  // The firing zone is a 96 x 96 px square just below the opponent's box, centred
                  // on it. The player's centre entering it opens the gun (2 to 0).
                  if (boxY + boxHeight < carBoxY && rectsOverlap(boxCenterX - 48, boxY + boxHeight, 96, 96, carCenterX, carCenterY, 3, 3)) {
                     if (aiState == 2) {
                        setAiState(0);
                     }

                     // Fires only after 500 ms in state 1, then every 300 ms. Each shot costs the
                     // player 51 health and places a hit flash on the player's car.
                     if (aiStateTime > 500 && aiState == 1 && aiStateTime > nextShotTime) {
                        // OR-ing with 1 makes the spread odd and non-zero, so the modulo below
                        // never divides by zero. The flash lands within half the spread of the
                        // car's centre.
                        int spread = GameState.nextRandom() % sprites[0].getWidth() | 1;
                        addEffect(-(spread >> 1) + GameState.nextRandom() % spread << 16, -sprites[0].getAnchorY() << 16, 4);
                        int shotOriginX = viewLeft();
                        int shotOriginY = viewTop();
                        aimStartX = boxCenterX - shotOriginX;
                        aimStartY = boxCenterY + (boxHeight >> 1) - shotOriginY;
                        aimEndX = carCenterX - shotOriginX;
                        aimEndY = carCenterY - (carBoxHeight >> 1) - shotOriginY;
                        aimDirX = aimEndX - aimStartX;
                        aimDirY = aimEndY - aimStartY;
                        aimLength = GameState.approxDistance(aimDirX, aimDirY);
                        // Normalises the aim to 8.8 fixed point, where 256 is one unit along the
                        // shot line.
                        aimDirX = (aimDirX << 8) / aimLength;
                        aimDirY = (aimDirY << 8) / aimLength;
                        applyDamage(51, 3);
                        nextShotTime = aiStateTime + 300;
                     }
                     break;
                  }

                  // Without a target in the zone, a gun that has been opening or firing for more
                  // than 3000 ms closes (state 3).
                  if (aiState != 1 && aiState != 0 || aiStateTime <= 3000) {
                     break;
                  }

                  setAiState(3);
                  break;
               }
               case 4: {
                  turnTimer -= aiStep;
                  int speedLimit = -23750;
                  // The lead car reacts when a car ahead in its column is within 48 px, or while
                  // it is already waiting. It does so only if that car is slower than -23750, in
                  // which case it follows its speed.
                  if (nearestGap < 48 || laneWaitTime != 0) {
                     if (nearestGapSpeed > -23750) {
                        speedLimit = nearestGapSpeed;
                        // After turnTimer runs out it starts waiting for a lane. laneWaitTime is
                        // set to 1 so that it keeps reacting after the gap widens.
                        if (turnState == 0) {
                           if (turnTimer < 0) {
                              turnState = 1;
                              laneWaitTime = 1;
                           }
                        } else if (turnState == 1) {
                           if (leftClear && rightClear) {
                              if (turnToggle) {
                                 turnState = 3;
                                 // Snaps the target to the next 32-px column: from x = 70 px, a
                                 // right move targets (70 + 32) / 32 * 32 = 96 and a left move
                                 // targets (70 - 32) / 32 * 32 = 32.
                                 turnTargetX = ((turnTargetX >> 16) + 32) / 32 << 5 << 16;
                                 turnToggle = false;
                                 laneWaitTime = 0;
                              } else {
                                 turnState = 2;
                                 turnTargetX = ((turnTargetX >> 16) - 32) / 32 << 5 << 16;
                                 turnToggle = true;
                                 laneWaitTime = 0;
                              }
                           } else if (leftClear) {
                              turnState = 2;
                              turnTargetX = ((turnTargetX >> 16) - 32) / 32 << 5 << 16;
                              turnToggle = true;
                              laneWaitTime = 0;
                           } else if (rightClear) {
                              turnState = 3;
                              turnTargetX = ((turnTargetX >> 16) + 32) / 32 << 5 << 16;
                              turnToggle = false;
                              laneWaitTime = 0;
                           } else if ((laneWaitTime += aiStep) > 4000) {
                              speedLimit = (nearestGapSpeed << 3) / 10;
                           }
                        }
                     } else {
                        turnState = 0;
                     }
                  }

                  // It steers until it passes the target column or reaches the wall margin, then
                  // stops sideways and sets a new random wait.
                  if (turnState == 2) {
                     if (canGoLeft && otherCarX > turnTargetX) {
                        steerToward(true);
                     } else {
                        turnState = 0;
                        otherLateralSpeed = 0;
                        randomizeTurnTimer();
                     }
                  } else if (turnState == 3) {
                     if (canGoRight && otherCarX < turnTargetX) {
                        steerToward(false);
                     } else {
                        turnState = 0;
                        otherLateralSpeed = 0;
                        randomizeTurnTimer();
                     }
                  }

                  if (otherVerticalSpeed < speedLimit) {
                     braking = true;
                  }
                  break;
               }
               default:
                  break;
            }

            // The wall margin overrides any choice: it pushes away from the wall and cancels
            // braking.
            if (boxX - left < margin) {
               steerToward(false);
               braking = false;
            }

            if (right - (boxX + boxWidth) < margin) {
               steerToward(true);
               braking = false;
            }

            boolean wantLeft = steerLeft;
            boolean wantRight = steerRight;
            boolean wantBrake = braking;
            // Steering works only while armor is left and above 7000 speed, at 300 a tick, with a
            // 120/256 decay. A wrecked opponent keeps whatever sideways speed it had.
            if (armor > 0) {
               if (wantLeft && otherVerticalSpeed < -7000) {
                  otherLateralSpeed -= aiStep * 6;
               } else if (wantRight && otherVerticalSpeed < -7000) {
                  otherLateralSpeed += aiStep * 6;
               } else {
                  otherLateralSpeed -= otherLateralSpeed * 120 >> 8;
               }
            }

            if (otherLateralSpeed < -1850) {
               otherLateralSpeed = -1850;
            } else if (otherLateralSpeed > 1850) {
               otherLateralSpeed = 1850;
            }

            // Type-1 lead cars brake harder (800 a tick) than type-2 opponents (450). A wrecked
            // opponent slows by 200 a tick but is held at -6000 below.
            if (armor > 0) {
               if (wantBrake) {
                  if (levelType == 1) {
                     otherVerticalSpeed += aiStep * 16;
                  } else {
                     otherVerticalSpeed += aiStep * 9;
                  }
               } else {
                  otherVerticalSpeed += aiStep * -5;
               }
            } else if (otherVerticalSpeed < 0) {
               otherVerticalSpeed += aiStep * 4;
            }

            if (otherVerticalSpeed < -30000) {
               otherVerticalSpeed += aiStep * 9;
            }

            // The opponent never drops below 6000 forward speed, so it stays moving even after
            // being wrecked.
            if (otherVerticalSpeed > -6000) {
               otherVerticalSpeed = -6000;
            }

            int otherMoveX = (otherLateralSpeed * aiStep >> 10) * speedScaleX;
            int otherMoveY = (otherVerticalSpeed * aiStep >> 10) * speedScaleY;
            prevOtherX = otherCarX;
            prevOtherY = otherCarY;
            if (!touchesBoundary(otherCarX, otherMoveX, sprites[0])) {
               otherCarX += otherMoveX;
            } else {
               if (hitFromLeft) {
                  addEffect(-sprites[otherSpriteIndex].getWidth() << 15, 0, 6);
               } else {
                  addEffect(sprites[otherSpriteIndex].getWidth() << 15, 0, 5);
               }

               // A wall strike costs the full 1024 armor and sends the opponent back to driving
               // state 2.
               damageArmor(1024);
               setAiState(2);
               otherLateralSpeed = -otherLateralSpeed;
               otherVerticalSpeed = otherVerticalSpeed * 50 >> 8;
            }

            otherCarY += otherMoveY;
            // Cleared here so that this update's traffic scan finds the nearest blocker for the
            // next update's mode 4 logic.
            nearestGap = Integer.MAX_VALUE;
            if (braking) {
               otherBrakeTime += aiStep;
            } else {
               otherBrakeTime = 0;
            }

            // More than one tick of braking leaves marks and shows the brake overlay in
            // drawOpponent.
            if (otherBrakeTime > 50) {
               addTrailMarks(prevOtherX, prevOtherY, otherMoveX, otherMoveY);
            }
         }

         int enemyStep = 50;
         int carLeft = (carX >> 16) + getBoxValue(sprites[0], 0);
         int carTop = (carY >> 16) + getBoxValue(sprites[0], 1);
         int movedX = carX - prevCarX >> 16;
         int movedY = carY - prevCarY >> 16;
         // The player's box for item pickup keeps its current top and grows in height by the
         // forward distance moved this tick, so it reaches back over the path from the previous
         // position. Its width changes by the x move.
         int carWidth = getBoxValue(sprites[0], 2) + movedX;
         int carHeight = getBoxValue(sprites[0], 3) - movedY;

         for (int slot = 0; slot < 25; slot += 5) {
            // Knocked items age by 50 ms a tick and glide, losing 6/256 of their speed each tick.
            if (roadsideItems[slot] >= 1) {
               roadsideItems[slot] += enemyStep;
               roadsideItems[slot + 1] += roadsideItems[slot + 3] * enemyStep * speedScaleX >> 10;
               roadsideItems[slot + 2] += roadsideItems[slot + 4] * enemyStep * speedScaleY >> 10;
               roadsideItems[slot + 3] = roadsideItems[slot + 3] * 250 >> 8;
               roadsideItems[slot + 4] = roadsideItems[slot + 4] * 250 >> 8;
            }

            int screenY = (roadsideItems[slot + 2] >> 16) - viewTop();
            if (roadsideItems[slot] == 0) {
               // The player knocks an item away at its own sideways speed and 1.25 times its
               // forward speed.
               if (rectsOverlap(carLeft, carTop, carWidth, carHeight, roadsideItems[slot + 1] >> 16, roadsideItems[slot + 2] >> 16, 3, 3)) {
                  roadsideItems[slot] = 1;
                  roadsideItems[slot + 3] = lateralSpeed;
                  roadsideItems[slot + 4] = verticalSpeed + (verticalSpeed >> 2);
               } else {
                  // A traffic car knocks an item away at twice the car's speed.
                  for (int other = 0; other < 40 << 2; other += 8) {
                     if (traffic[other] != 0
                        && checkSpriteCollision(traffic[other + 1] >> 16, traffic[other + 2] >> 16, sprites[slotSpriteIndex(other, false)], roadsideItems[slot + 1] >> 16, roadsideItems[slot + 2] >> 16, sprites[19])
                           != 0) {
                        roadsideItems[slot] = 1;
                        roadsideItems[slot + 3] = traffic[other + 3] << 1;
                        roadsideItems[slot + 4] = traffic[other + 4] << 1;
                     }
                  }

                  // An untouched item more than two screen heights below the view is recycled
                  // ahead of the player if it is in one of the first three slots (0, 5, 10). Slots
                  // 15 and 20 are cleared instead and are not respawned here.
                  if (screenY > screenHeight << 1) {
                     if (slot < 12) {
                        int column = (GameState.nextRandom() & 1) == 0 ? -1 : tileWidths[levelIndex] - 1;
                        roadsideItems[slot + 1] = (column << 5) + 16 << 16;
                        roadsideItems[slot + 2] = viewTop() - (GameState.nextRandom() % spawnSpans[levelIndex] << 5) << 16;
                     } else {
                        clearItemSlot(slot);
                     }
                  }
               }
            } else if (roadsideItems[slot + 1] >> 16 < leftBound - screenWidth
               || roadsideItems[slot + 1] >> 16 > rightBound + screenWidth
               || screenY < -(screenHeight << 1)
               || screenY > screenHeight << 1) {
               clearItemSlot(slot);
            }
         }

         if (hasTraffic) {
            rightClear = true;
            leftClear = true;
            // Both sides start clear and are closed within 48 px of a wall; traffic beside the
            // opponent may close them further below.
            if ((otherCarX >> 16) - 48 < leftBound) {
               leftClear = false;
            }

            if ((otherCarX >> 16) + 48 > rightBound) {
               rightClear = false;
            }

            int carHalfHeight = sprites[0].getHeight() >> 1;
            int otherHalfHeight = sprites[otherSpriteIndex].getHeight() >> 1;

            for (int slot = 0; slot < 40 << 2; slot += 8) {
               if (traffic[slot] != 0) {
                  int spriteIndex = slotSpriteIndex(slot, false);
                  int halfHeight = sprites[spriteIndex].getHeight() >> 1;
                  int dx = carX - traffic[slot + 1] >> 16;
                  int dy = carY - traffic[slot + 2] >> 16;
                  int gap;
                  // When the player is in the same column (within 16 px) and ahead of the car, the
                  // distance between their facing ends can become the car's free gap.
                  if ((dx < 0 ? -dx : dx) < 16 && dy < 0 && (gap = -dy - carHalfHeight - halfHeight) < traffic[slot + 7]) {
                     traffic[slot + 7] = gap;
                  }

                  // Adds the products of relative speed and relative position, shifted right by 8.
                  // It is negative while the two are closing, which separates new or continuing
                  // impacts from pairs already moving apart.
                  int approach = ((lateralSpeed - traffic[slot + 3]) * dx >> 8) + ((verticalSpeed - traffic[slot + 4]) * dy >> 8);
                  int wasTouching = checkSpriteCollision(
                     prevCarX >> 16, prevCarY >> 16, sprites[0], traffic[slot + 5] >> 16, traffic[slot + 6] >> 16, sprites[spriteIndex]
                  );
                  int touching = checkSpriteCollision(
                     carX >> 16, carY >> 16, sprites[0], traffic[slot + 1] >> 16, traffic[slot + 2] >> 16, sprites[spriteIndex]
                  );
                  // Responds when contact starts this tick, or when it goes on while still
                  // closing. That stops a pair that is already separating from bouncing again
                  // every tick.
                  if (wasTouching == 0 && touching != 0 || touching != 0 && approach < 0) {
                     // This is a one-dimensional elastic exchange around the mass-weighted mean
                     // speed. For the player at -20000 against a type-1 car at -17000 (mass 100),
                     // the mean is -31700000 / 1600 = -19812. The player ends at -19624 and the
                     // car at -22624.
                     int centerSpeedY = (verticalSpeed * 1500 + traffic[slot + 4] * massTable[traffic[slot]]) / (1500 + massTable[traffic[slot]]);
                     int carRelY = verticalSpeed - centerSpeedY;
                     int trafficRelY = traffic[slot + 4] - centerSpeedY;
                     verticalSpeed = -carRelY + centerSpeedY;
                     traffic[slot + 4] = -trafficRelY + centerSpeedY;
                     // A heavy car only reverses the player's sideways speed, marks the side hit
                     // and costs 307 health. A light car exchanges both axes and costs 153.
                     if (traffic[slot] != 1 && traffic[slot] != 2 && traffic[slot] != 3) {
                        if (lateralSpeed < 0) {
                           damageFlags |= 1;
                        } else {
                           damageFlags |= 2;
                        }

                        lateralSpeed = -lateralSpeed;
                        applyDamage(307, 2);
                     } else {
                        int centerSpeedX = (lateralSpeed * 1500 + traffic[slot + 3] * massTable[traffic[slot]]) / (1500 + massTable[traffic[slot]]);
                        int carRelX = lateralSpeed - centerSpeedX;
                        int trafficRelX = traffic[slot + 3] - centerSpeedX;
                        lateralSpeed = -carRelX + centerSpeedX;
                        traffic[slot + 3] = -trafficRelX + centerSpeedX;
                        applyDamage(153, 1);
                     }

                     // This relies on the touching test at 1920 being the last collision check,
                     // since overlapXs and overlapYs hold only the most recent hit. The sorted
                     // middle values then mark the overlap where the sparks start.
                     sortOverlaps();
                     int hitX = overlapXs[1] << 16;
                     int hitY = overlapYs[1] << 16;
                     if (traffic[slot] != 1 && traffic[slot] != 2 && traffic[slot] != 3) {
                        spawnEffect(hitX, hitY, 8, lateralSpeed, verticalSpeed);
                        spawnEffect(hitX, hitY, 8, traffic[slot + 3], traffic[slot + 4]);
                        spawnEffect(hitX, hitY, 12, lateralSpeed, verticalSpeed);
                        spawnEffect(hitX, hitY, 12, traffic[slot + 3], traffic[slot + 4]);
                     } else {
                        spawnEffect(hitX, hitY, 8, lateralSpeed, verticalSpeed);
                        spawnEffect(hitX, hitY, 8, traffic[slot + 3], traffic[slot + 4]);
                     }

                     if (carX > traffic[slot + 1]) {
                        addEffect(-sprites[0].getWidth() << 15, 0, 3);
                     } else {
                        addEffect(sprites[0].getWidth() << 15, 0, 2);
                     }
                  }

                  if (hasOpponent && aiMode != 0) {
                     int otherDx = otherCarX - traffic[slot + 1] >> 16;
                     int otherDy = otherCarY - traffic[slot + 2] >> 16;
                     if ((otherDx < 0 ? -otherDx : otherDx) < 16) {
                        if (otherDy < 0) {
                           int gapBehind;
                           // An opponent ahead of a car counts toward that car's free gap. A car
                           // ahead of the opponent becomes a candidate for nearestGap and
                           // nearestGapSpeed.
                           if ((gapBehind = -otherDy - otherHalfHeight - halfHeight) < traffic[slot + 7]) {
                              traffic[slot + 7] = gapBehind;
                           }
                        } else {
                           int gapAhead;
                           if ((gapAhead = otherDy - otherHalfHeight - halfHeight) < nearestGap) {
                              nearestGap = gapAhead;
                              nearestGapSpeed = traffic[slot + 4];
                           }
                        }
                     }

                     int otherApproach = ((otherLateralSpeed - traffic[slot + 3]) * otherDx >> 8) + ((otherVerticalSpeed - traffic[slot + 4]) * otherDy >> 8);
                     // Traffic within 48 px sideways and half its height plus 64 px vertically
                     // blocks that side of the opponent: a car to its right closes rightClear.
                     if ((otherDx < 0 ? -otherDx : otherDx) < 48 && (otherDy < 0 ? -otherDy : otherDy) < halfHeight + 64) {
                        if (otherCarX < traffic[slot + 1]) {
                           rightClear = false;
                        } else {
                           leftClear = false;
                        }
                     }

                     int otherWasTouching = checkSpriteCollision(
                        prevOtherX >> 16, prevOtherY >> 16, sprites[otherSpriteIndex], traffic[slot + 5] >> 16, traffic[slot + 6] >> 16, sprites[spriteIndex]
                     );
                     int otherTouching = checkSpriteCollision(
                        otherCarX >> 16, otherCarY >> 16, sprites[otherSpriteIndex], traffic[slot + 1] >> 16, traffic[slot + 2] >> 16, sprites[spriteIndex]
                     );
                     if (otherWasTouching == 0 && otherTouching != 0 || otherTouching != 0 && otherApproach < 0) {
                        // Uses the same exchange with the opponent at mass 250, so heavy traffic
                        // of mass 2100 to 2500 hardly changes speed.
                        int centerSpeedY = (otherVerticalSpeed * 250 + traffic[slot + 4] * massTable[traffic[slot]]) / (250 + massTable[traffic[slot]]);
                        int otherRelY = otherVerticalSpeed - centerSpeedY;
                        int trafficRelY = traffic[slot + 4] - centerSpeedY;
                        otherVerticalSpeed = -otherRelY + centerSpeedY;
                        traffic[slot + 4] = -trafficRelY + centerSpeedY;
                        if (traffic[slot] != 1 && traffic[slot] != 2 && traffic[slot] != 3) {
                           otherLateralSpeed = -otherLateralSpeed;
                        } else {
                           int centerSpeedX = (otherLateralSpeed * 250 + traffic[slot + 3] * massTable[traffic[slot]]) / (250 + massTable[traffic[slot]]);
                           int otherRelX = otherLateralSpeed - centerSpeedX;
                           int trafficRelX = traffic[slot + 3] - centerSpeedX;
                           otherLateralSpeed = -otherRelX + centerSpeedX;
                           traffic[slot + 3] = -trafficRelX + centerSpeedX;
                        }

                        if (otherCarX > traffic[slot + 1]) {
                           addEffect(-sprites[otherSpriteIndex].getWidth() << 15, 0, 6);
                        } else {
                           addEffect(sprites[otherSpriteIndex].getWidth() << 15, 0, 5);
                        }
                     }
                  }

                  // Every ordered pair is visited for the gaps; the exchange runs once a pair, from
                  // its lower slot, as a second one would give the speeds back.
                  for (int other = 0; other < 40 << 2; other += 8) {
                     if (slot != other && traffic[other] != 0) {
                        int otherHalf = sprites[slotSpriteIndex(other, false)].getHeight() >> 1;
                        int pairDx = traffic[other + 1] - traffic[slot + 1] >> 16;
                        int pairDy = traffic[other + 2] - traffic[slot + 2] >> 16;
                        int pairGap;
                        if ((pairDx < 0 ? -pairDx : pairDx) < 16 && pairDy < 0 && (pairGap = -pairDy - halfHeight - otherHalf) < traffic[slot + 7]) {
                           traffic[slot + 7] = pairGap;
                        }

                        int pairApproach = ((traffic[other + 3] - traffic[slot + 3]) * pairDx >> 8)
                           + ((traffic[other + 4] - traffic[slot + 4]) * pairDy >> 8);
                        int pairWasTouching = checkSpriteCollision(
                           traffic[other + 5] >> 16,
                           traffic[other + 6] >> 16,
                           sprites[slotSpriteIndex(other, false)],
                           traffic[slot + 5] >> 16,
                           traffic[slot + 6] >> 16,
                           sprites[spriteIndex]
                        );
                        int pairTouching = checkSpriteCollision(
                           traffic[other + 1] >> 16,
                           traffic[other + 2] >> 16,
                           sprites[slotSpriteIndex(other, false)],
                           traffic[slot + 1] >> 16,
                           traffic[slot + 2] >> 16,
                           sprites[spriteIndex]
                        );
                        if (slot < other && (pairWasTouching == 0 && pairTouching != 0 || pairTouching != 0 && pairApproach < 0)) {
                           // Both cars are weighted by massTable. Sideways speed is exchanged only
                           // for light cars, so a heavy car keeps its line.
                           int pairSpeedY = (traffic[other + 4] * massTable[traffic[other]] + traffic[slot + 4] * massTable[traffic[slot]])
                              / (massTable[traffic[slot]] + massTable[traffic[other]]);
                           int otherRelY = traffic[other + 4] - pairSpeedY;
                           int slotRelY = traffic[slot + 4] - pairSpeedY;
                           traffic[other + 4] = -otherRelY + pairSpeedY;
                           traffic[slot + 4] = -slotRelY + pairSpeedY;
                           int pairSpeedX = (traffic[other + 3] * massTable[traffic[other]] + traffic[slot + 3] * massTable[traffic[slot]])
                              / (massTable[traffic[slot]] + massTable[traffic[other]]);
                           int otherRelX = traffic[other + 3] - pairSpeedX;
                           int slotRelX = traffic[slot + 3] - pairSpeedX;
                           // The spark and debris mix depends on whether both cars, neither, or
                           // only one of them is light.
                           boolean otherLight = false;
                           boolean slotLight = false;
                           if (traffic[other] == 1 || traffic[other] == 2 || traffic[other] == 3) {
                              traffic[other + 3] = -otherRelX + pairSpeedX;
                              otherLight = true;
                           }

                           if (traffic[slot] == 1 || traffic[slot] == 2 || traffic[slot] == 3) {
                              traffic[slot + 3] = -slotRelX + pairSpeedX;
                              slotLight = true;
                           }

                           sortOverlaps();
                           int hitX = overlapXs[1] << 16;
                           int hitY = overlapYs[1] << 16;
                           if (slotLight && otherLight) {
                              spawnEffect(hitX, hitY, 8, traffic[other + 3], traffic[other + 4]);
                              spawnEffect(hitX, hitY, 8, traffic[slot + 3], traffic[slot + 4]);
                           } else if (!slotLight && !otherLight) {
                              spawnEffect(hitX, hitY, 12, traffic[slot + 3], traffic[slot + 4]);
                              spawnEffect(hitX, hitY, 12, traffic[other + 3], traffic[other + 4]);
                              spawnEffect(hitX, hitY, 8, traffic[slot + 3], traffic[slot + 4]);
                           } else {
                              spawnEffect(hitX, hitY, 8, traffic[other + 3], traffic[other + 4]);
                              spawnEffect(hitX, hitY, 8, traffic[slot + 3], traffic[slot + 4]);
                              spawnEffect(hitX, hitY, 12, traffic[slot + 3], traffic[slot + 4]);
                           }
                        }
                     }
                  }
               }
            }
         }

         if (hasOpponent && aiMode != 0) {
            int dx = carX - otherCarX >> 16;
            int dy = carY - otherCarY >> 16;
            int approach = ((lateralSpeed - otherLateralSpeed) * dx >> 8) + ((verticalSpeed - otherVerticalSpeed) * dy >> 8);
            int wasTouching = checkSpriteCollision(prevCarX >> 16, prevCarY >> 16, sprites[0], prevOtherX >> 16, prevOtherY >> 16, sprites[otherSpriteIndex]);
            int touching = checkSpriteCollision(carX >> 16, carY >> 16, sprites[0], otherCarX >> 16, otherCarY >> 16, sprites[otherSpriteIndex]);
            // The player (mass 1500) hitting the opponent (mass 250) sets wrecked and exchanges
            // forward speed. The opponent's sideways speed is exchanged while the player's is
            // simply reversed.
            if (wasTouching == 0 && touching != 0 || touching != 0 && approach < 0) {
               wrecked = true;
               int centerSpeedY = (verticalSpeed * 1500 + otherVerticalSpeed * 250) / 1750;
               int carRelY = verticalSpeed - centerSpeedY;
               int otherRelY = otherVerticalSpeed - centerSpeedY;
               verticalSpeed = -carRelY + centerSpeedY;
               otherVerticalSpeed = -otherRelY + centerSpeedY;
               int centerSpeedX = (lateralSpeed * 1500 + otherLateralSpeed * 250) / 1750;
               int otherRelX = otherLateralSpeed - centerSpeedX;
               otherLateralSpeed = -otherRelX + centerSpeedX;
               lateralSpeed = -lateralSpeed;
               if (carX > otherCarX) {
                  addEffect(-sprites[0].getWidth() << 15, 0, 3);
               } else {
                  addEffect(sprites[0].getWidth() << 15, 0, 2);
               }

               int otherTop = (prevOtherY >> 16) + getBoxValue(sprites[otherSpriteIndex], 1);
               int otherHeight = getBoxValue(sprites[otherSpriteIndex], 3);
               int carPrevTop = (prevCarY >> 16) + getBoxValue(sprites[0], 1);
               int carBoxHeight = getBoxValue(sprites[0], 3);
               sortOverlaps();
               int hitX = overlapXs[2] << 16;
               int hitY = overlapYs[2] << 16;
               // Compares the opponent's box with the player's box, both at their previous
               // positions. If they overlapped vertically, the hit was side by side and does 153
               // armor damage with heavier effects; otherwise it does 76.
               if (otherTop + otherHeight >= carPrevTop && otherTop <= carPrevTop + carBoxHeight) {
                  spawnEffect(hitX, hitY, 11, otherLateralSpeed, otherVerticalSpeed);
                  spawnEffect(hitX, hitY, 11, lateralSpeed, verticalSpeed);
                  spawnEffect(hitX, hitY, 11, lateralSpeed, verticalSpeed);
                  spawnEffect(hitX, hitY, 8, otherLateralSpeed, otherVerticalSpeed);
                  spawnEffect(hitX, hitY, 8, otherLateralSpeed, otherVerticalSpeed);
                  spawnEffect(hitX, hitY, 8, lateralSpeed, verticalSpeed);
                  spawnEffect(hitX, hitY, 8, lateralSpeed, verticalSpeed);
                  spawnEffect(hitX, hitY, 12, otherLateralSpeed, otherVerticalSpeed);
                  spawnEffect(hitX, hitY, 12, otherLateralSpeed, otherVerticalSpeed);
                  spawnEffect(hitX, hitY, 12, lateralSpeed, verticalSpeed);
                  damageArmor(153);
                  if (aiState != 2) {
                     setAiState(2);
                  }
               } else {
                  spawnEffect(hitX, hitY, 12, otherLateralSpeed, otherVerticalSpeed);
                  spawnEffect(hitX, hitY, 12, otherLateralSpeed, otherVerticalSpeed);
                  spawnEffect(hitX, hitY, 12, otherLateralSpeed, otherVerticalSpeed);
                  spawnEffect(hitX, hitY, 12, lateralSpeed, verticalSpeed);
                  spawnEffect(hitX, hitY, 12, lateralSpeed, verticalSpeed);
                  spawnEffect(hitX, hitY, 12, lateralSpeed, verticalSpeed);
                  damageArmor(76);
                  if (aiState != 2) {
                     setAiState(2);
                  }
               }

               // The sideways speed has already been reversed, so a positive value here marks the
               // left side as damaged.
               if (lateralSpeed > 0) {
                  damageFlags |= 1;
               } else {
                  damageFlags |= 2;
               }
            }
         }

         int sparkStep = 50;

         // Marks age by 50 ms a tick and are cleared after 2047, which is about 41 updates or two
         // seconds.
         for (int slot = 0; slot < 240; slot += 3) {
            if (trailMarks[slot] != Integer.MAX_VALUE || trailMarks[slot + 1] != Integer.MAX_VALUE) {
               trailMarks[slot + 2] += sparkStep;
               if (trailMarks[slot + 2] > 2047) {
                  trailMarks[slot] = Integer.MAX_VALUE;
                  trailMarks[slot + 1] = Integer.MAX_VALUE;
               }
            }
         }

         int effectStep = 50;

         for (int slot = 0; slot < 300; slot += 6) {
            int type = effects[slot];
            if (effects[slot] != 0) {
               effects[slot + 5] += effectStep;
               // Each type has its lifetime in effectLimits. When it is passed, all six fields are
               // zeroed, which frees the slot.
               if (effects[slot + 5] > effectLimits[type][1]) {
                  for (int field = 0; field < 6; field++) {
                     effects[slot + field] = 0;
                  }
               } else {
                  // Smoke (types 1 and 10), sparks (8, 9) and debris (11, 12) each slow by their
                  // own factor per tick. Type 13 keeps its speed.
                  switch (type) {
                     case 1:
                     case 10:
                        effects[slot + 3] = effects[slot + 3] * 170 >> 8;
                        effects[slot + 4] = effects[slot + 4] * 215 >> 8;
                        break;
                     case 8:
                     case 9:
                        effects[slot + 3] = effects[slot + 3] * 230 >> 8;
                        effects[slot + 4] = effects[slot + 4] * 230 >> 8;
                        break;
                     case 11:
                     case 12:
                        effects[slot + 3] = effects[slot + 3] * 200 >> 8;
                        effects[slot + 4] = effects[slot + 4] * 200 >> 8;
                        break;
                     case 13:
                        break;
                     // Types 2 to 7 do not move, because they store offsets that render adds to a
                     // car's position.
                     default:
                        continue;
                  }

                  effects[slot + 1] += (effects[slot + 3] * effectStep >> 10) * speedScaleX;
                  effects[slot + 2] += (effects[slot + 4] * effectStep >> 10) * speedScaleY;
               }
            }
         }

         int smokeStep = 50;
         if (health < 512) {
            smokeTimer += smokeStep;
            // The smoke interval is 70 - 230 * health / 512 ms. At health 256 that is -45, so a
            // puff comes every tick; at -256 it is 185, about every fourth tick.
            int interval = 70 + -230 * health / 512;
            if (smokeTimer > interval) {
               spawnEffect(carX, carY + (sprites[0].getHeight() << 15), 1, lateralSpeed, verticalSpeed);
               smokeTimer = 0;
            }
         }

         // Opponent smoke shares smokeTimer. When both cars smoke, the timer gains 100 a tick and
         // whichever spawns first resets it.
         if (aiMode != 0 && armor < 512) {
            smokeTimer += smokeStep;
            int interval;
            if (armor <= 0) {
               interval = 70;
            } else {
               interval = 70 + -280 * armor / 512;
            }

            if (smokeTimer > interval) {
               spawnEffect(otherCarX, otherCarY + (sprites[otherSpriteIndex].getHeight() << 15), 1, otherLateralSpeed, otherVerticalSpeed);
               smokeTimer = 0;
            }
         }
      }

      // Once the title bars are gone and no script is running, the level's start script is queued
      // and the phase moves to 0. A type-1 level also pans to the lead car for 600 ms.
      if (gameState == 7) {
         GameState.updateTitle(50);
         if (GameState.titleBars == 0 && GameState.mode != 1) {
            int scriptIndex = GameState.timeSlot << 1;
            GameState.addScript(GameTables.commandScripts[scriptIndex]);
            GameState.dispatchEvent(0);
            gameState = 0;
            if (levelType == 1) {
               panCameraTo(otherCarX >> 16, otherCarY >> 16, 600);
            }
         }
      }

      if (gameState != 7) {
         int zoomStep = 50;
         // The lock-on frame shrinks only while the opponent's sprite, placed by its anchor, is on
         // screen. From 1200 it reaches 0 after 24 such updates.
         if (zoomLevel > 0
            && rectOnScreen(
               (otherCarX >> 16) - viewLeft() - sprites[otherSpriteIndex].getAnchorX(),
               (otherCarY >> 16) - viewTop() - sprites[otherSpriteIndex].getAnchorY(),
               sprites[otherSpriteIndex].getWidth(),
               sprites[otherSpriteIndex].getHeight()
            )) {
            zoomLevel -= zoomStep;
         }
      }

      updateCamera(50);
      int distance = (carY < 0 ? -carY : carY) >> 16;
      // The clock runs during play, and in type 2 only once the distance is reached.
      // subSecondTicks goes up by 50 and takes a second off when it passes 1000, so the first
      // second takes 21 updates and each later one 20.
      if (gameState == 1 && (levelType != 2 || distance >= targetDistances[levelIndex])) {
         subSecondTicks += 50;

         while (subSecondTicks > 1000) {
            timeLeft--;
            subSecondTicks -= 1000;
         }
      }

      // blinkTimer is reset before it can overflow; only its value modulo 400 is used.
      if (gameState == 1 && levelType == 1 && (blinkTimer += 50) > 536870911) {
         blinkTimer = 0;
      }

      elapsedTime += 50;
      if (GameState.mode == 1) {
         // When a script ends, levels with an opponent pan the camera back to the car. Held keys
         // are dropped so that nothing pressed during the dialog carries on.
         if (GameState.updateScript(50)) {
            if (levelType == 1) {
               resetCamera(1000);
            } else if (levelType == 2 && aiMode != 0) {
               resetCamera(1000);
            }

            inputFlags = 0;
            showSoftKeys();
         }
      } else if (GameState.mode == 4) {
         eventCode = GameState.advanceClock(50);
      }

      int stateStep = 50;
      // A camera pan started for a script hands control back once the camera has returned to
      // follow mode.
      if (gameState == 4 && cameraMode == 0) {
         gameState = 1;
      } else if (gameState == 0 && cameraMode == 0 && GameState.mode != 1 && GameState.titleBars == 0) {
         if ((unlockFlags & 1) == 0) {
            unlockFlags |= 1;
            GameState.addScript(GameTables.rewardRows[0]);
            GameState.dispatchEvent(GameTables.rewardRows[0][1]);
         } else if (levelType == 1 && (unlockFlags & 4) == 0) {
            unlockFlags |= 4;
            GameState.addScript(GameTables.rewardRows[1]);
            GameState.dispatchEvent(GameTables.rewardRows[1][1]);
         } else {
            gameState = 1;
            inputFlags = 0;
            showSoftKeys();
         }
      }

      if (gameState == 1) {
         if (levelType == 0) {
            int target = targetDistances[levelIndex];
            // finishRequested ends the level as finished, the same path as reaching the distance.
            if (gameState == 1 && distance >= target || finishRequested) {
               endLevel();
            }

            // Type 0 fails when the clock reaches zero or health drops below zero. It counts a
            // failure and shows the retry soft keys.
            if (gameState == 1 && (timeLeft <= 0 || health < 0)) {
               gameState = 3;
               Achievements.hitCounts[11]++;
               showSoftKeys();
            }
         } else if (levelType == 2) {
            if (finishRequested) {
               endLevel();
            } else if (distance >= targetDistances[levelIndex]) {
               trafficEnabled = false;
               if (aiMode == 0) {
                  resetOpponent();
                  gameState = 4;
                  GameState.addScript(GameTables.rewardRows[3]);
                  GameState.dispatchEvent(GameTables.rewardRows[3][1]);
                  panCameraTo(otherCarX >> 16, otherCarY >> 16, 2000);
               }

               // Once that pan is over and the script has finished, a second script is shown once,
               // marked by unlockFlags bit 2.
               if (aiMode != 0 && cameraMode == 0 && GameState.mode != 1 && (unlockFlags & 2) == 0) {
                  gameState = 4;
                  GameState.addScript(GameTables.rewardRows[2]);
                  GameState.dispatchEvent(GameTables.rewardRows[2][1]);
                  panCameraTo(otherCarX >> 16, otherCarY >> 16, 2000);
                  unlockFlags |= 2;
               }

               // waitTimer advances only while the opponent is wrecked, so the level ends 2000 ms
               // after its armor is gone.
               if (gameState == 1 && aiMode != 0 && armor <= 0 && (waitTimer += stateStep) > 2000) {
                  endLevel();
               }
            }

            if (gameState == 1 && (timeLeft <= 0 || health < 0)) {
               gameState = 3;
               Achievements.hitCounts[11]++;
               showSoftKeys();
            }
         } else if (levelType == 1) {
            // A type-1 level fails when the player gets more than one opponent height ahead of the
            // lead car, touches it, loses all health, or falls more than 640 px behind (41943040
            // in 16.16).
            if (gameState == 1
               && (
                  carY < otherCarY - (sprites[otherSpriteIndex].getHeight() << 16)
                     || wrecked
                     || health < 0
                     || Math.abs(Math.abs(carY) - Math.abs(otherCarY)) > 41943040
               )) {
               gameState = 3;
               Achievements.hitCounts[11]++;
               showSoftKeys();
            }

            // A type-1 level ends only if none of the failure tests above fired in this update.
            if (gameState == 1 && (distance > targetDistances[levelIndex] || finishRequested)) {
               endLevel();
            }
         }
      }

      if (gameState == 3) {
         GameState.updateFailMessage(50);
      }

      // Returns the last event code set by handleKey or by the clock.
      return eventCode;
   }

   /**
    * Records the level type as cleared and fires achievements. Then it enters state 2 and queues
    * the level's end script, which sits at (timeSlot << 1) + 1, right after the start script.
    */
   private static final void endLevel() {
      switch (levelType) {
         case 0:
            unlockFlags |= 64;
            break;
         case 1:
            unlockFlags |= 128;
            break;
         case 2:
            unlockFlags |= 256;
      }

      if (levelType == 1) {
         Achievements.applyTriggers(46, -1, -1);
      }

      if (levelType == 2) {
         Achievements.applyTriggers(10, -1, -1);
      }

      // This achievement fires only when all three level types have been cleared at some point.
      if ((unlockFlags & 64) != 0 && (unlockFlags & 256) != 0 && (unlockFlags & 128) != 0) {
         Achievements.applyTriggers(29, -1, -1);
      }

      // This achievement needs health still exactly full; any damage taken fails it.
      if (health == 1024) {
         Achievements.applyTriggers(33, -1, -1);
      }

      if (!braked) {
         Achievements.applyTriggers(43, -1, -1);
      }

      gameState = 2;
      int scriptIndex = (GameState.timeSlot << 1) + 1;
      GameState.addScript(GameTables.commandScripts[scriptIndex]);
      GameState.dispatchEvent(1);
   }

   /**
    * Creates a new animator each call. The sprites and effectSprites arrays own the results and
    * release them in unloadResources.
    */
   private static final SpriteAnimator loadAnimator(int resourceId, boolean cached) {
      return new SpriteAnimator(ImageCache.loadSprite(resourceId), true);
   }

   public static final void clearInput() {
      inputFlags = 0;
      showSoftKeys();
   }

   /**
    * Rebuilds the soft keys for the current phase: two keys when failed, one when finished, and
    * key 9 otherwise, which handleKey maps to event 1001.
    */
   public static final void showSoftKeys() {
      Display2.clearSoftKeys();
      if (gameState == 3) {
         Display2.setSoftKey(23, 1);
         Display2.setSoftKey(13, 3);
         return;
      }

      if (gameState == 2) {
         Display2.setSoftKey(1, 0);
         return;
      }

      Display2.setSoftKey(9, 0);
   }

   /**
    * Tests the rectangle against a 3 px square at (pointX, pointY). Edges that only touch do not
    * count as overlap.
    */
   private static boolean rectsOverlap(int x, int y, int width, int height, int pointX, int pointY, int pointWidth, int pointHeight) {
      return y + height > pointY && y < pointY + 3 && x + width > pointX && x < pointX + 3;
   }

   /**
    * Frame data starts with a box count followed by 5 shorts per box. The first short is skipped,
    * and the next four are the x, y, width and height offsets from the given position. The first
    * overlapping pair is stored in overlapXs and overlapYs and gives 1; no overlap gives 0, and
    * both arrays are then left unchanged.
    */
   private static int checkSpriteCollision(int firstX, int firstY, SpriteAnimator first, int secondX, int secondY, SpriteAnimator second) {
      short[] firstData = first.getFrameData();
      short[] secondData = second.getFrameData();
      int firstCursor = 0;
      int secondCursor = 0;
      firstCursor++;
      short firstCount = firstData[0];
      secondCursor++;
      short secondCount = secondData[0];

      for (int firstBox = 0; firstBox < firstCount; firstBox++) {
         secondCursor = 1;
         firstCursor++;
         short firstOffsetX = firstData[firstCursor++];
         short firstOffsetY = firstData[firstCursor++];
         int firstLeft = firstX + firstOffsetX;
         int firstTop = firstY + firstOffsetY;
         short firstWidth = firstData[firstCursor++];
         short firstHeight = firstData[firstCursor++];
         int firstRight = firstLeft + firstWidth;
         int firstBottom = firstTop + firstHeight;

         for (int secondBox = 0; secondBox < secondCount; secondBox++) {
            secondCursor++;
            short secondOffsetX = secondData[secondCursor++];
            short secondOffsetY = secondData[secondCursor++];
            int secondLeft = secondX + secondOffsetX;
            int secondTop = secondY + secondOffsetY;
            short secondWidth = secondData[secondCursor++];
            short secondHeight = secondData[secondCursor++];
            int secondRight = secondLeft + secondWidth;
            int secondBottom = secondTop + secondHeight;
            if (firstBottom > secondTop && firstTop < secondBottom && firstRight > secondLeft && firstLeft < secondRight) {
               overlapXs[0] = firstLeft;
               overlapXs[1] = secondLeft;
               overlapXs[2] = firstRight;
               overlapXs[3] = secondRight;
               overlapYs[0] = firstTop;
               overlapYs[1] = secondTop;
               overlapYs[2] = firstBottom;
               overlapYs[3] = secondBottom;
               return 1;
            }
         }
      }

      return 0;
   }

   /**
    * Bubble-sorts both arrays in descending order, each on its own. For overlapping spans the two
    * middle values are the overlap's edges: boxes 10..30 and 20..40 sort to {40, 30, 20, 10}, so
    * index 1 is the right edge (30) and index 2 the left edge (20).
    */
   private static void sortOverlaps() {
      boolean sorted = false;

      while (!sorted) {
         sorted = true;

         for (int index = 0; index < overlapXs.length - 1; index++) {
            if (overlapXs[index] < overlapXs[index + 1]) {
               int swap = overlapXs[index + 1];
               overlapXs[index + 1] = overlapXs[index];
               overlapXs[index] = swap;
               sorted = false;
            }

            if (overlapYs[index] < overlapYs[index + 1]) {
               int swap = overlapYs[index + 1];
               overlapYs[index + 1] = overlapYs[index];
               overlapYs[index] = swap;
               sorted = false;
            }
         }
      }
   }

   /**
    * Zeroing every field frees all 50 slots, since type 0 means empty. effectCursor is not reset.
    */
   private static void clearEffects() {
      if (effects != null) {
         for (int index = 0; index < 300; index++) {
            effects[index] = 0;
         }
      }
   }

   /**
    * Adds the given speed on top of the random burst speed chosen by addEffect, so the debris is
    * carried along with the vehicle.
    */
   private static int spawnEffect(int x, int y, int type, int speedX, int speedY) {
      int slot = addEffect(x, y, type);
      effects[slot + 3] += speedX;
      effects[slot + 4] += speedY;
      return slot;
   }

   /**
    * Half the smoke becomes type 10 and half the sparks type 9, for visual variety. The age starts
    * at 1, and smoke starts at a random age of up to 1000, which varies how long each puff lasts.
    */
   private static int addEffect(int x, int y, int type) {
      if (type == 1 && (GameState.nextRandom() & 1) == 0) {
         type = 10;
      } else if (type == 8 && (GameState.nextRandom() & 1) == 0) {
         type = 9;
      }

      effects[effectCursor] = type;
      effects[effectCursor + 1] = x;
      effects[effectCursor + 2] = y;
      effects[effectCursor + 3] = 0;
      effects[effectCursor + 4] = 0;
      effects[effectCursor + 5] = 1;
      switch (type) {
         case 1:
         case 10:
            effects[effectCursor + 5] = 1 + GameState.nextRandom() % 1000;
            // Smoke gets a random sideways speed between about -10000 and 10000 and a positive
            // (downward) vertical speed, so puffs trail behind the car. Sparks and debris use
            // smaller ranges of the same shape.
            effects[effectCursor + 3] = -10000 + GameState.nextRandom() % 20000;
            effects[effectCursor + 4] = 4000 + GameState.nextRandom() % 6500;
            break;
         case 8:
         case 9:
            effects[effectCursor + 3] = -5000 + GameState.nextRandom() % 10000;
            effects[effectCursor + 4] = 2000 + GameState.nextRandom() % 5500;
            break;
         case 12:
            effects[effectCursor + 3] = -9000 + GameState.nextRandom() % 18000;
            effects[effectCursor + 4] = 4500 + GameState.nextRandom() % 5000;
      }

      int slot = effectCursor;
      effectCursor += 6;
      if (effectCursor >= 300) {
         effectCursor = 0;
      }

      return slot;
   }

   /**
    * Zeroing the state field puts the item back to untouched and makes it invisible until it is
    * placed again.
    */
   private static final void clearItemSlot(int slot) {
      for (int field = 0; field < 5; field++) {
         roadsideItems[slot + field] = 0;
      }
   }

   // Draws a roadside block extruded away from the screen centre by the given depth.
   private static final void drawPanel(Graphics graphics, int worldX, int worldY, int width, int height, int depth, int style) {
      // Works in screen space. Nothing is drawn when the base rectangle is entirely off screen.
      int x = worldX - viewLeft();
      int y = worldY - viewTop();
      int baseWidth = width;
      int baseHeight = height;
      if (x + width >= 0 && x <= screenWidth && y + height >= 0 && y <= screenHeight) {
         int centerX = screenWidth >> 1;
         int centerY = screenHeight >> 1;
         int nearDx = x - centerX;
         int nearDy = y - centerY;
         // Normalises the direction from screen centre to each corner in 8.8 fixed point.
         int nearDistance = GameState.approxDistance(nearDx, nearDy);
         int maxDistance = Math.max(screenWidth >> 1, screenHeight >> 1);
         int nearDirX = (nearDx << 8) / nearDistance;
         int nearDirY = (nearDy << 8) / nearDistance;
         // The top face is pushed outward by depth * distance / maxDistance px. Corners farther
         // from centre move more, which makes a simple perspective.
         int nearLift = depth * nearDistance;
         int topX = x + (nearDirX * (nearLift / maxDistance) >> 8);
         int topY = y + (nearDirY * (nearLift / maxDistance) >> 8);
         int farDx = x + width - centerX;
         int farDy = y + height - centerY;
         int farDistance = GameState.approxDistance(farDx, farDy);
         int farDirX = (farDx << 8) / farDistance;
         int farDirY = (farDy << 8) / farDistance;
         int farLift = depth * farDistance;
         int bottomX = x + width + (farDirX * (farLift / maxDistance) >> 8);
         int bottomY = y + height + (farDirY * (farLift / maxDistance) >> 8);
         int topWidth = bottomX - topX;
         int topHeight = bottomY - topY;
         // A side wall is drawn only on the sides where the top face has moved away from the base,
         // so the walls facing the centre show and the others stay hidden.
         if (topY > y) {
            drawSideInRows(graphics, x, y, x + baseWidth, y, topX + topWidth, topX, topY);
         }

         if (y > topY) {
            drawSideInRows(graphics, x, y + baseHeight, x + baseWidth, y + baseHeight, topX + topWidth, topX, topY + topHeight);
         }

         if (x < topX) {
            drawSideInColumns(graphics, x, y, x, y + baseHeight, topY + topHeight, topX, topY);
         }

         if (x > topX) {
            drawSideInColumns(graphics, x + baseWidth, y, x + baseWidth, y + baseHeight, topY + topHeight, topX + topWidth, topY);
         }

         // Style 1 and style 2 change the face colour. Both draw the same inset shadow-and-light
         // frame, then style 1 adds an inner ring and style 2 adds corner squares.
         int faceColor = 5740981;
         int shadowColor = 4688549;
         int lightColor = 7843785;
         if (style == 1) {
            faceColor = 4096152;
         } else if (style == 2) {
            faceColor = 2113096;
         }

         graphics.setColor(faceColor);
         graphics.fillRect(topX, topY, topWidth, topHeight);
         graphics.setColor(shadowColor);
         graphics.fillRect(topX + topWidth - 8 - 5 - 2, topY + 8 + 2, 5, topHeight - 8 - 8);
         graphics.fillRect(topX + 8 - 2, topY + 8 + 2, 5, topHeight - 8 - 8);
         graphics.fillRect(topX + 8 - 2, topY + 8 + 2, topWidth - 8 - 8, 5);
         graphics.fillRect(topX + 8 - 2, topY + topHeight - 8 - 5 + 2, topWidth - 8 - 8, 5);
         graphics.setColor(lightColor);
         graphics.fillRect(topX + topWidth - 8 - 5, topY + 8, 5, topHeight - 8 - 8);
         graphics.fillRect(topX + 8, topY + 8, 5, topHeight - 8 - 8);
         graphics.fillRect(topX + 8, topY + 8, topWidth - 8 - 8, 5);
         graphics.fillRect(topX + 8, topY + topHeight - 8 - 5, topWidth - 8 - 8, 5);
         if (style == 1) {
            graphics.setColor(lightColor);
            graphics.fillRect(topX + topWidth - 16 - 3, topY + 16, 3, topHeight - 16 - 16);
            graphics.fillRect(topX + 16, topY + 16, 3, topHeight - 16 - 16);
            graphics.fillRect(topX + 16, topY + 16, topWidth - 16 - 16, 3);
            graphics.fillRect(topX + 16, topY + topHeight - 16 - 3, topWidth - 16 - 16, 3);
         } else if (style == 2) {
            graphics.fillRect(topX + topWidth - 8 - 10, topY + 8, 10, 10);
            graphics.fillRect(topX + 8, topY + 8, 10, 10);
            graphics.fillRect(topX + topWidth - 8 - 10, topY + topHeight - 8 - 10, 10, 10);
            graphics.fillRect(topX + 8, topY + topHeight - 8 - 10, 10, 10);
         }
      }
   }

   /**
    * Fills the quad between the base edge at fromY and the top edge at toY in 3-px bands. The left
    * and right ends are interpolated in 8.8 fixed point.
    */
   private static void drawSideInRows(Graphics graphics, int fromLeft, int fromY, int fromRight, int fromRightY, int toRight, int toLeft, int toY) {
      int deltaY = fromY - toY;
      int span = deltaY < 0 ? -deltaY : deltaY;
      // OR-ing with 1 keeps steps odd and at least 1, so the divisions below are always valid.
      int steps = span / 3 | 1;
      int stepY = toY - fromY < 0 ? -3 : 3;
      int left = fromLeft << 8;
      int top = fromY << 8;
      int right = fromRight << 8;
      int leftStep = ((toLeft << 8) - left) / steps;
      int rightStep = ((toRight << 8) - right) / steps;
      int red = 36;
      int greenBlue = 74;
      // The shade brightens band by band from (36, 74, 74). With 4 steps each band adds 6 to red
      // and 12 to green and blue, for a total rise of 24 and 48. The per-band step is truncated,
      // so with more than 24 steps red does not change.
      int redStep = 6144 / steps;
      int greenBlueStep = 12288 / steps;
      int rowY = top >> 8;
      // When stepping upward, the first band starts 3 px higher so that its bottom meets the base
      // edge.
      if (stepY < 0) {
         rowY -= 3;
      }

      for (int row = 0; row < span; row += 3) {
         graphics.setColor(red, greenBlue, greenBlue);
         red += redStep >> 8;
         greenBlue += greenBlueStep >> 8;
         graphics.fillRect(left >> 8, rowY, Math.abs(left - right >> 8), 3);
         left += leftStep;
         right += rightStep;
         rowY += stepY;
      }
   }

   /**
    * Same fill as drawSideInRows, but in vertical 3-px columns.
    */
   private static void drawSideInColumns(Graphics graphics, int fromX, int fromTop, int fromBottomX, int fromBottom, int toBottom, int toX, int toTop) {
      // Fills the quad between the base edge at fromX and the top edge at toX in 3-px columns,
      // interpolating the top and bottom ends in 8.8 fixed point. The shading is the same as in
      // drawSideInRows.
      int deltaX = fromX - toX;
      int span = deltaX < 0 ? -deltaX : deltaX;
      int steps = span / 3 | 1;
      int stepX = toX - fromX < 0 ? -3 : 3;
      int left = fromX << 8;
      int top = fromTop << 8;
      int bottom = fromBottom << 8;
      int topStep = ((toTop << 8) - top) / steps;
      int bottomStep = ((toBottom << 8) - bottom) / steps;
      int red = 36;
      int greenBlue = 74;
      int redStep = 6144 / steps;
      int greenBlueStep = 12288 / steps;
      int columnX = left >> 8;
      if (stepX < 0) {
         columnX -= 3;
      }

      for (int column = 0; column < span; column += 3) {
         graphics.setColor(red, greenBlue, greenBlue);
         red += redStep >> 8;
         greenBlue += greenBlueStep >> 8;
         graphics.fillRect(columnX, top >> 8, 3, Math.abs(top - bottom >> 8));
         columnX += stepX;
         top += topStep;
         bottom += bottomStep;
      }
   }

   /**
    * Reads the first collision box of the sprite's current frame: index 0 gives left, 1 top, 2
    * width and anything else height, all relative to the sprite position.
    */
   private static final int getBoxValue(SpriteAnimator sprite, int index) {
      short[] data = sprite.getFrameData();
      short left = data[2];
      if (index == 0) {
         return left;
      }

      short top = data[3];
      if (index == 1) {
         return top;
      }

      short width = data[4];
      if (index == 2) {
         return width;
      }

      return data[5];
   }

   private static final void randomizeTurnTimer() {
      turnTimer = 1500 + GameState.nextRandom() % 1000;
   }

   /**
    * Resetting aiStateTime and nextShotTime makes each state's timers, and the 500-ms delay before
    * the first shot, count from the switch.
    */
   private static final void setAiState(int state) {
      aiState = state;
      aiStateTime = 0;
      nextShotTime = 0;
   }

   /**
    * Sets exactly one steering flag, so the later requests in an update override earlier ones.
    */
   private static final void steerToward(boolean left) {
      if (left) {
         steerLeft = true;
         steerRight = false;
      } else {
         steerLeft = false;
         steerRight = true;
      }
   }

   /**
    * Places the opponent in the player's start column and gives it full armor in driving state 2.
    * Both lane flags start closed until the first traffic scan.
    */
   private static final void resetOpponent() {
      otherBrakeTime = 0;
      otherSpriteIndex = 23;
      otherShadowIndex = 25;
      otherBrakeIndex = 28;
      wrecked = false;
      otherLateralSpeed = 0;
      if (tileWidths[levelIndex] % 2 == 1) {
         otherCarX = (tileWidths[levelIndex] << 5 >> 1) - 16 << 16;
      } else {
         otherCarX = (tileWidths[levelIndex] - 1 << 5 >> 1) - 16 << 16;
      }

      if (levelType == 1) {
         otherVerticalSpeed = 0;
         aiMode = 4;
         // carY is 0 when loadLevel step 3 calls this, so the lead car starts 224 px ahead and
         // standing still.
         otherCarY = carY - 224 << 16;
         otherSpriteIndex = 1;
         otherShadowIndex = 8;
         otherBrakeIndex = 30;
      } else if (levelType == 2) {
         aiMode = 3;
         otherVerticalSpeed = -12500;
         // The type-2 opponent starts 64 px above the view and then moves up one car length at a
         // time until it overlaps no traffic.
         otherCarY = viewTop() - 64 << 16;
         boolean blocked = true;

         while (blocked) {
            otherCarY -= sprites[otherSpriteIndex].getHeight() << 16;
            blocked = false;

            for (int slot = 0; slot < 40 << 2; slot += 8) {
               if (traffic[slot] != 0
                  && checkSpriteCollision(otherCarX >> 16, otherCarY >> 16, sprites[otherSpriteIndex], traffic[slot + 1] >> 16, traffic[slot + 2] >> 16, sprites[slotSpriteIndex(slot, false)])
                     != 0) {
                  blocked = true;
               }
            }
         }
      }

      aiState = 2;
      armor = 1024;
      turnState = 0;
      rightClear = false;
      leftClear = false;
      // The lane target starts at the current x, so the first lane change snaps from here.
      turnTargetX = otherCarX;
   }

   /**
    * Only the hit that first takes armor from above zero to zero or below throws the burst of
    * sparks and debris and shakes for 1500 ms. Later hits just lower armor further.
    */
   private static final void damageArmor(int amount) {
      if (armor > 0 && armor - amount <= 0) {
         spawnEffect(otherCarX, otherCarY, 8, otherLateralSpeed, otherVerticalSpeed);
         spawnEffect(otherCarX, otherCarY, 8, otherLateralSpeed, otherVerticalSpeed);
         spawnEffect(otherCarX, otherCarY, 8, otherLateralSpeed, otherVerticalSpeed);
         spawnEffect(otherCarX, otherCarY, 8, otherLateralSpeed, otherVerticalSpeed);
         spawnEffect(otherCarX, otherCarY, 12, otherLateralSpeed, otherVerticalSpeed);
         spawnEffect(otherCarX, otherCarY, 12, otherLateralSpeed, otherVerticalSpeed);
         spawnEffect(otherCarX, otherCarY, 12, otherLateralSpeed, otherVerticalSpeed);
         spawnEffect(otherCarX, otherCarY, 12, otherLateralSpeed, otherVerticalSpeed);
         startShake(1500);
      }

      armor -= amount;
   }

   private static final void drawOpponent(Graphics graphics, boolean shadow) {
      if (aiMode == 0) {
         return;
      }

      int originX = viewLeft();
      int originY = viewTop();
      int drawX = (otherCarX >> 16) - originX;
      int drawY = (otherCarY >> 16) - originY;
      int spriteIndex = shadow ? otherShadowIndex : otherSpriteIndex;
      int frame;
      // States 0, 1 and 3 use the gun sprite 26, or 27 for its shadow. State 0 plays its sequence
      // forward over 301 ms, state 3 plays it backward, and state 1 holds the sequence count.
      // Other states lean with sideways speed past ±616.
      switch (aiState) {
         case 0: {
            spriteIndex = shadow ? 27 : 26;
            int count = sprites[spriteIndex].getSequenceCount();
            frame = count * aiStateTime / 301;
            break;
         }
         case 1:
            spriteIndex = shadow ? 27 : 26;
            frame = sprites[spriteIndex].getSequenceCount();
            break;
         case 3: {
            spriteIndex = shadow ? 27 : 26;
            int count = sprites[spriteIndex].getSequenceCount();
            frame = count - 1 - count * aiStateTime / 301;
            break;
         }
         default: {
            int bucket = 1;
            if (otherLateralSpeed < -616) {
               bucket = 0;
            }

            if (otherLateralSpeed > 616) {
               bucket = 2;
            }

            frame = bucket;
            break;
         }
      }

      sprites[spriteIndex].setFrame(frame);
      sprites[spriteIndex].render(graphics, drawX, drawY);
      // The brake overlay shows only while driving in state 2 and after more than one tick of
      // braking.
      if (!shadow && otherBrakeTime > 50 && aiState == 2) {
         sprites[otherBrakeIndex].setFrame(frame);
         sprites[otherBrakeIndex].render(graphics, drawX, drawY);
      }

      // The shot overlay shows for the first 150 ms after each shot, since nextShotTime is the shot
      // time plus 300.
      if (!shadow && aiStateTime > 500 && aiState == 1 && aiStateTime < nextShotTime - 150) {
         sprites[24].render(graphics, drawX, drawY);
         if (aiState == 1) {
            // Maps aimDirX from -256..256 onto 0..510: straight down (0) gives 255 and fully right
            // (256) gives 510.
            int aimAngle = (aimDirX * -255 >> 8) - 255;
            if (aimAngle < 0) {
               aimAngle = -aimAngle;
            }

            // Divides that range evenly over the frames: with 8 frames each one covers 64, so
            // straight down shows frame 3.
            int aimFrame = aimAngle / (512 / sprites[33].getFrameCount());
            sprites[33].setFrame(aimFrame);
            sprites[33].render(graphics, drawX, drawY);
         }
      }
   }
}
