/*
 * Cycles the sound mode from the options page and checks its label and cue. It then checks that
 * erasing progress asks first: No keeps save byte 7, and Yes clears it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: the sound mode cycles with its cue and label; erasing the progress asks first. */
public class MenuOptionsTest {

    private static String soundLabel(int mode) {
        // Wraps with % 4, so mode 4 shows the label of mode 0.
        return Emu.label(36) + ": " + Emu.label(((int[]) Emu.get("CodecConfig", "soundModeLabels"))[mode % 4]);
    }

    @Test
    public void soundModeCyclesAndEraseAsksFirst() {
        Emu.start();
        Emu.waitFor(() -> Emu.scene() == 1, 40000);
        ((byte[]) Emu.get("CodecConfig", "saveData"))[7] = 3;
        Emu.call("CodecConfig", "writeSave");
        assertTrue(Emu.toMainMenu());
        Emu.openRow(35);
        assertEquals(soundLabel(0), Emu.text(30));
        Emu.press('5');
        assertEquals(soundLabel(1), Emu.text(30));
        assertEquals(11, ((int[]) Emu.get("CodecConfig", "channelSound"))[0]); // the cue, on the music channel
        for (int mode = 2; mode <= 4; mode++) {
            Emu.press('5');
            assertEquals(soundLabel(mode), Emu.text(30));
            assertEquals(mode % 4, Emu.getInt("CodecConfig", "soundMode"));
        }
        Emu.press('8');
        Emu.press('5');
        assertEquals(7, Emu.scene());
        // The cursor starts on No, so '5' leaves the save as it was.
        Emu.press('5'); // No
        assertEquals(13, Emu.scene());
        assertEquals(3, Emu.savedRecord()[7]);
        Emu.press('8');
        Emu.press('5');
        // '4' moves the cursor to Yes before confirming.
        Emu.press('4');
        Emu.press('5');
        assertEquals(0, Emu.savedRecord()[7]);
        // Once the progress is erased, this entry's index is -1.
        assertEquals(-1, Emu.get(Emu.entry(6002), "index"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(3, Emu.scene());
    }
}
