/*
 * Checks that Continue starts the level stored at save byte 9, after New Game was opened and
 * backed out of.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue plays the saved level (Back on the new-game question keeps the save). */
public class MenuContinueTest {

    @Test
    public void continuePlaysTheSavedLevel() {
        Emu.start();
        Emu.waitFor(() -> Emu.scene() == 1, 40000);
        ((byte[]) Emu.get("CodecConfig", "saveData"))[9] = 2;
        assertTrue(Emu.toMainMenu());
        Emu.openRow(14);
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(3, Emu.scene());
        Emu.openRow(13);
        assertEquals(2, Emu.getInt("CodecConfig", "levelNumber"));
        assertFalse(Emu.getBool("CodecConfig", "replaying"));
        assertEquals(Emu.label(103), Emu.get("CodecConfig", "statusText"));
        assertTrue(Emu.playFromIntro());
    }
}
