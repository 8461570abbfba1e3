import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The last level's exit: results, the ending text, the more-games page, the promotion screen, the main menu. */
public class EndingTest {

    @Test
    public void lastLevelLeadsToTheEnding() {
        Emu.start();
        assertTrue(Emu.toMainMenu());
        assertTrue(Emu.toLevel(7));
        assertTrue("intro skipped", Emu.skipIntro());
        // the exit is straight up from the start
        Emu.hold(Emu.UP, 3500);
        assertTrue("results", Emu.waitFor(() -> Emu.scene() == 12, 5000));
        Emu.press('5');
        assertEquals(27, Emu.scene());
        assertEquals(Emu.label(100), Emu.text(11));
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(26, Emu.scene());
        Emu.press('5');
        assertTrue(Emu.waitFor(() -> Emu.getInt("CodecConfig", "screenState") == 27, 20000));
        Emu.press(Emu.SOFT_RIGHT);
        assertTrue("main menu", Emu.waitFor(() -> Emu.getInt("CodecConfig", "screenState") == 6 && Emu.scene() == 3, 20000));
    }
}
