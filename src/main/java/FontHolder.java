import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas: holds each screen once, draws into one off-screen Graphics and runs the frame
 * loop (tick and render of the current screen, then paint). Keys go to the current screen.
 */
public final class FontHolder extends GameCanvas implements Runnable {
    static final int width = 240;
    static final int height = 320;
    static Font textFont;
    private static Random random = new Random();

    GameMIDlet midlet;
    Graphics graphics;
    int animTick;
    boolean exitRequested;
    GameScreen currentScreen;
    GameMenu menu;
    GameScreen2 gameScreen;
    SceneLoader sceneLoader;
    BattleScreen battle;

    FontHolder(GameMIDlet midlet) {
        // false keeps key events flowing to keyPressed.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        graphics = getGraphics();
        menu = new GameMenu();
        gameScreen = new GameScreen2();
        sceneLoader = new SceneLoader();
        battle = new BattleScreen();
        menu.enter(this);
        menu.loadLogo();
        currentScreen = menu;
    }

    public void run() {
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            // The frame and keyPressed share this lock, so a key is never handled midway through a
            // frame.
            synchronized (this) {
                currentScreen.tick();
                currentScreen.render();
                animTick++;
            }
            flushGraphics();
            // Frames aim at 50 ms, about 20 a second. A frame that overran still sleeps 1 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    protected synchronized void keyPressed(int keyCode) {
        currentScreen.handleKey(keyCode);
    }

    /** Loads the tile images of the battle map. */
    void initGame() {
        GameData.tileImages = new javax.microedition.lcdui.Image[] {GameScreen.loadResourceImage("/7/0.bmp", 0L)};
    }

    static void loadFonts() {
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        EffectData.sparkleEffect = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /** A random int from min to max inclusive. */
    static int randomInt(int min, int max) {
        // max must be at least min. E.g. randomInt(1, 6) takes a remainder of 0 to 5, giving 1 to
        // 6.
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }
}
