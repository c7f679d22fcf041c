import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources: blank placeholder art (one flat colour per image, of the size the
 * drawing code needs), silent music, and the plainest data that runs every job (a prologue with
 * its battle, a first chapter whose battle waits behind the purchase gate, a short second chapter
 * that ends with the ending text).
 *
 * Run from the project root: java tools/ResourceGenerator.java src/main/resources
 */
public class ResourceGenerator {
    static File root;

    public static void main(String[] args) throws IOException {
        // Without an argument, writes into src/main/resources relative to the working directory.
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        art();
        music();
        heroes();
        enemies();
        maps();
        scripts();
    }

    // ---- art ------------------------------------------------------------------------------

    static void art() throws IOException {
        // The logos are plain PNG files, without the length prefix the .bmp names carry.
        png("/qqlogo.png", 120, 60, false);
        png("/logo.png", 200, 100, false);
        png("/mo.png", 160, 80, false);
        png("/sh.png", 160, 80, false);
        // GameMenu's nine images, in SceneLoader's load order
        bmp("/12/2.bmp", 152, 76); // backImage
        bmp("/12/5.bmp", 240, 320); // background
        bmp("/12/6.bmp", 152, 76); // frontImage
        bmp("/12/8.bmp", 1, 1); // spareImage
        bmp("/12/7.bmp", 19, 106); // selectedSlot
        bmp("/12/1.bmp", 95, 76); // selectedSlotSide
        bmp("/12/0.bmp", 95, 76); // slotSide
        bmp("/12/3.bmp", 12, 16); // leftArrow
        bmp("/12/4.bmp", 12, 16); // rightArrow
        // the shared image table /8/N.bmp
        int[][] sizes = {
            {0, 60, 9}, {1, 25, 13}, {2, 60, 9}, {3, 49, 130}, {4, 49, 130}, {6, 32, 39}, {7, 52, 13},
            {8, 6, 9}, {14, 112, 48}, {15, 49, 104}, {18, 240, 94}, {20, 49, 130}, {21, 56, 221},
            {23, 31, 91}, {24, 49, 52}, {25, 25, 130}, {26, 64, 13}, {27, 4, 4}, {34, 16, 16},
            {36, 24, 24}, {39, 25, 26}, {41, 80, 78}, {42, 80, 676}, {43, 80, 273}, {44, 80, 169},
            {45, 80, 130}, {46, 56, 52}, {50, 60, 91}, {51, 64, 78}, {54, 37, 39}, {59, 130, 13},
            {60, 3, 6}, {61, 73, 52}, {64, 10, 6}, {65, 31, 130}, {66, 20, 9}, {68, 13, 13},
            {69, 60, 10}, {70, 49, 26}, {72, 28, 16}, {75, 80, 78}, {76, 80, 676}, {77, 80, 273},
            {78, 80, 169}, {79, 80, 130}, {82, 6, 6}, {83, 56, 14}, {84, 51, 13}, {86, 168, 24},
            {87, 48, 24}, {88, 31, 39}, {90, 31, 26}, {92, 20, 14}, {94, 69, 40}, {95, 28, 28},
            {96, 40, 24}, {97, 112, 91}, {98, 112, 91}, {99, 31, 13}};
        // No file is written for these indices. Any other index below 100 not listed in sizes
        // still gets a 1x1 image: 5 gets 1x1, and 17 gets no file.
        int[] never = {17, 19, 28, 29, 30, 31, 32, 35, 37, 48, 49, 52, 53, 55, 58, 71};
        for (int n = 0; n < 100; n++) {
            int w = 1, h = 1;
            // The last matching row in sizes wins; each index appears once.
            for (int[] s : sizes) {
                if (s[0] == n) {
                    w = s[1];
                    h = s[2];
                }
            }
            boolean skip = false;
            for (int k : never) {
                skip |= k == n;
            }
            if (!skip) {
                bmp("/8/" + n + ".bmp", w, h);
            }
        }
        // portraits 73x106: heroes 0-4, story speakers 5-6, enemies 7-8
        for (int p = 0; p <= 8; p++) {
            bmp("/5/" + p + ".bmp", 73, 106);
        }
        for (int b = 0; b <= 2; b++) {
            bmp("/1/" + b + ".bmp", 240, 226);
        }
        bmp("/10/0.bmp", 200, 20);
        // battle screen: top, middle, bottom, left, right, cursor, frame
        bmp("/4/1.bmp", 240, 24);
        bmp("/4/5.bmp", 120, 40);
        bmp("/4/6.bmp", 120, 40);
        bmp("/4/3.bmp", 10, 14);
        bmp("/4/0.bmp", 10, 14);
        bmp("/4/4.bmp", 24, 24);
        bmp("/4/2.bmp", 96, 100);
        bmp("/ini.bmp", 100, 12);
        bmp("/mni.bmp", 100, 12);
        bmp("/mi.bmp", 32, 16);
        bmp("/7/0.bmp", 96, 24);
        // effect sprites (hit, death) and unit sprites: heroes 0-4, enemies 5-6
        sprite("/3/0", 20, 20, 1, 4);
        sprite("/3/1", 20, 20, 1, 4);
        for (int s = 0; s <= 6; s++) {
            sprite("/9/" + s, 24, 24, 4, 2);
        }
    }

