/*
 * Tests TileLayer's sprite drawing, palettes, animation lookups, text layout and pixel helpers,
 * plus CodecConfig's stat bar, by drawing into MicroEmulator lcdui images and reading pixels back.
 * The class-level setup installs a headless emulator device once, before any test, because lcdui
 * image and font calls go through that global device. Test data is written as little-endian 16-bit
 * words by le and loaded into a fresh TileLayer by sprite or font. Each drawing test starts from a
 * white image from blank, so any drawn pixel stands out when rgb or inkRows reads it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sprites and a font built from bytes in TileLayer's format, drawn into lcdui images. */
public class TileLayerTest {

    /**
     * RED and GREEN carry full alpha but WHITE has none, so WHITE is both the background colour
     * and a mask: RED & WHITE is 0xff0000, the form rgb returns.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, WHITE = 0xffffff;

    /** The emulator device lcdui needs, set up as MicroEmulator's headless host does. */
    @BeforeClass
    public static void device() throws Exception {
        // The AWT headless flag must be set before the J2SE display and font classes start AWT, so
        // they run without a screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            // Field initialisers run in order, so component and input already exist when the
            // display is built with this context.
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        // setDevice makes the device global, which Image.createImage and Font.getDefaultFont rely
        // on in every test.
        DeviceFactory.setDevice(DeviceImpl.create(context, TileLayerTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Little-endian 16-bit words, with an int n written as n & 0xffff, n >> 16 for a colour. */
    private static byte[] le(int... words) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each word becomes low
        // byte then high byte. For example, -1 gives ff ff and RED >>> 16 gives ff ff, while bits
        // above 16 are dropped.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int w : words) {
            out.write(w);
            out.write(w >> 8);
        }
        return out.toByteArray();
    }

    /**
     * Frame 0: 16x16 at the origin showing tile 1; frame 1: box (-4, -2, 8, 6). Animation 0: frame
     * 1 for 2 units at offset (3, -1), then frame 0 held. Palettes red and green, 2 tiles.
     */
    private static TileLayer sprite() {
        TileLayer t = new TileLayer();
        t.load(le(0, 2, 0, 0, 16, 16, 1, -4, -2, 8, 6, -1,
                1, 2, 1, 2, 3, -1, 0, 0, 0, 0,
                2, RED & 0xffff, RED >>> 16, GREEN & 0xffff, GREEN >>> 16, 0, 2, 0), 2);
        return t;
    }

    private static TileLayer font() {
        TileLayer t = new TileLayer();
        t.load(le(0, 0, 1, 0, 0xff00, 0, 0, 15), 0);
        return t;
    }

    private static Image blank(int w, int h) {
        // createImage gives a mutable image, so getGraphics can draw on it.
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, w, h);
        return image;
    }

