// MakeData: builds the binary resources of 001_part from the plain text sources in this folder.
//
// Run from the repository root (Java 17 source launcher, no dependencies):
//     java 001_part/data/MakeData.java
// It reads 001_part/data/ and writes into 001_part/src/main/resources/ (the suite's jar root):
//
//   strings_XX.txt -> XX_utf.txt     XX = en fr de it es. 311 DataOutputStream.writeUTF records,
//                                    read by FantasticFour.readStrings; unlisted indices are "".
//   images.txt     -> Xpngs.cat      placeholder PNGs, read by GameScene.loadCatEntry,
//                     particles.png  and loose PNG files (GameScene load step 3).
//   cutscenes.txt  -> Xmen.cat       cut-scene scripts <name>.bin (GameScene.startCutscene).
//   levels.txt     -> XmenLvl.cat    lev_NN.bin level data (GameScene.parseLevelData),
//                     XmenLev3d.cat  the 3D placement table (GameScene.openLevelStream/readLevel),
//                                    three empty sections for each level.
//
// Archives (*.cat): int 0, int entry count, then per entry int String.hashCode() of "/" + name,
// int byte length, the bytes. GameScene.loadCatEntry skips the first int and uses the count;
// AssetLoader.openDataStream skips both and scans the tags.
// XmenLev3d.cat: int 0, int level count, then per level in the order the loader reads them
// (MenuScreen.levelIds[1..13]): int "levNN".hashCode(), int byte length of the rest,
// int section count (3), one int object count per section (0); objects would follow, 15 ints each.
// Each source file describes its own format at its top. Every run rewrites all outputs.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeData {
    /**
     * Each language code names both its source, strings_XX.txt, and its output, XX_utf.txt.
     */
    static final String[] LANGUAGES = { "en", "fr", "de", "it", "es" };
    /**
     * Every language file gets exactly this many records, and readStrings throws on a source index
     * at or beyond it instead of growing the table.
     */
    static final int STRING_COUNT = 311;
    // MenuScreen.levelIds[1..13]: the level ids in the order readLevel reads the 3D table.
    static final int[] LEVEL_ORDER = { 1, 2, 3, 4, 6, 5, 7, 8, 9, 10, 11, 12, 13 };

    /**
     * main sets these two folders before any reading or writing, and lines and write resolve every
     * file name against them.
     */
    static Path dataDir;
    static Path outDir;

    public static void main(String[] args) throws IOException {
        // An optional first argument replaces the default folder, which is resolved against the
        // working directory.
        Path part = Paths.get(args.length > 0 ? args[0] : "001_part");
        dataDir = part.resolve("data");
        outDir = part.resolve("src/main/resources");
        Files.createDirectories(outDir);

        for (int i = 0; i < LANGUAGES.length; i++)
            write(LANGUAGES[i] + "_utf.txt", stringFile(readStrings("strings_" + LANGUAGES[i] + ".txt")));
        makeImages();
        makeCutscenes();
        makeLevels();
    }

    // ---- language files ----

    static String[] readStrings(String file) throws IOException {
        // A later line with the same index replaces an earlier one.
        String[] result = new String[STRING_COUNT];
        for (String line : lines(file)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            // The limit of 2 splits only at the first space or tab, so "12 Game over" gives index
            // 12 and text "Game over", with its inner space kept.
            String[] parts = line.split("[ \t]", 2);
            result[Integer.parseInt(parts[0])] = parts.length > 1 ? parts[1].strip() : "";
        }
        // Gaps become empty strings, so writeUTF never gets null and every index keeps its record
        // position.
        for (int i = 0; i < STRING_COUNT; i++)
            if (result[i] == null)
                result[i] = "";
        return result;
    }

    static byte[] stringFile(String[] texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String text : texts)
            out.writeUTF(text);
        return bytes.toByteArray();
    }

    // ---- images ----

    static void makeImages() throws IOException {
        Map<String, byte[]> cat = new LinkedHashMap<>();
        String name = null;
        boolean loose = false;
        int width = 0, height = 0;
        int[] pixels = null;
        // The lines are copied into a new list so that a sentinel line can be appended.
        List<String> all = new ArrayList<>(lines("images.txt"));
        // The appended end flushes the last image when the source has no end line. If the source
        // has its own end, the loop breaks there first.
        all.add("end");
        for (String line : all) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("rect") || w[0].equals("disc")) {
                int x0 = Integer.parseInt(w[1]), y0 = Integer.parseInt(w[2]);
                int rw = Integer.parseInt(w[3]), rh = Integer.parseInt(w[4]);
                // The colour is parsed as a long so that eight digits above 7FFFFFFF do not
                // overflow, and the int cast keeps the low 32 bits, so "80ff0000" keeps alpha
                // 0x80.
                int colour = (int) Long.parseLong(w[5], 16);
                // Six or fewer digits mean no alpha was given, so "ff0000" becomes opaque
                // 0xFFFF0000.
                if (w[5].length() <= 6)
                    colour |= 0xFF000000;
                for (int y = y0; y < y0 + rh; y++)
                    for (int x = x0; x < x0 + rw; x++) {
                        // For a disc, keep the pixels whose centres lie inside the ellipse.
                        double dx = (x + 0.5 - x0 - rw / 2.0) / (rw / 2.0);
                        double dy = (y + 0.5 - y0 - rh / 2.0) / (rh / 2.0);
                        // Pixels outside the image are dropped, so shapes may overhang its edges.
                        // For a disc with x0 = 0 and rw = 4, pixel 0 gets dx = (0.5 - 2) / 2 =
                        // -0.75 and is kept.
                        if (x >= 0 && y >= 0 && x < width && y < height
                                && (w[0].equals("rect") || dx * dx + dy * dy <= 1.0))
                            pixels[y * width + x] = colour;
                    }
                continue;
            }
            // A header line ends the previous image, whose PNG is built only now, after all its
            // rect and disc lines have painted it.
            if (name != null) {
                byte[] png = png(width, height, pixels);
                if (loose)
                    write(name.substring(1), png);
                else
                    cat.put(name, png);
            }
            if (w[0].equals("end"))
                break;
            // A header line is "file" for a loose PNG or any other word for an archive entry, then
            // the name, width and height. Its pixels start as 0, which is fully transparent.
            loose = w[0].equals("file");
            name = w[1];
            width = Integer.parseInt(w[2]);
            height = Integer.parseInt(w[3]);
            pixels = new int[width * height];
        }
        // The LinkedHashMap keeps entries in source order, and a repeated name keeps its first
        // slot but holds the last image.
        write("Xpngs.cat", archive(cat));
    }

    // An 8-bit RGBA PNG: signature, IHDR, one IDAT, IEND.
    static byte[] png(int width, int height, int[] argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            // Each scanline starts with filter byte 0, so rows are stored unfiltered, and a
            // 2-pixel row takes 1 + 2 * 4 = 9 bytes.
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                // write(int) keeps only the low eight bits, so each shift alone selects red,
                // green, blue and then alpha, turning ARGB into RGBA order.
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
                raw.write(c >>> 24);
            }
        }
        // Deflater's default zlib wrapping is the stream format that IDAT data uses, and 9 is the
        // highest compression level.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Each deflate call fills at most the buffer, so looping until finished collects output of
        // any size.
        while (!deflater.finished())
            packed.write(buffer, 0, deflater.deflate(buffer));
        // end frees the native zlib memory at once instead of leaving it to garbage collection.
        deflater.end();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] { 8, 6, 0, 0, 0 });

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        // The length counts only the data. The CRC covers the type and the data but not the
        // length, and the int cast keeps its 32 bits.
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---- cut-scenes ----

    static void makeCutscenes() throws IOException {
        Map<String, byte[]> cat = new LinkedHashMap<>();
        ByteArrayOutputStream script = null;
        String name = null;
        for (String line : lines("cutscenes.txt")) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] w = line.trim().split("\\s+");
            // A scene line starts a fresh buffer, and commands are appended to it until end stores
            // it under "/" + name + ".bin".
            if (w[0].equals("scene")) {
                name = w[1];
                script = new ByteArrayOutputStream();
                continue;
            }
            // A command with no argument reads 0.
            int arg = w.length > 1 ? Integer.parseInt(w[1]) : 0;
            switch (w[0]) {
                case "speaker":
                    script.write(0);
                    // Speaker and side store one byte, and write keeps only the low eight bits, so
                    // 257 would store 1.
                    script.write(arg);
                    break;
                case "line":
                case "subtitle":
                    script.write(w[0].equals("line") ? 1 : 2);
                    // The argument is stored in two bytes, high byte first, so 300 writes 0x01
                    // then 0x2C.
                    script.write(arg >> 8);
                    script.write(arg);
                    break;
                case "side":
                    script.write(3);
                    script.write(arg);
                    break;
                case "wait":
                    script.write(4);
                    break;
                case "end":
                    script.write(5);
                    // Unrecognised words fall through the switch and write nothing.
                    cat.put("/" + name + ".bin", script.toByteArray());
                    break;
            }
        }
        write("Xmen.cat", archive(cat));
    }

    // ---- levels ----

    static void makeLevels() throws IOException {
        Map<Integer, List<int[]>> objects = new LinkedHashMap<>();
        Map<Integer, List<int[]>> walls = new LinkedHashMap<>();
        int level = -1;
        for (String line : lines("levels.txt")) {
            // Unlike the other sources, a # anywhere on a line starts a comment, so a value line
            // may end with a note.
            int hash = line.indexOf('#');
            if (hash >= 0)
                line = line.substring(0, hash);
            if (line.isBlank())
                continue;
            String[] w = line.trim().split("\\s+");
            // Every word after the keyword must parse as an int, and the values are kept unchanged
            // in source order.
            int[] values = new int[w.length - 1];
            for (int i = 1; i < w.length; i++)
                values[i - 1] = Integer.parseInt(w[i]);
            switch (w[0]) {
                case "level":
                    // Repeating a level line starts that level's lists again.
                    level = values[0];
                    objects.put(level, new ArrayList<>());
                    walls.put(level, new ArrayList<>());
                    break;
                case "obj":
                    objects.get(level).add(values);
                    break;
                case "wall":
                    walls.get(level).add(values);
                    break;
            }
        }

        Map<String, byte[]> cat = new LinkedHashMap<>();
        // Levels 1 to 13 are written in id order whatever their order in the file, and other level
        // numbers are parsed but not written.
        for (int id = 1; id <= 13; id++) {
            List<int[]> objs = objects.get(id);
            int width = 4;
            // The record width is the longest obj line, at least four values. Shorter records are
            // zero-padded below, so all records share one stride: obj lines of 3 and 6 values give
            // width 6, a header field of 24 and 12 bytes per record.
            for (int[] o : objs)
                width = Math.max(width, o.length);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Header: h0, h1 (counts of the unused triples), objects, walls, 4 x record width.
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(objs.size());
            out.writeShort(walls.get(id).size());
            // Actor.recycle divides this field by four to step through the object records in
            // levelData.
            out.writeShort(4 * width);
            for (int[] o : objs)
                for (int i = 0; i < width; i++)
                    out.writeShort(i < o.length ? o[i] : 0);
            for (int[] box : walls.get(id))
                for (int v : box)
                    out.writeShort(v);
            cat.put("/lev_" + twoDigits(id) + ".bin", bytes.toByteArray());
        }
        write("XmenLvl.cat", archive(cat));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(LEVEL_ORDER.length);
        for (int id : LEVEL_ORDER) {
            // Tags hash "levNN" with no slash or extension, unlike the archive keys.
            out.writeInt(("lev" + twoDigits(id)).hashCode());
            // The length is 16 bytes: the section count plus three zero object counts, so no
            // object ints follow.
            out.writeInt(4 + 3 * 4);
            out.writeInt(3);
            for (int section = 0; section < 3; section++)
                out.writeInt(0);
        }
        write("XmenLev3d.cat", bytes.toByteArray());
    }

    // ---- helpers ----

    static byte[] archive(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            // The key's String.hashCode is stored instead of the name, so the loader finds an
            // entry by hashing the name it wants, and two names with equal hashes cannot be told
            // apart.
            out.writeInt(e.getKey().hashCode());
            out.writeInt(e.getValue().length);
            out.write(e.getValue());
        }
        return bytes.toByteArray();
    }

    static String twoDigits(int n) {
        // 7 gives "07" and 12 gives "12", while a three-digit id stays as it is.
        return n < 10 ? "0" + n : "" + n;
    }

    static List<String> lines(String file) throws IOException {
        // The lines come back without terminators. A missing source throws and stops the run, so
        // outputs already written are kept.
        return Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8);
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(outDir.resolve(name), data);
        // Prints the full output path and its size in bytes.
        System.out.println(outDir.resolve(name) + " (" + data.length + " bytes)");
    }
}
