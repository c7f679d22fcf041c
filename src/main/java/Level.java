/*
 * Reads one binary level from a stream and fills this level's grid and tile fields, plus static
 * trigger tables on GameScreen and Trigger. The order is fixed: header bytes, the tile map as
 * shorts, trigger entries, five-short rules, variable-length action lists, then a tile count. Any
 * exception is printed and stops the read, so fields not yet reached keep their old values. The
 * stream is closed whichever way the read ends.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Level {
    public short pixelWidth;
    public short pixelHeight;
    public byte columns;
    private byte rows;
    private byte tileCount;
    short[] tileMap;
    public TileData[] tiles;

    public Level() {
    }

    /**
     * levelPack is not used; the path is resolved as a class resource.
     */
    public Level(String level, short levelPack) {
        this.loadLevel(level);
    }

    public Level(DataInputStream in) {
        this.loadLevel(in);
    }

    private void loadLevel(String level) {
        this.loadLevel(new DataInputStream(this.getClass().getResourceAsStream(level)));
    }

    private void loadLevel(DataInputStream in) {
        try {
            byte imageCount = in.readByte();
            GameScreen.difficulty = in.readByte();
            // The array holds one fewer image than the count read, so a count of 0 gives a
            // negative size, which throws and ends the load.
            Trigger.images = new Image[imageCount - 1];
            // This header byte is read only to move past it.
            in.readByte();
            this.columns = in.readByte();
            this.rows = in.readByte();
            // Sizes are in 24-pixel tiles, e.g. 10 columns give 240 pixels, which is exactly
            // Camera's view width.
            this.pixelWidth = (short)(this.columns * 24);
            this.pixelHeight = (short)(this.rows * 24);
            // Row-major: a tile's index is row * columns + column, which is how Camera splits it
            // back into x and y.
            this.tileMap = new short[this.rows * this.columns];
            for(int r = 0; r < this.tileMap.length; ++r) {
                this.tileMap[r] = in.readShort();
            }

            in.readShort();
            // The old entries are dropped and gc is requested before the new array is allocated,
            // so both sets need not be held at once.
            GameScreen.entries = null;
            System.gc();
            GameScreen.entries = new Trigger[in.readByte()];
            for(int e = 0; e < GameScreen.entries.length; ++e) {
                GameScreen.entries[e] = new Trigger(in.readByte(), in.readByte(), in.readByte());
            }

            Trigger.rules = new short[in.readByte()][5];
            int rl = 0;

            int j;
            for(; rl < Trigger.rules.length; ++rl) {
                for(j = 0; j < 5; ++j) {
                    Trigger.rules[rl][j] = in.readShort();
                }
            }

            Trigger.actions = new short[in.readByte()][];
            rl = 0;

            int k;
            for(; rl < Trigger.actions.length; ++rl) {
                j = in.readByte();
                // Each action is flattened into groups of three shorts, e.g. a count of 2 gives a
                // six-short array.
                Trigger.actions[rl] = new short[j * 3];

                for(k = 0; k < j; ++k) {
                    Trigger.actions[rl][k * 3] = in.readShort();
                    Trigger.actions[rl][k * 3 + 1] = in.readShort();
                    Trigger.actions[rl][k * 3 + 2] = in.readShort();
                }
            }

            this.tileCount = in.readByte();
            this.tiles = new TileData[this.tileCount];
            for(int t = 0; t < this.tileCount; ++t) {
                // Tiles are created empty; the stream carries only their count.
                this.tiles[t] = new TileData();
            }
        } catch(Exception e) {
			e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch(Exception e) {
            }
        }

    }
}
