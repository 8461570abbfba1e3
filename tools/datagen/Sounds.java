import java.util.ArrayList;
import java.util.List;

/**
 * Builds "/0", the MIME table (u8 count, then each type as u8 length and its UTF-8 bytes), and
 * "/3", the 45 sounds, from sounds.txt. A sound entry's flag byte is its index in the MIME
 * table: 0 "audio/midi" (a one-track MIDI file), 1 "audio/x-wav" (8 kHz 16-bit mono PCM).
 */
final class Sounds {

    static final String[] MIME = {"audio/midi", "audio/x-wav"};

    static void build() throws java.io.IOException {
        DataGen.Out mime = new DataGen.Out().u8(MIME.length);
        for (String m : MIME) {
            mime.u8(m.length()).bytes(m.getBytes("UTF-8"));
        }
        DataGen.write("0", mime.toBytes());
        List<DataGen.Entry> sounds = new ArrayList<DataGen.Entry>();
        for (String[] l : DataGen.lines("sounds.txt")) {
            if (DataGen.num(l[0]) != sounds.size()) {
                throw new IllegalArgumentException("sounds.txt: sound " + sounds.size() + " expected");
            }
            sounds.add(l[1].equals("midi") ? new DataGen.Entry(0, midi(l)) : new DataGen.Entry(1, wav(l)));
        }
        DataGen.write("3", DataGen.archive(sounds));
    }

    /**
     * "N midi PROGRAM NOTE:BEATS...": a format-0 MIDI file at 120 beats a minute, 96 ticks a beat
     * (BEATS in eighths), the notes one after the other on channel 0 with that General MIDI
     * program.
     */
    static byte[] midi(String[] l) {
        DataGen.Out t = new DataGen.Out();
        t.bytes(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20});
        t.u8(0).u8(0xc0).u8(DataGen.num(l[2]));
        for (int i = 3; i < l.length; i++) {
            String[] nd = l[i].split(":");
            int note = DataGen.num(nd[0]);
            t.u8(0).u8(0x90).u8(note).u8(100);
            vlq(t, DataGen.num(nd[1]) * 48);
            t.u8(0x80).u8(note).u8(64);
        }
        t.u8(0).u8(0xff).u8(0x2f).u8(0);
        byte[] track = t.toBytes();
        DataGen.Out o = new DataGen.Out().bytes("MThd".getBytes()).bytes(be(6, 4)).bytes(be(0, 2))
                .bytes(be(1, 2)).bytes(be(96, 2));
        return o.bytes("MTrk".getBytes()).bytes(be(track.length, 4)).bytes(track).toBytes();
    }

    /**
     * "N wav HZ MS [HZ2]": a tone of MS milliseconds sliding from HZ to HZ2 (default HZ), fading
     * out linearly, as a RIFF WAVE file of 8000 16-bit mono samples a second.
     */
    static byte[] wav(String[] l) {
        int rate = 8000;
        int n = rate * DataGen.num(l[3]) / 1000;
        double f0 = DataGen.num(l[2]);
        double f1 = l.length > 4 ? DataGen.num(l[4]) : f0;
        DataGen.Out pcm = new DataGen.Out();
        double phase = 0;
        for (int i = 0; i < n; i++) {
            phase += 2 * Math.PI * (f0 + (f1 - f0) * i / n) / rate;
            pcm.u16((int) (Math.sin(phase) * 12000 * (n - i) / n));
        }
        byte[] data = pcm.toBytes();
        return new DataGen.Out().bytes("RIFF".getBytes()).u32(36 + data.length).bytes("WAVEfmt ".getBytes())
                .u32(16).u16(1).u16(1).u32(rate).u32(rate * 2).u16(2).u16(16)
                .bytes("data".getBytes()).u32(data.length).bytes(data).toBytes();
    }

    private static void vlq(DataGen.Out o, int v) {
        if (v >= 0x80) {
            vlq7(o, v >> 7);
        }
        o.u8(v & 0x7f);
    }

    private static void vlq7(DataGen.Out o, int v) {
        if (v >= 0x80) {
            vlq7(o, v >> 7);
        }
        o.u8(0x80 | v & 0x7f);
    }

    private static byte[] be(int v, int n) {
        byte[] b = new byte[n];
        for (int i = n - 1; i >= 0; i--, v >>= 8) {
            b[i] = (byte) v;
        }
        return b;
    }
}
