import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cells of the screen graph that DCDay2 hands on: it builds the menus DCDay2 reads from the
 * cell table, runs the game's own screens on their cells and takes the board's actions.
 */
public final class Board {

    /** Cells 0 to 15 of the cell table are menus. */
    static final int MENU_CELLS = 16;
    /**
     * The pause menu's cell. notifyMenu keeps its menu when it is built, and activate loads it if
     * it has not been built.
     */
    static final int CELL_PAUSE = 4;
    /**
     * Where a lost hour leads: updateCell returns this cell for code 1003.
     */
    static final int CELL_FAILED = 5;
    /** The next hour of the day, then the screens an hour is played on. */
    static final int CELL_NEXT_HOUR = 16;
    /**
     * The three hour screens must stay consecutive, since isHour tests the range from CELL_MISSION
     * to CELL_PUZZLE.
     */
    static final int CELL_MISSION = 39;
    static final int CELL_RACE = 40;
    static final int CELL_PUZZLE = 41;
    /** The pages of the achievements unlocked. */
    static final int CELL_ACHIEVEMENTS = 43;

    /** Quits an hour for the main menu. */
    static final int ACTION_QUIT = 15;

    static final int ACTION_NEW_GAME = 48;
    static final int ACTION_LANGUAGE = 49;
    static final int ACTION_TRIAL = 50;
    static final int ACTION_EXIT = 51;
    /**
     * The pause menu's resume item closes the popup without handing an action back.
     */
    static final int ACTION_RESUME = 52;

    /**
     * A unit's sequences: standing, down, standing again twice, then from these bases facing,
     * vaulting and knocked over, each up, right, down and left.
     */
    public static final int playerSpriteBase = 4, enemySpriteBase = 4, stepSpriteBase = 8, turnSpriteBase = 12;
    /**
     * Per unit kind: column 4 set for an enemy that guards what stands near it, 5 for cover the
     * soldiers plan around, 7 clear when that cover is good; column 9 its hit points, 0 for one
     * that cannot be hurt.
     */
    public static final int[][] unitFlags = new int[27][10];
    /** Per unit kind, the sprites of its sequences. */
    public static final int[][] unitSprites = new int[27][];
    /** The text of each mission tip, by its flag. */
    public static final int[] tipTextIds = new int[9];
    /** The tips a mission starts with: 0 after an achievement, 5 attack from a vault, 6 blasts. */
    static final int TIPS = 1 | 1 << 5 | 1 << 6;

    static {
        // Every kind starts with look 7, and the kinds below then get their own look.
        for (int k = 0; k < unitSprites.length; k++) {
            unitSprites[k] = look(7, false);
        }
        unitSprites[0] = look(0, false);
        // Kinds 1 to 4 are the soldiers. They guard, so the player's fire key strikes them in
        // melee, and they take 60 hit points.
        for (int k = 1; k <= 4; k++) {
            unitSprites[k] = look(1, false);
            unitFlags[k][4] = 1;
            unitFlags[k][9] = 60;
        }
        unitSprites[20] = look(2, true);
        unitSprites[18] = look(3, false);
        unitSprites[19] = look(4, false);
        unitSprites[23] = look(5, false);
        unitSprites[15] = look(6, false);
        unitSprites[22] = look(8, false);
        unitSprites[26] = look(9, false);
        // The player's hit points. paintMission divides by this to size the health bar, so it must
        // not be 0.
        unitFlags[0][9] = 100;
        unitFlags[5][5] = 1;
        // Kind 15 takes 1 rather than 0 so that attackUnit does not skip it; a hit lights it
        // instead of lowering its health.
        unitFlags[15][5] = unitFlags[15][7] = unitFlags[15][9] = 1;
        unitFlags[18][9] = 300;
        unitFlags[19][9] = 200;
        unitFlags[20][9] = 20;
        unitFlags[22][9] = 400;
        unitFlags[23][9] = 150;
        // Tip f is entry 46 + f of string file 4, so flag 5 reads 4 << 16 | 51.
        for (int f = 0; f < tipTextIds.length; f++) {
            tipTextIds[f] = 4 << 16 | (46 + f);
        }
    }

