/**
 * Frame count of the hit effect (sequence 0 of GameScreen.titleSprite).
 */
final class Frames {
    /**
     * Plain static int, not a constant, so code may reassign it.
     */
    static int count = 4;
}
