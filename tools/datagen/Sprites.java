/*
 * Reads sprites.txt in one pass, gathering the lines of each sprite block until the next block
 * keyword or the end of the file closes it. It then packs the block with sprite and stores the
 * result under every entry number its range names. Record and charmap lines and the fixed tables
 * go straight into files, the shared archive-to-entry map that put fills. Names from def lines and
 * line groups from template lines are kept for later blocks, which read them through colour
 * lookups and use lines. After parsing, each archive is written in number order, with its entries
 * counted from 0.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the sprite, font and tileset archives "/1", "/2", "/4", "/6", "/7", "/8", "/9", "/10" and
 * "/11" from sprites.txt, whose header describes its lines. Each sprite becomes one raw entry in
 * TileLayer's format (see the comment at the top of TileLayer.java); entries no line writes are
 * left empty. Three entries are not sprites: "/1" 0 (the sine table), "/2" 0 (the font character
 * map, from the charmap line) and "/6" 7 (the objects table, Levels.objectTable()).
 */
final class Sprites {

    /** Entries by archive number, then by entry number. */
    private static final Map<Integer, TreeMap<Integer, byte[]>> files = new TreeMap<Integer, TreeMap<Integer, byte[]>>();

    static void build() throws IOException {
        Map<String, Integer> names = new HashMap<String, Integer>();
        Map<String, List<String[]>> templates = new HashMap<String, List<String[]>>();
        List<String[]> body = null;
        List<String[]> all = DataGen.lines("sprites.txt");
        // Runs one step past the last line with a made-up end line, so the final sprite block is
        // flushed too.
        for (int n = 0; n <= all.size(); n++) {
            String[] l = n < all.size() ? all.get(n) : new String[] {"end"};
            String k = l[0];
            // Each of these keywords ends the open block, but only a block that began with a
            // sprite line is packed, so template bodies are never written themselves. For example,
            // sprite 4 2-3 stores the same bytes as entries 2 and 3 of archive 4.
            if (k.equals("sprite") || k.equals("template") || k.equals("end") || k.equals("record")
                    || k.equals("charmap") || k.equals("def")) {
                if (body != null && body.size() > 0 && body.get(0)[0].equals("sprite")) {
                    String[] head = body.get(0);
                    byte[] data = sprite(body, names);
                    int[] ids = range(head[2]);
                    for (int e = ids[0]; e <= ids[1]; e++) {
                        put(DataGen.num(head[1]), e, data);
                    }
                }
                body = null;
            }
            if (k.equals("def")) {
                names.put(l[1], DataGen.num(l[2]));
            } else if (k.equals("template")) {
                // The template's lines collect here until the next closing keyword; use lines
                // later copy them, so a template has to come before its use.
                templates.put(l[1], body = new ArrayList<String[]>());
            } else if (k.equals("sprite")) {
                body = new ArrayList<String[]>();
                body.add(l);
            } else if (k.equals("use")) {
                body.addAll(templates.get(l[1]));
            } else if (k.equals("record")) {
                // For example, record 9 1 5 7 writes a count of 2 and then 5 and 7 as u32 values
                // into entry 1 of archive 9.
                DataGen.Out o = new DataGen.Out().u16(l.length - 3);
                for (int i = 3; i < l.length; i++) {
                    o.u32(colour(l[i], names));
                }
                put(DataGen.num(l[1]), DataGen.num(l[2]), o.toBytes());
            } else if (k.equals("charmap")) {
                put(DataGen.num(l[1]), DataGen.num(l[2]), DataGen.shortArray(charMap(l)));
            } else if (!k.equals("end")) {
                // Any other line joins the open sprite or template body, so it must follow one.
                body.add(l);
            }
        }
        // "/1": entry 0 is the canvas's sine table (sinLookup): sin of i/256 of a turn for i = 0 to
        // the quarter turn 64, scaled by 256; entry 1 is read and dropped by the canvas.
        int[] sine = new int[65];
        // For example, i = 32 is an eighth of a turn: 256 * sin(π/4) ≈ 181.02, stored as 181, and
        // i = 64 gives 256.
        for (int i = 0; i < sine.length; i++) {
            sine[i] = (int) Math.round(256 * Math.sin(Math.PI * 2 * i / 256));
        }
        // Written after parsing, so these replace anything sprites.txt put at the same entries.
        put(1, 0, DataGen.intArray(sine));
        put(1, 1, DataGen.intArray(new int[0]));
        put(6, 7, Levels.objectTable());
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> f : files.entrySet()) {
            List<DataGen.Entry> entries = new ArrayList<DataGen.Entry>();
            // Entries are numbered densely up to the highest one put, and a missing number becomes
            // a null entry.
            for (int e = 0; e <= f.getValue().lastKey(); e++) {
                byte[] data = f.getValue().get(e);
                entries.add(data == null ? null : new DataGen.Entry(0, data));
            }
            DataGen.write(String.valueOf(f.getKey()), DataGen.archive(entries));
        }
    }

    /**
     * A later put to the same archive and entry replaces the earlier bytes.
     */
    private static void put(int file, int entry, byte[] data) {
        if (!files.containsKey(file)) {
            files.put(file, new TreeMap<Integer, byte[]>());
        }
        files.get(file).put(entry, data);
    }

    /** One sprite entry from its lines (the first is its "sprite" line). */
    private static byte[] sprite(List<String[]> lines, Map<String, Integer> names) {
        List<Integer> palettes = new ArrayList<Integer>();
        List<int[]> maps = new ArrayList<int[]>();
        TreeMap<Integer, int[]> frames = new TreeMap<Integer, int[]>();
        TreeMap<Integer, String[]> anims = new TreeMap<Integer, String[]>();
        TreeMap<Integer, Integer> tiles = new TreeMap<Integer, Integer>();
        // The default animation for ids with no anim line is a single step showing the frame with
        // the anim's own id; a gap line replaces it.
        String[] gap = {"gap", "", "i"};
        int font = 0;
        for (String[] l : lines) {
            String k = l[0];
            if (k.equals("pal")) {
                for (int i = 1; i < l.length; i++) {
                    palettes.add(colour(l[i], names));
                }
            } else if (k.equals("map")) {
                int[] m = new int[l.length - 1];
                for (int i = 1; i < l.length; i++) {
                    m[i - 1] = colour(l[i], names);
                }
                maps.add(m);
            } else if (k.equals("font")) {
                font = DataGen.num(l[1]);
            } else if (k.equals("frame")) {
                int[] ids = range(l[1]);
                for (int f = ids[0]; f <= ids[1]; f++) {
                    // A frame row holds x, y, width, height, tile -1 (none) and an optional colour
                    // that defaults to 0; a range gives every frame in it the same row.
                    frames.put(f, new int[] {DataGen.num(l[2]), DataGen.num(l[3]), DataGen.num(l[4]),
                            DataGen.num(l[5]), -1, l.length > 6 ? colour(l[6], names) : 0});
                }
            } else if (k.equals("tiles")) {
                int[] ids = range(l[1]);
                for (int t = ids[0]; t <= ids[1]; t++) {
                    // Colours cycle through the listed ones: tiles 0-3 a b gives tiles 0 and 2
                    // colour a, and tiles 1 and 3 colour b. Each tile also becomes a 16 by 16
                    // frame under its own number, replacing any earlier frame of that id.
                    int c = colour(l[2 + (t - ids[0]) % (l.length - 2)], names);
                    tiles.put(t, c);
                    frames.put(t, new int[] {0, 0, 16, 16, t, c});
                }
            } else if (k.equals("anim")) {
                int[] ids = range(l[1]);
                for (int a = ids[0]; a <= ids[1]; a++) {
                    anims.put(a, l);
                }
            } else if (k.equals("gap")) {
                // laid out as an "anim" line: its steps from index 2
                gap = new String[l.length + 1];
                System.arraycopy(l, 1, gap, 2, l.length - 1);
            } else if (!k.equals("sprite")) {
                throw new IllegalArgumentException("sprites.txt: unknown line " + k);
            }
        }
        // Counts run to the highest id + 1, so unlisted ids in between are filled with defaults.
        int frameCount = frames.isEmpty() ? 0 : frames.lastKey() + 1;
        // There is at least one animation per frame: frames 0-5 with anims 0-2 give 6 animations,
        // and 3 to 5 use gap.
        int animCount = Math.max(frameCount, anims.isEmpty() ? 0 : anims.lastKey() + 1);
        int tileCount = tiles.isEmpty() ? 0 : tiles.lastKey() + 1;
        DataGen.Out o = new DataGen.Out().u16(frameCount);
        for (int f = 0; f < frameCount; f++) {
            // A missing frame is written as an empty rectangle with tile -1.
            int[] r = frames.containsKey(f) ? frames.get(f) : new int[] {0, 0, 0, 0, -1, 0};
            for (int i = 0; i < 5; i++) {
                o.u16(r[i]);
            }
        }
        o.u16(animCount);
        for (int a = 0; a < animCount; a++) {
            String[] l = anims.containsKey(a) ? anims.get(a) : gap;
            // The step count leaves out the keyword and range tokens.
            o.u16(l.length - 2);
            for (int i = 2; i < l.length; i++) {
                step(o, l[i], a);
            }
        }
        o.u16(palettes.size());
        for (int c : palettes) {
            o.u32(c);
        }
        o.u16(maps.size());
        for (int[] m : maps) {
            // Each map must give one colour per palette entry, in the same order.
            if (m.length != palettes.size()) {
                throw new IllegalArgumentException("sprites.txt: a map needs one colour per palette");
            }
            for (int c : m) {
                o.u32(c);
            }
        }
        // The tile count and the font byte come before the frame colours and the tile colours, and
        // each of those lists has its own count in front.
        o.u16(tileCount).u8(font);
        o.u16(frameCount);
        for (int f = 0; f < frameCount; f++) {
            o.u32(frames.containsKey(f) ? frames.get(f)[5] : 0);
        }
        o.u16(tileCount);
        for (int t = 0; t < tileCount; t++) {
            o.u32(tiles.containsKey(t) ? tiles.get(t) : 0);
        }
        return o.toBytes();
    }

    /** An animation step FRAME[:UNITS][@DX,DY]; FRAME "i" or "i+K" / "i-K" is anim's own id (+K). */
    private static void step(DataGen.Out o, String s, int anim) {
        // For example, 3:2@1,-4 gives frame 3, 2 units and offset (1, -4); with no colon the units
        // are 0, and with no @ the offset is 0,0.
        int at = s.indexOf('@');
        String offset = at < 0 ? "0,0" : s.substring(at + 1);
        String fd = at < 0 ? s : s.substring(0, at);
        int colon = fd.indexOf(':');
        String f = colon < 0 ? fd : fd.substring(0, colon);
        // For anim 5, i gives 5, i+2 gives 7 and i-1 gives 4; the plus sign is stripped before
        // parseInt, and a minus is kept as the sign.
        int frame = f.startsWith("i") ? anim + (f.length() > 1 ? Integer.parseInt(f.substring(1).replace("+", "")) : 0)
                : DataGen.num(f);
        o.u16(frame).u16(colon < 0 ? 0 : DataGen.num(fd.substring(colon + 1)));
        String[] xy = offset.split(",");
        o.u16(DataGen.num(xy[0])).u16(DataGen.num(xy[1]));
    }

    /** "N" or "A-B" as {first, last}. */
    private static int[] range(String s) {
        // Searching from index 1 skips a leading minus, so -3 is a single number and -3--1 gives
        // {-3, -1}.
        int dash = s.indexOf('-', 1);
        return dash < 0 ? new int[] {DataGen.num(s), DataGen.num(s)}
                : new int[] {DataGen.num(s.substring(0, dash)), DataGen.num(s.substring(dash + 1))};
    }

    private static int colour(String s, Map<String, Integer> names) {
        // A def name takes precedence over reading the token as a number.
        return names.containsKey(s) ? names.get(s) : DataGen.num(s);
    }

    /**
     * The font character map: map[c] is the glyph number of character c (numbered in the order of
     * the listed ranges), -1 where c has no glyph; it is as long as the largest character + 1.
     */
    private static short[] charMap(String[] l) {
        // last starts at 0, so the map always has at least one slot.
        int last = 0;
        for (int i = 3; i < l.length; i++) {
            last = Math.max(last, range(l[i])[1]);
        }
        short[] map = new short[last + 1];
        java.util.Arrays.fill(map, (short) -1);
        short glyph = 0;
        // Glyphs are numbered across the ranges in listed order: charmap 2 0 32-34 65 maps 32, 33
        // and 34 to 0, 1 and 2, and 65 to 3, in a map 66 long. A character listed in two ranges
        // keeps the later number.
        for (int i = 3; i < l.length; i++) {
            int[] r = range(l[i]);
            for (int c = r[0]; c <= r[1]; c++) {
                map[c] = glyph++;
            }
        }
        return map;
    }
}
