/**
 * One entry of the item table (GameData.items). Ids 0-51 are weapons, 52-72 armour, 73-85
 * accessories, 86-95 charms and 96-101 consumables.
 */
final class Item {
    /**
     * 0-2 weapons, 3-5 armour, 6-7 accessories, 8 charms, 9 consumables, following GameData's id
     * bands.
     */
    byte type;
    byte element;
    byte iconFrame;
    byte nameFrame;
    short price;
    byte firstAbility;
    byte secondAbility;
    short hpBonus;
    short manaBonus;
    short staminaBonus;
    short attackBonus;
    short defenseBonus;
    short speedBonus;
    short magicBonus;
    short spiritBonus;
    short luckBonus;
}
