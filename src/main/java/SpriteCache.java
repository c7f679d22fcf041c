/**
 * Static slots for 28 sprites, plus a current sprite and index.
 */
final class SpriteCache {
    public static Sprite[] sprites = new Sprite[28];
    public static Sprite currentSprite = null;
    public static int currentIndex = 0;
}
