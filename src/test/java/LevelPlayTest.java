/*
 * Plays a new game's first level through the Emu key and reflection helpers. The tests run in name
 * order (a_, b_, c_) against the one MIDlet started in newGame, and each test continues from where
 * the previous one left the level. Positions are compared after a shift of 8, so pixel 56 is 56 <<
 * 8 and a 50-pixel step is 12800.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game's first level played with the keys: its intro, the walk, a pickup, the enemy, the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {

    static int cc(String field) {
        return Emu.getInt("CodecConfig", field);
    }

    static int cameraX() {
        // Reads entry 13 of row 1 of the sound engine's layer table, which moves with the view as
        // the player walks.
        return ((int[][]) Emu.get("SoundEngine", "layerAttributes"))[1][13];
    }

    /** The level's enemy (key 5), null once beaten. */
    static Object enemy() {
        // Looked up again on each call, because the actor disappears from the lookup once beaten.
        return Emu.call("Actor2", "findByKey", 5);
    }

    @BeforeClass
    public static void newGame() {
        Emu.start();
        assertTrue(Emu.toMainMenu());
        Emu.press('5');
        // Waits for the level screen in game state 2, the intro.
        assertTrue("intro", Emu.waitFor(() -> cc("screenState") == 14 && cc("gameState") == 2, 30000));
    }

    @Test
    public void a_introCinematicRunsUntilSkipped() {
        // Both values are taken before the pause so that the pause can show motion.
        int camera = cameraX(), enemyX = (Integer) Emu.get(enemy(), "posX");
        Emu.sleep(700);
        assertTrue((Boolean) Emu.get(Emu.get("CodecConfig", "playerSprite"), "hidden"));
        assertTrue("camera glides", cameraX() != camera);
        assertTrue("enemy walks", (Integer) Emu.get(enemy(), "posX") > enemyX);
        Emu.press(Emu.SOFT_LEFT);
        // A single soft-left press ends state 2 at once rather than when the intro ends on its
        // own.
        assertTrue("skipped long before the track's end", cc("gameState") != 2);
        assertTrue(Emu.waitFor(() -> cc("gameState") == 0, 1000));
        assertFalse((Boolean) Emu.get(Emu.get("CodecConfig", "playerSprite"), "hidden"));
    }

    @Test
    public void b_playerWalksCollectsAndBeatsTheEnemy() {
        Emu.hold(Emu.LEFT, 500);
        assertTrue("the crate left of the start stops it", Emu.player("posX") >> 8 >= 32);
        int x = Emu.player("posX"), camera = cameraX(), page = cc("backdropX");
        Emu.hold(Emu.RIGHT, 1000);
        assertTrue(Emu.player("posX") > x + (50 << 8));
        assertTrue("camera follows", cameraX() > camera);
        // The backdrop must move, but by less than the camera over the same walk.
        assertTrue("back page at a slower rate", cc("backdropX") > page && cc("backdropX") - page < cameraX() - camera);
        x = Emu.player("posX");
        Emu.hold('1', 400);
        // Holding '1' must leave x where it was, so that key does not move the player left.
        assertEquals("1 is no left key", x, Emu.player("posX"));
        Emu.hold(Emu.UP, 1500);
        int y = Emu.player("posY");
        Emu.hold(Emu.UP, 400);
        assertEquals("the wall above stops it", y, Emu.player("posY"));
        Emu.walkTo(56, 150);
        assertEquals("pickup points", 10, cc("playerHealth"));
        assertEquals(1, cc("collectedCount"));
        Emu.walkTo(56, 104);
        // the skipped intro left the enemy on its walk along this row, right of the player
        int ex = ((Integer) Emu.get(enemy(), "posX") >> 8) - 30;
        Emu.walkTo(ex, 104);
        Emu.hold(Emu.RIGHT, 150);
        Emu.press('5');
        // One hit leaves the enemy at 1 health; the second, after the contact check, removes it.
        assertEquals(1, Emu.get(enemy(), "health"));
        Emu.hold(Emu.RIGHT, 300);
        assertTrue("contact hurts", Emu.player("health") < Emu.player("maxHealth"));
        Emu.walkTo(ex, 104);
        Emu.hold(Emu.RIGHT, 150);
        int score = cc("currentScore");
        Emu.press('5');
        assertNull("beaten", enemy());
        assertEquals(score + 1, cc("currentScore"));
    }

    @Test
    public void c_pauseMenuStopsPlayRestartsAndQuits() {
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(4, Emu.scene());
        int x = Emu.player("posX"), sound = cc("soundMode");
        Emu.hold(Emu.LEFT, 500);
        assertEquals("paused", x, Emu.player("posX"));
        // Two steps down reach the sound row, and '5' toggles the sound mode in place.
        Emu.press('8');
        Emu.press('8');
        Emu.press('5');
        assertTrue("sound mode", cc("soundMode") != sound);
        // Two steps back up reach the resume row.
        Emu.press('2');
        Emu.press('2');
        Emu.press('5');
        assertFalse("resumed", Emu.getBool("CodecConfig", "playPaused"));
        Emu.hold(Emu.LEFT, 300);
        assertTrue(Emu.player("posX") < x);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.press('8');
        Emu.press('5');
        // '4' moves the confirmation cursor off its default before '5' accepts.
        Emu.press('4');
        Emu.press('5');
        assertTrue("restarted", Emu.waitFor(() -> cc("screenState") == 14 && cc("gameState") == 2, 20000));
        // A restart puts the player back at x 56 and replays the intro.
        assertEquals("back at the start", 56, Emu.player("posX") >> 8);
        assertTrue(Emu.skipIntro());
        Emu.press(Emu.SOFT_RIGHT);
        // Four steps down from the top row reach the quit entry, which opens scene 10.
        for (int i = 0; i < 4; i++) {
            Emu.press('8');
        }
        Emu.press('5');
        assertEquals(10, Emu.scene());
        Emu.press('4');
        Emu.press('5');
        assertTrue("main menu", Emu.waitFor(() -> cc("screenState") == 6 && Emu.scene() == 3, 20000));
        // Quitting clears the level's actor bucket.
        assertNull("level torn down", ((Object[]) Emu.get("Actor2", "actorBuckets"))[1]);
    }
}
