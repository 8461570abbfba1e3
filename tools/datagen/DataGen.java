import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the game's resource files (src/main/resources) from the readable descriptions in this
 * folder. Each builder writes its own files; this class holds what they share: little-endian
 * output, the archive container the canvas reads (setArchive / loadCompressed), serialized arrays
 * (readObject), the text table (readStringTable) and a line reader for the description files.
 *
 * Run: javac -d target/datagen tools/datagen/*.java && java -cp target/datagen DataGen
 */
public final class DataGen {

    static File descDir = new File("tools/datagen");
    static File outDir = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        if (args.length > 0) descDir = new File(args[0]);
        if (args.length > 1) outDir = new File(args[1]);
        outDir.mkdirs();
        Texts.build();
        Menus.build();
        Sprites.build();
        Sounds.build();
        Levels.build();
    }

    /** Little-endian byte output. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Out u8(int v) { buf.write(v & 0xFF); return this; }
        Out u16(int v) { u8(v); u8(v >> 8); return this; }
        Out u32(int v) { u16(v); u16(v >>> 16); return this; }
        Out bytes(byte[] b) { buf.write(b, 0, b.length); return this; }
        int size() { return buf.size(); }
        byte[] toBytes() { return buf.toByteArray(); }
    }

    /** One archive entry: its type (the flag byte, 0..126, raw) and its payload. */
    static final class Entry {
        final int type;
        final byte[] data;

        Entry(int type, byte[] data) { this.type = type; this.data = data; }
    }

    /**
     * A one-part archive with raw entries: u16 entry count, u16 part count (1), u16 part start
     * (0), u32 offsets of the entries and of the end, then each entry as its flag byte and
     * payload. A null entry is written with zero length.
     */
    static byte[] archive(List<Entry> entries) {
        int n = entries.size();
        int at = 6 + 4 * (n + 1);
        Out o = new Out().u16(n).u16(1).u16(0);
        for (Entry e : entries) {
            o.u32(at);
            at += e == null ? 0 : 1 + e.data.length;
        }
        o.u32(at);
        for (Entry e : entries) {
            if (e != null) o.u8(e.type).bytes(e.data);
        }
        return o.toBytes();
    }

    static byte[] archive(byte[]... raw) {
        List<Entry> list = new ArrayList<Entry>();
        for (byte[] b : raw) list.add(b == null ? null : new Entry(0, b));
        return archive(list);
    }

    /** Serialized short[] (tag 0x19: 16-bit values, 16-bit size). */
    static byte[] shortArray(short[] v) {
        Out o = new Out().u8(0x19).u16(v.length);
        for (short s : v) o.u16(s);
        return o.toBytes();
    }

    /** Serialized int[] (tag 0x2A: 32-bit values, 16-bit size). */
    static byte[] intArray(int[] v) {
        Out o = new Out().u8(0x2A).u16(v.length);
        for (int i : v) o.u32(i);
        return o.toBytes();
    }

    /** Text table: s32 count, s32 end offset of each string, then the UTF-8 bytes. */
    static byte[] textTable(String[] strings) {
        Out o = new Out().u32(strings.length);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (String s : strings) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            text.write(b, 0, b.length);
            o.u32(text.size());
        }
        return o.bytes(text.toByteArray()).toBytes();
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(outDir, name));
        try {
            f.write(data);
        } finally {
            f.close();
        }
    }

    /**
     * The lines of a description file without comments (from '#') and blank lines; each line
     * split on whitespace.
     */
    static List<String[]> lines(String file) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(descDir, file).toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.length() > 0) out.add(line.split("\\s+"));
        }
        return out;
    }

    static int num(String s) {
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }
}
