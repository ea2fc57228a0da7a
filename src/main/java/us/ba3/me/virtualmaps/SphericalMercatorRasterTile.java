/*
 * Describes one slippy-map tile: its x/y/z indices, its EPSG:3857 bounds, and its content, held as
 * a file name, a cached image name or an in-memory image. The two setImage overloads switch
 * between in-memory and cached-name content, each clearing the other form.
 */
package us.ba3.me.virtualmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import us.ba3.me.BitmapSimple;

public class SphericalMercatorRasterTile {
	public int slippyX;
	public int slippyY;
	public int slippyZ;
	
	// These are the bounds in EPSG:3857.
	public double minX;
	public double minY;
	public double maxX;
	public double maxY;
	
	public String fileName;
	public String cachedImageName;
	public boolean compressTexture;
	
	public BitmapSimple image;
	
	static String TAG ="SperhicalMercatorRasterTile";


	public SphericalMercatorRasterTile(SphericalMercatorRasterTile copyFrom) {
		this.slippyX = copyFrom.slippyX;
		this.slippyY = copyFrom.slippyY;
		this.slippyZ = copyFrom.slippyZ;
		this.minX = copyFrom.minX;
		this.minY = copyFrom.minY;
		this.maxX = copyFrom.maxX;
		this.maxY = copyFrom.maxY;
		this.fileName = copyFrom.fileName;
		// cachedImageName and compressTexture are not copied, and image refers to the same object
		// as in the source tile.
		this.image = copyFrom.image;
	}
	
	public SphericalMercatorRasterTile() {
	}
	
	public void setImage(Bitmap bitmap, boolean compressTexture) {
		Log.i("SphericalMercatorRasterTile", "setImage");
		image = new BitmapSimple(bitmap);
		this.compressTexture = compressTexture;
		cachedImageName = "";
	}
	
	public void setImage(String cachedImageName) {
		this.cachedImageName = cachedImageName;
		image = null;
		compressTexture = false;
	}

	
	public boolean setImageFile(String filePath, boolean compressTexture) {
		// Returns false only when decoding or setImage throws, and the failure is logged with the
		// file path.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// ARGB_8888 asks the decoder for 32-bit pixels with alpha.
			Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
			setImage(bmp, compressTexture);
			return true;
		}
		catch(Exception ex) {
			String exceptionMessage = "";
			try {exceptionMessage = ex.getLocalizedMessage(); } catch(Exception ex1){}
			Log.w(TAG, "Exception loading image:" + filePath + " " + exceptionMessage);
			return false;
		}

	}
}
