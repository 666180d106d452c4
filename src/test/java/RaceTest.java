import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The racing hours: a race reached from its hour, lost, retried and won; its rules of contact and
 * tailing, its bridges and the armed car.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startGame();
    }

    static int get(String name) {
        return (Integer) Emulator.field(Flags.class, name);
    }

    static void set(String name, Object value) {
        Emulator.set(Flags.class, name, value);
    }

    /** The main menu's Continue, into the hour saved. */
    static void continueAt(int hour) throws Exception {
        Emulator.waitFor(() -> Emulator.cell() == 0 && Emulator.menu() != null);
        GameState.timeSlot = hour;
        GameState.subLevel = 0;
        GameState.store();
        Emulator.press(Emulator.key(Canvas.DOWN));
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitFor(() -> Emulator.cell() == Board.CELL_RACE && !Emulator.loading());
        // gameState 1 is the race running.
        tick(() -> get("gameState") == 1);
    }

    /** Ticks the race on the UI thread, as the board does each frame, until the condition holds. */
    static void tick(BooleanSupplier until) throws Exception {
        Emulator.onUiThread(() -> {
            // Capped at 5000 ticks of 50 ms, so a condition that never holds fails the assert
            // below instead of hanging.
            for (int i = 0; i < 5000 && !until.getAsBoolean(); i++) {
                Flags.update(50);
            }
        });
        assertTrue(until.getAsBoolean());
    }

    /** One tick after setup, on an empty road; the named fields after it. */
    static int[] tickWith(Runnable setup, String... fields) throws Exception {
        int[] out = new int[fields.length];
        Emulator.onUiThread(() -> {
            // Each car takes 8 ints, laid out as in car(). Zeros leave the road empty.
            Arrays.fill((int[]) Emulator.field(Flags.class, "traffic"), 0);
            set("gameState", 1);
            set("health", 1024);
            set("wrecked", false);
            setup.run();
            Flags.update(50);
            for (int i = 0; i < fields.length; i++) {
                out[i] = get(fields[i]);
            }
        });
        return out;
    }

    static void car(int slot, int type, int x, int y, int speed) {
        int[] t = (int[]) Emulator.field(Flags.class, "traffic");
        // Positions in 16.16 fixed point, e.g. x as px << 16. x and y are given twice.
        System.arraycopy(new int[]{type, x, y, 0, speed, x, y, Integer.MAX_VALUE}, 0, t, slot * 8, 8);
    }

    @Test
    public void a_raceFromItsHourLostOnTheClockThenRetried() throws Exception {
        continueAt(2);
        Emulator.onUiThread(() -> Emulator.canvas().keyPressed(Emulator.key(Canvas.DOWN)));
        // Down is pressed and never released, so it holds while the clock runs out (gameState 3).
        tick(() -> get("gameState") == 3);
        assertTrue(get("timeLeft") <= 0);
        assertEquals(1, Achievements.hitCounts[11]);
        Emulator.waitFor(() -> GameState.failTime == 1500);
        Emulator.press(Emulator.SOFT_LEFT);
        // The retry reloads the race with the clock back at 60.
        Emulator.waitFor(() -> get("timeLeft") == 60 && !Emulator.loading());
        assertEquals(Board.CELL_RACE, Emulator.cell());
        tick(() -> get("gameState") == 1);
    }

    @Test
    public void b_contactCostsHealthAndTheWallBouncesTheCar() throws Exception {
        String[] f = {"health", "verticalSpeed", "lateralSpeed", "damageFlags", "carX"};
        int x = 64 << 16;
        // The low 16 bits are cleared, putting the car on a whole pixel.
        int y = get("carY") & 0xFFFF0000;
        // A light car just ahead, slower: 153 health, and the car (mass 100) takes speed from the
        // player's (1500, -20350 after this tick's pull).
        int[] s = tickWith(() -> {
            set("carX", x);
            set("carY", y);
            set("verticalSpeed", -20000);
            // 26 px ahead of the player.
            car(0, 1, x, y - (26 << 16), -17000);
        }, f);
        assertEquals(1024 - 153, s[0]);
        assertEquals(-19930, s[1]);
        // A truck's trailer, its second box: 307 health, the car thrown back sideways.
        s = tickWith(() -> {
            set("carY", y);
            set("lateralSpeed", 1000);
            set("damageFlags", 0);
            // 38 px ahead, past the light car's reach, where the trailer box lies.
            car(0, 4, x, y - (38 << 16), -17000);
        }, f);
        assertEquals(1024 - 307, s[0]);
        assertTrue(s[2] < 0);
        assertEquals(2, s[3]);
        // Both hits, the light car's and the truck's, count for trigger 9.
        assertEquals(2, Achievements.hitCounts[9]);
        // The left wall: the car bounces back at a fifth of its speed and loses 153; its sideways
        // speed, less this tick's drag of 82/256, is turned round.
        s = tickWith(() -> {
            set("carX", -10 << 16);
            set("lateralSpeed", -3700);
            set("verticalSpeed", -20000);
            set("damageFlags", 0);
        }, f);
        // Worked: -20350 * 50 >> 8 = -3975, about a fifth. The drag on -3700 is -3700 * 82 >> 8 =
        // -1186, which leaves -2514, turned round to 2514. carX stays at the wall.
        assertArrayEquals(new int[]{1024 - 153, -20350 * 50 >> 8, 3700 - 1186, 1, -10 << 16}, s);
    }

    @Test
    public void b_trafficCarsThatMeetTradeTheirSpeeds() throws Exception {
        // Two light cars of one mass in a lane, their boxes 24 high and 25 apart, the one behind
        // 4000 faster: they meet in this tick and trade speeds.
        int[] speeds = new int[2];
        Emulator.onUiThread(() -> {
            int[] t = (int[]) Emulator.field(Flags.class, "traffic");
            Arrays.fill(t, 0);
            // 100 px ahead of the player, kept out of the way at x 160.
            int y = (get("carY") & 0xFFFF0000) - (100 << 16);
            set("gameState", 1);
            set("carX", 160 << 16);
            car(0, 1, 32 << 16, y - (25 << 16), -17000);
            car(1, 1, 32 << 16, y, -21000);
            Flags.update(50);
            // Offset 4 of each 8-int slot is the speed.
            speeds[0] = t[4];
            speeds[1] = t[12];
        });
        assertArrayEquals(new int[]{-21000, -17000}, speeds);
    }

    @Test
    public void c_raceWonAtTheDistanceGoesOnInTheDay() throws Exception {
        // On an empty road the car speeds up by itself and reaches the distance in time.
        Emulator.onUiThread(() -> {
            Arrays.fill((int[]) Emulator.field(Flags.class, "traffic"), 0);
            set("trafficEnabled", false);
            set("carX", 64 << 16);
        });
        tick(() -> get("gameState") == 2);
        // carY falls as the car goes up the road, so the distance is -carY in px.
        assertTrue(-get("carY") >> 16 >= 17500 && get("timeLeft") > 0);
        // Won without braking: the achievement of trigger 43.
        assertTrue(Achievements.triggered[26]);
        while (GameState.mode == 1) {
            Emulator.press(Emulator.key(Canvas.FIRE));
        }
        Emulator.waitFor(() -> GameState.timeSlot == 3);
        // The save's first byte holds the hour reached.
        assertEquals(3, Display2.readRecord("save")[0]);
    }

    /** From the hour's mission, through its pause menu, to the main menu. */
    static void quitMission() throws Exception {
        Emulator.waitFor(() -> Emulator.cell() == Board.CELL_MISSION && !Emulator.loading() && GameState.missionState == 3);
        DayTest.quitToMainMenu();
    }

    @Test
    public void d_tailingFailsOnPassingTouchingOrFallingBackEvenAtTheDistance() throws Exception {
        quitMission();
        continueAt(7);
        int fails = Achievements.hitCounts[11];
        String[] f = {"gameState"};
        // {player's y behind the car tailed in px, at the distance, the state after a tick}
        int[][] cases = {{100, 0, 1}, {700, 0, 3}, {-40, 0, 3}, {20, 0, 3}, {-40, 1, 3}, {100, 1, 2}};
        for (int[] c : cases) {
            // Case column 1 at 1 puts both cars at -30100 px, at the distance. Otherwise the
            // player stays where it is.
            int y = c[1] == 0 ? get("carY") : -30100 << 16;
            int[] s = tickWith(() -> {
                set("otherCarX", get("carX"));
                set("otherCarY", y - (c[0] << 16));
                set("carY", y);
                set("verticalSpeed", -24000);
                set("otherVerticalSpeed", -15000);
            }, f);
            assertEquals(Arrays.toString(c), c[2], s[0]);
        }
        // Each failure is counted; the win fires the achievement of trigger 46.
        assertEquals(fails + 4, Achievements.hitCounts[11]);
        assertTrue(Achievements.triggered[28]);
    }

    /** The first and last column of the bridge deck's shaded band, the car at x, the bridge on row 60. */
    static int[] deckAt(int x) throws Exception {
        int w = Display2.getScreenWidth();
        int h = Display2.getScreenHeight();
        Image image = Image.createImage(w, h);
        Emulator.onUiThread(() -> {
            Arrays.fill((int[]) Emulator.field(Flags.class, "effects"), 0);
            set("shakeOffsetX", 0);
            set("shakeOffsetY", 0);
            set("carX", x << 16);
            // Bridges recur every eight screen heights from 3/4 down the screen.
            set("carY", get("cameraY") + (h * 3 >> 2) - (h << 3) - 60 << 16);
            Flags.render(image.getGraphics());
        });
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // Starts inverted, so no match leaves first > last.
        int[] band = {w, -1};
        for (int i = 0; i < rgb.length; i++) {
            // The deck's shade.
            if ((rgb[i] & 0xFFFFFF) == 0x2B586A) {
                band[0] = Math.min(band[0], i % w);
                band[1] = Math.max(band[1], i % w);
            }
        }
        return band;
    }

    @Test
    public void e_theBridgeSeenFromMirroredPlacesIsMirrored() throws Exception {
        // Leaves the outro of d_'s last, winning case.
        while (GameState.mode == 1) {
            Emulator.press(Emulator.key(Canvas.FIRE));
        }
        Emulator.waitFor(() -> GameState.timeSlot == 8);
        quitMission();
        continueAt(18);
        // Four lanes, the road from x -20 to 122, its middle at 51; the car is on the screen's middle
        // column. The deck stands out 13 px past the left edge with the car 31 px left of the
        // middle, and as far past the right edge with the car 31 px right of it, within a pixel.
        int mid = Display2.getScreenWidth() >> 1;
        // With the car at 20 on the middle column, the road's left edge at -20 is drawn at mid -
        // 40. The overhang is how far left of it the band starts. 20 and 82 are each 31 from 51.
        int left = -20 - 20 + mid - deckAt(20)[0];
        int right = deckAt(82)[1] + 1 - (122 - 82 + mid);
        assertEquals(13, left);
        assertEquals(left, right, 1);
    }

    @Test
    public void f_theArmedCarKeepsOutOfABlockedLane() throws Exception {
        // Past the distance the armed car comes; its scripts run out.
        tickWith(() -> set("carY", -7010 << 16), "gameState");
        tick(() -> get("gameState") == 1 && (Flags.unlockFlags & 2) != 0
            && (Byte) Emulator.field(Flags.class, "cameraMode") == 0);
        // aiMode 3 is the armed car.
        assertEquals(3, get("aiMode"));
        // Ahead of the player and left of it, with both sides open it steers right (300); the scan
        // then finds a car on its right and it steers no more, its sideways speed easing (160).
        int[] s = new int[2];
        Emulator.onUiThread(() -> {
            Arrays.fill((int[]) Emulator.field(Flags.class, "traffic"), 0);
            int y = get("carY");
            int speed = get("verticalSpeed");
            set("health", 1024);
            set("carX", 96 << 16);
            set("otherCarX", 32 << 16);
            set("otherCarY", y - (100 << 16));
            set("otherLateralSpeed", 0);
            set("otherVerticalSpeed", speed);
            set("aiState", 2);
            set("leftClear", true);
            set("rightClear", true);
            // A traffic car at x 64, on the armed car's right (x 32) at its y, which the scan
            // finds after the first tick.
            car(0, 1, 64 << 16, y - (100 << 16), speed);
            for (int i = 0; i < 2; i++) {
                Flags.update(50);
                s[i] = get("otherLateralSpeed");
            }
        });
        assertArrayEquals(new int[]{300, 160}, s);
    }
}
