import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player standing on the enemy loses health until it dies, and the game goes back to the main menu. */
public class DeathTest {

    @Test
    public void deathEndsTheGame() {
        Emu.start();
        assertTrue(Emu.toMainMenu());
        Emu.press('5');
        assertTrue(Emu.waitFor(() -> Emu.getInt("CodecConfig", "gameState") == 0 && Emu.getInt("CodecConfig", "screenState") == 14, 30000));
        // the intro has walked the enemy to the right end of its row
        Emu.walkTo(56, 104);
        Emu.walkTo(232, 104);
        assertTrue("hurt", Emu.waitFor(() -> Emu.player("health") < Emu.player("maxHealth") - 1, 3000));
        assertTrue("dead", Emu.waitFor(() -> Emu.player("health") == 0, 5000));
        assertTrue("main menu", Emu.waitFor(() -> Emu.getInt("CodecConfig", "screenState") == 6 && Emu.scene() == 3, 20000));
        assertEquals(0, Emu.getInt("CodecConfig", "gameState"));
    }
}
