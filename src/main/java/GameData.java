/*
 * Builds the shared lookup data once, when the class is first used. The font and its line height
 * are read from the device. The hard-coded tables give portraits, chapter parties, shop stock,
 * help and about lines, and pan steps. The static block fills all 102 item entries from nothing
 * but each id: the id's range picks the type, a row from GameScreen.categoryRow sets the grade,
 * and the type decides which bonuses the grade feeds.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared tables of the game: fonts, portraits, party groups, shop stock, the help and about
 * texts, pan steps and the item table.
 */
final class GameData {
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Read once, at class initialisation, from the font above, so a later change to font leaves
     * this height as it was.
     */
    static int fontHeight = font.getHeight();
    static int viewHeight = 320;
    static Image[] tileImages;

    /** Offset of each portrait when drawn mirrored at the top right, indexed by portraitId. */
    static byte[][] portraitOffsets = new byte[29][2];
    /** Portrait of each speaker (a dialogue code / 1000). */
    static byte[] portraitIndex = {0, 1, 2, 3, 4, 5, 6};
    /** Portraits loaded with every story scene besides the party's own. */
    static byte[] heroIds = {5, 6};
    /** Party indexes that fight in each chapter (scrollIndex). */
    static byte[][] partyGroups = {{0}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}};
    /** Item ids on sale per shop group and tab: consumables, weapons, armour, accessories, charms. */
    static short[][][] shopStock = {
        {{96, 97, 98, 99, 100, 101}, {0, 1, 20, 21, 40}, {52, 59, 66}, {73, 79}, {86, 87}},
        {{96, 97, 98, 99, 100, 101}, {2, 22, 41, 42}, {53, 60, 67}, {74, 80}, {88, 89}}};
    /**
     * Each string is one line of the help text, in order; the empty strings sit between the groups
     * of lines.
     */
    static String[] helpLines = {
        "\u6e38\u620f\u8bf4\u660e",
        "",
        "\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u5149\u6807",
        "\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4",
        "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de",
        "",
        "\u3010\u4e3b\u83dc\u5355\u3011",
        "\u5f00\u59cb\u6e38\u620f\uff1a\u9009\u62e9\u5b58\u6863\u5f00\u59cb\u65b0\u6e38\u620f",
        "\u8bfb\u53d6\u8fdb\u5ea6\uff1a\u7ee7\u7eed\u5df2\u4fdd\u5b58\u7684\u6e38\u620f",
        "\u58f0\u97f3\uff1a\u5f00\u542f\u6216\u5173\u95ed\u97f3\u4e50",
        "",
        "\u3010\u8425\u5730\u3011",
        "\u51fa\u6218\uff1a\u8fdb\u5165\u672c\u7ae0\u7684\u6218\u6597",
        "\u961f\u4f0d\uff1a\u67e5\u770b\u82f1\u96c4\u7684\u80fd\u529b\u548c\u5c5e\u6027",
        "\u88c5\u5907\uff1a\u66f4\u6362\u6b66\u5668\u3001\u9632\u5177\u548c\u9970\u54c1",
        "\u9053\u5177\uff1a\u67e5\u770b\u6301\u6709\u7684\u9053\u5177",
        "\u5546\u5e97\uff1a\u8d2d\u4e70\u548c\u51fa\u552e\u9053\u5177",
        "\u7cfb\u7edf\uff1a\u4fdd\u5b58\u3001\u8bfb\u53d6\u548c\u9000\u51fa",
        "",
        "\u3010\u6218\u6597\u3011",
        "\u9009\u62e9\u82f1\u96c4\u540e\u79fb\u52a8\u5230\u76ee\u6807\u4f4d\u7f6e",
        "\u7136\u540e\u9009\u62e9\u653b\u51fb\u3001\u6280\u80fd\u3001\u9053\u5177\u6216\u5f85\u547d",
        "\u6d88\u706d\u6240\u6709\u654c\u4eba\u5373\u53ef\u83b7\u80dc"};
    static String[] aboutLines = {
        "\u5173\u4e8e", "", "\u7248\u672c 1.0", "", "\u611f\u8c22\u60a8\u7684\u6e38\u73a9"};
    /** Pan step in pixels per axis: 0 up, 1 down, 2 left, 3 right. */
    static int[] stepsX = {0, 0, -4, 4};
    /**
     * Uses the same index as stepsX, so each direction moves along one axis only, 4 pixels per
     * step.
     */
    static int[] stepsY = {-4, 4, 0, 0};

    /**
     * One entry per id from 0 to 101, covering the ranges listed on Item, so an id can index this
     * array directly.
     */
    static Item[] items = new Item[102];

    static {
        for (int id = 0; id < items.length; id++) {
            Item item = items[id] = new Item();
            // The bands follow Item's id ranges: types 0-2 are weapons, 3-5 armour, 6-7
            // accessories, 8 charms and 9 consumables. For example, id 45 fails every test up to
            // id < 52, so it gets type 2.
            item.type = (byte) (id < 20 ? 0 : id < 40 ? 1 : id < 52 ? 2 : id < 59 ? 3 : id < 66 ? 4
                    : id < 73 ? 5 : id < 79 ? 6 : id < 86 ? 7 : id < 96 ? 8 : 9);
            item.nameFrame = (byte) GameScreen.categoryRow(id);
            // Every item of a type shares one icon frame.
            item.iconFrame = item.type;
            // -1 marks a missing ability; only the weapon branch below can replace it.
            item.firstAbility = -1;
            item.secondAbility = -1;
            int grade = item.nameFrame + 1;
            // The default price for every type; consumables override it below. For example,
            // nameFrame 2 gives grade 3 and a price of 90.
            item.price = (short) (grade * 30);
            if (item.type < 3) {
                // For example, nameFrame 3 on type 1 gives 2 + 1 + 3 = 6; a higher weapon type
                // adds 3 per step.
                item.attackBonus = (short) (2 + item.nameFrame / 2 + item.type * 3);
                item.element = (byte) (id % 4);
                if (id % 4 == 1) {
                    // Set for ids 1, 5, 9 and so on, with a value from 1 to 7; for example, id 5
                    // gives 1 + 5 % 7 = 6.
                    item.firstAbility = (byte) (1 + id % 7);
                }
                if (id % 8 == 3) {
                    // Set for ids 3, 11, 19 and so on; id 3 gives 1 + 6 % 7 = 7, and id 11 gives 1
                    // + 14 % 7 = 1.
                    item.secondAbility = (byte) (1 + (id + 3) % 7);
                }
            } else if (item.type < 6) {
                item.defenseBonus = (short) (1 + item.nameFrame / 2 + (item.type - 3) * 2);
                item.hpBonus = (short) (5 + item.nameFrame * 2);
            } else if (item.type < 8) {
                item.speedBonus = (short) grade;
                // Gives luck 1 for type 6 and 2 for type 7.
                item.luckBonus = (short) (item.type - 5);
                item.spiritBonus = (short) (grade * 2);
            } else if (item.type == 8) {
                item.magicBonus = (short) (grade * 2);
                item.manaBonus = (short) (grade * 4);
                item.staminaBonus = (short) (grade * 3);
            } else {
                // Consumables cost half the rate of other items: 15 per grade instead of 30.
                item.price = (short) (grade * 15);
                // Ids 96 and 100 restore 50 hp, and 97 and 101 restore 150. With the mana line
                // below, 100 and 101 restore both, 98 and 99 restore mana only, and 101 gives 150
                // hp and 90 mana.
                item.hpBonus = (short) (id == 96 || id == 100 ? 50 : id == 97 || id == 101 ? 150 : 0);
                item.manaBonus = (short) (id == 98 || id == 100 ? 30 : id == 99 || id == 101 ? 90 : 0);
            }
        }
    }
}
