/*
 * Plays the game by keys up to the first chapter's camp once, and each test then opens one camp
 * menu entry by moving the cursor and confirming. The tests check party info, equipment, the item
 * list, the shop, the locked extras and the system menu. menuState is read after each key as a
 * checkpoint, and settle waits out the sliding transitions before the next key. All tests share
 * one game, so money, inventory, equipment, flags and sound persist from one test to the next, and
 * the after hook backs out to the camp when a test stops midway. The system test quits to the
 * title and loads its save, which brings the game back to the camp.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The camp menu of the first chapter and loading from the title. The game is played
 * once by keys up to the camp; each test starts and ends there.
 */
public class CampTest {
    /**
     * Runs once for the class: wins the prologue battle, then plays the story until the camp,
     * state -1.
     */
    @BeforeClass
    public static void toCamp() {
        BattleTest.toPrologueBattle();
        while (Host.menuState() == 3) {
            BattleTest.heroAttacks();
        }
        Host.waitFor("the story", () -> Host.screen().equals("GameScreen2"));
        Host.playStoryUntil("the camp", () -> Host.menuState() == -1);
        settle();
    }

    @AfterClass
    public static void stop() {
        Host.stop();
    }

    /** After a failed test, backs out to the camp menu so the next test can start. */
    @org.junit.After
    public void backToCamp() {
        // Presses -7 at most 8 times, 1.5 seconds apart. It stops once the camp menu shows with no
        // transition running, or as soon as the screen is no longer GameScreen2.
        for (int i = 0; i < 8 && !(Host.menuState() == -1 && Host.number("GameScreen2", "transition") == 0) && Host.screen().equals("GameScreen2"); i++) {
            Host.key(-7);
            Host.pause(1500);
        }
    }

    /** Waits for the camp screens' slide to end, in the screens that slide. */
    static void settle() {
        // Only these states slide; in any other state the wait ends at once, whatever transition
        // holds.
        List<Integer> sliding = List.of(-1, -6, -7, -13, -14, -15, 12, 97);
        Host.waitFor("the slide to end", () -> Host.screen().equals("GameScreen2")
                && (Host.number("GameScreen2", "transition") == 0 || !sliding.contains(Host.menuState())));
    }

    static int cursor() {
        // The camp menu's cursor is GameScreen.frameCount, the same field BattleRulesTest uses as
        // the item cursor.
        return Host.number("GameScreen", "frameCount");
    }

    /** Chooses a camp menu item and waits for its screen. */
    static void campItem(int item) {
        settle();
        assertEquals(-1, Host.menuState());
        // Each -2 press moves the cursor one entry; the loop stops on the requested one.
        while (cursor() != item) {
            Host.key(-2);
        }
        Host.key(-6);
        Host.waitFor("camp item " + item, () -> Host.menuState() != -1);
        settle();
    }

    static void back() {
        Host.key(-7);
        settle();
    }

    static Object hero(int index) {
        return ((Vector<?>) Host.get("GameScreen2", "party")).get(index);
    }

    static int stat(Object target, String className, String name) {
        return BattleTest.field(target, className, name);
    }

    static int money() {
        return Host.number("Unit", "money");
    }

    @Test
    public void partyInfoShowsEachHerosStatsAndAbilities() {
        campItem(1);
        // Entry 1 opens the party info screen, state 12; confirming there opens the stats page,
        // state 14.
        assertEquals(12, Host.menuState());
        Host.key(-6);
        Host.waitFor("the stats page", () -> Host.menuState() == 14);
        // heroState is the Unit built for the shown hero; its attack must equal that of party
        // member 0.
        Object shown = Host.get("GameScreen2", "heroState");
        assertEquals(stat(hero(0), "Hero", "attack"), stat(shown, "Unit", "attack"));
        // -4 steps to the next hero, whose kind is 1 and whose luck comes from party member 1.
        Host.key(-4);
        shown = Host.get("GameScreen2", "heroState");
        assertEquals(1, stat(shown, "Unit", "kind"));
        assertEquals(stat(hero(1), "Hero", "luck"), stat(shown, "Unit", "luck"));
        back();
        assertEquals(12, Host.menuState());
        Host.key(-2);
        Host.key(-6);
        Host.waitFor("the abilities page", () -> Host.menuState() == 13);
        // Pressing -3 steps the other way from -4; after it, the shown hero's kind is 4.
        assertEquals(2, stat(Host.get("GameScreen2", "heroState"), "Unit", "abilityCount"));
        Host.key(-3);
        assertEquals(4, stat(Host.get("GameScreen2", "heroState"), "Unit", "kind"));
        back();
        back();
        assertEquals(-1, Host.menuState());
    }

    /** Equips the item the equipment list offers first for a slot; returns its id. */
    static int equipFirst(int slot) {
        // pageIndex is the equipment slot under the cursor, and -2 moves it down one slot.
        while (Host.number("GameScreen", "pageIndex") != slot) {
            Host.key(-2);
        }
        Host.key(-6);
        assertEquals(-8, Host.menuState());
        // State -8 lists the items for the slot; selectedItem is the entry offered first, and
        // confirming equips it and returns to -4.
        int id = stat(Host.get("GameScreen2", "selectedItem"), "Battle", "itemId");
        Host.key(-6);
        assertEquals(-4, Host.menuState());
        return id;
    }

