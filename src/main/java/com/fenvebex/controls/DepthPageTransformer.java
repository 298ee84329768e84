package com.fenvebex.controls;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer with depth: the page leaving to the left slides away as usual, while the next
 * page waits behind it, faded and scaled down, and grows to full size as it comes forward.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.75f;

	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			// Off screen
			page.setAlpha(0);
		} else if (position <= 0) {
			// Current page or the one leaving to the left: the default slide
			page.setAlpha(1);
			page.setTranslationX(0);
			page.setScaleX(1);
			page.setScaleY(1);
		} else {
			// Page behind: held in place against the slide, faded and scaled by its distance
			float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
			page.setAlpha(1 - position);
			page.setTranslationX(page.getWidth() * -position);
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
