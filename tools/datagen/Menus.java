/*
 * Turns each line of menus.txt into records appended to the current scene buffer, and writes the
 * 31 finished scenes as the numbered entries of archive "12". Each line after a scene line adds
 * records to that scene through item, label or the inline pane writer, and each shorthand expands
 * into a fixed group of those records. opts and opt turn option text into the maps the writers
 * read, and a missing key falls back to a default. keyStrip is per-scene state that each scene
 * line resets.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the 31 menu scenes, archive "12" (entry i = scene i), from menus.txt. A scene is its
 * records back to back, each a run of 16-bit little-endian words: type, id, x, y, the number of
 * words that follow, then the type's words as Player.loadScene reads them:
 *   300 pane  (4 more): ready, enabled, bitmap, animation
 *   301 item  (12 more): ready, enabled, bitmap, frame, index, action, 0, 0, 0, slot, colour, marked
 *   302 label (16 more): ready, enabled, width, height, message, font slot, colour, line spacing,
 *                        char spacing, alignment, action, 0, 0, 0, index, scroll
 * menus.txt says which records each scene holds and its shorthands (bg, title, button, left, right,
 * dialog); title and the soft-key captions also lay a strip (bitmap 3 frame 9 / 10) under their text.
 */
final class Menus {

    static final int SCENES = 31;

    static void build() throws IOException {
        List<DataGen.Out> scenes = new ArrayList<DataGen.Out>();
        DataGen.Out scene = null;
        // Set once a soft-key strip has been written in the current scene, so a left and a right
        // caption share one strip.
        boolean keyStrip = false;
        for (String[] l : DataGen.lines("menus.txt")) {
            Map<String, String> opt = new HashMap<String, String>();
            List<Integer> arg = new ArrayList<Integer>();
            // Tokens after the keyword are sorted three ways: name=value options (the name must be
            // at least one character), the bare flags off, idle and noback, and positional numbers
            // in their order.
            for (int i = 1; i < l.length; i++) {
                int eq = l[i].indexOf('=');
                if (eq > 0) opt.put(l[i].substring(0, eq), l[i].substring(eq + 1));
                else if (l[i].equals("off") || l[i].equals("idle") || l[i].equals("noback")) opt.put(l[i], "");
                else arg.add(DataGen.num(l[i]));
            }
            String kind = l[0];
            if (kind.equals("scene")) {
                // Scene numbers must run 0, 1, 2 and so on in file order, because the entry index
                // is the position in scenes; every other record writes into scene, so a scene line
                // has to come first.
                if (arg.get(0) != scenes.size()) throw new IOException("menus.txt: scene " + arg.get(0) + " out of order");
                scenes.add(scene = new DataGen.Out());
                keyStrip = false;
            } else if (kind.equals("item")) {
                item(scene, arg.get(0), arg.get(1), arg.get(2), arg.get(3), arg.get(4), opt);
            } else if (kind.equals("text")) {
                label(scene, arg.get(0), arg.get(1), arg.get(2), arg.get(3), arg.get(4), arg.get(5), opt);
            } else if (kind.equals("pane")) {
                scene.u16(300).u16(arg.get(0)).u16(arg.get(1)).u16(arg.get(2)).u16(4)
                        .u16(1).u16(opt.containsKey("off") ? 0 : 1).u16(arg.get(3)).u16(arg.get(4));
            } else if (kind.equals("bg")) {
                item(scene, 10, 0, 0, 3, 0, opt);
            } else if (kind.equals("title")) {
                // The title text sits at y 12 unless a second number is given, and the strip goes
                // 5 above it; for example, y 40 puts the strip at 35.
                int y = arg.size() > 1 ? arg.get(1) : 12;
                item(scene, 16, 0, y - 5, 3, 9, opt);
                label(scene, 11, 0, y, 240, 30, arg.get(0), opts("f=4"));
            } else if (kind.equals("button")) {
                int n = arg.get(0), y = arg.get(1);
                // The item gets a copy of the options carrying index n, the action and slot 30 +
                // n, which names the label written next. For example, button 2 100 with action 7
                // gives item 22 at (120, 100) with slot 32, and label 32 at (20, 86).
                Map<String, String> o = new HashMap<String, String>(opt);
                o.put("i", "" + n);
                o.put("a", "" + arg.get(3));
                o.put("s", "" + (30 + n));
                int id = opt.containsKey("id") ? DataGen.num(opt.get("id")) : 20 + n;
                item(scene, id, 120, y, 5, 0, o);
                // Removed after the copy, so the caption label gets no action and only the item
                // carries it.
                opt.remove("a");
                label(scene, 30 + n, 20, y - 14, 200, 28, arg.get(2), opt);
            } else if (kind.equals("left") || kind.equals("right")) {
                boolean left = kind.equals("left");
                // Strip item 17 at y 296 is written only before the first caption of the scene.
                if (!keyStrip) item(scene, 17, 0, 296, 3, 10, opts(""));
                keyStrip = true;
                int id = opt.containsKey("id") ? DataGen.num(opt.get("id")) : left ? 8 : 9;
                // Soft-key captions are forced to font 3; left ones are left-aligned at x 4 and
                // right ones right-aligned at x 126.
                opt.put("f", "3");
                opt.put("al", left ? "l" : "r");
                label(scene, id, left ? 4 : 126, 300, 110, 18, arg.get(0), opt);
            } else if (kind.equals("dialog")) {
                item(scene, 10, 0, 0, 3, 0, opts(""));
                item(scene, 11, 120, 150, 3, 1, opts(""));
                label(scene, 12, 20, 96, 200, 56, arg.get(0), opts(""));
                // Two buttons at fixed positions: index 0 and index 1 take the two given actions
                // and point at labels 30 and 31, which show messages 5 and 6.
                item(scene, 20, 70, 180, 5, 2, opts("i=0 a=" + arg.get(1) + " s=30"));
                item(scene, 21, 170, 180, 5, 2, opts("i=1 a=" + arg.get(2) + " s=31"));
                label(scene, 30, 25, 166, 90, 28, 5, opts(""));
                label(scene, 31, 125, 166, 90, 28, 6, opts(""));
                item(scene, 17, 0, 296, 3, 10, opts(""));
                label(scene, 8, 4, 300, 110, 18, 7, opts("f=3 al=l a=0"));
                // With noback the right soft-key caption is left out, while the strip and the left
                // caption stay.
                if (!opt.containsKey("noback")) label(scene, 9, 126, 300, 110, 18, 8, opts("f=3 al=r a=1"));
            } else {
                throw new IOException("menus.txt: unknown record " + kind);
            }
        }
        // More or fewer than 31 scenes fail the build, and so does an empty scene, so every
        // archive entry holds at least one record.
        if (scenes.size() != SCENES) throw new IOException("menus.txt: " + scenes.size() + " scenes, not " + SCENES);
        byte[][] entries = new byte[SCENES][];
        for (int i = 0; i < SCENES; i++) {
            entries[i] = scenes.get(i).toBytes();
            if (entries[i].length == 0) throw new IOException("menus.txt: scene " + i + " is empty");
        }
        DataGen.write("12", DataGen.archive(entries));
    }

