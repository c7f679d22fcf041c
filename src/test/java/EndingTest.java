/*
 * Plays one run from the camp through the first chapter's battle to the second chapter's ending
 * and back to the title, reading the game's state by reflection through Host. The test sets
 * Billing.paid before it picks camp item 5, so flag 0 gets set. It then picks camp item 0 and
 * repeats playTurn while menuState stays 3. Each call moves one team-0 unit whose actionDone is
 * false. The @After hook stops the MIDlet after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * With the billing stand-in set to paid by this test's own call, the first extra opens the first
 * chapter's battle; won, it leads to the second chapter, whose story ends with the ending text and
 * goes back to the title.
 */
public class EndingTest {
    /**
     * Runs whether the test passes or fails, so a game left running does not carry into the next
     * test.
     */
    @After
    public void stop() {
        Host.stop();
    }

    static int x(Object unit) {
        return BattleTest.field(unit, "Unit", "tileX");
    }

    static int y(Object unit) {
        return BattleTest.field(unit, "Unit", "tileY");
    }

    /** Each hero in turn walks next to an enemy and attacks it, or toward the nearest one and waits. */
    static void playTurn() {
        // Keeps the last team-0 unit in the list whose actionDone is false, so heroes move from
        // the end of the unit list toward the front.
        Object hero = null;
        for (Object unit : BattleTest.units()) {
            if (BattleTest.field(unit, "Unit", "team") == 0 && !(Boolean) Host.get(unit, "Unit", "actionDone")) {
                hero = unit;
            }
        }
        BattleTest.cursorTo(x(hero), y(hero));
        Host.key(-6);
        assertEquals(1, Host.menuState());
        int[] goal = null;
        int best = Integer.MAX_VALUE;
        // Picks the reachable tile with the smallest Manhattan distance to any team-1 unit,
        // skipping tiles held by another unit. Ties keep the earlier tile because the test is
        // strict. Example: from tile (4,6), an enemy at (4,7) is 1 away, which beats tile (3,5) at
        // 3 from its nearest enemy.
        for (Object tile : (Vector<?>) Host.get("Unit", "reachableTiles")) {
            int[] t = (int[]) tile;
            Object there = BattleTest.occupant(t[0], t[1]);
            if (there != null && there != hero) {
                continue;
            }
            for (Object enemy : BattleTest.units()) {
                int distance = Math.abs(x(enemy) - t[0]) + Math.abs(y(enemy) - t[1]);
                if (BattleTest.field(enemy, "Unit", "team") == 1 && distance < best) {
                    best = distance;
                    goal = t;
                }
            }
        }
        BattleTest.cursorTo(goal[0], goal[1]);
        Host.key(-6);
        // If the walk ends in state 5, the test presses -6, presses -1 only while state 5 remains,
        // then presses -6 again. Otherwise nothing more is pressed.
        Host.waitFor("the walk", () -> Host.menuState() != 2);
        if (Host.menuState() == 5) {
            Host.key(-6);
            if (Host.menuState() == 5) {
                Host.key(-1);
            }
            Host.key(-6);
        }
        // The caller loops only on 3. The test expects 15 once the battle is won.
        Host.waitFor("the next hero", () -> Host.menuState() == 3 || Host.menuState() == 15 || Host.menuState() == 16);
    }

    @Test
    public void paidFirstChapterIsWonAndTheSecondEndsTheGame() {
        // Billing.pay returns the paid field, so it is set after reaching the camp and before item
        // 5 is chosen.
        CampTest.toCamp();
        Host.set(null, "Billing", "paid", true);
        CampTest.campItem(5);
        Host.key(-6);
        assertTrue(((boolean[]) Host.get("FlagStore", "flags"))[0]);
        CampTest.back();
        CampTest.campItem(0);
        Host.waitFor("the first chapter's battle", () -> Host.screen().equals("BattleScreen") && Host.menuState() == 3);
        // Eight units matches the first chapter's map as generated: five heroes and three enemies.
        assertEquals(8, BattleTest.units().size());
        while (Host.menuState() == 3) {
            playTurn();
        }
        assertEquals(15, Host.menuState());
        Host.waitFor("the second chapter", () -> Host.screen().equals("GameScreen2"));
        // Reaching the second chapter gives scrollIndex 2 and level 1. Back at the title,
        // scrollIndex reads 0 again.
        assertEquals(2, Host.number("GameScreen", "scrollIndex"));
        assertEquals(1, Host.number("GameScreen", "level"));
        Host.playStoryUntil("the ending", () -> Host.menuState() == 8);
        Host.playStoryUntil("the title", () -> Host.screen().equals("GameMenu") && Host.menuState() == 3);
        assertEquals(0, Host.number("GameScreen", "scrollIndex"));
    }
}
