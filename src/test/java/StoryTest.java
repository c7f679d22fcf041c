/*
 * Checks that a new game starts the prologue on GameScreen2 and that the story runs through its
 * title card, dialogue, level change, scene change and tile changes to the battle. newGameOn picks
 * title item 0 and moves the slot cursor with -4 until it reaches the slot. With a seeded slot,
 * the first test checks that -7 at the confirmation keeps the saved bytes and -6 rewrites them.
 * The second test reads the script, inventory, camera and tile tables at each stage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New game and the story screen running the prologue's script. */
public class StoryTest {
    @After
    public void stop() {
        Host.stop();
    }

    static void newGameOn(int slot) {
        TitleMenuTest.selectItem(0);
        assertEquals(5, Host.menuState());
        // The cursor is read again after each -4, so this works from any starting slot.
        while (TitleMenuTest.cursor() != slot) {
            Host.key(-4);
        }
        Host.key(-6);
    }

    @Test
    public void newGameAsksBeforeOverwritingAnOccupiedSlot() throws Exception {
        Host.start();
        // Seeded after start and before the sound prompt is answered. This test answers with -6
        // alone rather than calling toMainMenu.
        Host.seedOccupiedSlot();
        Host.waitFor("the sound prompt", () -> Host.menuState() == 9 && Host.screen().equals("GameMenu"));
        Host.key(-6);
        Host.waitFor("the main menu", () -> Host.menuState() == 3 && Host.screen().equals("GameMenu"));
        newGameOn(0);
        assertEquals(11, Host.menuState());
        Host.key(-7);
        assertEquals(3, Host.menuState());
        // Slot 0's first byte is still 1 after -7, and reads -1 once the prologue starts.
        assertEquals(1, Host.record(0)[0]);
        newGameOn(0);
        assertEquals(11, Host.menuState());
        Host.key(-6);
        Host.waitFor("the prologue", () -> Host.screen().equals("GameScreen2"));
        assertEquals(-1, Host.record(0)[0]);
        assertEquals(0, Host.number("GameScreen", "scrollIndex"));
        assertEquals(0, Host.number("GameScreen", "level"));
        // A party of 1 matches the single hero row written for the prologue.
        assertEquals(1, ((java.util.Vector<?>) Host.get("GameScreen2", "party")).size());
        assertNotNull(Host.get("GameDataLoader", "actions"));
    }

    @Test
    public void storyRunsThePrologueToItsBattle() {
        Host.toMainMenu();
        newGameOn(0);
        Host.waitFor("the prologue", () -> Host.screen().equals("GameScreen2"));
        Host.waitFor("the title card", () -> Host.menuState() == 4);
        String[][] script = (String[][]) Host.get("GameScreen2", "script");
        assertEquals("\u5e8f\u7ae0", script[0][0]);
        Host.playStoryUntil("the dialogue", () -> Host.menuState() == 2);
        // The script field is read again after the dialogue starts and now has three rows.
        assertEquals(3, ((String[][]) Host.get("GameScreen2", "script")).length);
        Host.playStoryUntil("the next level", () -> Host.number("GameScreen", "level") == 1);
        // Item 96 counts 2, as the level-0 item action grants.
        assertEquals(2, Host.itemCount(96));
        assertEquals(3, Host.itemCount(101));
        Host.playStoryUntil("the scene change", () -> Host.screen().equals("SceneLoader"));
        // After the scene change the values are background 1, world entity id 10 and camera
        // scrollY 92. Once lastTile reaches 1, scrollY is 112, which is 20 more.
        assertEquals(1, Host.number("GameScreen2", "backgroundIndex"));
        Object world = Host.get("GameScreen2", "world");
        assertEquals(10, ((Number) Host.get(world, "Entity", "id")).intValue());
        assertEquals(92, Host.number("Camera", "scrollY"));
        Host.playStoryUntil("the step clamp", () -> ((Number) Host.get(Host.get("GameScreen2", "camera"), "Camera", "lastTile")).intValue() == 1);
        assertEquals(112, Host.number("Camera", "scrollY"));
        // Tile tables after the step clamp: tile 3 walkable, tile 4 not, tile 3 at height 7, and
        // the first four types 3, 0, 0, 2.
        assertTrue(((boolean[]) Host.get("TileData", "walkable"))[3]);
        assertFalse(((boolean[]) Host.get("TileData", "walkable"))[4]);
        assertEquals(7, ((short[]) Host.get("TileData", "heights"))[3]);
        assertArrayEquals(new byte[] {3, 0, 0, 2}, java.util.Arrays.copyOf((byte[]) Host.get("TileData", "tileTypes"), 4));
        Host.playStoryUntil("the battle", () -> Host.screen().equals("BattleScreen"));
        // The battle opens in state 99, with script row 0 starting with 6000, the first page of
        // the level-1 group 0.
        assertEquals(99, Host.menuState());
        assertEquals("6000", ((String[][]) Host.get("GameScreen2", "script"))[0][0]);
    }
}
