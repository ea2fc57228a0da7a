/*
 * Fetches the images for each tile of a request, run by a TileWorker on its own thread. It uses a
 * URL template with {s}, {z}, {x} and {y} placeholders and an on-disk cache folder. doWork takes
 * the file path route: each tile is served from cache when caching is enabled and the cached file
 * has non-zero bounds; otherwise it is downloaded to the same path. doWorkMemory follows the same
 * route but also decodes each file into the tile's in-memory image, deleting files that fail to
 * decode. The subdomain rotation state is kept per instance.
 */
package us.ba3.me.virtualmaps;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

import us.ba3.me.util.FileDownloader;

public class TileDownloader extends TileWorker {
	private static String TAG = "TileDownloader";
	String urlTemplate;
	boolean useCache;
	boolean enableAlpha;
	File cacheDir;
	String[] subDomains;
	int currentSubDomain;
	public File cacheFolder;
	 
	String fileExtension;
	
	public TileDownloader(File cacheDir, String cacheFolderName, String urlTemplate, String subDomains, boolean useCache, boolean enableAlpha) {
		this.cacheDir = cacheDir;
		this.urlTemplate = urlTemplate;
		this.useCache = useCache;
		this.enableAlpha = enableAlpha;
		// An empty subdomain string leaves subDomains null, so {s} is replaced with an empty
		// string; "a,b,c" splits into three entries, and spaces around the commas are not trimmed.
		if (subDomains.length() > 0) {
			this.subDomains = subDomains.split(",");
		}
		this.currentSubDomain = 0;
		
		// The extension is the text after the last dot of the whole template, e.g. "png" for
		// ".../{y}.png"; with no dot past index 0, fileExtension stays null.
		int i = urlTemplate.lastIndexOf('.');
		if (i > 0) {
		    fileExtension = urlTemplate.substring(i+1);
		}		
		try {
			cacheFolder = new File(cacheDir, cacheFolderName);
			cacheFolder.mkdirs();
		}
		catch (Exception ex) {
			Log.w(TAG, ex.getMessage());
		}
	}
	
	protected String nextSubDomain() {
		if (subDomains == null) {
			return "";
		}
		// Cycle from 0 to length-1
		this.currentSubDomain++;
		if (this.currentSubDomain > this.subDomains.length-1) {
			this.currentSubDomain = 0;
		}
		return this.subDomains[this.currentSubDomain];
	}
	
	
	protected  String urlForSMTile(SphericalMercatorRasterTile smTile) {
		String url = urlTemplate;
		// replaceAll treats the placeholder as a regex, hence the escaped braces, and every
		// occurrence of a placeholder is replaced.
		url = url.replaceAll("\\{s\\}", this.nextSubDomain());
		url = url.replaceAll("\\{z\\}", Integer.toString(smTile.slippyZ));
		url = url.replaceAll("\\{x\\}", Integer.toString(smTile.slippyX));
		url = url.replaceAll("\\{y\\}", Integer.toString(smTile.slippyY));
		return url;
	}
	
	public String getTileFileName(SphericalMercatorRasterTile smTile) {
		// For z=4, x=3, y=5 with extension png this gives z4x3y5.png inside cacheFolder.
		return "z" + smTile.slippyZ + "x" + smTile.slippyX + "y" + smTile.slippyY + "." + fileExtension;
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
			Log.w(TAG, "Downloading " + sourceUrl);
			FileDownloader.downloadFile(sourceUrl, fileName);
			success = true;
		}
		catch (Exception ex) {
			Log.w(TAG, "Failed to download " + sourceUrl + " " + ex.getMessage());
		}
		return success;
	}	
	
	public boolean bitmapFileHasNonZeroBounds(String fullFileName) {
		boolean success = false;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fullFileName, options);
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
	public void doWork(TileProviderRequest request) {
		doWorkFile(request);
	}
	
	public void doWorkFile(TileProviderRequest request) {
		if (request.sphericalMercatorRasterTiles == null) {
			Log.w(TAG, "No sm tiles");
			return;
		}
		for (int i=0; i < request.sphericalMercatorRasterTiles.length; i++) {
			SphericalMercatorRasterTile smTile = request.sphericalMercatorRasterTiles[i];
			String fileName = getTileFileName(smTile);
			String fullFileName = cacheFolder.getAbsolutePath() + File.separator + fileName;
			// Check if a previously downloaded tile exists.
			boolean usedCachedFile = false;
			// With useCache false, every tile is downloaded again to the same path.
			if (useCache && existsInCache(fileName) && bitmapFileHasNonZeroBounds(fullFileName))  {
				usedCachedFile = true;
				smTile.fileName = fullFileName;
				request.responseType = TileProviderResponse.kTileResponseRenderFilename;
			}
			// A file was not available in the cache.
			if (!usedCachedFile) {
				String url = urlForSMTile(smTile);
				if (downloadFile(url, fullFileName)) {
					smTile.fileName = fullFileName;
				}
				else {
					Log.w(TAG, "Download failed from "+ url);
					// Whatever is at the target path is deleted so a later request does not pick
					// it up from the cache; the remaining tiles are not processed.
					FileDownloader.DeleteFile(fullFileName);
					request.responseType = TileProviderResponse.kTileResponseNotAvailable;
					return;
				}
				request.responseType = TileProviderResponse.kTileResponseRenderFilename;
			}
		} 
	} 
	

	public void doWorkMemory(TileProviderRequest request) {
		if (request.sphericalMercatorRasterTiles == null) {
			Log.w(TAG, "No sm tiles");
			return;
		}
		for (int i=0; i < request.sphericalMercatorRasterTiles.length; i++) {
			SphericalMercatorRasterTile smTile = request.sphericalMercatorRasterTiles[i];
			String fileName = getTileFileName(smTile);
			String fullFileName = cacheFolder.getAbsolutePath() + File.separator + fileName;
			// Check if a previously downloaded tile exists.
			boolean usedCachedFile = false;
			if (useCache && existsInCache(fileName) && bitmapFileHasNonZeroBounds(fullFileName))  {
				// A cached file that passes the bounds check can still fail full decoding; it is
				// then deleted and the tile falls through to a fresh download.
				if (smTile.setImageFile(fullFileName, false)) {
					usedCachedFile = true;
					request.responseType = TileProviderResponse.kTileResponseRenderImage;
				}
				else {
					// File was cached but could not be decoded.
					Log.w(TAG, "Could not decode image: " + fullFileName + ". Deleting bad file.");
					FileDownloader.DeleteFile(fullFileName);
					usedCachedFile = false;
				}
			}
			// A file was not available in the cache.
			if (!usedCachedFile) {
				String url = urlForSMTile(smTile);
				if (downloadFile(url, fullFileName)) {
					if (smTile.setImageFile(fullFileName, false)) {
						// Unlike doWorkFile, the response type signals an in-memory image rather
						// than a file name.
						request.responseType = TileProviderResponse.kTileResponseRenderImage;	
					}
					else {
						Log.w(TAG, "Could not decode image: " + fullFileName + ". Deleting bad file.");
						FileDownloader.DeleteFile(fullFileName);
						request.responseType = TileProviderResponse.kTileResponseNotAvailable;
						return;
					}
				}
				else {
					Log.w(TAG, "Download failed from "+ url);
					FileDownloader.DeleteFile(fullFileName);
					request.responseType = TileProviderResponse.kTileResponseNotAvailable;
					return;
				}
				
			}
		} // Loop until all rasters processed.	
	} 
	
}