    static byte[] image(String name, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the low 10 bits of the name's hash, in [0, 1), so each name gets the
        // same colour on every run.
        int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 1023) / 1024f, 0.45f, 0.85f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void png(String name, int w, int h, boolean prefixed) throws IOException {
        byte[] data = image(name, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        if (prefixed) {
            // Big-endian length of the PNG that follows.
            d.writeInt(data.length);
        }
        d.write(data);
        write(name, out.toByteArray());
    }

    /** The .bmp names hold a 4-byte length and then a PNG (GameScreen.loadResourceImage). */
    static void bmp(String name, int w, int h) throws IOException {
        png(name, w, h, true);
    }

    /**
     * A SpriteX file (Sprite.java): one w x h region drawn above the origin, one frame, and
     * sequences of n entries of that frame; with its bitmap.
     */
    static void sprite(String name, int w, int h, int sequences, int n) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(0x53505258);
        d.writeByte(0);
        d.writeInt(1);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(w);
        d.writeInt(h);
        d.writeInt(1);
        d.writeInt(1);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        // The region's y offset is -h, which places it above the origin.
        d.writeInt(-h);
        d.writeInt(0);
        d.writeInt(sequences);
        for (int s = 0; s < sequences; s++) {
            // Each sequence holds its entry count, an int 0, then n entries, all naming frame 0,
            // the only frame.
            d.writeInt(n);
            d.writeInt(0);
            for (int f = 0; f < n; f++) {
                d.writeInt(0);
            }
        }
        // The .clx holds the layout; the .bmp beside it holds the bitmap.
        write(name + ".clx", out.toByteArray());
        bmp(name + ".bmp", w, h);
    }

