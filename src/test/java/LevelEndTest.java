import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level's end: the results, the next level, the points screen, and Continue after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {

    static int cc(String field) {
        return Emu.getInt("CodecConfig", field);
    }

    @BeforeClass
    public static void newGame() throws Exception {
        // the record store in files of a fresh home, so that it outlives the MIDlet
        File home = Files.createTempDirectory("game-home").toFile();
        System.setProperty("user.home", home.getPath());
        Emu.start("--rms", "file");
        assertTrue(Emu.toMainMenu());
        Emu.press('5');
        assertTrue(Emu.waitFor(() -> cc("screenState") == 14 && cc("gameState") == 0, 30000));
    }

    @Test
    public void a_resultsTallyUnlockAndSave() {
        // through the three pickups (56,168), (56,40), (264,168), then into the exit at (248,24)
        Emu.walkTo(56, 24);
        Emu.walkTo(56, 56);
        Emu.walkTo(264, 56);
        Emu.walkTo(264, 200);
        Emu.walkTo(264, 56);
        Emu.walkTo(248, 24);
        assertTrue("results", Emu.waitFor(() -> Emu.scene() == 12, 5000));
        assertTrue("3 pickups and the full collection bonus", Emu.waitFor(() -> "103".equals(Emu.text(2)), 10000));
        assertEquals("3/3", Emu.text(404));
        assertEquals("40 points and the bonus", 140, cc("pointsLeft"));
        assertEquals("next level unlocked and saved", 1, Emu.savedRecord()[9]);
        Emu.press('5');
        assertTrue(Emu.waitFor(() -> cc("levelNumber") == 1 && cc("screenState") == 14, 30000));
    }

    @Test
    public void b_pointsScreenSpendsPoints() {
        assertTrue(Emu.skipIntro());
        // the helper at (120, 24) opens the points screen
        Emu.walkTo(120, 24);
        assertTrue(Emu.waitFor(() -> cc("screenState") == 19, 5000));
        Emu.press('8');
        Emu.hold('6', 500);
        int raised = cc("powerB");
        assertTrue(raised > 0);
        assertEquals(140 - raised, cc("pointsLeft"));
        Emu.hold('4', 150);
        assertTrue("lowered with a refund", cc("powerB") < raised && cc("powerB") + cc("pointsLeft") == 140);
        Emu.press('5');
        // the record's snapshot: the points at 20, the second stat at 28 (big-endian ints)
        byte[] saved = Emu.savedRecord();
        assertEquals(cc("powerB"), saved[31] & 0xFF);
        assertEquals(cc("pointsLeft"), saved[23] & 0xFF);
        assertTrue("main menu", Emu.waitFor(() -> cc("screenState") == 6 && Emu.scene() == 3, 20000));
    }

    @Test
    public void c_continueAfterRestartPlaysTheSavedLevel() throws Exception {
        Emu.destroyApp();
        Emu.sleep(1000);
        Emu.start("--rms", "file");
        assertTrue(Emu.toMainMenu());
        Emu.openRow(13);
        assertTrue(Emu.playFromIntro());
        assertEquals(1, cc("levelNumber"));
    }
}