    @Test
    public void equipmentSwapsItemsAndTheirStats() {
        campItem(2);
        assertEquals(-4, Host.menuState());
        Object hero = hero(0);
        int attack = stat(hero, "Hero", "attack"), old = stat(hero, "Hero", "weaponSlot");
        int oldCount = Host.itemCount(old);
        int id = equipFirst(0);
        assertEquals(id, stat(hero, "Hero", "weaponSlot"));
        Object[] items = (Object[]) Host.get("GameData", "items");
        // The hero's attack loses the old weapon's bonus and gains the new one's. For example,
        // attack 20 with old bonus 5 and new bonus 8 becomes 23. The old weapon goes back into the
        // inventory, raising its count by one.
        assertEquals(attack - stat(items[old], "Item", "attackBonus") + stat(items[id], "Item", "attackBonus"), stat(hero, "Hero", "attack"));
        assertEquals(oldCount + 1, Host.itemCount(old));
        // Equipping the first offer again brings back the old weapon, so attack and counts return
        // to their starting values.
        assertEquals(old, equipFirst(0));
        assertEquals(attack, stat(hero, "Hero", "attack"));
        assertEquals(oldCount, Host.itemCount(old));
        Host.key(-4);
        // -4 then confirm reaches state -9, and the next confirm returns to -4.
        Host.key(-6);
        assertEquals(-9, Host.menuState());
        Host.key(-6);
        assertEquals(-4, Host.menuState());
        back();
        assertEquals(-1, Host.menuState());
    }

    @Test
    public void itemsAreListedByCategory() {
        campItem(3);
        assertEquals(-5, Host.menuState());
        // Each category's id range, as in Item: consumables 96-101, weapons 0-51, armour 52-72,
        // accessories 73-85 and charms 86-95. Each list must hold exactly the inventory stacks in
        // that range, in inventory order, and must not be empty.
        int[] first = {96, 0, 52, 73, 86}, end = {102, 52, 73, 86, 96};
        for (int category = 0; category < 5; category++) {
            List<Integer> expected = new ArrayList<>(), shown = new ArrayList<>();
            for (Object stack : (Vector<?>) Host.get("GameScreen2", "inventory")) {
                int id = stat(stack, "Battle", "itemId");
                if (id >= first[category] && id < end[category]) {
                    expected.add(id);
                }
            }
            for (Object stack : (Vector<?>) Host.get("GameScreen2", "shownItems")) {
                shown.add(stat(stack, "Battle", "itemId"));
            }
            assertFalse(shown.isEmpty());
            assertEquals(expected, shown);
            Host.key(-4);
        }
        Host.key(-2);
        // One -2 press puts the item cursor at 1, or back at 0 when the list holds a single stack.
        assertEquals(1 % ((Vector<?>) Host.get("GameScreen2", "shownItems")).size(), Host.number("GameScreen", "pageIndex"));
        back();
        assertEquals(-1, Host.menuState());
    }

    @Test
    public void shopBuysAndSellsWithinMoneyAndStock() {
        campItem(4);
        assertEquals(-6, Host.menuState());
        Host.key(-6);
        // Confirming on the shop opens the buy list, state -10. Confirming on its first entry, id
        // 96, opens the quantity screen, state -12.
        Host.waitFor("the buy list", () -> Host.menuState() == -10);
        int money = money(), herbs = Host.itemCount(96);
        Host.key(-6);
        assertEquals(-12, Host.menuState());
        for (int i = 0; i < 200; i++) {
            Host.key(-4);
        }
        int quantity = ((Number) Host.get(Host.get(Host.canvas(), "FontHolder", "gameScreen"), "GameScreen2", "quantity")).intValue();
        // The 200 presses of -4 push the quantity to its cap: what the money buys at 15 each, and
        // no more than 99. For example, money 600 gives 40.
        assertEquals(Math.min(99, money / 15), quantity);
        Host.key(-3);
        Host.key(-6);
        assertEquals(-19, Host.menuState());
        // Pressing -3 lowered the quantity by one before the purchase, so quantity - 1 units are
        // paid for and added.
        assertEquals(money - 15 * (quantity - 1), money());
        assertEquals(herbs + quantity - 1, Host.itemCount(96));
        Host.key(-6);
        assertEquals(-10, Host.menuState());
        Host.key(-4);
        Host.key(-4);
        Host.key(-6);
        // Two -4 presses and a confirm give state -18, which then returns by itself to the buy
        // list.
        assertEquals(-18, Host.menuState());
        Host.waitFor("the buy list", () -> Host.menuState() == -10);
        Host.key(-7);
        settle();
        Host.key(-2);
        Host.key(-6);
        Host.waitFor("the sell list", () -> Host.menuState() == -11);
        money = money();
        int stock = Host.itemCount(101);
        Host.key(-6);
        // Two extra presses past the stock show that the sell quantity stops at the count held.
        for (int i = 0; i < stock + 2; i++) {
            Host.key(-4);
        }
        Host.key(-6);
        assertEquals(0, Host.itemCount(101));
        // Item 101 sells for 90 / 4 = 22 each, using integer division, and all of the stock is
        // sold.
        assertEquals(money + stock * (90 / 4), money());
        Host.key(-6);
        Host.key(-7);
        settle();
        back();
        assertEquals(-1, Host.menuState());
    }

