/**
 * One 12-byte script record, as GameDataLoader parses it. Which of the value fields are used
 * depends on kind.
 */
final class Action {
    /**
     * kind decides which of the fields below hold a value; read the others only for kinds that set
     * them.
     */
    byte kind;
    boolean chained;
    short fromStep;
    short toStep;
    short textId;
    short imageIndex;
    short labelIndex;
    short minStep;
    short tileIndex;
    short tileHeight;
    byte tileType;
    byte variant;
    byte axis;
    byte delta;
    short steps;
    short value;
    short itemId;
    short itemCount;
    short startTile;
    short chapterId;
    byte music;
    boolean done;
}
