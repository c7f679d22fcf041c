import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas once, shows it and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
    FontHolder canvas;

    protected void startApp() {
        // startApp runs again on each resume; the check keeps one canvas and one loop thread.
        if (canvas == null) {
            canvas = new FontHolder(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopAllPlayers();
    }
}
