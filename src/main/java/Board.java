import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cells of the screen graph that DCDay2 hands on: it builds the menus DCDay2 reads from the
 * cell table, runs the game's own screens on their cells and takes the board's actions.
 */
public final class Board {

    /** Cells 0 to 15 of the cell table are menus. */
    static final int MENU_CELLS = 16;

    static final int ACTION_NEW_GAME = 48;
    static final int ACTION_LANGUAGE = 49;
    static final int ACTION_TRIAL = 50;
    static final int ACTION_EXIT = 51;

    /** -1 while an hour's screen is entered from the day: its hour card then holds 3 s. */
    public static int transitionState;
    /** While set, keys reach the board but not the menu. */
    public static boolean inputLocked;
    public static boolean popupOpen;
    /** The style of the menu shown; the bottom panels are left out in styles 7 and 9. */
    public static int screenMode;

    private final DCDay2 midlet;
    private Menu languageMenu;
    private int languageItem;

    public Board(DCDay2 midlet) {
        this.midlet = midlet;
        DCDay2.initImages();
    }

    /** Clears the board's flags; a new game also resets the progress. */
    public static void resetState(boolean newGame) {
        transitionState = 0;
        inputLocked = popupOpen = false;
        if (newGame) {
            GameState.timeSlot = 0;
        }
    }

    public static boolean shouldSaveFocus(int cell) {
        return cell < MENU_CELLS;
    }

    public void setupMenu(int cell, Menu menu, int layout, int itemCount, int flags) {
        menu.setupItems(layout, itemCount, flags);
    }

    public void setMenuTimer(Menu menu, int style) {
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
        noteChoice(menu, item, action);
    }

    public void addChoiceItemSprite(int cell, Menu menu, int item, String text, SpriteAnimator sprite, String[] options,
            SpriteAnimator optionSprite, int action) {
        menu.setOptionSprites(item, text, sprite, options, optionSprite, action);
        noteChoice(menu, item, action);
    }

    private void noteChoice(Menu menu, int item, int action) {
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

    /** Phase 2: the menu is entered; the language choice shows the language in use. */
    public void notifyMenu(int cell, Menu menu, int phase) {
        if (phase == 2 && menu == languageMenu) {
            for (int i = 0; i < Display2.LANGUAGES.length; i++) {
                if (Display2.LANGUAGES[i].equals(Display2.getLanguage())) {
                    menu.setOptionIndex(languageItem, i);
                }
            }
        }
    }

    public void onCellChanged(int from, int to, Menu menu) {
        screenMode = menu != null ? menu.menuType : 0;
    }

    public boolean evaluateBranch(int cell) {
        return true;
    }

    public int getGroupLoadSteps(int group) {
        return 0;
    }

    public void loadGroupStep(int group, int step) {}

    public void releaseGroupResources(int from, int to) {}

    public int getCellLoadSteps(int cell) {
        return 0;
    }

    public void loadCellStep(int cell, int step) {}

    /** A menu left is dropped, and built again from the table when it is entered again. */
    public void releaseCellResources(int cell) {
        midlet.releaseCell(cell);
    }

    /** The action the cell takes this frame, -1 for none; DCDay2 runs the menus itself. */
    public int updateCell(int cell, int delta) {
        return -1;
    }

    public void paintCell(int cell, Graphics g) {
        DCDay2.drawBackground(g);
    }

    public void paintMenu(int cell, Graphics g, Menu menu) {
        menu.paintAt(g, 0, 0);
    }

    public void handleCellKey(int cell, int keyCode, int type) {}

    public void onAction(int action) {
        switch (action) {
        case ACTION_NEW_GAME:
            resetState(true);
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
        default:
            break;
        }
    }

    /** The MIDlet is paused. */
    public void activate() {}

    /** The trial's play time ran out: the gate comes back on its expired page. */
    public void refresh() {
        activate();
    }
}
