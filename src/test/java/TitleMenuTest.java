/*
 * Checks the title menu's jobs with the game running in Host: startup, help and about scrolling,
 * the sound switch, link requests and exit. cursor reads GameMenu.cursor from the canvas's menu.
 * selectItem presses -4 until the cursor is on the item, then presses -6. Every test but the first
 * reaches the menu through toMainMenu, which leaves sound off. The first answers the prompt with
 * -6 alone and so finds sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start and the title menu's own jobs, through the MIDlet in the host. */
public class TitleMenuTest {
    @After
    public void stop() {
        Host.stop();
    }

    static int cursor() {
        return ((Number) Host.get(Host.get(Host.canvas(), "FontHolder", "menu"), "GameMenu", "cursor")).intValue();
    }

    static void selectItem(int item) {
        // Only -4 is pressed because the cursor wraps. From 7, two presses go to 0 and then 1, as
        // the first test checks, so any item is reached from any start.
        while (cursor() != item) {
            Host.key(-4);
        }
        Host.key(-6);
    }

    @Test
    public void startShowsLogosLoadsAndReachesTheMenu() {
        Host.start();
        Host.waitFor("the first logo", () -> Host.menuState() == 0);
        Host.waitFor("the second logo", () -> Host.menuState() == 1);
        Host.waitFor("the loading screen", () -> Host.screen().equals("SceneLoader"));
        Host.waitFor("the sound prompt", () -> Host.menuState() == 9 && Host.screen().equals("GameMenu"));
        assertTrue(Host.get("GameScreen", "images") != null);
        Host.key(-6);
        Host.waitFor("the main menu", () -> Host.menuState() == 3 && Host.screen().equals("GameMenu"));
        assertTrue((Boolean) Host.get("GameScreen", "soundEnabled"));
        Host.key(-3);
        // From item 0, -3 wraps the cursor back to 7.
        assertEquals(7, cursor());
        Host.key(-4);
        Host.key(-4);
        assertEquals(1, cursor());
    }

    @Test
    public void helpAndAboutScrollAndReturn() {
        Host.toMainMenu();
        Object menu = Host.get(Host.canvas(), "FontHolder", "menu");
        selectItem(4);
        assertEquals(4, Host.menuState());
        // top is the help page's starting offset. The about page is checked against the same
        // value, so both must start there.
        int top = (Integer) Host.get(menu, "GameMenu", "textOffset");
        Host.key(-2);
        Host.waitFor("the help text to scroll", () -> (Integer) Host.get(menu, "GameMenu", "textOffset") < top);
        // -7 leaves help while -6 leaves about, and each returns to state 3.
        Host.key(-7);
        assertEquals(3, Host.menuState());
        selectItem(5);
        assertEquals(6, Host.menuState());
        Host.key(-2);
        Host.waitFor("the about text to scroll", () -> (Integer) Host.get(menu, "GameMenu", "textOffset") < top);
        Host.key(-6);
        assertEquals(3, Host.menuState());
    }

    @Test
    public void soundSwitchesOffAndOn() {
        Host.toMainMenu();
        assertFalse((Boolean) Host.get("GameScreen", "soundEnabled"));
        // Item 3 confirmed with -6 turns sound on. Pressing -4 before confirming turns it off
        // again.
        selectItem(3);
        assertEquals(7, Host.menuState());
        Host.key(-6);
        assertEquals(3, Host.menuState());
        assertTrue((Boolean) Host.get("GameScreen", "soundEnabled"));
        selectItem(3);
        Host.key(-4);
        Host.key(-6);
        assertFalse((Boolean) Host.get("GameScreen", "soundEnabled"));
    }

    @Test
    public void linksAskTheHostForTheJadUrls() {
        Host.toMainMenu();
        // Cleared after startup so the list holds only the request from item 2 and the two from
        // the menu opened by item 6, in the order pressed.
        Host.requests.clear();
        selectItem(2);
        selectItem(6);
        assertEquals(8, Host.menuState());
        Host.key(-6);
        Host.key(-4);
        Host.key(-6);
        Host.key(-7);
        assertEquals(3, Host.menuState());
        assertEquals(java.util.List.of("http://localhost/qqgame", "http://localhost/more1", "http://localhost/more2"), Host.requests);
    }

    @Test
    public void exitEndsTheMidlet() {
        Host.toMainMenu();
        selectItem(7);
        // Exit is complete once another MIDlet is current. The @After stop then finds nothing to
        // end.
        Host.waitFor("the MIDlet to be destroyed", () -> !Host.midlet().getClass().getName().equals("GameMIDlet"));
    }
}