    /** The sixteen sequences of look l (sprites 61/8l on); a walker's first four face its ways. */
    private static int[] look(int l, boolean walker) {
        // Look l starts at entry 8l of sprite file 61. Poses 0 to 6 keep each look within its
        // eight entries, so look 2 spans 16 to 22.
        int first = 61 << 16 | l << 3;
        int[] seq = new int[16];
        for (int i = 0; i < 16; i++) {
            // Standing: a walker takes pose i + 1 for each way, other units take pose 0, and down
            // takes pose 6. Facing and vaulting take (i & 3) + 1, so i = 6 gives 3. Knocked over
            // is pose 5.
            int pose = i < 4 ? (walker ? i + 1 : i == 1 ? 6 : 0) : i < 12 ? (i & 3) + 1 : 5;
            seq[i] = first + pose;
        }
        return seq;
    }

    /** -1 while an hour's screen is entered from the day: its hour card then holds 3 s. */
    public static int transitionState;
    /** While set, keys reach the board but not the menu. */
    public static boolean inputLocked;
    /**
     * Set while the pause menu lies over an hour's screen. updateCell, handleCellKey and paintCell
     * then serve the popup instead of the screen.
     */
    public static boolean popupOpen;
    /** The style of the menu shown; the bottom panels are left out in styles 7 and 9. */
    public static int screenMode;

    private final DCDay2 midlet;
    private Menu languageMenu;
    private int languageItem;
    private Menu pauseMenu;
    /**
     * Kept from onCellChanged so that activate knows whether an hour's screen is showing.
     */
    private int currentCell;
    /** Unlocks already saved. */
    private int savedUnlocks;
    /** New game has reset the progress: the first hour is entered on the next frame. */
    private boolean newGame;

    public Board(DCDay2 midlet) {
        this.midlet = midlet;
        DCDay2.initImages();
    }

    /** Clears the board's flags; a new game also resets the progress. */
    public static void resetState(boolean newGame) {
        transitionState = 0;
        inputLocked = popupOpen = false;
        if (newGame) {
            // Stored at once, so a relaunch before any hour is won still begins at the first hour.
            GameState.timeSlot = GameState.subLevel = 0;
            GameState.store();
        }
    }

    public static boolean shouldSaveFocus(int cell) {
        // Only menu cells keep the item in focus; the game screens have none.
        return cell < MENU_CELLS;
    }

    public void setupMenu(int cell, Menu menu, int layout, int itemCount, int flags) {
        menu.setupItems(layout, itemCount, flags);
    }

    public void setMenuType(Menu menu, int style) {
        menu.setMenuType(style);
    }

    public void setMenuTitleImage(Menu menu, String title, Image image, int flags) {
        menu.setHeaderText(title, image, flags);
    }

    public void setMenuTitleSprite(Menu menu, String title, SpriteAnimator sprite, int flags) {
        menu.setHeaderSprite(title, sprite, flags);
    }

    public void setMenuKey(Menu menu, int keyCode, int slot) {
        menu.setSoftKeyCode(keyCode, slot);
    }

    /** An item whose text resolved to null is left out. */
    public void addItemImages(int cell, Menu menu, int item, int type, String text, Image[] images, int action) {
        if (text != null) {
            menu.setItemImages(item, type, text, images, action);
        }
    }

    public void addItemSprite(int cell, Menu menu, int item, int type, String text, SpriteAnimator sprite, int action) {
        if (text != null) {
            menu.setItemSprite(item, type, text, sprite, action);
        }
    }

    public void addChoiceItemImages(int cell, Menu menu, int item, String text, Image[] images, String[] options,
            Image[] optionImages, int action) {
        menu.setOptionItems(item, text, images, options, optionImages, action);
        // Remembered so that notifyMenu can show the language in use and onAction can read the
        // choice.
        noteChoice(menu, item, action);
    }

    public void addChoiceItemSprite(int cell, Menu menu, int item, String text, SpriteAnimator sprite, String[] options,
            SpriteAnimator optionSprite, int action) {
        menu.setOptionSprites(item, text, sprite, options, optionSprite, action);
        noteChoice(menu, item, action);
    }

    private void noteChoice(Menu menu, int item, int action) {
        // Only the item with the language action is kept, and a later one replaces an earlier one.
        if (action == ACTION_LANGUAGE) {
            languageMenu = menu;
            languageItem = item;
        }
    }

    public void finishMenu(Menu menu) {
        menu.relayout(Display2.getScreenWidth(), Display2.getScreenHeight());
    }

    /** The trial gate's entry shows the gate's own title, and only while the trial is on. */
    public String resolveText(int cell, int stringId, String text) {
        return stringId == (4 << 16 | 69) ? Display2.getTrialScreen().getTitle() : text;
    }

