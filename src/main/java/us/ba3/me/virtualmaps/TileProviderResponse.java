/*
 * Kinds of answer: unknown, none, a tile file name, or a decoded image.
 */
package us.ba3.me.virtualmaps;

public enum TileProviderResponse {
	kTileResponseUnknown,
	kTileResponseNotAvailable,
	kTileResponseRenderFilename,
	kTileResponseRenderImage
}
