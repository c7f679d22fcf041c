/**
 * Stand-in for the phone operator's billing service, which the game asks before it unlocks an
 * extra (the extras list). The real service charges the player's account; this stand-in always
 * answers unpaid, unless a test's own call has set paid.
 */
final class Billing {
    static boolean paid;

    static boolean pay(int extra) {
        return paid;
    }
}
