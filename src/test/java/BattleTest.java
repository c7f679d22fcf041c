/*
 * Plays the prologue battle with simulated key presses and reads the game's state through Host's
 * reflection, using menuState values as checkpoints: 99 for the tutorial, 3 for the player's turn,
 * 1 for moving, 5 for the action menu, 6 for choosing a target, 15 for a win and 16 for a loss.
 * The static helpers reach the battle and its units, move the cursor, and play a turn of attacking
 * or waiting. BattleRulesTest and CampTest reuse these helpers. Each test starts a new game from
 * the main menu, and the game is stopped after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The battle screen: the prologue's battle played by keys to a victory and to a defeat. */
public class BattleTest {
    /**
     * Stops the game after each test, so the next test's toMainMenu starts from a fresh run.
     */
    @After
    public void stop() {
        Host.stop();
    }

    /**
     * The battle is reached through the canvas's FontHolder.battle field.
     */
    static Object battle() {
        return Host.get(Host.canvas(), "FontHolder", "battle");
    }

    /**
     * Goes through Number, so byte, short and int fields all come back as int.
     */
    static int field(Object target, String className, String name) {
        return ((Number) Host.get(target, className, name)).intValue();
    }

    static Vector<?> units() {
        return (Vector<?>) Host.get(battle(), "BattleScreen", "units");
    }

    /**
     * Returns null when no unit of that team is left.
     */
    static Object unit(int team) {
        for (Object unit : units()) {
            if (field(unit, "Unit", "team") == team) {
                return unit;
            }
        }
        return null;
    }

    /** Moves the battle cursor to a tile with the arrow keys. */
    static void cursorTo(int x, int y) {
        // Settles x before y, one key press per tile: -4 when the cursor lies left of the target
        // and -3 otherwise, then -2 when it lies above the target and -1 otherwise. The loops end
        // only once the cursor stands on the given tile.
        while (field(battle(), "BattleScreen", "viewX") != x) {
            Host.key(field(battle(), "BattleScreen", "viewX") < x ? -4 : -3);
        }
        while (field(battle(), "BattleScreen", "viewY") != y) {
            Host.key(field(battle(), "BattleScreen", "viewY") < y ? -2 : -1);
        }
    }

    /** From the prologue's start: the tutorial dialogue, then the battle's cursor. */
    static void toPrologueBattle() {
        Host.toMainMenu();
        StoryTest.newGameOn(0);
        Host.playStoryUntil("the battle", () -> Host.screen().equals("BattleScreen"));
        Host.waitFor("the tutorial", () -> Host.menuState() == 99);
        // -6 is the confirming key the tests press to advance the tutorial dialogue until the
        // state leaves 99.
        while (Host.menuState() == 99) {
            Host.key(-6);
        }
        Host.waitFor("the player's turn", () -> Host.menuState() == 3);
    }

    /** The hero walks next to the first enemy and attacks it; returns when the player may act again. */
    static void heroAttacks() {
        Object hero = unit(0), enemy = unit(1);
        cursorTo(field(hero, "Unit", "tileX"), field(hero, "Unit", "tileY"));
        // Confirming on the hero's tile selects it and enters movement, state 1.
        Host.key(-6);
        assertEquals(1, Host.menuState());
        int ex = field(enemy, "Unit", "tileX"), ey = field(enemy, "Unit", "tileY");
        int[] goal = null;
        for (Object tile : (Vector<?>) Host.get("Unit", "reachableTiles")) {
            int[] t = (int[]) tile;
            // The hero's own tile counts as free even though occupant reports the hero standing on
            // it.
            boolean free = t[0] == field(hero, "Unit", "tileX") && t[1] == field(hero, "Unit", "tileY");
            // A goal must touch the enemy, diagonals included (Chebyshev distance 1), and must be
            // empty or the hero's own tile. Among such tiles, the one with the largest third value
            // wins; with the enemy at 4,7, candidates include 4,8, 3,8 and 3,7.
            if (Math.max(Math.abs(t[0] - ex), Math.abs(t[1] - ey)) == 1 && (free || occupant(t[0], t[1]) == null)
                    && (goal == null || t[2] > goal[2])) {
                goal = t;
            }
        }
        cursorTo(goal[0], goal[1]);
        Host.key(-6);
        // Moving is animated, so the test waits for the action menu. The next confirm picks the
        // attack (state 6), and the one after confirms the target.
        Host.waitFor("the action menu", () -> Host.menuState() == 5);
        Host.key(-6);
        assertEquals(6, Host.menuState());
        Host.key(-6);
        // Besides 3, the wait also ends on 15 or 16, because the attack or the enemies' turn can
        // end the battle.
        Host.waitFor("the enemies' turn and back", () -> Host.menuState() == 3 || Host.menuState() == 15 || Host.menuState() == 16);
    }

