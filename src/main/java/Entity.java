/**
 * Holds an id and a level reference; the constructor ignores its argument.
 */
public final class Entity {
    public short id;
    public Level level = null;

    public Entity(GameScreen2 game) {

    }
}
