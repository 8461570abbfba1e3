/*
 * Checks that a level picked from the Levels list plays as a replay and leaves the saved progress
 * unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels: finished levels can be picked, the rest are locked; a pick plays alone and leaves the save. */
public class MenuLevelsTest {

    @Test
    public void aFinishedLevelIsReplayedAlone() {
        Emu.start();
        Emu.waitFor(() -> Emu.scene() == 1, 40000);
        ((byte[]) Emu.get("CodecConfig", "saveData"))[7] = 3;
        assertTrue(Emu.toMainMenu());
        Emu.openRow(16);
        assertEquals(8, Emu.scene());
        assertEquals(2, Emu.get(Emu.entry(42), "index"));
        // The following entry has index -1, which marks a locked level.
        assertEquals(-1, Emu.get(Emu.entry(43), "index"));
        Emu.press('8');
        Emu.press('8');
        Emu.press('5');
        assertEquals(23, Emu.scene());
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(8, Emu.scene());
        Emu.press('8');
        Emu.press('8');
        Emu.press('5');
        Emu.press('5');
        assertEquals(2, Emu.getInt("CodecConfig", "levelNumber"));
        assertTrue(Emu.getBool("CodecConfig", "replaying"));
        assertTrue(Emu.playFromIntro());
        // A replay does not write its level into save byte 9.
        assertEquals(0, Emu.savedRecord()[9]);
    }
}
