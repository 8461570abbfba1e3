import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game over a saved game: asked first, then the difficulty, the intro typed while the level loads, play. */
public class MenuNewGameTest {

    @Test
    public void newGameWipesProgressAndPlaysHardMode() {
        Emu.start();
        Emu.waitFor(() -> Emu.scene() == 1, 40000);
        byte[] config = (byte[]) Emu.get("CodecConfig", "saveData");
        config[7] = 3; // saved at level 3, hard mode open
        config[9] = 3;
        config[8] = 1;
        Emu.call("CodecConfig", "writeSave");
        assertTrue(Emu.toMainMenu());
        Emu.openRow(14);
        assertEquals(14, Emu.scene());
        Emu.press('5'); // the cursor starts on No
        assertEquals(3, Emu.scene());
        Emu.openRow(14);
        Emu.press('4');
        Emu.press('5');
        assertEquals(24, Emu.scene());
        byte[] saved = Emu.savedRecord();
        assertEquals(0, saved[9]);
        assertEquals(0, saved[7]);
        assertEquals(1, saved[8]);
        Emu.press('8');
        Emu.press('5');
        assertTrue("loading page", Emu.scene() >= 18 && Emu.scene() <= 22);
        assertEquals(1, Emu.savedRecord()[6]);
        assertEquals(Emu.label(101), Emu.get("CodecConfig", "statusText"));
        assertTrue(Emu.waitFor(() -> Emu.getInt("CodecConfig", "revealCount") > 0, 30000));
        assertTrue(Emu.playFromIntro());
        assertEquals(1, Emu.getInt("CodecConfig", "chosenDifficulty"));
    }
}
