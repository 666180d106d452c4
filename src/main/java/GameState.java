import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's shared state and the scene services the screens use.
 */
public final class GameState {

    /** The hour slots of the day: the rows of GameTables.levelMap. */
    public static final int slotsPerDay = 24;
    /** The hour being played, a row of GameTables.levelMap. */
    public static int timeSlot;
    /** The hour card's hold time left, in ms. */
    public static int waitTime;
    /** A game action waiting to be taken; 0 or -1 lets the hour card show. */
    public static int pendingAction;
    /** Item index, alignment and padding of the hour card's line. */
    public static int layoutMargin;
    /** The font of the soft key labels and of the menus' texts. */
    public static BitmapFont font;

    /**
     * Reads the saved progress: the hour, then the achievements' counts and unlocks, which last
     * from one launch to the next. The fonts and the achievement banner are set up with it.
     */
    public static void load() {
        Achievements.hitCounts = new int[18];
        Achievements.totalCounts = new int[18];
        Achievements.triggered = new boolean[GameTables.achievementRows.length];
        Achievements.pendingIds = new int[GameTables.achievementRows.length];
        Achievements.resetState();
        // The banner is set up before the save is read, so it exists even without a save.
        banner = new SpriteAnimator(ImageCache.loadSprite(62 << 16 | 7), false);
        byte[] save = Display2.readRecord("save");
        if (save != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
            try {
                // The order must match store: hour, part, 18 pairs of counts, then a flag for each
                // achievement row. readByte is signed, so the hour and the part must stay under
                // 128.
                timeSlot = in.readByte();
                subLevel = in.readByte();
                for (int i = 0; i < 18; i++) {
                    Achievements.hitCounts[i] = in.readInt();
                    Achievements.totalCounts[i] = in.readInt();
                }
                for (int i = 0; i < Achievements.triggered.length; i++) {
                    Achievements.triggered[i] = in.readBoolean();
                }
            } catch (IOException e) {
                // A save from before the achievements keeps its hour alone.
            }
        }
        loadFont();
    }

