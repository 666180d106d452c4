import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The mini-game hours: each mode reached from its hour, lost and won; then the rules they rest
 * on. The meter comes last, as its win leads on to a race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startGame();
    }

    static Object get(String name) {
        return Emulator.field(MiniGameScreen.class, name);
    }

    static void set(String name, Object value) throws Exception {
        // Runs on the UI thread, so the field changes between frames, not during one.
        Emulator.onUiThread(() -> Emulator.set(MiniGameScreen.class, name, value));
    }

    static void press(int gameAction) throws InterruptedException {
        Emulator.press(Emulator.key(gameAction));
    }

    /** From the main menu, Continue at hour row slot, column sub; past the intro to play. */
    static void playHour(int slot, int sub) throws Exception {
        GameState.timeSlot = slot;
        GameState.subLevel = sub;
        // Stored so that Continue resumes at this hour and column.
        GameState.store();
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        Emulator.waitFor(() -> Emulator.cell() == Board.CELL_PUZZLE && !Emulator.loading());
        // Mode 1 is the intro; fire until play (mode 0).
        while (GameState.mode == 1) {
            press(Canvas.FIRE);
        }
        assertEquals(0, GameState.mode);
    }

    /** After a retry: the mini-game is loaded again and played. */
    static void waitForPlay() throws Exception {
        // roundOver must be false too, so the round seen is the new one, not the one just lost.
        Emulator.waitFor(() -> Emulator.cell() == Board.CELL_PUZZLE && !Emulator.loading() && GameState.mode == 0
                && !(Boolean) get("roundOver"));
    }

    /** Runs the time out: the fail message comes, and takes keys after 1.5 s. */
    static void loseOnTime() throws Exception {
        set("timeLeft", 1);
        Emulator.waitFor(() -> GameState.mode == 2 && GameState.failTime == 1500);
    }

    /** The outro of a win, then the closing transition, leads to the next part of the day. */
    static void winLeadsTo(int slot) throws Exception {
        Emulator.waitFor(() -> GameState.mode == 1);
        press(Canvas.FIRE);
        // Leaving the puzzle cell with the next slot at column 0 marks the day moving on.
        Emulator.waitFor(() -> GameState.timeSlot == slot && GameState.subLevel == 0 && Emulator.cell() != Board.CELL_PUZZLE);
    }

    /** Pauses the next hour's mission under its title card, and quits to the main menu. */
    static void quitToMenu() throws Exception {
        Emulator.waitFor(() -> Emulator.cell() == Board.CELL_MISSION && !Emulator.loading() && GameState.missionState == 1);
        DayTest.quitToMainMenu();
    }

    /** Every cell a vertical straight but the start cell, a horizontal one, and row 0 as given. */
    static void layBoard(int[] row0) throws Exception {
        int[][] board = (int[][]) get("board");
        // The start cell is column 0 of the exit row.
        int start = (Integer) get("exitRow");
        Emulator.onUiThread(() -> {
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 6; c++) {
                    board[r][c] = r == 0 ? row0[c] : 0;
                }
            }
            board[start][0] = 1;
        });
        set("solved", false);
    }

    @Test
    public void a_flowPuzzleFromItsHourLostThenWon() throws Exception {
        playHour(4, 1);
        assertEquals(0, get("mode"));
        assertTrue((Boolean) get("hardMode"));
        layBoard(new int[]{1, 0, 0, 0, 0, 0});
        int failures = Achievements.hitCounts[11];
        loseOnTime();
        // The failure count must rise by exactly one across the whole fail message.
        assertEquals("the flow's failure counts once, not each frame", failures + 1, Achievements.hitCounts[11]);
        press(Canvas.FIRE);
        waitForPlay();
        layBoard(new int[]{1, 1, 1, 1, 1, 0});
        for (int i = 0; i < 4; i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        assertTrue((Boolean) get("solved"));
        winLeadsTo(5);
        quitToMenu();
    }

    @Test
    public void b_letterPuzzleFromItsHourLostThenWon() throws Exception {
        playHour(3, 1);
        assertEquals(2, get("mode"));
        loseOnTime();
        // The right soft key on the fail message goes back to the main menu, not a retry.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> Emulator.cell() == 0 && Emulator.menu() != null);
        playHour(3, 1);
        String phrase = (String) get("phrase");
        assertEquals("MEET AT THE OLD MILL AT NOON", phrase);
        boolean[] hidden = (boolean[]) get("hiddenLetters");
        // The letters at 0, 1 and 3 are always shown at the start.
        assertFalse(hidden[0] || hidden[1] || hidden[3]);
        // Loops while any hidden letter is left. A right guess reveals every place of its letter,
        // so each pass shrinks the set.
        while (new String(phraseLeft(phrase, hidden)).trim().length() > 0) {
            // The cursor rests on a shown letter, so step right to a hidden one.
            if (!hidden[(Integer) get("cursorIndex")]) {
                press(Canvas.RIGHT);
            }
            guess(phrase.charAt((Integer) get("cursorIndex")));
        }
        winLeadsTo(4);
        quitToMenu();
    }

    static char[] phraseLeft(String phrase, boolean[] hidden) {
        char[] left = new char[phrase.length()];
        for (int i = 0; i < left.length; i++) {
            left[i] = hidden[i] ? phrase.charAt(i) : ' ';
        }
        return left;
    }

    /** Fire picks the hidden letter under the cursor, up and down choose the letter, fire confirms. */
    static void guess(char letter) throws Exception {
        String alphabet = (String) get("alphabet");
        press(Canvas.FIRE);
        assertTrue((Boolean) get("letterPicked"));
        while ((Character) get("currentLetter") != letter) {
            // Steps forward, modulo 26. Worked: current Y, wanted B gives (1 - 24 + 26) % 26 = 3,
            // so down three times. More than 13 goes up instead.
            int ahead = (alphabet.indexOf(letter) - alphabet.indexOf((Character) get("currentLetter")) + 26) % 26;
            press(ahead <= 13 ? Canvas.DOWN : Canvas.UP);
        }
        press(Canvas.FIRE);
    }

    @Test
    public void c_theFlowRunsThroughTurnedPieces() throws Exception {
        playHour(5, 1);
        assertFalse((Boolean) get("hardMode"));
        // From the start cell at the bottom left, left-up, up column 0 to a turn at the top left
        // that must lead right along row 0: down-left turns to left-up, up-right, then right-down.
        layBoard(new int[]{4, 1, 1, 1, 1, 1});
        int[][] board = (int[][]) get("board");
        // The start cell becomes piece 5, which leads up from the bottom left.
        Emulator.onUiThread(() -> board[5][0] = 5);
        press(Canvas.LEFT);
        // Each fire turns the top-left piece one step, 4 to 5, 2, then 3. Only 3 joins row 0, so
        // solved must stay false until then.
        int[] turns = {5, 2, 3};
        for (int i = 0; i < turns.length; i++) {
            assertFalse((Boolean) get("solved"));
            press(Canvas.FIRE);
            assertEquals(turns[i], board[0][0]);
        }
        assertTrue((Boolean) get("solved"));
        winLeadsTo(6);
        quitToMenu();
    }

    @Test
    public void d_aRightLetterShowsEveryPlaceItStandsAWrongOneNone() throws Exception {
        playHour(3, 1);
        String phrase = (String) get("phrase");
        // Cloned, so the check after the wrong guess compares with the letters hidden before it.
        boolean[] hidden = ((boolean[]) get("hiddenLetters")).clone();
        Emulator.waitFor(() -> phrase.charAt((Integer) get("cursorIndex")) == 'A');
        press(Canvas.FIRE);
        // Makes sure the guess at 358 is wrong.
        if ((Character) get("currentLetter") == 'A') {
            press(Canvas.DOWN);
        }
        char wrong = (Character) get("currentLetter");
        press(Canvas.FIRE);
        assertTrue((Boolean) get("lastGuessWrong"));
        assertArrayEquals(hidden, (boolean[]) get("hiddenLetters"));
        press(Canvas.FIRE);
        // After a wrong guess the letter chosen is kept.
        assertEquals(wrong, (char) (Character) get("currentLetter"));
        press(Canvas.FIRE);
        guess('A');
        assertFalse((Boolean) get("lastGuessWrong"));
        for (int i = 0; i < phrase.length(); i++) {
            // A right A reveals every A and nothing else.
            assertEquals(phrase.charAt(i) != 'A' && hidden[i], ((boolean[]) get("hiddenLetters"))[i]);
        }
        DayTest.quitToMainMenu();
    }

    /** The marker's place on the track, in pixels. */
    static int marker() {
        // distance >> 8 runs 0 to 2047. Past 1024 the marker comes back, scaled to 150 px. Worked:
        // 512 and 1536 both give 75.
        int pos = (Integer) get("distance") >> 8;
        return (pos > 1024 ? 2048 - pos : pos) * 150 >> 10;
    }

    /** Presses fire once the marker, moving right, is within the window of lane target x. */
    static void fireAt(int x) throws Exception {
        // Below 1024 the marker moves right. The window is x - 5 to x.
        Emulator.waitFor(() -> (Integer) get("rollPhase") == 0 && (Integer) get("distance") >> 8 < 1024
                && marker() >= x - 5 && marker() <= x);
        press(Canvas.FIRE);
    }

    @Test
    public void e_theMeterFillsALitLaneHitInItsWindowAtTheBounce() throws Exception {
        playHour(1, 1);
        boolean[] active = (boolean[]) get("laneActive");
        assertArrayEquals(new boolean[]{false, false, false, true, false}, active);
        int target = ((int[]) get("targetX"))[3];
        // Fires 40 px or more short of the target: the miss shakes, and the lane state stays 0.
        Emulator.waitFor(() -> (Integer) get("rollPhase") == 0 && marker() < target - 40);
        press(Canvas.FIRE);
        assertTrue((Integer) get("shakeTicks") > 0);
        assertEquals(0, ((byte[]) get("laneStates"))[3]);
        fireAt(target);
        assertEquals(2, ((byte[]) get("laneStates"))[3]);
        int energy = ((int[]) get("laneEnergy"))[3];
        assertTrue(energy > 0);
        Emulator.waitFor(() -> (Integer) get("rollPhase") == 1);
        // Worked: energy 255 gives 50 + 150 = 200.
        assertEquals(50 + 150 * energy / 255, ((int[]) get("laneHealth"))[3]);
        int lit = 0;
        for (int i = 0; i < 5; i++) {
            lit += active[i] ? 1 : 0;
        }
        // After the hit a second lane is lit.
        assertEquals(2, lit);
    }

    @Test
    public void f_meterFromItsHourLostThenWon() throws Exception {
        // Goes on in the round e_ left playing.
        loseOnTime();
        Emulator.press(Emulator.SOFT_LEFT);
        waitForPlay();
        assertEquals(1, get("mode"));
        set("laneHealth", new int[]{1024, 1024, 1024, 1000, 1024});
        fireAt(((int[]) get("targetX"))[3]);
        winLeadsTo(2);
    }
}
