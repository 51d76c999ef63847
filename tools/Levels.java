// Writes the game's levels (MAPZ), its numbers (data) and its sounds (blank MIDI files with a silent
// track) into src/main/resources, laid out as shared/RESOURCES.md gives them.
// Level 0 is survival's arena, 1-10 the story. Run from the project's root: java tools/Levels.java
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Levels {
    static final String OUT = "src/main/resources/";
    /**
     * Actor kinds as written: 0 hero, 17 barrel. 18 places the boss, whose number is given by the
     * arena trigger.
     */
    static final int HERO = 0, BARREL = 17, BOSS = 18;
    // trigger types
    static final int ZONE = 0, END = 1, MESSAGE = 2, SCENE = 3, ARENA = 4, CUTSCENE = 5;

    static class Level {
        /**
         * Written with writeByte, so tiles and terrain must stay within 0 to 255.
         */
        final int tiles, terrain;
        final List<int[]> triggers = new ArrayList<>(), obstacles = new ArrayList<>(), actors = new ArrayList<>();
        int zones;
        Level(int tiles, int terrain) { this.tiles = tiles; this.terrain = terrain; }
        /**
         * Stored as type, tile, then its arguments.
         */
        Level trigger(int type, int tile, int... args) { triggers.add(concat(new int[] { type, tile }, args)); return this; }
        Level obstacle(int frame, int x, int y) { obstacles.add(new int[] { frame, x, y }); return this; }
        /** kind, x, y, then the data */
        Level actor(int kind, int x, int y, int... data) { actors.add(concat(new int[] { kind, x, y }, data)); return this; }
        Level barrel(int x, int y, int... items) { return actor(BARREL, x, y, items); }
        /** A locked zone at a tile: its enemies wait off the right edge and come in two at first, then one for each beaten;
         *  the fourth is placed only on the harder difficulties. A kind below 0 drops in from above. */
        Level zone(int tile, int scene, int... kinds) {
            // Zone ids start at 1 and count within the level.
            int id = ++zones;
            // Zone arguments: id, then the camera's left and right tiles (tile - 2 and tile + 3),
            // then the scene when there is one.
            if (scene < 0) trigger(ZONE, tile, id, tile - 2, tile + 3);
            else trigger(ZONE, tile, id, tile - 2, tile + 3, scene);
            for (int i = 0; i < kinds.length; i++) {
                // Only the last kind of a zone with four or more is limited to a difficulty: 2 for
                // odd ids and 1 for even ones.
                int difficulty = i == kinds.length - 1 && kinds.length > 3 ? 1 + id % 2 : 0;
                // Order 0 for the first two, then 1, 2 and so on: these come in as the earlier
                // ones are beaten.
                int order = Math.max(0, i - 1);
                boolean drop = kinds[i] < 0;
                // Tiles are 56 px wide. The third kind in a zone at tile 6 waits at (6 + 3) * 56 +
                // 20 + 48 = 572, y 80. A dropping one starts at tile * 56 + 40, y -1.
                int x = drop ? tile * 56 + 40 : (tile + 3) * 56 + 20 + 24 * i, y = drop ? -1 : 20 + 30 * (i % 3);
                // A zone with a scene gives its first kind the scene as a fourth value.
                if (scene >= 0 && i == 0) actor(kinds[i], x, y, id, 0, 0, scene);
                else actor(Math.abs(kinds[i]), x, y, id, difficulty, order);
            }
            return this;
        }
        /** The boss arena at a tile: the camera keeps to tiles tile-2 .. tile+3, the boss waits at its right */
        Level arena(int tile, int boss) {
            // 0 stands where a zone's id goes. The boss number is the last argument.
            trigger(ARENA, tile, 0, tile - 2, tile + 3, boss);
            // The boss waits at tile + 2, y 56.
            return actor(BOSS, (tile + 2) * 56, 56);
        }
        byte[] bytes() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(tiles); d.writeByte(terrain);
            // Tile bytes: every fifth tile is 3, other even tiles 0, odd tiles 2. Tiles 0 to 5
            // give 3, 2, 0, 2, 0, 3.
            for (int i = 0; i < tiles; i++) d.writeByte(i % 5 == 0 ? 3 : i % 2 == 0 ? 0 : 2);
            d.writeByte(triggers.size());
            for (int[] t : triggers) {
                d.writeByte(t[0]); d.writeByte(t[1]); d.writeByte(t.length - 2);
                // Arguments are stored plus 1, so -1 fits as 0. Each argument must be between -1
                // and 254.
                for (int i = 2; i < t.length; i++) d.writeByte(t[i] + 1);
            }
            d.writeByte(obstacles.size());
            // x as a short. y is stored plus 56, so values down to -56 fit in a byte (-1 becomes
            // 55).
            for (int[] o : obstacles) { d.writeByte(o[0]); d.writeShort(o[1]); d.writeByte(o[2] + 56); }
            d.writeByte(actors.size());
            for (int[] a : actors) {
                // Kind and data count come first, then the data plus 1, then x and y.
                d.writeByte(a[0]); d.writeByte(a.length - 3);
                for (int i = 3; i < a.length; i++) d.writeByte(a[i] + 1);
                d.writeShort(a[1]); d.writeByte(a[2] + 56);
            }
            return b.toByteArray();
        }
    }

    static int[] concat(int[] a, int[] b) {
        int[] c = new int[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static Level[] levels() {
        Level survival = new Level(8, 0).actor(HERO, 200, 56);
        int[] waves = { 2, 3, 3, 4 };
        // Twelve enemies of kind 1, alternating between x 8 and x 440, with y running 15, 40, 65,
        // 90. Each carries 0 and its wave.
        for (int wave = 0, n = 0; wave < 4; wave++)
            for (int i = 0; i < waves[wave]; i++, n++) survival.actor(1, n % 2 == 0 ? 8 : 440, 15 + 25 * (n % 4), 0, wave);
        return new Level[] {
            survival,
            // 1: the forest; the goblin chief's defeat plays scene 1
            new Level(26, 0).actor(HERO, 40, 56).trigger(CUTSCENE, 1, 0).trigger(MESSAGE, 3, 0).barrel(420, 60, 1, 3)
                .zone(6, -1, 1, 1, 1, 2).trigger(SCENE, 13, 0).barrel(840, 52, 0, 2, 4).obstacle(6, 620, 100).obstacle(9, 1000, 0)
                .zone(16, -1, 1, 2, 4).barrel(1150, 40, 3, 1).trigger(END, 23),
            new Level(28, 0).actor(HERO, 40, 56).trigger(MESSAGE, 2, 1).zone(5, -1, 1, 2, 2).barrel(260, 30, 3, 1)
                .zone(12, -1, 2, 3, -1, 1).obstacle(7, 900, 105).zone(19, -1, 3, 3, 4, 2).barrel(1100, 70, 2, 5).trigger(END, 25),
            // 3: Muspelheim, Surtr (he is drawn from the giants' picture and calls goblins)
            new Level(26, 2).actor(HERO, 40, 56).trigger(MESSAGE, 2, 2).zone(5, -1, 1, 2, 3).barrel(250, 70, 1, 0)
                .zone(11, -1, 9, 3).obstacle(11, 760, 100).arena(17, 0).barrel(1010, 90, 1, 6).trigger(END, 23),
            new Level(28, 1).actor(HERO, 40, 56).trigger(CUTSCENE, 1, 1).trigger(MESSAGE, 3, 4).zone(6, -1, 5, 5, 6)
                .barrel(420, 40, 1, 3).obstacle(7, 600, 105).zone(13, 3, 5, 6, 7).zone(20, -1, 7, 8, 6, 5).barrel(1180, 60, 2, 4).trigger(END, 26),
            new Level(27, 1).actor(HERO, 40, 56).trigger(MESSAGE, 2, 5).zone(5, 4, 5, 6, 7).barrel(380, 80, 0, 1)
                .zone(12, -1, 6, 7, -5).obstacle(8, 860, 100).zone(19, -1, 7, 8, 6).barrel(1150, 30, 3, 5).trigger(END, 25),
            // 6: the shore, Jormungandr
            new Level(26, 1).actor(HERO, 40, 56).trigger(MESSAGE, 2, 6).zone(5, -1, 6, 7, 5).barrel(300, 50, 1, 2)
                .zone(11, -1, 7, 8).arena(17, 1).barrel(1000, 90, 0, 6).trigger(END, 23),
            new Level(28, 2).actor(HERO, 40, 56).trigger(CUTSCENE, 1, 2).trigger(MESSAGE, 3, 7).zone(6, 5, 9, 9, 10)
                .barrel(420, 60, 1, 3).obstacle(6, 640, 100).zone(13, -1, 10, 11, 9, 10).zone(20, -1, 11, 12, 10).barrel(1180, 40, 2, 4).trigger(END, 26),
            // 8: Jotunheim, Garm (he calls the dead)
            new Level(26, 2).actor(HERO, 40, 56).trigger(MESSAGE, 2, 10).zone(5, -1, 9, 10, 13).barrel(280, 40, 1, 0)
                .zone(11, -1, 10, 11).arena(17, 2).barrel(1010, 90, 1, 5).trigger(END, 23),
            new Level(27, 2).actor(HERO, 40, 56).trigger(MESSAGE, 2, 11).zone(5, -1, 9, 10, 11).barrel(300, 80, 3, 2)
                .zone(12, -1, 10, 11, -9).obstacle(11, 880, 100).zone(19, -1, 11, 12, 10).barrel(1150, 40, 1, 6).trigger(END, 25),
            // 10: the gates of Hel
            new Level(26, 0).actor(HERO, 40, 56).trigger(CUTSCENE, 1, 3).trigger(MESSAGE, 4, 12).zone(7, -1, 13, 13, 14, 15)
                .barrel(460, 40, 1, 2).zone(12, -1, 14, 15, 16).arena(18, 3).barrel(1070, 90, 0, 4).trigger(END, 24) };
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) { out.write(data); }
    }

    public static void main(String[] args) throws IOException {
        Level[] levels = levels();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Each offset counts from the end of its own four-byte entry. With 11 levels, level 0's
        // entry reads 44 + 0 - 4 = 40, and 4 + 40 = 44 is where its data starts.
        for (int i = 0; i < levels.length; i++) {
            // each level's data starts at 4 * level + 4 + X
            d.writeInt(4 * levels.length + body.size() - 4 * i - 4);
            body.write(levels[i].bytes());
        }
        d.write(body.toByteArray());
        write("MAPZ", b.toByteArray());

        // per enemy kind 1-16: health, energy when beaten, gold when beaten, damage dealt
        int[][] kinds = { { 200, 1200, 100, 40 }, { 260, 1400, 120, 50 }, { 320, 1600, 150, 60 }, { 500, 3000, 400, 80 },
            { 380, 1800, 150, 70 }, { 440, 2000, 180, 80 }, { 520, 2200, 210, 90 }, { 800, 4000, 500, 120 },
            { 560, 2400, 200, 100 }, { 640, 2600, 240, 110 }, { 720, 2800, 280, 120 }, { 1100, 5000, 700, 160 },
            { 480, 2200, 180, 80 }, { 560, 2400, 210, 90 }, { 640, 2600, 240, 100 }, { 1000, 4500, 600, 140 } };
        // the hero's blows 0-2, throw 3, grab blow 5, dash 7, combos 8-10, knock-outs 12-14, Garm's leap 16,
        // the boss missile 18, the charge 21, the undead sweep 22
        int[] specials = { 100, 120, 160, 150, 0, 80, 0, 120, 200, 220, 250, 0, 150, 250, 400, 0, 150, 0, 120, 0, 0, 150, 120 };
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        // Layout: 16 kinds times 4 shorts, then 23 specials, then 3 shorts, 180 bytes in all.
        // Adding or removing a value shifts everything after it.
        for (int[] k : kinds) for (int v : k) d.writeShort(v);
        for (int v : specials) d.writeShort(v);
        for (int v : new int[] { 100, 200, 300 }) d.writeShort(v);
        write("data", b.toByteArray());

        // a MIDI file of format 0 with one silent track
        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
        // Every name gets the same file: a 6-byte header (format 0, one track, 96 ticks per
        // quarter note) and a 4-byte track holding only the end-of-track event.
        for (String s : new String[] { "logo", "menu", "pick", "seid", "hit", "barrel", "berserk", "win", "lose" }) write(s + ".mid", midi);
    }
}
