/*
 * Drives the mission rules straight through the game's static state, under the Probe midlet from
 * PlatformTest that draws nothing. The emulator starts once per class, and before every test the
 * first hour's mission is loaded again, so a test may move units, change cells and spend health
 * without leaking into the next one. Tests place units with put, then either call a rule directly
 * or tick the mission with play in 50 ms steps, and read the shared unit array, the cameFrom
 * chain, hit counters and triggers.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the missions rest on, on the first mission's map:
 * <pre>
 *   ######################
 *   #....................#
 *   #...S......S.........#   S soldiers 1 and 2
 *   #...o......o.........#   o crates (low cover)
 *   #.......#............#   # wall
 *   #.......#............#
 *   #.............o......#   explosive at 14,6
 *   #....................#
 *   #....o...............#   crate at 5,8
 *   #....................#
 *   #...P................#   P the player
 *   ######################
 * </pre>
 */
public class MissionRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // Probe renders and updates nothing, so only the rules called here change the state.
        Emulator.start(PlatformTest.Probe.class.getName());
        Emulator.onUiThread(GameState::load);
    }

    @Before
    public void loadMission() throws Exception {
        // Every test begins at hour 0, part 0; tests that need another hour load it on top of this
        // one.
        load(0, 0);
    }

    /** Loads the mission of an hour and its part, as the mission screen does. */
    static void load(int hour, int part) throws Exception {
        Emulator.onUiThread(() -> {
            GameState.timeSlot = hour;
            GameState.subLevel = part;
            // Loading steps 0 to 3 run in order, all inside one task on the UI thread.
            for (int step = 0; step < 4; step++) {
                GameState.loadMission(step);
            }
        });
    }

    /** Plays the mission from its start for up to ms, until done holds; the time it took. */
    static int play(int ms, java.util.function.BooleanSupplier done) {
        // The mission is set to state 3 before ticking; a win is later read as state 4.
        GameState.missionState = 3;
        int t = 0;
        // The condition is checked before each tick, so one that already holds returns 0;
        // otherwise the result is a multiple of 50 and can pass ms, e.g. ms 120 runs three ticks
        // and returns 150.
        while (t < ms && !done.getAsBoolean()) {
            GameState.updateMission(50);
            t += 50;
        }
        return t;
    }

    /** Knocks down the mission's soldiers, so that only the unit a test looks at acts. */
    static void knockDownSoldiers() {
        // Index 0, the player, is skipped, and only kinds 1 to 4 are cleared, so the helicopter
        // (kind 19) and the guns (kind 22) keep acting.
        for (int i = 1; i < GameState.spriteCount; i++) {
            if (GameState.units[i].kind >= 1 && GameState.units[i].kind <= 4) {
                GameState.units[i].health = 0;
            }
        }
    }

    static SpriteAnimator put(int unit, int x, int y) {
        SpriteAnimator u = GameState.units[unit];
        // Positions are 16.16 fixed point; adding 0x8000 puts the unit in the middle of its cell,
        // e.g. x 7 gives 0x78000.
        u.posX = (x << 16) + 0x8000;
        u.posY = (y << 16) + 0x8000;
        // Called only once both coordinates are written; the tests then read the unit's cell field
        // as the new cell.
        TileMap.placeUnit(unit);
        return u;
    }

    static int cell(int x, int y) {
        // Row-major index: cell(9, 4) is 4 * mapWidth + 9.
        return y * TileMap.mapWidth + x;
    }

    @Test
    public void pathGoesAroundAWall() {
        SpriteAnimator player = put(0, 7, 4);
        // The wall fills column 8 on rows 4 and 5, so the path has to leave row 4.
        assertTrue(GameState.findPath(player, 9, 4, -1));
        int steps = 0;
        // The cameFrom chain runs from the unit's cell toward the goal; the shortest way is 7,4 to
        // 7,3, 8,3, 9,3 and 9,4, four steps.
        for (int c = player.cell; c != cell(9, 4); c = GameState.cameFrom[c], steps++) {
            assertFalse(TileMap.isBlocked(GameState.cameFrom[c]));
        }
        assertEquals(4, steps);
        // 8,4 is the wall cell itself, so no path is found.
        assertFalse(GameState.findPath(player, 8, 4, -1));
    }

    @Test
    public void lineOfFire() {
        // Read against the map: a line from 4,10 to soldier 1 at 4,2 crosses the crate at 4,3, one
        // from 7,2 along row 2 crosses nothing, and one from 5,10 to 5,5 meets the crate at 5,8 on
        // the way.
        assertEquals("cover beside the target", 0, GameState.lineOfFire(0, 4, 10, 1, 4, 2, false, 0));
        assertEquals("from the side", 2, GameState.lineOfFire(0, 7, 2, 1, 4, 2, false, 0));
        assertEquals("cover half way", 1, GameState.lineOfFire(0, 5, 10, 1, 5, 5, false, 0));
        assertEquals("a wall", 0, GameState.lineOfFire(0, 7, 4, 1, 9, 4, false, 0));
        // With the flag set, the given cell 7,3 on the column counts as cover although the map has
        // floor there.
        assertEquals("a cell taken as cover", 0, GameState.lineOfFire(0, 7, 10, 1, 7, 2, true, cell(7, 3)));
        // Takes 16.16 coordinates; along row 3 the crate at 4,3 does not block the line, while the
        // wall at 8,4 does.
        assertTrue(GameState.isLineClear(2 << 16, 3 << 16, 6 << 16, 3 << 16));
        assertFalse(GameState.isLineClear(7 << 16, 4 << 16, 9 << 16, 4 << 16));
    }

    @Test
    public void vaultOverLowCoverOnly() {
        SpriteAnimator player = put(0, 5, 9);
        // With state[1] at 0, direction 2 is refused and direction 0 is taken.
        player.state[1] = 0;
        player.state[6] = 2;
        assertFalse("not the way it faces", Achievements.startVault(2));
        assertTrue(Achievements.startVault(0));
        assertEquals(6, player.state[6]);
        // At most 50 steps of 40 ms while state[6] stays 6; the player lands on 5,7, two rows up,
        // past the crate at 5,8.
        for (int t = 0; t < 50 && player.state[6] == 6; t++) {
            Achievements.stepTowardTarget(0, 40);
        }
        assertEquals(cell(5, 7), player.cell);
        // From 4,9 the cell ahead, 4,8, is floor and not low cover.
        put(0, 4, 9);
        player.state[6] = 2;
        assertFalse("floor in between", Achievements.startVault(0));
        put(0, 5, 9);
        player.state[6] = 2;
        // Blocking only the landing cell 5,7 is enough to refuse the vault that passed a moment
        // before.
        TileMap.setCellBits(5, 7, 1, 1, TileMap.BLOCKED);
        assertFalse("no standing where it lands", Achievements.startVault(0));
    }

    @Test
    public void soldierPlansAMoveToCover() {
        put(0, 13, 9);
        SpriteAnimator soldier = put(2, 16, 3);
        assertTrue(Achievements.planMove(2));
        assertEquals(3, soldier.state[6]);
        int goal = -1;
        // The goal is the cell whose cameFrom points to itself; if several do, the last one
        // scanned is taken.
        for (int c = 0; c < GameState.cameFrom.length; c++) {
            if (GameState.cameFrom[c] == c) {
                goal = c;
            }
        }
        assertTrue("the cover it planned around", TileMap.isLowCover(soldier.frameTimes[0]));
        assertEquals(1, GameState.manhattanDistance(goal, soldier.frameTimes[0]));
        assertNotEquals(2, GameState.lineOfFire(0, 13, 9, 2, goal % TileMap.mapWidth, goal / TileMap.mapWidth, false, 0));
    }

    @Test
    public void damageKnocksDownAndBlastsReachAround() {
        SpriteAnimator soldier = GameState.units[1];
        // The counter is read before the hits, so the check counts only this knock-down.
        int knockDowns = Achievements.hitCounts[3];
        // Two identical hits: the first leaves soldier 1 standing, the second brings its health to
        // exactly 0.
        GameState.attackUnit(1, 1, 0, 0, 0);
        assertTrue(soldier.health > 0);
        GameState.attackUnit(1, 1, 0, 0, 0);
        assertEquals(0, soldier.health);
        assertEquals(9, soldier.state[6]);
        assertTrue(soldier.getSequenceIndex() >= Board.turnSpriteBase);
        assertEquals(knockDowns + 1, Achievements.hitCounts[3]);
        // Soldier 2 goes to 14,5, right next to the explosive at 14,6, which is unit 10.
        put(2, 14, 5);
        GameState.attackUnit(10, 6, 0, 0, 0);
        assertEquals("the explosive burns", 1, GameState.units[10].state[0]);
        // The fuse is stepped 40 ms at a time, at most 100 times, while state[0] stays 1.
        for (int t = 0; t < 100 && GameState.units[10].state[0] == 1; t++) {
            Achievements.burnFuse(10, 40);
        }
        assertEquals(2, GameState.units[10].state[0]);
        assertEquals("the soldier beside it is down", 0, GameState.units[2].health);
    }

    @Test
    public void endScenesStartFromTheirEventsAndWin() throws Exception {
        load(23, 0);
        put(0, 7, 3);
        SpriteAnimator player = GameState.units[0];
        // The player gets cell 7,2 in frameTimes[1] and state[6] 3, the value planMove leaves on a
        // soldier in the cover test.
        player.frameTimes[1] = cell(7, 2);
        player.state[6] = 3;
        play(20000, () -> GameState.mode == 4);
        assertEquals("the leader's scene won the mission", 4, GameState.missionState);
        assertTrue(Achievements.triggered[16]);
        load(21, 0);
        int helicopter = GameState.helicopterIndex;
        // missionState is set by hand here, since the attacks come before any call to play.
        GameState.missionState = 3;
        GameState.attackUnit(helicopter, 3, 0, 0, 0);
        GameState.attackUnit(helicopter, 3, 0, 0, 0);
        assertEquals("its fall plays", 6, GameState.mode);
        play(30000, () -> GameState.mode == 4);
        assertEquals(4, GameState.missionState);
        assertTrue(Achievements.triggered[17]);
    }

    @Test
    public void enemyHelicopterFliesToThePlayersRowAndFires() throws Exception {
        load(21, 0);
        knockDownSoldiers();
        SpriteAnimator helicopter = GameState.units[GameState.helicopterIndex];
        assertEquals(19, helicopter.kind);
        put(0, 3, 9);
        // Stops at the first loss of health, taking 100 as the player's starting health.
        play(5000, () -> GameState.units[0].health < 100);
        // posY >> 16 is the row; 9 is the row the player stands on.
        assertEquals(9, helicopter.posY >> 16);
        assertTrue(helicopter.state[10] > 0);
        assertTrue("shot along its row", GameState.units[0].health < 100);
    }

    @Test
    public void turretGrenadeGoesOffAtThePlayerWithinSeconds() throws Exception {
        load(16, 0);
        knockDownSoldiers();
        put(0, 16, 52);
        int t = play(6000, () -> GameState.units[0].health < 100);
        // Up to 6 s are allowed, but the blast must land within 5 s.
        assertTrue(t < 5000);
        assertEquals("the blast", 40, GameState.units[0].health);
    }

    @Test
    public void firstHourHelicopterClearsTheGunsOnceTheSoldiersAreDown() throws Exception {
        SpriteAnimator gun = GameState.units[5];
        assertEquals(22, gun.kind);
        play(2000, () -> false);
        // While soldiers stand, the gun keeps exactly the health Board.unitFlags[22][9] holds for
        // its kind.
        assertEquals("no strike while soldiers stand", Board.unitFlags[22][9], gun.health);
        knockDownSoldiers();
        // Read after the soldiers fall; the player must end the mission with exactly this health.
        int hitPoints = GameState.units[0].health;
        play(60000, () -> GameState.missionState == 4);
        assertEquals("won once the guns are down", 4, GameState.mode);
        assertEquals(0, gun.health);
        assertEquals("never shot by its own side", hitPoints, GameState.units[0].health);
    }

    @Test
    public void strikeBombsAtTheirTopLevelShowTheLastFrame() {
        // The sprite id packs 62 into the upper 16 bits and 2 into the lower.
        SpriteAnimator strike = new SpriteAnimator(ImageCache.loadSprite(62 << 16 | 2), true);
        strike.kind = 10;
        strike.state = new int[19];
        strike.state[2] = 4;
        strike.state[3] = 1200;
        // Every symbol level is 1500, above the 1200 in state[3], and the last frame is expected.
        java.util.Arrays.fill(GameState.symbolLevels, 1500);
        strike.render(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics(), 0, 0);
        assertEquals(GameState.symbolAnimator.getFrameCount() - 1, GameState.symbolAnimator.getFrameIndex());
    }
}
