/**
 * Stateless type whose constructor takes two ints and keeps neither.
 */
final class IntPair {
	IntPair(int a, int b) {
	}
}