    /** Silent MIDI tracks 0 (title, ending), 1 (story), 2 (battle). */
    static void music() throws IOException {
        // A standard MIDI file: a header chunk of length 6, format 0, one track and 96 ticks per
        // quarter note. The track's 4 bytes are delta 0 and the end-of-track meta event FF 2F 00,
        // so it plays nothing.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (int t = 0; t <= 2; t++) {
            write("/11/" + t + ".mid", midi);
        }
    }

    // ---- heroes and enemies ---------------------------------------------------------------

    /**
     * Hero rows (GameMenu.loadHero): classId, level, portraitId, spriteId, elementId, rank,
     * armorType, accessoryType, unitType; hp, stamina, attack, experience, defense, speed, magic,
     * spirit, luck, mana; ability1-5, unlockLevel1-5, extraAbility1, mount, extraAbility2, charmId,
     * statusCount; weaponSlot, armorSlot, accessorySlot, charmSlot.
     */
    static void heroes() throws IOException {
        int[][] prologue = {
            {0, 0, 0, 0, 0, 1, 3, 6, 0, 80, 100, 30, 0, 8, 20, 8, 6, 4, 30, 1, 2, -1, -1, -1, 0, 1, 99, 99, 99, 0, 0, 0, 0, 0, 20, 52, -1, -1}};
        // Five rows, one for each of the five hero places in /6/0.pak.
        int[][] chapter = {
            {0, 0, 0, 0, 0, 1, 3, 6, 0, 120, 100, 32, 0, 12, 20, 10, 8, 4, 40, 1, 2, -1, -1, -1, 0, 1, 99, 99, 99, 0, 0, 0, 0, 0, 20, 52, 73, -1},
            {1, 1, 1, 1, 1, 0, 4, 7, 3, 90, 90, 26, 0, 8, 18, 8, 10, 4, 30, 4, 0, -1, -1, -1, 0, 0, 99, 99, 99, 0, 0, 0, 0, 0, 1, 59, -1, -1},
            {2, 2, 2, 2, 2, 2, 5, 6, 8, 70, 80, 18, 0, 6, 16, 24, 16, 3, 80, 5, 3, 7, -1, -1, 0, 1, 2, 99, 99, 0, 0, 0, 0, 0, 40, 66, -1, 86},
            {3, 3, 3, 3, 3, 1, 3, 7, 1, 110, 110, 28, 0, 14, 14, 6, 8, 4, 30, 6, 1, -1, -1, -1, 0, 1, 99, 99, 99, 0, 0, 0, 0, 0, 21, 53, -1, -1},
            {4, 4, 4, 4, 0, 0, 4, 6, 0, 100, 100, 30, 0, 10, 22, 12, 10, 5, 40, 2, 3, -1, -1, -1, 0, 0, 99, 99, 99, 0, 0, 0, 0, 0, 2, -1, -1, -1}};
        write("/lj99.dat", heroFile(prologue));
        write("/lj.dat", heroFile(chapter));
    }

    static byte[] heroFile(int[][] rows) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The row count is one byte; writeByte keeps only the low 8 bits, so 256 rows would write
        // 0.
        d.writeByte(rows.length);
        for (int[] r : rows) {
            int i = 0;
            // Each row is 38 values in 52 bytes: 9 bytes, 10 shorts, 15 bytes and 4 shorts. A
            // shorter row throws ArrayIndexOutOfBoundsException, and -1 entries become 0xFF or
            // 0xFFFF.
            for (; i < 9; i++) {
                d.writeByte(r[i]);
            }
            for (; i < 19; i++) {
                d.writeShort(r[i]);
            }
            for (; i < 34; i++) {
                d.writeByte(r[i]);
            }
            for (; i < 38; i++) {
                d.writeShort(r[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Enemy records (Unit.loadRecord, 40 bytes): level, portraitId, spriteId, unitType, elementId,
     * rank; hp, mana; attack, defense, speed, magic, spirit, luck; seven equipment bytes; then the
     * bonus fields, left at 0.
     */
    static void enemies() throws IOException {
        int[][] prologue = {
            {0, 7, 5, 0, 1, 1, 30, 10, 30, 4, 5, 2, 2, 3},
            {1, 8, 6, 3, 2, 2, 36, 12, 24, 5, 6, 3, 3, 3}};
        int[][] chapter = {
            {0, 7, 5, 0, 1, 2, 60, 10, 34, 8, 8, 4, 4, 3},
            {1, 8, 6, 3, 2, 2, 50, 12, 30, 6, 9, 3, 3, 4},
            {2, 7, 5, 8, 3, 3, 45, 40, 20, 6, 7, 18, 12, 3}};
        write("/ml99.dat", enemyFile(prologue));
        write("/ml.dat", enemyFile(chapter));
    }

    static byte[] enemyFile(int[][] rows) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // Unlike heroFile, the count here is a short.
        d.writeShort(rows.length);
        for (int[] r : rows) {
            // Each record is 40 bytes: 6 bytes, 8 shorts (16 bytes), 7 equipment bytes of -1 and
            // 11 zero bytes. Rows need 14 values.
            for (int i = 0; i < 6; i++) {
                d.writeByte(r[i]);
            }
            for (int i = 6; i < 14; i++) {
                d.writeShort(r[i]);
            }
            for (int i = 0; i < 7; i++) {
                d.writeByte(-1);
            }
            d.write(new byte[11]);
        }
        return out.toByteArray();
    }

    // ---- maps (Level's layout) ------------------------------------------------------------

    static void maps() throws IOException {
        // prologue battle: the hero and two enemies
        write("/6/99.pak", map(10, 14, new int[][] {{0, 4, 10}},
                new int[][] {{4, 7, 0, 3, 1}, {5, 3, 1, 3, 1}}, 0));
        // first chapter's battle: five heroes and three enemies
        write("/6/0.pak", map(12, 16, new int[][] {{0, 4, 12}, {1, 5, 13}, {2, 6, 13}, {3, 7, 12}, {4, 5, 11}},
                new int[][] {{4, 6, 0, 3, 1}, {7, 5, 1, 3, 1}, {6, 2, 2, 3, 1}}, 0));
        // the story's scene map, with five tile objects for the tile actions
        write("/6/10.pak", map(20, 20, new int[0][], new int[0][], 5));
    }

    static byte[] map(int columns, int rows, int[][] heroes, int[][] units, int tileCount) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // Header bytes 1, 0, 0, then columns and rows as single bytes, so each side is at most
        // 255; then one short per tile.
        d.writeByte(1);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(columns);
        d.writeByte(rows);
        for (int i = 0; i < columns * rows; i++) {
            // Every seventh index gives 1, else every eleventh gives 2, else 0. Indices 0, 7 and
            // 77 give 1; 11 and 22 give 2.
            d.writeShort(i % 7 == 0 ? 1 : i % 11 == 0 ? 2 : 0);
        }
        d.writeShort(0);
        d.writeByte(heroes.length);
        for (int[] h : heroes) {
            // Three bytes per hero entry, each cut to its low 8 bits.
            d.writeByte(h[0]);
            d.writeByte(h[1]);
            d.writeByte(h[2]);
        }
        d.writeByte(units.length);
        for (int[] u : units) {
            // Every value of a unit row is a short, so a five-value row takes 10 bytes.
            for (int v : u) {
                d.writeShort(v);
            }
        }
        d.writeByte(0);
        // The number of tile objects the tile actions refer to; /6/10.pak has 5.
        d.writeByte(tileCount);
        return out.toByteArray();
    }

    // ---- story scripts and texts ----------------------------------------------------------

    /** An action record: kind, chained, fromStep, toStep, a, b, c. */
    static int[] a(int kind, int from, int to, int x, int y, int z) {
        // The chained flag is always 0 here, so every record's second field is written false.
        return new int[] {kind, 0, from, to, x, y, z};
    }

    static void scripts() throws IOException {
        // prologue, level 0: backdrop, music, title card, captions, dialogue, items
        int[][] p0 = {a(7, 0, 0, 0, 0, 0), a(21, 0, 0, 1, 0, 0), a(10, 0, 0, 1, 0, 0), a(16, 0, 0, 2, 0, 0),
            a(20, 0, 0, 3, 0, 0), a(0, 0, 0, 4, 0, 0), a(17, 0, 0, 96, 2, 0)};
        // prologue, level 1: scene change, camera pan, tile changes, step clamp, dialogue, battle
        int[][] p1 = {a(7, 0, 0, 1, 1, 0), a(8, 0, 0, 210, 0, 10), a(5, 0, 0, 2, 1, 5), a(2, 0, 0, 3, 7, 0),
            a(3, 0, 0, 4, 0, 0), a(12, 0, 0, 1, 0, 0), a(6, 0, 0, 1, 0, 0), a(0, 1, 1, 1, 0, 0), a(4, 1, 1, 0, 0, 0)};
        // first chapter: backdrop, title, dialogue, items, camp (its battle is behind the gate)
        int[][] c0 = {a(7, 0, 0, 2, 2, 0), a(10, 0, 0, 1, 0, 0), a(0, 0, 0, 2, 0, 0), a(17, 0, 0, 22, 1, 0),
            a(17, 0, 0, 54, 1, 0), a(17, 0, 0, 75, 1, 0), a(17, 0, 0, 88, 1, 0), a(4, 0, 0, 0, 0, 0)};
        // second chapter: backdrop, title, dialogue, the ending
        int[][] c1 = {a(7, 0, 0, 0, 0, 0), a(10, 0, 0, 1, 0, 0), a(0, 0, 0, 2, 0, 0), a(11, 0, 0, 0, 0, 0)};
        write("/sj99.dat", actionFile(new int[][][] {p0, p1}));
        write("/sj.dat", actionFile(new int[][][] {c0, c1}));

        String[][][][] prologueTexts = {
            {
                group(1, page("\u5e8f\u7ae0")),
                group(2, page("\u5f88\u4e45\u5f88\u4e45\u4ee5\u524d\uff0c", "\u9b54\u754c\u4e4b\u95e8\u5728\u5927\u5730\u4e0a\u5f00\u542f\u3002"),
                        page("\u4eba\u4eec\u5728\u6050\u60e7\u4e2d", "\u7b49\u5f85\u7740\u82f1\u96c4\u7684\u51fa\u73b0\u3002")),
                group(3, page("\u5c11\u5e74\u4ece\u6c89\u7761\u4e2d\u9192\u6765\u3002")),
                group(4, page("5000", "\u5b69\u5b50\uff0c\u4f60\u7ec8\u4e8e\u9192\u4e86\u3002\u9b54\u7269\u5df2\u7ecf\u5305\u56f4\u4e86\u6751\u5e84\uff0c\u6751\u91cc\u7684\u4eba\u90fd\u5728\u7b49\u5f85\u7740\u4f60\u7684\u529b\u91cf\uff0c\u8bf7\u62ff\u8d77\u4f60\u7684\u5251\u5427\u3002"),
                        page("0100", "\u957f\u8001\uff0c\u6211\u660e\u767d\u4e86\u3002\u6211\u4f1a\u4fdd\u62a4\u5927\u5bb6\u7684\uff01"),
                        page("5000", "\u5e26\u4e0a\u8fd9\u4e9b\u8349\u836f\uff0c\u4e00\u8def\u5c0f\u5fc3\u3002"))
            },
            {
                group(0, page("6000", "\u9b54\u7269\u6765\u4e86\uff01\u7528\u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807\uff0c\u9009\u62e9\u82f1\u96c4\u540e\u79fb\u52a8\u5230\u654c\u4eba\u8eab\u8fb9\u8fdb\u884c\u653b\u51fb\u3002"),
                        page("0100", "\u597d\uff0c\u770b\u6211\u7684\uff01")),
                group(1, page("6000", "\u524d\u65b9\u7684\u68ee\u6797\u91cc\u51fa\u73b0\u4e86\u9b54\u7269\uff0c\u5feb\u53bb\u770b\u770b\u5427\uff01"),
                        page("0100", "\u4ea4\u7ed9\u6211\u5427\u3002"))
            }};
        String[][][][] chapterTexts = {
            {
                group(1, page("\u7b2c\u4e00\u7ae0")),
                group(2, page("0000", "\u9b54\u7269\u7684\u6570\u91cf\u8d8a\u6765\u8d8a\u591a\u4e86\uff0c\u6211\u4eec\u5fc5\u987b\u627e\u5230\u9b54\u754c\u4e4b\u95e8\u7684\u6e90\u5934\u3002\u5927\u5bb6\u51c6\u5907\u597d\u4e86\u5417\uff1f"),
                        page("1100", "\u968f\u65f6\u53ef\u4ee5\u51fa\u53d1\u3002"),
                        page("2000", "\u6211\u4e5f\u4f1a\u5c3d\u529b\u5e2e\u5fd9\u7684\u3002"))
            },
            {
                group(1, page("\u7b2c\u4e8c\u7ae0")),
                group(2, page("0000", "\u9b54\u754c\u4e4b\u95e8\u7ec8\u4e8e\u5173\u95ed\u4e86\u3002"),
                        page("1100", "\u548c\u5e73\u53c8\u56de\u6765\u4e86\u3002"))
            }};
        write("/dx99.dat", textFile(prologueTexts));
        write("/dx.dat", textFile(chapterTexts));
    }

    static String[] page(String... lines) {
        return lines;
    }

    /** A text group: its id, then its pages. */
    static String[][] group(int id, String[]... pages) {
        String[][] g = new String[pages.length + 1][];
        // The id is kept as a string in the first row so the whole group fits String[][]; textFile
        // parses it back.
        g[0] = new String[] {"" + id};
        System.arraycopy(pages, 0, g, 1, pages.length);
        return g;
    }

    /** short N, N cumulative record counts, then per map a count byte and its 12-byte records. */
    static byte[] actionFile(int[][][] maps) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(maps.length);
        int total = 0;
        for (int[][] m : maps) {
            // Running totals: for the prologue's 7 and 9 records this writes 2, then 7 and 16.
            d.writeShort(total += m.length);
        }
        for (int[][] m : maps) {
            // For each map, its record count as a byte, then 12-byte records: a kind byte, the
            // chained boolean and five shorts.
            d.writeByte(m.length);
            for (int[] r : m) {
                d.writeByte(r[0]);
                d.writeBoolean(r[1] != 0);
                for (int i = 2; i < 7; i++) {
                    d.writeShort(r[i]);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * short K (the offset table's size in bytes), K / 4 cumulative block ends, then per map a
     * block: group count, and per group its id, page count, and per page its lines.
     */
    static byte[] textFile(String[][][][] maps) throws IOException {
        byte[][] blocks = new byte[maps.length][];
        for (int m = 0; m < maps.length; m++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeByte(maps[m].length);
            for (String[][] g : maps[m]) {
                // The id and the page and line counts are single bytes.
                d.writeByte(Integer.parseInt(g[0][0]));
                d.writeByte(g.length - 1);
                for (int p = 1; p < g.length; p++) {
                    d.writeByte(g[p].length);
                    for (String line : g[p]) {
                        // writeUTF writes a 2-byte length, then modified UTF-8; a line over 65535
                        // encoded bytes throws UTFDataFormatException.
                        d.writeUTF(line);
                    }
                }
            }
            blocks[m] = out.toByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // Two maps give K = 8 and two int block ends, each counted in bytes from the start of the
        // first block, after the table.
        d.writeShort(4 * maps.length);
        int end = 0;
        for (byte[] b : blocks) {
            d.writeInt(end += b.length);
        }
        for (byte[] b : blocks) {
            d.write(b);
        }
        return out.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // The leading slash is dropped so resource names resolve under root; parent folders are
        // made as needed.
        File f = new File(root, name.substring(1));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
