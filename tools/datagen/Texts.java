import java.io.IOException;
import java.util.List;

/**
 * Builds the English text table, archive "EN" (entry 0), from text_en.txt: one string a line, its
 * id and then its text ("\n" in the text is a line break). Every id from 0 to the highest must be
 * there and non-empty, because the game reads an empty string as null.
 */
final class Texts {

    static void build() throws IOException {
        List<String[]> lines = DataGen.lines("text_en.txt");
        int count = 0;
        for (String[] l : lines) count = Math.max(count, DataGen.num(l[0]) + 1);
        String[] strings = new String[count];
        for (String[] l : lines) {
            int id = DataGen.num(l[0]);
            if (strings[id] != null) throw new IOException("text_en.txt: string " + id + " twice");
            StringBuilder text = new StringBuilder();
            for (int i = 1; i < l.length; i++) text.append(i > 1 ? " " : "").append(l[i]);
            strings[id] = text.toString().replace("\\n", "\n");
        }
        for (int id = 0; id < count; id++) {
            if (strings[id] == null || strings[id].isEmpty()) throw new IOException("text_en.txt: no string " + id);
        }
        DataGen.write("EN", DataGen.archive(DataGen.textTable(strings)));
    }
}
