/*
 * Generates the game's resource files into one directory: a 240 x 320 flat image, a tile sheet,
 * and four archives holding frame tables, flat images, silent tunes, bitmap fonts, sprite sets and
 * level maps. Every archive goes through archive(), whose u16 table caps each one at 64 KiB.
 * Sprite sets and fonts share spriteSet(), and png() and encode() turn flat colours into PNG
 * bytes. main calls each builder and writes each result to a file named by one letter.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources (shared/RESOURCES.md) in their plainest working form: flat-colour
 * placeholder art, silent MIDI, bitmap fonts drawn from a plain system font, frame tables and the
 * ten level maps. Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    /**
     * The two int markers that spriteSet writes: the first four bytes of every set and the start
     * of its single block.
     */
    static final int SPRITE_SET = 1397772851, BLOCK = 1178878292;

    public static void main(String[] args) throws IOException {
        // The first argument names the output directory; mkdirs creates it and any parents, and
        // write replaces files already there.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        write(new File(dir, "a"), png(240, 320, 0x2E7D32));
        write(new File(dir, "c"), tileSheet());

        // Archive b has 21 entries at fixed indexes: frame tables at 0 to 5, 7 and 8, the meter
        // strip at 6, flat images at 9 to 11 and nine silent tunes at 12 to 20.
        byte[][] b = new byte[21][];
        b[0] = frames(new int[][] { { 0, 1 } });
        for (int k = 1; k <= 5; k++) b[k] = frames(same(6));
        b[6] = hud();
        // frames() writes count 6, length 8, pairs (1,0) (1,1) (1,2) (1,3) (2,4) (2,6), then the
        // frame bytes 0 1 2 0 3 4 5 6.
        b[7] = frames(new int[][] { { 0 }, { 1 }, { 2 }, { 0 }, { 3, 4 }, { 5, 6 } });
        b[8] = frames(same(14));
        b[9] = png(96, 24, 0x1565C0);
        b[10] = png(96, 24, 0xC62828);
        // Two colours become two 36-pixel bands, since png picks band y * 2 / 72.
        b[11] = png(36, 72, 0x1B5E20, 0x33691E);
        for (int i = 12; i <= 20; i++) b[i] = silentMidi();
        write(new File(dir, "b"), archive(b));

        Font big = new Font(Font.SANS_SERIF, Font.BOLD, 17), small = new Font(Font.SANS_SERIF, Font.BOLD, 13);
        // Maps each of the 95 characters 32 to 126 to its own glyph number, 0 to 94.
        byte[] index = new byte[95];
        for (int i = 0; i < 95; i++) index[i] = (byte) i;
        // Archive d holds the small font's widths and glyphs, the index, then the big font's
        // widths and its glyphs in two colours; only one widths entry is written for both big
        // glyph sets.
        write(new File(dir, "d"), archive(new byte[][] { widths(small), glyphs(small, 17, 14, 0xFFFFFF), index, widths(big), glyphs(big, 22, 18, 0xFFEB3B), glyphs(big, 22, 18, 0xFFFFFF) }));

        byte[][] e = new byte[8][];
        // Each frame row is width, height, x offset, y offset, colour: here a 20-pixel and a
        // 16-pixel square in a 24 x 24 cell, with offsets -2 and -4.
        e[0] = sprites(24, 24, new int[][] { { 20, 20, -2, -2, 0xFFFFFF }, { 16, 16, -4, -4, 0xFFEB3B } });
        int[] monsterColours = { 0xE65100, 0x4E342E, 0xFAFAFA, 0x212121, 0x9E9E9E };
        // Five sets in monsterColours order, each one 30-pixel square offset by -3, which is half
        // the 6-pixel gap to the 36 x 36 cell.
        for (int k = 0; k < 5; k++) e[1 + k] = sprites(36, 36, new int[][] { { 30, 30, -3, -3, monsterColours[k] } });
        // Eleven frames; frames 7 and 8 are a single opaque black pixel, since png ORs full alpha
        // into colour 0.
        e[6] = sprites(36, 36, new int[][] { { 20, 20, -8, -8, 0xFF9800 }, { 20, 20, -8, -8, 0xE91E63 }, { 20, 20, -8, -8, 0x00BCD4 },
                { 10, 10, -13, 0, 0xFFFF00 }, { 8, 8, -14, 1, 0xFFFF00 }, { 10, 10, -13, 0, 0xFF0000 }, { 8, 8, -14, 1, 0xFF0000 },
                { 1, 1, 0, 0, 0 }, { 1, 1, 0, 0, 0 }, { 24, 24, -6, -6, 0x66BB6A }, { 24, 24, -6, -6, 0x1B5E20 } });
        e[7] = sprites(36, 36, new int[][] { { 28, 28, -4, -4, 0xF5F5F5 } });
        write(new File(dir, "e"), archive(e));

        byte[][] f = new byte[10][];
        // Level 9's map goes to entry 0 and levels 0 to 8 go to entries 1 to 9; for example, level
        // 0 lands at f[1].
        for (int level = 0; level < 10; level++) f[level == 9 ? 0 : level + 1] = map(level);
        write(new File(dir, "f"), archive(f));
    }

    static int[][] same(int count) {
        int[][] table = new int[count][];
        // count animations, each a single frame 0.
        for (int i = 0; i < count; i++) table[i] = new int[] { 0 };
        return table;
    }

    static void write(File file, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Flat colours stacked top to bottom in equal bands. */
    static byte[] png(int width, int height, int... colours) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Band y * colours.length / height runs from 0 to colours.length - 1; with three colours
        // over 24 rows, rows 0-7 take the first and rows 8-15 the second.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, 0xFF000000 | colours[y * colours.length / height]);
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG bytes kept in memory, ready for an archive entry or a file.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Grass, wall, bush (hiding place) and water cells; the rest of the 6 x 11 grid is grass. */
    static byte[] tileSheet() throws IOException {
        int[] colours = { 0x7CB342, 0x6D4C41, 0x2E7D32, 0x1E88E5 };
        // 216 x 396 pixels is a 6 x 11 grid of 36-pixel cells.
        BufferedImage image = new BufferedImage(216, 396, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 396; y++)
            for (int x = 0; x < 216; x++) {
                // Cells are numbered row by row: pixel (100, 10) is in column 2 of row 0, so cell
                // 2 gets the bush colour; cells 4 and up fall back to colour 0, grass.
                int cell = y / 36 * 6 + x / 36;
                image.setRGB(x, y, 0xFF000000 | colours[cell < colours.length ? cell : 0]);
            }
        return encode(image);
    }

    /** Left half the meter's frame, right half the meter. */
    static byte[] hud() throws IOException {
        BufferedImage image = new BufferedImage(240, 12, BufferedImage.TYPE_INT_ARGB);
        // Split at x 120 into two opaque colours.
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 240; x++) image.setRGB(x, y, x < 120 ? 0xFF424242 : 0xFFE53935);
        return encode(image);
    }

    /** Format 0, one track that only ends: it plays nothing. */
    static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // Header chunk: length 6, format 0, one track, a division of 96 ticks per quarter note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        // A four-byte track: a delta of 0x60 ticks, then the end-of-track meta event FF 2F 00, so
        // it lasts one quarter note and sounds nothing.
        out.writeInt(4);
        out.write(new byte[] { 0x60, (byte) 0xFF, 0x2F, 0 });
        return bytes.toByteArray();
    }

    /** Table of u16 start and u16 length per entry, then the entries. */
    static byte[] archive(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Data starts after the table of 4 bytes per entry, so b's 21 entries put the first at
        // offset 84.
        int start = entries.length * 4;
        for (byte[] entry : entries) {
            out.writeShort(start);
            out.writeShort(entry.length);
            start += entry.length;
        }
        // By this point start is the total size; writeShort keeps only the low 16 bits, so a
        // bigger archive would carry wrong starts and is refused before any entry is added.
        if (start > 0xFFFF) throw new IllegalStateException("archive over 64 KiB");
        for (byte[] entry : entries) out.write(entry);
        return bytes.toByteArray();
    }

    /** u16 animation count, u16 data length, (frame count, offset) pairs, then frame numbers. */
    static byte[] frames(int[][] animations) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int length = 0;
        // length counts the frame numbers of all animations and is written before the pairs.
        for (int[] animation : animations) length += animation.length;
        out.writeShort(animations.length);
        out.writeShort(length);
        int offset = 0;
        for (int[] animation : animations) {
            out.writeShort(animation.length);
            out.writeShort(offset);
            offset += animation.length;
        }
        // Each frame number goes out as one byte, so only its low 8 bits are kept.
        for (int[] animation : animations)
            for (int frame : animation) out.write(frame);
        return bytes.toByteArray();
    }

    /** A sprite set of one block; each frame is {width, height, offset x, offset y, colour}. */
    static byte[] sprites(int width, int height, int[][] frames) throws IOException {
        List<byte[]> images = new ArrayList<>();
        List<int[]> offsets = new ArrayList<>();
        for (int[] frame : frames) {
            // Each frame becomes its own single-colour PNG, with its offsets kept at the same
            // index.
            images.add(png(frame[0], frame[1], frame[4]));
            offsets.add(new int[] { frame[2], frame[3] });
        }
        return spriteSet(width, height, images, offsets);
    }

    static byte[] spriteSet(int width, int height, List<byte[]> images, List<int[]> offsets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(SPRITE_SET);
        out.writeShort(images.size());
        out.writeShort(width);
        out.writeShort(height);
        out.writeInt(BLOCK);
        out.writeInt(0);
        for (int i = 0; i < images.size(); i++) {
            // Each offset is one signed byte, so it must lie in -128 to 127; the offset is
            // followed by the PNG's length and bytes.
            out.writeByte(offsets.get(i)[0]);
            out.writeByte(offsets.get(i)[1]);
            out.writeInt(images.get(i).length);
            out.write(images.get(i));
        }
        return bytes.toByteArray();
    }

    static FontMetrics metrics(Font font) {
        // A 1 x 1 scratch image is made on every call, only to get a Graphics2D that can measure
        // the font.
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
    }

    /** One width byte per glyph, characters 32 to 126. */
    static byte[] widths(Font font) {
        byte[] widths = new byte[95];
        // The width of character 32 + i, cast to one byte.
        for (int i = 0; i < 95; i++) widths[i] = (byte) metrics(font).charWidth((char) (32 + i));
        return widths;
    }

    /** One frame per printable character, its baseline at the font's baseline row. */
    static byte[] glyphs(Font font, int height, int baseline, int colour) throws IOException {
        List<byte[]> images = new ArrayList<>();
        List<int[]> offsets = new ArrayList<>();
        for (int i = 0; i < 95; i++) {
            // Width is at least 1, since BufferedImage refuses a zero width; height comes from the
            // caller, 17 or 22.
            BufferedImage image = new BufferedImage(Math.max(1, metrics(font).charWidth((char) (32 + i))), height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // With antialiasing off, each glyph pixel is either the full colour or transparent.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(new Color(colour));
            // Drawn at x 0 with its baseline on row baseline: 14 for the small font, 18 for the
            // big one.
            g.drawString(String.valueOf((char) (32 + i)), 0, baseline);
            g.dispose();
            images.add(encode(image));
            offsets.add(new int[] { 0, 0 });
        }
        // The set's cell width is the width of M, while each glyph image keeps its own width and
        // offset 0, 0.
        return spriteSet(metrics(font).charWidth('M'), height, images, offsets);
    }

    /** Monster kinds per level: 0 fox, 1 bear, 2 chicken, 3 boar, 4 dog, 5 the rabbit's kin. */
    static final int[][] MONSTERS = { { 0 }, { 1, 0 }, { 0, 1 }, { 3 }, { 3, 3 }, { 3, 4 }, { 2, 4 }, { 4, 4 }, { 0, 1, 3, 4 }, { 5, 5 } };
    /**
     * Clue numbers per level: level 0 has clues 0 and 2, and level 9's only clue is 10.
     */
    static final int[][] CLUES = { { 0, 2 }, { 3 }, { 1 }, { 7 }, { 4 }, { 6 }, { 9 }, { 8 }, { 5 }, { 10 } };

    /** Rectangular loops in open grass, as tile corners; path 0 is the rabbit's. */
    static final int[][] PATHS = { { 3, 24, 3, 18, 12, 18, 12, 24 }, { 3, 3, 12, 3, 12, 7, 3, 7 }, { 3, 11, 12, 11, 12, 15, 3, 15 },
            { 4, 20, 11, 20, 11, 22, 4, 22 }, { 13, 10, 13, 14, 14, 14, 14, 10 } };

    /**
     * 16 x 28 tiles, walled, with solid blocks, bushes and a pond. Types: 0 grass, 1 wall, 2 bush,
     * 3 water, then the spawns.
     */
    static byte[] map(int level) throws IOException {
        // Every level gets this same layout; only the spawns differ.
        int w = 16, h = 28;
        byte[] tiles = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Border cells plus two inner wall runs: row 9 from x 5 to 10 and row 16 from x 6
                // to 9.
                boolean wall = x == 0 || y == 0 || x == w - 1 || y == h - 1 || (y == 9 && x >= 5 && x <= 10) || (y == 16 && x >= 6 && x <= 9);
                tiles[y * w + x] = (byte) (wall ? 1 : 0);
            }
        // Five single bush cells.
        for (int[] p : new int[][] { { 1, 1 }, { 14, 8 }, { 1, 13 }, { 14, 26 }, { 2, 26 } }) tiles[p[1] * w + p[0]] = 2;
        // A 2 x 2 pond at x 13-14, y 5-6.
        for (int y = 5; y <= 6; y++)
            for (int x = 13; x <= 14; x++) tiles[y * w + x] = 3;
        List<int[]> types = new ArrayList<>();
        // types entries 0 to 3 describe tile values 0 to 3 in order, grass, wall, bush and water;
        // each later entry is one spawn, so a tile's value is its index in this list.
        types.add(new int[] { 1, 0, 0, 0 });
        types.add(new int[] { 2, 4, 0, 0 });
        types.add(new int[] { 3, 2, 0, 0 });
        types.add(new int[] { 4, 1, 0, 0 });
        // Rabbit spawn, kind 255, on (3, 24), the first corner of path 0.
        place(tiles, w, types, 3, 24, 255, 0);
        int[][] corners = { { 12, 3 }, { 3, 11 }, { 11, 20 }, { 13, 14 } };
        // Monster m goes on corner m with kind 20 plus its MONSTERS kind and parameter 1 + m;
        // corner m lies on path 1 + m, for example (12, 3) on path 1. The four corners cap a level
        // at four monsters, as level 8 has.
        for (int m = 0; m < MONSTERS[level].length; m++) place(tiles, w, types, corners[m][0], corners[m][1], 20 + MONSTERS[level][m], 1 + m);
        // Kinds 10 and 11 sit at fixed cells; PickupTest walks right from the rabbit's start into
        // the first one, which scores 10.
        place(tiles, w, types, 7, 24, 10, 0);
        place(tiles, w, types, 12, 21, 11, 0);
        // Clue kind 12 takes its clue number as parameter; level 9 puts its clue on (12, 18), a
        // corner of path 0, and other levels use row 26 at x 5 and then 8.
        for (int c = 0; c < CLUES[level].length; c++) place(tiles, w, types, level == 9 ? 12 : 5 + 3 * c, level == 9 ? 18 : 26, 12, CLUES[level][c]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // u16 width and height, one byte per tile, a u16 type count with four bytes per type, then
        // a path count byte and, for each path, a corner count and its x, y bytes.
        out.writeShort(w);
        out.writeShort(h);
        out.write(tiles);
        out.writeShort(types.size());
        for (int[] type : types)
            for (int v : type) out.write(v);
        out.write(PATHS.length);
        for (int[] path : PATHS) {
            // Each path holds 8 values, so it has 4 corners.
            out.write(path.length / 2);
            for (int v : path) out.write(v);
        }
        return bytes.toByteArray();
    }

    /** A grass tile with a spawn kind and its parameter. */
    static void place(byte[] tiles, int w, List<int[]> types, int x, int y, int kind, int param) {
        // The tile takes the index of the type about to be added, which keeps tile values and
        // types in step; the spawn's first two fields copy grass's entry.
        tiles[y * w + x] = (byte) types.size();
        types.add(new int[] { 1, 0, kind, param });
    }
}
