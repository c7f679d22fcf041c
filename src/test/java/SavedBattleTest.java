/*
 * Saves a prologue battle on turn 2 and checks that it comes back unchanged from the camp's load
 * item and from the title's item 1. battleState turns each unit's team, tile and hp, plus the turn
 * number, into strings so a whole battle compares with one assertEquals. Between loads the test
 * plays on, so the live battle differs from the save each time.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** A battle saved from its menu resumes from the camp's load menu and from the title. */
public class SavedBattleTest {
    @After
    public void stop() {
        Host.stop();
    }

    /** Each unit's side, tile and hp, and the turn. */
    static List<String> battleState() {
        // Entries follow the order of BattleTest.units(), so equality also needs the same unit
        // order after loading.
        List<String> state = new ArrayList<>();
        for (Object unit : BattleTest.units()) {
            state.add(BattleTest.field(unit, "Unit", "team") + "@" + BattleTest.field(unit, "Unit", "tileX") + ","
                    + BattleTest.field(unit, "Unit", "tileY") + " hp" + BattleTest.field(unit, "Unit", "hp"));
        }
        state.add("turn " + BattleTest.field(BattleTest.battle(), "BattleScreen", "turnNumber"));
        return state;
    }

    @Test
    public void battleSavedMidFightResumesFromBothLoadMenus() throws Exception {
        BattleTest.toPrologueBattle();
        BattleTest.heroAttacks();
        // Confirming on tile 0,0 gives state 13, -2 then -6 gives -14, and one more -6 returns to
        // 3. Slot 0's first byte then reads 0.
        BattleTest.cursorTo(0, 0);
        Host.key(-6);
        assertEquals(13, Host.menuState());
        Host.key(-2);
        Host.key(-6);
        assertEquals(-14, Host.menuState());
        Host.key(-6);
        assertEquals(3, Host.menuState());
        assertEquals(0, Host.record(0)[0]);
        List<String> saved = battleState();
        assertEquals("turn 2", saved.get(saved.size() - 1));

        // Plays the saved battle through to the story and the camp, so the first load must restore
        // the save.
        while (Host.menuState() == 3) {
            BattleTest.heroAttacks();
        }
        Host.waitFor("the story", () -> Host.screen().equals("GameScreen2"));
        Host.playStoryUntil("the camp", () -> Host.menuState() == -1);
        CampTest.campItem(6);
        Host.key(-2);
        Host.key(-6);
        Host.waitFor("the battle", () -> Host.screen().equals("BattleScreen") && Host.menuState() == 3);
        assertEquals(saved, battleState());

        // Waiting out every turn leads back to the title, where the second load starts.
        while (Host.menuState() == 3) {
            BattleTest.heroWaits();
        }
        Host.waitFor("the title", () -> Host.screen().equals("GameMenu") && Host.menuState() == 3);
        TitleMenuTest.selectItem(1);
        Host.key(-6);
        Host.waitFor("the battle", () -> Host.screen().equals("BattleScreen") && Host.menuState() == 3);
        assertEquals(saved, battleState());
    }
}