    /** Phase 0: the menu is built; phase 2: it is entered, and the language choice shows the language in use. */
    public void notifyMenu(int cell, Menu menu, int phase) {
        // Captured as it is built, because the board draws and drives the pause menu, not DCDay2.
        if (phase == 0 && cell == CELL_PAUSE) {
            pauseMenu = menu;
        }
        if (phase == 2 && menu == languageMenu) {
            // The language names are distinct, so at most one index matches.
            for (int i = 0; i < Display2.LANGUAGES.length; i++) {
                if (Display2.LANGUAGES[i].equals(Display2.getLanguage())) {
                    menu.setOptionIndex(languageItem, i);
                }
            }
        }
    }

    public void onCellChanged(int from, int to, Menu menu) {
        currentCell = to;
        // A cell without a menu counts as style 0.
        screenMode = menu != null ? menu.menuType : 0;
        showSoftKeys(to);
    }

    private static boolean isHour(int cell) {
        return cell >= CELL_MISSION && cell <= CELL_PUZZLE;
    }

    public boolean evaluateBranch(int cell) {
        return true;
    }

    public int getGroupLoadSteps(int group) {
        return 0;
    }

    public void loadGroupStep(int group, int step) {}

    public void releaseGroupResources(int from, int to) {}

    /** An hour's screen loads in ten steps, the achievement pages in one. */
    public int getCellLoadSteps(int cell) {
        // Ten steps match the ten cases of GameState.loadMission; a menu cell loads nothing here.
        return isHour(cell) ? 10 : cell == CELL_ACHIEVEMENTS ? 1 : 0;
    }

    public void loadCellStep(int cell, int step) {
        if (cell == CELL_ACHIEVEMENTS) {
            buildAchievementPages();
        } else if (cell == CELL_MISSION) {
            GameState.loadMission(step);
        } else if (cell == CELL_RACE) {
            Flags.loadLevel(step);
            // The race screen's code is cleared on every load step, so its first frame reads no
            // stale action.
            Flags.eventCode = 1000;
        } else if (cell == CELL_PUZZLE) {
            // The mode is set once, on the first step, before any loading: an entry of 215 gives
            // 215 / 100 - 1 = mode 1.
            if (step == 0) {
                // 100, 200 and 300 are the mini-game's modes 0, 1 and 2.
                MiniGameScreen.setMode(GameTables.levelMap[GameState.timeSlot][GameState.subLevel] / 100 - 1);
            }
            MiniGameScreen.loadStep(step);
            MiniGameScreen.actionCode = 1000;
        }
    }

    /** A menu left is dropped, and built again from the table when it is entered again. */
    public void releaseCellResources(int cell) {
        // The pause popup never carries over to the next cell.
        popupOpen = false;
        if (cell == CELL_MISSION) {
            GameState.releaseMission();
        } else if (cell == CELL_RACE) {
            Flags.unloadResources();
        } else if (cell == CELL_PUZZLE) {
            MiniGameScreen.release();
        } else {
            // Menu cells go back to DCDay2.
            midlet.releaseCell(cell);
        }
    }

    /**
     * The action the cell takes this frame, -1 for none; DCDay2 runs the menus itself. The next
     * hour leads to the screen of its kind; an hour's screen returns its code once.
     */
    public int updateCell(int cell, int delta) {
        // Checked before newGame, so the achievement pages never consume that flag.
        if (cell == CELL_ACHIEVEMENTS) {
            return updateAchievementPage(delta);
        }
        // A new game jumps to the next hour on the first frame after the action, from whatever
        // cell is shown.
        if (newGame) {
            newGame = false;
            return CELL_NEXT_HOUR;
        }
        if (cell == CELL_NEXT_HOUR) {
            int entry = GameTables.levelMap[GameState.timeSlot][GameState.subLevel];
            // Only the first part of an hour holds its hour card; later parts start at once.
            transitionState = GameState.subLevel == 0 ? -1 : 0;
            // Entries of 100 and above are mini-games, negative entries are races, and the rest
            // are missions.
            return entry >= 100 ? CELL_PUZZLE : entry < 0 ? CELL_RACE : CELL_MISSION;
        }
        if (!isHour(cell)) {
            return -1;
        }
        Achievements.tickBanner(delta);
        // A change in the unlock count saves the progress. The first frame after launch with any
        // unlock also saves, because savedUnlocks starts at 0.
        if (Achievements.hitCounts[12] != savedUnlocks) {
            savedUnlocks = Achievements.hitCounts[12];
            GameState.store();
        }
        if (popupOpen) {
            // While the game is paused the screen itself is not ticked, so its time stands still.
            int[] reply = pauseMenu.update(delta);
            // reply[0] of 1 is a chosen item; reply[1] of 5 or 9 closes the popup without a
            // choice.
            if (reply != null && (reply[0] == 1 || reply[1] == 5 || reply[1] == 9)) {
                popupOpen = false;
                showSoftKeys(cell);
                // Any chosen action other than resume goes back to DCDay2, so quitting leaves the
                // hour.
                if (reply[0] == 1 && reply[1] != ACTION_RESUME) {
                    return reply[1];
                }
            }
            return -1;
        }
        int code = -1;
        if (cell == CELL_MISSION) {
            code = GameState.updateMission(delta);
            // Each screen's code is cleared right after it is read, so every code is acted on
            // once.
            GameState.missionCode = 1000;
        } else if (cell == CELL_RACE) {
            code = Flags.update(delta);
            Flags.eventCode = 1000;
        } else if (cell == CELL_PUZZLE) {
            code = MiniGameScreen.update(delta);
            MiniGameScreen.actionCode = 1000;
        }
        switch (code) {
        case 1000:
            return -1;
        case 1001:
            activate();
            return -1;
        case 1002:
            // Won: the next part of the hour, else the next hour.
            if (++GameState.subLevel >= GameTables.levelMap[GameState.timeSlot].length) {
                GameState.subLevel = 0;
                GameState.timeSlot++;
            }
            GameState.store();
            return CELL_NEXT_HOUR;
        case 1003:
            return CELL_FAILED;
        case 1004:
            // Code 1004 enters the same screen again without holding the hour card.
            transitionState = 0;
            return cell;
        default:
            // Any other code is passed on to DCDay2 as the action.
            return code;
        }
    }

