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
        Emulator.start(PlatformTest.Probe.class.getName());
        Emulator.onUiThread(GameState::load);
    }

    @Before
    public void loadMission() throws Exception {
        Emulator.onUiThread(() -> {
            GameState.timeSlot = GameState.subLevel = 0;
            for (int step = 0; step < 4; step++) {
                GameState.loadMission(step);
            }
        });
    }

    static SpriteAnimator put(int unit, int x, int y) {
        SpriteAnimator u = GameState.units[unit];
        u.spareF = (x << 16) + 0x8000;
        u.spareG = (y << 16) + 0x8000;
        TileMap.placeUnit(unit);
        return u;
    }

    static int cell(int x, int y) {
        return y * TileMap.mapWidth + x;
    }

    @Test
    public void pathGoesAroundAWall() {
        SpriteAnimator player = put(0, 7, 4);
        assertTrue(GameState.findPath(player, 9, 4, -1));
        int steps = 0;
        for (int c = player.depth; c != cell(9, 4); c = GameState.cameFrom[c], steps++) {
            assertFalse(TileMap.hasHighlight(GameState.cameFrom[c]));
        }
        assertEquals(4, steps);
        assertFalse(GameState.findPath(player, 8, 4, -1));
    }

    @Test
    public void lineOfFire() {
        assertEquals("cover beside the target", 0, GameState.resolveMove(0, 4, 10, 1, 4, 2, false, 0));
        assertEquals("from the side", 2, GameState.resolveMove(0, 7, 2, 1, 4, 2, false, 0));
        assertEquals("cover half way", 1, GameState.resolveMove(0, 5, 10, 1, 5, 5, false, 0));
        assertEquals("a wall", 0, GameState.resolveMove(0, 7, 4, 1, 9, 4, false, 0));
        assertEquals("a cell taken as cover", 0, GameState.resolveMove(0, 7, 10, 1, 7, 2, true, cell(7, 3)));
        assertTrue(GameState.isLineClear(2 << 16, 3 << 16, 6 << 16, 3 << 16));
        assertFalse(GameState.isLineClear(7 << 16, 4 << 16, 9 << 16, 4 << 16));
    }

    @Test
    public void vaultOverLowCoverOnly() {
        SpriteAnimator player = put(0, 5, 9);
        player.state[1] = 0;
        player.state[6] = 2;
        assertFalse("not the way it faces", Achievements.canMoveTo(2));
        assertTrue(Achievements.canMoveTo(0));
        assertEquals(6, player.state[6]);
        for (int t = 0; t < 50 && player.state[6] == 6; t++) {
            Achievements.stepTowardTarget(0, 40);
        }
        assertEquals(cell(5, 7), player.depth);
        put(0, 4, 9);
        player.state[6] = 2;
        assertFalse("floor in between", Achievements.canMoveTo(0));
        put(0, 5, 9);
        player.state[6] = 2;
        TileMap.setCellBits(5, 7, 1, 1, TileMap.BLOCKED);
        assertFalse("no standing where it lands", Achievements.canMoveTo(0));
    }

    @Test
    public void soldierPlansAMoveToCover() {
        put(0, 13, 9);
        SpriteAnimator soldier = put(2, 16, 3);
        assertTrue(Achievements.planMove(2));
        assertEquals(3, soldier.state[6]);
        int goal = -1;
        for (int c = 0; c < GameState.cameFrom.length; c++) {
            if (GameState.cameFrom[c] == c) {
                goal = c;
            }
        }
        assertTrue("the cover it planned around", TileMap.isOpenTile(soldier.frameTimes[0]));
        assertEquals(1, GameState.manhattanIndex(goal, soldier.frameTimes[0]));
        assertNotEquals(2, GameState.resolveMove(0, 13, 9, 2, goal % TileMap.mapWidth, goal / TileMap.mapWidth, false, 0));
    }

    @Test
    public void damageKnocksDownAndBlastsReachAround() {
        SpriteAnimator soldier = GameState.units[1];
        int knockDowns = Achievements.hitCounts[3];
        GameState.attackUnit(1, 1, 0, 0, 0);
        assertTrue(soldier.phase > 0);
        GameState.attackUnit(1, 1, 0, 0, 0);
        assertEquals(0, soldier.phase);
        assertEquals(9, soldier.state[6]);
        assertTrue(soldier.getSequenceIndex() >= Board.turnSpriteBase);
        assertEquals(knockDowns + 1, Achievements.hitCounts[3]);
        put(2, 14, 5);
        GameState.attackUnit(10, 6, 0, 0, 0);
        assertEquals("the explosive burns", 1, GameState.units[10].state[0]);
        for (int t = 0; t < 100 && GameState.units[10].state[0] == 1; t++) {
            Achievements.applyDamage(10, 40);
        }
        assertEquals(2, GameState.units[10].state[0]);
        assertEquals("the soldier beside it is down", 0, GameState.units[2].phase);
    }

    @Test
    public void endScenesRunToTheirEndAndWin() {
        for (int scene = 1; scene <= 2; scene++) {
            GameState.missionState = 3;
            GameState.mode = 0;
            Achievements.setActionState(scene);
            assertEquals(4 + scene, GameState.mode);
            for (int t = 0; t < 400 && GameState.missionState == 3; t++) {
                GameState.updateMission(50);
            }
            assertEquals("scene " + scene + " ended the mission", 4, GameState.missionState);
            assertEquals(4, GameState.mode);
        }
    }
}
