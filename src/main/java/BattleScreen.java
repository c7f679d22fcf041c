import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The battle screen (phase 4).
 */
public final class BattleScreen extends GameScreen {
    Image topImage, middleImage, bottomImage, leftImage, rightImage, cursorImage, frameImage;
    boolean started;
    int stepIndex;
    boolean loaded;
    int turnNumber;
    int viewX, viewY;
    Vector<Unit> units;
    String[] pendingText;
    int lineIndex;
    boolean finished;
    byte nextState;
    Vector candidates = new Vector();
    Vector hitMarkers = new Vector();
    Unit activeUnit;

    public BattleScreen() {
        phase = 4;
    }

    public void enter(FontHolder canvas) {
        gameCanvas = canvas;
        graphics = canvas.graphics;
    }

    public void update() {
    }

    public void render() {
    }

    public void tick() {
    }

    public void handleKey(int key) {
    }

    final void load(DataInputStream in) {
    }

    final void load(short id) {
    }

    final void attackAt(int x, int y) {
    }

    final boolean isInBounds(int x, int y) {
        return false;
    }

    final Unit unitAt(int x, int y) {
        return null;
    }
}