    /** The hero stays where it stands and waits; returns when the player may act again or has lost. */
    static void heroWaits() {
        Object hero = unit(0);
        cursorTo(field(hero, "Unit", "tileX"), field(hero, "Unit", "tileY"));
        // Two confirms: one selects the hero, and the second keeps it on its own tile.
        Host.key(-6);
        Host.key(-6);
        Host.waitFor("the action menu", () -> Host.menuState() == 5);
        // -1 moves the action menu's cursor to the entry this helper confirms to end the turn
        // without attacking.
        Host.key(-1);
        Host.key(-6);
        Host.waitFor("the enemies' turn and back", () -> Host.menuState() == 3 || Host.menuState() == 16);
    }

    /**
     * Finds a unit of either team on the tile, or returns null.
     */
    static Object occupant(int x, int y) {
        for (Object u : units()) {
            if (field(u, "Unit", "tileX") == x && field(u, "Unit", "tileY") == y) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void prologueBattleOpensWithItsTutorialDialogue() {
        Host.toMainMenu();
        StoryTest.newGameOn(0);
        Host.playStoryUntil("the battle", () -> Host.screen().equals("BattleScreen"));
        Host.waitFor("the tutorial", () -> Host.menuState() == 99);
        assertTrue((Boolean) Host.get(battle(), "BattleScreen", "started"));
        String[][] script = (String[][]) Host.get("GameScreen2", "script");
        assertEquals(2, script.length);
        assertEquals("6000", script[0][0]);
        assertEquals("0100", script[1][0]);
        // Each press is sent only after textDone, so it turns a fully shown page, and the state
        // must stay 99 until the second script entry is reached.
        while (Host.number("GameScreen2", "scriptIndex") == 0) {
            Host.waitFor("a full page", () -> (Boolean) Host.get("GameScreen2", "textDone"));
            Host.key(-6);
            assertEquals(99, Host.menuState());
        }
        assertEquals(1, Host.number("GameScreen2", "scriptIndex"));
        while (Host.menuState() == 99) {
            Host.key(-6);
        }
        Host.waitFor("the fight", () -> Host.menuState() == 3);
        assertEquals(false, Host.get(battle(), "BattleScreen", "started"));
        // After the tutorial, the battle has moved to step 1 with all 3 units present.
        assertEquals(1, field(battle(), "BattleScreen", "stepIndex"));
        assertEquals(3, units().size());
    }

    @Test
    public void prologueBattleWonGoesOnToTheFirstChapter() {
        toPrologueBattle();
        assertEquals(3, units().size());
        // Attacks turn after turn until the state leaves 3; the test then requires the win state,
        // 15.
        while (Host.menuState() == 3) {
            heroAttacks();
        }
        assertEquals(15, Host.menuState());
        Host.waitFor("the story", () -> Host.screen().equals("GameScreen2"));
        assertEquals(1, Host.number("GameScreen", "scrollIndex"));
        assertEquals(5, ((Vector<?>) Host.get("GameScreen2", "party")).size());
        Host.playStoryUntil("the camp", () -> Host.menuState() == -1);
    }

    @Test
    public void prologueBattleLostGoesBackToTheTitle() {
        toPrologueBattle();
        int turn = field(battle(), "BattleScreen", "turnNumber");
        while (Host.menuState() == 3) {
            heroWaits();
            // Each wait either loses the battle (16) or advances turnNumber by exactly one.
            assertTrue(Host.menuState() == 16 || field(battle(), "BattleScreen", "turnNumber") == ++turn);
        }
        Host.waitFor("the title", () -> Host.screen().equals("GameMenu") && Host.menuState() == 3);
        // A loss empties the party and clears the battle's units before the title menu, state 3,
        // shows.
        assertEquals(0, ((Vector<?>) Host.get("GameScreen2", "party")).size());
        assertEquals(null, Host.get(battle(), "BattleScreen", "units"));
    }
}