    /** Options written the way menus.txt writes them, e.g. "i=0 a=19 s=30". */
    private static Map<String, String> opts(String s) {
        // Splits on single spaces and skips empty pieces, so opts("") gives an empty map; each
        // piece must contain '=', or substring throws.
        Map<String, String> o = new HashMap<String, String>();
        for (String p : s.split(" ")) {
            if (p.length() > 0) o.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        return o;
    }

    /**
     * Returns the option as a number, or dflt when the key is absent; item and label pass -1 for
     * an unset index, action and slot.
     */
    private static int opt(Map<String, String> o, String key, int dflt) {
        return o.containsKey(key) ? DataGen.num(o.get(key)) : dflt;
    }

    private static void item(DataGen.Out s, int id, int x, int y, int bitmap, int frame, Map<String, String> o) {
        // idle clears the ready word and off clears the enabled word; the colour and marked words
        // are always 0 here.
        s.u16(301).u16(id).u16(x).u16(y).u16(12)
                .u16(o.containsKey("idle") ? 0 : 1).u16(o.containsKey("off") ? 0 : 1).u16(bitmap).u16(frame)
                .u16(opt(o, "i", -1)).u16(opt(o, "a", -1)).u16(0).u16(0).u16(0)
                .u16(opt(o, "s", -1)).u16(0).u16(0);
    }

    private static void label(DataGen.Out s, int id, int x, int y, int w, int h, int msg, Map<String, String> o) {
        // The alignment word is 1 for l, 2 for r and 0 (centre) for anything else, including no al
        // option; line spacing is fixed at 2 and char spacing at 0.
        String al = o.containsKey("al") ? o.get("al") : "c";
        s.u16(302).u16(id).u16(x).u16(y).u16(16)
                .u16(o.containsKey("idle") ? 0 : 1).u16(o.containsKey("off") ? 0 : 1).u16(w).u16(h).u16(msg)
                .u16(opt(o, "f", 0)).u16(opt(o, "c", 0)).u16(2).u16(0).u16(al.equals("l") ? 1 : al.equals("r") ? 2 : 0)
                .u16(opt(o, "a", -1)).u16(0).u16(0).u16(0).u16(opt(o, "i", -1)).u16(opt(o, "sc", 0));
    }
}
