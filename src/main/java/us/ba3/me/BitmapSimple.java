/*
 * Copies an Android Bitmap's width, height and pixel bytes, from ImageUtil.getBitmapData, into
 * public fields at construction.
 */
package us.ba3.me;

import android.graphics.Bitmap;

import us.ba3.me.util.ImageUtil;

/**
 * A decoded image as the engine takes it: its size and its pixel bytes.
 */
public class BitmapSimple {
	public int width;
	public int height;
	public byte[] imageData;

	public BitmapSimple(Bitmap bitmap) {
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.imageData = ImageUtil.getBitmapData(bitmap);
	}
}
