/*
 * Loads a small level through the canvas's private script loader and plays it with no screen,
 * driving input through a key array the test owns. Before each test, loadLevel builds a 20 x 20
 * layer with one solid column and resets the shared statics. It then invokes loadScript on the
 * level words, which creates the actors the tests find by key. Each test then steps the game by
 * calling the actor update, the script commands or the cinematic methods directly, and checks the
 * fields they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** A small level loaded through the canvas's own record loader, played without a screen. */
public class Actor2Test {

    /**
     * Installed as CodecConfig.keyDown in loadLevel, so setting an entry to 1 holds that key for
     * every following update until the test clears it.
     */
    private byte[] keys = new byte[24];

    /** Little-endian 16-bit words, as the level archive stores them. */
    private static byte[] words(int[] w) {
        byte[] b = new byte[w.length * 2];
        for (int i = 0; i < w.length; i++) {
            // The cast keeps the low 8 bits, so 0xFFF5 becomes the bytes 0xF5 then 0xFF.
            b[2 * i] = (byte) w[i];
            b[2 * i + 1] = (byte) (w[i] >> 8);
        }
        return b;
    }

    /**
     * Player (key 1) at (40, 100); pickup (key 2, 30 points) at (40, 130); decoration (key 3);
     * the actor of game state 8 (kind -11 stored as 0xFFF5, key 4, list 0).
     */
    private static final int[] LEVEL = {
        5, 1, 40, 100, 8, 1, 0, 0xFFFF, 0, 0, 10, 16, 8,
        7, 2, 40, 130, 9, 1, 0, 0xFFFF, 0, 0, 1, 16, 16, 30,
        2, 3, 200, 200, 8, 1, 0, 0xFFFF, 0, 0, 0, 16, 16,
        0xFFF5, 4, 0, 0, 8, 0, 0, 0xFFFF, 0, 0, 0, 0, 0,
    };

    @Before
    public void loadLevel() throws Exception {
        // layer 1: 20 x 20 empty cells, column 8 (x 128 to 143) solid
        byte[] tiles = new byte[800];
        // 800 bytes give two per cell of the 400 cells, so -1 in both bytes fills every cell with
        // 0xFFFF.
        java.util.Arrays.fill(tiles, (byte) -1);
        byte[] attrs = new byte[400];
        for (int row = 0; row < 20; row++) {
            attrs[row * 20 + 8] = (byte) 0x80;
        }
        SoundEngine.initRenderer(240, 320, 16, 16);
        // The size bytes are little-endian words: 20 cells across and 20 down, each 16 pixels.
        SoundEngine.setLayerData(1, new byte[] {20, 0, 20, 0}, tiles, attrs, null, false, 16, 0, 0);
        // keyDown is private, so reflection replaces it with this test's array.
        Field f = CodecConfig.class.getDeclaredField("keyDown");
        f.setAccessible(true);
        f.set(null, keys);
        // These statics outlive a test, so each load starts from play state 0, 66 ms frames and no
        // player.
        CodecConfig.gameState = 0;
        CodecConfig.frameDelta = 66;
        CodecConfig.playerSprite = null;
        Actor2.initSpriteTables();
        Method load = CodecConfig.class.getDeclaredMethod("loadScript", byte[].class);
        load.setAccessible(true);
        load.invoke(null, words(LEVEL));
    }

    @Test
    public void playerStandsOnItsRecordAndWalksRightUntilTheWall() {
        Actor2 p = CodecConfig.playerSprite;
        assertEquals(Actor2.findByKey(1), p);
        // Positions carry 8 fraction bits: 40 << 8 is 10240, pixel 40.
        assertEquals(40 << 8, p.posX);
        assertEquals(100 << 8, p.posY);
        keys[4] = 1;
        Actor2.updateObjects();
        assertTrue(p.posX > 40 << 8);
        // 61 updates of 66 ms at 100 pixels a second cover about 400 pixels, far more than the 88
        // to the wall, so only the wall can stop the player.
        for (int i = 0; i < 60; i++) {
            Actor2.updateObjects();
        }
        // one step is 100 pixels a second for 66 ms: it halts less than a step before x 128
        assertTrue(p.posX >> 8 < 128 && p.posX >> 8 > 120);
        assertEquals(100 << 8, p.posY);
    }

