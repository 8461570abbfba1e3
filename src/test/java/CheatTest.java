/*
 * Types each cheat code on the keypad of the running game and checks the static field that code
 * sets. The codes share one session and run in order. One code runs while the intro cinematic
 * plays, then the others run in play. Later steps rely on earlier ones, from reaching the
 * level-complete scene to going back to play for the last code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The canvas's key-sequence cheats, typed on the keypad: A in a cinematic, B to J in play. */
public class CheatTest {

    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            Emu.press(c);
        }
    }

    static boolean cc(String field) {
        return Emu.getBool("CodecConfig", field);
    }

    /**
     * Play means screen state 14 with game state 0, given up to 30 seconds.
     */
    static boolean playing() {
        return Emu.waitFor(() -> Emu.getInt("CodecConfig", "screenState") == 14 && Emu.getInt("CodecConfig", "gameState") == 0, 30000);
    }

    @Test
    public void cheatsDoWhatTheySet() {
        Emu.start();
        assertTrue(Emu.toMainMenu());
        Emu.press('5');
        // Game state 2 is the intro cinematic, where the first code is typed.
        assertTrue(Emu.waitFor(() -> Emu.getInt("CodecConfig", "gameState") == 2, 30000));
        type("197933");
        assertTrue("A: every level open", cc("allLevelsOpen"));
        assertTrue(playing());
        type("663448");
        assertTrue("D: no damage", Emu.getBool("Actor2", "cheat"));
        type("11311");
        assertEquals("E: the enemy struck", 1, Emu.getInt("CodecConfig", "currentScore"));
        type("769372");
        assertEquals("C then 2", 2000, Emu.getInt("Actor2", "bonus"));
        assertEquals(200, Emu.getInt("CodecConfig", "coinsTotal"));
        type("1982");
        assertEquals("G: frame rate shown", 1, Emu.getInt("CodecConfig", "debugLevel"));
        type("1379#");
        assertTrue("H: free camera", cc("freeCamera"));
        // The overlay stays off until '#' ends the code.
        type("0622");
        assertFalse(cc("debugOverlay"));
        type("#");
        assertTrue("I: count shown", cc("debugOverlay"));
        type("1870");
        assertTrue("F", cc("cheatToggleF"));
        type("3379#");
        assertEquals("J: level complete", 12, Emu.scene());
        // From the level-complete scene, 5 goes back to play for the last code.
        Emu.press('5');
        assertTrue(playing());
        type("232848");
        assertTrue("B: to the end", Emu.waitFor(() -> Emu.getInt("CodecConfig", "screenState") == 27, 20000));
    }
}
