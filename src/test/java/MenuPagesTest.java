/*
 * Opens help, about and More games from the main menu in turn. It checks the page counter and
 * arrow on help, the version and scrolling on about, and the save flag and hidden entry after More
 * games.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pages the main menu opens: help, about, and the promotion service's "More games". */
public class MenuPagesTest {

    @Test
    public void helpAboutAndMoreGames() {
        Emu.start();
        assertTrue(Emu.toMainMenu());
        Emu.openRow(39);
        assertEquals(16, Emu.scene());
        assertEquals("1/29", Emu.text(1006));
        // The arrow at 1001 is hidden on page 1 and shown from page 2 on.
        assertFalse(Emu.shown(1001));
        Emu.press('6');
        assertEquals("2/29", Emu.text(1006));
        assertEquals(Emu.label(52), Emu.text(1003));
        assertTrue(Emu.shown(1001));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(3, Emu.scene());

        Emu.openRow(40);
        assertEquals(15, Emu.scene());
        assertTrue(Emu.waitFor(() -> Emu.getInt("CodecConfig", "scrollTextState") == 2, 2000));
        // Label 42 has its %s0 placeholder replaced by the version.
        assertEquals(Emu.label(42).replace("%s0", "1.0.0"), Emu.get("CodecConfig", "statusText"));
        int y = Emu.getInt("CodecConfig", "scrollTextY");
        assertTrue("scrolls", Emu.waitFor(() -> Emu.getInt("CodecConfig", "scrollTextY") < y, 2000));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(3, Emu.scene());
        assertFalse(Emu.getBool("CodecConfig", "introActive"));

        assertTrue(Emu.shown(3001));
        Emu.openRow(43);
        assertEquals(27, Emu.getInt("CodecConfig", "screenState"));
        // Opening More games sets save byte 38. On return, entry 3001 is no longer shown.
        assertEquals(1, Emu.savedRecord()[38]);
        Emu.press(Emu.SOFT_RIGHT);
        assertTrue(Emu.waitFor(() -> Emu.getInt("CodecConfig", "screenState") == 6, 2000));
        assertEquals(3, Emu.scene());
        assertFalse(Emu.shown(3001));
    }
}
