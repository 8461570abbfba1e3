import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the level archives "13".."24" (CodecConfig.levelResources, one per levelNumber 0..11) and
 * the object table (entry 7 of "6", CodecConfig.loadObjects) from levels.txt.
 *
 * Level archive entries: 0-2 the main layer (layer 1), 3 the actor records (Actor2's format),
 * 4 the cinematic script, 5-7 the back layer (levels with one), 8-10 layer 3 (the in-game levels
 * 3 and 6). A layer is three entries: s16 width, s16 height; u16 tile per cell (0xFFFF empty);
 * u8 attribute per cell (0x80 solid).
 */
final class Levels {

    /**
     * Main layer cells: '=' wall (tile 0), 'o' crate (tile 1), '~' water (tile 32) and '_' a gap
     * (empty cell: the back layer shows) are solid, ':' path (tile 40); '.' and the letters are
     * ground (tiles 2 and 3 on alternate cells).
     */
    private static final String CELLS = "=o~_:";
    private static final int[] CELL_TILES = {0, 1, 32, 0xFFFF, 40};

    static void build() throws IOException {
        Map<Integer, Level> levels = new HashMap<Integer, Level>();
        Level lv = null;
        for (String[] t : DataGen.lines("levels.txt")) {
            if (t[0].equals("level")) {
                levels.put(DataGen.num(t[1]), lv = new Level());
            } else if (lv != null && !t[0].equals("template")) {
                lv.add(t);
            }
        }
        for (Map.Entry<Integer, Level> e : levels.entrySet()) {
            DataGen.write(String.valueOf(13 + e.getKey()), e.getValue().archive());
        }
    }

    /** The object table: the actor templates (list 5) that spawners and cinematics copy. */
    static byte[] objectTable() {
        try {
            DataGen.Out o = new DataGen.Out();
            for (String[] t : DataGen.lines("levels.txt")) {
                if (t[0].equals("template")) {
                    words(o, actor(t[1], DataGen.num(t[2]), 0, 0, opts(t, 3)));
                }
            }
            return o.toBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final class Level {
        final List<String> rows = new ArrayList<String>();
        final DataGen.Out actors = new DataGen.Out();
        final List<String[]> tracks = new ArrayList<String[]>();
        byte[][] back, far;

        void add(String[] t) {
            if (t[0].equals("actor")) {
                int[] at = spot(t[1]);
                words(actors, actor(t[2], DataGen.num(t[3]), at[0], at[1], opts(t, 4)));
            } else if (t[0].equals("track")) {
                tracks.add(t);
            } else if (t[0].equals("back")) {
                back = checker(DataGen.num(t[1]), DataGen.num(t[2]), DataGen.num(t[3]),
                        DataGen.num(t[4]));
            } else if (t[0].equals("far")) {
                far = checker(DataGen.num(t[1]), DataGen.num(t[2]), DataGen.num(t[3]), 0xFFFF);
            } else {
                rows.add(t[0]);
            }
        }

        /** The pixel centre of the cell that holds the letter. */
        int[] spot(String letter) {
            for (int r = 0; r < rows.size(); r++) {
                int c = rows.get(r).indexOf(letter);
                if (c >= 0) {
                    return new int[] {c * 16 + 8, r * 16 + 8};
                }
            }
            throw new IllegalArgumentException("no spot " + letter);
        }

        byte[] archive() {
            int w = rows.get(0).length(), h = rows.size();
            DataGen.Out tiles = new DataGen.Out(), attrs = new DataGen.Out();
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    int k = CELLS.indexOf(rows.get(r).charAt(c));
                    tiles.u16(k < 0 ? 2 + (c + r) % 2 : CELL_TILES[k]);
                    attrs.u8(k >= 0 && k < 4 ? 0x80 : 0);
                }
            }
            byte[][] e = new byte[far != null ? 11 : 8][];
            e[0] = new DataGen.Out().u16(w).u16(h).toBytes();
            e[1] = tiles.toBytes();
            e[2] = attrs.toBytes();
            e[3] = actors.toBytes();
            e[4] = cinematics();
            if (back != null) {
                System.arraycopy(back, 0, e, 5, 3);
            }
            if (far != null) {
                System.arraycopy(far, 0, e, 8, 3);
            }
            return DataGen.archive(e);
        }

        /**
         * track ID ENTRY [/ ENTRY ...]; ENTRY = cam[~] | sprite[~] KEY, then keyframes
         * FRAME:OP[;OP...] ('~' moves the camera or sprite between keyframes).
         */
        byte[] cinematics() {
            DataGen.Out head = new DataGen.Out().u8(tracks.size()), body = new DataGen.Out();
            for (String[] t : tracks) {
                int entries = 0;
                for (int i = 2; i < t.length; entries++) {
                    boolean sprite = t[i].startsWith("sprite");
                    body.u8(sprite ? 2 : 1).u8(t[i].endsWith("~") ? 1 : 0);
                    i++;
                    if (sprite) {
                        body.u16(DataGen.num(t[i++]));
                    }
                    int end = i;
                    while (end < t.length && !t[end].equals("/")) {
                        end++;
                    }
                    body.u16(end - i);
                    for (; i < end; i++) {
                        keyframe(body, t[i]);
                    }
                    i = end + 1;
                }
                head.u16(DataGen.num(t[1])).u8(entries);
            }
            return head.bytes(body.toBytes()).toBytes();
        }

        /**
         * Ops: cam=SPOT (opcode 12, centre the camera), move=SPOT (21, place the sprite),
         * anim=N (22), fade=A,B (67: command 121), cmd=N[,A,B,C] (63: command N).
         */
        void keyframe(DataGen.Out o, String k) {
            String[] ops = k.substring(k.indexOf(':') + 1).split(";");
            o.u16(DataGen.num(k.substring(0, k.indexOf(':')))).u8(ops.length);
            for (String op : ops) {
                String name = op.substring(0, op.indexOf('='));
                String[] a = op.substring(op.indexOf('=') + 1).split(",");
                if (name.equals("cam") || name.equals("move")) {
                    int[] at = spot(a[0]);
                    o.u8(name.equals("cam") ? 12 : 21).u16(at[0]).u16(at[1]);
                } else if (name.equals("anim")) {
                    o.u8(22).u16(DataGen.num(a[0]));
                } else if (name.equals("fade")) {
                    o.u8(67).u16(DataGen.num(a[0])).u16(DataGen.num(a[1]));
                } else if (name.equals("cmd")) {
                    o.u8(63);
                    for (int i = 0; i < 4; i++) {
                        o.u16(i < a.length ? DataGen.num(a[i]) : -1);
                    }
                } else {
                    throw new IllegalArgumentException(op);
                }
            }
        }
    }

    /** A w x h checkerboard layer of tiles a and b (0xFFFF: an empty cell). */
    private static byte[][] checker(int w, int h, int a, int b) {
        DataGen.Out tiles = new DataGen.Out();
        for (int i = 0; i < w * h; i++) {
            tiles.u16((i % w + i / w) % 2 == 0 ? a : b);
        }
        byte[] head = new DataGen.Out().u16(w).u16(h).toBytes();
        return new byte[][] {head, tiles.toBytes(), new byte[w * h]};
    }

    private static Map<String, Integer> opts(String[] t, int from) {
        Map<String, Integer> m = new HashMap<String, Integer>();
        for (int i = from; i < t.length; i++) {
            int eq = t[i].indexOf('=');
            m.put(t[i].substring(0, eq), DataGen.num(t[i].substring(eq + 1)));
        }
        return m;
    }

    private static int get(Map<String, Integer> o, String name, int dflt) {
        Integer v = o.get(name);
        return v == null ? dflt : v;
    }

    /**
     * One actor record (Actor2's format): kind, key, x, y, N, then list, flags, sprite, first
     * animation, depth, health, width, height and the kind's stats words.
     */
    private static int[] actor(String kind, int key, int x, int y, Map<String, Integer> o) {
        int size = get(o, "size", 1) * 16;
        int[] stats;
        int kindId, list = 1, flags = 0, sprite = 0xFFFF, health = 0, w = 16, h = 16;
        if (kind.equals("player")) {
            kindId = 5;
            sprite = get(o, "slot", 0);
            health = get(o, "hp", 5);
            w = 12;
            h = 8;
            stats = new int[0];
        } else if (kind.equals("pickup")) {
            kindId = 7;
            sprite = 3;
            health = 1;
            stats = new int[] {get(o, "pts", 10)};
        } else if (kind.equals("enemy")) {
            kindId = 6;
            sprite = 4;
            health = get(o, "hp", 2);
            // 17 stats words: the contact damage, then w29 = 0 (a cinematic hands it back)
            stats = new int[17];
            stats[0] = get(o, "dmg", 1);
        } else if (kind.equals("zone")) {
            // runs runCommand(100, A, B) once when the player steps in; 14 stats words
            kindId = 4;
            list = 4;
            flags = 0x1000;
            w = h = size;
            stats = new int[14];
            stats[1] = get(o, "mode", 0);
            stats[2] = get(o, "track", 0);
        } else if (kind.equals("deco")) {
            // solid=1: list 8, which stops the player
            kindId = 2;
            list = get(o, "solid", 0) == 1 ? 8 : 1;
            sprite = get(o, "sprite", 5);
            stats = new int[0];
        } else if (kind.equals("spawner")) {
            // command 151 makes it spawn a copy of the template with key `copy`
            kindId = 8;
            list = 4;
            stats = new int[] {get(o, "copy", 100)};
        } else if (kind.equals("runner")) {
            // kind -11: game state 8's actor (levels 8 and above); it hands play to state 0
            kindId = 0xFFF5;
            list = 0;
            w = h = 0;
            stats = new int[0];
        } else {
            throw new IllegalArgumentException(kind);
        }
        int[] f = new int[13 + stats.length];
        int[] head = {kindId, key, x, y, 8 + stats.length, list, flags, sprite, 0, 0, health, w, h};
        System.arraycopy(head, 0, f, 0, 13);
        System.arraycopy(stats, 0, f, 13, stats.length);
        return f;
    }

    private static void words(DataGen.Out o, int[] w) {
        for (int v : w) {
            o.u16(v);
        }
    }
}
