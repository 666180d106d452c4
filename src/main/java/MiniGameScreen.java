import javax.microedition.lcdui.Graphics;

/**
 * Mini-game state machine  -  handles puzzle gameplay for three different
 * mini-game modes: a flow-path puzzle, a timing meter game, and a word
 * puzzle.  Manages input, game logic, and rendering for each mode.
 */
public final class MiniGameScreen
{
    /**
     * Screen size cached by loadStep stage 1. Stage 6 uses it for the word wrap and paint uses it
     * for every layout instead of asking Display2, so stage 1 must run before stage 6 and before
     * the first paint.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static SpriteAnimator titleIcon;
    private static SpriteAnimator levelIcon;
    private static SpriteAnimator digitIcon;
    private static SpriteAnimator secondsIcon;
    private static SpriteAnimator markerIcon;
    /**
     * Set while the meter game pauses after a bounce. update stops the countdown while it is true,
     * and loadStep stage 0 clears it.
     */
    private static boolean frozen;
    /**
     * Remaining time in milliseconds. update subtracts dt only while it is still positive, so it
     * can end a little below zero; drawHud shows it as centiseconds and blinks zeros once it is
     * zero or less.
     */
    private static int timeLeft;
    /**
     * Selected game: 0 is the pipe board, 1 the timing meter, 2 the word puzzle. loadStep, paint,
     * update, onKey and release all branch on it, so it must keep the same value from stage 6
     * until release has run.
     */
    private static int mode;
    /**
     * Animation clock that update advances by dt scaled to the screen height and holds still while
     * the stage-6 dialog runs. It drives the background bands, the HUD blink and the word cursor
     * blink.
     */
    private static int elapsedTicks;
    /**
     * Result that update returns to the caller. onKey resets it to 1000 on every key event, then
     * the dialog, the fail screen or the soft key may overwrite it, and in clock mode update
     * stores advanceClock's result here.
     */
    public static int actionCode;
    /**
     * Seed of randomBelow, taken from the system clock in loadStep stage 5. Board layouts, tile
     * frames, revealed letters, lane picks, scrambled letters and drawPanel's flicker all draw
     * from this one sequence, so painting changes the numbers gameplay gets next.
     */
    private static int randomState;
    /**
     * Set when a round ends, by success or by failure; loadStep stage 7 clears it.
     */
    private static boolean roundOver;
    /**
     * Guard against repeating end-of-round work. In mode 0, paint runs finishLevel or the switch
     * to the fail message only while this is false and sets it right after.
     */
    private static boolean needsRestart;
    /**
     * Test-key requests from onKey, acted on in update while GameState.testKeys is set.
     * hashPressed is cleared once handled; starPressed stays set until loadStep stage 0, so the
     * timer refill repeats on every update.
     */
    private static boolean hashPressed;
    private static boolean starPressed;
    /**
     * Key bits written by onKey: 1 left, 2 right, 4 up, 8 down, 16 select. Mode 0 clears each bit
     * once update has acted on it, so one press makes one step. Mode 1 clears the whole mask after
     * a select. Mode 2 keeps bits until their key is released, so held keys can repeat.
     */
    public static int keyMask;
    private static int pendingTicks = 0;
    private static int scratchCounter = 0;
    private static int frameCounter = 0;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] pointX;
    private static int[] pointY;
    private static int elapsedTotal = 0;
    /**
     * Sprite frame for each board value. Values 0 and 1 use frames 1 and 0 of the small cell
     * sprites; values 2 to 5 use frames 0 to 3 of the piece sprites.
     */
    private static final int []stateFrames = {1,0,0,1,2,3};
    /**
     * Pipe board indexed board[row][column], holding values 0 to 5. Going by the moves advancePath
     * allows, 0 joins top and bottom, 1 joins left and right, 2 right and top, 3 right and bottom,
     * 4 left and bottom, and 5 left and top.
     */
    private static int [][]board;
    /**
     * Cells the current trace has passed through. advancePath sets them one step at a time, and
     * resetPath copies them into previousVisited before clearing them.
     */
    private static boolean [][]visited;
    /**
     * Reach of the last finished trace. paint gives cells in it panel style 0 and other unvisited
     * cells style 1, so the player sees how far the flow got before the current move.
     */
    private static boolean [][]previousVisited;
    private static SpriteAnimator pieceSprite;
    private static SpriteAnimator cellSprite;
    private static SpriteAnimator visitedSprite;
    private static SpriteAnimator blockedSprite;
    private static SpriteAnimator alertSprite;
    private static SpriteAnimator outletSprite;
    private static SpriteAnimator inletSprite;
    private static SpriteAnimator countdown;
    /**
     * Board cursor. update keeps it within columns and rows 0 to 5 and never lets it rest on the
     * inlet cell at column 0, row exitRow.
     */
    private static int playerCol;
    private static int playerRow;
    /**
     * Head of the traced flow. Column 6 with row 0 is the goal just right of the board, and it can
     * only be reached by leaving column 5 on row 0.
     */
    private static int pathCol;
    private static int pathRow;
    /**
     * Whatever the names suggest, advancePath stores here the cell the flow came from just before
     * each step. Comparing it with pathCol and pathRow tells which side the flow entered by, and
     * paint reads it the same way.
     */
    private static int maxCol;
    private static int maxRow;
    /**
     * Milliseconds since the flow's last step while the flow animates. update steps the flow each
     * time this passes 100; paint grows the incoming half-line over 0 to 50 and the outgoing half
     * over 50 to 100.
     */
    private static int stallTicks;
    /**
     * Set once the animated flow has stopped, either at the goal or at a dead end; paint then
     * decides between finishLevel and the fail message.
     */
    private static boolean pathFinished;
    private static SpriteAnimator warningSprite;
    /**
     * Milliseconds since the last board key. Past 1500, update animates the warning sprite and
     * paint draws it over the cursor; any key resets it.
     */
    private static int warnTicks;
    private static int scrollOffset;
    /**
     * Row of the inlet cell in column 0: 0 in hard mode and 5 otherwise. resetPath starts every
     * trace here, and the cursor is kept off this cell.
     */
    private static int exitRow;
    /**
     * timeLeft at the start of a board round, which finishLevel compares with the time left to
     * grant the quick-solve trigger.
     */
    private static int initialTime;
    /**
     * 1 while the meter pauses for about 512 ms after a bounce; during that time presses are
     * ignored and the marker stays still. 0 while play runs.
     */
    private static int rollPhase;
    /**
     * Value groups for tiles 0 to 5 in levelTiles. A tile in a group is replaced by a random
     * member of the same group, so the straights 0 and 1 and the corners 2 to 5 keep their kind
     * while their direction is shuffled.
     */
    private static final int []freeSymbols = {0,1};
    private static final int []lockedSymbols = {2,3,4,5};
    /**
     * Twelve 6x6 layouts indexed [layout][row][column]. Hard mode picks one of layouts 0 to 5,
     * other slots pick one of 6 to 11. Tile 12 becomes any value 0 to 4, tiles 6 to 11 are fixed
     * to the tile minus 6, and tiles 0 to 5 are shuffled within their group.
     */
    private static final byte [][][]levelTiles = {
    { { 7,  4, 12, 12, 12,  9},
      { 3,  5,  9,  1,  4,  0},
      { 2,  1,  5, 12,  8, 11},
      {12, 12, 12, 12, 12, 12},
      {12, 12, 12, 12, 12, 12},
      {12, 12, 12, 12, 12,  1} },
    { {10, 12, 12, 12,  3,  7},
      { 0, 12, 12, 12,  0, 12},
      { 2,  4, 12, 12,  0, 12},
      {12,  8,  4,  3,  5, 12},
      {12, 12,  0,  6, 12, 12},
      {12, 12,  2, 11, 12, 12} },
    { { 7,  4, 12, 12, 12,  9},
      { 3, 11, 12, 12,  3,  5},
      { 0, 12, 12, 12,  0, 12},
      { 0, 12, 12,  3, 11, 12},
      { 0,  3,  1, 11, 12, 12},
      { 2,  5, 12, 12, 12, 12} },
    { { 7,  1,  4, 12, 12,  9},
      {12,  3,  5, 12, 12,  0},
      {12,  8,  1,  4,  3,  5},
      {12, 12,  3,  5,  2,  4},
      {12, 12,  8,  1,  1, 11},
      {12, 12, 12, 12, 12, 12} },
    { { 7,  1,  1,  4, 12,  9},
      {12, 12,  3,  5, 12,  0},
      {12, 12,  6,  9,  1,  5},
      {12,  3,  5,  6, 12, 12},
      {12,  2,  1,  5, 12, 12},
      {12, 12, 12, 12, 12, 12} },
    { {10, 12, 12, 12, 12,  9},
      { 0, 12, 12, 12, 12,  0},
      { 2,  4, 12, 12,  3,  5},
      { 3,  5, 12, 12,  2,  4},
      { 0,  3,  4, 12,  3,  5},
      { 2,  5,  2,  1,  5, 12} },
    { {12,  3,  4,  3,  1,  7},
      {12,  0,  2,  5, 12, 12},
      { 3,  5, 12, 12, 12, 12},
      { 0, 12, 12, 12, 12, 12},
      { 0, 12, 12, 12, 12, 12},
      {11, 12, 12, 12, 12, 12} },
    { {12, 12, 12, 12, 12,  9},
      {12, 12,  3,  7,  1,  5},
      {12, 12,  2,  4, 12, 12},
      {12, 12,  3, 11, 12, 12},
      { 3,  1,  5, 12, 12, 12},
      {11, 12, 12, 12, 12, 12} },
    { {12, 12, 12, 12, 12,  9},
      {12, 12, 12, 12,  3,  5},
      {12, 12, 12, 12,  0, 12},
      {12, 12, 12, 12,  8,  4},
      {12, 12,  3,  1,  1,  5},
      { 7,  1, 11, 12, 12, 12} },
    { {12, 12,  3,  4,  3,  7},
      {12, 12,  0,  2,  5, 12},
      {12, 12,  0, 12, 12, 12},
      {12, 12,  2,  1,  4, 12},
      {12,  3,  1,  1,  5, 12},
      { 7,  5, 12, 12, 12, 12} },
    { {12, 12,  9,  4, 12,  9},
      { 3,  1,  5,  0, 12,  0},
      { 0, 12, 12,  0,  3,  5},
      { 0, 12,  3,  5,  2,  4},
      { 0, 12,  8,  1,  1, 11},
      {11, 12, 12, 12, 12, 12} },
    { {12, 12, 12, 12,  3,  7},
      {12, 12, 12, 12,  8,  4},
      {12,  9,  1,  1,  4,  0},
      {12,  0, 12, 12,  2, 11},
      {12,  0, 12, 12, 12, 12},
      { 7,  5, 12, 12, 12, 12} } };
    /**
     * True for time slots 4 and 17. It puts the inlet on row 0 and takes the layout from the first
     * six.
     */
    private static boolean hardMode;
    /**
     * True once a trace reaches the goal. In mode 0 it stops the countdown and makes isWaiting
     * start the flow animation; the probe trace in stage 6 can set it before play starts.
     */
    private static boolean solved;
    /**
     * Milliseconds since the meter's last bounce; the pause ends once it passes 512.
     */
    private static int pauseTimer;
    /**
     * Added to distance per millisecond of dt: 100 in time slot 1, otherwise 95, rising by 5 at
     * each bounce up to 135.
     */
    private static int speed;
    /**
     * Marker travel in 1/256 steps. distance >> 8 runs 0 to 1024 left to right and 1024 to 2048
     * back; getSweepPosition folds this and scales it to track pixels.
     */
    private static int distance;
    /**
     * Lane whose miss flash is playing, or -1 for none.
     */
    private static int missedLane;
    /**
     * Lane whose hit flash is playing while hitPending is set.
     */
    private static int hitIndex;
    /**
     * Remaining time of the marker's colour flash, set to 400 by every counted press. flashColor
     * is the colour paint fades from over that time; it returns to the base value when the flash
     * ends.
     */
    private static int flashTicks;
    private static int flashColor;
    /**
     * Penalty time after a press that hits no target. It counts down from 1024 ms, and while it
     * lasts the marker neither moves nor accepts presses and paint shrinks it.
     */
    private static int shakeTicks;
    private static SpriteAnimator[]stateSprites = null;
    private static SpriteAnimator trackSprite = null;
    private static SpriteAnimator carSprite = null;
    /**
     * X offset of each lane's target inside the track sprite, read from the sprite's frame data.
     * Hits and misses compare the sweep position with these.
     */
    private static int []targetX;
    /**
     * Per-lane timers that update counts down to zero and paint shows as a fading box; stage 6
     * starts them all at 0.
     */
    private static int []countdowns;
    /**
     * Result of the current pass per lane: 0 pending, 1 missed, 2 hit. A bounce scores every lane
     * and resets its state to 0, except lanes holding 3.
     */
    private static byte []laneStates;
    /**
     * Bar fill per lane from 0 to 1024. The round is won when all five lanes reach 1024.
     */
    private static int []laneHealth;
    /**
     * Accuracy of this pass's hit per lane, 0 to 255. The next bounce turns it into bar growth and
     * then resets it.
     */
    private static int []laneEnergy;
    /**
     * Lanes in play. Only lane 3 starts active, and each bounce adds one random inactive lane.
     */
    private static boolean []laneActive;
    /**
     * Whether each bounce raises speed; false in time slot 1, which keeps a fixed speed of 100.
     */
    private static boolean speedUpEnabled;
    /**
     * True while the marker travels back from right to left. This flips the side of a target that
     * counts as passed.
     */
    private static boolean passedMid;
    /**
     * Set for the one update in which the marker bounced; scoring and lane activation run only
     * then.
     */
    private static boolean wrapped;
    /**
     * Set by a successful press while its flash plays on lane hitIndex; cleared when that
     * animation finishes.
     */
    private static boolean hitPending;
    private static SpriteAnimator[]flashSprites = null;
    /**
     * Whether the last counted press found a target; it chooses the flash colour and the penalty.
     */
    private static boolean gotHit;
    /**
     * Stays true only while the meter round has had no missed lane and no empty press; finishLevel
     * reads it.
     */
    private static boolean flawless;
    private static SpriteAnimator tileSprite;
    private static SpriteAnimator selectedSprite;
    private static SpriteAnimator sameLetterSprite;
    private static BitmapFont textFont;
    /**
     * Number of characters in alphabet, the guessable letters read from text in stage 6.
     */
    private static int alphabetLength;
    private static String alphabet;
    /**
     * The phrase to solve, in upper case. Characters of it that are not in alphabet start visible
     * and are never guessed.
     */
    private static String phrase;
    /**
     * One flag per phrase position, true while its character still shows as a tile.
     */
    private static boolean[]hiddenLetters;
    /**
     * Tile frame for each phrase position. Every occurrence of a character shares one frame, and
     * different characters get different frames.
     */
    private static int[]letterSlot;
    /**
     * One flag per alphabet index, set once that letter was guessed right. The letter picker skips
     * these letters.
     */
    private static boolean[]usedLetters;
    /**
     * Phrase position of the cursor. moveCursor and the initial search keep it on a hidden
     * position while one exists.
     */
    private static int cursorIndex;
    /**
     * True between the first and the second select on a hidden letter. During that time up and
     * down cycle currentLetter instead of moving the cursor.
     */
    private static boolean letterPicked;
    /**
     * Letter offered by the picker. It is kept between picks, so a new pick starts from the last
     * letter shown.
     */
    private static char currentLetter;
    /**
     * Number of display lines visible at once (at most 6), and the first line shown;
     * computeViewStart keeps the cursor's line in view.
     */
    private static int viewRows;
    private static int viewStart;
    /**
     * Whatever the names suggest, these hold the number of display lines and the number of
     * characters on each line. Glyph indices run through the lines in order, so line k starts at
     * the sum of the earlier lengths.
     */
    private static int wordCount;
    private static int[]wordLengths;
    /**
     * Key-repeat state for mode 2. holdTicks counts how long the mask has stayed unchanged,
     * repeating tells whether the first repeat has fired, and lastKeyMask is the mask seen in the
     * previous update.
     */
    public static int holdTicks;
    public static boolean repeating;
    public static int lastKeyMask;
    /**
     * Colour feedback time after a guess, set to 512 and counted down by update. paint blends the
     * crosshair colour by feedbackTimer / 512.
     */
    private static int feedbackTimer;
    private static boolean lastGuessWrong;
    /**
     * Positions just revealed whose character paint still scrambles. They settle one at a time.
     */
    private static boolean[]guessedFlags;
    /**
     * -1 while nothing is settling. Otherwise it holds the milliseconds since the last letter
     * settled; paint settles the next flagged position once this passes 200.
     */
    private static int hintTimer;
    /**
     * elapsedTicks value at the last wrong guess, or 0. While it is set, paint hides the cursor
     * underline until 300 ticks have passed.
     */
    private static int pickedAt;
    /**
     * Crosshair tween. animX and animY are drawn and move from animFrom to animTarget as
     * animProgress climbs to 500 ms. Stage 6 starts them at the screen's bottom-right corner, so
     * the first target makes the crosshair glide in.
     */
    private static int animFromX;
    private static int animFromY;
    private static int animX;
    private static int animY;
    private static int animTargetX;
    private static int animTargetY;
    private static int animProgress;

    /**
     * Builds the mini-game in stages, one per call. Stage 0 clears the test flags and the pause, 1
     * caches the screen size, 2 to 5 load the shared icons and seed the random state, 6 builds the
     * game chosen by setMode, 7 starts the game's intro script or plays at once, and 9 resets the
     * midlet's timing.
     */
    public static final void loadStep(int screen)
    {
        if(screen == 0)
        {
            MiniGameScreen.hashPressed = false;
            MiniGameScreen.starPressed = false;
            MiniGameScreen.frozen = false;
        }
        else if(screen == 1)
        {
            // Cached here because stage 6 and every paint work from these fields, not from
            // Display2.
            MiniGameScreen.screenWidth = Display2.getScreenWidth();
            MiniGameScreen.screenHeight = Display2.getScreenHeight();
            // Resets the animation clock so the background bands and blinks start at phase 0.
            GameState.isSaveLoaded = false;
            MiniGameScreen.elapsedTicks = 0;
        }
        else if(screen == 2)
        {
            // Icons shared by all three games; release frees them whatever mode is set.
            MiniGameScreen.markerIcon = new SpriteAnimator(ImageCache.loadSprite(1703958), false);
            MiniGameScreen.titleIcon = new SpriteAnimator(ImageCache.loadSprite(1441847), true);
        }
        else if(screen == 3)
        {
            MiniGameScreen.levelIcon = new SpriteAnimator(ImageCache.loadSprite(1441848), true);
        }
        else if(screen == 4)
        {
            MiniGameScreen.digitIcon = new SpriteAnimator(ImageCache.loadSprite(1441797), true);
        }
        else if(screen == 5)
        {
            MiniGameScreen.secondsIcon = new SpriteAnimator(ImageCache.loadSprite(1376361), true);
            // Seeds randomBelow from the clock, so layouts, lane picks and revealed letters differ
            // from run to run. Stage 6 draws from this seed, so stage 5 must come first.
            MiniGameScreen.randomState = (int)System.currentTimeMillis();
        }
        else if(screen == 6)
        {
            if(MiniGameScreen.mode == 0)
            {
                MiniGameScreen.elapsedTotal = 0;
                MiniGameScreen.board = new int[6][6];
                // Hard mode for time slots 4 and 17 moves the inlet to row 0 and uses layouts 0 to
                // 5.
                MiniGameScreen.hardMode = (GameState.timeSlot == 4) || (GameState.timeSlot == 17);
                MiniGameScreen.scrollOffset = 0;
                MiniGameScreen.exitRow = MiniGameScreen.hardMode ? 0 : 5;
                // Picks a layout: 0 to 5 in hard mode, 6 to 11 otherwise. For example
                // randomBelow(6) returning 2 gives layout 8 outside hard mode.
                int offset = MiniGameScreen.randomBelow(6) + (MiniGameScreen.hardMode ? 0 : 6);
                // Fills the board column by column, drawing random numbers in that order; changing
                // the loop order changes which board a given seed produces.
                for (int col = 0; col < 6; col++)
                {
                    int cellValue;
                    for (int rowIdx = 0; rowIdx < 6; rowIdx++)
                    {
                        byte tile;
                        if ((tile = levelTiles[offset][rowIdx][col]) == 12)
                        {
                            // Free cell: any value 0 to 4, since randomBelow(5) never returns 5.
                            cellValue = MiniGameScreen.randomBelow(5);
                        }
                        else if ((tile >= 6) && (tile <= 11))
                        {
                            // Fixed cell: tiles 6 to 11 give values 0 to 5 unchanged; for example
                            // tile 9 is always corner 3.
                            cellValue = tile - 6;
                        }
                        else if ((tile >= 0) && (tile <= 5))
                        {
                            // replace the tile with a random piece of the same group
                            cellValue = 0;
                            // A tile in the straight group becomes 0 or 1 at random; a tile in the
                            // corner group becomes any of 2 to 5.
                            for (int i = 0; i < MiniGameScreen.freeSymbols.length; i++)
                            {
                                if (tile == MiniGameScreen.freeSymbols[i])
                                {
                                    cellValue = MiniGameScreen.freeSymbols[MiniGameScreen.randomBelow(MiniGameScreen.freeSymbols.length)];
                                    break;
                                }
                            }
                            for (int i = 0; i < MiniGameScreen.lockedSymbols.length; i++)
                            {
                                if (tile == MiniGameScreen.lockedSymbols[i])
                                {
                                    cellValue = MiniGameScreen.lockedSymbols[MiniGameScreen.randomBelow(MiniGameScreen.lockedSymbols.length)];
                                    break;
                                }
                            }
                        }
                        else
                        {
                            cellValue = 0;
                        }
                        MiniGameScreen.board[rowIdx][col] = cellValue;
                    }
                }
                // Both grids start empty. The probe trace below fills visited, and resetPath
                // copies it into previousVisited, so the first frame already shows how far the
                // flow reaches.
                MiniGameScreen.previousVisited = new boolean[][] { { false, false, false, false, false, false }, { false, false, false, false, false, false }, { false, false, false, false, false, false }, { false, false, false, false, false, false }, { false, false, false, false, false, false }, { false, false, false, false, false, false } };
                MiniGameScreen.visited = new boolean[][] { { false, false, false, false, false, false }, { false, false, false, false, false, false }, { false, false, false, false, false, false }, { false, false, false, false, false, false }, { false, false, false, false, false, false }, { false, false, false, false, false, false } };
                MiniGameScreen.cellSprite = new SpriteAnimator(ImageCache.loadSprite(1441839), false);
                MiniGameScreen.pieceSprite = new SpriteAnimator(ImageCache.loadSprite(1441841), false);
                MiniGameScreen.blockedSprite = new SpriteAnimator(ImageCache.loadSprite(1441842), false);
                MiniGameScreen.visitedSprite = new SpriteAnimator(ImageCache.loadSprite(1441843), false);
                MiniGameScreen.outletSprite = new SpriteAnimator(ImageCache.loadSprite(1441837), false);
                MiniGameScreen.alertSprite = new SpriteAnimator(ImageCache.loadSprite(1441840), false);
                MiniGameScreen.inletSprite = new SpriteAnimator(ImageCache.loadSprite(1638400), false);
                // Countdown animation drawn at the cursor after a rotation. Moving it 5000 forward
                // here sets it past its start, so paint shows the alert sprite until a rotation
                // calls setFrame(0).
                MiniGameScreen.countdown = new SpriteAnimator(ImageCache.loadSprite(1572900), false);
                MiniGameScreen.warningSprite = new SpriteAnimator(ImageCache.loadSprite(1572899), true);
                MiniGameScreen.countdown.advance(5000);
                // The cursor starts at row 0, column 1, just right of the hard-mode inlet cell.
                MiniGameScreen.playerCol = 1;
                MiniGameScreen.playerRow = 0;
                // Thirty seconds for time slot 17, sixty for all others.
                if(GameState.timeSlot == 17)
                {
                    MiniGameScreen.timeLeft = 30000;
                }
                else
                {
                    MiniGameScreen.timeLeft = 60000;
                }
                // Kept so finishLevel can tell how quickly the board was solved.
                MiniGameScreen.initialTime = MiniGameScreen.timeLeft;
                MiniGameScreen.warnTicks = 0;
                MiniGameScreen.pathCol = 0;
                MiniGameScreen.pathRow = 0;
                MiniGameScreen.maxCol = 0;
                MiniGameScreen.maxRow = 0;
                MiniGameScreen.stallTicks = 0;
                MiniGameScreen.pathFinished = false;
                MiniGameScreen.solved = false;
                // Probe trace from the inlet. A random board may already connect; then solved is
                // set before play starts, the clock never runs and the flow animation begins at
                // once.
                resetPath();
                boolean advancing = true;
                while (advancing)
                {
                    // advancePath returns false when the flow stops, including when it steps off
                    // column 5 onto the goal, so the goal test after each step decides whether the
                    // board is solved.
                    advancing = advancePath();
                    if ((MiniGameScreen.pathCol == 6) && (MiniGameScreen.pathRow == 0))
                    {
                        MiniGameScreen.solved = true;
                        advancing = false;
                    }
                }
                // Clears the probe's visited cells into previousVisited and puts the head back on
                // the inlet for later traces.
                resetPath();
                int halfWidth = MiniGameScreen.screenWidth >> 1;
                int halfHeight = MiniGameScreen.screenHeight >> 1;
                int cellW = MiniGameScreen.cellSprite.getWidth();
                int cellH = MiniGameScreen.cellSprite.getHeight();
                MiniGameScreen.cellX = new int[36];
                MiniGameScreen.cellY = new int[36];
                int slot = 0;
                for (int row = 0; row < 6; row++)
                {
                    for (int column = 0; column < 6; column++)
                    {
                        int index = row * 6 + column;
                        MiniGameScreen.cellX[index] = halfWidth + (row - 3) * cellW;
                        MiniGameScreen.cellY[index] = halfHeight + (column - 3) * cellH;
                    }
                }
            }
            else if(MiniGameScreen.mode == 1)
            {
                MiniGameScreen.trackSprite = new SpriteAnimator(ImageCache.loadSprite(1638426), false);
                MiniGameScreen.carSprite = new SpriteAnimator(ImageCache.loadSprite(1638430), false);
                MiniGameScreen.stateSprites = new SpriteAnimator[2];
                MiniGameScreen.stateSprites[1] = new SpriteAnimator(ImageCache.loadSprite(1572896), false);
                MiniGameScreen.stateSprites[0] = new SpriteAnimator(ImageCache.loadSprite(1638433), false);
                MiniGameScreen.flashSprites = new SpriteAnimator[2];
                MiniGameScreen.flashSprites[0] = new SpriteAnimator(ImageCache.loadSprite(1638428), false);
                MiniGameScreen.flashSprites[1] = new SpriteAnimator(ImageCache.loadSprite(1638431), false);
                MiniGameScreen.flawless = true;
                MiniGameScreen.distance = 0;
                // Time slot 1 runs at a fixed speed of 100; other slots start at 95 and speed up
                // at each bounce.
                MiniGameScreen.speed = (GameState.timeSlot == 1) ? 100 : 95;
                MiniGameScreen.speedUpEnabled = GameState.timeSlot != 1;
                MiniGameScreen.timeLeft = 60000;
                MiniGameScreen.countdowns = new int[5];
                for (int lane = 0; lane < 5; lane++)
                {
                    MiniGameScreen.countdowns[lane] = 0;
                }
                MiniGameScreen.laneStates = new byte[5];
                for (int lane = 0; lane < 5; lane++)
                {
                    MiniGameScreen.laneStates[lane] = 0;
                }
                MiniGameScreen.laneEnergy = new int[5];
                for (int lane = 0; lane < 5; lane++)
                {
                    MiniGameScreen.laneEnergy[lane] = 0;
                }
                MiniGameScreen.laneHealth = new int[5];
                for (int lane = 0; lane < 5; lane++)
                {
                    MiniGameScreen.laneHealth[lane] = 0;
                }
                MiniGameScreen.laneActive = new boolean[5];
                for (int lane = 0; lane < 5; lane++)
                {
                    // Only lane 3 starts in play; the others join one per bounce, so the round
                    // needs at least four bounces before all five lanes can fill.
                    MiniGameScreen.laneActive[lane] = 3 == lane;
                }
                MiniGameScreen.targetX = new int[5];
                // As read here, the track's frame data holds a count at index 0 and records of
                // five shorts from index 2. The first count - 1 records give each lane's x at
                // offset 0, and paint also reads y at offset 1. The loop writes into five slots,
                // so the count is expected to be at most 6.
                short[] frameData = MiniGameScreen.trackSprite.getFrameData();
                for (int lane = 0; lane < (frameData[0] - 1); lane++)
                {
                    MiniGameScreen.targetX[lane] = frameData[2 + lane * 5 + 0];
                }
                MiniGameScreen.hitPending = false;
                MiniGameScreen.hitIndex = 0;
                // -1 means no miss flash is playing.
                MiniGameScreen.missedLane = -1;
                MiniGameScreen.shakeTicks = 0;
                MiniGameScreen.gotHit = false;
                // Base colour of the sweep marker, restored whenever a flash ends.
                MiniGameScreen.flashColor = 23157;
                MiniGameScreen.flashTicks = 0;
                MiniGameScreen.pauseTimer = 0;
                MiniGameScreen.rollPhase = 0;
            }
            else if(MiniGameScreen.mode == 2)
            {
                MiniGameScreen.elapsedTotal = 0;
                MiniGameScreen.feedbackTimer = 0;
                // The alphabet decides which phrase characters are hidden and which letters the
                // picker offers.
                MiniGameScreen.alphabetLength = (MiniGameScreen.alphabet = Display2.getText(262231)).length();
                if(GameState.timeSlot == 3)
                {
                    MiniGameScreen.phrase = Display2.getText(262230);
                }
                else
                {
                    MiniGameScreen.phrase = Display2.getText(262232);
                }
                // Upper case so the phrase's characters can be compared directly with the alphabet
                // and with the letters the picker offers.
                MiniGameScreen.phrase = MiniGameScreen.phrase.toUpperCase();
                MiniGameScreen.tileSprite = new SpriteAnimator(ImageCache.loadSprite(1572876), false);
                MiniGameScreen.selectedSprite = new SpriteAnimator(ImageCache.loadSprite(1638432), true);
                MiniGameScreen.sameLetterSprite = new SpriteAnimator(ImageCache.loadSprite(1703968), true);
                MiniGameScreen.textFont = GameState.font;
                MiniGameScreen.timeLeft = 180000;
                MiniGameScreen.hiddenLetters = new boolean[MiniGameScreen.phrase.length()];
                MiniGameScreen.guessedFlags = new boolean[MiniGameScreen.phrase.length()];
                MiniGameScreen.usedLetters = new boolean[MiniGameScreen.alphabetLength];
                // Tween starts at the screen's bottom-right corner with target 0,0; the first
                // paint then sets the real target, so the crosshair glides in.
                MiniGameScreen.animFromX = MiniGameScreen.animX = MiniGameScreen.screenWidth;
                MiniGameScreen.animFromY = MiniGameScreen.animY = MiniGameScreen.screenHeight;
                MiniGameScreen.animProgress = (MiniGameScreen.animTargetY = (MiniGameScreen.animTargetX = 0));
                MiniGameScreen.pickedAt = 0;
                int cellW = 0;
                // Line width in characters: screenWidth / tileW tiles minus four for margins. For
                // example 240 px with 16 px tiles gives 15 - 4 = 11.
                int cols = MiniGameScreen.screenWidth / MiniGameScreen.tileSprite.getWidth() - 4;
                for (int i = 0; i < MiniGameScreen.usedLetters.length; i++)
                {
                    MiniGameScreen.usedLetters[i] = false;
                }
                // Hides every phrase character found in the alphabet; spaces and other characters
                // stay visible.
                for (int i = 0; i < MiniGameScreen.phrase.length(); i++)
                {
                    char ch = MiniGameScreen.phrase.charAt(i);
                    boolean found = false;
                    for (int j = 0; j < MiniGameScreen.alphabetLength; j++)
                    {
                        if (ch == MiniGameScreen.alphabet.charAt(j))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                    {
                        MiniGameScreen.hiddenLetters[i] = true;
                    }
                    else
                    {
                        MiniGameScreen.hiddenLetters[i] = false;
                    }
                }
                // -1 marks positions with no tile frame yet; the loop below fills them character
                // by character.
                MiniGameScreen.letterSlot = new int[MiniGameScreen.phrase.length()];
                for (int i = 0; i < MiniGameScreen.phrase.length(); i++)
                {
                    MiniGameScreen.letterSlot[i] = -1;
                    MiniGameScreen.guessedFlags[i] = false;
                }
                // give each distinct letter its own random tile frame
                for (int i = 0; i < MiniGameScreen.phrase.length(); i++)
                {
                    if (MiniGameScreen.letterSlot[i] == -1)
                    {
                        boolean isUnique = false;
                        int candidate = 0;
                        // Retries until no position already uses the frame. The tile sprite
                        // therefore needs at least as many frames as the phrase has distinct
                        // characters, spaces included, or this search never finds a free frame.
                        while (isUnique == false)
                        {
                            isUnique = true;
                            candidate = MiniGameScreen.randomBelow(MiniGameScreen.tileSprite.getFrameCount());
                            for (int j = 0; j < MiniGameScreen.phrase.length(); j++)
                            {
                                if (MiniGameScreen.letterSlot[j] == candidate)
                                {
                                    isUnique = false;
                                }
                            }
                        }
                        MiniGameScreen.letterSlot[i] = candidate;
                        char ch = MiniGameScreen.phrase.charAt(i);
                        // Copies the frame to every position holding the same character, so those
                        // positions already hold a frame when the outer loop reaches them.
                        for (int j = 0; j < MiniGameScreen.phrase.length(); j++)
                        {
                            if (MiniGameScreen.phrase.charAt(j) == ch)
                            {
                                MiniGameScreen.letterSlot[j] = candidate;
                            }
                        }
                    }
                }
                MiniGameScreen.cursorIndex = 0;
                MiniGameScreen.letterPicked = false;
                // The picker starts from the first alphabet letter; moveCursorRight steps past it
                // on the first pick.
                MiniGameScreen.currentLetter = MiniGameScreen.alphabet.charAt(0);
                // -1 means no revealed letters are settling yet; revealing any letter below starts
                // this clock at 0.
                MiniGameScreen.hintTimer = -1;
                int []revealed;
                // Time slot 3 reveals every distinct letter of the first word; other slots reveal
                // three random letters of the phrase.
                if(GameState.timeSlot == 3)
                {
                    int idx;
                    // Finds the first space. The scan has no length check, so in this slot the
                    // phrase must contain a space.
                    for(idx=0; MiniGameScreen.phrase.charAt(idx) != ' '; idx++)
                    {
                    }
                    int fill = idx;
                    // One slot per character of the first word plus one. Slots are filled from the
                    // end backwards, so the last slot stays free for the fixed entry below. For
                    // example a first word LEVEL gives 6 slots, and L, E and V land in slots 4, 3
                    // and 2.
                    revealed = new int[idx + 1];
                    for(int pos=0; MiniGameScreen.phrase.charAt(pos) != ' '; pos++)
                    {
                        char ch = MiniGameScreen.phrase.charAt(pos);
                        boolean already = false;
                        int j;
                        for(j=0; j<revealed.length; j++)
                        {
                            if(ch == revealed[j])
                            {
                                already = true;
                            }
                        }
                        if(!already)
                        {
                            fill--;
                            revealed[fill] = ch;
                        }
                    }
                }
                else
                {
                    // Picks three distinct alphabet letters that occur in the phrase and stores
                    // them in slots 2, 1 and 0. The loop ends only when three such letters turn
                    // up, so the phrase needs at least three distinct alphabet letters.
                    int count = 3;
                    revealed = new int[4];
                    while (count > 0)
                    {
                        int candidate = MiniGameScreen.randomLetter();
                        boolean inPhrase = false;
                        for (int i = 0; i < MiniGameScreen.phrase.length(); i++)
                        {
                            if (MiniGameScreen.phrase.charAt(i) == candidate)
                            {
                                inPhrase = true;
                            }
                        }
                        if (inPhrase)
                        {
                            boolean dup = false;
                            for (int i = 0; i < revealed.length; i++)
                            {
                                if (candidate == revealed[i])
                                {
                                    dup = true;
                                }
                            }
                            if (!dup)
                            {
                                revealed[--count] = candidate;
                            }
                        }
                    }
                }
                revealed[revealed.length-1]=51;  //I reveal the letter '3'
                // Reveals every position matching a chosen character and flags it in guessedFlags,
                // so paint shows it scrambling before it settles. hintTimer 0 starts that settling
                // clock.
                for (int j = 0; j < revealed.length; j++)
                {
                    for (int k = 0; k < MiniGameScreen.phrase.length(); k++)
                    {
                        if (MiniGameScreen.phrase.charAt(k) == revealed[j])
                        {
                            MiniGameScreen.hiddenLetters[k] = false;
                            MiniGameScreen.guessedFlags[k] = true;
                            MiniGameScreen.hintTimer = 0;
                        }
                    }
                }
                char ch = 0;
                // Number of tile rows that fit on screen; it sizes the per-line array, so the
                // phrase must wrap into no more lines than that.
                int rows = MiniGameScreen.screenHeight / MiniGameScreen.tileSprite.getHeight();
                int[]wordStarts = new int[rows];
                // wordCount counts display lines here; consumed is the phrase index where the next
                // word starts.
                MiniGameScreen.wordCount = 0;
                boolean phraseExhausted = false;
                int consumed = 0;
                // break the phrase into lines of whole words
                while (!phraseExhausted)
                {
                    int charsInLine = 0;
                    boolean lineDone = false;
                    while (!lineDone)
                    {
                        // Measures the next word starting at consumed. After the first word,
                        // consumed sits on the separating space, so the length includes that
                        // leading space. Measuring stops at the next space or at the end of the
                        // phrase.
                        int wordEnd = 1;
                        boolean wordDone = false;
                        while (!wordDone)
                        {
                            if(consumed + wordEnd == MiniGameScreen.phrase.length())
                            {
                                wordDone = true;
                            }
                            else if(MiniGameScreen.phrase.charAt(consumed+wordEnd) == ' ')
                            {
                                wordDone = true;
                            }
                            else
                            {
                                ++wordEnd;
                            }
                        }
                        // The word joins the line only if the line stays shorter than cols.
                        // Otherwise the line closes, and consumed still points at the space before
                        // the word, so the next line starts with it.
                        if(charsInLine + wordEnd < cols)
                        {
                            charsInLine += wordEnd;
                            consumed += wordEnd;
                            if(consumed == MiniGameScreen.phrase.length())
                            {
                                wordStarts[MiniGameScreen.wordCount] = charsInLine-1;
                                lineDone = true;
                                phraseExhausted = true;
                            }
                        }
                        else
                        {
                            if(MiniGameScreen.wordCount == 0)
                            {
                                // Only the first line adds one for the space after its last word;
                                // later lines already counted their leading space.
                                ++charsInLine;
                            }
                            wordStarts[MiniGameScreen.wordCount] = charsInLine;
                            lineDone = true;
                        }
                    }
                    ++MiniGameScreen.wordCount;
                }
                // Copied into an array sized to the actual number of lines.
                MiniGameScreen.wordLengths = new int[MiniGameScreen.wordCount];
                for (int i = 0; i < MiniGameScreen.wordCount; i++)
                {
                    MiniGameScreen.wordLengths[i] = wordStarts[i];
                }
                boolean picked = false;
                int searchCount = 0;
                // Moves the cursor to the first hidden position after index 0, wrapping at the
                // end; the search stops after 255 steps if no position is hidden.
                while (!picked)
                {
                    if (++MiniGameScreen.cursorIndex == MiniGameScreen.phrase.length())
                    {
                        MiniGameScreen.cursorIndex = 0;
                    }
                    if (MiniGameScreen.hiddenLetters[MiniGameScreen.cursorIndex] || searchCount == 255)
                    {
                        picked = true;
                    }
                    ++searchCount;
                }
                if(searchCount == 255)
                {
                    MiniGameScreen.cursorIndex = MiniGameScreen.phrase.length() - 1;
                }
                // At most six lines show at once, and fewer when the phrase has fewer lines.
                MiniGameScreen.viewRows = 6;
                if(MiniGameScreen.viewRows > MiniGameScreen.wordCount)
                {
                    MiniGameScreen.viewRows = MiniGameScreen.wordCount;
                }
                // Sets the first visible line so the cursor's line is on screen.
                MiniGameScreen.viewStart = computeViewStart();
                int startX = MiniGameScreen.textFont.getHeight();
                int startY = MiniGameScreen.textFont.getHeight();
                int rowSpan = MiniGameScreen.viewRows;
                int rowStart = MiniGameScreen.viewStart;
                boolean rowsDrawn = false;
                int glyphIndex = 0;
                int row = MiniGameScreen.viewStart;
                MiniGameScreen.pointX = new int[MiniGameScreen.phrase.length()];
                MiniGameScreen.pointY = new int[MiniGameScreen.phrase.length()];
                int originX = MiniGameScreen.textFont.getHeight();
                int originY = MiniGameScreen.textFont.getHeight();
                while (!rowsDrawn)
                {
                    for(int col=0; col<MiniGameScreen.wordLengths[row]; col++)
                    {
                        int px = startX * (col + 2);
                        int py = (MiniGameScreen.screenHeight >> 1) + startY * (row - rowSpan / 2);
                        MiniGameScreen.pointX[glyphIndex] = px;
                        MiniGameScreen.pointY[glyphIndex] = py;
                        ++glyphIndex;
                    }
                    ++row;
                    if(row == Math.min(rowStart + rowSpan, MiniGameScreen.wordCount))
                    {
                        rowsDrawn = true;
                    }
                }
            }
            GameState.clearLevelData();
        }
        else if(screen == 7)
        {
            MiniGameScreen.roundOver = false;
            MiniGameScreen.needsRestart = false;
            GameState.failTime = 0;
            // Each time slot owns two scripts: index timeSlot * 2 is the intro started here, and
            // timeSlot * 2 + 1 is the one finishLevel queues. For example slot 4 uses 8 and 9.
            int scriptIndex = GameState.timeSlot << 1;
            int []script = null;
            // Bits 8, 16 and 32 of Flags.unlockFlags mark that the intro of modes 0, 1 and 2 has
            // been started. An intro is queued only while its bit is clear, and the bit is set at
            // the same time.
            if((MiniGameScreen.mode == 0) && ((Flags.unlockFlags & 8) == 0))
            {
                Flags.unlockFlags |= 8;
                script = GameTables.commandScripts[scriptIndex];
            }
            else if((MiniGameScreen.mode == 1) && ((Flags.unlockFlags & 16) == 0))
            {
                Flags.unlockFlags |= 16;
                script = GameTables.commandScripts[scriptIndex];
            }
            else if((MiniGameScreen.mode == 2) && ((Flags.unlockFlags & 32) == 0))
            {
                Flags.unlockFlags |= 32;
                script = GameTables.commandScripts[scriptIndex];
            }
            if(script != null)
            {
                // GameState.mode 1 runs the dialog script, and update runs no game logic until it
                // changes.
                GameState.mode = 1;
                GameState.addScript(script);
                GameState.dispatchEvent(0);
            }
            else
            {
                // No intro: play starts at once with no slide offset.
                GameState.mode = 0;
                GameState.dialogLean = 0;
                GameState.dialogFocus = 0;
            }
        }
        else if(screen == 8)
        {
        }
        else if(screen == 9)
        {
            // Resets the midlet's frame timing, so time spent loading does not reach update as one
            // large dt.
            GameMidlet.instance.resetTiming();
        }
    }

    /**
     * Chooses the game that loadStep stage 6 builds. release and paint also branch on this value,
     * so change it only after release has run for the previous game.
     */
    public static final void setMode(int val)
    {
        MiniGameScreen.mode = val;
    }

    /**
     * Returns a value in [0, n) by scaling the low 16 bits of the advanced seed. Multiplication
     * binds tighter than >>>, so for example n = 6 with low bits 32768 gives 6 * 32768 >>> 16 = 3,
     * and n = 0 always gives 0. Each call advances the shared seed once.
     */
    private static int randomBelow(int n)
    {
        // linear congruential step, then scale the low 16 bits into [0, n)
        MiniGameScreen.randomState = -1644122275 * MiniGameScreen.randomState - 1644122275;
        return n * (MiniGameScreen.randomState & 0xFFFF) >>> 16;
    }

    /**
     * Draws the background, header and the current game, then the GameState overlay. It returns
     * early while the game's main data is null, which is the case before stage 6 and after
     * release. It also does work: in mode 0 it ends the round once the flow has stopped, in mode 2
     * it settles scrambled letters and retargets the crosshair, and drawPanel and the scrambled
     * letters draw from the shared random seed.
     */
    public static final void paint(Graphics g)
    {
        if(MiniGameScreen.mode == 0)
        {
            if(MiniGameScreen.board == null)
            {
                return;
            }
        }
        else if(MiniGameScreen.mode == 1)
        {
            if(MiniGameScreen.laneHealth == null)
            {
                return;
            }
        }
        else if((MiniGameScreen.mode == 2) && (MiniGameScreen.phrase == null))
        {
            return;
        }
        int shakeX = 0;
        int shakeY = 0;
        // The whole scene is drawn shifted up and left by an offset that grows with the size of
        // GameState.dialogLean, maxX * |lean| / 600 for either sign, or the full maxX while
        // dialogFocus is set. For example maxX 50 and lean -300 give 25.
        int tiltX = GameState.dialogLean;
        int maxX = 5 + (GameState.getDialogWidth() >> 1);
        int maxY = 5 + (GameState.getDialogHeight() >> 1);
        // In sub-state 6 the limits are zero, so the scene does not shift.
        if(GameState.subState == 6)
        {
            maxX = 0;
            maxY = 0;
        }
        if(GameState.dialogFocus != 0)
        {
            shakeX = maxX;
            shakeY = maxY;
        }
        else if(tiltX >= 0)
        {
            shakeX += (maxX * tiltX) / 600;
            shakeY += (maxY * tiltX) / 600;
        }
        else
        {
            shakeX -= ((0 - maxX) * -tiltX) / 600;
            shakeY -= ((0 - maxY) * -tiltX) / 600;
        }
        Graphics gfx = g;
        int boardOffX = shakeX;
        int boardOffY = shakeY;
        int bottomY = MiniGameScreen.screenHeight - 22;
        int topY = 26;
        // Background: one area between header and footer, then bands whose y repeats over
        // elapsedTicks periods of 1100, 700, 900, 200 and 300, so each band scrolls at its own
        // speed.
        gfx.setColor(13639);
        gfx.fillRect(0 - boardOffX, topY - boardOffY, MiniGameScreen.screenWidth, (bottomY - topY));
        gfx.setColor(14924);
        gfx.fillRect(0 - boardOffX, (MiniGameScreen.screenHeight - MiniGameScreen.screenHeight * (MiniGameScreen.elapsedTicks % 1100) / 1100) - 15 - boardOffY, MiniGameScreen.screenWidth, 40);
        gfx.fillRect(0 - boardOffX, bottomY * (MiniGameScreen.elapsedTicks % 700) / 700 - boardOffY, MiniGameScreen.screenWidth, 30);
        gfx.fillRect(0 - boardOffX, bottomY * (MiniGameScreen.elapsedTicks % 900) / 900 - boardOffY, MiniGameScreen.screenWidth, 25);
        gfx.setColor(17240);
        gfx.fillRect(0 - boardOffX, bottomY * (MiniGameScreen.elapsedTicks % 200) / 200 - boardOffY, MiniGameScreen.screenWidth, 20);
        gfx.fillRect(0 - boardOffX, (MiniGameScreen.screenHeight - MiniGameScreen.screenHeight * (MiniGameScreen.elapsedTicks % 300) / 300) - boardOffY, MiniGameScreen.screenWidth, 15);
        gfx.setColor(23157);
        gfx.drawLine(0 - boardOffX, bottomY - boardOffY, MiniGameScreen.screenWidth - boardOffX, bottomY - boardOffY);
        // Header and footer strips are filled after the bands, so the bands never show there.
        gfx.setColor(0);
        gfx.fillRect(0 - boardOffX, 25 - boardOffY, 28, MiniGameScreen.levelIcon.getHeight());
        gfx.fillRect(0 - boardOffX, 0 - boardOffY, MiniGameScreen.screenWidth, 25);
        gfx.fillRect(0 - boardOffX, (MiniGameScreen.screenHeight - 21) - boardOffY, MiniGameScreen.screenWidth, 21);
        gfx.setColor(23157);
        gfx.drawLine(28 + MiniGameScreen.levelIcon.getWidth() - boardOffX, 25 - boardOffY, MiniGameScreen.screenWidth - boardOffX, 25 - boardOffY);
        gfx.drawLine(0 - boardOffX, 23 + MiniGameScreen.levelIcon.getHeight() - boardOffY, 28 - boardOffX, 23 + MiniGameScreen.levelIcon.getHeight() - boardOffY);
        MiniGameScreen.levelIcon.render(gfx, 28 - boardOffX, 25 - boardOffY);
        MiniGameScreen.titleIcon.render(gfx, 6 - boardOffX, 5 - boardOffY);
        if(MiniGameScreen.mode == 0)
        {
            int originX = (MiniGameScreen.screenWidth >> 1) - boardOffX;
            int originY = (MiniGameScreen.screenHeight >> 1) - boardOffY;
            int pieceW = MiniGameScreen.pieceSprite.getWidth();
            int pieceH = MiniGameScreen.pieceSprite.getHeight();
            int cellW = MiniGameScreen.cellSprite.getWidth();
            int cellH = MiniGameScreen.cellSprite.getHeight();
            // Moves the board up if needed so its lower half, three piece heights, ends at least
            // 45 px above the bottom, clear of the HUD at screenHeight - 40.
            int rowsPx = pieceH * 3;
            int bottomLimit = (MiniGameScreen.screenHeight - 40) - 5;
            if((originY + rowsPx) > bottomLimit)
            {
                originY = (bottomLimit - rowsPx);
            }
            // Inlet frames 0 and 1 belong to hard mode and 2 and 3 to other slots; the second of
            // each pair shows once time is up or the board is solved.
            int lampFrame = 0;
            if(!MiniGameScreen.hardMode)
            {
                lampFrame += 2;
            }
            if((MiniGameScreen.timeLeft > 0) && !MiniGameScreen.solved)
            {
                MiniGameScreen.inletSprite.setFrame(lampFrame + 0);
            } else
            {
                MiniGameScreen.inletSprite.setFrame(lampFrame + 1);
            }
            // The inlet is drawn beside column 0: at the top of row 0 in hard mode, or aligned
            // with the bottom of row 5 otherwise, matching exitRow.
            int timerY = MiniGameScreen.hardMode ? (pieceH * -3) : (pieceH * 3 - MiniGameScreen.inletSprite.getHeight());
            MiniGameScreen.inletSprite.render(gfx, originX - pieceW * 3, originY + timerY);
            // The outlet sits right of column 5 at row 0 and switches to frame 1 once the flow has
            // stopped.
            MiniGameScreen.outletSprite.setFrame(MiniGameScreen.pathFinished ? 1 : 0);
            MiniGameScreen.outletSprite.render(gfx, originX + (7 * (pieceW >> 1)), originY - pieceH * 3);
            // The outer variable walks x and the inner one walks y, so board[col][row] is
            // board[y][x]. A cell is drawn (row - 3, col - 3) cells from the board centre.
            for(int row=0; row<6; row++)
            {
                for(int col=0; col<6; col++)
                {
                    // Values above 1 are corners, drawn with the piece sprites, and 0 and 1 use
                    // the cell sprites. Cells the running flow has reached switch to the visited
                    // or blocked sprite on panel style 0.
                    if(MiniGameScreen.board[col][row] > 1)
                    {
                        if(MiniGameScreen.visited[col][row] == false)
                        {
                            // Panel style 2 marks the inlet cell, style 0 a cell the last trace
                            // reached, and style 1 any other cell.
                            drawPanel(gfx, originX + (row - 3) * pieceW, originY + (col - 3) * pieceH, pieceW, pieceH, (row == 0) && (col == MiniGameScreen.exitRow) ? 2 : (MiniGameScreen.previousVisited[col][row] ? 0 : 1));
                            MiniGameScreen.pieceSprite.setFrame(MiniGameScreen.stateFrames[MiniGameScreen.board[col][row]]);
                            MiniGameScreen.pieceSprite.render(gfx, originX + (row - 3) * pieceW, originY + (col - 3) * pieceH);
                        }
                        else
                        {
                            drawPanel(gfx, originX + (row - 3) * pieceW, originY + (col - 3) * pieceH, pieceW, pieceH, 0);
                            MiniGameScreen.visitedSprite.setFrame(MiniGameScreen.stateFrames[MiniGameScreen.board[col][row]]);
                            MiniGameScreen.visitedSprite.render(gfx, originX + (row - 3) * pieceW, originY + (col - 3) * pieceH);
                        }
                    }
                    else if(MiniGameScreen.visited[col][row] == false)
                    {
                        drawPanel(gfx, originX + (row - 3) * cellW, originY + (col - 3) * cellH, cellW, cellH, (row == 0) && (col == MiniGameScreen.exitRow) ? 2 : (MiniGameScreen.previousVisited[col][row] ? 0 : 1));
                        MiniGameScreen.cellSprite.setFrame(MiniGameScreen.stateFrames[MiniGameScreen.board[col][row]]);
                        MiniGameScreen.cellSprite.render(gfx, originX + (row - 3) * cellW, originY + (col - 3) * cellH);
                    }
                    else
                    {
                        drawPanel(gfx, originX + (row - 3) * cellW, originY + (col - 3) * cellH, cellW, cellH, 0);
                        MiniGameScreen.blockedSprite.setFrame(MiniGameScreen.stateFrames[MiniGameScreen.board[col][row]]);
                        MiniGameScreen.blockedSprite.render(gfx, originX + (row - 3) * cellW, originY + (col - 3) * cellH);
                    }
                }
            }
            // While the player can act, the cursor shows the countdown animation until it finishes
            // after a rotation and the alert sprite otherwise, plus the warning sprite after 1.5 s
            // without a key.
            if(!isWaiting())
            {
                if(MiniGameScreen.countdown.isFinished() == false)
                {
                    MiniGameScreen.countdown.render(gfx, originX + (MiniGameScreen.playerCol - 3) * cellW, originY + (MiniGameScreen.playerRow - 3) * cellH);
                }
                else
                {
                    MiniGameScreen.alertSprite.render(gfx, originX + (MiniGameScreen.playerCol - 3) * cellW, originY + (MiniGameScreen.playerRow - 3) * cellH);
                }
                if(MiniGameScreen.warnTicks > 1500)
                {
                    MiniGameScreen.warningSprite.render(gfx, originX + (MiniGameScreen.playerCol - 3) * cellW, originY + (MiniGameScreen.playerRow - 3) * cellH);
                }
            }
            drawHud(gfx);
            // Once isWaiting is true, the flow is drawn as a growing line in the head cell, and a
            // stopped flow ends the round.
            if(isWaiting())
            {
                if(MiniGameScreen.pathFinished == false)
                {
                    // segDir: side the flow enters from, nextDir: side it leaves by
                    int segDir = 0;
                    int nextDir = 0;
                    // Codes here: 0 top or up, 1 right, 2 bottom or down, 3 left. At column 0, row
                    // 0 the flow comes in from the left and leaves right on value 1, otherwise
                    // downward.
                    if((MiniGameScreen.pathCol == 0) && (MiniGameScreen.pathRow == 0))
                    {
                        segDir = 3;
                        if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1)
                        {
                            nextDir = 1;
                        }
                        else
                        {
                            nextDir = 2;
                        }
                    }
                    else if(MiniGameScreen.pathCol > MiniGameScreen.maxCol)
                    {
                        segDir = 3;
                        if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5)
                        {
                            nextDir = 0;
                        }
                        else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1)
                        {
                            nextDir = 1;
                        }
                        else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)
                        {
                            nextDir = 2;
                        }
                    }
                    else if(MiniGameScreen.pathCol < MiniGameScreen.maxCol)
                    {
                        segDir = 1;
                        if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2)
                        {
                            nextDir = 0;
                        }
                        else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1)
                        {
                            nextDir = 3;
                        }
                        else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3)
                        {
                            nextDir = 2;
                        }
                    }
                    else if(MiniGameScreen.pathRow > MiniGameScreen.maxRow)
                    {
                        segDir = 0;
                        if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5)
                        {
                            nextDir = 3;
                        }
                        else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2)
                        {
                            nextDir = 1;
                        }
                        else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0)
                        {
                            nextDir = 2;
                        }
                    }
                    else
                    {
                        segDir = 2;
                        if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)
                        {
                            nextDir = 3;
                        }
                        else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3)
                        {
                            nextDir = 1;
                        }
                        else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0)
                        {
                            nextDir = 0;
                        }
                    }
                    // For the first 50 ms of each 100 ms step only the incoming half grows, from
                    // the entry edge toward the centre; for example stallTicks 25 draws a quarter
                    // of the cell width. After that the incoming half is drawn whole and the
                    // outgoing half grows from the centre.
                    if(MiniGameScreen.stallTicks < 50)
                    {
                        int cx = originX + (MiniGameScreen.pathCol - 3) * pieceW + (pieceW >> 1);
                        int cy = originY + (MiniGameScreen.pathRow - 3) * pieceH + (pieceH >> 1);
                        int halfW = pieceW >> 1;
                        int halfH = pieceH >> 1;
                        if(segDir == 0)
                        {
                            gfx.setColor(16777215);
                            gfx.drawLine(cx, cy - halfH, cx, cy - halfH + (halfH << 1) * MiniGameScreen.stallTicks / 100);
                        }
                        else if(segDir == 1)
                        {
                            gfx.setColor(16777215);
                            gfx.drawLine(cx + halfW - (halfW << 1) * MiniGameScreen.stallTicks / 100, cy, cx + halfW, cy);
                        }
                        else if(segDir == 2)
                        {
                            gfx.setColor(16777215);
                            gfx.drawLine(cx, cy + halfH - (halfH << 1) * MiniGameScreen.stallTicks / 100, cx, cy + halfH);
                        }
                        else
                        {
                            gfx.setColor(16777215);
                            gfx.drawLine(cx - halfW, cy, cx - halfW + (halfW << 1) * MiniGameScreen.stallTicks / 100, cy);
                        }
                    }
                    else
                    {
                        int halfW = pieceW >> 1;
                        int halfH = pieceH >> 1;
                        int px = originX + (MiniGameScreen.pathCol - 3) * pieceW + halfW;
                        int py = originY + (MiniGameScreen.pathRow - 3) * pieceH + halfH;
                        gfx.setColor(16777215);
                        if(segDir == 0)
                        {
                            gfx.drawLine(px, py - halfH, px, py);
                        }
                        else if(segDir == 1)
                        {
                            gfx.drawLine(px, py, px + halfW, py);
                        }
                        else if(segDir == 2)
                        {
                            gfx.drawLine(px, py, px, py + halfH);
                        }
                        else
                        {
                            gfx.drawLine(px - halfW, py, px, py);
                        }
                        // Outgoing half by exit side. Its length is 2 * half * stallTicks / 100
                        // minus half, which is 0 at 50 ms and a full half-cell at 100 ms.
                        if(nextDir == 0)
                        {
                            gfx.drawLine(px, py + halfH - (halfH << 1) * MiniGameScreen.stallTicks / 100, px, py);
                        }
                        else if(nextDir == 1)
                        {
                            gfx.drawLine(px, py, px - halfW + (halfW << 1) * MiniGameScreen.stallTicks / 100, py);
                        }
                        else if(nextDir == 2)
                        {
                            gfx.drawLine(px, py, px, py - halfH + (halfH << 1) * MiniGameScreen.stallTicks / 100);
                        }
                        else
                        {
                            gfx.drawLine(px + halfW - (halfW << 1) * MiniGameScreen.stallTicks / 100, py, px, py);
                        }
                    }
                }
                else
                {
                    // The end of the flow is judged from paint, and needsRestart makes finishLevel
                    // or the failure run only once.
                    if((MiniGameScreen.pathCol == 6) && (MiniGameScreen.pathRow == 0))
                    {
                        if(MiniGameScreen.needsRestart == false)
                        {
                            MiniGameScreen.needsRestart = true;
                            MiniGameScreen.finishLevel();
                        }
                    }
                    else if(MiniGameScreen.needsRestart == false)
                    {
                        GameState.mode = 2;
                        // Counts a failed mini-game in Achievements.hitCounts[11]; the meter and
                        // word games do the same when their time runs out.
                        Achievements.hitCounts[11]++;
                        MiniGameScreen.refreshSoftKeys();
                        MiniGameScreen.needsRestart = true;
                    }
                }
            }
        }
        else if(MiniGameScreen.mode == 1)
        {
            int boardX = (MiniGameScreen.screenWidth >> 1) - boardOffX;
            int boardY = (MiniGameScreen.screenHeight >> 1) - boardOffY;
            int roadW = MiniGameScreen.trackSprite.getWidth();
            int roadH = MiniGameScreen.trackSprite.getHeight();
            // The panel is the track, a 9 px gap and a 12 px meter, centred on screen and moved up
            // if it would reach within 45 px of the bottom.
            int meterH = 12;
            int margin = 9;
            int panelH = roadH + meterH + margin;
            int panelX = boardX - (roadW >> 1);
            int panelY = boardY - (panelH >> 1);
            int bottomLimit = (MiniGameScreen.screenHeight - 40) - 5;
            if((panelY + panelH) > bottomLimit)
            {
                panelY = bottomLimit - panelH;
            }
            MiniGameScreen.trackSprite.render(gfx, panelX, panelY);
            short[] frames = MiniGameScreen.trackSprite.getFrameData();
            // carH is read from index 5 of the car sprite's frame data, and it sets the height of
            // the lane bars.
            short carH = MiniGameScreen.carSprite.getFrameData()[5];
            // The bar sprite is drawn lower the emptier its lane is: baseY = py + carH - health *
            // carH / 1024. For example carH 40 and health 512 put it 20 px down. A playing hit or
            // miss flash takes its place.
            for(int i=0; i<frames[0]-1; i++)
            {
                int px = panelX + frames[2 + i * 5 + 0];
                int py = panelY + frames[2 + i * 5 + 1];
                int baseY = py + (carH - ((MiniGameScreen.laneHealth[i] * carH) >> 10));
                if(MiniGameScreen.hitPending && (i == MiniGameScreen.hitIndex))
                {
                    MiniGameScreen.flashSprites[0].render(gfx, px, baseY);
                }
                else if(MiniGameScreen.missedLane == i)
                {
                    MiniGameScreen.flashSprites[1].render(gfx, px, baseY);
                }
                else if(MiniGameScreen.laneHealth[i] <= 0)
                {
                    MiniGameScreen.stateSprites[0].render(gfx, px, baseY);
                }
                else
                {
                    MiniGameScreen.stateSprites[1].render(gfx, px, baseY);
                }
            }
            // frames[27] and frames[28] are x and y of record 5 (2 + 5 * 5), the record after the
            // five lanes, which places the car.
            MiniGameScreen.carSprite.render(gfx, panelX + frames[27], panelY + frames[28]);
            int meterY = panelY + roadH + margin;
            gfx.setColor(10599382);
            gfx.drawRect(panelX - 4, meterY, roadW + margin, meterH);
            // Meter boxes are drawn for active lanes that are not yet full or are still counting
            // down. The fill shows this pass's result, and a pending lane shows the marker icon at
            // its target.
            for(int i=0; i<5; i++)
            {
                if(MiniGameScreen.laneActive[i] && ((MiniGameScreen.laneHealth[i] < 1024) || (MiniGameScreen.countdowns[i] > 0)))
                {
                    boolean fill = false;
                    int fillColor = 0;
                    int color = 16777215;
                    if(MiniGameScreen.countdowns[i] > 0)
                    {
                        fill = true;
                        // fade = 128 - countdown, so the box moves between its two colours as the
                        // countdown runs down and ends fully blended at 0.
                        int fade = 128 - MiniGameScreen.countdowns[i];
                        if(fade > 128)
                        {
                            fade = 128;
                        }
                        fillColor = ((76 + (fade * 85) / 128) << 16) + ((76 + (fade * 13) / 128) << 8) + (76 + (fade * 95) / 128);
                        gfx.setColor(fillColor);
                        int gray = 255 + (fade * -94) / 128;
                        color = (gray << 16) + ((255 + (fade * -68) / 128) << 8) + (255 + (fade * -41) / 128);
                    }
                    else
                    {
                        int stateVal = MiniGameScreen.laneStates[i];
                        if(stateVal == 2)
                        {
                            // Hit accuracy in four steps, 0 to 3: laneEnergy 255 gives 3 and 128
                            // gives 1, and each step shifts the fill colour by a third of its
                            // range.
                            int energy = 3 * MiniGameScreen.laneEnergy[i] / 255;
                            gfx.setColor(200 + (energy * -124) / 3, 217 + (energy * -43) / 3, 104 + (energy * 15) / 3);
                            fill = true;
                        }
                        else if(stateVal == 1)
                        {
                            gfx.setColor(155, 10, 119);
                            fill = true;
                        }
                        else if(stateVal == 3)
                        {
                            gfx.setColor(76, 174, 119);
                            fill = true;
                        }
                    }
                    if(fill)
                    {
                        gfx.fillRect(panelX + MiniGameScreen.targetX[i] - 4, meterY, 9, meterH);
                    }
                    gfx.setColor(color);
                    gfx.drawRect(panelX + MiniGameScreen.targetX[i] - 4, meterY, 9, meterH);
                    if((MiniGameScreen.laneStates[i] == 0) && (MiniGameScreen.laneStates[i] != 3))
                    {
                        MiniGameScreen.markerIcon.render(gfx, panelX + MiniGameScreen.targetX[i], meterY + (meterH >> 1));
                    }
                }
            }
            // Sweep marker at the folded sweep position inside the meter.
            int sweepPos = getSweepPosition();
            int sweepColor = MiniGameScreen.flashColor;
            if(MiniGameScreen.flashTicks > 0)
            {
                sweepColor = MiniGameScreen.flashColor;
                int nr = sweepColor >> 16 & 255;
                int ng = sweepColor >> 8 & 255;
                int nb = sweepColor & 255;
                // blend climbs from 0 to 400 as flashTicks runs out, so the marker fades linearly
                // from flashColor toward the components 0, 90 and 117. For example flashTicks 200
                // gives the halfway colour.
                int blend = 400 - MiniGameScreen.flashTicks;
                sweepColor = ((nr + (0 - nr) * blend / 400) << 16) + ((ng + (90 - ng) * blend / 400) << 8) + (nb + (117 - nb) * blend / 400);
            }
            int pulseW = 9;
            int pulseH = 12;
            // During the penalty the marker shrinks by a sine of the remaining penalty time scaled
            // by 4 / 1024, so it pulses until shakeTicks reaches 0.
            if(MiniGameScreen.shakeTicks > 0)
            {
                pulseW = 9 - (GameState.getSine(MiniGameScreen.shakeTicks * 128 / 1024) << 2 >> 10);
                pulseH = 9 - (GameState.getSine(MiniGameScreen.shakeTicks * 128 / 1024) << 2 >> 10);
            }
            int sweepY = meterY + (meterH >> 1);
            gfx.setColor(sweepColor);
            gfx.fillRect(panelX + sweepPos + 1 - (pulseW >> 1), sweepY - (pulseH >> 1) + 1, pulseW - 2, pulseH - 2);
            gfx.setColor(16777215);
            gfx.drawRect(panelX + sweepPos + 1 - (pulseW >> 1), sweepY - (pulseH >> 1) + 1, pulseW - 2, pulseH - 2);
            drawHud(gfx);
        }
        else if(MiniGameScreen.mode == 2)
        {
            int tileW = MiniGameScreen.tileSprite.getWidth();
            int tileH = MiniGameScreen.tileSprite.getHeight();
            int rows = MiniGameScreen.viewRows;
            int startRow = MiniGameScreen.viewStart;
            int origX = tileW - boardOffX;
            // Each text line is 2 * tileH tall. The panel holds rows + 1 lines, is centred
            // vertically and is moved up if it would reach within 45 px of the bottom.
            int origY = (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (-(rows + 2) / 2)) - boardOffY;
            int panelW = MiniGameScreen.screenWidth - (tileW << 1);
            int panelH = (((rows + 1) << 1) * tileH);
            int bottomLimit = (MiniGameScreen.screenHeight - 40) - 5;
            if((origY + panelH) > bottomLimit)
            {
                origY = bottomLimit - panelH;
            }
            gfx.drawRect(origX, origY, panelW, panelH);
            // Scrollbar only when lines are hidden. Each line gets panelH / wordCount + 1 px, and
            // the thumb is clamped to the panel; for example panelH 140, 7 lines and 6 visible
            // give 21 px per line, a 126 px thumb and a y of at most 14.
            if(rows < MiniGameScreen.wordCount)
            {
                int barTile = panelH / MiniGameScreen.wordCount + 1;
                int barH = rows * barTile;
                int barY = Math.min(startRow * barTile, panelH - barH);
                gfx.setColor(10586323);
                gfx.fillRect(origX + panelW, origY + barY, 3, barH);
                gfx.setColor(10599382);
                gfx.drawRect(origX + panelW, origY, 3, panelH);
            }
            int shadowL = 16;
            int shadowT = 88;
            int shadowR = 114;
            // After a guess the crosshair colour moves from the base 16, 88, 114 toward the right
            // or wrong target by feedbackTimer / 512. For example a wrong guess at 256 gives red
            // 16 + (237 * 256 >> 9) = 134.
            if(MiniGameScreen.feedbackTimer > 0)
            {
                int targetL = 68;
                int targetT = 155;
                int targetR = 149;
                if(MiniGameScreen.lastGuessWrong)
                {
                    targetL = 253;
                    targetT = 51;
                    targetR = 34;
                }
                shadowL = 16 + ((targetL - 16) * MiniGameScreen.feedbackTimer >> 9);
                shadowT = 88 + ((targetT - 88) * MiniGameScreen.feedbackTimer >> 9);
                shadowR = 114 + ((targetR - 114) * MiniGameScreen.feedbackTimer >> 9);
            }
            int strokeW = shadowL;
            int strokeH = shadowT - 67;
            int ringW = shadowR - 88;
            int rightEdge = origX + panelW;
            int bottomEdge = origY + panelH;
            boolean strokeNeeded = false;
            int side = tileW;
            // gradient crosshair around the animated cursor position
            for(int ring=0; ring<side; ring++)
            {
                // Each ring's colour ramps from 0, 67, 88 at the outermost ring toward the centre
                // colour as ring grows. The four lines of a ring sit side - ring px above, below,
                // left and right of the tween position and are drawn only strictly inside the
                // panel.
                gfx.setColor((strokeW * ring / tileW << 16) + ((strokeH * ring / tileW + 67) << 8) + (ringW * ring / tileW + 88));
                int cy = MiniGameScreen.animY - side;
                cy += ring;
                int relY = cy - boardOffY;
                if((relY > origY) && (relY < bottomEdge))
                {
                    gfx.drawLine(origX + 1, relY, origX + panelW - 1, relY);
                }
                cy = MiniGameScreen.animY + side;
                cy -= ring;
                int relY2 = cy - boardOffY;
                if((relY2 > origY) && (relY2 < bottomEdge))
                {
                    gfx.drawLine(origX + 1, relY2, origX + panelW - 1, relY2);
                }
                cy = MiniGameScreen.animX - side;
                cy += ring;
                int relX = cy - boardOffX;
                if((relX > origX) && (relX < rightEdge))
                {
                    gfx.drawLine(relX, origY + 1, relX, origY + panelH - 1);
                }
                cy = MiniGameScreen.animX + side;
                cy -= ring;
                int relX2 = cy - boardOffX;
                if((relX2 > origX) && (relX2 < rightEdge))
                {
                    gfx.drawLine(relX2, origY + 1, relX2, origY + panelH - 1);
                }
            }
            // The centre lines through the tween position use the full feedback colour.
            gfx.setColor((shadowL << 16) + (shadowT << 8) + shadowR);
            int cy = MiniGameScreen.animY;
            int drawY = cy - boardOffY;
            if((drawY > origY) && (drawY < bottomEdge))
            {
                gfx.drawLine(origX + 1, drawY, origX + panelW - 1, drawY);
            }
            cy = MiniGameScreen.animX;
            int drawX = cy - boardOffX;
            if((drawX > origX) && (drawX < rightEdge))
            {
                gfx.drawLine(drawX, origY + 1, drawX, origY + panelH - 1);
            }
            // The clip keeps glyphs of lines scrolled partly out of view inside the panel.
            gfx.setClip(origX, origY, panelW, panelH);
            // drawTop scrolls the text by 2 * tileH per line above viewStart, so the first visible
            // line always lands at the same y. For example height 320, tileH 16 and rows 4 put it
            // at 160 + 32 * (v - 2) - 32 * v = 96 for any viewStart v.
            int drawTop = boardOffY + ((tileH << 1) * MiniGameScreen.viewStart);
            char selLetter = MiniGameScreen.phrase.charAt(MiniGameScreen.cursorIndex);
            boolean finished = false;
            int glyphIndex = 0;
            int row = MiniGameScreen.viewStart;
            // Skips the glyph indices of lines above the window, so glyphIndex matches the phrase
            // position.
            for(int r=0; r<row; r++)
            {
                glyphIndex += MiniGameScreen.wordLengths[r];
            }
            while(!finished)
            {
                for(int col=0; col<MiniGameScreen.wordLengths[row]; col++)
                {
                    boolean shouldDrawShadow = false;
                    int px;
                    int py;
                    if(MiniGameScreen.hiddenLetters[glyphIndex])
                    {
                        // While a letter is picked, every hidden tile with the cursor's character
                        // shows currentLetter centred in the cell instead of its tile, previewing
                        // the guess everywhere it would land.
                        if(MiniGameScreen.letterPicked && (selLetter == MiniGameScreen.phrase.charAt(glyphIndex)))
                        {
                            px = tileW * (col + 2);
                            px += (tileW - MiniGameScreen.textFont.charWidth(MiniGameScreen.currentLetter) >> 1) - boardOffX;
                            py = (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows >> 1)));
                            py += (tileH - MiniGameScreen.textFont.getHeight() >> 1) - drawTop;
                            MiniGameScreen.textFont.drawChar(gfx, MiniGameScreen.currentLetter, px, py, 20);
                        }
                        else
                        {
                            MiniGameScreen.tileSprite.setFrame(MiniGameScreen.letterSlot[glyphIndex]);
                            MiniGameScreen.tileSprite.render(gfx, tileW * (col + 2) - boardOffX, (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows / 2))) - drawTop);
                        }
                    }
                    else if(MiniGameScreen.guessedFlags[glyphIndex])
                    {
                        shouldDrawShadow = true;
                        px = tileW * (col + 2);
                        px += (tileW - MiniGameScreen.textFont.charWidth(MiniGameScreen.phrase.charAt(glyphIndex)) >> 1) - boardOffX;
                        py = (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows >> 1)));
                        py += (tileH - MiniGameScreen.textFont.getHeight() >> 1) - drawTop;
                        // Outside the stage-6 dialog each draw takes a fresh random letter from
                        // the shared seed; during it a fixed alphabet letter chosen by position is
                        // shown.
                        char font = (char) ((GameState.mode != 1 || GameState.subState != 6) ? randomLetter()
                                : MiniGameScreen.alphabet.charAt(glyphIndex%MiniGameScreen.alphabetLength));
                        MiniGameScreen.textFont.drawChar(gfx, font, px, py, 20);
                    }
                    else
                    {
                        px = tileW * (col + 2);
                        px += (tileW - MiniGameScreen.textFont.charWidth(MiniGameScreen.phrase.charAt(glyphIndex)) >> 1) - boardOffX;
                        py = (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows >> 1)));
                        py += (tileH - MiniGameScreen.textFont.getHeight()) / 2 - drawTop;
                        MiniGameScreen.textFont.drawChar(gfx, MiniGameScreen.phrase.charAt(glyphIndex), px, py, 20);
                    }
                    // Once more than 200 ms have passed, the first still-flagged position in the
                    // whole phrase settles and the clock restarts, so revealed letters settle left
                    // to right, one each 200 ms. The flag at this glyph ensures the scan finds
                    // one.
                    if(shouldDrawShadow && (MiniGameScreen.hintTimer > 200))
                    {
                        boolean backup = true;
                        int j = 0;
                        while(backup)
                        {
                            if(MiniGameScreen.guessedFlags[j])
                            {
                                MiniGameScreen.guessedFlags[j] = false;
                                backup = false;
                                MiniGameScreen.hintTimer = 0;
                            }
                            ++j;
                        }
                    }
                    if(glyphIndex == MiniGameScreen.cursorIndex)
                    {
                        // When the cursor's tile centre differs from the tween target, a new 500
                        // ms tween starts from wherever the crosshair is now.
                        if((MiniGameScreen.animTargetX != (tileW * (col + 2) + (tileW >> 1))) || (MiniGameScreen.animTargetY != (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows >> 1))) + (tileH >> 1)))
                        {
                            MiniGameScreen.animFromX = MiniGameScreen.animX;
                            MiniGameScreen.animFromY = MiniGameScreen.animY;
                            MiniGameScreen.animProgress = 0;
                            MiniGameScreen.animTargetX = tileW * (col + 2) + (tileW >> 1);
                            MiniGameScreen.animTargetY = (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows >> 1))) + (tileH >> 1);
                        }
                        // The blinking underline shows while elapsedTicks % 400 is above 200.
                        // After a wrong guess pickedAt hides it until elapsedTicks passes pickedAt
                        // + 300, then clears.
                        if(!MiniGameScreen.letterPicked)
                        {
                            if(MiniGameScreen.pickedAt == 0)
                            {
                                gfx.setColor(16777215);
                                int blinkPhase = MiniGameScreen.elapsedTicks % 400 - 200;
                                if(blinkPhase > 0)
                                {
                                    int cursorX = tileW * (col + 2) - 1 - boardOffX;
                                    int cursorY = (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows >> 1))) - 1 + tileH + 2 - drawTop;
                                    gfx.drawLine(cursorX, cursorY, tileW * (col + 2) - 1 + tileW + 2 - boardOffX, (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows >> 1))) - 1 + tileH + 2 - drawTop);
                                }
                            }
                            else if(MiniGameScreen.elapsedTicks > (MiniGameScreen.pickedAt + 300))
                            {
                                MiniGameScreen.pickedAt = 0;
                            }
                        }
                    }
                    ++glyphIndex;
                }
                ++row;
                if(row == Math.min(startRow + rows, MiniGameScreen.wordCount))
                {
                    finished = true;
                }
            }
            // Second pass draws selection overlays on top of all glyphs, walking the same lines
            // from the same first index.
            finished = false;
            glyphIndex = 0;
            row = MiniGameScreen.viewStart;
            for(int r=0; r<row; r++)
            {
                glyphIndex += MiniGameScreen.wordLengths[r];
            }
            // One more pixel in drawTop moves the overlays 1 px up against the glyphs.
            drawTop += 1;
            while(!finished)
            {
                for(int col=0; col<MiniGameScreen.wordLengths[row]; col++)
                {
                    if(glyphIndex == MiniGameScreen.cursorIndex)
                    {
                        if((glyphIndex == MiniGameScreen.cursorIndex) && MiniGameScreen.letterPicked)
                        {
                            // While a letter is picked, the cursor tile gets the animated
                            // selection sprite, which update advances.
                            MiniGameScreen.selectedSprite.render(gfx, tileW * (col + 2) - boardOffX, (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows >> 1))) - drawTop);
                        }
                    }
                    else if(MiniGameScreen.hiddenLetters[glyphIndex] && MiniGameScreen.letterPicked && (selLetter == MiniGameScreen.phrase.charAt(glyphIndex)))
                    {
                        // Other hidden tiles with the same character get a marker, showing every
                        // position the guess will fill.
                        MiniGameScreen.sameLetterSprite.render(gfx, tileW * (col + 2) - boardOffX, (MiniGameScreen.screenHeight >> 1) + ((tileH << 1) * (row - (rows >> 1))) - drawTop);
                    }
                    ++glyphIndex;
                }
                ++row;
                if(row == Math.min(startRow + rows, MiniGameScreen.wordCount))
                {
                    finished = true;
                }
            }
            // Restores the full-screen clip for the HUD and the overlays.
            gfx.setClip(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
            drawHud(gfx);
        }
        // The GameState overlay is drawn last and is not shifted by the slide offset.
        if(GameState.mode == 1)
        {
            GameState.paintDialog(g);
        }
        else if(GameState.mode == 4)
        {
            GameState.paintClock(g, MiniGameScreen.screenHeight >> 1, true);
        }
        else if(GameState.mode == 2)
        {
            GameState.paintFailMessage(g);
        }
    }

    /**
     * Draws timeLeft as centiseconds, in five digits with frame 10 between the third and fourth,
     * then the seconds icon, 40 px above the bottom. For example 60000 ms is 6000 centiseconds and
     * shows 0 6 0, separator, 0 0. At zero or below it blinks all zeros, visible while
     * elapsedTicks % 400 is above 200.
     */
    private static final void drawHud(Graphics g)
    {
        int hudY = (MiniGameScreen.screenHeight - 40);
        int hudX = 10;
        if(MiniGameScreen.timeLeft > 0)
        {
            for(int i=10000; i>0; i/=10)
            {
                // Digit at place i of the centisecond value; for example 6000 with i = 1000 gives
                // 6000 % 10000 / 1000 = 6.
                MiniGameScreen.digitIcon.setFrame(MiniGameScreen.timeLeft / 10 % (10*i) / i);
                MiniGameScreen.digitIcon.render(g, hudX, hudY);
                hudX += MiniGameScreen.digitIcon.getWidth();
                if(i == 100)
                {
                    MiniGameScreen.digitIcon.setFrame(10);
                    MiniGameScreen.digitIcon.render(g, hudX, hudY);
                    hudX += MiniGameScreen.digitIcon.getWidth();
                }
            }
            MiniGameScreen.secondsIcon.render(g, hudX, hudY);
        }
        else if((MiniGameScreen.elapsedTicks % 400) > 200)
        {
            for(int i=10000; i>0; i/=10)
            {
                MiniGameScreen.digitIcon.setFrame(0);
                MiniGameScreen.digitIcon.render(g, hudX, hudY);
                hudX += MiniGameScreen.digitIcon.getWidth();
                if(i == 100)
                {
                    MiniGameScreen.digitIcon.setFrame(10);
                    MiniGameScreen.digitIcon.render(g, hudX, hudY);
                    hudX += MiniGameScreen.digitIcon.getWidth();
                }
            }
            MiniGameScreen.secondsIcon.render(g, hudX, hudY);
        }
    }

    /**
     * Advances everything by dt milliseconds and returns actionCode. Game logic runs only while
     * GameState.mode is not 1 (dialog script), 4 (clock) or 2 (fail message); those modes instead
     * tick their own overlay further down. The countdown drops only during play, and not while the
     * board is solved or the meter is paused.
     */
    public static final int update(int dt)
    {
        MiniGameScreen.elapsedTotal += dt;
        if((GameState.mode != 1) || (GameState.subState != 6))
        {
            // Scaled by screen height so bands and blinks keep pace with the layout; for example a
            // 320 px screen gains 320 / 208 ticks per ms. It stands still during the stage-6
            // dialog.
            MiniGameScreen.elapsedTicks += dt * Display2.getScreenHeight() / 208;
        }
        boolean playing = (GameState.mode != 1) && (GameState.mode != 4) && (GameState.mode != 2);
        if(!playing)
        {
        }
        else if(MiniGameScreen.mode == 0)
        {
            int step = dt;
            // Board keys act only while the player can act. Each handled bit is cleared, so one
            // press moves or rotates once, and any key resets the idle warning and skips the
            // countdown animation.
            if((MiniGameScreen.keyMask != 0) && !isWaiting())
            {
                MiniGameScreen.warnTicks = 0;
                MiniGameScreen.countdown.advance(5000);
                if((MiniGameScreen.keyMask & 0x1) != 0)
                {
                    --MiniGameScreen.playerCol;
                    if(MiniGameScreen.playerCol < 0)
                    {
                        MiniGameScreen.playerCol = 0;
                    }
                    // The cursor may not rest on the inlet cell, so a move onto it is pushed back;
                    // for example in hard mode moving up at column 0 from row 1 stays on row 1.
                    if((MiniGameScreen.playerCol == 0) && (MiniGameScreen.playerRow == MiniGameScreen.exitRow))
                    {
                        MiniGameScreen.playerCol = 1;
                    }
                    MiniGameScreen.keyMask &= -2;
                }
                if((MiniGameScreen.keyMask & 0x2) != 0)
                {
                    ++MiniGameScreen.playerCol;
                    if(MiniGameScreen.playerCol > 5)
                    {
                        MiniGameScreen.playerCol = 5;
                    }
                    if((MiniGameScreen.playerCol == 0) && (MiniGameScreen.playerRow == MiniGameScreen.exitRow))
                    {
                        MiniGameScreen.playerCol = -1;
                    }
                    MiniGameScreen.keyMask &= -3;
                }
                if((MiniGameScreen.keyMask & 0x4) != 0)
                {
                    --MiniGameScreen.playerRow;
                    if(MiniGameScreen.playerRow < 0)
                    {
                        MiniGameScreen.playerRow = 0;
                    }
                    if((MiniGameScreen.playerCol == 0) && (MiniGameScreen.playerRow == MiniGameScreen.exitRow))
                    {
                        MiniGameScreen.playerRow = MiniGameScreen.exitRow + 1;
                    }
                    MiniGameScreen.keyMask &= -5;
                }
                if((MiniGameScreen.keyMask & 0x8) != 0)
                {
                    ++MiniGameScreen.playerRow;
                    if(MiniGameScreen.playerRow > 5)
                    {
                        MiniGameScreen.playerRow = 5;
                    }
                    if((MiniGameScreen.playerCol == 0) && (MiniGameScreen.playerRow == MiniGameScreen.exitRow))
                    {
                        MiniGameScreen.playerRow = MiniGameScreen.exitRow - 1;
                    }
                    MiniGameScreen.keyMask &= -9;
                }
                if((MiniGameScreen.keyMask & 0x10) != 0)
                {
                    // Select rotates the cursor's piece only if the running flow has not reached
                    // it and it is not the inlet cell. Corners cycle 2, 3, 4, 5, 2, straights
                    // toggle between 0 and 1, and the countdown animation restarts at frame 0.
                    if((MiniGameScreen.visited[MiniGameScreen.playerRow][MiniGameScreen.playerCol] == false) && ((MiniGameScreen.playerCol != 0) || (MiniGameScreen.playerRow != MiniGameScreen.exitRow)))
                    {
                        if(MiniGameScreen.board[MiniGameScreen.playerRow][MiniGameScreen.playerCol] > 1)
                        {
                            ++MiniGameScreen.board[MiniGameScreen.playerRow][MiniGameScreen.playerCol];
                            if(MiniGameScreen.board[MiniGameScreen.playerRow][MiniGameScreen.playerCol] > 5)
                            {
                                MiniGameScreen.board[MiniGameScreen.playerRow][MiniGameScreen.playerCol] = 2;
                            }
                        }
                        else if(MiniGameScreen.board[MiniGameScreen.playerRow][MiniGameScreen.playerCol] == 1)
                        {
                            MiniGameScreen.board[MiniGameScreen.playerRow][MiniGameScreen.playerCol] = 0;
                        }
                        else
                        {
                            MiniGameScreen.board[MiniGameScreen.playerRow][MiniGameScreen.playerCol] = 1;
                        }
                        MiniGameScreen.countdown.setFrame(0);
                    }
                    // Every select, whether it rotated or not, traces the flow from the inlet.
                    // Reaching the goal sets solved, which stops the clock and starts the
                    // animation; resetPath then keeps the reach in previousVisited for paint.
                    boolean advancing = true;
                    while(advancing)
                    {
                        advancing = advancePath();
                        if((MiniGameScreen.pathCol == 6) && (MiniGameScreen.pathRow == 0))
                        {
                            MiniGameScreen.solved = true;
                            advancing = false;
                        }
                    }
                    resetPath();
                    MiniGameScreen.keyMask &= -17;
                }
            }
            // Idle time past 1.5 s animates the warning sprite that paint draws over the cursor.
            if((MiniGameScreen.warnTicks += step) > 1500)
            {
                MiniGameScreen.warningSprite.advance(step);
            }
            MiniGameScreen.countdown.advance(step);
            // Once isWaiting is true the flow steps one cell every 100 ms. A false step ends it,
            // and that includes stepping off column 5 onto the goal, so both flags may be set;
            // paint tells success from failure by the head position.
            if(isWaiting())
            {
                if((MiniGameScreen.stallTicks += step) > 100)
                {
                    MiniGameScreen.stallTicks = 0;
                    if(advancePath() == false)
                    {
                        MiniGameScreen.pathFinished = true;
                        MiniGameScreen.roundOver = true;
                    }
                    if((MiniGameScreen.pathCol == 6) && (MiniGameScreen.pathRow == 0))
                    {
                        MiniGameScreen.pathFinished = true;
                    }
                }
            }
        }
        else if(MiniGameScreen.mode == 1)
        {
            int step = dt;
            // Out of time in the meter game: the fail message takes over and playing is false from
            // the next update on.
            if(MiniGameScreen.timeLeft <= 0)
            {
                MiniGameScreen.roundOver = true;
                GameState.mode = 2;
                Achievements.hitCounts[11]++;
                MiniGameScreen.refreshSoftKeys();
                MiniGameScreen.needsRestart = false;
            }
            // Checked before this update's scoring, so the win is seen one update after the last
            // lane fills.
            boolean allFull = true;
            for(int i=0; i<MiniGameScreen.laneHealth.length; i++)
            {
                if(MiniGameScreen.laneHealth[i] < 1024)
                {
                    allFull = false;
                }
            }
            MiniGameScreen.pauseTimer += step;
            // Ends the pause after a bounce once more than 512 ms have passed, and restarts the
            // clock and the marker.
            if((MiniGameScreen.rollPhase == 1) && (MiniGameScreen.pauseTimer > 512))
            {
                MiniGameScreen.rollPhase = 0;
                MiniGameScreen.pauseTimer += step;
                MiniGameScreen.frozen = false;
            }
            // Select is counted only when no pause and no penalty is running; the whole mask is
            // cleared anyway, so a press during either is lost.
            if((MiniGameScreen.keyMask & 0x10) != 0)
            {
                if((MiniGameScreen.rollPhase != 1) && (MiniGameScreen.shakeTicks <= 0))
                {
                    int pos = getSweepPosition();
                    MiniGameScreen.gotHit = false;
                    for(int i=0; i<5; i++)
                    {
                        if(MiniGameScreen.laneActive[i] && (MiniGameScreen.laneHealth[i] < 1024) && (MiniGameScreen.laneStates[i] == 0))
                        {
                            // Tolerance is track width / 20; for example 160 px gives 8, so a hit
                            // needs |pos - target| < 8 and earns 255 - dist * 255 / 8, which is
                            // 255 at distance 0 and 128 at distance 4.
                            int tol = MiniGameScreen.trackSprite.getWidth() * 10 / 200;
                            if((pos > (MiniGameScreen.targetX[i] - tol)) && (pos < (MiniGameScreen.targetX[i] + tol)))
                            {
                                MiniGameScreen.flashSprites[0].setFrame(0);
                                MiniGameScreen.hitPending = true;
                                MiniGameScreen.hitIndex = i;
                                MiniGameScreen.laneStates[i] = 2;
                                int dist;
                                if((dist = pos - MiniGameScreen.targetX[i]) < 0)
                                {
                                    dist = -dist;
                                }
                                MiniGameScreen.laneEnergy[i] = 255 - (dist * 255 / tol);
                                MiniGameScreen.gotHit = true;
                                // Only the first lane in range takes the press, even if targets
                                // overlap.
                                break;
                            }
                        }
                    }
                    // Every counted press flashes the marker: one colour for a hit, another for an
                    // empty press.
                    MiniGameScreen.flashTicks = 400;
                    if(MiniGameScreen.gotHit)
                    {
                        MiniGameScreen.flashColor = 6347926;
                    }
                    else
                    {
                        // A press that hits no target also clears flawless and shakes the marker for
                        // 1024 ms, which blocks further presses.
                        MiniGameScreen.flawless = false;
                        MiniGameScreen.shakeTicks = 1024;
                        MiniGameScreen.flashColor = 13998252;
                    }
                }
                MiniGameScreen.keyMask = 0;
            }
            // Wins once every one of the five lanes is full. Nothing here stops a repeat, so
            // leaving play relies on what finishLevel starts in GameState.
            if(allFull)
            {
                MiniGameScreen.roundOver = true;
                MiniGameScreen.needsRestart = true;
                MiniGameScreen.finishLevel();
            }
            // The penalty and the flash count down by dt and stop at 0; the flash then returns the
            // marker to its base colour.
            if(MiniGameScreen.shakeTicks > 0)
            {
                if((MiniGameScreen.shakeTicks -= step) <= 0)
                {
                    MiniGameScreen.shakeTicks = 0;
                }
            }
            if(MiniGameScreen.flashTicks > 0)
            {
                if((MiniGameScreen.flashTicks -= step) <= 0)
                {
                    MiniGameScreen.flashTicks = 0;
                    MiniGameScreen.flashColor = 23157;
                }
            }
            // The marker moves only while no pause and no penalty is running.
            if((MiniGameScreen.rollPhase == 0) && (MiniGameScreen.shakeTicks <= 0))
            {
                int delta = step;
                MiniGameScreen.wrapped = false;
                // the marker sweeps 0..1024 and back; it bounces at each end
                int prevLevel = MiniGameScreen.distance >> 8;
                // For example speed 100 and dt 50 add 5000, about 19.5 of the 1024 steps of one
                // leg, so a leg takes about 2.6 s.
                int level = (MiniGameScreen.distance += MiniGameScreen.speed * delta) >> 8;
                // Crossing 1024 clamps to the far end and counts as a bounce; passing 2048
                // restarts at 0 and is also a bounce.
                if((prevLevel < 1024) && (level >= 1024))
                {
                    MiniGameScreen.distance = 256 * 1024;
                    MiniGameScreen.wrapped = true;
                }
                else if(level > 2048)
                {
                    MiniGameScreen.distance = 0;
                    MiniGameScreen.wrapped = true;
                }
                MiniGameScreen.passedMid = MiniGameScreen.distance > (256 * 1024);
                // At each bounce every lane is scored: hits grow the bar, misses on active
                // unfilled lanes shrink it. Energy is cleared and every state except 3 returns to
                // pending.
                if(MiniGameScreen.wrapped)
                {
                    for(int i=0; i<5; i++)
                    {
                        if(MiniGameScreen.laneStates[i] == 2)
                        {
                            // Growth is 50 + 150 * energy / 255, capped at 1024; for example
                            // energy 255 adds 200 and energy 0 adds 50.
                            MiniGameScreen.laneHealth[i] += 50 + (150 * MiniGameScreen.laneEnergy[i]) / 255;
                            if(MiniGameScreen.laneHealth[i] > 1024)
                            {
                                MiniGameScreen.laneHealth[i] = 1024;
                            }
                        }
                        else if(MiniGameScreen.laneActive[i] && (MiniGameScreen.laneStates[i] == 1) && (MiniGameScreen.laneHealth[i] < 1024))
                        {
                            // A missed active lane loses 40, never dropping below 0.
                            MiniGameScreen.laneHealth[i] -= 40;
                            if(MiniGameScreen.laneHealth[i] < 0)
                            {
                                MiniGameScreen.laneHealth[i] = 0;
                            }
                        }
                        MiniGameScreen.laneEnergy[i] = 0;
                        if(MiniGameScreen.laneStates[i] != 3)
                        {
                            MiniGameScreen.laneStates[i] = 0;
                        }
                    }
                    // Each bounce raises speed by 5, up to 135, unless time slot 1 fixed it.
                    if(MiniGameScreen.speedUpEnabled && ((MiniGameScreen.speed += 5) > 135))
                    {
                        MiniGameScreen.speed = 135;
                    }
                    // Activates the pick-th inactive lane, counting pick down past each inactive
                    // lane; for example inactive lanes 0, 1, 2 and 4 with pick 1 activate lane 1.
                    // With no lane inactive, randomBelow(0) is 0 and the loop activates nothing.
                    int pick = 0;
                    int inactive = 0;
                    for(int i=0; i<5; i++)
                    {
                        if(!MiniGameScreen.laneActive[i])
                        {
                            ++inactive;
                        }
                    }
                    pick = randomBelow(inactive);
                    for(int i=0; i<5; i++)
                    {
                        if((pick == 0) && !MiniGameScreen.laneActive[i])
                        {
                            MiniGameScreen.laneActive[i] = true;
                            break;
                        }
                        if(!MiniGameScreen.laneActive[i])
                        {
                            --pick;
                        }
                    }
                    // Starts the post-bounce pause: the marker halts, presses are ignored and the
                    // clock stops.
                    MiniGameScreen.rollPhase = 1;
                    MiniGameScreen.pauseTimer = 0;
                    MiniGameScreen.frozen = true;
                }
                else
                {
                    // Between bounces, lanes the marker has passed by more than the tolerance
                    // become missed. Heading right that means beyond target + tol; heading back it
                    // means below target - tol.
                    int sweepPos = getSweepPosition();
                    if(MiniGameScreen.passedMid)
                    {
                        for(int i=4; i>=0; i--)
                        {
                            if((MiniGameScreen.laneStates[i] == 0) && (sweepPos < (MiniGameScreen.targetX[i] - MiniGameScreen.trackSprite.getWidth() * 10 / 200)))
                            {
                                MiniGameScreen.laneStates[i] = 1;
                                if(MiniGameScreen.laneActive[i] && (MiniGameScreen.laneHealth[i] < 1024))
                                {
                                    // Any miss on a lane still in play clears flawless. finishLevel
                                    // grants achievement 49 only while flawless is still true.
                                    MiniGameScreen.flawless = false;
                                    MiniGameScreen.missedLane = i;
                                    MiniGameScreen.flashSprites[1].setFrame(0);
                                }
                            }
                        }
                    }
                    else
                    {
                        for(int i=0; i<5; i++)
                        {
                            if((MiniGameScreen.laneStates[i] == 0) && (sweepPos > (MiniGameScreen.targetX[i] + MiniGameScreen.trackSprite.getWidth() * 10 / 200)))
                            {
                                MiniGameScreen.laneStates[i] = 1;
                                if(MiniGameScreen.laneActive[i] && (MiniGameScreen.laneHealth[i] < 1024))
                                {
                                    MiniGameScreen.flawless = false;
                                    MiniGameScreen.missedLane = i;
                                    MiniGameScreen.flashSprites[1].setFrame(0);
                                }
                            }
                        }
                    }
                }
            }
            // Flash animations run for their full length and then clear their markers.
            if(MiniGameScreen.hitPending)
            {
                MiniGameScreen.flashSprites[0].advance(step);
                if(MiniGameScreen.flashSprites[0].isFinished())
                {
                    MiniGameScreen.hitPending = false;
                }
            }
            if(MiniGameScreen.missedLane != -1)
            {
                MiniGameScreen.flashSprites[1].advance(step);
                if(MiniGameScreen.flashSprites[1].isFinished())
                {
                    MiniGameScreen.missedLane = -1;
                }
            }
            // Lane countdowns drop by dt and stop at 0.
            for(int i=0; i<5; i++)
            {
                if(MiniGameScreen.countdowns[i] > 0)
                {
                    if((MiniGameScreen.countdowns[i] -= step) < 0)
                    {
                        MiniGameScreen.countdowns[i] = 0;
                    }
                }
            }
        }
        else if(MiniGameScreen.mode == 2)
        {
            int step = dt;
            // Out of time in the word game: same switch to the fail message as in the meter game.
            if(MiniGameScreen.timeLeft <= 0)
            {
                MiniGameScreen.roundOver = true;
                GameState.mode = 2;
                Achievements.hitCounts[11]++;
                MiniGameScreen.refreshSoftKeys();
                MiniGameScreen.needsRestart = false;
            }
            // A change in the mask fires an action for every bit held now, including bits held
            // before the change, and restarts the repeat timing.
            if(MiniGameScreen.keyMask != MiniGameScreen.lastKeyMask)
            {
                if((MiniGameScreen.keyMask & 1) != 0)
                {
                    MiniGameScreen.handleAction(0);
                }
                if((MiniGameScreen.keyMask & 2) != 0)
                {
                    MiniGameScreen.handleAction(1);
                }
                if((MiniGameScreen.keyMask & 4) != 0)
                {
                    MiniGameScreen.handleAction(2);
                }
                if((MiniGameScreen.keyMask & 8) != 0)
                {
                    MiniGameScreen.handleAction(3);
                }
                if((MiniGameScreen.keyMask & 16) != 0)
                {
                    MiniGameScreen.handleAction(4);
                }
                MiniGameScreen.holdTicks = 0;
                MiniGameScreen.repeating = false;
                MiniGameScreen.lastKeyMask = MiniGameScreen.keyMask;
            }
            else if(MiniGameScreen.keyMask != 0)
            {
                // key repeat: first after 500 ms, then every 150 ms
                if(((MiniGameScreen.repeating == false) && ((MiniGameScreen.holdTicks += step) > 500)) || ((MiniGameScreen.repeating == true) && ((MiniGameScreen.holdTicks += step) > 150)))
                {
                    // Repeats act on every held bit at once, like the first press.
                    MiniGameScreen.repeating = true;
                    MiniGameScreen.holdTicks = 0;
                    if((MiniGameScreen.keyMask & 1) != 0)
                    {
                        MiniGameScreen.handleAction(0);
                    }
                    if((MiniGameScreen.keyMask & 2) != 0)
                    {
                        MiniGameScreen.handleAction(1);
                    }
                    if((MiniGameScreen.keyMask & 4) != 0)
                    {
                        MiniGameScreen.handleAction(2);
                    }
                    if((MiniGameScreen.keyMask & 8) != 0)
                    {
                        MiniGameScreen.handleAction(3);
                    }
                    if((MiniGameScreen.keyMask & 16) != 0)
                    {
                        MiniGameScreen.handleAction(4);
                    }
                }
            }
            // Feedback colour fades back to the base over 512 ms.
            if(MiniGameScreen.feedbackTimer > 0)
            {
                if((MiniGameScreen.feedbackTimer -= step) <= 0)
                {
                    MiniGameScreen.feedbackTimer = 0;
                }
            }
            // Once no position is still flagged, settling ends; if the cursor sits on a revealed
            // position it moves forward to a hidden one.
            if(MiniGameScreen.hintTimer >= 0)
            {
                MiniGameScreen.hintTimer += step;
                boolean allGuessed = true;
                for(int i=0; i<MiniGameScreen.guessedFlags.length; i++)
                {
                    if(MiniGameScreen.guessedFlags[i])
                    {
                        allGuessed = false;
                    }
                }
                if(allGuessed)
                {
                    // Needed because a reveal can uncover the position under the cursor, and
                    // select there would only move on.
                    if(!MiniGameScreen.hiddenLetters[MiniGameScreen.cursorIndex])
                    {
                        MiniGameScreen.moveCursor(0);
                    }
                    MiniGameScreen.hintTimer = -1;
                }
            }
            // The selection sprite animates only while a letter is picked.
            if(MiniGameScreen.letterPicked)
            {
                MiniGameScreen.selectedSprite.advance(step);
            }
            // Linear tween over 500 ms; for example from x 0 to 100 gives 50 at progress 250. Past
            // 500 it snaps to the target and animFrom equals it, which stops further steps until
            // paint sets a new target.
            if((MiniGameScreen.animFromX != MiniGameScreen.animTargetX) || (MiniGameScreen.animFromY != MiniGameScreen.animTargetY))
            {
                MiniGameScreen.animProgress += step;
                MiniGameScreen.animX = (((MiniGameScreen.animTargetX - MiniGameScreen.animFromX) * MiniGameScreen.animProgress) / 500) + MiniGameScreen.animFromX;
                MiniGameScreen.animY = (((MiniGameScreen.animTargetY - MiniGameScreen.animFromY) * MiniGameScreen.animProgress) / 500) + MiniGameScreen.animFromY;
                if(MiniGameScreen.animProgress > 500)
                {
                    MiniGameScreen.animFromX = (MiniGameScreen.animX = MiniGameScreen.animTargetX);
                    MiniGameScreen.animFromY = (MiniGameScreen.animY = MiniGameScreen.animTargetY);
                }
            }
        }
        // Countdown for all modes: it stops at zero, while a board is solved and while the meter
        // pauses.
        if(playing && (MiniGameScreen.timeLeft > 0) && ((MiniGameScreen.mode != 0) || (MiniGameScreen.solved == false)) && (MiniGameScreen.frozen == false))
        {
            MiniGameScreen.timeLeft -= dt;
        }
        if(GameState.mode == 1)
        {
            // When the script ends, the soft keys are set again for whatever GameState.mode it
            // left.
            if(GameState.updateScript(dt))
            {
                MiniGameScreen.refreshSoftKeys();
            }
        }
        else if(GameState.mode == 4)
        {
            // Any clock result other than 1000 frees this game's resources at once and goes back
            // to the caller through the return value.
            if((MiniGameScreen.actionCode = GameState.advanceClock(dt)) != 1000)
            {
                MiniGameScreen.release();
            }
        }
        else if(GameState.mode == 2)
        {
            GameState.updateFailMessage(dt);
        }
        // Test keys: '#' finishes the game through finishLevel once; '*' keeps timeLeft at 99999
        // on every update from then on.
        if(GameState.testKeys)
        {
            if(MiniGameScreen.hashPressed)
            {
                MiniGameScreen.roundOver = true;
                MiniGameScreen.needsRestart = true;
                MiniGameScreen.hashPressed = false;
                MiniGameScreen.finishLevel();
            }
            if(MiniGameScreen.starPressed)
            {
                MiniGameScreen.timeLeft = 99999;
            }
        }
        return MiniGameScreen.actionCode;
    }

    /**
     * Records one key event. state 0 is a press and 1 a release, which set and clear keyMask bits
     * for update to use; state 3 carries a soft key id matching those refreshSoftKeys registers.
     * Other results go to actionCode.
     */
    public static final void onKey(int key, int state)
    {
        MiniGameScreen.actionCode = 1000;
        // Codes become characters, so keys '4', '6', '2', '8' and '5' (52, 54, 50, 56, 53) map to
        // mask bits 1, 2, 4, 8 and 16 below.
        int ga = Display2.toKeyChar(key);
        if(GameState.testKeys && (state == 0))
        {
            switch(ga)
            {
            // '#' and '*' act only while GameState.testKeys. '#' completes the mini-game at once
            // and '*' refills the timer.
            case 35:
                MiniGameScreen.hashPressed = true;
                break;
            case 42:
                MiniGameScreen.starPressed = true;
                break;
            }
        }
        // During a dialog script every key goes to GameState, and its resulting action replaces
        // actionCode.
        if(GameState.mode == 1)
        {
            GameState.handleScriptKey(key, state);
            MiniGameScreen.actionCode = GameState.scriptAction;
            GameState.scriptAction = 1000;
            return;
        }
        // Keys are ignored while the clock overlay runs.
        if(GameState.mode == 4)
        {
            return;
        }
        if(GameState.mode == 2)
        {
            // Keys on the message screen are accepted only once GameState.failTime has reached 1500.
            if(GameState.failTime == 1500)
            {
                // On the fail screen, soft key 23 or '5' returns 1004; soft key 13 returns 33 in
                // double-speed play and Board.ACTION_QUIT otherwise.
                if(((state == 3) && (key == 23)) || ((state == 0) && (ga == 53)))
                {
                    MiniGameScreen.actionCode = 1004;
                }
                if((state == 3) && (key == 13))
                {
                    if(GameState.isDoubleSpeed)
                    {
                        MiniGameScreen.actionCode = 33;
                    }
                    else
                    {
                        MiniGameScreen.actionCode = Board.ACTION_QUIT;
                    }
                }
            }
            return;
        }
        // Soft key 9, the one registered outside the fail screen, returns 1001.
        if(state == 3)
        {
            if(key == 9)
            {
                MiniGameScreen.actionCode = 1001;
                return;
            }
        }
        else if((state == 0) || (state == 1))
        {
            if(state == 0)
            {
                // Board presses set one direction bit or the select bit; update clears each bit
                // after acting on it.
                if(mode == 0)
                {
                    int pressed = state;
                    int act = ga;
                    if(pressed == 0)
                    {
                        switch(act)
                        {
                        default:
                            break;
                        case 52:
                            keyMask |= 1;
                            return;
                        case 54:
                            keyMask |= 2;
                            return;
                        case 50:
                            keyMask |= 4;
                            return;
                        case 56:
                            keyMask |= 8;
                            return;
                        case 53:
                            keyMask |= 0x10;
                            break;
                        }
                    }
                    return;
                }
                else if(mode == 1)
                {
                    // The meter game uses only select.
                    int pressed = state;
                    int act = ga;
                    if(pressed == 0)
                    {
                        switch(act)
                        {
                        default:
                            break;
                        case 53:
                            keyMask |= 0x10;
                            break;
                        }
                    }
                    return;
                }
                else if(mode == 2)
                {
                    // The word game uses all five bits and keeps them until release, which drives
                    // key repeat in update.
                    int pressed = state;
                    int act = ga;
                    if(pressed == 0)
                    {
                        switch(act)
                        {
                        default:
                            break;
                        case 52:
                            keyMask |= 1;
                            return;
                        case 54:
                            keyMask |= 2;
                            return;
                        case 50:
                            keyMask |= 4;
                            return;
                        case 56:
                            keyMask |= 8;
                            return;
                        case 53:
                            keyMask |= 0x10;
                            return;
                        }
                    }
                    return;
                }
            }
            else if(state == 1)
            {
                // Releases clear the matching bit whatever the game, ending repeats in mode 2.
                switch(ga)
                {
                case 42:
                    keyMask &= -33;
                    break;
                case 52:
                    keyMask &= -2;
                    return;
                case 54:
                    keyMask &= -3;
                    return;
                case 50:
                    keyMask &= -5;
                    return;
                case 56:
                    keyMask &= -9;
                    return;
                case 53:
                    keyMask &= -17;
                    return;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Registers the soft keys for the current state: ids 23 and 13 while the fail message shows,
     * otherwise id 9. onKey maps these ids to actions.
     */
    public static final void refreshSoftKeys()
    {
        Display2.clearSoftKeys();
        if(GameState.mode == 2)
        {
            Display2.setSoftKey(23, 1);
            Display2.setSoftKey(13, 3);
        }
        else
        {
            Display2.setSoftKey(9, 0);
        }
    }

    /**
     * Fills one cell background. Styles 0 and 1 add a random fraction rnd / 256 of a per-channel
     * range to a base colour, so panels flicker every frame and each call advances the shared
     * seed; style 2 is one fixed colour. For example style 0 with rnd 128 gives red 58 + (-52 *
     * 128 >> 8) = 32.
     */
    private static final void drawPanel(Graphics g, int x, int y, int w, int h, int style)
    {
        boolean randomize = true;
        int baseR = 90;
        int baseG = 90;
        int baseB = 90;
        int varR = 0;
        int varG = 0;
        int varB = 0;
        if(style == 0)
        {
            baseR = 58;
            baseG = 137;
            baseB = 168;
            varR = -52;
            varG = -25;
            varB = -23;
        }
        else if(style == 1)
        {
            baseR = 0;
            baseG = 69;
            baseB = 86;
            varR = 22;
            varG = 15;
            varB = 16;
        }
        else
        {
            randomize = false;
            baseB += 30;
        }
        if(randomize)
        {
            int rnd = randomBelow(256);
            baseR += (varR * rnd) >> 8;
            baseG += (varG * rnd) >> 8;
            baseB += (varB * rnd) >> 8;
        }
        g.setColor((baseR << 16) + (baseG << 8) + baseB);
        g.fillRect(x, y, w, h);
    }

    // follows the flow one cell through the piece at the current position;
    // false when it leaves the board or enters a piece that doesn't connect
    private static boolean advancePath()
    {
        // At the goal it keeps returning true without moving, so callers test the position after
        // each step to stop.
        if((MiniGameScreen.pathCol == 6) && (MiniGameScreen.pathRow == 0))
        {
            return true;
        }
        // The cell is marked before the flow leaves it, so paint shows the head cell as visited
        // while its line grows.
        MiniGameScreen.visited[MiniGameScreen.pathRow][MiniGameScreen.pathCol] = true;
        // On the inlet cell the previous cell equals the head, so this branch treats the flow as
        // coming in from the left edge. The piece must be 1, 4 or 5, and the next cell must open
        // back toward this one.
        if((MiniGameScreen.pathCol == 0) && (MiniGameScreen.pathRow == MiniGameScreen.exitRow))
        {
            if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1)
            {
                ++MiniGameScreen.pathCol;
                if((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4))
                {
                    return true;
                }
            }
            else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)
            {
                ++MiniGameScreen.pathRow;
                if((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5))
                {
                    return true;
                }
            }
            else if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5)
            {
                --MiniGameScreen.pathRow;
                if((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4))
                {
                    return true;
                }
            }
        }
        else
        {
            // Each step changes one coordinate, so comparing with the previous cell gives the
            // entry side: column grew means from the left, column shrank from the right, row grew
            // from the top, else from the bottom. The previous cell is recorded before moving.
            if(MiniGameScreen.pathCol > MiniGameScreen.maxCol)
            {
                MiniGameScreen.maxCol = MiniGameScreen.pathCol;
                MiniGameScreen.maxRow = MiniGameScreen.pathRow;
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5)
                {
                    --MiniGameScreen.pathRow;
                    if(MiniGameScreen.pathRow < 0)
                    {
                        return false;
                    }
                    // The move counts only if the new cell opens back toward the cell it came
                    // from; for example entering from below needs 0, 3 or 4, the values with a
                    // bottom opening.
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)) == false)
                    {
                        return false;
                    }
                    return true;
                }
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1)
                {
                    ++MiniGameScreen.pathCol;
                    // Leaving column 5 sets pathCol to 6 and returns false; on row 0 that is the
                    // goal, which callers detect from the position.
                    if(MiniGameScreen.pathCol > 5)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)) == false)
                    {
                        return false;
                    }
                    return true;
                }
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)
                {
                    ++MiniGameScreen.pathRow;
                    if(MiniGameScreen.pathRow > 5)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2)) == false)
                    {
                        return false;
                    }
                    return true;
                }
            }
            else if(MiniGameScreen.pathCol < MiniGameScreen.maxCol)
            {
                MiniGameScreen.maxCol = MiniGameScreen.pathCol;
                MiniGameScreen.maxRow = MiniGameScreen.pathRow;
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2)
                {
                    --MiniGameScreen.pathRow;
                    if(MiniGameScreen.pathRow < 0)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)) == false)
                    {
                        return false;
                    }
                    return true;
                }
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1)
                {
                    --MiniGameScreen.pathCol;
                    if(MiniGameScreen.pathCol < 0)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3)) == false)
                    {
                        return false;
                    }
                    return true;
                }
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3)
                {
                    ++MiniGameScreen.pathRow;
                    if(MiniGameScreen.pathRow > 5)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2)) == false)
                    {
                        return false;
                    }
                    return true;
                }
            }
            else if(MiniGameScreen.pathRow > MiniGameScreen.maxRow)
            {
                MiniGameScreen.maxCol = MiniGameScreen.pathCol;
                MiniGameScreen.maxRow = MiniGameScreen.pathRow;
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0)
                {
                    ++MiniGameScreen.pathRow;
                    if(MiniGameScreen.pathRow > 5)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2)) == false)
                    {
                        return false;
                    }
                    return true;
                }
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5)
                {
                    --MiniGameScreen.pathCol;
                    if(MiniGameScreen.pathCol < 0)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3)) == false)
                    {
                        return false;
                    }
                    return true;
                }
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2)
                {
                    ++MiniGameScreen.pathCol;
                    if(MiniGameScreen.pathCol > 5)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)) == false)
                    {
                        return false;
                    }
                    return true;
                }
            }
            else
            {
                MiniGameScreen.maxCol = MiniGameScreen.pathCol;
                MiniGameScreen.maxRow = MiniGameScreen.pathRow;
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0)
                {
                    --MiniGameScreen.pathRow;
                    if(MiniGameScreen.pathRow < 0)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 0) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)) == false)
                    {
                        return false;
                    }
                    return true;
                }
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)
                {
                    --MiniGameScreen.pathCol;
                    if(MiniGameScreen.pathCol < 0)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 2) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3)) == false)
                    {
                        return false;
                    }
                    return true;
                }
                if(MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 3)
                {
                    ++MiniGameScreen.pathCol;
                    if(MiniGameScreen.pathCol > 5)
                    {
                        return false;
                    }
                    if(((MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 5) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 1) || (MiniGameScreen.board[MiniGameScreen.pathRow][MiniGameScreen.pathCol] == 4)) == false)
                    {
                        return false;
                    }
                    return true;
                }
            }
        }
        // A piece with no opening on the entry side stops the flow here.
        return false;
    }

    /**
     * Puts the head on the inlet with the previous cell equal to it, which advancePath reads as
     * the start. visited moves to previousVisited and is cleared, so resetPath must follow each
     * full trace for paint to show its reach.
     */
    private static final void resetPath()
    {
        MiniGameScreen.pathCol = (MiniGameScreen.maxCol = 0);
        MiniGameScreen.pathRow = (MiniGameScreen.maxRow = MiniGameScreen.exitRow);
        for(int i=0; i<6; i++)
        {
            for(int j=0; j<6; j++)
            {
                MiniGameScreen.previousVisited[i][j] = MiniGameScreen.visited[i][j];
                MiniGameScreen.visited[i][j] = false;
            }
        }
    }

    /**
     * True once the player can no longer act on the board: the flow has stopped, the board is
     * solved, or time is up while the round is not yet over. update then animates the flow, and
     * paint draws it and hides the cursor.
     */
    private static final boolean isWaiting()
    {
        if((MiniGameScreen.pathFinished == false) && ((MiniGameScreen.timeLeft > 0) || MiniGameScreen.roundOver) && (MiniGameScreen.solved == false))
        {
            return false;
        }
        return true;
    }

    /**
     * Folds the 0 to 2048 travel into 0 to 1024 and scales it to track pixels; for example
     * distance >> 8 of 1536 gives 512, which is half the track width.
     */
    private static final int getSweepPosition()
    {
        int pos;
        if((pos = MiniGameScreen.distance >> 8) > 1024)
        {
            pos = (2048 - pos);
        }
        return (pos * MiniGameScreen.trackSprite.getWidth()) >> 10;
    }

    /**
     * Returns -1 when ch is not in the alphabet.
     */
    private static final int indexOfLetter(char ch)
    {
        for(int i=0; i<MiniGameScreen.alphabetLength; i++)
        {
            if(MiniGameScreen.alphabet.charAt(i) == ch)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a random alphabet character widened to int, drawn from the shared seed.
     */
    private static final int randomLetter()
    {
        return MiniGameScreen.alphabet.charAt(MiniGameScreen.randomBelow(MiniGameScreen.alphabetLength));
    }

    /**
     * Steps currentLetter forward through the alphabet, wrapping at the end, and skips letters
     * marked used. It is called only with the cursor on a hidden position, whose letter cannot be
     * marked used, so the loop always finds a letter.
     */
    private static void moveCursorRight()
    {
        boolean found = false;
        while(found == false)
        {
            int index;
            if((index = MiniGameScreen.indexOfLetter(MiniGameScreen.currentLetter)) == (MiniGameScreen.alphabetLength - 1))
            {
                MiniGameScreen.currentLetter = MiniGameScreen.alphabet.charAt(0);
            }
            else
            {
                MiniGameScreen.currentLetter = MiniGameScreen.alphabet.charAt(index + 1);
            }
            if(MiniGameScreen.usedLetters[MiniGameScreen.indexOfLetter(MiniGameScreen.currentLetter)] == false)
            {
                found = true;
            }
        }
    }

    /**
     * Same as moveCursorRight, stepping backward and wrapping from the first letter to the last.
     */
    private static void moveCursorLeft()
    {
        boolean found = false;
        while(found == false)
        {
            int index;
            if((index = MiniGameScreen.indexOfLetter(MiniGameScreen.currentLetter)) == 0)
            {
                MiniGameScreen.currentLetter = MiniGameScreen.alphabet.charAt(MiniGameScreen.alphabetLength - 1);
            }
            else
            {
                MiniGameScreen.currentLetter = MiniGameScreen.alphabet.charAt(index - 1);
            }
            if(MiniGameScreen.usedLetters[MiniGameScreen.indexOfLetter(MiniGameScreen.currentLetter)] == false)
            {
                found = true;
            }
        }
    }

    /**
     * Moves the phrase cursor to a hidden position: 1 back, 0 forward, 2 to the line above, 3 to
     * the line below, each wrapping around the phrase. Each search stops after 255 steps, and
     * viewStart follows the cursor afterwards.
     */
    private static void moveCursor(int direction)
    {
        int attempts = 0;
        boolean found = false;
        if(direction == 1)
        {
            while(found == false)
            {
                if(--MiniGameScreen.cursorIndex < 0)
                {
                    MiniGameScreen.cursorIndex = MiniGameScreen.phrase.length() - 1;
                }
                if(MiniGameScreen.hiddenLetters[MiniGameScreen.cursorIndex] || (attempts == 255))
                {
                    found = true;
                }
                attempts++;
            }
            if(attempts == 255)
            {
                MiniGameScreen.cursorIndex = 0;
            }
        }
        else if(direction == 0)
        {
            while(found == false)
            {
                if(++MiniGameScreen.cursorIndex == MiniGameScreen.phrase.length())
                {
                    MiniGameScreen.cursorIndex = 0;
                }
                if(MiniGameScreen.hiddenLetters[MiniGameScreen.cursorIndex] || (attempts == 255))
                {
                    found = true;
                }
                attempts++;
            }
            if(attempts == 255)
            {
                MiniGameScreen.cursorIndex = MiniGameScreen.phrase.length() - 1;
            }
        }
        else if(direction == 2)
        {
            int []lineEnds = new int[MiniGameScreen.wordCount];
            lineEnds[0] = MiniGameScreen.wordLengths[0];
            for(int i=1; i<MiniGameScreen.wordCount; i++)
            {
                lineEnds[i] = MiniGameScreen.wordLengths[i] + lineEnds[i-1];
            }
            int line = 0;
            for(int i=1; i<MiniGameScreen.wordCount; i++)
            {
                if(MiniGameScreen.cursorIndex >= lineEnds[i-1])
                {
                    line = i;
                }
            }
            int offset = line > 0 ? MiniGameScreen.cursorIndex - lineEnds[line-1] : MiniGameScreen.cursorIndex;
            if(line > 0)
            {
                // Sets the index one past the same offset on the line above, because the search
                // loop decrements before testing. For example cursor 8 becomes 8 - 5 = 3, and 2 is
                // tested first.
                if(offset <= MiniGameScreen.wordLengths[line-1])
                {
                    MiniGameScreen.cursorIndex -= MiniGameScreen.wordLengths[line-1] - 1;
                }
                else
                {
                    MiniGameScreen.cursorIndex -= MiniGameScreen.wordLengths[line-1] + (MiniGameScreen.wordLengths[line] - offset);
                }
            }
            else if(offset <= (MiniGameScreen.wordLengths[MiniGameScreen.wordCount-1] - 1))
            {
                MiniGameScreen.cursorIndex = MiniGameScreen.phrase.length() - MiniGameScreen.wordLengths[MiniGameScreen.wordCount-1] + offset + 1;
            }
            else
            {
                MiniGameScreen.cursorIndex = MiniGameScreen.phrase.length();
            }
            // Searches backward from there to the nearest hidden position.
            while(found == false)
            {
                if(--MiniGameScreen.cursorIndex < 0)
                {
                    MiniGameScreen.cursorIndex = MiniGameScreen.phrase.length() - 1;
                }
                if(MiniGameScreen.hiddenLetters[MiniGameScreen.cursorIndex] || (attempts == 255))
                {
                    found = true;
                }
                attempts++;
            }
            if(attempts == 255)
            {
                MiniGameScreen.cursorIndex = 0;
            }
        }
        else if(direction == 3)
        {
            int []lineEnds = new int[MiniGameScreen.wordCount];
            lineEnds[0] = MiniGameScreen.wordLengths[0];
            for(int i=1; i<MiniGameScreen.wordCount; i++)
            {
                lineEnds[i] = MiniGameScreen.wordLengths[i] + lineEnds[i-1];
            }
            int line = 0;
            for(int i=1; i<MiniGameScreen.wordCount; i++)
            {
                if(MiniGameScreen.cursorIndex >= lineEnds[i-1])
                {
                    line = i;
                }
            }
            int offset = line > 0 ? MiniGameScreen.cursorIndex - lineEnds[line-1] : MiniGameScreen.cursorIndex;
            // Sets the index one before the same offset on the next line, because the loop
            // increments before testing. For example lengths {6, 5} and cursor 2 give 2 + 6 - 1 =
            // 7, so 8 is tested first.
            if(line < (MiniGameScreen.wordCount - 1))
            {
                if(offset <= MiniGameScreen.wordLengths[line+1])
                {
                    MiniGameScreen.cursorIndex += MiniGameScreen.wordLengths[line] - 1;
                }
                else
                {
                    MiniGameScreen.cursorIndex += MiniGameScreen.wordLengths[line+1] + (MiniGameScreen.wordLengths[line] - offset) - 2;
                }
            }
            else if(offset <= MiniGameScreen.wordLengths[0])
            {
                MiniGameScreen.cursorIndex = offset - 1;
            }
            else
            {
                MiniGameScreen.cursorIndex = MiniGameScreen.wordLengths[0] - 2;
            }
            while(found == false)
            {
                if(++MiniGameScreen.cursorIndex == MiniGameScreen.phrase.length())
                {
                    MiniGameScreen.cursorIndex = 0;
                }
                if(MiniGameScreen.hiddenLetters[MiniGameScreen.cursorIndex] || (attempts == 255))
                {
                    found = true;
                }
                attempts++;
            }
            if(attempts == 255)
            {
                MiniGameScreen.cursorIndex = MiniGameScreen.phrase.length() - 1;
            }
        }
        // Scrolls the window so the cursor's line stays visible.
        MiniGameScreen.viewStart = computeViewStart();
    }

    /**
     * Finds the line holding cursorIndex by subtracting line lengths, and caps it at wordCount -
     * viewRows so the window never runs past the last line. For example lengths {6, 5, 7}, cursor
     * 12 and viewRows 2 give min(1, 2) = 1.
     */
    private static final int computeViewStart()
    {
        int rem = MiniGameScreen.cursorIndex;
        int i;
        for(i=0; i<MiniGameScreen.wordLengths.length; i++)
        {
            if((rem -= MiniGameScreen.wordLengths[i]) < 0)
            {
                return Math.min(MiniGameScreen.wordCount - MiniGameScreen.viewRows, i);
            }
        }
        return Math.min(MiniGameScreen.wordCount - MiniGameScreen.viewRows, i);
    }

    /**
     * Runs one action per mask bit. 0 and 1 move the cursor back or forward, 2 and 3 move it a
     * line up or down, or cycle currentLetter while a letter is picked, and 4 picks a letter,
     * commits the guess, or moves on from a visible position.
     */
    private static final void handleAction(int index)
    {
        switch(index)
        {
        default:
            break;
        case 0:
            if(!MiniGameScreen.letterPicked)
            {
                MiniGameScreen.moveCursor(1);
            }
            break;
        case 1:
            if(!MiniGameScreen.letterPicked)
            {
                MiniGameScreen.moveCursor(0);
            }
            break;
        case 2:
            if(MiniGameScreen.letterPicked)
            {
                MiniGameScreen.moveCursorLeft();
            }
            else
            {
                MiniGameScreen.moveCursor(2);
            }
            break;
        case 3:
            if(MiniGameScreen.letterPicked)
            {
                MiniGameScreen.moveCursorRight();
            }
            else
            {
                MiniGameScreen.moveCursor(3);
            }
            break;
        case 4:
            if(MiniGameScreen.hiddenLetters[MiniGameScreen.cursorIndex])
            {
                // The first select on a hidden position opens the picker and steps currentLetter
                // to the next unused letter, starting from wherever the last pick left it.
                if(MiniGameScreen.letterPicked == false)
                {
                    MiniGameScreen.letterPicked = true;
                    MiniGameScreen.moveCursorRight();
                    break;
                }
                MiniGameScreen.letterPicked = false;
                // A right guess marks the letter used, reveals every occurrence and flags them so
                // paint settles them in order, and gives the positive feedback colour.
                if(MiniGameScreen.currentLetter == MiniGameScreen.phrase.charAt(MiniGameScreen.cursorIndex))
                {
                    MiniGameScreen.usedLetters[MiniGameScreen.indexOfLetter(MiniGameScreen.currentLetter)] = true;
                    for(int i=0; i<MiniGameScreen.phrase.length(); i++)
                    {
                        if(MiniGameScreen.phrase.charAt(i) == MiniGameScreen.currentLetter)
                        {
                            MiniGameScreen.hiddenLetters[i] = false;
                            MiniGameScreen.guessedFlags[i] = true;
                        }
                    }
                    MiniGameScreen.hintTimer = 0;
                    MiniGameScreen.feedbackTimer = 512;
                    MiniGameScreen.lastGuessWrong = false;
                }
                else
                {
                    // A wrong letter is not marked used. Stepping currentLetter back one unused
                    // letter means the next pick, which steps forward once, reopens on the letter
                    // just tried.
                    MiniGameScreen.feedbackTimer = 512;
                    MiniGameScreen.lastGuessWrong = true;
                    MiniGameScreen.pickedAt = MiniGameScreen.elapsedTicks;
                    MiniGameScreen.moveCursorLeft();
                }
                // The phrase is solved when no position is hidden. Flags are then cleared so
                // nothing keeps scrambling, and the round ends through finishLevel.
                boolean cleared = true;
                for(int i=0; i<MiniGameScreen.phrase.length(); i++)
                {
                    if(MiniGameScreen.hiddenLetters[i])
                    {
                        cleared = false;
                    }
                }
                if(cleared)
                {
                    for(int i=0, len=MiniGameScreen.phrase.length(); i<len; i++)
                    {
                        MiniGameScreen.guessedFlags[i] = false;
                    }
                }
                MiniGameScreen.roundOver = cleared;
                MiniGameScreen.needsRestart = cleared;
                if(cleared)
                {
                    MiniGameScreen.finishLevel();
                }
            }
            else
            {
                // Select on a visible position just moves forward to the next hidden one.
                MiniGameScreen.moveCursor(0);
            }
            break;
        }
    }

    /**
     * Frees the shared icons, then only the resources of the current mode, so mode must still name
     * the loaded game. paint checks board, laneHealth or phrase for null and draws nothing once
     * they are gone.
     */
    public static final void release()
    {
        if(MiniGameScreen.markerIcon != null)
        {
            MiniGameScreen.markerIcon.release();
            MiniGameScreen.markerIcon = null;
        }
        if(MiniGameScreen.titleIcon != null)
        {
            MiniGameScreen.titleIcon.release();
            MiniGameScreen.titleIcon = null;
        }
        if(MiniGameScreen.levelIcon != null)
        {
            MiniGameScreen.levelIcon.release();
            MiniGameScreen.levelIcon = null;
        }
        if(MiniGameScreen.digitIcon != null)
        {
            MiniGameScreen.digitIcon.release();
            MiniGameScreen.digitIcon = null;
        }
        if(MiniGameScreen.secondsIcon != null)
        {
            MiniGameScreen.secondsIcon.release();
            MiniGameScreen.secondsIcon = null;
        }
        if(MiniGameScreen.mode == 0)
        {
            int i;
            if(MiniGameScreen.board != null)
            {
                // Drops each row before the grid itself; visited is cleared the same way below.
                i = MiniGameScreen.board.length;
                while(--i >= 0)
                {
                    MiniGameScreen.board[i] = null;
                }
                MiniGameScreen.board = null;
            }
            if(MiniGameScreen.visited != null)
            {
                i = MiniGameScreen.visited.length;
                while(--i >= 0)
                {
                    MiniGameScreen.visited[i] = null;
                }
                MiniGameScreen.visited = null;
            }
            if(MiniGameScreen.cellSprite != null)
            {
                MiniGameScreen.cellSprite.release();
                MiniGameScreen.cellSprite = null;
            }
            if(MiniGameScreen.pieceSprite != null)
            {
                MiniGameScreen.pieceSprite.release();
                MiniGameScreen.pieceSprite = null;
            }
            if(MiniGameScreen.blockedSprite != null)
            {
                MiniGameScreen.blockedSprite.release();
                MiniGameScreen.blockedSprite = null;
            }
            if(MiniGameScreen.visitedSprite != null)
            {
                MiniGameScreen.visitedSprite.release();
                MiniGameScreen.visitedSprite = null;
            }
            if(MiniGameScreen.outletSprite != null)
            {
                MiniGameScreen.outletSprite.release();
                MiniGameScreen.outletSprite = null;
            }
            if(MiniGameScreen.alertSprite != null)
            {
                MiniGameScreen.alertSprite.release();
                MiniGameScreen.alertSprite = null;
            }
            if(MiniGameScreen.inletSprite != null)
            {
                MiniGameScreen.inletSprite.release();
                MiniGameScreen.inletSprite = null;
            }
            if(MiniGameScreen.warningSprite != null)
            {
                MiniGameScreen.warningSprite.release();
                MiniGameScreen.warningSprite = null;
            }
            if(MiniGameScreen.countdown != null)
            {
                MiniGameScreen.countdown.release();
                MiniGameScreen.countdown = null;
            }
        }
        else if(MiniGameScreen.mode == 1)
        {
            int i;
            if(MiniGameScreen.trackSprite != null)
            {
                MiniGameScreen.trackSprite.release();
                MiniGameScreen.trackSprite = null;
            }
            if(MiniGameScreen.carSprite != null)
            {
                MiniGameScreen.carSprite.release();
                MiniGameScreen.carSprite = null;
            }
            if(MiniGameScreen.stateSprites != null)
            {
                i = MiniGameScreen.stateSprites.length;
                while(--i >= 0)
                {
                    if(MiniGameScreen.stateSprites[i] != null)
                    {
                        MiniGameScreen.stateSprites[i].release();
                        MiniGameScreen.stateSprites[i] = null;
                    }
                }
                MiniGameScreen.stateSprites = null;
            }
            if(MiniGameScreen.flashSprites != null)
            {
                i = MiniGameScreen.flashSprites.length;
                while(--i >= 0)
                {
                    if(MiniGameScreen.flashSprites[i] != null)
                    {
                        MiniGameScreen.flashSprites[i].release();
                        MiniGameScreen.flashSprites[i] = null;
                    }
                }
                MiniGameScreen.flashSprites = null;
            }
            MiniGameScreen.laneHealth = null;
            MiniGameScreen.targetX = null;
        }
        else if(MiniGameScreen.mode == 2)
        {
            MiniGameScreen.phrase = null;
            MiniGameScreen.hiddenLetters = null;
            MiniGameScreen.guessedFlags = null;
            MiniGameScreen.usedLetters = null;
            MiniGameScreen.letterSlot = null;
            MiniGameScreen.textFont = null;
            MiniGameScreen.wordLengths = null;
            if(MiniGameScreen.tileSprite != null)
            {
                MiniGameScreen.tileSprite.release();
                MiniGameScreen.tileSprite = null;
            }
            if(MiniGameScreen.selectedSprite != null)
            {
                MiniGameScreen.selectedSprite.release();
                MiniGameScreen.selectedSprite = null;
            }
            if(MiniGameScreen.sameLetterSprite != null)
            {
                MiniGameScreen.sameLetterSprite.release();
                MiniGameScreen.sameLetterSprite = null;
            }
        }
        GameState.clearLevelData();
    }

    /**
     * Fires the achievement trigger for the current time slot, then the mode bonuses: the flawless
     * bonus for the meter, and 50 for a board solved within 10 seconds of its start (for example
     * timeLeft above 50000 of 60000). It then queues the slot's closing script at index timeSlot *
     * 2 + 1 and dispatches event 1.
     */
    private static final void finishLevel()
    {
        switch(GameState.timeSlot)
        {
        case 1:
            Achievements.applyTriggers(34, -1, -1);
            break;
        case 3:
            Achievements.applyTriggers(36, -1, -1);
            break;
        case 4:
            Achievements.applyTriggers(38, -1, -1);
            break;
        case 5:
            Achievements.applyTriggers(39, -1, -1);
            break;
        case 17:
            Achievements.applyTriggers(40, -1, -1);
            break;
        case 19:
            Achievements.applyTriggers(37, -1, -1);
            break;
        }
        if((MiniGameScreen.mode == 1) && MiniGameScreen.flawless)
        {
            Achievements.applyTriggers(49, -1, -1);
        }
        // The strict comparison means exactly 10 s used does not qualify; timeLeft stops falling
        // once solved is set, so it holds the time left at the solve.
        if((MiniGameScreen.mode == 0) && ((MiniGameScreen.initialTime - 10000) < MiniGameScreen.timeLeft))
        {
            Achievements.applyTriggers(50, -1, -1);
        }
        int n2 = (GameState.timeSlot << 1) + 1;
        GameState.addScript(GameTables.commandScripts[n2]);
        GameState.dispatchEvent(1);
    }
}
