/*
 * Resolves slippy-map raster tiles to image files in a per-provider cache folder, and downloads
 * missing ones from a z/x/y URL. requestTile walks the request's tiles. It uses a cached file when
 * that file exists and has readable non-zero bounds; otherwise it downloads to that same path. It
 * then records the outcome in the request's response type.
 */
package us.ba3.me.virtualmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import us.ba3.me.util.FileDownloader;

public class InternetTileProvider implements TileProvider {
	private static String TAG = "InternetTileProvider";
	public String tilesUrl;
	
	public File cacheFolder;
	public String shortName;
	public String tileFileExtension;

	
	public InternetTileProvider(File cacheDir, String tilesUrl, String shortName, String tileFileExtension) {
		this.tilesUrl = tilesUrl;
		this.shortName = shortName;
		this.tileFileExtension = tileFileExtension;
		try {
			// Each provider writes to a subfolder named shortName under cacheDir, so providers
			// with different short names keep separate files.
			cacheFolder = new File(cacheDir, this.shortName);
			cacheFolder.mkdirs();
		}
		catch (Exception ex) {
			Log.w(TAG, ex.getMessage());
		}
	}
	
	public String getTileURL(int x, int y, int z) {
		// For x=3, y=5, z=4 and extension png this yields tilesUrl/4/3/5.png; the URL is ordered
		// z/x/y, while cache names are ordered x_y_z.
		return tilesUrl + "/" + z + "/" + x + "/" + y +"." + tileFileExtension;
	}
	
	public String getTileFileName(int x, int y, int z) {
		// The same tile is cached as 3_5_4.png.
		return x + "_" + y + "_" + z + "."+ tileFileExtension;
	}
	
	public boolean existsInCache(String fileName) {
		File f = new File(cacheFolder, fileName);
		if (f.isFile() && f.canRead()) {
			return true;
		}
		return false;
	} 
	
	public boolean downloadFile(String sourceUrl, String fileName) {
		boolean success = false;
		try {
			FileDownloader.downloadFile(sourceUrl, fileName);
			success = true;
		}
		catch (Exception ex) {
			Log.w(TAG, "Failed to download " + sourceUrl + " " + ex.getMessage());
		}
		return success;
	}
	
	public boolean bitmapWillDecode(String fullFileName) {
		boolean success = false;
		try {
			File f = new File(fullFileName);
			FileInputStream fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis);
			fis.close();
			if (b != null) {
				success = true;
			}
		}
		catch (Exception ex) {
			Log.w("Bitmapfactory failed", ex.getMessage());
		}
		return success;
	}
	
	public boolean bitmapFileHasNonZeroBounds(String fullFileName) {
		boolean success = false;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fullFileName, options);
			// inJustDecodeBounds reads only the image header. A file whose header cannot be parsed
			// leaves both sizes non-positive, so the tile is downloaded again instead of being
			// used.
			if (options.outWidth > 0 && options.outHeight > 0) {
				success = true;
			}
		}
		catch (Exception ex) {
			Log.w("Bitmapfactory failed", ex.getMessage());
		}
		return success;
	}
	
	
	@Override
	public void requestTile(TileProviderRequest request) {
		if (request.sphericalMercatorRasterTiles == null) {
			return;
		}
		for (int i=0; i < request.sphericalMercatorRasterTiles.length; i++) {
			String fileName = getTileFileName(request.sphericalMercatorRasterTiles[i].slippyX, 
					request.sphericalMercatorRasterTiles[i].slippyY, request.sphericalMercatorRasterTiles[i].slippyZ);
			String fullFileName = cacheFolder.getAbsolutePath() + File.separator + fileName;
			if (existsInCache(fileName) && bitmapFileHasNonZeroBounds(fullFileName))  {
				request.sphericalMercatorRasterTiles[i].fileName = fullFileName;
			}
			else {
				String url = getTileURL(request.sphericalMercatorRasterTiles[i].slippyX, 
						request.sphericalMercatorRasterTiles[i].slippyY, request.sphericalMercatorRasterTiles[i].slippyZ);
				if (downloadFile(url, fullFileName)) {
					request.sphericalMercatorRasterTiles[i].fileName = fullFileName;
				}
				else {
					// One failed download ends the whole request as not available, and tiles
					// earlier in the array keep the file names already set.
					request.responseType = TileProviderResponse.kTileResponseNotAvailable;
					return;
				}
			}
			// Set after each tile. An empty tile array leaves the response type at its prior
			// value, which is kTileResponseUnknown for a freshly built request.
			request.responseType = TileProviderResponse.kTileResponseRenderFilename;
		} // Loop until all rasters processed.	
	} 

}