    @Test
    public void extrasStayLockedWhileTheBillingServiceAnswersUnpaid() {
        campItem(0);
        // Entry 0 shows the message state, 96, with the text held in BattleScreen.pendingText;
        // confirming returns to the camp with the cursor on entry 5.
        assertEquals(96, Host.menuState());
        assertEquals("\u7b2c\u4e00\u7ae0\u5c1a\u672a\u5f00\u542f", String.join("", (String[]) Host.get(BattleTest.battle(), "BattleScreen", "pendingText")));
        Host.key(-6);
        assertEquals(-1, Host.menuState());
        assertEquals(5, cursor());
        campItem(5);
        assertEquals(97, Host.menuState());
        Host.key(-2);
        Host.key(-1);
        Host.key(-6);
        assertEquals(96, Host.menuState());
        // With the billing service answering unpaid, flag 0 stays false, and entry 0 then still
        // shows the same message.
        assertFalse(((boolean[]) Host.get("FlagStore", "flags"))[0]);
        Host.key(-6);
        assertEquals(-1, Host.menuState());
        campItem(0);
        assertEquals(96, Host.menuState());
        Host.key(-6);
        settle();
    }

    /** The party, inventory, money and flags, as values. */
    static List<Object> session() throws Exception {
        List<Object> values = new ArrayList<>();
        for (Object hero : (Vector<?>) Host.get("GameScreen2", "party")) {
            for (Field f : hero.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                // abilityCount is not among the fields of the 53-byte record Hero describes, so it
                // is left out of the comparison.
                if (!f.getName().equals("abilityCount")) {
                    values.add(f.getName() + "=" + f.get(hero));
                }
            }
        }
        for (Object stack : (Vector<?>) Host.get("GameScreen2", "inventory")) {
            values.add(stat(stack, "Battle", "itemId") + "x" + stat(stack, "Battle", "count"));
        }
        values.add(money());
        values.add(java.util.Arrays.toString((boolean[]) Host.get("FlagStore", "flags")));
        values.add(Host.number("GameScreen", "scrollIndex"));
        values.add(Host.number("GameScreen", "level"));
        return values;
    }

    @Test
    public void systemMenuSwitchesSoundSavesLoadsAndQuits() throws Exception {
        campItem(6);
        assertEquals(-7, Host.menuState());
        Host.key(-6);
        Host.waitFor("the sound menu", () -> Host.menuState() == -13);
        settle();
        Host.key(-6);
        // The first confirm on the sound menu turns sound on; moving down one entry and confirming
        // turns it off.
        assertTrue((Boolean) Host.get("GameScreen", "soundEnabled"));
        Host.key(-2);
        Host.key(-6);
        assertFalse((Boolean) Host.get("GameScreen", "soundEnabled"));
        back();
        Host.waitFor("the system menu", () -> Host.menuState() == -7);
        settle();
        // The snapshot is taken here, so the sound change above is part of it.
        List<Object> saved = session();
        Host.key(-2);
        Host.key(-2);
        Host.key(-6);
        Host.waitFor("the save to end", () -> Host.menuState() == -7);
        // After the save, the first value of record 0 is 1.
        assertEquals(1, Host.record(0)[0]);
        // Spoils a saved value, so the comparison after loading shows the record was read back.
        Host.set(hero(0), "Hero", "attack", (short) 1);
        while (cursor() != 1) {
            Host.key(-2);
        }
        Host.key(-6);
        Host.waitFor("the camp", () -> Host.menuState() == -1 && Host.screen().equals("GameScreen2"));
        settle();
        assertEquals(saved, session());
        campItem(6);
        // -1 and confirm from the system menu quit to the title, which empties the party.
        Host.key(-1);
        Host.key(-6);
        Host.waitFor("the title", () -> Host.screen().equals("GameMenu") && Host.menuState() == 3);
        assertEquals(0, ((Vector<?>) Host.get("GameScreen2", "party")).size());
        loadFromTheTitle(saved);
    }

    /** An empty slot does nothing, the saved slot resumes in the camp. */
    static void loadFromTheTitle(List<Object> saved) throws Exception {
        TitleMenuTest.selectItem(1);
        assertEquals(5, Host.menuState());
        // -4 and confirm on an empty slot leave the slot menu, state 5, as it was; -3 and confirm
        // on the saved slot resume the game at the camp.
        Host.key(-4);
        Host.key(-6);
        assertEquals(5, Host.menuState());
        Host.key(-3);
        Host.key(-6);
        Host.waitFor("the camp", () -> Host.menuState() == -1 && Host.screen().equals("GameScreen2"));
        settle();
        assertEquals(saved, session());
    }
}
