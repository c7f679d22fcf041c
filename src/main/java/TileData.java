/**
 * A tile's index and variant, with static 128-entry walkable, height and type tables shared by all
 * tiles.
 */
public final class TileData extends TileBase {
    public static boolean[] walkable = new boolean[128];
    public static short[] heights = new short[128];
    public static byte[] tileTypes = new byte[128];
    public short tileIndex;
    public byte tileVariant;

}