    private static int rgb(Image image, int x, int y) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so every comparison is against a 24-bit RGB value.
        return px[0] & 0xffffff;
    }

    /** Rows of the image that hold any non-white pixel, as {first, last}. */
    private static int[] inkRows(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, 0, 0, w, h);
        int first = -1, last = -1;
        // Pixels are row-major, so i / w is the row; with w = 60, i = 605 is row 10. An image with
        // no ink returns {-1, -1}.
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) != WHITE) {
                if (first < 0) first = i / w;
                last = i / w;
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void framesFlipAboutTheirOriginAndDrawOnlyInBuiltPalettesOnceEnabled() {
        TileLayer t = sprite();
        t.buildPalette(0, 0, -1, -1);
        t.setEnabled(true);
        Image image = blank(48, 48);
        Graphics g = image.getGraphics();
        // a flipped 16x16 frame drawn at x + 16 lands back on x..x+15
        t.drawSprite(g, 0, 16 + 16, 8, 1, 0, 0);
        assertEquals(RED & WHITE, rgb(image, 16, 8));
        assertEquals(RED & WHITE, rgb(image, 31, 23));
        assertEquals(WHITE, rgb(image, 32, 8));
        assertEquals(WHITE, rgb(image, 15, 8));
        // frame 1 of animation 0, both axes flipped: offset (3, -1) and box (-4, -2, 8, 6) mirror
        t.drawFrame(g, 0, 0, 40, 30, 3, 0, 0);
        assertEquals(RED & WHITE, rgb(image, 33, 27));
        assertEquals(RED & WHITE, rgb(image, 40, 32));
        assertEquals(WHITE, rgb(image, 41, 32));
        assertEquals(WHITE, rgb(image, 33, 33));
        // palette 1 was never built: nothing while enabled, green once the built palettes are off
        t.setColor(1);
        t.drawSprite(g, 0, 0, 30, 0, 0, 0);
        assertEquals(WHITE, rgb(image, 0, 30));
        t.setEnabled(false);
        t.drawSprite(g, 0, 0, 30, 0, 0, 0);
        assertEquals(GREEN & WHITE, rgb(image, 0, 30));
    }

    @Test
    public void moduleMapsRecolourABuiltRangeOrTheSelectedVariant() {
        TileLayer t = sprite();
        // Each colour is a low/high word pair, so 0xff, 0xff00 is 0xff0000ff, opaque blue.
        t.loadRecord(0, le(2, 0xff, 0xff00, 0xff, 0xff00));
        t.buildPalette(0, 1, 1, 0);
        t.setEnabled(true);
        Image image = blank(16, 16);
        Graphics g = image.getGraphics();
        t.drawSprite(g, 0, 0, 0, 0, 0, 0);
        // Frame 0 leaves no ink at its corner while the built palettes are on.
        assertEquals(WHITE, rgb(image, 15, 15));
        t.drawSprite(g, 1, 4, 2, 0, 0, 0);
        // Frame 1's box at (4, 2) covers x 0..7 and y 0..5, so (7, 5) is its last pixel.
        assertEquals(0xff, rgb(image, 7, 5));
        t.setEnabled(false);
        t.setModuleMap(0);
        t.drawSprite(g, 0, 0, 0, 0, 0, 0);
        assertEquals(0xff, rgb(image, 15, 15));
    }

    @Test
    public void ownColoursReplaceOnlyPaletteZero() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] head = le(2, 0, 0, 4, 4, -1, 0, 0, 4, 4, -1, 0,
                2, RED & 0xffff, RED >>> 16, GREEN & 0xffff, GREEN >>> 16, 0, 1);
        // after the font byte: frame 0 is blue, tile 0 has no own colour (alpha 0)
        byte[] own = le(1, 0xff, 0xff00, 1, 0x1234, 0);
        data.write(head, 0, head.length);
        data.write(0);
        data.write(own, 0, own.length);
        TileLayer t = new TileLayer();
        // The head's two frames are 4 x 4 boxes at the origin, so each draw below fills exactly
        // one 4 x 4 cell of the 12 x 8 image.
        t.load(data.toByteArray(), 0);
        Image image = blank(12, 8);
        Graphics g = image.getGraphics();
        t.drawSprite(g, 0, 0, 0, 0, 0, 0);
        t.drawSprite(g, 1, 4, 0, 0, 0, 0);
        t.drawTile(g, 0, 8, 0, 0);
        // Frame 0's own blue applied under palette 0 only; after this it is drawn in palette 1's
        // green.
        t.setColor(1);
        t.drawSprite(g, 0, 0, 4, 0, 0, 0);
        assertEquals(0xff, rgb(image, 0, 0));
        assertEquals(RED & WHITE, rgb(image, 4, 0));
        assertEquals(RED & WHITE, rgb(image, 8, 0));
        assertEquals(GREEN & WHITE, rgb(image, 0, 4));
    }

    @Test
    public void animationFramesHoldOrWrapPastTheEnd() {
        TileLayer t = sprite();
        assertEquals(2, t.getFrameCount(0));
        assertEquals(1, t.getFrameId(0, 0));
        assertEquals(2, t.getFrameDuration(0, 0));
        assertEquals(0, t.getFrameDuration(0, 1));
        assertEquals(-1, t.getOffsetY(0, 0));
        // Boxes are stored four values per frame, so index 7 is frame 1's height, 6.
        assertEquals(6, t.frameBoxes[1 * 4 + 3]);
        assertEquals(8, t.getSpriteWidth(1));
        assertEquals(1, t.mapTile(0, 0));
        // Animation 0 has two frames. Without looping, index 2 holds the last entry (frame id 0);
        // with looping, 2 % 2 = 0 gives the first entry's frame id 1.
        assertEquals(0, t.getFrameId(0, 2));
        t.setLooping(true);
        assertEquals(1, t.getFrameId(0, 2));
    }

    @Test
    public void textIsMeasuredAndWrappedWithTheHostFont() {
        TileLayer t = font();
        assertTrue(t.font != null && t.getLineHeight() == 15);
        Font f = Font.getDefaultFont();
        int a = f.charWidth('a'), b = f.charWidth('b'), c = f.charWidth('c');
        t.setCharSpacing(1);
        t.setSpaceWidth(7);
        t.measureText("ab c", null);
        // The expected width is the three glyph widths plus the space width 7, plus 3 from spacing
        // 1 across the four characters.
        assertEquals(a + b + 7 + c + 3, TileLayer.textWidth);
        t.setCharSpacing(0);
        int twoWords = 6 * a + 7;
        assertArrayEquals(new short[] {2, 0, 7, 8, 11}, t.layoutText("aaa aaa aaa", twoWords, false));
        assertArrayEquals(new short[] {2, 0, 2, 3, 5}, t.layoutText("ab\ncd", 999, false));
        assertArrayEquals(new short[] {2, 0, 3, 3, 6}, t.layoutText("aaaaaa", 3 * a, false));
        // a character the shared map gives no glyph is neither measured nor drawn
        short[] map = new short[128];
        map['b'] = -1;
        t.setGlyphMap(map);
        t.measureText("ab", null);
        // Spacing is 0 here, so only 'a' counts.
        assertEquals(a, TileLayer.textWidth);
    }

    @Test
    public void textLinesAreDrawnFromTheirLayoutAndVerticallyCentred() {
        TileLayer t = font();
        t.lineSpacing = 3;
        Image image = blank(60, 80);
        Graphics g = image.getGraphics();
        String s = "Hb\nHb\nHb";
        // only line 1, anchored at its top: rows 10 to 24
        t.drawText(g, s, t.layoutText(s, 60, false), 2, 10, 1, 1, Graphics.TOP | Graphics.LEFT, -1);
        int[] rows = inkRows(image);
        assertTrue(rows[0] >= 10 && rows[1] < 25);
        // lines 0 and 1: 15 + 3 + 15 rows from 40
        image = blank(60, 80);
        // The second line starts at 40 + 15 + 3 = 58, so a last ink row of at least 58 shows it
        // was drawn, and the block ends before row 73.
        t.drawText(image.getGraphics(), s, t.layoutText(s, 60, false), 2, 40, 0, 2, Graphics.TOP | Graphics.LEFT, -1);
        rows = inkRows(image);
        assertTrue(rows[0] >= 40 && rows[1] >= 58 && rows[1] < 73);
        image = blank(60, 80);
        // One 15-row line centred on y = 40 spans about 33..47, which the bounds allow with slack
        // for glyph ascent.
        t.drawText(image.getGraphics(), "Hb", 30, 40, Graphics.HCENTER | Graphics.VCENTER);
        rows = inkRows(image);
        assertTrue(rows[0] >= 33 && rows[0] < 40 && rows[1] > 40 && rows[1] < 48);
    }

    @Test
    public void pixelHelpersTransformAndHandOutSeparateBuffers() {
        int[] px = {1, 2, 3, 4, 5, 6};
        // The 3 x 2 source is rows {1,2,3} and {4,5,6}. Flag 1 reverses each row and flag 2 swaps
        // the rows. Only the first 6 entries are compared, since a returned buffer may be longer.
        assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, copy(TileLayer.transform(px, 3, 2, 1, null), 6));
        assertArrayEquals(new int[] {4, 5, 6, 1, 2, 3}, copy(TileLayer.transform(px, 3, 2, 2, null), 6));
        // bit 4: the 3 x 2 source turned a quarter into a 2 x 3 result
        int[] turned = TileLayer.transform(px, 2, 3, 4, null);
        assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, copy(turned, 6));
        // Even with no flags the result is a new array, not the input.
        int[] again = TileLayer.transform(turned, 2, 3, 0, null);
        assertNotSame(turned, again);
        int[] out = TileLayer.prepareBuffer(again, 2, 3);
        assertFalse(out == again || out == turned || out.length < 6);
        // A null request hands out the shared lineBuffer, which is at least 480 entries.
        assertTrue(TileLayer.getPixelBuffer(null) == TileLayer.lineBuffer && TileLayer.lineBuffer.length >= 480);
    }

    @Test
    public void overlayTilesBlendWithTheBackground() {
        TileLayer t = sprite();
        Image image = blank(16, 16);
        Graphics g = image.getGraphics();
        g.setColor(0x000080);
        g.fillRect(0, 0, 16, 16);
        t.drawBlended(g, 1, image, 2, 0, 0, 16, 16, 0);
        // The red tile over the 0x000080 background yields 0xff0080: the red comes from the tile
        // and the blue is kept from below.
        assertEquals(0xff0080, rgb(image, 15, 15));
    }

    /** MicroEmulator's drawRGB copies pixels without blending, so the drawn rows are recorded. */
    @Test
    public void translucentFramesAreDrawnAsAlphaRows() {
        final int[] seen = new int[2];
        Graphics recorder = new Graphics() {
            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
                // Each call overwrites seen[0] with the last pixel of a 16-wide alpha row, while
                // seen[1] adds up the rows drawn.
                seen[0] = alpha && w == 16 ? rgb[offset + 15] : 0;
                seen[1] += h;
            }
        };
        TileLayer t = sprite();
        t.setAlpha(128);
        t.drawSprite(recorder, 0, 0, 0, 0, 0, 0);
        // setAlpha(128) puts 0x80 in the alpha byte of the opaque red.
        assertEquals(0x80ff0000, seen[0]);
        assertEquals(16, seen[1]);
    }

    /** The points screen's stat bar: a stat of 20 (length 16 of 80) fills its share of the frame. */
    @Test
    public void statBarsFillTheirShareOfTheFrame() throws Exception {
        Image image = blank(240, 320);
        // drawStatusBar draws into this static Graphics, so the bar lands in the test image.
        CodecConfig.screenGraphics = image.getGraphics();
        // The method is private, so it is reached by reflection with its exact parameter types.
        java.lang.reflect.Method bar = CodecConfig.class.getDeclaredMethod("drawStatusBar",
                int.class, int.class, int.class, int.class, boolean.class);
        bar.setAccessible(true);
        bar.invoke(null, 33, 79, 80, 16, true);
        // Orange at x 34 and 34 + 21 lies inside the fill, and white at 34 + 23 lies past its end.
        assertEquals(0xff7b21, rgb(image, 34, 80));
        assertEquals(0xff7b21, rgb(image, 34 + 21, 89));
        assertEquals(WHITE, rgb(image, 34 + 23, 80));
    }

    private static int[] copy(int[] a, int n) {
        // Takes the first n entries so assertArrayEquals ignores extra buffer length; a shorter
        // array makes arraycopy throw.
        int[] c = new int[n];
        System.arraycopy(a, 0, c, 0, n);
        return c;
    }
}
