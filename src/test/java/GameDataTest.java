/*
 * Reads the packed resource archives from the classpath and checks that they hold what the game
 * code asks of them. Sprite entries are loaded into TileLayer and probed for animations, frames,
 * palettes and fonts. Sound entries are parsed with the JDK's MIDI and sampled-audio readers,
 * chosen by a MIME table. The helpers entry and le decode an archive's little-endian offset table,
 * and sprite and has build on them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generated sprite and sound archives (src/main/resources, tools/datagen) give the canvas,
 * Actor2 and the sound player what they ask for.
 */
public class GameDataTest {

    @BeforeClass
    public static void device() throws Exception {
        // Shares TileLayerTest's one-time setup instead of repeating it.
        TileLayerTest.device();
    }

    /** Entry e of the one-part archive "/name" (without its flag byte); [0] is the flag. */
    private static byte[][] entry(String name, int e) throws Exception {
        InputStream in = GameDataTest.class.getResourceAsStream("/" + name);
        byte[] all = new byte[in.available()];
        new DataInputStream(in).readFully(all);
        // Entry e starts at the offset stored at 6 + 4e and ends where entry e + 1 starts, at 10 +
        // 4e; for e = 2 these are bytes 14 and 18. Its first byte is the flag, so the data is end
        // - at - 1 bytes long.
        int at = le(all, 6 + 4 * e, 4), end = le(all, 10 + 4 * e, 4);
        byte[] data = new byte[end - at - 1];
        System.arraycopy(all, at + 1, data, 0, data.length);
        return new byte[][] {{all[at]}, data};
    }

    private static int le(byte[] b, int at, int n) {
        int v = 0;
        // Walks the bytes from the highest address down, so the byte at 'at' ends up lowest: 0x34
        // 0x12 with n = 2 gives 0x1234. The 0xff mask stops a negative byte from filling the high
        // bits with ones.
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[at + i] & 0xff;
        }
        return v;
    }

    private static TileLayer sprite(String name, int e) throws Exception {
        TileLayer t = new TileLayer();
        t.load(entry(name, e)[1], 0);
        return t;
    }

    /** Every animation listed exists and every frame listed is a box. */
    private static void has(TileLayer t, int[] anims, int[] frames) {
        for (int a : anims) {
            assertTrue("animation " + a, t.getFrameCount(a) > 0 && t.getFrameId(a, 0) >= 0);
        }
        for (int f : frames) {
            // The fourth of the frame's four frameBoxes entries must also be above zero.
            assertTrue("frame " + f, t.getSpriteWidth(f) > 0 && t.frameBoxes[f * 4 + 3] > 0);
        }
    }

    @Test
    public void spritesHoldTheFramesAndAnimationsTheirCallersUse() throws Exception {
        has(sprite("6", 13), new int[] {10, 11, 15, 20},
                new int[] {60, 61, 85, 86, 87, 122, 132, 133, 134, 135, 136, 147, 163, 164, 165, 171, 172});
        has(sprite("6", 4), new int[] {0, 5, 9, 21, 30, 32, 41}, new int[0]);
        has(sprite("6", 0), new int[] {29}, new int[0]);
        has(sprite("6", 22), new int[] {0, 1, 2}, new int[] {9});
        has(sprite("6", 8), new int[] {0, 1}, new int[] {1});
        has(sprite("6", 12), new int[0], new int[] {3, 4, 9});
        has(sprite("6", 9), new int[0], new int[] {2});
        has(sprite("6", 28), new int[0], new int[] {1, 14});
        has(sprite("4", 1), new int[] {0, 2}, new int[] {0});
        has(sprite("8", 52), new int[] {13, 14, 15}, new int[0]);
        has(sprite("8", 2), new int[] {5}, new int[] {0});
        has(sprite("8", 129), new int[] {0, 186}, new int[] {0});
        for (int e : new int[] {0, 1, 7}) {
            has(sprite("7", e), new int[] {0}, new int[] {0});
        }
        for (int e = 0; e < 2; e++) {
            TileLayer hero = sprite("9", e);
            has(hero, new int[] {1, 2, 3, 4, 23, 146, 147, 222, 223, 271, 272, 283, 284, 291, 292}, new int[0]);
            // dying and attacking play once: their frames must run out
            assertTrue(hero.getFrameDuration(222, hero.getFrameCount(222) - 1) > 0);
            assertTrue(hero.getFrameDuration(3, hero.getFrameCount(3) - 1) > 0);
            // Loads entry 7 + e of archive "10" + e as record 8 + e, so the two heroes use
            // separate record slots.
            hero.loadRecord(8 + e, entry(String.valueOf(10 + e), 7 + e)[1]);
            hero.setModuleMap(8 + e);
        }
        // createWidget builds one palette per bit of its mask
        sprite("6", 6).buildPalette(7, 0, -1, -1);
        sprite("6", 20).buildPalette(1, 0, -1, -1);
        for (int e : new int[] {1, 4, 5, 6}) {
            TileLayer font = sprite("2", e);
            assertTrue(font.font != null && font.lineHeight > 0);
            font.setColor(2);
            // Anchor 20 is MIDP's TOP | LEFT (16 | 4). Drawing one character into a throwaway 8 by
            // 8 image checks that the font renders without throwing.
            font.drawText(javax.microedition.lcdui.Image.createImage(8, 8).getGraphics(), "a", 0, 0, 20);
        }
        assertEquals(15, sprite("2", 5).getLineHeight());
        byte[] sine = entry("1", 0)[1];
        // The entry holds a 16-bit count at offset 1 and 4-byte values from offset 3, so value 64
        // sits at 3 + 256 = 259.
        assertEquals(65, le(sine, 1, 2));
        assertEquals(256, le(sine, 3 + 4 * 64, 4));
    }

    @Test
    public void soundsParseAsTheirMimeTypes() throws Exception {
        InputStream in = GameDataTest.class.getResourceAsStream("/0");
        // Resource "/0" is a count byte followed by that many length-prefixed UTF-8 strings. A
        // sound entry's flag byte is an index into this list.
        String[] mime = new String[in.read()];
        for (int i = 0; i < mime.length; i++) {
            byte[] b = new byte[in.read()];
            in.read(b);
            mime[i] = new String(b, "UTF-8");
        }
        for (int s = 0; s < 45; s++) {
            byte[][] e = entry("3", s);
            ByteArrayInputStream data = new ByteArrayInputStream(e[1]);
            if (mime[e[0][0]].equals("audio/midi")) {
                assertTrue(MidiSystem.getSequence(data).getTickLength() > 0);
            } else {
                assertEquals("audio/x-wav", mime[e[0][0]]);
                assertTrue(AudioSystem.getAudioInputStream(data).getFrameLength() > 0);
            }
        }
    }
}
