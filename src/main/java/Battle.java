/**
 * One inventory stack: an item id and how many of it are held.
 */
public final class Battle {
    public short itemId;
    /**
     * This is a signed byte, so counts past 127 wrap to negative values.
     */
    public byte count;
    public byte flag;
}
