/*
 * Holds a map's settings in public fields; the tile provider sits behind a getter and setter that
 * do nothing but read and write it.
 */
package us.ba3.me.virtualmaps;

/**
 * Describes a virtual map to the engine, which asks its tile provider for the tiles.
 */
public class VirtualMapInfo {
	public String name;
	public int zOrder;
	public int maxLevel;
	public String defaultTileName;
	public boolean isSphericalMercator;
	private TileProvider tileProvider;

	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public void setTileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
	}
}
