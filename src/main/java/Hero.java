/**
 * One party member: the 53-byte hero record, one field per position. The hero files (lj*.dat)
 * hold the same row without heroId; GameMenu.loadHero, GameScreen.loadRecord and
 * GameScreen2.saveGame read and write these fields in this order.
 */
public final class Hero {
    // ten bytes
    byte heroId;
    byte classId;
    byte level;
    byte portraitId;
    byte spriteId;
    byte elementId;
    byte rank;
    byte armorType;
    byte accessoryType;
    byte unitType;
    // ten shorts
    short hp;
    short stamina;
    short attack;
    short experience;
    short defense;
    short speed;
    short magic;
    short spirit;
    short luck;
    short mana;
    // fifteen bytes
    byte ability1;
    byte ability2;
    byte ability3;
    byte ability4;
    byte ability5;
    byte unlockLevel1;
    byte unlockLevel2;
    byte unlockLevel3;
    byte unlockLevel4;
    byte unlockLevel5;
    byte extraAbility1;
    byte mount;
    byte extraAbility2;
    byte charmId;
    byte statusCount;
    // four shorts: the equipped item ids, -1 for an empty slot
    short weaponSlot;
    short armorSlot;
    short accessorySlot;
    short charmSlot;

    /**
     * Outside the record: 10 bytes + 10 shorts + 15 bytes + 4 shorts make the 53 bytes, and
     * abilityCount is not among them.
     */
    byte abilityCount;
}
