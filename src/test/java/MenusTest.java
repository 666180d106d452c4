/*
 * Drives the game from a fresh start on an empty record store through the trial gate, the main
 * menu, help, options, the trial page, the cell table and the exit. Each name-ordered test
 * continues from the previous one's screen and focus. It starts the MIDlet with Emulator.start
 * rather than startGame, so that a_ can check the gate itself. g_ and h_ build detached Menu
 * objects and check their layout directly, and z_ runs last because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game from its start on an empty record store: loading, the trial gate, the menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static DCDay2 game;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("DCDay2");
        game = (DCDay2) GameMidlet.instance;
    }

    @Test
    public void a_gateThenMainMenu() throws Exception {
        Emulator.waitFor(Display2::gateShown);
        // Once the gate appears, the record store already holds a "pc" record of the single byte
        // 1.
        assertArrayEquals(new byte[]{1}, Display2.readRecord("pc"));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> !Display2.gateShown() && !Emulator.loading() && Emulator.menu() != null);
        assertEquals(0, Emulator.cell());
        assertEquals("DAY TWO", ((String[]) Emulator.field(Emulator.menu(), "headerLines"))[0]);
        assertEquals(0, Emulator.menu().getFocusedItem());
        Emulator.press(Emulator.key(Canvas.DOWN));
        assertEquals(1, Emulator.menu().getFocusedItem());
    }

    @Test
    public void b_helpScrollsAndBackRestoresFocus() throws Exception {
        // Focus is on item 1 from a_, so two DOWN presses land on item 3, the entry that opens
        // cell 2.
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitFor(() -> Emulator.cell() == 2 && Emulator.menu() != null);
        Menu help = Emulator.menu();
        // DOWN is held rather than pressed, so the help page keeps scrolling until scrollOffset
        // grows; the key is released only after that.
        Emulator.onUiThread(() -> Emulator.canvas().keyPressed(Emulator.key(Canvas.DOWN)));
        Emulator.waitFor(() -> (Integer) Emulator.field(help, "scrollOffset") > 0);
        Emulator.onUiThread(() -> Emulator.canvas().keyReleased(Emulator.key(Canvas.DOWN)));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> Emulator.cell() == 0 && Emulator.menu() != null);
        // Back returns to cell 0 with focus restored to item 3 and historyTop back at 0.
        assertEquals(3, Emulator.menu().getFocusedItem());
        assertEquals(0, ((Integer) Emulator.field(game, "historyTop")).intValue());
    }

    @Test
    public void c_languageSwitch() throws Exception {
        // UP moves focus to item 2, which the Spanish check below names Opciones, and the left
        // soft key opens it as cell 1.
        Emulator.press(Emulator.key(Canvas.UP));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> Emulator.cell() == 1 && Emulator.menu() != null);
        // RIGHT on the focused option is expected to switch the language to es, and the main
        // menu's title and items are then checked in Spanish.
        Emulator.press(Emulator.key(Canvas.RIGHT));
        assertEquals("es", Display2.getLanguage());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> Emulator.cell() == 0 && Emulator.menu() != null);
        assertEquals("DÍA DOS", ((String[]) Emulator.field(Emulator.menu(), "headerLines"))[0]);
        assertEquals("Opciones", ((String[][]) Emulator.field(Emulator.menu(), "itemLines"))[2][0]);
    }

    @Test
    public void d_trialEntryOpensTheLinkPage() throws Exception {
        // Four DOWN presses from item 2 are expected to reach the trial entry, which brings the
        // gate back in state 2.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.key(Canvas.DOWN));
        }
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitFor(Display2::gateShown);
        assertEquals(2, Display2.getTrialScreen().state);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> !Display2.gateShown());
        assertEquals(0, Emulator.cell());
    }

    @Test
    public void e_cellTable() {
        // Actions 0 and 16 lead to cells of their own number, while action 10 and the new game and
        // exit actions lead to no cell (-1). This matches the defaults ResGen writes for a cells
        // entry.
        short[] tileIndex = (short[]) Emulator.field(game, "tileIndex");
        assertEquals(0, tileIndex[0]);
        assertEquals(16, tileIndex[16]);
        assertEquals(-1, tileIndex[10]);
        assertEquals(-1, tileIndex[Board.ACTION_NEW_GAME]);
        assertEquals(-1, tileIndex[Board.ACTION_EXIT]);
        assertEquals(16, ((Integer) Emulator.field(game, "firstCount")).intValue());
        short[][] links = (short[][]) Emulator.field(game, "cellLinks");
        assertNull(links[0]);
        assertEquals("a row per branch cell", 0, ((short[][]) Emulator.field(game, "rightCellData")).length);
    }

    @Test
    public void f_backOnTheFirstMenuStays() throws Exception {
        Menu main = Emulator.menu();
        Emulator.onUiThread(() -> {
            // Slot 1 gets soft key code 5 only for this press. It is then set back to -1 and the
            // soft keys are cleared, so later tests see the menu as before.
            main.setSoftKeyCode(5, 1);
            main.reset();
        });
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.onUiThread(() -> {
            main.setSoftKeyCode(-1, 1);
            Display2.clearSoftKeys();
            main.reset();
        });
        assertEquals(0, Emulator.cell());
        assertEquals(0, ((Integer) Emulator.field(game, "historyTop")).intValue());
    }

    @Test
    public void g_menuWithoutAnItemFontUsesTheSystemFont() {
        BitmapFont normal = (BitmapFont) Emulator.field(Menu.class, "normalFont");
        BitmapFont selected = (BitmapFont) Emulator.field(Menu.class, "selectedFont");
        // The selected font is null only while setupItems runs and is restored before the text is
        // set. The long line must still wrap to more than one line.
        Menu.setFonts(normal, null, normal);
        Menu menu = new Menu();
        menu.setupItems(1, 1, 0);
        Menu.setFonts(normal, selected, normal);
        menu.setItemImages(0, 1, "A line of text long enough to wrap on a phone screen", null, -1);
        menu.relayout(Display2.getScreenWidth(), Display2.getScreenHeight());
        menu.update(40);
        menu.paintAt(javax.microedition.lcdui.Image.createImage(Display2.getScreenWidth(), Display2.getScreenHeight()).getGraphics(), 0, 0);
        assertTrue(((String[][]) Emulator.field(menu, "itemLines"))[0].length > 1);
    }

    @Test
    public void h_focusSkipsAnUnselectableFirstItem() {
        Menu menu = new Menu();
        // Item 0 gets the arguments 1 and -1, unlike items 1 and 2. After relayout, focus is
        // expected to skip it and land on item 1.
        menu.setupItems(0, 3, 0);
        menu.setItemImages(0, 1, "Title", null, -1);
        menu.setItemImages(1, 0, "One", null, 1);
        menu.setItemImages(2, 0, "Two", null, 2);
        menu.relayout(Display2.getScreenWidth(), Display2.getScreenHeight());
        assertEquals(1, menu.getFocusedItem());
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // One DOWN is expected to focus the exit entry. FIRE is only pressed, not released, and
        // the test ends when the game's destroyed flag turns true.
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.onUiThread(() -> Emulator.canvas().keyPressed(Emulator.key(Canvas.FIRE)));
        Emulator.waitFor(() -> (Boolean) Emulator.field(game, "destroyed"));
    }
}
