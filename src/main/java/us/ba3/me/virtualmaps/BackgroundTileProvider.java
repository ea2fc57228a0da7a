package us.ba3.me.virtualmaps;

/**
 * A TileProvider whose requestTile returns at once; each answer comes later through
 * MapView.tileLoadComplete.
 */
public interface BackgroundTileProvider extends TileProvider {
}
