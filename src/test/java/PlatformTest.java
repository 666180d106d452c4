/*
 * Checks the platform layer on its generated resources: text lookup and formatting, key mapping,
 * record storage, sprite parsing and painting, the image effect renderer and the trial gate in
 * front of the game. The Probe midlet draws and updates nothing and only records the keys passed
 * to it, so whatever is seen comes from the platform. Tests run in name order: the a_ tests first,
 * then b_, which expects the launch record as startup left it, then c_, which expects the gate to
 * show before keys reach the game.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The platform class on the generated resources, under a game that draws nothing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {

    /**
     * A game with no screen: each key it receives is stored as "key/type" in keys, which c_ reads
     * back.
     */
    public static class Probe extends GameMidlet {
        static final Vector keys = new Vector();
        public void render(Graphics g) {}
        public void update(int elapsed) {}
        public void handleKey(int key, int type) { keys.addElement(key + "/" + type); }
        public void setState(int state) {}
    }

    static Display2 canvas;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(Probe.class.getName());
        // The current displayable is taken to be the Display2 canvas, used to send keys and to
        // read key codes.
        canvas = (Display2) Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    @Test
    public void a_stringsById() {
        // Ids pack a group into the upper 16 bits and an index into the lower; the gap at 55, an
        // index past the end and -1 all give null.
        assertEquals("Welcome to the trial version.", Display2.getText(4 << 16 | 56));
        assertNull(Display2.getText(4 << 16 | 55));
        assertNull(Display2.getText(4 << 16 | 999));
        assertNull(Display2.getText(-1));
        // The argument fills the text's placeholder, giving "Launches left: 3".
        assertEquals("Launches left: 3", Display2.format(Display2.getText(5 << 16 | 57), new String[]{"3"}));
    }

    @Test
    public void a_keysMapToKeypadCharacters() {
        assertEquals('2', Display2.toKeyChar(Canvas.KEY_NUM2));
        assertEquals('#', Display2.toKeyChar(Canvas.KEY_POUND));
        // Game actions go through the canvas's key codes, so UP, LEFT and FIRE map to the keypad's
        // 2, 4 and 5.
        assertEquals('2', Display2.toKeyChar(canvas.getKeyCode(Canvas.UP)));
        assertEquals('4', Display2.toKeyChar(canvas.getKeyCode(Canvas.LEFT)));
        assertEquals('5', Display2.toKeyChar(canvas.getKeyCode(Canvas.FIRE)));
        // A key with no keypad character gives 0.
        assertEquals(0, Display2.toKeyChar(-6));
    }

    @Test
    public void a_recordWrittenAndReadBack() {
        assertNull(Display2.readRecord("test"));
        Display2.writeRecord("test", new byte[]{7, 8, 9}, 2);
        // The second write replaces the whole record, and nothing of the first three bytes is
        // left.
        Display2.writeRecord("test", new byte[]{5, 6}, 2);
        assertArrayEquals(new byte[]{5, 6}, Display2.readRecord("test"));
    }

    @Test
    public void a_spriteParsedAndPainted() {
        Sprite sprite = ImageCache.loadSprite(25 << 16 | 9);
        assertEquals(2, sprite.frames.length);
        Image image = Image.createImage(12, 8);
        // New mutable images are white; frame 0 drawn at 4,4 covers columns 0 to 7 and rows 0 to
        // 3, leaving 8,3 and 0,4 white.
        sprite.paint(image.getGraphics(), 4, 4, 0);
        assertEquals(0xFFFF00, pixel(image, 0, 0));
        assertEquals(0xFFFF00, pixel(image, 7, 3));
        assertEquals(0xFFFFFF, pixel(image, 8, 3));
        assertEquals(0xFFFFFF, pixel(image, 0, 4));
        // After drawing with 80 as the last argument, 0,0 reads white.
        sprite.paint(image.getGraphics(), 4, 4, 80);
        assertEquals(0xFFFFFF, pixel(image, 0, 0));
    }

    @Test
    public void a_spriteBoxFoundById() {
        SpriteAnimator meter = new SpriteAnimator(ImageCache.loadSprite(25 << 16 | 26), true);
        assertEquals(45, meter.findBox(1).x);
        assertEquals(44, meter.findBox(5).y);
    }

    /** An effect renderer on an 8 pixels wide black image with one white pixel at 4,4. */
    static ImageEffectRenderer effect(int height) {
        ImageEffectRenderer effect = new ImageEffectRenderer();
        effect.premultiplied = true;
        effect.width = 8;
        effect.height = height;
        // buffers[8] holds the source, width times height ARGB pixels, all opaque black.
        effect.buffers[8] = new int[8 * height];
        java.util.Arrays.fill(effect.buffers[8], 0xFF000000);
        // Index 36 is row 4, column 4 of the 8-wide buffer: 4 * 8 + 4.
        effect.buffers[8][36] = 0xFFFFFFFF;
        effect.applyTint(0xFF808080);
        effect.params[3] = effect.params[4] = 1024;
        return effect;
    }

    @Test
    public void a_effectBlurKeptOnARepeatedDraw() {
        ImageEffectRenderer effect = effect(8);
        effect.blurRadiusX = effect.blurRadiusY = 2;
        // The same renderer draws twice onto fresh images; the second draw must still spread the
        // white pixel, so the blue byte at 4,4 stays below 0x80.
        for (int draw = 0; draw < 2; draw++) {
            Image image = Image.createImage(8, 8);
            effect.draw(image.getGraphics(), 0, 0);
            assertTrue("draw " + draw + " blurred", (pixel(image, 4, 4) & 0xFF) < 0x80);
        }
    }

    @Test
    public void a_effectRotatesAnImageScaledWiderThanTall() {
        ImageEffectRenderer effect = effect(16);
        effect.offsetX = 4;
        effect.offsetY = 8;
        // The image is 16 high with the offsets at its middle, 4 and 8; the pixel at the anchor
        // 24,24 must come out black.
        effect.params[2] = 8192;
        effect.params[3] = 4096;
        Image image = Image.createImage(48, 48);
        effect.draw(image.getGraphics(), 24, 24);
        assertEquals(0, pixel(image, 24, 24));
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so the tests compare RGB only.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void b_gateCountsLaunchesAndExpires() throws Exception {
        // One launch is on record from startup; writing 20 and opening a new screen makes it 21.
        assertArrayEquals(new byte[]{1}, Display2.readRecord("pc"));
        Display2.writeRecord("pc", new byte[]{20}, 1);
        TrialScreen next = new TrialScreen();
        assertArrayEquals(new byte[]{21}, Display2.readRecord("pc"));
        assertEquals(1, next.state);
        // Fonts and arrows must be set before the screen is updated and painted.
        loadMenuParts();
        Emulator.onUiThread(() -> { next.update(40); next.update(40); });
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        next.paint(image.getGraphics());
        assertFalse(next.finished);
    }

    @Test
    public void c_gateFirstThenSoftKeysReachTheGame() throws Exception {
        loadMenuParts();
        TrialScreen trial = Display2.getTrialScreen();
        // The gate shows on its own after a short wait.
        Thread.sleep(300);
        assertTrue(Display2.gateShown());
        Emulator.onUiThread(() -> {
            Display2.clearSoftKeys();
            // With no soft keys set, -6 ends the gate and reaches no game.
            canvas.keyPressed(-6);
        });
        Thread.sleep(300);
        assertTrue(trial.finished);
        assertTrue(Probe.keys.isEmpty());
        Emulator.onUiThread(() -> {
            // Once soft key 9 has a label, -6 reaches the game as "9/3", -7 adds nothing, and key
            // 5 arrives as 53 pressed (0) and released (1).
            Display2.setLabel(9, 4 << 16 | 37, null, 1);
            Display2.setSoftKey(9, 0);
            canvas.keyPressed(-6);
            canvas.keyPressed(-7);
            canvas.keyPressed(Canvas.KEY_NUM5);
            canvas.keyReleased(Canvas.KEY_NUM5);
        });
        assertEquals("[9/3, 53/0, 53/1]", Probe.keys.toString());
    }

    /** What the game's loading sets up before the gate can show: fonts and scroll arrows. */
    static void loadMenuParts() throws Exception {
        // One white font over the default font serves all three menu slots and the display.
        BitmapFont font = new BitmapFont(null, null, Font.getDefaultFont(), 0xFFFFFF, -1);
        Menu.setFonts(font, font, font);
        Display2.setFont(font);
        Menu.setArrowSprites(new SpriteAnimator(ImageCache.loadSprites(new int[]{25 << 16 | 11, 25 << 16 | 9, 25 << 16 | 14}), true),
                new SpriteAnimator(ImageCache.loadSprites(new int[]{25 << 16 | 12, 25 << 16 | 7, 25 << 16 | 13}), true));
    }
}
