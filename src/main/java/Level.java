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
            // Fields are read strictly in file order, so reordering any read corrupts every value
            // after it.
            byte imageCount = in.readByte();
            GameScreen.difficulty = in.readByte();
            // One slot fewer than the count byte. A count of 0 gives a negative size and aborts
            // loading through the catch.
            Trigger.images = new Image[imageCount - 1];
            in.readByte();
            this.columns = (byte)in.readByte();
            this.rows = (byte)in.readByte();
            // Pixel size is 24 pixels per tile, matching Camera. Width and height are bytes, so
            // negative values are possible if the stored byte is 128 or more.
            this.pixelWidth = (short)(this.columns * 24);
            this.pixelHeight = (short)(this.rows * 24);
            this.tileMap = new short[this.rows * this.columns];
            for(int r = 0; r < this.tileMap.length; ++r) {
                short tileChange = (short)in.readShort();

                this.tileMap[r] = tileChange;
            }

            in.readShort();
            // The old trigger array is dropped before the new one is allocated, which frees memory
            // first.
            GameScreen.entries = null;
            System.gc();
            GameScreen.entries = new Trigger[in.readByte()];
            for(int lenght = 0; lenght < GameScreen.entries.length; ++lenght) {
                GameScreen.entries[lenght] = new Trigger((short)in.readByte(), (byte)in.readByte(), (byte)in.readByte());
            }

            // Each rule is five shorts.
            Trigger.rules = new short[in.readByte()][5];
            int rl = 0;

            int j;
            for(int value = 0; rl < Trigger.rules.length; ++rl) {
                for(j = 0; j < 5; ++j) {
                    value = (short)in.readShort();
                    Trigger.rules[rl][j] = (short)value;
                }
            }

            Trigger.actions = new short[in.readByte()][];
            rl = 0;

            int k;
            for(int value = 0; rl < Trigger.actions.length; ++rl) {
                j = (short)in.readByte();
                // Each action entry stores count*3 shorts as flat triples.
                Trigger.actions[rl] = new short[j * 3];

                for(k = 0; k < j; ++k) {
                    value = (short)in.readShort();
                    Trigger.actions[rl][k * 3] = (short)value;
                    value = (short)in.readShort();
                    Trigger.actions[rl][k * 3 + 1] = (short)value;
                    value = (short)in.readShort();
                    Trigger.actions[rl][k * 3 + 2] = (short)value;
                }
            }

            this.tileCount = (byte)in.readByte();
            this.tiles = new TileData[this.tileCount];
            for(int t = 0; t < this.tileCount; ++t) {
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
