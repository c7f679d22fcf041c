/**
 * Per-scene trigger flags and states, cleared when a session starts.
 */
final class SceneFlags {
    /**
     * Both arrays take index 0-399, one scene index for both.
     */
    static boolean[] triggered = new boolean[400];
    static byte[] states = new byte[400];
}
