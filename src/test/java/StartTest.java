import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The start as a player sees it: splash and loading, the title, a key, the main menu. */
public class StartTest {

    private static int scene() {
        return Emu.getInt("Player", "sceneType");
    }

    /** The texts of the menu's entries, in list order. */
    static List<String> texts() {
        List<String> out = new ArrayList<String>();
        Object[] roots = (Object[]) Emu.get(Emu.get("CodecConfig", "menu"), "entries");
        for (Object e = roots[0]; e != null; e = ((Object[]) Emu.get(e, "next"))[0]) {
            Object text = Emu.get(e, "text");
            if (text != null) {
                out.add((String) text);
            }
        }
        return out;
    }

    @Test
    public void startLoadsThenTitleThenMainMenu() {
        Emu.start();
        // The loader runs in state 4, then the title sequence (state 2) asks about sound.
        assertTrue("sound question", Emu.waitFor(() -> scene() == 1, 40000));
        assertTrue("loader finished", Emu.getBool("CodecConfig", "loadDone"));
        Emu.press('5');
        assertTrue("title", Emu.waitFor(() -> scene() == 2, 30000));
        Emu.sleep(500);
        Emu.press('5');
        assertTrue("main menu", Emu.waitFor(() -> scene() == 3 && !Emu.getBool("Player", "firstRun"), 10000));
        assertEquals(6, Emu.getInt("CodecConfig", "screenState"));
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains(Emu.call("CodecConfig", "getLabel", 4)));
        assertTrue(texts.toString(), texts.contains(Emu.call("CodecConfig", "getLabel", 14)));
        // the string table read while an archive is open leaves that archive's next read in place
        Emu.call("CodecConfig", "setArchive", "/6");
        Emu.call("CodecConfig", "loadCompressed", 1);
        byte[] entry = (byte[]) Emu.call("CodecConfig", "loadCompressed", 28);
        Emu.call("CodecConfig", "loadCompressed", 1);
        Emu.set("CodecConfig", "soundData", null);
        Emu.call("CodecConfig", "loadStrings", "/0");
        assertArrayEquals(entry, (byte[]) Emu.call("CodecConfig", "loadCompressed", 28));
        Emu.call("CodecConfig", "closeArchive");
    }
}
