/*
 * Drives the running game into the prologue battle once, then checks the battle's rules against
 * the live hero and enemy objects through Host's reflective get, set and call. Movement, attack
 * and skill ranges are checked by calling the unit's own methods on tile offsets around the hero.
 * Combat, item use and enemy targeting are checked by comparing fields before and after. Every
 * test shares one battle and the same two units, and several of them change unit fields or the
 * static skillIndex, so each test sets the values it depends on before it asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the battle rests on, on the prologue battle's own units (the hero at 4,10, an enemy at 4,7). */
public class BattleRulesTest {
    /**
     * The first unit of team 0 and the first of team 1, as found in BattleScreen.units.
     */
    static Object hero, enemy;

    /**
     * Runs once for the class, so all tests work on the same battle state.
     */
    @BeforeClass
    public static void toBattle() {
        BattleTest.toPrologueBattle();
        hero = BattleTest.unit(0);
        enemy = BattleTest.unit(1);
    }

    @AfterClass
    public static void stop() {
        Host.stop();
    }

    /**
     * Reads a field declared on Unit and widens it to int, whatever its numeric type.
     */
    static int field(Object unit, String name) {
        return BattleTest.field(unit, "Unit", name);
    }

    static void set(Object unit, String name, Object value) {
        Host.set(unit, "Unit", name, value);
    }

