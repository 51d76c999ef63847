// Writes the game's pictures (res.dat), its sprite sheet index (IMGZ) and its fonts (FON0.fnt,
// FON1.fnt) into src/main/resources, laid out as shared/RESOURCES.md gives them.
// The art is a blank placeholder: every frame is a flat-coloured box with a dark outline, each
// alternative palette another colour. The glyphs are rendered once from the machine's sans-serif font.
// Run from the project's root: java tools/Pictures.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Pictures {
    /**
     * Output folder prefix. write() joins it with a file name, so the trailing slash is needed.
     * The path resolves against the working directory, which is why the tool must run from the
     * project root.
     */
    static final String OUT = "src/main/resources/";
    /**
     * Picture name to finished PNG bytes. main looks up each res.dat entry by name from its own
     * order list, so every name there must be put here first. Every name must be exactly four
     * characters, because each index entry has a fixed size of 12 bytes.
     */
    static final Map<String, byte[]> pictures = new LinkedHashMap<>();
    /**
     * Sheet name to encoded IMGZ entry. IMGZ is written in this map's insertion order, so the
     * order of main's calls decides the index: HERO, ORB0, EFXS, 0GUI, GND0, SKY0, GND1, SKY1,
     * GND2, SKY2, GOBL, TROL, GANT, SURT, UNDE, DRAG, GARM, HELL. Names must be four characters to
     * fit the six-byte index entries.
     */
    static final Map<String, byte[]> sheets = new LinkedHashMap<>();

    /** A palette picture: pixels are palette indices; index 0 is transparent, 1 the outline */
    static class Picture {
        final int w, h;
        /**
         * Row-major, one byte per pixel: pixel (x, y) is at y * w + x. A fresh array is all zeros,
         * so an undrawn picture is fully transparent.
         */
        final byte[] px;
        Picture(int w, int h) { this.w = w; this.h = h; px = new byte[w * h]; }
        /**
         * Writes straight into px, so the box must lie inside the picture, and later boxes
         * overwrite earlier ones. Only the border ring gets index 1: a 3 x 3 box has one coloured
         * pixel, and a box 1 or 2 pixels wide is all outline.
         */
        void box(int x, int y, int bw, int bh, int colour) {
            for (int j = 0; j < bh; j++)
                for (int i = 0; i < bw; i++)
                    px[(y + j) * w + x + i] = (byte) (i == 0 || j == 0 || i == bw - 1 || j == bh - 1 ? 1 : colour);
        }
    }

    /** A sprite sheet entry of IMGZ: frames (x, y, w, h, anchorX, anchorY) and sequences */
    static class Sheet {
        /**
         * Each entry needs at least six values. bytes() reads only the first six, so the seventh
         * value (colour) in the gui and terrain tables never reaches IMGZ.
         */
        final List<int[]> frames = new ArrayList<>();
        final List<String> sequences = new ArrayList<>();
        /** "L 600 0 2": L loops, N does not loop, F does not advance; then duration, then each row's frame */
        Sheet seq(String... specs) { for (String s : specs) sequences.add(s); return this; }
        byte[] bytes() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // Header bytes 1 and 0, then the frame count in one byte. writeByte keeps only the low
            // eight bits, so a sheet must hold fewer than 256 frames; GANT and SURT have the most,
            // 48.
            d.writeByte(1); d.writeByte(0); d.writeByte(frames.size());
            for (int[] f : frames) {
                // x, y, w and h take one byte each, so every frame must lie within the first 256
                // pixels of its picture in both directions.
                for (int i = 0; i < 4; i++) d.writeByte(f[i]);
                // Anchors are shifted by 127 to fit in one byte, covering -127 to 128. For
                // example, a goblin's standing anchor (11, 38) is written as 138 and 165.
                d.writeByte(f[4] + 127); d.writeByte(f[5] + 127);
            }
            d.writeByte(sequences.size());
            for (String s : sequences) {
                // Single spaces separate the parts: p[0] is the mode letter, p[1] the duration,
                // and the rest are frame indices, one per row.
                String[] p = s.split(" ");
                // every part is drawn at the anchor (bit 2), one column
                d.writeByte(4 | (p[0].equals("L") ? 1 : 0) | (p[0].equals("F") ? 2 : 0));
                // The duration is a 16-bit value; the longest here, 2600, fits.
                d.writeShort(Integer.parseInt(p[1]));
                // The row count is the part count minus the mode and duration, so "N 400 4 5 0"
                // gives three rows.
                d.writeByte(1); d.writeByte(p.length - 2);
                for (int i = 2; i < p.length; i++) d.writeByte(Integer.parseInt(p[i]));
            }
            return b.toByteArray();
        }
    }

    // ---------------------------------------------------------------- PNG
    static void chunk(DataOutputStream d, String type, byte[] data, String crcType) throws IOException {
        // PNG chunk layout: data length (not counting type or CRC), four-letter type, data, then
        // CRC. The CRC is computed over crcType instead of type, so a chunk stored under one name
        // carries a CRC that becomes valid once it is renamed to crcType.
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        CRC32 crc = new CRC32();
        // ISO-8859-1 turns each character into exactly one byte, matching PNG's four-byte chunk
        // types.
        crc.update(crcType.getBytes("ISO-8859-1"));
        crc.update(data);
        // getValue returns the CRC in a long; the cast keeps the low 32 bits, which is the whole
        // CRC.
        d.writeInt((int) crc.getValue());
    }

    /**
     * Splits each 0xRRGGBB value into red, green and blue bytes in the order PLTE expects; the
     * byte casts drop any bits above 24.
     */
    static byte[] rgb(int[] colours) {
        byte[] b = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            b[i * 3] = (byte) (colours[i] >> 16); b[i * 3 + 1] = (byte) (colours[i] >> 8); b[i * 3 + 2] = (byte) colours[i];
        }
        return b;
    }

    /** An indexed PNG; each further palette is a chunk jAVo, jAVp... whose CRC holds for the name PLTE it is given on load */
    static byte[] png(Picture p, int[]... palettes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The eight-byte signature every PNG file starts with.
        d.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream ihd = new DataOutputStream(ih);
        // IHDR data: width, height, bit depth 8, colour type 3 (palette indices), then
        // compression, filter and interlace methods 0.
        ihd.writeInt(p.w); ihd.writeInt(p.h); ihd.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(d, "IHDR", ih.toByteArray(), "IHDR");
        chunk(d, "PLTE", rgb(palettes[0]), "PLTE");
        // Palette i is stored as jAV plus 'o' + i - 1, so the second palette becomes jAVo, the
        // third jAVp, the fourth jAVq and the fifth jAVr. The lower-case first letter marks them
        // as ancillary under PNG rules, so a decoder that does not know them may skip them and use
        // PLTE.
        for (int i = 1; i < palettes.length; i++) chunk(d, "jAV" + (char) ('o' + i - 1), rgb(palettes[i]), "PLTE");
        // A one-entry tRNS makes palette index 0 fully transparent. PNG treats entries beyond the
        // tRNS length as opaque, so every other index stays solid.
        chunk(d, "tRNS", new byte[] { 0 }, "tRNS");
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes zlib data, the format IDAT requires. Closing it at the end
        // of the try block finishes the stream before z is read below.
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) {
            // Every scanline starts with filter byte 0 (none), followed by its w raw indices.
            for (int y = 0; y < p.h; y++) { dz.write(0); dz.write(p.px, y * p.w, p.w); }
        }
        chunk(d, "IDAT", z.toByteArray(), "IDAT");
        chunk(d, "IEND", new byte[0], "IEND");
        return b.toByteArray();
    }

    static int[] palette(int... colours) {
        // Index 0 is the transparent entry and index 1 the near-black outline, so the caller's
        // colours start at index 2. palette(a, b) gives { 0, 0x101010, a, b }, and box colour 2
        // means a. Every index a picture uses must be below this length.
        int[] p = new int[2 + colours.length];
        p[1] = 0x101010;
        System.arraycopy(colours, 0, p, 2, colours.length);
        return p;
    }

    // ---------------------------------------------------------------- screens
    static void screen(String name, int w, int h, int[]... palettes) throws IOException {
        // For a 200 x 120 screen: an outlined fill in colour 2, then an inner box in colour 3 at
        // (25, 15), 150 wide and 40 high.
        Picture p = new Picture(w, h);
        p.box(0, 0, w, h, 2);
        p.box(w / 8, h / 8, w - w / 4, h / 3, 3);
        pictures.put(name, png(p, palettes));
    }

    // ---------------------------------------------------------------- posed sheets
    /** Poses: 0 stand, 2 step, 3 blow, 4 down, 5 crouch, 6 big; every portrait frame a small box; the rest stand */
    static Sheet posed(String picture, int w, int h, int frameCount, int[] portraits, int[]... palettes) throws IOException {
        // Sizes are indexed by pose. Index 1 is null, so no box is drawn for it and frame 1 falls
        // back to standing. Index 7 is the 20 x 20 portrait. Down is laid flat: h wide and 14
        // high.
        int[][] size = { { w, h }, null, { w + 2, h - 2 }, { w + 16, h }, { h, 14 }, { w + 2, h * 2 / 3 }, { w + 8, h + 8 }, { 20, 20 } };
        int[][] at = new int[size.length][];
        // Shelf packing: boxes go left to right and start a new row when the next one would pass
        // 200 pixels. Each row is as tall as its tallest box. For GOBL (22 x 38), all seven boxes
        // fit in one row at x 0, 22, 46, 84, 122, 146 and 176, giving a 196 x 46 picture.
        int x = 0, y = 0, rowH = 0, width = 0;
        for (int i = 0; i < size.length; i++) {
            if (size[i] == null) continue;
            if (x + size[i][0] > 200) { x = 0; y += rowH; rowH = 0; }
            at[i] = new int[] { x, y };
            x += size[i][0];
            rowH = Math.max(rowH, size[i][1]);
            width = Math.max(width, x);
        }
        Picture p = new Picture(width, y + rowH);
        for (int i = 0; i < size.length; i++)
            if (size[i] != null) p.box(at[i][0], at[i][1], size[i][0], size[i][1], i == 7 ? 3 : 2);
        // With a null name only the sheet is built and no picture is stored, as for SURT.
        if (picture != null) pictures.put(picture, png(p, palettes));
        Sheet s = new Sheet();
        for (int f = 0; f < frameCount; f++) {
            // Frames 0 and 2 to 6 take the pose of the same number; frame 1 and frames 7 and up
            // stand.
            int pose = f == 0 || (f >= 2 && f <= 6) ? f : 0;
            // A portrait frame overrides the chosen pose, whatever its number.
            for (int q : portraits) if (q == f) pose = 7;
            int[] o = at[pose], sz = size[pose];
            // Portraits are anchored at their top-left corner and body poses at the bottom centre;
            // a 22 x 38 stand is anchored at (11, 38).
            s.frames.add(pose == 7 ? new int[] { o[0], o[1], 20, 20, 0, 0 } : new int[] { o[0], o[1], sz[0], sz[1], sz[0] / 2, sz[1] });
        }
        return s;
    }

    /**
     * The ten sequences each unit sheet here (GOBL, TROL, GANT, UNDE) starts from. The troll and
     * undead clone this array before replacing one entry, so the array itself is unchanged for
     * other units.
     */
    static final String[] UNIT = { "L 800 0 2", "L 400 2 0", "N 600 4 4 4", "N 300 5", "N 300 5", "N 400 4 5 0",
        "N 400 0 3 3", "N 400 6 0", "N 500 4 4", "N 500 4 4" };

    static void units() throws IOException {
        // Four palettes per unit: the first becomes PLTE, the others jAVo, jAVp and jAVq.
        int[][] gobl = { palette(0x3C8C3C, 0xE8B890), palette(0x78B428, 0xE8B890), palette(0x2C5C6C, 0xE8B890), palette(0xB4A028, 0xE8B890) };
        // The goblin ends up with eleven sequences: the ten shared ones and one more.
        sheets.put("GOBL", posed("GOBL", 22, 38, 11, new int[] { 1 }, gobl).seq(UNIT).seq("N 800 6 6 0").bytes());
        int[][] trol = { palette(0x8C6440, 0xC8A070), palette(0x6C7C50, 0xC8A070), palette(0xA05030, 0xC8A070), palette(0x504040, 0xC8A070) };
        String[] trolSeq = UNIT.clone();
        trolSeq[7] = "N 800 6 6 0";
        sheets.put("TROL", posed("TROL", 30, 50, 30, new int[] { 29 }, trol).seq(trolSeq).seq("L 500 0", "N 400 6 0").bytes());
        int[][] gant = { palette(0x7088A8, 0xD8C8B0), palette(0x8898B8, 0xD8C8B0), palette(0x506890, 0xD8C8B0), palette(0xD04010, 0xF0A040) };
        // Thirteen rows of frame 3 in one 2600 ms sequence: "N 2600 3 3 ... 3".
        String grab = "N 2600" + " 3".repeat(13);
        sheets.put("GANT", posed("GANT", 36, 64, 48, new int[] { 47 }, gant).seq(UNIT).seq(grab, "L 400 3 2", "N 800 6 6 0").bytes());
        // Surtr is drawn from GANT's picture with its palette jAVq
        sheets.put("SURT", posed(null, 36, 64, 48, new int[] { 1, 47 }).seq("L 800 0 2", "L 400 2 0", "N 500 4 4", "N 300 5",
            "N 300 5", "N 400 4 5 0", "L 400 3 6", "L 500 0", "L 500 0", "L 500 0", "L 500 0", "L 500 0", "N 800 6 6 0", "N 800 4 4 4").bytes());
        int[][] unde = { palette(0xC8C8B4, 0x90A090), palette(0x9CB4A0, 0x90A090), palette(0x8C8CA8, 0x90A090), palette(0x603C78, 0x90A090) };
        // A separate copy, so replacing index 6 does not touch UNIT.
        String[] undeSeq = UNIT.clone();
        undeSeq[6] = "N 600 0 3 3 3 0";
        sheets.put("UNDE", posed("UNDE", 24, 48, 45, new int[] { 44 }, unde).seq(undeSeq)
            .seq("N 600 0 3 3 0", "N 500 4 4", "N 800 6 6 0", "L 400 5").bytes());
        // DRAG, GARM and HELL have one palette each, so their PNGs carry only PLTE. They list
        // every sequence inline instead of starting from UNIT.
        sheets.put("DRAG", posed("DRAG", 80, 40, 10, new int[] { 1 }, palette(0x2E8B57, 0xE0E060)).seq("L 800 0 2", "L 500 2 0",
            "N 500 4 4", "N 300 5", "N 300 5", "N 400 4 5 0", "N 1400 0 0 3 3 3 3 6", "L 300 3 2", "N 500 5 6", "N 1000 4 4 4").bytes());
        sheets.put("GARM", posed("GARM", 56, 36, 10, new int[] { 1 }, palette(0x5A4A3A, 0xC03030)).seq("L 800 0 2", "L 400 2 0",
            "N 600 4 4 4", "N 300 5", "N 300 5", "N 400 4 5 0", "N 500 3 6", "N 800 6 6 0", "L 400 6").bytes());
        sheets.put("HELL", posed("HELL", 40, 72, 10, new int[] { 1 }, palette(0x4B2D5A, 0xB4B4C8)).seq("N 1500 0 0", "L 600 0 2",
            "N 1000 4 4 4", "N 300 5", "N 300 5", "N 1400 0 0 3 3 3 3 6", "N 800 3 6", "L 400 6 2", "L 500 0", "L 400 6", "N 500 6 3").bytes());
    }

    static void hero() throws IOException {
        // Twenty-four sequences over seven frames: frame 0 stands, frame 1 is the portrait, and
        // frames 2 to 6 are the other poses.
        String[] seq = { "L 800 0 2", "L 400 2 0", "N 800 4 4 4", "N 300 5", "N 300 5", "N 400 4 5 0", "N 300 0 3 3", "L 400 5",
            "N 400 0 3 3", "L 300 2 0", "N 400 6 6", "N 300 0 3 3", "N 360 0 3 3", "N 500 5 5 5 0", "N 500 3 3 0", "N 400 3 0",
            "L 600 6 0", "N 1400 5 5 5 6 6 6 6", "N 600 6 3 3", "N 600 6 3 3", "N 500 3 3", "L 400 5", "L 400 6 2", "L 300 6 0" };
        // v0 normal, v1-v3 one per rune orb (the orbs' own colours), v4 rage
        sheets.put("HERO", posed("HERO", 24, 48, 7, new int[] { 1 }, palette(0x3060C0, 0xF0C8A0), palette(0x9040C0, 0xF0C8A0),
            palette(0x20A0E0, 0xF0C8A0), palette(0xE08020, 0xF0C8A0), palette(0xE02020, 0xFFE060)).seq(seq).bytes());
        // Two boxes side by side, one per animation frame. The three palettes use the same colours
        // as the hero's second to fourth palettes.
        Picture orb = new Picture(26, 16);
        orb.box(0, 0, 14, 14, 2);
        orb.box(14, 0, 12, 16, 2);
        pictures.put("ORB0", png(orb, palette(0x9040C0), palette(0x20A0E0), palette(0xE08020)));
        Sheet o = new Sheet();
        // Both frames are anchored at their bottom centre. The sheet's one looping sequence
        // alternates between them every 400 ms.
        o.frames.add(new int[] { 0, 0, 14, 14, 7, 14 });
        o.frames.add(new int[] { 14, 0, 12, 16, 6, 16 });
        sheets.put("ORB0", o.seq("L 400 0 1").bytes());
    }

    static void effects() throws IOException {
        // Seven boxes in one row: the widths 16 + 24 + 32 + 40 + 12 + 20 + 48 add up to the
        // picture's 192, and the tallest, 28, sets its height.
        int[][] size = { { 16, 16 }, { 24, 24 }, { 32, 12 }, { 40, 10 }, { 12, 12 }, { 20, 28 }, { 48, 16 } };
        Picture p = new Picture(192, 28);
        Sheet s = new Sheet();
        int x = 0;
        for (int i = 0; i < size.length; i++) {
            // Colour cycles through indices 2, 3 and 4, the three palette colours.
            p.box(x, 0, size[i][0], size[i][1], 2 + i % 3);
            // anchorY is the frame height plus 20, so the anchor sits 20 pixels below the box's
            // bottom edge; frame 0 (16 x 16) gets anchor (8, 36).
            s.frames.add(new int[] { x, 0, size[i][0], size[i][1], size[i][0] / 2, size[i][1] + 20 });
            x += size[i][0];
        }
        pictures.put("EFXS", png(p, palette(0xFFF0A0, 0xFFFFFF, 0xFF6020)));
        // Twenty-three sequences over frames 0 to 6; sequence 11 is the only F sequence.
        sheets.put("EFXS", s.seq("N 250 2 2", "N 250 2 2", "N 250 2 2", "N 200 0 1", "N 200 0 1", "N 200 0 1", "N 250 1 0",
            "N 300 1", "N 400 3 6", "N 200 0", "N 200 0 1", "F 1000 2", "N 200 0 1", "L 300 4 5", "N 400 5 1", "N 300 6",
            "N 300 2 3", "N 400 3 6", "N 400 5", "N 200 1", "N 200 0 1", "N 250 3", "N 200 6").bytes());
    }

    static void gui() throws IOException {
        // frame: x, y, w, h, anchorX, anchorY, colour
        int[][] f = { { 0, 0, 8, 8, 0, 0, 2 }, { 8, 0, 20, 20, 24, 0, 8 }, { 28, 0, 28, 32, 14, 32, 6 }, { 56, 0, 30, 14, 15, 14, 6 },
            { 0, 0, 8, 8, 0, 0, 2 }, { 0, 0, 8, 8, 0, 0, 2 }, { 86, 0, 14, 14, 7, 14, 2 }, { 100, 0, 14, 14, 7, 14, 3 },
            { 114, 0, 14, 14, 7, 14, 4 }, { 128, 0, 14, 14, 7, 14, 5 }, { 142, 0, 24, 16, 0, 0, 5 }, { 0, 0, 8, 8, 0, 0, 2 },
            { 0, 0, 8, 8, 0, 0, 2 }, { 0, 0, 8, 8, 0, 0, 2 }, { 166, 0, 24, 16, 0, 8, 5 }, { 56, 14, 10, 10, 8, 0, 3 },
            { 66, 14, 10, 10, 8, 0, 2 }, { 76, 14, 10, 10, 8, 0, 4 } };
        Picture p = new Picture(190, 32);
        Sheet s = new Sheet();
        // Several rows repeat the same 8 x 8 box at (0, 0), so it is drawn more than once in the
        // same place while each row keeps its own frame index. Colour 8 is the palette's seventh
        // colour, 0xF0C8A0.
        for (int[] g : f) {
            p.box(g[0], g[1], g[2], g[3], g[6]);
            s.frames.add(g);
        }
        // Seven colours fill indices 2 to 8, which covers every colour the frame table uses.
        pictures.put("0GUI", png(p, palette(0xE02020, 0x20C040, 0x20C0E0, 0xF0D020, 0x8C5A2C, 0x808080, 0xF0C8A0)));
        sheets.put("0GUI", s.seq("L 1000 2", "L 1000 2", "N 400 3 3").bytes());
    }

    static void terrains() throws IOException {
        int[][] colours = { { 0x4A9A3A, 0x3A7A2A, 0x6E5A3C, 0x8A8A8A, 0xC8E8FF }, { 0xE8F0F8, 0xC8D8E8, 0x7A8AA0, 0x90A0B0, 0x5A7AA0 },
            { 0x8A3A1A, 0x6A2A10, 0x3A2A2A, 0x5A4A4A, 0xF07020 } };
        // The three terrain sets share one frame table and layout; only the colours differ.
        for (int t = 0; t < 3; t++) {
            // frame: x, y, w, h, anchorX, anchorY, colour; tiles 0 and 2-5, 1 the strip, 6-8 and 11 obstacles, 9 and 10 decoration
            int[][] f = { { 0, 0, 56, 112, 0, 0, 2 }, { 56, 112, 56, 8, 0, 8, 4 }, { 56, 0, 56, 112, 0, 0, 3 }, { 112, 0, 56, 112, 0, 0, 2 },
                { 168, 0, 56, 112, 0, 0, 3 }, { 0, 112, 56, 112, 0, 0, 2 }, { 112, 112, 42, 30, 21, 30, 5 }, { 154, 112, 56, 40, 28, 40, 4 },
                { 56, 120, 56, 24, 28, 24, 5 }, { 112, 142, 20, 20, 10, 20, 6 }, { 56, 144, 56, 20, 0, 20, 6 }, { 154, 152, 28, 50, 14, 50, 4 } };
            Picture p = new Picture(224, 224);
            Sheet s = new Sheet();
            for (int[] g : f) {
                p.box(g[0], g[1], g[2], g[3], g[6]);
                s.frames.add(g);
            }
            // The ground uses all five colours of the set, at indices 2 to 6. The sky reuses the
            // set's fourth and third colours.
            int[] c = colours[t];
            pictures.put("GND" + t, png(p, palette(c[0], c[1], c[2], c[3], c[4])));
            // Ground sheets get no sequences, so their sequence count byte is 0.
            sheets.put("GND" + t, s.bytes());
            // A 240 x 72 picture: an 8 x 8 box at the top left, then a 40-row band and a 24-row
            // band stacked below it.
            Picture sky = new Picture(240, 72);
            sky.box(0, 0, 8, 8, 2);
            sky.box(0, 8, 240, 40, 2);
            sky.box(0, 48, 240, 24, 3);
            pictures.put("SKY" + t, png(sky, palette(c[3], c[2])));
            Sheet ss = new Sheet();
            // The small box is anchored at its top-left corner, the two bands at their bottom-left
            // corner.
            ss.frames.add(new int[] { 0, 0, 8, 8, 0, 0 });
            ss.frames.add(new int[] { 0, 8, 240, 40, 0, 40 });
            ss.frames.add(new int[] { 0, 48, 240, 24, 0, 24 });
            sheets.put("SKY" + t, ss.bytes());
        }
    }

    static void commands() throws IOException {
        // the soft-key icons: a 2 x 3 grid of 18 x 15 cells, icons 0-5
        Picture p = new Picture(36, 45);
        // i & 1 picks the column and i >> 1 the row. Each 14 x 11 icon sits 2 pixels into its
        // cell; icon 5 is at (20, 32) in colour 7. CMND gets a picture but no sheet.
        for (int i = 0; i < 6; i++) p.box(18 * (i & 1) + 2, 15 * (i >> 1) + 2, 14, 11, 2 + i);
        pictures.put("CMND", png(p, palette(0xF0D020, 0x20C0E0, 0x8080F0, 0x20C040, 0xE02020, 0x40E040)));
    }

    // ---------------------------------------------------------------- fonts
    static void font(int index, int size) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        // The one-pixel image exists only to get FontMetrics, which size the atlas before it is
        // allocated.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.getGraphics().getFontMetrics(font);
        // Row height without leading.
        int lineHeight = m.getAscent() + m.getDescent();
        List<Integer> codes = new ArrayList<>();
        // Codes 32 to 254, skipping 127 to 160: 95 + 94 = 189 glyphs, which fits in the one-byte
        // count.
        for (int c = 32; c < 255; c++) if (c < 127 || c > 160) codes.add(c);
        int[][] at = new int[codes.size()][];
        int x = 0, y = 0;
        for (int i = 0; i < codes.size(); i++) {
            // One extra column per glyph leaves room for the shadow drawn one pixel to the right.
            int advance = m.charWidth(codes.get(i)) + 1;
            // Rows wrap at 240 pixels and are spaced one pixel more than the line height, leaving
            // room for the shadow's extra row.
            if (x + advance > 240) { x = 0; y += lineHeight + 1; }
            at[i] = new int[] { x, y, advance };
            x += advance;
        }
        // The height is the last row's top plus one row.
        BufferedImage img = new BufferedImage(240, y + lineHeight + 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(font);
        for (int i = 0; i < codes.size(); i++) {
            String s = String.valueOf((char) (int) codes.get(i));
            // Clipping to the glyph's cell keeps overhanging strokes out of neighbouring cells.
            g.setClip(at[i][0], at[i][1], at[i][2], lineHeight);
            // The black shadow is drawn first, one pixel right and down, so the white glyph drawn
            // next covers it where they overlap.
            g.setColor(Color.BLACK);
            g.drawString(s, at[i][0] + 1, at[i][1] + m.getAscent() + 1);
            g.setColor(Color.WHITE);
            g.drawString(s, at[i][0], at[i][1] + m.getAscent());
        }
        Picture p = new Picture(img.getWidth(), img.getHeight());
        for (int j = 0; j < p.h; j++)
            for (int i = 0; i < p.w; i++) {
                int argb = img.getRGB(i, j);
                // Pixels under half alpha become 0 (transparent). Opaque pixels with a blue value
                // above 128 become 2 (white), and the rest become 1 (the dark outline), so
                // antialiased edges snap to one of three entries.
                p.px[j * p.w + i] = (byte) ((argb >>> 24) < 128 ? 0 : (argb & 0xFF) > 128 ? 2 : 1);
            }
        pictures.put("FON" + index, png(p, palette(0xFFFFFF)));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // A count byte, then five bytes per glyph: code, x, y, advance and line height. Each
        // passes through writeByte, so all must stay below 256; codes above 127 keep their value
        // in the low eight bits.
        d.writeByte(codes.size());
        for (int i = 0; i < codes.size(); i++) {
            d.writeByte(codes.get(i)); d.writeByte(at[i][0]); d.writeByte(at[i][1]); d.writeByte(at[i][2]); d.writeByte(lineHeight);
        }
        // The glyph table goes to its own file; the atlas goes into res.dat with the other
        // pictures.
        write("FON" + index + ".fnt", b.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        // FileOutputStream creates or truncates the file; the folder must already exist.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) { out.write(data); }
    }

    public static void main(String[] args) throws IOException {
        // Every picture generator runs before res.dat is assembled. hero, effects, gui, terrains
        // and units also fill sheets, in the order IMGZ will use.
        screen("LOGO", 200, 120, palette(0x1A2A4A, 0xC8A040));
        screen("BACK", 240, 320, palette(0x14243C, 0x3C2814), palette(0x1E4E6E, 0x2E6E5E));
        commands();
        screen("BRIE", 200, 120, palette(0x3C2814, 0x8C6440));
        font(0, 9);
        font(1, 12);
        hero();
        effects();
        gui();
        terrains();
        units();
        // res.dat: the index, then the entries back to back in index order
        String[] order = { "LOGO", "BACK", "CMND", "BRIE", "FON0", "FON1", "HERO", "EFXS", "0GUI", "GND0", "GND1", "GND2",
            "SKY0", "SKY1", "SKY2", "GOBL", "TROL", "GANT", "UNDE", "DRAG", "GARM", "HELL", "ORB0" };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(order.length);
        // Data begins after the count byte and 12 bytes per entry (four-letter name, length,
        // offset), so the first picture starts at 1 + 23 * 12 = 277. Offsets count from the start
        // of the file.
        int offset = 1 + order.length * 12;
        for (String n : order) {
            d.writeBytes(n); d.writeInt(pictures.get(n).length); d.writeInt(offset);
            offset += pictures.get(n).length;
        }
        // Pictures follow in the same order as their index entries, which keeps each stored offset
        // correct.
        for (String n : order) d.write(pictures.get(n));
        write("res.dat", b.toByteArray());
        // IMGZ: the index of s16 offsets, then the entries
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeByte(sheets.size());
        // Entries are six bytes each (name and 16-bit offset), so data starts at 1 + 18 * 6 = 109.
        // writeShort keeps 16 bits, so every offset must fit in them.
        offset = 1 + sheets.size() * 6;
        for (Map.Entry<String, byte[]> e : sheets.entrySet()) {
            d.writeBytes(e.getKey()); d.writeShort(offset);
            offset += e.getValue().length;
        }
        for (byte[] e : sheets.values()) d.write(e);
        write("IMGZ", b.toByteArray());
    }
}
