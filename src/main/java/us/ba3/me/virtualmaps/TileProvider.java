/*
 * Declares the single call through which tile requests reach a provider.
 */
package us.ba3.me.virtualmaps;

/**
 * Fills the engine's requests for a virtual map's tiles.
 */
public interface TileProvider {
	void requestTile(TileProviderRequest request);
}
