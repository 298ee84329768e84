package com.fenvebex.common;

import android.widget.ImageView;

/**
 * Scale type for {@link android.view.View}.
 */
public enum ViewScaleType {
	/** Scale the image uniformly (maintain the image's aspect ratio) so that both dimensions (width and height) of the image will be
	 * equal to or <b>smaller</b> than the corresponding dimension of the view (minus padding). <br /> The image is then centered in the
	 * view. */
	FIT_INSIDE,
	
	/** Scale the image uniformly (maintain the image's aspect ratio) so that both dimensions (width and height) of the image will be
	 * equal to or <b>larger</b> than the corresponding dimension of the view (minus padding). <br /> The image is then centered in the
	 * view. */
	CROP;

	/** Defines scale type of incoming {@link ImageView} */
	public static ViewScaleType fromImageView(ImageView imageView) {
		// A null imageView throws here. CENTER, CENTER_CROP and MATRIX fall through to CROP, and
		// CENTER_INSIDE counts as FIT_INSIDE.
		switch (imageView.getScaleType()) {
			case CENTER_INSIDE:
			case FIT_CENTER:
			case FIT_END:
			case FIT_START:
			case FIT_XY:
				return FIT_INSIDE;

			default:
				return CROP;
		}
	}
}
