/**
 * Base type of the map's tile objects.
 */
class TileBase {
}
