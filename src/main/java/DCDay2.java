/*
 * Runs a menu-driven screen program: a one-time load in stages reads a packed cell table and
 * shared artwork, and then each call of update moves between numbered cells, loading their
 * resources a step at a time while a progress bar is shown. Cells fall into three ranges that
 * follow one another: menu cells whose Menu is built lazily from the table, child-list cells, and
 * two-way branch cells that redirect at once. update is the hub: it carries out a pending
 * targetCell set by applyTarget, keeps a back history and acts on menu replies. render shows
 * either the loading screen or the Board's drawing of the current cell. The Board supplies the
 * per-cell behaviour and exists only from load step 8, so setState and handleKey do nothing to it
 * before then.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCDay2 extends GameMidlet
{
    /**
     * Last focused item of each menu cell, stored as a byte and read back unsigned, so a focus
     * position from 0 to 255 is kept.
     */
    private byte[] cellState;
    /**
     * Width in the current font of the widest label text registered by loadResources;
     * drawBackground compares it with a third of the screen width to decide whether the bottom
     * strip is drawn.
     */
    private static int maxLabelWidth;
    /**
     * When set, drawBackground reserves room at the bottom left for a label of maxLabelWidth plus
     * 3 pixels; hasRightPanel does the same on the right.
     */
    public static boolean hasLeftPanel;
    public static boolean hasRightPanel;
    private boolean loaded = false;
    private static Board board;
    /**
     * The whole cell table as read at load step 8; loadMenu, loadTopCells and loadRightCells
     * decode from it again on demand, so it must stay in memory.
     */
    private byte[] data;
    /**
     * Maps a navigation target number to a cell number; an entry of -1 means the target reaches
     * board.onAction without moving anywhere.
     */
    private short[] tileIndex;
    private short[] dataOffsets;
    /**
     * Resource group of each cell, read as a signed byte; cells that share a non-negative value
     * load and release group resources together, and a negative value means no group.
     */
    private short[] cellTypes;
    public static SpriteAnimator bottomLeftCorner;
    private static SpriteAnimator bottomRightCorner;
    private static SpriteAnimator topLeftCorner;
    private static SpriteAnimator topRightCorner;
    private static SpriteAnimator leftEdge;
    private static SpriteAnimator topEdge;
    private static SpriteAnimator rightEdge;
    private static SpriteAnimator bottomEdgeLeft;
    private static SpriteAnimator bottomCapLeft;
    private static SpriteAnimator bottomCapRight;
    private static SpriteAnimator bottomEdgeRight;
    private static SpriteAnimator bottomMiddle;
    private int currentCell;
    /**
     * Cell that update should move to next, or -1 when no move is pending; it also receives the
     * start cell from the table, so the first frame after loading enters that cell.
     */
    private static int targetCell = -1;
    private Menu currentMenu;
    /**
     * Targets of the current child-list cell, used by target -2; branchCells holds the two targets
     * of the current branch cell, taken when the branch test is true or false.
     */
    private short[] childCells;
    private short[] branchCells;
    private Menu[] menus;
    /**
     * Per menu cell, pairs of key value and target, with the key at an even index and its target
     * at the next one.
     */
    private short[][] cellLinks;
    /**
     * Decoded child lists indexed by cell - secondStart; rightCellData holds the branch pairs
     * indexed by cell - thirdStart.
     */
    private short[][] leftCellData;
    private short[][] rightCellData;
    /**
     * Cell numbers form three back-to-back ranges: menus from 0, child lists from secondStart and
     * branches from thirdStart, each range as long as its count.
     */
    private int baseOffset;
    private int firstCount;
    private int secondStart;
    private int secondCount;
    private int thirdStart;
    private int thirdCount;
    /**
     * Set by a forward move through applyTarget and cleared by back; a forward arrival focuses the
     * first item, while a back arrival restores the saved focus.
     */
    private boolean hasSelection;
    /**
     * True while a menu or child-list cell is current; only then does a forward move push the cell
     * onto history, so branch cells never appear in it.
     */
    private boolean firstGroupActive;
    /**
     * Back stack of cells with historyTop as its size; its capacity is the total cell count.
     */
    private int[] history;
    private int historyTop;
    /**
     * True while a staged load runs; update then does one step per call and render draws the
     * progress screen. busy mirrors it for isBusy.
     */
    private static boolean loading;
    private static boolean busy;
    /**
     * Number of steps in the current load; loadStep counts those done, and render divides one by
     * the other for the bar.
     */
    public static int stepCount;
    private int loadStep;
    /**
     * Cells whose resources a transition loads; pathIndex is -1 while the target's group is loaded
     * first, and pathStep is the step within the group or cell being loaded.
     */
    private int[] pathCells;
    private int pathIndex;
    private int pathStep;
    /**
     * Menu with the time-slot message shown on some loading screens; render builds it once per
     * load and update drops it when the load ends.
     */
    private Menu overlay;

    public final void update(final int delta)
    {
        if(!loaded)
        {
            // The first call only arms the twelve-step load and returns, so render shows the bar
            // at 0% before any work is done.
            if(!loading)
            {
                stepCount = 12;
                loadStep = 0;
                loading = busy = true;
                return;
            }
            if(loadStep < stepCount)
            {
                // Each call runs a single step; only steps 1, 4, 6, 8 and 10 do work, and the rest
                // are empty frames that still move the bar.
                switch(loadStep)
                {
                case 1:
                    Board.resetState(false);
                    break;

                case 4:
                    ImageCache.clear();
                    GameState.load();
                    break;

                case 6:
                {
                    // The up and down sets hold three sprites each and the left and right sets
                    // two; each set becomes one SpriteAnimator handed to Menu.
                    final Sprite upArrowSprites[] = ImageCache.loadSprites(new int[] { 1638411, 1638409, 1638414 });
                    final Sprite downArrowSprites[] = ImageCache.loadSprites(new int[] { 1638412, 1638407, 1638413 });
                    Menu.setArrowSprites(new SpriteAnimator(upArrowSprites, true), new SpriteAnimator(downArrowSprites, true));

                    final Sprite leftArrowSprites[] = ImageCache.loadSprites(new int[] { 1114117, 1638410 });
                    final Sprite rightArrowSprites[] = ImageCache.loadSprites(new int[] { 1114116, 1638408 });
                    Menu.setTabArrowSprites(new SpriteAnimator(leftArrowSprites, true), new SpriteAnimator(rightArrowSprites, true));
                    break;
                }

                case 8:
                {
                    DCDay2.board = new Board(this);
                    byte[] diskData = Display2.readBytes(65536);
                    data = diskData;
                    // Cell table: tile index, group sizes, cell types and record offsets
                    int diskOffset = 0;
                    // Byte 0 is the tile-index count, so reading starts at offset 1; each entry is
                    // a big-endian signed 16-bit value.
                    diskOffset++;
                    int numTiles;
                    numTiles = diskData[0] & 0xFF;
                    tileIndex = new short[numTiles];
                    for(int i = 0; i < numTiles; i++)
                        tileIndex[i] = (short) ((diskData[diskOffset++] << 8) | (diskData[diskOffset++] & 0xFF));
                    // One byte between the tile index and the group counts is skipped.
                    diskOffset++;
                    baseOffset = 0;
                    firstCount = diskData[diskOffset++] & 0xFF;
                    // Example: counts 3, 1 and 2 give secondStart 3 and thirdStart 4, so cells 0
                    // to 2 are menus, cell 3 is a child list and cells 4 and 5 are branches, six
                    // cells in all.
                    secondStart = baseOffset + firstCount;
                    secondCount = diskData[diskOffset++] & 0xFF;
                    thirdStart = secondStart + secondCount;
                    thirdCount = diskData[diskOffset++] & 0xFF;
                    // numTiles is reused here as the total cell count, which sizes both following
                    // arrays.
                    numTiles = firstCount + secondCount + thirdCount;
                    cellTypes = new short[numTiles];
                    for(int i = 0; i < numTiles; i++)
                        cellTypes[i] = diskData[diskOffset++];
                    dataOffsets = new short[numTiles];
                    for(int i = 0; i < numTiles; i++)
                        dataOffsets[i] = (short) ((diskData[diskOffset++] << 8) | (diskData[diskOffset++] & 0xFF));
                    // The byte after the offsets names the start cell; putting it in targetCell
                    // lets the first frame after loading enter it through the normal transition
                    // path.
                    DCDay2.targetCell = diskData[diskOffset] & 0xFF;
                    menus = new Menu[firstCount];
                    cellLinks = new short[firstCount][];
                    leftCellData = new short[secondCount][];
                    // rightCellData is indexed by cell - thirdStart, which runs up to thirdCount - 1.
                    rightCellData = new short[thirdCount][];
                    int neighbour = firstCount;
                    // Child and branch records are decoded up front. Menus are built lazily in
                    // loadMenu when first entered.
                    for(int i = 0; i < secondCount; i++, neighbour++)
                        loadTopCells(neighbour);
                    for(int i = 0; i < thirdCount; i++, neighbour++)
                        loadRightCells(neighbour);
                    history = new int[firstCount + thirdCount + secondCount];
                    historyTop = 0;
                    firstGroupActive = false;
                    // Every menu cell starts with its focus on item 0.
                    cellState = new byte[firstCount];
                    // Label texts are measured here to set maxLabelWidth.
                    loadResources();
                    break;
                }

                case 10:
                    GameState.loadFont();
                    Display2.setFont(GameState.font);
                    break;
                }
                loadStep++;
                return;
            }
            loaded = true;
            loading = busy = false;
            return;
        }
        // Loops so that a chain of moves, such as a branch cell redirecting at once, settles
        // within one call when nothing needs loading.
        while(targetCell != -1)
        {
            // waitTime counts down by delta and is clamped at 0; it is only reduced while a move
            // is pending.
            if(GameState.waitTime > 0 && (GameState.waitTime -= delta) < 0)
                GameState.waitTime = 0;
            // First pass for a new target: release what the current cell holds and count the load
            // steps the target needs.
            if(!loading)
            {
                final short fromTile = cellTypes[currentCell];
                final short toTile = cellTypes[targetCell];
                // Leaving a group for a different one releases the group and every cell in it;
                // otherwise only the current cell's resources are released.
                if(fromTile >= 0 && fromTile != toTile)
                {
                    board.releaseGroupResources(fromTile, toTile);
                    for(int i = 0; i < cellTypes.length; i++)
                        if(cellTypes[i] == fromTile)
                            board.releaseCellResources(i);
                }
                else board.releaseCellResources(currentCell);
                // References are dropped so the released menu and lists can be reclaimed before
                // loading.
                currentMenu = null;
                childCells = branchCells = null;
                Display2.releaseMemory();
                stepCount = 0;
                // Entering a new group loads the group first (pathIndex -1) and then every cell of
                // that group, not just the target.
                if(toTile >= 0 && toTile != fromTile)
                {
                    stepCount += board.getGroupLoadSteps(toTile);
                    pathIndex = -1;
                    int pathLen = 0;
                    for(int i = 0; i < cellTypes.length; i++)
                        if(cellTypes[i] == toTile)
                            pathLen++;
                    pathCells = new int[pathLen];
                    int j = 0;
                    for(int i = 0; i < cellTypes.length; i++)
                        if(cellTypes[i] == toTile)
                            pathCells[j++] = i;
                }
                else
                {
                    // Same group or no group: only the target cell is loaded, starting directly at
                    // pathIndex 0.
                    pathCells = new int[] { targetCell };
                    pathIndex = 0;
                }
                for(int i = 0; i < pathCells.length; i++)
                {
                    final int cell = pathCells[i];
                    stepCount += board.getCellLoadSteps(cell);
                }
                // With no steps, the move completes in this same pass with no loading screen.
                if(stepCount > 0)
                {
                    loadStep = 0;
                    pathStep = 0;
                    loading = busy = true;
                    Display2.releaseMemory();
                    return;
                }
            }
            else if(loadStep < stepCount)
            {
                // One step per call. Example: a group of 3 steps and two cells of 2 and 1 steps
                // give stepCount 6, run as group steps 0 to 2, first cell 0 to 1, second cell 0.
                int steps;
                if(pathIndex == -1)
                {
                    final short group = cellTypes[targetCell];
                    board.loadGroupStep(group, pathStep);
                    steps = board.getGroupLoadSteps(group);
                }
                else
                {
                    final int cell = pathCells[pathIndex];
                    board.loadCellStep(cell, pathStep);
                    steps = board.getCellLoadSteps(cell);
                }
                // Finishing a group or cell moves on to the next entry of pathCells; from -1 this
                // advances to the first cell.
                if(++pathStep == steps)
                {
                    pathStep = 0;
                    pathIndex++;
                }
                loadStep++;
                return;
            }
            else
            {
                // All steps are done, but the move waits until waitTime has run out; render can
                // set that wait while it shows the overlay.
                if(GameState.waitTime != 0)
                    return;
                loading = busy = false;
                overlay = null;
                loadStep = 0;
            }
            final int previousCell = currentCell;
            currentCell = targetCell;
            targetCell = -1;
            // Arriving at a cell already on the back stack cuts the stack back to below that
            // entry. Example: history 0, 4, 7 with historyTop 3 and a move to 4 leaves historyTop
            // 1.
            for(int i = historyTop; --i >= 0;)
                if(history[i] == currentCell)
                {
                    historyTop = i;
                    break;
                }
            // Cell numbers outside the table only reach onCellChanged.
            if(currentCell >= 0 && currentCell < firstCount + thirdCount + secondCount)
            {
                if(currentCell < firstCount)
                {
                    // The first entry builds the menu from the table and focuses item 0.
                    if(menus[currentCell] == null)
                    {
                        loadMenu(currentCell);
                        menus[currentCell].focusItem(0);
                    }
                    currentMenu = menus[currentCell];
                    // A forward arrival focuses the first item; a back arrival restores the focus
                    // saved in cellState.
                    if(hasSelection)
                        currentMenu.focusItem(0);
                    else currentMenu.focusItem(cellState[currentCell] & 0xFF);
                    // The board is called with code 2 before the menu is reset and code 3 after.
                    board.notifyMenu(currentCell, currentMenu, 2);
                    currentMenu.reset();
                    board.notifyMenu(currentCell, currentMenu, 3);
                    firstGroupActive = true;
                }
                else if(currentCell < firstCount + secondCount)
                {
                    // Lists are decoded at load step 8, but one is decoded again here if it is
                    // missing.
                    if(leftCellData[currentCell - secondStart] == null)
                        loadTopCells(currentCell);
                    childCells = leftCellData[currentCell - secondStart];
                    firstGroupActive = true;
                }
                else if(currentCell < firstCount + secondCount + thirdCount)
                {
                    if(rightCellData[currentCell - thirdStart] == null)
                        loadRightCells(currentCell);
                    branchCells = rightCellData[currentCell - thirdStart];
                    // Branch cells are kept off the back stack.
                    firstGroupActive = false;
                }
            }
            board.onCellChanged(previousCell, currentCell, currentMenu);
            // A branch never stays current: the board's test picks the first or second target and
            // the loop moves on at once. A -1 target (0xFF in the table) leaves targetCell at -1,
            // which ends the loop.
            if(branchCells != null)
                if(board.evaluateBranch(currentCell))
                    applyTarget(branchCells[0]);
                else applyTarget(branchCells[1]);
        }
        // The board can request a move through the value updateCell returns; the move is carried
        // out on the next call of update.
        applyTarget(board.updateCell(currentCell, delta));
        if(currentMenu != null)
        {
            final int reply[]= currentMenu.update(delta);
            // Focus is saved on every call so that a back arrival can restore it.
            cellState[currentCell] = (byte) currentMenu.getFocusedItem();
            // Reply kind 1 carries a target directly; kind 0 carries a key that is looked up in
            // cellLinks. Example: links {3, 7} and key 3 apply target 7. Every matching pair is
            // applied, so a later match overrides an earlier one, and key 5 with no link acts as
            // back.
            if(reply != null)
                if(reply[0] == 1) applyTarget(reply[1]);
                else if(reply[0] == 0)
                {
                    boolean linked = false;
                    short links[];
                    if((links = cellLinks[currentCell]) != null)
                        for(int i = 0; i < links.length; i++)
                            if(links[i++] == reply[1])
                            {
                                applyTarget(links[i]);
                                linked = true;
                            }
                    if(!linked && reply[1] == 5)
                        applyTarget(-3);
                }
        }
    }

    /**
     * Loads the twelve frame pieces used by drawBackground; because bottomLeftCorner is checked
     * first, later calls do nothing.
     */
    public static void initImages()
    {
        if(bottomLeftCorner != null)
            return;
        bottomLeftCorner = new SpriteAnimator(ImageCache.loadSprite(1638425, true));
        bottomRightCorner = new SpriteAnimator(ImageCache.loadSprite(1638424, true));
        leftEdge = new SpriteAnimator(ImageCache.loadSprite(1703977, true));
        topEdge = new SpriteAnimator(ImageCache.loadSprite(1703978, true));
        rightEdge = new SpriteAnimator(ImageCache.loadSprite(1703973, true));
        topLeftCorner = new SpriteAnimator(ImageCache.loadSprite(1703982, true));
        topRightCorner = new SpriteAnimator(ImageCache.loadSprite(1703983, true));
        bottomCapLeft = new SpriteAnimator(ImageCache.loadSprite(1703976, true));
        bottomCapRight = new SpriteAnimator(ImageCache.loadSprite(1703972, true));
        bottomEdgeLeft = new SpriteAnimator(ImageCache.loadSprite(1703970, true));
        bottomEdgeRight = new SpriteAnimator(ImageCache.loadSprite(1703979, true));
        bottomMiddle = new SpriteAnimator(ImageCache.loadSprite(1703980, true));
    }

    /**
     * While loading, draws a progress screen; otherwise the board paints the current cell and
     * then, for menu cells, the menu.
     */
    public final void render(final Graphics g)
    {
        if(loading)
        {
            g.setColor(0);
            g.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
            // stepCount is positive whenever loading is set, since a transition only starts
            // loading with at least one step.
            final int percent = (loadStep * 100) / stepCount;
            final Graphics graphics = g;
            // The bar is half the screen wide and centred. Example: width 240 gives barX 60 and a
            // 120-pixel bar; at 50%, fillWidth is 119 * 50 / 100 = 59.
            final int halfWidth = Display2.getScreenWidth() >> 1;
            final int barX = (Display2.getScreenWidth() >> 1) - (halfWidth / 2);
            int barY = (Display2.getScreenHeight() / 2) - 2;
            final int fillWidth = ((halfWidth - 1) * percent) / 100;
            // For these targets only the black screen is shown, with no bar.
            if(targetCell == 31 || targetCell == Board.CELL_ACHIEVEMENTS)
                return;
            // These targets get a time-slot message, and the bar moves to 10 pixels above the
            // bottom edge.
            if(targetCell == Board.CELL_PUZZLE || targetCell == Board.CELL_MISSION || targetCell == Board.CELL_RACE || targetCell == 42)
            {
                if(loadStep == 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
                }
                // The overlay is set up only on the first frame of a load, when pendingAction and
                // transitionState are both 0 or -1. With transitionState -1 it also sets a wait of
                // 3000, which keeps update from finishing the load until that much delta has
                // passed.
                if((GameState.pendingAction == 0 || GameState.pendingAction == -1) && (Board.transitionState == 0 || Board.transitionState == -1) && loadStep == 0)
                {
                    if(GameState.waitTime == 0 && Board.transitionState == -1)
                        GameState.waitTime = 3000;
                    if(overlay == null)
                    {
                        int toTileGroup;
                        int fromTileGroup;
                        // Start hour on a 24-hour clock, with slot 0 at 11; a slot spans 1, 2 or 4
                        // hours for 24 slots, 12 slots or any other count. Example: 12 slots and
                        // timeSlot 3 give 17 to 19, shown as "5:00 P.M." and "7:00 P.M.".
                        if(GameState.slotsPerDay == 24)
                            fromTileGroup = (11 + GameState.timeSlot) % 24;
                        else if(GameState.slotsPerDay == 12)
                            fromTileGroup = (11 + (GameState.timeSlot << 1)) % 24;
                        else fromTileGroup = (11 + (GameState.timeSlot << 2)) % 24;
                        toTileGroup = GameState.slotsPerDay == 24 ? (fromTileGroup + 1) % 24 : (GameState.slotsPerDay == 12 ? (fromTileGroup + 2) % 24 : (fromTileGroup + 4) % 24);
                        final String title[] = { "", "" };
                        final StringBuffer text1 = new StringBuffer();
                        final StringBuffer text2 = new StringBuffer();
                        // Hours 0 and 12 show as 12 and others are taken modulo 12; hours below 12
                        // are A.M. Example: 23 to 0 reads "11:00 P.M." to "12:00 A.M.".
                        if(fromTileGroup == 0 || fromTileGroup == 12)
                            text1.append("12");
                        else text1.append(fromTileGroup % 12);
                        if(fromTileGroup < 12)
                            text1.append(":00 A.M.");
                        else text1.append(":00 P.M.");
                        title[0] = text1.toString();
                        if(toTileGroup == 0 || toTileGroup == 12)
                            text2.append("12");
                        else text2.append(toTileGroup % 12);
                        if(toTileGroup < 12)
                            text2.append(":00 A.M.");
                        else text2.append(":00 P.M.");
                        title[1] = text2.toString();
                        overlay = new Menu();
                        overlay.setupItems(1, 1, 3);
                        // For Spanish or Italian, when either hour is 1 or 13, both arguments
                        // become the A.M. or P.M. of the start hour, and the text is chosen by
                        // whether the start hour itself is 1 or 13.
                        if(((toTileGroup == 1 || fromTileGroup == 1 || toTileGroup == 13 || fromTileGroup == 13) && (Display2.getLanguage().equals("es") || Display2.getLanguage().equals("it"))))
                        {
                            if(fromTileGroup < 12)
                            {
                                title[1] = "A.M.";
                                title[0] = "A.M.";
                            }
                            else
                            {
                                title[1] = "P.M.";
                                title[0] = "P.M.";
                            }
                            if(fromTileGroup == 1 || fromTileGroup == 13)
                                overlay.setItemImages(0, 1, Display2.format(Display2.getText(327724), title), (Image[]) null, -1);
                            else overlay.setItemImages(0, 1, Display2.format(Display2.getText(327723), title), (Image[]) null, -1);
                        }
                        else overlay.setItemImages(0, 1, Display2.format(Display2.getText(262210), title), (Image[]) null, -1);
                        overlay.setMenuType(9);
                        overlay.setItemLayout(GameState.layoutMargin, GameState.layoutMargin, GameState.layoutMargin);
                        // The overlay is laid out to the full screen and later painted at 0, 0.
                        overlay.relayout(Display2.getScreenWidth(), Display2.getScreenHeight());
                        overlay.reset();
                    }
                }
                if(overlay != null)
                    overlay.paintAt(graphics, 0, 0);
                barY = Display2.getScreenHeight() - 5 - 5;
            }
            else if(loadStep == 0)
            {
                if(targetCell != -1 && targetCell != Board.CELL_ACHIEVEMENTS && targetCell != 32 && targetCell != 8 && targetCell != 36 && targetCell != 37 && targetCell != 38 && targetCell != 7 && targetCell != 31 && targetCell != 44 && targetCell != 45 && targetCell != 51 && targetCell == 0 && currentCell != 32 && targetCell == 0 && currentCell != Board.CELL_ACHIEVEMENTS && targetCell == 15 && currentCell != Board.CELL_MISSION)
                    drawBackground(graphics);
                else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
                }
            }
            // The bar's frame is drawn first, then a fill inset by 2 pixels on each side.
            graphics.setColor(0);
            graphics.fillRect(barX, barY, halfWidth, 5);
            graphics.setColor(12814641);
            graphics.drawRect(barX, barY, halfWidth, 5);
            graphics.setColor(16767336);
            graphics.fillRect(barX + 2, barY + 2, fillWidth - 2, 2);
            return;
        }
        board.paintCell(currentCell, g);
        if(currentMenu != null)
            board.paintMenu(currentCell, g, currentMenu);
    }

    /**
     * Keys are ignored while loading. The menu gets a key unless the board has locked input or has
     * a popup open; the board sees every key either way.
     */
    public final void handleKey(final int keyCode, final int type)
    {
        if(loading)
            return;
        if(currentMenu != null && !Board.inputLocked && !Board.popupOpen)
            currentMenu.handleKey(keyCode, type);
        if(board != null)
            board.handleCellKey(currentCell, keyCode, type);
    }

    /**
     * Ignored while loading with the puzzle cell current, and before the board exists. State 0
     * activates the board and resets menu scrolling, 1 only resets scrolling, 5 refreshes the
     * board, and other values do nothing.
     */
    public final void setState(final int state)
    {
        if(loading && currentCell == Board.CELL_PUZZLE)
            return;
        if(board == null)
            return;
        if(state == 0)
        {
            board.activate();
            Menu.scrollState = 0;
        }
        if(state == 1) Menu.scrollState = 0;
        if(state == 5)
            board.refresh();
    }

    /**
     * Registers on-screen labels from a resource block and records the width of the widest label
     * text. The block is a count byte and then 10-byte records: type, 4-byte text id, 4-byte image
     * id and alignment.
     */
    private static void loadResources()
    {
        Display2.setLabel(15, 262206, null, 0);
        final byte[] data = Display2.readBytes(9502721);
        int offset = 0;
        offset++;
        int numStrings;
        // The count is a signed byte, so a value of 128 or more reads no records.
        numStrings = data[0];
        int maxWidth = 0;
        while(numStrings-- > 0)
        {
            final byte type = data[offset++];
            final int textId = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
            final int imageId = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
            final byte align = data[offset++];
            // Records with text id -1 are still read past but register nothing.
            if(textId != -1)
            {
                Image image = null;
                // An image already held by Display2 is reused. Otherwise it is loaded through
                // ImageCache.
                if(imageId != -1 && (image = Display2.getImage(imageId)) == null)
                    image = ImageCache.loadImage(imageId, 0, 1);
                final int width = GameState.font.stringWidth(Display2.getText(textId));
                if(maxWidth < width)
                    maxWidth = width;
                Display2.setLabel(type, textId, image, align);
            }
        }
        maxLabelWidth = maxWidth;
    }

    /**
     * Builds a menu cell's Menu from its record, handing each part to the board to fill in, then
     * stores the menu and its key links. The record holds the item count, type, title image byte,
     * menu type, a 4-byte title text id, one image reference, a background byte, the up key and
     * its target, the down key and its target, and then the items.
     */
    private void loadMenu(final int cell)
    {
        final byte[] data = this.data;
        int offset = dataOffsets[cell];
        final Menu menu = new Menu();
        board.notifyMenu(cell, menu, 0);
        final Vector vLinks = new Vector();
        final byte numItems = data[offset++];
        // Single-element arrays act as out-parameters for loadImageRefs, which returns the new
        // offset.
        Image topImg[][] =
        {
            null
        };
        SpriteAnimator topSprite[] =
        {
            null
        };
        boolean animated[] =
        {
            false
        };
        final byte type = data[offset++];
        final byte titleImg = data[offset++];
        board.setupMenu(cell, menu, type, numItems, titleImg);
        final byte menuType = data[offset++];
        board.setMenuType(menu, menuType);
        int titleString;
        titleString = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
        String title = board.resolveText(cell, titleString, Display2.getText(titleString));
        animated[0] = false;
        offset = loadImageRefs(data, offset, 1, topImg, topSprite, animated);
        final Image titleImage = topImg[0] == null ? null : topImg[0][0];
        final SpriteAnimator layerSprite = topSprite[0];
        final boolean layerIsSprite = animated[0];
        final byte bg = data[offset++];
        // A sprite or image title is set only when there is a title text or picture.
        if(layerIsSprite)
        {
            if(title != null || layerSprite != null)
                board.setMenuTitleSprite(menu, title, layerSprite, bg);
        }
        else if(title != null || titleImage != null)
            board.setMenuTitleImage(menu, title, titleImage, bg);
        final byte keyUp = data[offset++];
        int keyUpCell;
        // A target of 0xFF means no link; the key is still passed to setMenuKey.
        if((keyUpCell = data[offset++] & 0xFF) != 0xFF)
            vLinks.addElement(new int[] { keyUp, keyUpCell });
        board.setMenuKey(menu, keyUp, 0);
        final byte keyDown = data[offset++];
        int keyDownCell;
        if((keyDownCell = data[offset++] & 0xFF) != 0xFF)
            vLinks.addElement(new int[] { keyDown, keyDownCell });
        board.setMenuKey(menu, keyDown, 1);
        for(int i = 0; i < numItems; i++)
        {
            final byte opts = data[offset++];
            // Item kinds: 0 is a plain item with three image references and an initial selection,
            // 1 a choice item, 2 and 3 are read past without adding an item, and 4 is added as a
            // kind-1 item with one image reference and no selection. A selection byte of 255
            // becomes -1.
            switch(opts)
            {
            case 0:
            {
                final int id = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
                final String text = board.resolveText(cell, id, Display2.getText(id));
                animated[0] = false;
                offset = loadImageRefs(data, offset, 3, topImg, topSprite, animated);
                final Image image[] = topImg[0];
                final SpriteAnimator sprite = topSprite[0];
                final boolean isSprite = animated[0];
                int selection;
                if((selection = data[offset++] & 0xFF) == 255)
                    selection = -1;
                if(isSprite)
                    board.addItemSprite(cell, menu, i, opts, text, sprite, selection);
                else board.addItemImages(cell, menu, i, opts, text, image, selection);
                break;
            }

            // Choice item: label text with four image references, a count of choice texts, that
            // many text ids and as many image references, then the selection.
            case 1:
            {
                final int st = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
                final String text = board.resolveText(cell, st, Display2.getText(st));
                animated[0] = false;
                offset = loadImageRefs(data, offset, 4, topImg, topSprite, animated);
                final Image image[] = topImg[0];
                final SpriteAnimator sprite = topSprite[0];
                final boolean isSprite = animated[0];
                int nStrings;
                final String strings[] = new String[nStrings = data[offset++] & 0xFF];
                for(int j = 0; j < nStrings; j++)
                {
                    final int strId = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
                    strings[j] = board.resolveText(cell, strId, Display2.getText(strId));
                }
                // The choice images load as sprites whenever the label's did, since loadImageRefs
                // only ORs into the flag.
                animated[0] = isSprite;
                offset = loadImageRefs(data, offset, nStrings, topImg, topSprite, animated);
                final Image images[] = topImg[0];
                final SpriteAnimator choiceSprite = topSprite[0];
                final boolean choiceIsSprite = animated[0];
                int sel;
                if((sel = data[offset++] & 0xFF) == 255)
                    sel = -1;
                if(choiceIsSprite)
                    board.addChoiceItemSprite(cell, menu, i, text, sprite, strings, choiceSprite, sel);
                else board.addChoiceItemImages(cell, menu, i, text, image, strings, images, sel);
                break;
            }

            case 2:
            {
                final int id = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
                // Kinds 2 and 3 still pass their texts through resolveText, so the board sees them
                // even though no item is added; kind 2 then skips three bytes.
                board.resolveText(cell, id, Display2.getText(id));
                animated[0] = false;
                offset = loadImageRefs(data, offset, 4, topImg, topSprite, animated);
                offset++;
                offset++;
                offset++;
                break;
            }

            case 3:
            {
                // Kind 3: one leading byte, two text ids, three image references and two trailing
                // bytes.
                offset++;
                final int id1 = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
                board.resolveText(cell, id1, Display2.getText(id1));
                final int id2 = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
                board.resolveText(cell, id2, Display2.getText(id2));
                animated[0] = false;
                offset = loadImageRefs(data, offset, 3, topImg, topSprite, animated);
                offset++;
                offset++;
                break;
            }

            case 4:
            {
                final int timerTitle = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
                final String text = board.resolveText(cell, timerTitle, Display2.getText(timerTitle));
                animated[0] = false;
                offset = loadImageRefs(data, offset, 1, topImg, topSprite, animated);
                final Image image[] = topImg[0];
                final SpriteAnimator sprite = topSprite[0];
                final boolean isSprite = animated[0];
                if(isSprite) board.addItemSprite(cell, menu, i, 1, text, sprite, -1);
                else board.addItemImages(cell, menu, i, 1, text, image, -1);
                break;
            }
            }
        }
        // Code 1 tells the board the items are done, before the menu is finished and stored.
        board.notifyMenu(cell, menu, 1);
        board.finishMenu(menu);
        menus[cell] = menu;
        short links[] = null;
        if(vLinks.size() > 0)
        {
            // Pairs are flattened. Example: up key 3 to target 7 and a down target of 0xFF give
            // {3, 7}; with no links, cellLinks holds null.
            links = new short[vLinks.size() << 1];
            for(int i = 0; i < vLinks.size(); i++)
            {
                final int[] link = (int[]) vLinks.elementAt(i);
                links[i << 1] = (short) link[0];
                links[(i << 1) + 1] = (short) link[1];
            }
        }
        cellLinks[cell] = links;
    }

    /**
     * Reads count image references of five bytes each, a 4-byte id and a 1-byte source. Sources 2
     * and 3 mark animation; if any reference does, or animated[0] came in set, every id is loaded
     * as a sprite into one SpriteAnimator. Otherwise source 0 takes an image from Display2, source
     * 1 loads through ImageCache unless the id is -1, and other sources give none. The image array
     * is only created once a picture is found, so images[0] stays null when there is none.
     */
    private static int loadImageRefs(final byte[] data, int offset, final int count, final Image images[][], final SpriteAnimator sprites[], final boolean animated[])
    {
        images[0] = null;
        sprites[0] = null;
        final int[] ids = new int[count];
        final int[] resIds = new int[count];
        for(int i = 0; i < count; i++)
        {
            ids[i] = (data[offset++] << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset++] & 0xff);
            resIds[i] = data[offset++];
            animated[0] |= resIds[i] == 2 || resIds[i] == 3;
        }
        if(animated[0])
        {
            final Sprite[] ss = new Sprite[count];
            for(int i = 0; i < count; i++)
                ss[i] = ImageCache.loadSprite(ids[i]);
            sprites[0] = new SpriteAnimator(ss, true);
        }
        else for(int i = 0; i < count; i++)
            {
                Image img = null;
                if(resIds[i] == 0) img = Display2.getImage(ids[i]);
                else if(resIds[i] == 1)
                {
                    if(ids[i] != -1)
                        img = ImageCache.loadImage(ids[i], 0, 1);
                }
                else img = null;
                if(img != null)
                {
                    if(images[0] == null)
                        images[0] = new Image[count];
                    images[0][i] = img;
                }
            }
        return offset;
    }

    /**
     * Decodes a child-list record: a count byte, then that many target bytes with 0xFF becoming
     * -1. firstCount + (cell - secondStart) equals cell, since secondStart equals firstCount.
     */
    private void loadTopCells(final int cell)
    {
        final byte[] data = this.data;
        int offset = dataOffsets[firstCount + (cell - secondStart)];
        int n;
        final short cells[] = new short[n = data[offset++] & 0xFF];
        for(int i = 0; i < n; i++)
        {
            cells[i] = (short) (data[offset++] & 0xFF);
            if(cells[i] == 0xFF)
                cells[i] = -1;
        }
        leftCellData[cell - secondStart] = cells;
    }

    /**
     * A branch record is exactly two target bytes, used for a true and a false result of
     * evaluateBranch, with 0xFF becoming -1.
     */
    private void loadRightCells(final int cell)
    {
        final byte[] data = this.data;
        int offset = dataOffsets[firstCount + secondCount + (cell - thirdStart)];
        final short cells[] = new short[2];
        cells[0] = (short) (data[offset++] & 0xFF);
        cells[1] = (short) (data[offset++] & 0xFF);
        if(cells[0] == 0xFF)
            cells[0] = -1;
        if(cells[1] == 0xFF)
            cells[1] = -1;
        rightCellData[cell - thirdStart] = cells;
    }

    /**
     * Turns a target into a pending move. -1 does nothing, -2 follows the first entry of the
     * current child list, 10 resets the board, stores game state, changes screen and then goes
     * back, -3 goes back, and other non-negative targets go through tileIndex. Other negative
     * values are ignored. Because 10 is matched first, tileIndex[10] is never read.
     */
    private void applyTarget(final int target)
    {
        if(target == -1)
            return;
        if(target == -2)
        {
            if(childCells != null && childCells.length > 0)
                applyTarget(childCells[0]);
        }
        else if(target == 10)
        {
            Board.resetState(false);
            GameState.store();
            Display2.changeScreen(0, Display2.getScreenTable()[Display2.getCurrentScreen()][1]);
            applyTarget(-3);
        }
        else if(target == -3)
        {
            hasSelection = false;
            // With an empty history, as on the first menu, back stays where it is.
            if(historyTop > 0)
                targetCell = history[--historyTop];
        }
        else if(target >= 0)
        {
            final short next;
            if((next = tileIndex[target]) != -1)
            {
                hasSelection = true;
                targetCell = next;
                // With a level map present, asking for the next-hour cell after the last time slot
                // sends the move to cell 0 instead.
                if(GameTables.levelMap != null && targetCell == Board.CELL_NEXT_HOUR && GameState.timeSlot >= GameTables.levelMap.length)
                    targetCell = 0;
                if(Board.shouldSaveFocus(currentCell))
                    cellState[currentCell] = (byte) currentMenu.getFocusedItem();
                // The cell being left is pushed so that back returns to it.
                if(firstGroupActive)
                    history[historyTop++] = currentCell;
            }
            // The board is told of every non-negative target, even one whose tileIndex entry is -1
            // and moves nowhere.
            board.onAction(target);
        }
    }

    public final Menu createMenu()
    {
        return new Menu();
    }

    /**
     * Decodes one cell's record according to its range, ignoring numbers outside the table; for a
     * menu cell this builds a fresh Menu that replaces any kept one.
     */
    public final void loadCell(final int cell)
    {
        if(!(cell >= 0 && cell < firstCount + thirdCount + secondCount))
            return;
        if(cell < firstCount)
            loadMenu(cell);
        else if(cell < firstCount + secondCount)
            loadTopCells(cell);
        else if(cell < firstCount + secondCount + thirdCount)
            loadRightCells(cell);
    }

    public final int getCellType(final int cell)
    {
        return cellTypes[cell];
    }

    /**
     * Only menu cells hold something to release; dropping the Menu makes the next entry rebuild it
     * from the table.
     */
    public final void releaseCell(final int cell)
    {
        if(!(cell >= 0 && cell < firstCount + thirdCount + secondCount) ||
                cell >= firstCount)
            return;
        menus[cell] = null;
    }

    public final void releaseAll()
    {
        for(int cell = 0; cell < menus.length; cell++)
            menus[cell] = null;
    }

    /**
     * Menus are dropped only after the first load, since menus is allocated at load step 8; they
     * are rebuilt with the new language's texts on their next entry, and the labels are registered
     * again.
     */
    public final void restart(final int language)
    {
        if(loaded)
            releaseAll();
        Display2.selectLanguage(language);
        Board.resetState(false);
        loadResources();
    }

    /**
     * Draws the shared frame over a black screen; before initImages has run, only the black fill
     * is drawn. Top edge tiles run between the corner widths and side tiles between the top and
     * bottom corner heights.
     */
    public static void drawBackground(final Graphics graphics)
    {
        final int width = Display2.getScreenWidth();
        final int height = Display2.getScreenHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if(leftEdge == null) return;
        final int left = leftEdge.getWidth();
        final int right = width - rightEdge.getWidth();
        final int hStep = topEdge.getWidth();
        for(int x = left; x < right; x += hStep)
            topEdge.render(graphics, x, 0);
        final int top = topLeftCorner.getHeight();
        final int bottom = height - bottomLeftCorner.getHeight();
        final int vStep = leftEdge.getHeight();
        for(int y = top; y < bottom; y += vStep)
        {
            leftEdge.render(graphics, 0, y);
            rightEdge.render(graphics, width, y);
        }
        topLeftCorner.render(graphics, 0, 0);
        topRightCorner.render(graphics, width, 0);
        bottomLeftCorner.render(graphics, 0, height);
        bottomRightCorner.render(graphics, width, height);
        // The bottom strip is drawn only when a label fits in a third of the screen and the
        // board's screen mode is not 7 or 9.
        if(width / 3 > maxLabelWidth && Board.screenMode != 7 && Board.screenMode != 9)
        {
            final Graphics g = graphics;
            final int leftStep = bottomEdgeLeft.getWidth();
            final int rightStep = bottomEdgeRight.getWidth();
            final int hint1 = hasLeftPanel ? maxLabelWidth + 3 : 0;
            final int hint2 = hasRightPanel ? maxLabelWidth + 3 : 0;
            int x = 0;
            int ex = width;
            int cx = 0;
            // Enough left tiles to cover the label width plus 3, followed by a cap. Example:
            // maxLabelWidth 40 and tile width 8 give 43 / 8 + 1 = 6 tiles, 48 pixels, before the
            // cap.
            int i = hint1 == 0 ? 0 : hint1 / leftStep + 1;
            if(i > 0)
            {
                for(int idx = 0; idx < i; idx++)
                {
                    bottomEdgeLeft.render(g, cx, height);
                    cx += leftStep;
                }
                bottomCapLeft.render(g, cx, height);
                cx += bottomCapLeft.getWidth();
                x = cx;
            }
            // The right panel is built the same way, leftwards from the right edge, so ex ends to
            // the left of its cap.
            cx = width;
            i = hint2 == 0 ? 0 : hint2 / rightStep + 1;
            if(i > 0)
            {
                for(int idx = 0; idx < i; idx++)
                {
                    bottomEdgeRight.render(g, cx, height);
                    cx -= rightStep;
                }
                bottomCapRight.render(g, cx, height);
                cx -= bottomCapRight.getWidth();
                ex = cx;
            }
            // Middle tiles fill from x to ex; if the last one passes ex, one more is drawn ending
            // exactly at ex.
            final int midStep = bottomMiddle.getWidth();
            for(cx = x; cx < ex; cx += midStep)
                bottomMiddle.render(g, cx, height);
            if(cx != ex)
                bottomMiddle.render(g, ex - midStep, height);
        }
    }

    /**
     * True while the startup load or a cell transition is in progress.
     */
    public static boolean isBusy()
    {
        return busy;
    }
}