    @Test
    public void walkingOntoAPickupCollectsIt() {
        int points = CodecConfig.playerHealth;
        assertEquals(1, CodecConfig.collectableTotal);
        keys[2] = 1;
        // pruneRemoved drops the collected pickup from the list, so findByKey(2) then returns
        // null.
        for (int i = 0; i < 10; i++) {
            Actor2.pruneRemoved();
            Actor2.updateObjects();
        }
        assertEquals(points + 30, CodecConfig.playerHealth);
        assertEquals(1, CodecConfig.collectedCount);
        assertNull(Actor2.findByKey(2));
    }

    @Test
    public void theResultsCountWhatTheLevelHolds() {
        // the results divide the score by altMaxScore outside the in-game levels
        assertEquals(1, CodecConfig.altMaxScore);
    }

    @Test
    public void gameState8FindsItsActorWhichHandsPlayBack() {
        CodecConfig.setGameState(8);
        Actor2.getRunner().update();
        assertEquals(0, CodecConfig.gameState);
    }

    @Test
    public void scriptCommandsReachTheActorByKey() {
        CodecConfig.runCommand(25, 3, 7, -1, -1);
        assertEquals(7, Actor2.findByKey(3).depth);
        CodecConfig.runCommand(24, 3, -1, -1, -1);
        Actor2.pruneRemoved();
        assertNull(Actor2.findByKey(3));
    }

    private static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = CodecConfig.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void scriptVariablesFeedComparisons() throws Exception {
        // The condition flag is private, so after these commands it is read by reflection.
        CodecConfig.runCommand(119, 2, 42, 5, -1);
        CodecConfig.runCommand(103, 0, -1, -1, -1);
        CodecConfig.runCommand(104, 5, 5, -1, -1);
        CodecConfig.runCommand(105, 2, 42, -1, -1);
        CodecConfig.runCommand(106, 0, -1, -1, -1);
        Field condition = CodecConfig.class.getDeclaredField("scriptCondition");
        condition.setAccessible(true);
        assertTrue(condition.getBoolean(null));
    }

    @Test
    public void aType3CinematicEntryRunsItsCommandsFromTheFirstKeyframe() throws Exception {
        // track 7 of one entry: type 3, flags 0, its 2-byte field, one keyframe at frame 0 whose
        // command 39 runs script command 25 (depth 9 for actor 3)
        byte[] cine = {1, 7, 0, 1, 3, 0, 0, 0, 1, 0, 0, 0, 1, 39, 25, 0, 3, 0, 9, 0};
        // The cinematic methods are private and are called by reflection: parse the bytes, start
        // track 7, then advance to frame 0.
        invoke("parseCinematics", new Class<?>[] {byte[].class}, cine);
        invoke("activateCinematic", new Class<?>[] {int.class, boolean.class}, 7, false);
        invoke("advanceScript", new Class<?>[] {int.class}, 0);
        assertEquals(9, Actor2.findByKey(3).depth);
    }

    @Test
    public void aVerticallyFlippedLayerCountsTileRowsFromTheBottom() {
        byte[] tiles = new byte[80];
        // With 2 bytes per cell, byte 78 is the low byte of cell 39, the last of the 40 rows,
        // which a flipped layer reports as row 0.
        tiles[78] = 7;
        SoundEngine.setLayerData(2, new byte[] {1, 0, 40, 0}, tiles, null, null, false, 32, 0, 0);
        assertEquals(7, SoundEngine.getTileAt(2, 0, 0));
        assertEquals(0, SoundEngine.getTileAt(2, 0, 39));
    }
}