    /**
     * Scans the static Unit.reachableTiles; each entry is an int array whose first two values are
     * a tile's x and y. The list holds whatever the last computeMovementField call left in it.
     */
    static boolean reachable(int x, int y) {
        for (Object tile : (Vector<?>) Host.get("Unit", "reachableTiles")) {
            if (((int[]) tile)[0] == x && ((int[]) tile)[1] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Unit method's boolean result comes back boxed from the reflective call and is unboxed
     * here.
     */
    static boolean call(Object unit, String method, int x, int y) {
        return (Boolean) Host.call(unit, "Unit", method, x, y);
    }

    @Test
    public void movementFieldStopsAtAnEnemy() {
        Host.set(BattleTest.battle(), "BattleScreen", "activeUnit", hero);
        Host.call(hero, "Unit", "computeMovementField");
        // With the hero at 4,10 and the enemy at 4,7, the tile just in front of the enemy and the
        // tile beside it are reachable. The enemy's own tile and the tile behind it in the same
        // column are not.
        assertTrue(reachable(4, 8));
        assertTrue(reachable(3, 7));
        assertTrue(reachable(4, 13));
        assertTrue(reachable(0, 10));
        assertFalse(reachable(4, 7));
        assertFalse(reachable(4, 6));
    }

    @Test
    public void attackRangesFollowTheUnitType() {
        // Reads the hero's tile now, so each offset below is measured from where it stands.
        int x = field(hero, "tileX"), y = field(hero, "tileY");
        set(hero, "unitType", (byte) 0);
        // Type 0 reaches a diagonal neighbour but not a tile two steps straight away.
        assertTrue(call(hero, "inAttackRange", x + 1, y + 1));
        assertFalse(call(hero, "inAttackRange", x + 2, y));
        set(hero, "unitType", (byte) 3);
        // Type 3 reaches two tiles straight away but not a diagonal neighbour.
        assertTrue(call(hero, "inAttackRange", x, y - 2));
        assertFalse(call(hero, "inAttackRange", x + 1, y + 1));
        set(hero, "unitType", (byte) 8);
        // Type 8 reaches the (2,1) offset but not (2,2).
        assertTrue(call(hero, "inAttackRange", x + 2, y + 1));
        assertFalse(call(hero, "inAttackRange", x + 2, y + 2));
        set(hero, "unitType", (byte) 1);
        // Type 1 reaches an orthogonal neighbour but not a diagonal one.
        assertTrue(call(hero, "inAttackRange", x, y + 1));
        assertFalse(call(hero, "inAttackRange", x - 1, y - 1));
        set(hero, "unitType", (byte) 0);
    }

    @Test
    public void skillRangesFollowTheEffectsTable() {
        int x = field(hero, "tileX"), y = field(hero, "tileY");
        // skillIndex is static on Unit, so it is set with a null target and affects every unit.
        // Skill 2 covers only the caster's own tile.
        Host.set(null, "Unit", "skillIndex", (byte) 2);
        assertTrue(call(hero, "inSkillRange", x, y));
        assertFalse(call(hero, "inSkillRange", x + 1, y));
        Host.set(null, "Unit", "skillIndex", (byte) 1);
        // Skill 1 reaches a diagonal neighbour but not two tiles straight away.
        assertTrue(call(hero, "inSkillRange", x + 1, y - 1));
        assertFalse(call(hero, "inSkillRange", x + 2, y));
        Host.set(null, "Unit", "skillIndex", (byte) 7);
        // Skill 7 reaches the (2,-2) offset but not (3,-2).
        assertTrue(call(hero, "inSkillRange", x + 2, y - 2));
        assertFalse(call(hero, "inSkillRange", x + 3, y - 2));
    }

    @Test
    public void combatSetsTheHitChanceAndDealsDamageAndHeals() {
        int hp = field(enemy, "hp");
        set(hero, "hp", (short) field(hero, "maxHp"));
        Host.call(null, "Combat", "resolve", 7, hero, enemy);
        // With first argument 7 the attacker's critChance is set. For the hero it is fixed at 100.
        assertEquals(100, field(hero, "critChance"));
        Host.call(null, "Combat", "resolve", 7, enemy, hero);
        // For the enemy it is 80 plus twice the speed lead over the hero. For example, enemy speed
        // 6 against hero speed 4 gives 80 + 4 = 84.
        assertEquals(80 + (field(enemy, "speed") - field(hero, "speed")) * 2, field(enemy, "critChance"));
        Host.call(null, "Combat", "resolve", 0, enemy, hero);
        // Defense counts at half, using integer division. For example, attack 10 against defense 5
        // gives 10 - 2 = 8.
        int damage = field(enemy, "attack") - field(hero, "defense") / 2;
        assertEquals(damage, field(hero, "pendingDamage"));
        assertEquals(field(hero, "maxHp") - damage, field(hero, "hp"));
        Host.set(null, "Unit", "skillIndex", (byte) 2);
        // Skill 2 on the hero itself restores the hit just taken. pendingDamage records the amount
        // healed, and the enemy's hp is untouched throughout.
        Host.call(null, "Combat", "resolve", 2, hero, hero);
        assertEquals(damage, field(hero, "pendingDamage"));
        assertEquals(field(hero, "maxHp"), field(hero, "hp"));
        assertEquals(hp, field(enemy, "hp"));
    }

    @Test
    public void itemsRestoreUpToTheMaximum() {
        // Fills GameScreen2.shownItems with the consumable stacks. The loop then points the item
        // cursor, GameScreen.frameCount, at the stack of id 101, so applyItemEffect uses that
        // item.
        Host.call(null, "GameScreen2", "filterConsumables");
        Vector<?> shown = (Vector<?>) Host.get("GameScreen2", "shownItems");
        for (int i = 0; i < shown.size(); i++) {
            if (BattleTest.field(shown.get(i), "Battle", "itemId") == 101) {
                Host.set(null, "GameScreen", "frameCount", i);
            }
        }
        set(hero, "hp", (short) (field(hero, "maxHp") - 10));
        set(hero, "mana", (short) (field(hero, "maxMana") - 4));
        Host.call(null, "Unit", "applyItemEffect", hero);
        assertEquals(field(hero, "maxHp"), field(hero, "hp"));
        assertEquals(field(hero, "maxMana"), field(hero, "mana"));
        // Item 101 restores 150 hp and 90 mana. It fills the 10 missing hp and 4 missing mana only
        // up to the maximums, and pendingDamage records the 10 actually restored rather than 150.
        assertEquals(10, field(hero, "pendingDamage"));
    }

    @Test
    public void enemyTargetsAHeroItReaches() {
        Host.set(BattleTest.battle(), "BattleScreen", "activeUnit", enemy);
        Host.call(enemy, "Unit", "computeMovementField");
        Object units = Host.get(BattleTest.battle(), "BattleScreen", "units");
        // With the hero at 4,10, three rows from the enemy, no target is reachable and the score
        // is -5000.
        assertEquals(-5000, ((int[]) Host.call(enemy, "Unit", "findBestTarget", units))[2]);
        set(hero, "tileY", 8);
        int[] best = (int[]) Host.call(enemy, "Unit", "findBestTarget", units);
        set(hero, "tileY", 10);
        // Once the hero stands at 4,8, next to the enemy, the hero's tile is the target, with a
        // positive score.
        assertEquals(4, best[0]);
        assertEquals(8, best[1]);
        assertTrue(best[2] > 0);
    }

    /** The colour a sprite's frame paints at (x, y) on a white 4x4 image. */
    static int paintedAt(Object sprite, int frame, int x, int y) {
        // A new mutable image is white, so any pixel that isn't white was painted by the sprite.
        Image target = Image.createImage(4, 4);
        Host.call(sprite, "Sprite", "setFrame", frame);
        Host.call(sprite, "Sprite", "paint", target.getGraphics());
        int[] rgb = new int[1];
        target.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so only the RGB value is compared.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void spritesPaintTheFrameTheirSequenceNamesAndRotatedPartsWhole() throws Exception {
        // a compact SpriteX file: regions red 2x2, blue 2x2 and the whole 4x2 bitmap; frame i draws
        // region i, the last one turned by 90 degrees (transform 5); one sequence of frames 0, 1, 2
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header value and byte are written as the Sprite reader expects them. The ints that
        // follow are the region, frame and sequence tables described above.
        out.writeInt(1397772888);
        out.writeByte(1);
        int[] ints = {3, 0, 0, 2, 2, 2, 0, 2, 2, 0, 0, 4, 2,
            3, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 2, 0, 0, 5,
            1, 3, 0, 0, 0, 1, 0, 2, 0};
        for (int i : ints) {
            out.writeInt(i);
        }
        // the game's resources are read beside its classes; the file goes once the sprite has read it
        Class<?> game = Host.midlet().getClass().getClassLoader().loadClass("Sprite");
        // The file is written beside logo.png, so the game's class loader finds it as the resource
        // /compact.clx.
        Path file = Path.of(game.getClassLoader().getResource("logo.png").toURI()).resolveSibling("compact.clx");
        Files.write(file, bytes.toByteArray());
        int red = 0xFF0000, blue = 0x0000FF;
        Image bitmap = Image.createRGBImage(new int[] {red, red, blue, blue, red, red, blue, blue}, 4, 2, false);
        Object sprite;
        try {
            // The Sprite class comes from the MIDlet's class loader. The finally block deletes the
            // file even if the constructor throws.
            sprite = game.getConstructor(String.class, Image.class).newInstance("/compact.clx", bitmap);
        } finally {
            Files.delete(file);
        }
        assertEquals(red, paintedAt(sprite, 0, 0, 0));
        assertEquals(blue, paintedAt(sprite, 1, 0, 0));
        // Frame 2 draws the 4x2 bitmap turned by 90 degrees, so it spans 2x4 and paints pixel
        // (1,3). An unturned bitmap would leave that pixel white.
        assertNotEquals(0xFFFFFF, paintedAt(sprite, 2, 1, 3));
    }
}
