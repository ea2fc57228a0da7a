package us.ba3.me.util;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Copies the bitmap's pixels into a buffer sized by getByteCount, so the copy fills it exactly.
 */
public class ImageUtil {
	/**
	 * Gets bitmap pixel data as a byte array.
	 * @param bitmap A filled bitmap
	 * @return A byte array.
	 */
	public static byte[] getBitmapData(Bitmap bitmap) {
		ByteBuffer bitmapBuffer = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(bitmapBuffer);
		return bitmapBuffer.array();
	}	
}
