package us.ba3.me.virtualmaps;

import us.ba3.me.CoordinateBounds;

/**
 * nativeHandle links this request to native code, and only the copy constructor changes it.
 */
public class TileProviderRequest {
	// Do not change any of these. Reserved for use when JNI interop with Java is required.
	private long nativeHandle;
	
	// Filled in when the request is fulfilled
	public TileProviderResponse responseType;
	public CoordinateBounds bounds;
	public SphericalMercatorRasterTile[] sphericalMercatorRasterTiles;

	public String cachedImageName;
	// Useful for some tile providers and not others.
	public String fileName;
	
	public TileProviderRequest() {
		// Stays Unknown until a provider sets a response.
		responseType = TileProviderResponse.kTileResponseUnknown;
	}
	
	/**
	 * Deep-copies the tile array, but bounds is not copied. copyFrom must have a non-null tile
	 * array; an empty one leaves this array null.
	 */
	public TileProviderRequest(TileProviderRequest copyFrom) {
		this.responseType = copyFrom.responseType;
		this.fileName = copyFrom.fileName;
		this.cachedImageName = copyFrom.cachedImageName;
		this.nativeHandle = copyFrom.nativeHandle;
		if (copyFrom.sphericalMercatorRasterTiles.length > 0) {
			this.sphericalMercatorRasterTiles = new SphericalMercatorRasterTile[copyFrom.sphericalMercatorRasterTiles.length];
			for (int i=0; i < copyFrom.sphericalMercatorRasterTiles.length; i++) {
				sphericalMercatorRasterTiles[i] = new SphericalMercatorRasterTile(copyFrom.sphericalMercatorRasterTiles[i]);
			}
		}
	}
	
	public long getNativeHandle() {
		return nativeHandle;
	}
}
