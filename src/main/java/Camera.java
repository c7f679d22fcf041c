/**
 * Centres a 240 by 320 pixel view on one tile of the current level, whose tiles are 24 pixels
 * square, and clamps the view to the level's edges. The scroll offsets are static, so every Camera
 * shares them, and constructing a Camera resets them to 0.
 */
public final class Camera {
    public short lastTile;
    public static short scrollX;
    public static short scrollY;
    public static short prevScrollX;
    public static short prevScrollY;
    public byte scale;
    public short tile;

    public Camera() {
        scrollX = 0;
        scrollY = 0;
        this.scale = 1;
        this.lastTile = 0;
    }

    public final void centerOnTile(short tile) {
        this.tile = tile;
        short x = (short)(this.tile % GameScreen2.world.level.columns * 24);
        short y = (short)(this.tile / GameScreen2.world.level.columns * 24);
        // Subtracting half the view and adding half a tile puts the tile's centre mid-view: tile
        // 27 with 10 columns gives x = 7 * 24 = 168, so scrollX = 168 - 120 + 12 = 60.
        scrollX = (short)(x - 240 / 2 + 24 / 2);
        if(scrollX < 0) {
            scrollX = 0;
        } else if(scrollX + 240 > GameScreen2.world.level.pixelWidth) {
            scrollX = (short)(GameScreen2.world.level.pixelWidth - 240);
        }

        scrollY = (short)(y - 320 / 2 + 24 / 2);
        if(scrollY < 0) {
            scrollY = 0;
        } else if(scrollY + 320 > GameScreen2.world.level.pixelHeight) {
            scrollY = (short)(GameScreen2.world.level.pixelHeight - 320);
        }

    }
}
