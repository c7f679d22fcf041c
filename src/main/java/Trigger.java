import javax.microedition.lcdui.Image;

/**
 * The contents of a map file after its tiles (Level): each entry is a hero's start tile, each
 * rule an enemy unit (tile x, tile y, kind, facing, team), and each action list a run of
 * triples.
 */
final class Trigger {
    /**
     * Static, so every Trigger of the loaded map shares these tables.
     */
    static Image[] images;
    static short[][] rules;
    static short[][] actions;
    short id;
    byte tileX;
    byte tileY;

    Trigger(short id, byte tileX, byte tileY) {
        this.id = id;
        this.tileX = tileX;
        this.tileY = tileY;
    }
}
