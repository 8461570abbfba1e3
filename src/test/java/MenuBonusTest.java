/*
 * Spends points on a bonus level column and checks that the purchase survives the MIDlet ending.
 * The test uses a file record store under a temporary user.home, so the second Emu.start reads the
 * record the first run wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/**
 * Bonus levels: a column is bought for 1500 points and saved; Exit ends the MIDlet and the next
 * start reads the purchase back (file record store in a temporary home).
 */
public class MenuBonusTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void aBoughtBonusLevelOutlivesARestart() {
        // user.home must be set before start, so that the record store files land in this test's
        // own folder.
        System.setProperty("user.home", home.getRoot().getPath());
        Emu.start("--rms", "file");
        Emu.waitFor(() -> Emu.scene() == 1, 40000);
        // Seeded after the first scene appears, so that the points are in place before the menu is
        // reached.
        Emu.set("CodecConfig", "pointsLeft", 2000);
        assertTrue(Emu.toMainMenu());
        Emu.openRow(29);
        assertEquals(Emu.label(85), Emu.text(309));
        assertTrue(Emu.shown(306)); // Locked
        assertEquals("1,500", Emu.text(304));
        // Moves to the second column, whose label differs.
        Emu.press('6');
        assertEquals(Emu.label(86), Emu.text(309));
        Emu.press('5');
        assertEquals(30, Emu.scene());
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(25, Emu.scene());
        Emu.press('5');
        Emu.press('4');
        // After paying, 2000 - 1500 leaves 500.
        Emu.press('5');
        assertFalse(Emu.shown(306));
        assertEquals("500", Emu.text(303));
        byte[] saved = Emu.savedRecord();
        // 500 is 0x01F4, so byte 52 is 1 and byte 53 is 0xF4.
        assertEquals(500, (saved[52] & 0xff) << 8 | saved[53] & 0xff); // pointsLeft, big-endian int at 50
        assertEquals(1, saved[61]); // the second column's flag at 58
        Emu.press(Emu.SOFT_RIGHT);
        Emu.openRow(44);
        assertEquals(6, Emu.scene());
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(3, Emu.scene());
        Emu.openRow(44);
        Emu.press('4');
        Emu.press('5');
        assertTrue("MIDlet ended", Emu.waitFor(
                () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftLEGO"), 10000));

        Emu.start("--rms", "file");
        assertTrue(Emu.waitFor(() -> Emu.scene() == 1, 40000));
        // Both values are read back from the saved record.
        assertEquals(1, Emu.getInt("CodecConfig", "level9Unlocked"));
        assertEquals(500, Emu.getInt("CodecConfig", "pointsLeft"));
    }
}