    private void showSoftKeys(int cell) {
        if (cell == CELL_MISSION) {
            GameState.showSoftKeys();
        } else if (cell == CELL_RACE) {
            Flags.showSoftKeys();
        } else if (cell == CELL_PUZZLE) {
            MiniGameScreen.refreshSoftKeys();
        }
    }

    public void paintCell(int cell, Graphics g) {
        // The game screens paint the whole frame; every other cell gets the common background.
        if (cell == CELL_MISSION) {
            GameState.paintMission(g);
        } else if (cell == CELL_RACE) {
            Flags.render(g);
        } else if (cell == CELL_PUZZLE) {
            MiniGameScreen.paint(g);
        } else {
            DCDay2.drawBackground(g);
        }
        if (cell == CELL_ACHIEVEMENTS) {
            paintAchievementPage(g);
        }
        // The banner and the popup are painted last so that they lie over the screen.
        if (isHour(cell) && Achievements.bannerTime > 0) {
            paintBanner(g);
        }
        if (popupOpen) {
            pauseMenu.paintAt(g, 0, 0);
        }
    }

    /** The banner of the achievement unlocked last, at the top of the screen. */
    private static void paintBanner(Graphics g) {
        int x = Display2.getScreenWidth() >> 1;
        GameState.banner.render(g, x, 24);
        // The banner names the last id queued, so the queue must hold one while bannerTime is
        // positive.
        int row = Achievements.pendingIds[Achievements.queueLength - 1];
        BitmapFont font = GameState.font;
        // The text is centred vertically on the banner's y of 24.
        font.drawString(g, Display2.getText(GameTables.achievementRows[row][2]), x, 24 - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
    }

    /** A page for each achievement unlocked: its name, then its description. */
    private static void buildAchievementPages() {
        int rows = GameTables.achievementRows.length;
        String[] names = new String[rows];
        String[] texts = new String[rows];
        String[] labels = new String[rows];
        for (int i = 0; i < rows; i++) {
            names[i] = Display2.getText(GameTables.achievementRows[i][2]);
            texts[i] = Display2.getText(GameTables.achievementRows[i][3]);
            // Locked achievements get a null label.
            labels[i] = Achievements.triggered[i] ? names[i] : null;
        }
        MenuBuilder.buildMenu(names, texts, labels, 0, 0);
        // Each build starts on the first page, with no refused link.
        MenuBuilder.cursor = 0;
        MenuBuilder.status = 0;
        achievementPage().reset();
    }

    /** The page shown: the refusal of a link, the page at the cursor, or the page saying there is none. */
    private static Menu achievementPage() {
        return MenuBuilder.status == -1 ? MenuBuilder.failedMenu
                : MenuBuilder.labelCount == 0 ? MenuBuilder.emptyMenu : MenuBuilder.items[MenuBuilder.cursor];
    }

    /** Left and right turn the page; 5 goes back; 34 opens the game's page on a thread. */
    private static int updateAchievementPage(int delta) {
        Menu page = achievementPage();
        int[] reply = page.update(delta);
        if (reply == null) {
            return -1;
        }
        if (reply[1] == 34) {
            // The page opened is entry 1 of string file 0. The request runs on its own thread so
            // that the frame loop is not held.
            MenuBuilder.pendingUrl = Display2.getText(1);
            new Thread(new MenuBuilder()).start();
        } else if (reply[1] == 1 && MenuBuilder.status == -1) {
            MenuBuilder.status = 0;
            achievementPage().reset();
        } else if (reply[1] == 1 || reply[1] == 5) {
            // Back, or OK on a page, leaves the pages with -3 as the action.
            return -3;
        }
        return -1;
    }

    private static void turnAchievementPage(int keyCode, int type) {
        int key = Display2.toKeyChar(keyCode);
        // Only a key press turns the page, and only when there is more than one page and no
        // refusal is showing. Anything else goes to the page itself.
        if (type == 0 && (key == '4' || key == '6') && MenuBuilder.labelCount > 1 && MenuBuilder.status == 0) {
            // Adding labelCount - 1 steps back one page without going negative: with 5 pages, left
            // from page 0 lands on page 4.
            MenuBuilder.cursor = (MenuBuilder.cursor + (key == '6' ? 1 : MenuBuilder.labelCount - 1)) % MenuBuilder.labelCount;
            achievementPage().reset();
        } else {
            achievementPage().handleKey(keyCode, type);
        }
    }

    /** The page between the arrow icons, when there are pages to turn. */
    private static void paintAchievementPage(Graphics g) {
        if (MenuBuilder.status == 0 && MenuBuilder.labelCount > 1) {
            int y = Display2.getScreenHeight() >> 1;
            g.drawImage(MenuBuilder.leftIcon, 3, y, Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(MenuBuilder.rightIcon, Display2.getScreenWidth() - 3, y, Graphics.RIGHT | Graphics.VCENTER);
            // The page is shifted right, past the left icon and a 5-pixel gap.
            achievementPage().paintAt(g, MenuBuilder.leftIcon.getWidth() + 5, 0);
        } else {
            achievementPage().paintAt(g, 0, 0);
        }
    }

    public void paintMenu(int cell, Graphics g, Menu menu) {
        menu.paintAt(g, 0, 0);
    }

    public void handleCellKey(int cell, int keyCode, int type) {
        // The achievement pages come first. After them, an open popup takes every key before the
        // screen does.
        if (cell == CELL_ACHIEVEMENTS) {
            turnAchievementPage(keyCode, type);
        } else if (popupOpen) {
            pauseMenu.handleKey(keyCode, type);
        } else if (cell == CELL_MISSION) {
            GameState.handleMissionKey(keyCode, type);
        } else if (cell == CELL_RACE) {
            Flags.handleKey(keyCode, type);
        } else if (cell == CELL_PUZZLE) {
            MiniGameScreen.onKey(keyCode, type);
        }
    }

    public void onAction(int action) {
        switch (action) {
        case ACTION_NEW_GAME:
            resetState(true);
            // updateCell sees this flag on the next frame and heads for the next hour.
            newGame = true;
            break;
        case ACTION_LANGUAGE:
            midlet.restart(languageMenu.getOptionIndex(languageItem));
            break;
        case ACTION_TRIAL:
            Display2.getTrialScreen().handleKey(4);
            break;
        case ACTION_EXIT:
            midlet.destroyApp(false);
            break;
        case ACTION_QUIT:
            // Quitting an hour saves the progress before the main menu shows.
            GameState.store();
            break;
        default:
            break;
        }
    }

    /** The MIDlet is paused, or the pause key pressed: an hour's screen shows the pause menu. */
    public void activate() {
        // Only an hour's screen pauses, and only once: a second call while the popup is up does
        // nothing.
        if (isHour(currentCell) && !popupOpen) {
            if (currentCell == CELL_RACE) {
                Flags.clearInput();
            } else if (currentCell == CELL_PUZZLE) {
                MiniGameScreen.refreshSoftKeys();
            }
            if (pauseMenu == null) {
                // The next line relies on loading the pause cell handing its menu to notifyMenu at
                // phase 0.
                midlet.loadCell(CELL_PAUSE);
            }
            // The popup always opens on its first item.
            pauseMenu.focusItem(0);
            pauseMenu.reset();
            popupOpen = true;
        }
    }

    /** The trial's play time ran out: the gate comes back on its expired page. */
    public void refresh() {
        activate();
    }
}
