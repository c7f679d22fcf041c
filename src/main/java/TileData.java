/**
 * Per-tile fields plus static tables shared by all tiles.
 */
public final class TileData extends TileBase {
    public static boolean[] walkable;
    public static short[] heights;
    public static byte[] tileTypes;
    public short tileIndex;
    public byte tileVariant;

}
