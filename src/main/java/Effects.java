/**
 * The skill table, indexed by ability id (Unit.skillIndex). range picks the target area
 * (Unit.inSkillRange), attackStyle the effect: 0 damage, 1 heal, 2 attack buff.
 */
final class Effects {
    byte range;
    byte attackStyle;
    short power;
    short cost;

    /**
     * This is indexed by ability id. Entries 2 and 3 heal, 6 buffs attack, and the rest deal
     * damage; cost is the mana paid on use.
     */
    static Effects[] effects = {
        new Effects(2, 0, 10, 5), new Effects(4, 0, 15, 8), new Effects(0, 1, 20, 6), new Effects(2, 1, 25, 8),
        new Effects(6, 0, 12, 6), new Effects(8, 0, 18, 10), new Effects(0, 2, 5, 4), new Effects(10, 0, 25, 12)};

    private Effects(int range, int attackStyle, int power, int cost) {
        this.range = (byte) range;
        this.attackStyle = (byte) attackStyle;
        this.power = (short) power;
        this.cost = (short) cost;
    }
}
