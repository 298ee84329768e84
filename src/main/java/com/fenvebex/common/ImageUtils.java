package com.fenvebex.common;

import android.media.ExifInterface;

/**
 * Picture helpers for the image-picker screens.
 */
public class ImageUtils {

	/**
	 * The clockwise angle (0, 90, 180 or 270) by which the picture must be turned to stand upright,
	 * from its EXIF orientation.
	 */
	public static int getOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
			CommonBase.DebugLog("ImageUtils", e);
		}
		return 0;
	}
}
