/**
 * The battle rules. resolve(7) sets a.critChance to a's hit chance against b, resolve(0) deals a
 * physical hit from a to b, and resolve(1), (2), (3) apply the skill Unit.skillIndex: damage,
 * heal or attack buff. The amount shown over b is left in b.pendingDamage.
 */
final class Combat {
    static void resolve(int kind, Unit a, Unit b) {
        Effects skill = Effects.effects[Unit.skillIndex];
        switch (kind) {
        case 7:
            // E.g. speed 12 against 20 gives 80 - 16 = 64 percent, always kept between 10 and 100.
            a.critChance = (byte) Math.max(10, Math.min(100, 80 + (a.speed - b.speed) * 2));
            break;
        case 0:
            // E.g. attack 20 against defense 15 gives 20 - 7 = 13. Damage is never below 1, and hp
            // never drops below 0.
            b.pendingDamage = Math.max(1, a.attack - b.defense / 2);
            b.hp = (short) Math.max(0, b.hp - b.pendingDamage);
            break;
        case 1:
            b.pendingDamage = Math.max(1, skill.power + a.magic - b.spirit / 2);
            b.hp = (short) Math.max(0, b.hp - b.pendingDamage);
            break;
        case 2:
            // Healing is capped at the hp missing, so hp never exceeds maxHp.
            b.pendingDamage = Math.min(skill.power + a.magic, b.maxHp - b.hp);
            b.hp += b.pendingDamage;
            break;
        case 3:
            b.pendingDamage = skill.power;
            b.attack += skill.power;
            break;
        }
    }
}
