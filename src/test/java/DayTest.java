/*
 * Plays the day from a new game in one emulated session, with each name-ordered test continuing
 * from where the previous one stopped. The hour card leads into the first mission, and killing
 * every enemy moves on to the next hour and saves it. A reload after quitting restores that hour,
 * and New Game after the last hour starts again at hour 0. AchievementsTest also uses waitForPlay.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The day from a new game: the hour card, the first mission, the next hour, save and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DayTest {

    static DCDay2 game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.startGame();
    }

    /** Waits until the mission is under way. */
    static void waitForPlay() throws InterruptedException {
        // Play counts as under way only once the mission cell is shown, loading has ended and
        // missionState is 3.
        Emulator.waitFor(() -> Emulator.cell() == Board.CELL_MISSION && !Emulator.loading() && GameState.missionState == 3);
    }

    /** Quits the hour for the main menu from the pause menu. */
    static void quitToMainMenu() throws InterruptedException {
        Emulator.press(Emulator.SOFT_RIGHT);
        // DOWN and FIRE are pressed only once Board.popupOpen shows the pause menu, so they pick
        // its second entry.
        Emulator.waitFor(() -> Board.popupOpen);
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitFor(() -> Emulator.cell() == 0 && Emulator.menu() != null);
    }

    @Test
    public void a_newGameReachesTheFirstMissionThroughTheHourCard() throws Exception {
        Emulator.press(Emulator.key(Canvas.FIRE));
        // The card is read while loading is on and waitTime is positive, the window in which the
        // overlay holds the hour card.
        Emulator.waitFor(() -> Emulator.loading() && GameState.waitTime > 0);
        Menu card = (Menu) Emulator.field(game, "overlay");
        assertEquals("11:00 A.M. - 12:00 P.M.", ((String[][]) Emulator.field(card, "itemLines"))[0][0]);
        waitForPlay();
        assertEquals(0, GameState.timeSlot);
        assertTrue(GameState.enemiesLeft(false) > 0);
    }

    @Test
    public void b_aMissionWonMovesOnToTheNextHour() throws Exception {
        Emulator.onUiThread(() -> {
            for (int i = 1; i < GameState.spriteCount; i++) {
                // Each unit after index 0 that is an enemy is attacked until its health reaches 0.
                // The whole loop runs in one UI-thread call, so no frame runs between the hits.
                while (GameState.isEnemy(GameState.units[i].kind) && GameState.units[i].health > 0) {
                    GameState.attackUnit(i, 3, 0, 0, 0);
                }
            }
        });
        Emulator.waitFor(() -> GameState.mode == 4);
        Emulator.waitFor(() -> GameState.timeSlot == 1 && Emulator.cell() != Board.CELL_MISSION);
        waitForPlay();
        assertEquals(0, GameState.subLevel);
        assertEquals(1, Display2.readRecord("save")[0]);
    }

    @Test
    public void c_saveRestartAndContinue() throws Exception {
        quitToMainMenu();
        // timeSlot is cleared by hand so that only load() can bring back the saved 1.
        GameState.timeSlot = 0;
        GameState.load();
        assertEquals(1, GameState.timeSlot);
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.press(Emulator.key(Canvas.FIRE));
        waitForPlay();
        assertEquals(1, GameState.timeSlot);
    }

    @Test
    public void d_newGameAfterTheLastHourStartsTheFirst() throws Exception {
        quitToMainMenu();
        // timeSlot is set one past the last levelMap entry; New Game is still expected to restart
        // at 0.
        Emulator.onUiThread(() -> GameState.timeSlot = GameTables.levelMap.length);
        while (Emulator.menu().getFocusedItem() != 0) {
            Emulator.press(Emulator.key(Canvas.UP));
        }
        Emulator.press(Emulator.key(Canvas.FIRE));
        waitForPlay();
        assertEquals(0, GameState.timeSlot);
    }
}
