/*
 * Checks achievements end to end in one emulated game that is started once. The tests run in name
 * order and share that session, so b_ begins where a_ leaves the game. a_ unlocks the surrender
 * row in play, reloads the save and opens the achievements page. b_ raises trigger 17 to one short
 * of its row's threshold across a store and load, then fires it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Achievements: unlocked in play, shown in the banner and in their pages, kept in the save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AchievementsTest {

    /** The row of GameTables.achievementRows the leader's scene unlocks (trigger 20). */
    static final int SURRENDER = 16;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startGame();
    }

    @Test
    public void a_unlockedInPlayShowsTheBannerAndItsPageAfterARestart() throws Exception {
        Emulator.press(Emulator.key(Canvas.FIRE));
        DayTest.waitForPlay();
        // Event 7 is dispatched on the UI thread, and onUiThread returns only after it has run, so
        // the assertions that follow read the unlock and the banner timer straight away.
        Emulator.onUiThread(() -> GameState.dispatchEvent(7));
        assertTrue(Achievements.triggered[SURRENDER]);
        assertTrue(Achievements.bannerTime > 0);
        Emulator.waitFor(() -> GameState.mode == 4);
        // The assertion right after load() is what shows the triggered flag survives the save.
        GameState.load();
        assertTrue("kept in the save", Achievements.triggered[SURRENDER]);
        Emulator.waitFor(() -> GameState.timeSlot == 1);
        DayTest.waitForPlay();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitFor(() -> Emulator.cell() == 0 && Emulator.menu() != null);
        // Five DOWN presses are expected to reach the entry that opens Board.CELL_ACHIEVEMENTS,
        // which has exactly one label holding the row's column-2 text.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.key(Canvas.DOWN));
        }
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitFor(() -> Emulator.cell() == Board.CELL_ACHIEVEMENTS && !Emulator.loading());
        assertEquals(1, MenuBuilder.labelCount);
        assertEquals(Display2.getText(GameTables.achievementRows[SURRENDER][2]),
                ((String[]) Emulator.field(MenuBuilder.items[0], "headerLines"))[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> Emulator.cell() == 0);
    }

    @Test
    public void b_thresholdsCountOverGamesAndRowsFireOnce() throws Exception {
        int row = 32;
        // Row 32 counts trigger 17 (column 0) and unlocks at the hit count in column 1. The loop
        // stops one hit short so the row stays locked; for example, a threshold of 5 gives four
        // hits.
        assertEquals(17, GameTables.achievementRows[row][0]);
        Emulator.onUiThread(() -> {
            for (int i = 0; i < GameTables.achievementRows[row][1] - 1; i++) {
                Achievements.applyTriggers(17, -1, -1);
            }
            GameState.store();
        });
        GameState.load();
        assertEquals(GameTables.achievementRows[row][1] - 1, Achievements.hitCounts[17]);
        assertFalse(Achievements.triggered[row]);
        // hitCounts[12] is read before the last two triggers. Only row 32's unlock may add one,
        // because trigger 20 must not fire the surrender row again after a_.
        int unlocks = Achievements.hitCounts[12];
        Emulator.onUiThread(() -> {
            Achievements.applyTriggers(17, -1, -1);
            Achievements.applyTriggers(20, -1, -1);
        });
        assertTrue(Achievements.triggered[row]);
        assertEquals("the surrender row fired before and not again", unlocks + 1, Achievements.hitCounts[12]);
    }
}
