/**
 * Game-wide flags and progress. flags are the seven extras of the extras list; flags 0, 4 and 5
 * carry over between save slots.
 */
final class FlagStore {
    static boolean[] flags = new boolean[7];
    static byte progress;
    static byte stage;
    static boolean hudVisible;
    static byte turnSide;
    /**
     * This is the action menu cursor: 0 attack, 1 skill, 2 item, 3 wait.
     */
    static int pendingAction;
    /**
     * There is one name per flag at the same index. It is shown when paying for that extra fails.
     */
    static String[] flagNames = {
        "\u7b2c\u4e00\u7ae0\u5c1a\u672a\u5f00\u542f", "\u91d1\u94b1\u52a0\u500d", "\u7ecf\u9a8c\u52a0\u500d",
        "\u65e0\u9650\u4f53\u529b", "\u9690\u85cf\u9053\u5177", "\u5f3a\u529b\u88c5\u5907", "\u5168\u90e8\u5f00\u542f"};
}