    /** Saves the progress and the achievements. */
    public static void store() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Written in the order load reads it.
            out.writeByte(timeSlot);
            out.writeByte(subLevel);
            for (int i = 0; i < 18; i++) {
                out.writeInt(Achievements.hitCounts[i]);
                out.writeInt(Achievements.totalCounts[i]);
            }
            for (int i = 0; i < Achievements.triggered.length; i++) {
                out.writeBoolean(Achievements.triggered[i]);
            }
        } catch (IOException e) {
            // Writing to memory does not fail.
        }
        Display2.writeRecord("save", bytes.toByteArray(), bytes.size());
    }

    /** System fonts: white text, and yellow bold headers for the menus. */
    public static void loadFont() {
        try {
            // The plain small font serves the soft keys, the items and the texts; the headers get
            // a bold, medium, yellow font.
            font = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, -1);
            Menu.setFonts(new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFF00, -1), font, font);
        } catch (java.io.IOException e) {
            // A font without an atlas reads no data.
        }
    }

    /** The units and effects of a mission; units[0] is the player, units[helicopterIndex] the helicopter. */
    public static SpriteAnimator[] units;
    public static int helicopterIndex;
    /** The trail drawn by kind-7 effects, and the marker drawn under the selected kind-19 unit. */
    public static SpriteAnimator animator;
    public static SpriteAnimator selectionAnimator;
    /** 0 shows the selection marker. */
    public static int selectionMode;
    /** The HUD sprite of kind-10 effects and its offset from the effect. */
    public static SpriteAnimator hudAnimator;
    public static int hudOffsetX, hudOffsetY;
    /** The 15 symbols of a kind-10 effect: levels 0..1500 and 16.16 world positions. */
    public static SpriteAnimator symbolAnimator;
    public static int[] symbolLevels = new int[15];
    public static int[] symbolPosX = new int[15];
    public static int[] symbolPosY = new int[15];
    /** The Graphics the current screen paints with; drawGradient draws on it. */
    static Graphics graphics;

    /** The row of GameTables.levelMap being played, and its column. */
    public static int subLevel;

    /**
     * The scene's overlay: 0 none, 1 a dialog script, 2 a mini-game's fail message, 4 the closing
     * transition, 5 and 6 the end scenes of a mission.
     */
    public static int mode;
    /** The script shown: {13, event, text, speaker, text, speaker...}, the line and its time. */
    private static int[] script;
    private static int scriptLine;
    private static int lineTime;
    /** What follows the script: 1 the closing transition of a won hour, 2 of a lost one. */
    private static int nextEvent;
    private static Menu dialog;
    /** How far (of 600) the camera leans toward the dialog view; non-zero dialogFocus holds it there. */
    public static int dialogLean;
    public static int dialogFocus;

    /** Title card: bars closed at 500, open at 0; titleTime is how long the title shows, in ms. */
    public static int titleBars;
    public static int titleTime;
    public static boolean dirty;
    public static Menu titleCard;
    public static int titleHeight;

    /** The closing transition's clock, in ms, and the action it ends with. */
    private static int clockTime;
    private static int clockResult;

    /** The fail message's time, in ms; keys are taken once it reaches 1500. */
    public static int failTime;
    /** On the fail message, quitting leads to action 33 instead of 15. */
    public static boolean isDoubleSpeed;
    /** Enables the screens' test keys. */
    public static boolean testKeys;
    public static int comboCount;
    public static boolean isSaveLoaded;

    static final int LINE_TIME = 4000;
    static final int CLOCK_TIME = 2000;

    private static int seed = (int) System.currentTimeMillis();

    /** Starts a dialog script; one without lines shows nothing. */
    public static void addScript(int[] lines) {
        // Lines start at index 2 and come in pairs, so four entries make one line. A shorter
        // script is ignored.
        if (lines.length > 3) {
            script = lines;
            scriptLine = 2;
            nextEvent = 0;
            mode = 1;
            showLine();
        }
    }

    /**
     * What follows the script playing, or at once when none plays: 1 the closing transition of a
     * won hour, 2 that of a lost one, 7 the leader's end scene, 8 the helicopter's fall; any other
     * event resumes play.
     */
    public static void dispatchEvent(int event) {
        // During a script the event waits until the script ends, and a second event replaces the
        // first.
        if (mode == 1) {
            nextEvent = event;
        } else if (event == 1 || event == 2) {
            mode = 4;
            clockTime = 0;
            // A won hour ends on 1002 and a lost one on 1003, which are Board's codes.
            clockResult = event == 1 ? 1002 : 1003;
        } else if (event == 7 || event == 8) {
            // Events 7 and 8 become action states 1 and 2.
            Achievements.setActionState(event - 6);
        }
    }

    private static void showLine() {
        lineTime = 0;
        subState = script[scriptLine + 1];
        // Speaker 6 holds the camera on the dialog view.
        dialogFocus = subState == 6 ? 1 : 0;
        dialog = new Menu();
        dialog.setupItems(1, 1, 0);
        dialog.setItemImages(0, 1, Display2.getText(script[scriptLine]), null, -1);
        dialog.setMenuType(1);
        // The box gets the part of the screen below dialogTop.
        dialog.relayout(Display2.getScreenWidth(), Display2.getScreenHeight() - dialogTop());
    }

    /** The dialog box's top: the dialog view and its margins lie above it. */
    private static int dialogTop() {
        return getDialogHeight() + 10;
    }

    /** The view above the dialog box, which the camera leans to. */
    public static int getDialogWidth() {
        return Display2.getScreenWidth() - 10;
    }

    public static int getDialogHeight() {
        // Example: a 320-pixel screen gives 182, so the box starts at 192.
        return Display2.getScreenHeight() * 3 / 5 - 10;
    }

    /** Ticks the script; true once it has just ended. A line shows LINE_TIME ms, or until fire. */
    public static boolean updateScript(int dt) {
        if (mode != 1) {
            return false;
        }
        // The lean grows by 1 a ms and reaches 600 after 0.6 s.
        dialogLean = Math.min(600, dialogLean + dt);
        if ((lineTime += dt) < LINE_TIME) {
            return false;
        }
        scriptLine += 2;
        if (scriptLine < script.length) {
            showLine();
            return false;
        }
        // Cleared before dispatching, so dispatchEvent sees no script and acts at once.
        script = null;
        dialog = null;
        dialogLean = dialogFocus = subState = 0;
        mode = 0;
        dispatchEvent(nextEvent);
        return true;
    }

    /** Fire or a soft key moves the script on to its next line. */
    public static void handleScriptKey(int keyCode, int type) {
        // Either a soft key (type 3) or a press of fire. Setting lineTime to LINE_TIME ends the
        // line on the next tick.
        if (mode == 1 && (type == 3 || type == 0 && Display2.toKeyChar(keyCode) == '5')) {
            lineTime = LINE_TIME;
        }
    }

    /** The dialog box at the bottom, framed in its speaker's colour. */
    public static void paintDialog(Graphics g) {
        if (dialog == null) {
            return;
        }
        int top = dialogTop();
        int w = Display2.getScreenWidth();
        // The clip is reset both before and after the menu paints, since the menu may leave its
        // own clip.
        g.setClip(0, 0, w, Display2.getScreenHeight());
        dialog.paintAt(g, 0, top);
        g.setClip(0, 0, w, Display2.getScreenHeight());
        // Speakers past the end of the table wrap round: speaker 9 gets entry 2.
        g.setColor(SPEAKER_COLOURS[script[scriptLine + 1] % SPEAKER_COLOURS.length]);
        g.drawRect(0, top, w - 1, Display2.getScreenHeight() - top - 1);
    }

    private static final int[] SPEAKER_COLOURS = {0x4080FF, 0xFF4040, 0x40C040, 0xFFFF40, 0xC0C0C0, 0xFF40FF, 0xFFFFFF};

    /** The title card of the hour, shown between closed bars while titleTime runs. */
    public static void openTitleMenu() {
        titleCard = new Menu();
        titleCard.setupItems(1, 1, 1);
        titleCard.setItemImages(0, 1, Display2.getText(GameTables.hourTitleIds[timeSlot]), null, -1);
        // Laid out once at full height to measure the text, then again at that height plus 10.
        titleCard.relayout(Display2.getScreenWidth(), Display2.getScreenHeight());
        titleHeight = Menu.getLastTextHeight() + 10;
        titleCard.relayout(Display2.getScreenWidth(), titleHeight);
        titleBars = 500;
        dirty = false;
    }

    /** The title shows for titleTime ms, then the bars open. */
    public static void updateTitle(int dt) {
        // The bars open only once the title's time is spent, and they are fully open 500 ms later.
        if (titleTime > 0) {
            titleTime -= dt;
        } else if (titleBars > 0) {
            titleBars = Math.max(0, titleBars - dt);
        }
    }

    /** Ticks the closing transition; its action once it is over, 1000 before. */
    public static int advanceClock(int dt) {
        // mode returns to 0 at the end, so updateMission stops calling this and the result is
        // returned once.
        if ((clockTime += dt) < CLOCK_TIME) {
            return 1000;
        }
        mode = 0;
        return clockResult;
    }

    /**
     * The clock of the hour being played, centred on y. While the closing transition of a won
     * hour runs, the screen darkens and the clock runs on to the next hour.
     */
    public static void paintClock(Graphics g, int y, boolean closing) {
        int w = Display2.getScreenWidth();
        int h = Display2.getScreenHeight();
        g.setClip(0, 0, w, h);
        int minutes = 0;
        if (closing) {
            // Each bar grows to half the screen: at 1000 ms on a 320-pixel screen, a bar is 80
            // pixels.
            int bar = Math.min(clockTime, CLOCK_TIME) * (h >> 1) / CLOCK_TIME;
            g.setColor(0);
            g.fillRect(0, 0, w, bar);
            g.fillRect(0, h - bar, w, bar);
            if (clockResult == 1002) {
                // The minutes run from 0 to 59 over the transition, reaching 30 at 1000 ms.
                minutes = Math.min(clockTime * 60 / CLOCK_TIME, 59);
            }
        }
        // Slot 0 reads 11 A.M., slot 1 reads 12 P.M. and slot 13 reads 12 A.M.
        int hour = (11 + timeSlot) % 24;
        String text = (hour % 12 == 0 ? 12 : hour % 12) + (minutes < 10 ? ":0" : ":") + minutes + (hour < 12 ? " A.M." : " P.M.");
        int x = (w - font.stringWidth(text)) >> 1;
        g.setColor(0);
        // A black box 3 pixels wider than the text on each side and 2 pixels taller above and
        // below.
        g.fillRect(x - 3, y - (font.getHeight() >> 1) - 2, font.stringWidth(text) + 6, font.getHeight() + 4);
        font.drawString(g, text, x, y - (font.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
    }

    /** Ticks the fail message. */
    public static void updateFailMessage(int dt) {
        failTime = Math.min(1500, failTime + dt);
    }

    /** The fail message: it fades in over 1.5 s, then asks to retry or quit. */
    public static void paintFailMessage(Graphics g) {
        int w = Display2.getScreenWidth();
        int h = Display2.getScreenHeight();
        g.setClip(0, 0, w, h);
        // The band grows to three font heights: with a 12-pixel font it is 18 pixels at 750 ms.
        int bar = failTime * (font.getHeight() * 3) / 1500;
        g.setColor(0);
        g.fillRect(0, (h - bar) >> 1, w, bar);
        // The text shows only once the band is full.
        if (failTime == 1500) {
            String text = Display2.getText(4 << 16 | 41);
            font.drawString(g, text, w >> 1, (h - font.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Drops what the scene held for the last level. */
    public static void clearLevelData() {
        mode = 0;
        script = null;
        dialog = null;
        titleCard = null;
        dialogLean = dialogFocus = 0;
        titleBars = titleTime = 0;
        dirty = false;
    }

    /** Sets the scene's tables up for a new level. */
    public static void initTables() {
        clearLevelData();
        failTime = 0;
    }

    /** Sine of angle (256 steps a turn), 1024 for 1. */
    public static int getSine(int angle) {
        return ImageCache.sine(angle << 8) >> 5;
    }

    public static int getCosine(int angle) {
        return ImageCache.cosine(angle << 8) >> 5;
    }

    public static void setSeed(long s) {
        seed = (int) s;
    }

    /** A pseudo-random value, never negative. */
    public static int nextRandom() {
        // The multiply wraps on overflow. The shift and the mask keep 30 bits, giving values from
        // 0 to 2^30 - 1.
        seed = seed * 1103515245 + 12345;
        return (seed >>> 1) & 0x3FFFFFFF;
    }

    /** Octagonal estimate of the length of (dx, dy); never 0 for a vector that is not zero. */
    public static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        // The longer side plus half the shorter: (3, 4) gives 5, and (1, 1) gives 1.
        int d = Math.max(dx, dy) + (Math.min(dx, dy) >> 1);
        return d == 0 && (dx | dy) != 0 ? 1 : d;
    }

    /**
     * Draws the curve from (x0, y0) bent toward (cx, cy) to (x1, y1), in world coordinates, up to
     * t / 256 of its length, fading from white at the start to red at the end.
     */
    public static void drawGradient(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        // The scroll is subtracted to turn world positions into screen positions.
        int sx = -TileMap.getScrollX();
        int sy = -TileMap.getScrollY();
        int px = x0;
        int py = y0;
        // Steps of 16 give at most 16 segments, and none at all for t under 16.
        for (int s = 16; s <= t; s += 16) {
            int r = 256 - s;
            // A quadratic Bézier in 8-bit fixed point. The weights r², 2rs and s² add up to 65536,
            // which the shift removes. World coordinates must stay under 32768 for the products to
            // fit.
            int x = (r * r * x0 + 2 * r * s * cx + s * s * x1) >> 16;
            int y = (r * r * y0 + 2 * r * s * cy + s * s * y1) >> 16;
            // Green and blue fall with r: at s = 128 the colour is 0xFF7F7F.
            graphics.setColor(0xFF0000 | (r * 255 >> 8) * 0x101);
            graphics.drawLine(px + sx, py + sy, x + sx, y + sy);
            px = x;
            py = y;
        }
    }

    // ---------------------------------------------------------------------------------------
    // The mission screen: its map and units, their moves, shots and damage.

    /** How many entries of units are in use, and the indices of the player and the soldiers (kinds 0..4). */
    public static int spriteCount;
    public static int[] activeIndices;
    public static int activeCount;
    /** Scratch per cell: planMove's scores, and the step toward the goal that findPath leaves. */
    public static byte[] cellScores;
    public static short[] cameFrom;
    /** The mission's events: {type, cell, unit id, event}; type 15 fires when the unit is down, 1 when the player stands in the cell. */
    public static int[][] missionEvents;
    public static int leaderIndex, targetIndex, count, explosiveTarget;
    /** The unit the camera follows. */
    static int cameraUnit;
    public static int elapsedTime;
    /** The first hour's helicopter strikes the guns: set once its soldiers are down. */
    public static boolean soldiersDown, endSceneStarted;
    public static int endTimer;
    public static boolean debugMode, isDebugMode, followingPath, needsRedraw, attackPending, vaultAttacked;
    public static int actionFlags, delayTimer, campaignMode;
    /** Tips not yet shown, a bit each; the tip shown and for how long. */
    public static int tipsLeft;
    public static int tipTime, tipTextId;
    private static String tip;
    public static int blastX, blastY;
    /** The achievement banner, and the effects of the crash scene. */
    public static SpriteAnimator banner;
    public static SpriteAnimator[] effects;
    /** The shots and effects flying: at most SHOTS. */
    static SpriteAnimator[] shots;
    static final int SHOTS = 24;
    /** The mission screen's code for Board: 1000 none, 1001 pause, 1002 won, 1003 lost. */
    public static int missionCode = 1000;
    /** 0 loading, 1 title card, 2 intro, 3 playing, 4 over. */
    static int missionState;
    private static byte[] mission;

    /** Damage a hit does, by its action flag: 1 melee, 2 grenade, 3 vault landing, 5 blast, 6 shot. */
    static final int[] DAMAGE = {20, 50, 40, 100, 8, 60, 25};

    /** Loads the mission of the hour's entry in ten steps. */
    public static void loadMission(int step) {
        switch (step) {
        case 0:
            // Drops the last mission before reading the next one.
            releaseMission();
            initTables();
            setSeed(System.currentTimeMillis());
            missionCode = 1000;
            missionState = 0;
            break;
        case 1:
            // The entry begins with the width, the height, then one byte per cell. The bytes are
            // signed, so a map is at most 127 wide or high.
            mission = Display2.readBytes(60 << 16 | GameTables.levelMap[timeSlot][subLevel]);
            TileMap.load(mission[0], mission[1], mission, 2);
            // The scratch tables are sized to the map's cells.
            cellScores = new byte[mission[0] * mission[1]];
            cameFrom = new short[cellScores.length];
            pathQueue = new int[cellScores.length];
            break;
        case 2:
            loadUnits();
            break;
        case 3:
            animator = new SpriteAnimator(ImageCache.loadSprite(62 << 16), true);
            selectionAnimator = new SpriteAnimator(ImageCache.loadSprite(62 << 16 | 1), true);
            hudAnimator = new SpriteAnimator(ImageCache.loadSprite(62 << 16 | 2), true);
            symbolAnimator = new SpriteAnimator(ImageCache.loadSprite(62 << 16 | 3), true);
            effects = new SpriteAnimator[3];
            for (int i = 0; i < effects.length; i++) {
                effects[i] = new SpriteAnimator(ImageCache.loadSprite(62 << 16 | 4), false);
            }
            shots = new SpriteAnimator[SHOTS];
            break;
        case 8:
            // The title card holds for 3 s before its bars open.
            titleTime = 3000;
            openTitleMenu();
            missionState = 1;
            cameraUnit = 0;
            TileMap.scrollTo(0, Display2.getScreenWidth(), Display2.getScreenHeight());
            break;
        case 9:
            // Keeps the loading time from reaching the first tick as dt.
            GameMidlet.instance.resetTiming();
            break;
        default:
            break;
        }
    }

    /** The units of the mission entry: kind, cell, id, two parameters and a leader flag each. */
    private static void loadUnits() {
        // The units follow the cells: a 10-by-8 map has its unit count at 82, then seven bytes for
        // each unit.
        int p = 2 + mission[0] * mission[1];
        spriteCount = mission[p++];
        units = new SpriteAnimator[spriteCount];
        activeIndices = new int[spriteCount];
        activeCount = 0;
        helicopterIndex = leaderIndex = 0;
        targetIndex = explosiveTarget = -1;
        for (int i = 0; i < spriteCount; i++) {
            int kind = mission[p++];
            SpriteAnimator u = new SpriteAnimator(ImageCache.loadSprites(Board.unitSprites[kind]), true);
            units[i] = u;
            u.kind = kind;
            u.state = new int[19];
            u.frameTimes = new int[2];
            // + 0x8000 is half a cell, so a unit stands at the centre of its cell.
            u.posX = (mission[p++] << 16) + 0x8000;
            u.posY = (mission[p++] << 16) + 0x8000;
            u.missionId = mission[p++];
            int p1 = mission[p++];
            int p2 = mission[p++];
            // When several units are flagged, the last one leads.
            if (mission[p++] != 0) {
                leaderIndex = i;
            }
            u.cell = u.nextInCell = -1;
            // Kinds with 0 hit points start at 0 health, so they never count as living enemies.
            u.health = Board.unitFlags[kind][9];
            // A helicopter flies at once; the others stand.
            u.active = kind == 19 ? 2 : 1;
            // Facing down (4), with heading 6 on the 12-step circle to match, and ready (2).
            u.state[1] = 4;
            u.state[0] = 6;
            u.state[6] = 2;
            switch (kind) {
            case 0:
                u.state[18] = 160;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                u.state[16] = p1;
                u.state[15] = 3;
                // -1 lets a soldier plan on its first tick.
                u.timer = -1;
                break;
            case 15:
                u.state[0] = 0;
                u.state[1] = p1;
                break;
            case 18:
                // The patrol keeps its starting column.
                u.state[0] = u.posX >> 16;
                u.state[2] = p1;
                u.state[4] = 1;
                u.state[6] = 150;
                u.state[7] = 0;
                u.state[8] = 1;
                break;
            case 19:
                // The helicopter keeps its row in state[1], which is why firstInLine does not read
                // a heading from it.
                u.state[1] = u.posY >> 16;
                u.state[3] = p1;
                u.state[4] = 0;
                u.state[5] = 2000;
                u.state[6] = 200;
                u.state[7] = u.state[8] = u.state[10] = 0;
                helicopterIndex = i;
                break;
            case 22:
                u.aimPeriod = p1;
                break;
            case 23:
                u.state[6] = 3000;
                break;
            default:
                break;
            }
            // Only the player and the soldiers are listed; resetIdleTimers skips the first entry
            // listed.
            if (kind >= 0 && kind <= 4) {
                activeIndices[activeCount++] = i;
            }
            TileMap.placeUnit(i);
            // Sequence 6 is facing down; other kinds start on sequence 0.
            u.selectSequence(kind <= 4 ? Board.enemySpriteBase + 2 : 0, -1);
        }
        int events = mission[p++];
        // At most 64 events. triggerRegions scans every slot, including the empty ones.
        missionEvents = new int[64][];
        for (int i = 0; i < events; i++) {
            // Five bytes for each event. The cell is two bytes, high byte first, so 1 and 44 give
            // 300.
            missionEvents[i] = new int[]{mission[p], mission[p + 1] << 8 | mission[p + 2] & 0xFF, mission[p + 3], mission[p + 4]};
            p += 5;
        }
        // Every mission starts with the same tips.
        tipsLeft = Board.TIPS;
    }

    public static void releaseMission() {
        if (units != null) {
            for (int i = 0; i < spriteCount; i++) {
                units[i].release();
            }
        }
        SpriteAnimator[] held = {animator, selectionAnimator, hudAnimator, symbolAnimator};
        for (int i = 0; i < held.length; i++) {
            if (held[i] != null) {
                held[i].release();
            }
        }
        units = null;
        spriteCount = 0;
        shots = effects = null;
        animator = selectionAnimator = hudAnimator = symbolAnimator = null;
        mission = null;
        TileMap.release();
        soldiersDown = endSceneStarted = false;
        mode = 0;
    }

    /** One tick of the mission; returns its code (1000: none). */
    public static int updateMission(int dt) {
        // Nothing ticks until loading has reached the title card.
        if (missionState == 0) {
            return missionCode;
        }
        elapsedTime += dt;
        tipTime -= dt;
        if (mode == 1) {
            if (updateScript(dt)) {
                showSoftKeys();
            }
        } else if (mode == 4) {
            missionCode = advanceClock(dt);
        } else if (mode == 5) {
            Achievements.leaderTime += dt;
            Achievements.tickLeaderScene(dt);
            // An end scene closes the mission at its step 50.
            if (Achievements.leaderStep == 50) {
                endMission(1);
            }
        } else if (mode == 6) {
            Achievements.crashTime += dt;
            Achievements.tickCrashScene(dt);
            if (Achievements.crashStep == 50) {
                endMission(1);
            }
        }
        if (missionState == 1) {
            updateTitle(dt);
            if (titleBars == 0) {
                missionState = 2;
                // Only the first part of an hour plays the intro, script slot * 2. The outro is
                // script slot * 2 + 1.
                if (subLevel == 0) {
                    addScript(GameTables.commandScripts[timeSlot << 1]);
                }
                // Event 0 resumes play. During the intro it waits until the script ends.
                dispatchEvent(0);
            }
        } else if (missionState == 2 && mode == 0) {
            missionState = 3;
            pickNearestTarget();
            showSoftKeys();
        } else if (missionState == 3 && mode == 0) {
            // Updated before the units move, so this frame's behaviour sees the deaths of the last
            // frame.
            soldiersDown = enemiesLeft(true) == 0;
            for (int i = 0; i < spriteCount; i++) {
                updateUnitBehaviour(i, dt);
            }
            Achievements.pickExplosiveTarget(8 << 16);
            // An end scene takes priority. After it comes the player's death, checked before the
            // win, so a frame that downs both sides is a loss.
            if (mode != 0) {
                // An end scene has begun; it ends the mission itself.
            } else if (units[0].health <= 0) {
                endMission(2);
            } else if (enemiesLeft(false) == 0) {
                endMission(1);
            }
        }
        if (shots != null) {
            updateShots(dt);
        }
        if (units != null) {
            // The camera follows only after every move of the frame.
            TileMap.scrollTo(cameraUnit, Display2.getScreenWidth(), Display2.getScreenHeight());
        }
        return missionCode;
    }

    /** Ends the mission: won plays the hour's outro first; either way the closing transition follows. */
    static void endMission(int event) {
        missionState = 4;
        // The outro plays only for a win on the last part of the hour.
        if (event == 1 && subLevel == GameTables.levelMap[timeSlot].length - 1) {
            addScript(GameTables.commandScripts[(timeSlot << 1) + 1]);
        }
        // A script that has just started keeps mode 1; otherwise any end scene stops.
        if (mode != 1) {
            mode = 0;
        }
        // When the outro plays, this is stored as the script's next event, so the closing
        // transition follows the outro.
        dispatchEvent(event);
        showSoftKeys();
    }

    /**
     * Soldiers, the patrol, the turret, the guns, and a helicopter but the one on our side in the
     * first hour.
     */
    static boolean isEnemy(int kind) {
        // The helicopter fights on our side only in the first hour.
        return kind >= 1 && kind <= 4 || kind == 18 || kind == 22 || kind == 23 || kind == 19 && timeSlot != 0;
    }

    /** Living enemies, or living soldiers alone. */
    static int enemiesLeft(boolean soldiers) {
        int n = 0;
        // Index 0 is the player and is never counted.
        for (int i = 1; i < spriteCount; i++) {
            int k = units[i].kind;
            if (units[i].health > 0 && (soldiers ? k >= 1 && k <= 4 : isEnemy(k))) {
                n++;
            }
        }
        return n;
    }

    private static void updateUnitBehaviour(int i, int dt) {
        SpriteAnimator u = units[i];
        switch (u.kind) {
        case 0:
            if (u.health > 0) {
                // In state 6 the player approaches its target; in state 3 it walks one cell.
                if (u.state[6] == 6) {
                    Achievements.stepTowardTarget(0, dt);
                } else if (u.state[6] == 3) {
                    walk(i, dt);
                }
            }
            u.advance(dt);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
            // A soldier in state 9 does nothing but animate.
            if (u.health > 0 && u.state[6] != 9) {
                soldier(i, dt);
            }
            u.advance(dt);
            break;
        case 15:
            if (u.state[0] == 1) {
                Achievements.burnFuse(i, dt);
            }
            u.advance(dt);
            break;
        case 18:
            // A living patrol is handled by updatePatrol; only a fallen one is animated here.
            if (u.health > 0) {
                Achievements.updatePatrol(i, dt);
            } else {
                u.advance(dt);
            }
            break;
        case 19:
            // In the first hour the helicopter runs even at 0 health.
            if (u.health > 0 || timeSlot == 0) {
                Achievements.updateHelicopter(i, dt);
            }
            u.advance(dt);
            break;
        case 20:
            if (u.health > 0) {
                Achievements.updateWanderer(i, dt);
            }
            break;
        case 23:
            Achievements.updateNearby(i, dt);
            u.advance(dt);
            break;
        default:
            u.advance(dt);
            break;
        }
    }

    /** A soldier: plans and engages while idle, walks its path, or fires its burst. */
    private static void soldier(int i, int dt) {
        SpriteAnimator u = units[i];
        u.timer -= dt;
        // state[5] counts down in every state; here only bursts and throws read it.
        u.state[5] -= dt;
        switch (u.state[6]) {
        case 3:
            walk(i, dt);
            break;
        case 4:
        case 7:
            // A burst fires every 400 ms, state[11] shots in all, while a throw is a single
            // action. Either way the soldier returns to ready with state[5] at 2500.
            if (u.state[5] < 0) {
                faceToward(i, units[0]);
                // Action 3, the strike branch of performAction, is used for a throw, and action 0
                // for a shot.
                performAction(i, 0, u.state[6] == 7 ? 3 : 0, -1);
                updateCorners(i);
                u.state[5] = 400;
                if (u.state[6] == 7 || --u.state[11] <= 0) {
                    u.state[6] = 2;
                    u.state[5] = 2500;
                }
            }
            break;
        default:
            Achievements.decideAttack(i);
            // A walk set without a goal takes its goal from the path planMove has just found.
            if (u.state[6] == 3 && u.state[14] == -1) {
                followPlan(i);
            }
            break;
        }
    }

    /** Walks a unit toward the goal cell in state[14], a cell a step, along findPath's steps. */
    private static void walk(int i, int dt) {
        SpriteAnimator u = units[i];
        int w = TileMap.mapWidth;
        int next = u.frameTimes[1];
        int tx = ((next % w) << 16) + 0x8000;
        int ty = ((next / w) << 16) + 0x8000;
        // Speed in 16.16 units a ms. The player takes about 273 ms a cell and other units twice
        // that; with a dt of 50 the player moves 12000.
        int step = (i == 0 ? 240 : 120) * dt;
        // Each axis is clamped at the target, so a step never overshoots.
        u.posX = u.posX < tx ? Math.min(u.posX + step, tx) : Math.max(u.posX - step, tx);
        u.posY = u.posY < ty ? Math.min(u.posY + step, ty) : Math.max(u.posY - step, ty);
        TileMap.placeUnit(i);
        if (u.posX != tx || u.posY != ty) {
            return;
        }
        // The player stops after each cell, which runs the region events and picks a target again.
        if (i == 0) {
            u.state[6] = 2;
            triggerRegions(false);
            pickNearestTarget();
            return;
        }
        int goal = u.state[14];
        // findPath runs again at every cell, because cameFrom is shared scratch that other units
        // overwrite. The walk stops at the goal, when there is no path, or when the next cell is
        // claimed.
        if (next == goal || !findPath(u, goal % w, goal / w, -1) || isClaimed(i, cameFrom[u.cell])) {
            u.state[6] = 2;
            faceToward(i, units[0]);
            return;
        }
        u.frameTimes[1] = cameFrom[u.cell];
        faceCell(i, u.frameTimes[1]);
    }

    /** Another living unit stands in the cell or has claimed it as its next step. */
    private static boolean isClaimed(int self, int cell) {
        for (int j = 0; j < spriteCount; j++) {
            SpriteAnimator o = units[j];
            // A walking unit (state 3) claims its next cell as well as its own; fallen and
            // inactive units claim none.
            if (j != self && o.health > 0 && o.active != 0 && (o.cell == cell || o.state[6] == 3 && o.frameTimes[1] == cell)) {
                return true;
            }
        }
        return false;
    }

    /** Starts a walk toward the cell the last findPath led to; false when there is no step. */
    private static boolean startWalk(int i, int goal) {
        SpriteAnimator u = units[i];
        // When this returns false, nothing about the unit has changed.
        if (!findPath(u, goal % TileMap.mapWidth, goal / TileMap.mapWidth, -1) || isClaimed(i, cameFrom[u.cell])) {
            return false;
        }
        u.state[14] = goal;
        u.frameTimes[1] = cameFrom[u.cell];
        u.state[6] = 3;
        faceCell(i, u.frameTimes[1]);
        return true;
    }

    private static void faceCell(int i, int cell) {
        SpriteAnimator u = units[i];
        int w = TileMap.mapWidth;
        // Headings 0 to 11 fold to 0, 2, 4 and 6: heading 5 gives 5 / 3 = 1, so 2, which is right.
        int dir = directionBetween(u.posX, u.posY, ((cell % w) << 16) + 0x8000, ((cell / w) << 16) + 0x8000) / 3 << 1;
        face(i, dir);
    }

    private static void faceToward(int i, SpriteAnimator target) {
        SpriteAnimator u = units[i];
        face(i, directionBetween(u.posX, u.posY, target.posX, target.posY) / 3 << 1);
    }

    /** Turns a walking unit to 0, 2, 4 or 6, with its facing sequence. */
    private static void face(int i, int dir) {
        SpriteAnimator u = units[i];
        // The sequence is chosen again when the heading changes or when the unit is on a standing
        // or down sequence, which lie below the facing ones.
        if (u.state[1] != dir || u.getSequenceIndex() < Board.enemySpriteBase) {
            u.state[1] = dir;
            // The same way on the 12-step circle: 2 gives 3.
            u.state[0] = dir * 3 / 2;
            u.selectSequence(Board.enemySpriteBase + dir / 2, -1);
        }
    }

    /** The search queue of findPath, and the goal its steps in cameFrom lead to (-1: none). */
    private static int[] pathQueue;
    private static int pathGoal;

    /** Breadth-first search from the goal; cameFrom then holds each cell's step toward it. */
    public static boolean findPath(SpriteAnimator unit, int goalX, int goalY, int limit) {
        int w = TileMap.mapWidth;
        int size = w * TileMap.mapHeight;
        int goal = goalY * w + goalX;
        for (int c = 0; c < size; c++) {
            // Every call clears every cell, so its cost grows with the map, not with the path.
            cameFrom[c] = -1;
        }
        pathGoal = -1;
        if (!TileMap.inBounds(goalX, goalY) || TileMap.isBlocked(goal)) {
            return false;
        }
        int[] queue = pathQueue;
        int head = 0;
        int tail = 0;
        queue[tail++] = goal;
        // The goal points to itself, which also marks it visited.
        cameFrom[goal] = (short) goal;
        pathGoal = goal;
        while (head < tail) {
            int c = queue[head++];
            // Searching from the goal lets one search give every cell its next step. The search
            // stops on reaching the unit's cell.
            if (c == unit.cell) {
                return true;
            }
            // Cells beyond limit are reached but not searched from.
            if (limit >= 0 && manhattanDistance(c, goal) > limit) {
                continue;
            }
            // Four ways only, so paths never cut corners.
            for (int d = 0; d < 8; d += 2) {
                int n = neighbour(c, d);
                // A cell is marked before it is queued, so each cell is queued at most once. The
                // unit's own cell is allowed even when it is blocked.
                if (n != -1 && cameFrom[n] == -1 && (!TileMap.isBlocked(n) || n == unit.cell)) {
                    cameFrom[n] = (short) c;
                    queue[tail++] = n;
                }
            }
        }
        return false;
    }

    /** The cell next to c in direction 0 up, 2 right, 4 down or 6 left; -1 off the map. */
    static int neighbour(int c, int dir) {
        int w = TileMap.mapWidth;
        // Column and row are checked separately, so a step off one edge does not wrap onto the
        // next row: cell 20 of a 10-wide map, way 6, gives -1.
        int x = c % w + (dir == 2 ? 1 : dir == 6 ? -1 : 0);
        int y = c / w + (dir == 4 ? 1 : dir == 0 ? -1 : 0);
        return TileMap.inBounds(x, y) ? y * w + x : -1;
    }

    /** A step from the unit's cell in direction dir stays on the map and meets no wall. */
    public static boolean canMove(int unit, int dir) {
        int n = neighbour(units[unit].cell, dir);
        // Only walls stop the move; units and cover do not.
        return n != -1 && !TileMap.isWall(n % TileMap.mapWidth, n / TileMap.mapWidth);
    }

    public static int getFacingNeighbor(int unit) {
        return neighbour(units[unit].cell, units[unit].state[1]);
    }

    /** |ax - bx| + |ay - by| for two cells. */
    public static int manhattanDistance(int a, int b) {
        int w = TileMap.mapWidth;
        return Math.abs(a % w - b % w) + Math.abs(a / w - b / w);
    }

    public static boolean withinRange(int dx, int dy, int range) {
        return approxDistance(dx, dy) <= range;
    }

    /** The heading from the first point to the second on a 12-step circle: 0 up, 3 right, 6 down, 9 left. */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int a = 0; a < 12; a++) {
            // The dot product with (sin, -cos). Heading 0 is up because y grows downward, and 3 is
            // right. The long products keep 16.16 deltas from overflowing. Ties keep the lower
            // heading.
            int dot = (int) (((long) dx * getSine(a * 256 / 12) - (long) dy * getCosine(a * 256 / 12)) >> 10);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /** Cells a line from (x1, y1) to (x2, y2) crosses, its ends left out, in order; at most n. */
    private static int lineCells(int x1, int y1, int x2, int y2, int[] out) {
        int n = 0;
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        int x = x1;
        int y = y1;
        while (x != x2 || y != y2) {
            int e2 = err << 1;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
            // The end cell is left out, and cells past the table's room are dropped while the walk
            // goes on. Example: (0, 0) to (3, 0) gives the cells at x 1 and 2.
            if ((x != x2 || y != y2) && n < out.length) {
                out[n++] = y * TileMap.mapWidth + x;
            }
        }
        return n;
    }

    private static final int[] line = new int[128];

    /**
     * The line of fire from unit from at cell (fx, fy) to unit to at cell (tx, ty): 0 when a wall
     * stops it or cover beside the target shields it, 1 when cover further on lies across it, 2
     * when it is clear. Hypothetical: the units are taken to stand at those cells, and the given
     * cell counts as cover too.
     */
    public static int lineOfFire(int from, int fx, int fy, int to, int tx, int ty, boolean hypothetical, int cell) {
        int n = lineCells(fx, fy, tx, ty, line);
        int result = 2;
        for (int i = 0; i < n; i++) {
            int c = line[i];
            int cx = c % TileMap.mapWidth;
            int cy = c / TileMap.mapWidth;
            // A wall anywhere on the line blocks it, and the wall is checked before any cover in
            // the same cell.
            if (TileMap.isWall(cx, cy)) {
                return 0;
            }
            if (TileMap.isLowCover(c) || hypothetical && c == cell) {
                // Cover within one cell of the target, diagonals included, blocks the shot.
                if (Math.abs(cx - tx) <= 1 && Math.abs(cy - ty) <= 1) {
                    return 0;
                }
                result = 1;
            }
        }
        return result;
    }

    /** No wall on the line between two points (16.16 cells); low cover does not stop sight. */
    public static boolean isLineClear(int x1, int y1, int x2, int y2) {
        return isPathClear(x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16, false);
    }

    /** No wall between two cells; with cover set, no low cover either. */
    public static boolean isPathClear(int x1, int y1, int x2, int y2, boolean cover) {
        int n = lineCells(x1, y1, x2, y2, line);
        for (int i = 0; i < n; i++) {
            int c = line[i];
            if (TileMap.isWall(c % TileMap.mapWidth, c / TileMap.mapWidth) || cover && TileMap.isLowCover(c)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isUnitPathClear(int a, int b, boolean cover) {
        return isPathClear(units[a].posX >> 16, units[a].posY >> 16, units[b].posX >> 16, units[b].posY >> 16, cover);
    }

    /** b is not in a's clear line of fire. */
    public static boolean isBlocked(SpriteAnimator a, SpriteAnimator b) {
        return lineOfFire(-1, a.posX >> 16, a.posY >> 16, -1, b.posX >> 16, b.posY >> 16, false, 0) != 2;
    }

    /** Sets a soldier's action: 3 walk its path, 4 fire a burst, 7 throw. */
    public static void setAction(int unit, int state) {
        units[unit].state[6] = state;
        if (state == 3) {
            // followPlan fills in the goal.
            units[unit].state[14] = -1;
        }
    }

    /** Armed, the soldier walks a while before it plans again; disarmed, it plans at once. */
    public static void setUnitTimer(int unit, boolean armed) {
        units[unit].timer = armed ? 3000 : -1;
    }

    /** Knocked down or gone: the soldiers plan again at once. */
    public static void resetIdleTimers(int unit) {
        // Starting from 1, the first listed unit, the player, keeps its timer.
        for (int i = 1; i < activeCount; i++) {
            units[activeIndices[i]].timer = -1;
        }
    }

    /** The unit walks to the standable cell furthest from the player within 4 steps. */
    public static void beginFlee(int unit) {
        SpriteAnimator u = units[unit];
        int w = TileMap.mapWidth;
        int best = -1;
        int bestDistance = manhattanDistance(u.cell, units[0].cell);
        // The search covers a 9-by-9 square around the unit. A cell must be strictly further from
        // the player than the best so far, so the first of equal cells wins, and a cell no further
        // than the unit's own is never chosen.
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int x = (u.cell % w) + dx;
                int y = (u.cell / w) + dy;
                int c = y * w + x;
                if (TileMap.inBounds(x, y) && !TileMap.isBlocked(c) && manhattanDistance(c, units[0].cell) > bestDistance
                        && !isClaimed(unit, c)) {
                    best = c;
                    bestDistance = manhattanDistance(c, units[0].cell);
                }
            }
        }
        // With no better cell, or no path to it, the unit stays ready.
        if (best == -1 || !startWalk(unit, best)) {
            u.state[6] = 2;
        }
    }

    /** Turns a soldier's planned move into a walk: planMove has just found the path. */
    static void followPlan(int unit) {
        SpriteAnimator u = units[unit];
        // This reads the goal of the last findPath, so no other search may run between planMove
        // and this call.
        int goal = pathGoal;
        if (goal == -1 || goal == u.cell || isClaimed(unit, cameFrom[u.cell])) {
            u.state[6] = 2;
            return;
        }
        u.state[14] = goal;
        u.frameTimes[1] = cameFrom[u.cell];
        faceCell(unit, u.frameTimes[1]);
    }

    /** The nearest living enemy the player can see, or -1. */
    public static void pickNearestTarget() {
        targetIndex = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 1; i < spriteCount; i++) {
            SpriteAnimator u = units[i];
            int k = u.kind;
            if (u.health > 0 && isEnemy(k)
                    && isLineClear(units[0].posX, units[0].posY, u.posX, u.posY)) {
                int d = approxDistance(u.posX - units[0].posX, u.posY - units[0].posY);
                // Ties keep the lower index.
                if (d < best) {
                    best = d;
                    targetIndex = i;
                }
            }
        }
    }

    /**
     * A unit fires at target (-1: straight ahead, a grenade at the player in reach; 0 the player):
     * action 0 a shot, 2 a grenade, 3 a thrown charge, 4 a strike along the line. A shot hits at
     * once when the line of fire is clear, half the time across cover, never through a wall or
     * cover beside the target. A grenade flies from the unit to the target and goes off on landing.
     */
    public static void performAction(int unit, int target, int action, int extra) {
        SpriteAnimator u = units[unit];
        if (target == -1) {
            // With no target given, a grenade goes at the player and anything else at the first
            // unit in line. When no unit is in line, the action aims at the unit's own position.
            target = action == 2 ? 0 : firstInLine(unit);
        }
        int tx = target >= 0 ? units[target].posX : u.posX;
        int ty = target >= 0 ? units[target].posY : u.posY;
        if (action == 0) {
            SpriteAnimator trail = addShot(7);
            if (trail != null) {
                // The trail's ends are in pixels: 16.16 cells times the cell size, shifted down.
                trail.state[1] = u.posX * TileMap.CELL >> 16;
                trail.state[2] = u.posY * TileMap.CELL >> 16;
                trail.state[3] = tx * TileMap.CELL >> 16;
                trail.state[4] = ty * TileMap.CELL >> 16;
                trail.state[5] = 150;
            }
            // A unit never hits itself, and the trail is drawn even when the shot misses.
            if (target >= 0 && target != unit) {
                int fire = lineOfFire(unit, u.posX >> 16, u.posY >> 16, target, tx >> 16, ty >> 16, false, 0);
                if (fire == 2 || fire == 1 && (nextRandom() & 1) == 0) {
                    // Type 6 (25 damage) is used for the player's shots and type 4 (8 damage) for
                    // the others.
                    attackUnit(target, unit == 0 ? 6 : 4, u.state[1], unit, 0);
                }
            }
        } else if (action == 2) {
            SpriteAnimator grenade = addShot(8);
            if (grenade != null) {
                grenade.posX = u.posX;
                grenade.posY = u.posY;
                grenade.state[9] = unit;
                // Dropped from height 50 with no upward speed, it lands once, at the end of its
                // flight of state[4] (4 a ms), and moves state[0], state[1] a ms toward the target.
                grenade.start(0, 0, 50, 0, 0, 0);
                // This divides by the flight time in state[4], which must not be 0. The shift by 2
                // matches its four units a ms, so the grenade covers the full distance over its
                // flight.
                grenade.state[0] = ((tx - u.posX) << 2) / grenade.state[4];
                grenade.state[1] = ((ty - u.posY) << 2) / grenade.state[4];
            }
        } else {
            SpriteAnimator strike = addShot(10);
            if (strike != null) {
                strike.state[2] = action;
                // The strike lasts 1200 ms before it blasts.
                strike.state[3] = strike.timer = 1200;
                strike.state[4] = unit;
                strike.state[5] = u.posX * TileMap.CELL >> 16;
                strike.state[6] = u.posY * TileMap.CELL >> 16;
                strike.state[7] = tx * TileMap.CELL >> 16;
                strike.state[8] = ty * TileMap.CELL >> 16;
                strike.state[9] = unit;
                strike.posX = tx;
                strike.posY = ty;
                hudOffsetX = strike.state[7];
                hudOffsetY = strike.state[8];
                for (int k = 0; k < symbolLevels.length; k++) {
                    // Fifteen symbols are spread evenly from the source to the target: k = 0 sits
                    // at the source and k = 14 at the target.
                    symbolPosX[k] = (strike.state[5] + (strike.state[7] - strike.state[5]) * k / 14) << 16;
                    symbolPosY[k] = (strike.state[6] + (strike.state[8] - strike.state[6]) * k / 14) << 16;
                    // Each symbol starts 100 ms after the one before it and counts up to 1500.
                    symbolLevels[k] = -k * 100;
                }
            }
        }
    }

    /**
     * The first living unit in the unit's facing line, within 8 cells, or -1. A helicopter, whose
     * state[1] is a row, faces along its row toward the player.
     */
    private static int firstInLine(int unit) {
        SpriteAnimator u = units[unit];
        // The helicopter faces left when the player is left of it, else right.
        int dir = u.kind != 19 ? u.state[1] : units[0].posX < u.posX ? 6 : 2;
        int c = u.cell;
        for (int k = 0; k < 8; k++) {
            c = neighbour(c, dir);
            // The edge of the map or a wall ends the search.
            if (c == -1 || TileMap.isWall(c % TileMap.mapWidth, c / TileMap.mapWidth)) {
                return -1;
            }
            for (int o = TileMap.getUnitAt(c); o != -1; o = TileMap.getNextUnit(o)) {
                if (units[o].health > 0) {
                    return o;
                }
            }
        }
        return -1;
    }

    /** A new effect of the given kind, or null when SHOTS fly already. */
    private static SpriteAnimator addShot(int kind) {
        for (int i = 0; i < SHOTS; i++) {
            if (shots[i] == null) {
                // A trail has no sprite. A grenade uses sprite 5 and a strike uses sprite 2.
                SpriteAnimator s = kind == 7 ? new SpriteAnimator()
                        : new SpriteAnimator(ImageCache.loadSprite(62 << 16 | (kind == 8 ? 5 : 2)), true);
                s.kind = kind;
                s.state = new int[19];
                s.active = 1;
                shots[i] = s;
                return s;
            }
        }
        return null;
    }

    /** Moves the effects on; a grenade or strike that ends blasts the cells around it. */
    private static void updateShots(int dt) {
        for (int i = 0; i < SHOTS; i++) {
            SpriteAnimator s = shots[i];
            if (s == null) {
                continue;
            }
            boolean over;
            if (s.kind == 7) {
                // A trail lasts state[5] ms: 150 for a shot and 200 for aimAt.
                over = (s.state[0] += dt) >= s.state[5];
            } else if (s.kind == 10) {
                for (int k = 0; k < symbolLevels.length; k++) {
                    symbolLevels[k] = Math.min(1500, symbolLevels[k] + dt);
                }
                over = (s.timer -= dt) <= 0;
            } else {
                if (s.kind == 8) {
                    s.posX += s.state[0] * dt;
                    s.posY += s.state[1] * dt;
                }
                s.advance(dt);
                // A grenade ends when it lands; other effects end when their animation ends.
                over = s.kind == 8 ? s.active == 0 : s.isFinished();
            }
            if (over) {
                if (s.kind == 8 || s.kind == 10) {
                    // The explosion takes a free slot. If that slot comes after i, it is ticked in
                    // this same frame.
                    spawnSprite(s.posX, s.posY, 4);
                    // The blast spares the unit that threw it.
                    damageArea(s.posX >> 16, s.posY >> 16, 1, s.state[9]);
                }
                // A trail holds no sprite to release.
                if (s.kind != 7) {
                    s.release();
                }
                shots[i] = null;
            }
        }
    }

    /** An effect at a position (16.16 cells): 4 an explosion, 7 to 10 dust thrown up, right, down or left. */
    public static void spawnSprite(int x, int y, int type) {
        for (int i = 0; i < SHOTS; i++) {
            if (shots[i] == null) {
                // When every slot is taken, the effect is not shown.
                SpriteAnimator s = new SpriteAnimator(ImageCache.loadSprite(62 << 16 | (type == 4 ? 4 : 6)), false);
                s.posX = x;
                s.posY = y;
                shots[i] = s;
                return;
            }
        }
    }

    /** A kind-22 unit turns its fire on a position (16.16 cells). */
    public static void aimAt(int unit, int x, int y) {
        SpriteAnimator trail = addShot(7);
        if (trail != null) {
            trail.state[1] = units[unit].posX * TileMap.CELL >> 16;
            trail.state[2] = units[unit].posY * TileMap.CELL >> 16;
            trail.state[3] = x * TileMap.CELL >> 16;
            trail.state[4] = y * TileMap.CELL >> 16;
            trail.state[5] = 200;
        }
    }

    /** Puts the unit that acted where it now stands. */
    public static void updateCorners(int unit) {
        TileMap.placeUnit(unit);
    }

    /** The camera follows the unit. */
    public static void centerOn(int unit) {
        cameraUnit = unit;
    }

    /** A blast around a cell: units within radius cells are hit, explosives catch fire. */
    public static void damageArea(int cx, int cy, int radius, int source) {
        for (int i = 0; i < spriteCount; i++) {
            SpriteAnimator u = units[i];
            // A square of radius cells: radius 1 covers the 3-by-3 block around the cell.
            if (i != source && u.health > 0 && Math.abs((u.posX >> 16) - cx) <= radius && Math.abs((u.posY >> 16) - cy) <= radius) {
                // A blast does 60 damage (type 5) and pushes outward from its centre.
                attackUnit(i, 5, directionBetween(cx << 16, cy << 16, u.posX, u.posY) / 3 << 1, source, 5);
            }
        }
    }

    /**
     * Hits a unit: an explosive catches fire, a cover object takes nothing, any other loses
     * DAMAGE[type] and is knocked down at 0.
     */
    public static void attackUnit(int target, int type, int dir, int attacker, int weapon) {
        SpriteAnimator u = units[target];
        // Fallen units and kinds with 0 hit points ignore hits.
        if (u.health <= 0 || Board.unitFlags[u.kind][9] == 0) {
            return;
        }
        if (u.kind == 15) {
            // It lights only once; a lit one takes further hits without effect.
            if (u.state[0] == 0) {
                u.state[0] = 1;
            }
            return;
        }
        // A unit is knocked down only once: its health stays at 0, and the check above ignores
        // later hits.
        if ((u.health -= DAMAGE[type]) <= 0) {
            u.health = 0;
            Achievements.knockDown(u, target, attacker, type, weapon);
        }
    }

    /** The index of the unit with the mission's id, or -1. */
    public static int findUnitIndex(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (units[i].missionId == id) {
                return i;
            }
        }
        return -1;
    }

    /** Region events whose cell the player stands in; once set, each fires a single time. */
    public static void triggerRegions(boolean once) {
        for (int i = 0; i < missionEvents.length; i++) {
            int[] e = missionEvents[i];
            // Type 1 matches the player's cell. With once unset, the event fires every time the
            // player steps in.
            if (e != null && e[0] == 1 && e[1] == units[0].cell) {
                if (once) {
                    missionEvents[i] = null;
                }
                dispatchEvent(e[3]);
            }
        }
    }

    public static boolean isTipLeft(int flag) {
        return (tipsLeft & 1 << flag) != 0;
    }

    /** Shows the tip tipTextId for tipTime ms, or until the mission ends when kept. */
    public static void showTipText(boolean keep) {
        tip = Display2.getText(tipTextId);
        if (keep) {
            // A kept tip stays up. Otherwise the caller sets tipTime, which updateMission counts
            // down.
            tipTime = Integer.MAX_VALUE;
        }
    }

    /** The end scenes count from 0. */
    public static void resetSceneTimes() {
        Achievements.leaderTime = 0;
        Achievements.crashTime = 0;
    }

    /** A step of length |step| ms-units along an axis (0 x, 1 y) for the time left; never into a wall or cover. */
    public static int moveSprite(int unit, int step, int timeLeft, int axis, int flag) {
        SpriteAnimator u = units[unit];
        // The unit moves only when the cell it would reach is on the map and not blocked. timeLeft
        // is returned unchanged.
        int x = u.posX + (axis == 0 ? step * timeLeft : 0);
        int y = u.posY + (axis == 1 ? step * timeLeft : 0);
        if (TileMap.inBounds(x >> 16, y >> 16) && !TileMap.isBlocked((y >> 16) * TileMap.mapWidth + (x >> 16))) {
            u.posX = x;
            u.posY = y;
        }
        return timeLeft;
    }

    /** The mission's soft keys: pause while it runs, none during a script. */
    public static void showSoftKeys() {
        Display2.clearSoftKeys();
        if (mode != 1 && missionState < 4) {
            // Soft key 9 is delivered with type 3, and handleMissionKey turns that into pause,
            // code 1001.
            Display2.setSoftKey(9, 0);
        }
    }

    /**
     * Keys: fire or a soft key moves a script on; during play a direction key turns the player
     * (it leaves its ready state 2 to take the new heading), then walks or vaults that way; fire
     * attacks the unit in front, else shoots the explosive or the enemy chosen.
     */
    public static void handleMissionKey(int keyCode, int type) {
        if (mode == 1) {
            handleScriptKey(keyCode, type);
            return;
        }
        if (type == 3 && keyCode == 9) {
            missionCode = 1001;
            return;
        }
        SpriteAnimator player = units == null ? null : units[0];
        // Only key presses count, and only during play with a living player.
        if (type != 0 || missionState != 3 || mode != 0 || player.health <= 0) {
            return;
        }
        int c = Display2.toKeyChar(keyCode);
        int dir = c == '2' ? 0 : c == '6' ? 2 : c == '8' ? 4 : c == '4' ? 6 : -1;
        int s = player.state[6];
        // Applies from ready or from states 0, 1 and 10. A new heading, or any press while the
        // player is not ready, only turns. A press along the heading from ready tries a vault,
        // else walks one free cell.
        if (dir != -1 && (s == 2 || s == 1 || s == 0 || s == 10)) {
            if (player.state[1] != dir || s != 2) {
                if (s == 2) {
                    player.state[6] = 0;
                }
                Achievements.turnTo(0, dir);
            } else if (!Achievements.startVault(dir)) {
                int n = neighbour(player.cell, dir);
                if (n != -1 && !TileMap.isBlocked(n) && !isClaimed(0, n)) {
                    player.frameTimes[1] = n;
                    player.state[6] = 3;
                }
            }
        } else if (c == '5' && s != 6) {
            int n = getFacingNeighbor(0);
            // A guard in the facing cell takes a melee hit (50) before any shot is fired.
            for (int o = TileMap.getUnitAt(n); n != -1 && o != -1; o = TileMap.getNextUnit(o)) {
                if (units[o].health > 0 && Board.unitFlags[units[o].kind][4] == 1) {
                    attackUnit(o, 1, player.state[1], 0, 0);
                    return;
                }
            }
            // An unlit explosive target comes before the nearest enemy.
            int target = explosiveTarget != -1 && units[explosiveTarget].state[0] == 0 ? explosiveTarget : targetIndex;
            if (target != -1) {
                performAction(0, target, 0, -1);
                // A new target is chosen after every shot.
                pickNearestTarget();
            }
        }
    }

    /** The map, the units by row, the effects, the HUD and the scene's overlays. */
    public static void paintMission(Graphics g) {
        int w = Display2.getScreenWidth();
        int h = Display2.getScreenHeight();
        graphics = g;
        g.setClip(0, 0, w, h);
        if (units == null) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            return;
        }
        TileMap.paint(g, w, h);
        // Units are drawn row by row, so lower units overlap the ones above.
        for (int row = 0; row < TileMap.mapHeight; row++) {
            for (int i = 0; i < spriteCount; i++) {
                SpriteAnimator u = units[i];
                if (u.active != 0 && u.cell / TileMap.mapWidth == row) {
                    u.render(g, (u.posX * TileMap.CELL >> 16) - TileMap.scrollX, (u.posY * TileMap.CELL >> 16) - TileMap.scrollY);
                }
            }
        }
        for (int i = 0; i < SHOTS && shots != null; i++) {
            SpriteAnimator s = shots[i];
            if (s != null) {
                s.render(g, (s.posX * TileMap.CELL >> 16) - TileMap.scrollX, (s.posY * TileMap.CELL >> 16) - TileMap.scrollY);
            }
        }
        g.setClip(0, 0, w, h);
        if (targetIndex != -1 && units[targetIndex].health > 0) {
            SpriteAnimator t = units[targetIndex];
            g.setColor(0xFFFF00);
            // An 18-pixel box centred on the target.
            g.drawRect(((t.posX * TileMap.CELL) >> 16) - TileMap.scrollX - 9, ((t.posY * TileMap.CELL) >> 16) - TileMap.scrollY - 9, 18, 18);
        }
        g.setColor(0x800000);
        g.fillRect(4, 4, 50, 4);
        g.setColor(0x00FF00);
        // The bar is 50 pixels at full health: 60 of 100 gives 30.
        g.fillRect(4, 4, 50 * Math.max(0, units[0].health) / Board.unitFlags[0][9], 4);
        // Tips are hidden under any overlay.
        if (tipTime > 0 && tip != null && mode == 0) {
            font.drawString(g, tip, w >> 1, 12, Graphics.HCENTER | Graphics.TOP);
        }
        if (missionState == 1) {
            Achievements.paintTitleCard(g);
        }
        if (mode == 1) {
            paintDialog(g);
        } else if (mode == 4) {
            paintClock(g, h >> 1, true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // The mini-game screen's scene members.

    /** The speaker of the script line shown; over a tip (6) a mini-game holds its board still and unshifted. */
    public static int subState;
    /** The action a key gives while a script plays over a mini-game; 1000 for none. */
    public static int scriptAction = 1000;
}
