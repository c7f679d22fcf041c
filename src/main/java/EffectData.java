import javax.microedition.lcdui.Font;

/**
 * The font of the effect texts, set by FontHolder.loadFonts.
 */
final class EffectData {
    /**
     * This stays null until FontHolder.loadFonts has run.
     */
    static Font sparkleEffect;
}
