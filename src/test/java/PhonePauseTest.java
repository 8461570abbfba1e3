/*
 * Pauses the MIDlet from outside during level 3 and resumes it. The test checks that the frame
 * counter and music stop, that the loop restarts into the pause menu, and that leaving that menu
 * restarts the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The phone pauses the MIDlet in play: the loop and the music stop; on resume the pause menu waits. */
public class PhonePauseTest {

    static int frame() {
        return Emu.getInt("CodecConfig", "animFrame");
    }

    static boolean musicPlays() {
        // Music counts as playing when player 0 is in state 2 with sound 1 loaded.
        return ((int[]) Emu.get("SoundEngine", "playerStates"))[0] == 2 && ((int[]) Emu.get("SoundEngine", "playerSoundIds"))[0] == 1;
    }

    @Test
    public void pauseAndResumeStopAndRestartLoopAndMusic() throws Exception {
        Emu.start();
        assertTrue(Emu.toMainMenu());
        // level 3 loops its music
        assertTrue(Emu.toLevel(3));
        assertTrue("intro skipped", Emu.skipIntro());
        assertTrue(Emu.waitFor(PhonePauseTest::musicPlays, 3000));
        Emu.pauseApp();
        assertTrue(Emu.getBool("CodecConfig", "suspended"));
        int frame = frame();
        Emu.sleep(600);
        // The frame counter is unchanged after 600 ms, so the loop has stopped.
        assertEquals("loop stopped", frame, frame());
        assertTrue("music stopped", Emu.waitFor(() -> !musicPlays(), 1000));
        Emu.resumeApp();
        assertTrue("loop runs", Emu.waitFor(() -> frame() > frame + 3, 2000));
        // Resuming shows the pause menu rather than going straight back to play.
        assertTrue("pause menu", Emu.waitFor(() -> Emu.scene() == 4 && Emu.getBool("CodecConfig", "playPaused"), 2000));
        Emu.press('5');
        // The music starts again only after '5' leaves the pause menu.
        assertTrue("music again", Emu.waitFor(PhonePauseTest::musicPlays, 3000));
    }
}
