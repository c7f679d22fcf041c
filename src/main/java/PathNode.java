/**
 * A tile in the movement flood fill with the movement left on arrival.
 */
final class PathNode {
    int x;
    int y;
    int cost;

    PathNode(int x, int y, int cost) {
        this.x = x;
        this.y = y;
        this.cost = cost;
    }
}
